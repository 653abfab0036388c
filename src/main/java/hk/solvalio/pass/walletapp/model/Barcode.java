/*
 * Holds one barcode entry of a pass as Gson reads it: its format, encoded message and alternative
 * text.
 */
package hk.solvalio.pass.walletapp.model;

public class Barcode {
    private String format;
    private String message;
    private String altText;

    public String getFormat() {
        return format;
    }

    public String getMessage() {
        return message;
    }

    public String getAltText() {
        return altText;
    }

}
