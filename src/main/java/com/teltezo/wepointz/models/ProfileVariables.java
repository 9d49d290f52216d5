/*
 * Carries the four values the profile tab binds, as a plain bean with a getter and setter for each
 * field.
 */
package com.teltezo.wepointz.models;

/**
 * Launch values MainActivity hands to the profile tab through ProfileViewModel.
 */
public class ProfileVariables {
    private String name;
    private String userId;
    /**
     * May be empty or missing; ProfileFragment then shows the default avatar.
     */
    private String photoUri;
    /**
     * Passed to the rating dialog.
     */
    private String appUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
}
