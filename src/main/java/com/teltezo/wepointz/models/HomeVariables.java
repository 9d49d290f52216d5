/*
 * Carries the values for the home tab in plain fields, each with a setter and only some with
 * getters. HomeFragment reads the getters when it binds and forwards most values unchanged as
 * intent extras or dialog arguments. Unset fields stay at 0, false or null.
 */
package com.teltezo.wepointz.models;

/**
 * Launch values MainActivity hands to the home tab through HomeViewModel.
 */
public class HomeVariables {
    /**
     * Sent as the userId extra or argument by all three home-tab actions: redeem, game and free
     * tickets.
     */
    private String userId;
    private int rewardUplinePoints;
    /**
     * This field and the next go to the opponent-search screen under extras of the same names.
     */
    private int nonWinnerPoints;
    private int spaceShooterPrize;
    /**
     * An int flag; HomeFragment turns it into a boolean by comparing it with 1, so 0, 2 or an
     * unset value all count as unavailable.
     */
    private int isHourlyTicketAvailable;
    /**
     * Passed to the free-tickets dialog as is.
     */
    private int hourlyTickets;
    /**
     * Shown as is; a null name leaves the text view empty.
     */
    private String displayName;
    private int versionCode;
    private int hasUpline;
    /**
     * Forwarded as the photoUri extra to the opponent search.
     */
    private String photoUri;
    /**
     * Forwarded as the appUrl extra to the opponent search.
     */
    private String appUrl;
    private boolean newUser;
    private String referralCode;
    /**
     * Controls the game button. Only 1 shows it; every other value hides it.
     */
    private int isSpaceShooterAvailable;
    /**
     * This field through paymentProcess are forwarded to the redeem screen as ints under their own
     * names, without being checked here.
     */
    private int disableLoad20;
    private int disablePaypal2;
    private int paymentProcess;
    private int isTheoremReachAvailable;
    private int isAdgemAvailable;
    private int isAdflyAvailable;
    private int isAdGateAvailable;
    private int isFyberAvailable;
    /**
     * Forwarded to the redeem screen under a key that adds a trailing 2 to the field name; the
     * next two flags keep their names.
     */
    private int isGCashAvailable;
    private int isMayaAvailable;
    private int isLoadAvailable;
    /**
     * Forwarded to the redeem screen as text.
     */
    private String paymentMessage;
    private int pointsCount;
    /**
     * The number the home tab shows, formatted with a thousands pattern and followed by " points".
     */
    private int balance;
    private int askForEmailUpdates;
    private String emailOptInForm;
    private String emailOptInFormWW;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRewardUplinePoints(int rewardUplinePoints) {
        this.rewardUplinePoints = rewardUplinePoints;
    }

    public int getNonWinnerPoints() {
        return nonWinnerPoints;
    }

    public void setNonWinnerPoints(int nonWinnerPoints) {
        this.nonWinnerPoints = nonWinnerPoints;
    }

    public int getSpaceShooterPrize() {
        return spaceShooterPrize;
    }

    public void setSpaceShooterPrize(int spaceShooterPrize) {
        this.spaceShooterPrize = spaceShooterPrize;
    }

    public int getIsHourlyTicketAvailable() {
        return isHourlyTicketAvailable;
    }

    public void setIsHourlyTicketAvailable(int isHourlyTicketAvailable) {
        this.isHourlyTicketAvailable = isHourlyTicketAvailable;
    }

    public int getHourlyTickets() {
        return hourlyTickets;
    }

    public void setHourlyTickets(int hourlyTickets) {
        this.hourlyTickets = hourlyTickets;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setHasUpline(int hasUpline) {
        this.hasUpline = hasUpline;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public int getIsSpaceShooterAvailable() {
        return isSpaceShooterAvailable;
    }

    public void setIsSpaceShooterAvailable(int isSpaceShooterAvailable) {
        this.isSpaceShooterAvailable = isSpaceShooterAvailable;
    }

    public int getDisableLoad20() {
        return disableLoad20;
    }

    public void setDisableLoad20(int disableLoad20) {
        this.disableLoad20 = disableLoad20;
    }

    public int getDisablePaypal2() {
        return disablePaypal2;
    }

    public void setDisablePaypal2(int disablePaypal2) {
        this.disablePaypal2 = disablePaypal2;
    }

    public int getPaymentProcess() {
        return paymentProcess;
    }

    public void setPaymentProcess(int paymentProcess) {
        this.paymentProcess = paymentProcess;
    }

    public void setIsTheoremReachAvailable(int isTheoremReachAvailable) {
        this.isTheoremReachAvailable = isTheoremReachAvailable;
    }

    public void setIsAdgemAvailable(int isAdgemAvailable) {
        this.isAdgemAvailable = isAdgemAvailable;
    }

    public void setIsAdflyAvailable(int isAdflyAvailable) {
        this.isAdflyAvailable = isAdflyAvailable;
    }

    public void setIsAdGateAvailable(int isAdGateAvailable) {
        this.isAdGateAvailable = isAdGateAvailable;
    }

    public void setIsFyberAvailable(int isFyberAvailable) {
        this.isFyberAvailable = isFyberAvailable;
    }

    public int getIsGCashAvailable() {
        return isGCashAvailable;
    }

    public void setIsGCashAvailable(int isGCashAvailable) {
        this.isGCashAvailable = isGCashAvailable;
    }

    public int getIsMayaAvailable() {
        return isMayaAvailable;
    }

    public void setIsMayaAvailable(int isMayaAvailable) {
        this.isMayaAvailable = isMayaAvailable;
    }

    public int getIsLoadAvailable() {
        return isLoadAvailable;
    }

    public void setIsLoadAvailable(int isLoadAvailable) {
        this.isLoadAvailable = isLoadAvailable;
    }

    public String getPaymentMessage() {
        return paymentMessage;
    }

    public void setPaymentMessage(String paymentMessage) {
        this.paymentMessage = paymentMessage;
    }

    public int getPointsCount() {
        return pointsCount;
    }

    public void setPointsCount(int pointsCount) {
        this.pointsCount = pointsCount;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setAskForEmailUpdates(int askForEmailUpdates) {
        this.askForEmailUpdates = askForEmailUpdates;
    }

    public void setEmailOptInForm(String emailOptInForm) {
        this.emailOptInForm = emailOptInForm;
    }

    public void setEmailOptInFormWW(String emailOptInFormWW) {
        this.emailOptInFormWW = emailOptInFormWW;
    }
}
