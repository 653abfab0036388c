/*
 * Holds one parsed wallet pass: a String for each of six image roles (icon, logo, strip,
 * background, thumbnail, footer) in three variants, the last-modified Date, and the Pass with the
 * pass data. It is a plain bean with no logic, so every field stays null until its setter runs.
 * InstallReferrerService gets one back from PassAction.savePKPassFile and reads getPass() for the
 * web service URL, pass type identifier, serial number and authentication token it sends to
 * CallbackAction.devices.
 */
package hk.solvalio.pass.walletapp.model;

import java.util.Date;

/**
 * Getters return the stored references as they are and setters overwrite them without checks, so
 * nulls and empty strings pass through unchanged.
 */
public class PKPass {
    /**
     * Each image role has three fields, the plain name plus At2x and At3x variants, each with a
     * matching getter and setter, so adding a role means adding three fields and six accessors.
     */
    private String icon;
    private String iconAt2x;
    private String iconAt3x;
    private String logo;
    private String logoAt2x;
    private String logoAt3x;
    private String strip;
    private String stripAt2x;
    private String stripAt3x;
    private String background;
    private String backgroundAt2x;
    private String backgroundAt3x;
    private String thumbnail;
    private String thumbnailAt2x;
    private String thumbnailAt3x;
    private String footer;
    private String footerAt2x;
    private String footerAt3x;
    /**
     * Set only by whoever builds the object; nothing here updates it when other fields change.
     */
    private Date lastModifiedDate;
    private Pass pass;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogoAt2x() {
        return logoAt2x;
    }

    public void setLogoAt2x(String logoAt2x) {
        this.logoAt2x = logoAt2x;
    }

    public String getLogoAt3x() {
        return logoAt3x;
    }

    public void setLogoAt3x(String logoAt3x) {
        this.logoAt3x = logoAt3x;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconAt2x() {
        return iconAt2x;
    }

    public void setIconAt2x(String iconAt2x) {
        this.iconAt2x = iconAt2x;
    }

    public String getIconAt3x() {
        return iconAt3x;
    }

    public void setIconAt3x(String iconAt3x) {
        this.iconAt3x = iconAt3x;
    }

    public String getStrip() {
        return strip;
    }

    public void setStrip(String strip) {
        this.strip = strip;
    }

    public String getStripAt2x() {
        return stripAt2x;
    }

    public void setStripAt2x(String stripAt2x) {
        this.stripAt2x = stripAt2x;
    }

    public String getStripAt3x() {
        return stripAt3x;
    }

    public void setStripAt3x(String stripAt3x) {
        this.stripAt3x = stripAt3x;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getBackgroundAt2x() {
        return backgroundAt2x;
    }

    public void setBackgroundAt2x(String backgroundAt2x) {
        this.backgroundAt2x = backgroundAt2x;
    }

    public String getBackgroundAt3x() {
        return backgroundAt3x;
    }

    public void setBackgroundAt3x(String backgroundAt3x) {
        this.backgroundAt3x = backgroundAt3x;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailAt2x() {
        return thumbnailAt2x;
    }

    public void setThumbnailAt2x(String thumbnailAt2x) {
        this.thumbnailAt2x = thumbnailAt2x;
    }

    public String getThumbnailAt3x() {
        return thumbnailAt3x;
    }

    public void setThumbnailAt3x(String thumbnailAt3x) {
        this.thumbnailAt3x = thumbnailAt3x;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooterAt2x() {
        return footerAt2x;
    }

    public void setFooterAt2x(String footerAt2x) {
        this.footerAt2x = footerAt2x;
    }

    public String getFooterAt3x() {
        return footerAt3x;
    }

    public void setFooterAt3x(String footerAt3x) {
        this.footerAt3x = footerAt3x;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * Callers in InstallReferrerService dereference this result without a null check, so a PKPass
     * handed to them must have its Pass set.
     */
    public Pass getPass() {
        return pass;
    }

    public void setPass(Pass pass) {
        this.pass = pass;
    }

}
