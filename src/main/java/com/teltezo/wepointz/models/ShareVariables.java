/*
 * Carries the share-tab values as a plain bean. ShareFragment reads the four fields that have
 * getters, while the refer-and-earn settings have setters only.
 */
package com.teltezo.wepointz.models;

/**
 * Launch values MainActivity hands to the share tab through ShareViewModel.
 */
public class ShareVariables {
    private String userId;
    /**
     * Used three times: shown on the tab, placed in the share message, and passed to the
     * sponsor-code dialog.
     */
    private String referralCode;
    /**
     * Appended after the code in the share message, separated by a space.
     */
    private String appUrl;
    /**
     * Passed to the sponsor-code dialog; it reads 0 when never set.
     */
    private int rewardUplinePoints;
    /**
     * This flag and the three point values after it are stored here but not read by ShareFragment.
     */
    private int isReferAndEarnAvailable;
    private int referAndEarnPoints;
    private int referAndEarnAddPoints;
    private int referAndEarnFirstMinReq;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public int getRewardUplinePoints() {
        return rewardUplinePoints;
    }

    public void setRewardUplinePoints(int rewardUplinePoints) {
        this.rewardUplinePoints = rewardUplinePoints;
    }

    public void setIsReferAndEarnAvailable(int isReferAndEarnAvailable) {
        this.isReferAndEarnAvailable = isReferAndEarnAvailable;
    }

    public void setReferAndEarnPoints(int referAndEarnPoints) {
        this.referAndEarnPoints = referAndEarnPoints;
    }

    public void setReferAndEarnAddPoints(int referAndEarnAddPoints) {
        this.referAndEarnAddPoints = referAndEarnAddPoints;
    }

    public void setReferAndEarnFirstMinReq(int referAndEarnFirstMinReq) {
        this.referAndEarnFirstMinReq = referAndEarnFirstMinReq;
    }
}
