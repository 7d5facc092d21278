/*
 * Serializable card details kept as strings: an expiry date with its format, an issuer and a
 * masked PAN. Each field has a getter and a setter, so an instance can be filled one field at a
 * time.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class CreditCardInfo implements Serializable {
    private String expiryDate;
    private String expiryDateFormat;
    private String issuer;
    /**
     * Holds the masked card number as it is given; nothing in this class does the masking.
     */
    private String maskedPan;


    public String getExpiryDate() {
        return expiryDate;
    }

    public String getExpiryDateFormat() {
        return expiryDateFormat;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setExpiryDateFormat(String expiryDateFormat) {
        this.expiryDateFormat = expiryDateFormat;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

}
