/*
 * Mutable row model for one referral list entry, filled field by field through its setters.
 */
package com.teltezo.wepointz.models;

/**
 * One downline as the referral list shows it.
 */
public class UserReferral {
    private String name;
    private String type;
    /**
     * A long, so it can hold epoch milliseconds such as DateCalendar.convertMillisToDateFormat
     * takes.
     */
    private long dateMember;
    private String photoUri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getDateMember() {
        return dateMember;
    }

    public void setDateMember(long dateMember) {
        this.dateMember = dateMember;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
