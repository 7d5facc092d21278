/*
 * Wraps a single code string, which can only be read, through getCode.
 */
package privirel.ng.data.authentication;

public class AccessCode {
    private String code;

    public String getCode() {
        return code;
    }
}
