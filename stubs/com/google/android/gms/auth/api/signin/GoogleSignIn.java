// Stand-in for Google sign-in's GoogleSignIn (a sign-in service: Google's account chooser and Play
// services are not available here). chooseAccount answers a sign-in intent the way the chooser
// does when the user picks an account; a run or test hands that answer to onActivityResult.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GoogleSignIn {
    /** The action of GoogleSignInClient.getSignInIntent(): the intent Google's chooser answers. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    private static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Already complete: the account the answer carries, or ApiException when it carries none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle account = data == null ? null : data.getBundleExtra(EXTRA_ACCOUNT);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        }
        return Tasks.forResult(new GoogleSignInAccount(account.getString("idToken"), account.getString("photoUrl")));
    }

    /**
     * The chooser's answer when the user picks the Google account with this email (its identity),
     * display name and photo (either may be null). It holds an id token naming the account when the
     * sign-in intent asked for one, with the email when it asked for that.
     */
    public static Intent chooseAccount(Intent signInIntent, String email, String displayName, String photoUrl) {
        String serverClientId = signInIntent.getStringExtra(EXTRA_SERVER_CLIENT_ID);
        boolean requestEmail = signInIntent.getBooleanExtra(EXTRA_REQUEST_EMAIL, false);
        Bundle account = new Bundle();
        account.putString("email", requestEmail ? email : null);
        account.putString("displayName", displayName);
        account.putString("photoUrl", photoUrl);
        if (serverClientId != null) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
                JSONObject claims = new JSONObject()
                        .put("iss", "https://accounts.google.com")
                        .put("aud", serverClientId)
                        .put("sub", new BigInteger(1, digest).toString().substring(0, 21))
                        .put("email", requestEmail ? email : null)
                        .put("name", displayName)
                        .put("picture", photoUrl);
                account.putString("idToken", encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".");
            } catch (JSONException | NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Intent().putExtra(EXTRA_ACCOUNT, account);
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
