package privirel.ng.mediamorph.data;

/**
 * Request body carrying the code shown on a smart TV, to be verified.
 */
public class CodeVerificationRequest {
    /**
     * The only field, so the request body carries just this code.
     */
    private final String code;

    public CodeVerificationRequest(String code) {
        this.code = code;
    }
}
