// Stand-in for Google sign-in's GoogleSignInAccount: the account Google's chooser answered with.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String idToken;
    private final String photoUrl;

    GoogleSignInAccount(String idToken, String photoUrl) {
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
