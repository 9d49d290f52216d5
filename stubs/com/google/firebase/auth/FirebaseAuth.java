// Stand-in for Firebase Authentication (a sign-in service, not available here): signs in the
// Google account that an id token from the Google sign-in stand-in names, with a stable uid per
// account, and keeps it as the current user until signOut().
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Completes on the main looper; fails when the credential holds no Google id token. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> completion = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                JSONObject claims = new JSONObject(new String(Base64.decode(credential.idToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
                if (!"https://accounts.google.com".equals(claims.getString("iss"))) {
                    throw new IllegalArgumentException("not a Google id token");
                }
                String sub = claims.getString("sub");
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(("google.com:" + sub).getBytes(StandardCharsets.UTF_8));
                String uid = new BigInteger(1, digest).toString(36).substring(0, 28);
                currentUser = new FirebaseUser(uid, claims.optString("email", null), claims.optString("name", null));
                completion.setResult(new AuthResult() {
                });
            } catch (Exception e) {
                completion.setException(new Exception("The supplied auth credential is malformed or has expired.", e));
            }
        });
        return completion.getTask();
    }
}
