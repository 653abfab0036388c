/*
 * Holds the update check's answer: the newest version code, a force-update flag, the update
 * message in English and in Chinese, and the download link.
 */
package hk.solvalio.pass.walletapp.model;

/**
 * The update service's answer about the newest app version.
 */
public class Version {
    private int versionCode;
    /**
     * An int flag, not a boolean; the tests send 0 for an update that can be cancelled and 1 for
     * one that hides the cancel button.
     */
    private int forceUpdate;
    private String messageEn;
    private String messageZh;
    private String downloadUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public String getMessageEn() {
        return messageEn;
    }

    public String getMessageZh() {
        return messageZh;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

}
