package hk.solvalio.pass.walletapp.model;

/**
 * The web service's answer to GET /v1/devices/{device}/registrations/{type}: the serial numbers
 * changed since the last update.
 */
public class CallbackSerialNumbers {
    private String lastUpdated;
    private String[] serialNumbers;

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String[] getSerialNumbers() {
        return serialNumbers;
    }

}
