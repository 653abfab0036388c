package hk.solvalio.pass.walletapp.model;

/**
 * One field of a pass. A number in pass.json is read as its text.
 */
public class StandardField {
    private String key;
    private String label;
    private String value;
    private String changeMessage;
    private String textAlignment;

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getChangeMessage() {
        return changeMessage;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

}
