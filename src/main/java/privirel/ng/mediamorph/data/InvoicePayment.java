/*
 * Holds a PIN and a partner account email. Both are set only through the constructor, and no
 * getter exposes them.
 */
package privirel.ng.mediamorph.data;

public class InvoicePayment {

    private String pin;
    private String partnerAccountEmail;

    public InvoicePayment(String pin, String partnerAccountEmail){
        this.pin = pin;
        this.partnerAccountEmail = partnerAccountEmail;
    }
}
