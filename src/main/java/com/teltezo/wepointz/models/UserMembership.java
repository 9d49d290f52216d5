/*
 * Mutable bean for a member record: each field has one getter and setter pair, setters store their
 * arguments as given without checks, and unset fields stay null or 0.
 */
package com.teltezo.wepointz.models;

import java.util.Map;

/**
 * A new member under userMembership/&lt;userId&gt;; the getters give the keys the app reads
 * (displayName, emailAddress, photoUri, isAppRated, balance, tickets, createDate, isNewUser, referralCode).
 */
public class UserMembership {
    private String displayName;
    private String emailAddress;
    private String photoUri;
    /**
     * An int flag rather than a boolean, so the stored key holds a number; isNewUser works the
     * same way.
     */
    private int isAppRated;
    /**
     * balance and tickets are int counts, so their range ends at 2,147,483,647.
     */
    private int balance;
    private int tickets;
    /**
     * A raw Map rather than a number, so a write can carry a map value in place of a timestamp;
     * readers must cast what they get back.
     */
    private Map createDate;
    private int isNewUser;
    private String referralCode;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public int getIsAppRated() {
        return isAppRated;
    }

    public void setIsAppRated(int isAppRated) {
        this.isAppRated = isAppRated;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getTickets() {
        return tickets;
    }

    public void setTickets(int tickets) {
        this.tickets = tickets;
    }

    public Map getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Map createDate) {
        this.createDate = createDate;
    }

    public int getIsNewUser() {
        return isNewUser;
    }

    public void setIsNewUser(int isNewUser) {
        this.isNewUser = isNewUser;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }
}
