/*
 * Holds the top level of a pass: its identity (pass type identifier and serial number), the web
 * service URL and authentication token for reaching its server, display texts and colours, and
 * arrays of barcodes and relevant locations. The field groups sit under one of five Style fields
 * named after the pass styles. Gson fills whichever style key the JSON carries and leaves the
 * other four null. Only the three colour fields have setters, so they are the only values that can
 * change after reading.
 */
package hk.solvalio.pass.walletapp.model;

/**
 * The top level of a pass's pass.json, read by Gson under its own key names.
 */
public class Pass {
    private String passTypeIdentifier;
    private String serialNumber;
    private String webServiceURL;
    private String authenticationToken;
    private String organizationName;
    private String logoText;
    private String foregroundColor;
    private String backgroundColor;
    private String labelColor;
    /**
     * Null rather than empty when pass.json has no barcodes key, so check before reading it.
     */
    private Barcode[] barcodes;
    /**
     * Null rather than empty when pass.json lists no locations.
     */
    private Location[] locations;
    /**
     * At most the one style present in pass.json is non-null; each caller has to pick whichever of
     * the five is set.
     */
    private Style boardingPass;
    private Style coupon;
    private Style eventTicket;
    private Style generic;
    private Style storeCard;

    public String getPassTypeIdentifier() {
        return passTypeIdentifier;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getWebServiceURL() {
        return webServiceURL;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getLogoText() {
        return logoText;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }

    public Barcode[] getBarcodes() {
        return barcodes;
    }

    public Location[] getLocations() {
        return locations;
    }

    public Style getBoardingPass() {
        return boardingPass;
    }

    public Style getCoupon() {
        return coupon;
    }

    public Style getEventTicket() {
        return eventTicket;
    }

    public Style getGeneric() {
        return generic;
    }

    public Style getStoreCard() {
        return storeCard;
    }

}
