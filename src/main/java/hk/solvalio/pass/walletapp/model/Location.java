package hk.solvalio.pass.walletapp.model;

/**
 * A place where the pass is relevant, with the text to show there.
 */
public class Location {
    private double latitude;
    private double longitude;
    private String relevantText;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getRelevantText() {
        return relevantText;
    }

}
