/*
 * Runs the sign-in screen: it shows two consent checkboxes with linked policy text, signs the user
 * in with Google and then Firebase, and routes them through the Realtime Database before handing
 * off to MainActivity. Control flows onStart or the sign-in result into checkUser, which either
 * creates a membership with a fresh referral code through createUser or reads the existing one,
 * and both paths end in launchMainActivity. launchMainActivity reads the user's membership node
 * and then the shared "variables" node, and packs both into one Bundle. Each database read is a
 * single-value listener stored in a field so onStop can detach any read still pending. The
 * progress bar and the login buttons swap visibility to show whether a lookup is running.
 */
package com.teltezo.wepointz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.teltezo.wepointz.datasources.UserMembershipDatasource;
import com.teltezo.wepointz.dialogs.PleaseWaitDialog;
import com.teltezo.wepointz.models.AdCounter;
import com.teltezo.wepointz.utilities.GlobalVariables;
import com.teltezo.wepointz.utilities.RandomString;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The Query and listener fields come in pairs that are assigned together before each read starts.
 * onStop checks only the listener for null and then uses its query, so a listener must never be
 * set without its query.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "GoogleActivity";
    /**
     * Request code for the Google sign-in screen. onActivityResult handles a result only when the
     * code matches this value.
     */
    private static final int GOOGLE_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    private SharedPreferences prefs;
    /**
     * Loaded from preferences in onCreate; createUser writes the stored flag as true once a new
     * account is made.
     */
    private boolean isDeviceRegistered;
    private ProgressBar progressBarLoading;
    private LinearLayout linearLayoutLoginButton;
    /**
     * Builds the referral code for new accounts. It is created once per activity with a length
     * argument of 6 and a SecureRandom, so each call to nextString during retries reuses the same
     * generator.
     */
    private RandomString randomString;
    private ValueEventListener referralCodeListener;
    private Query referralCodeQuery;
    private ValueEventListener checkUserListener;
    private Query checkUserQuery;
    private ValueEventListener userMembershipListener;
    private Query userMembershipQuery;
    private ValueEventListener variablesListener;
    private Query variablesQuery;
    private ValueEventListener userListener;
    private Query userQuery;
    private ValueEventListener valueEventListener;
    private Query query;

    //  custom dialog
    private PleaseWaitDialog pleaseWaitDialog;

    /**
     * Sets up the window, the consent text spans, the sign-in button, and the Google and Firebase
     * clients. It leaves the progress bar showing, so the login buttons stay hidden until
     * onStart's checkUser settles.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so these two calls
        // have to stay above it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);

        // Initializes Firebase before the FirebaseAuth and FirebaseDatabase instances are fetched
        // further down in this method.
        FirebaseApp.initializeApp(this);

        final CheckBox checkBoxTermsAndPrivacyPolicy = findViewById(R.id.activity_login_checkbox_agree_to_terms_and_privacy_policy);
        final TextView termsTextView = findViewById(R.id.activity_login_textview_agree_to_terms_and_privacy_policy);

        final CheckBox checkboxPlaytimePolicy = findViewById(R.id.activity_login_checkbox_agree_to_playtime);
        final TextView playtimeTextView = findViewById(R.id.activity_login_textview_agree_to_playtime);

        progressBarLoading = findViewById(R.id.activity_login_progressbar_loading);
        linearLayoutLoginButton = findViewById(R.id.activity_login_signin_buttons);

        //  shared preferences
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        isDeviceRegistered = prefs.getBoolean("isDeviceRegistered", false);

        // Hides the login buttons right away, because onStart may find an already signed-in user
        // and go straight to MainActivity without needing them.
        showProgressDialog();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //  ClickableSpan foTermsAndPrivacy
        SpannableString spannableStringTermsPrivacy = new SpannableString("I agree to the Terms and Conditions and Privacy Policy.");
        // Both link spans open the policy page in whatever app handles ACTION_VIEW. The super call
        // in updateDrawState keeps the default link styling, and the underline is then set
        // explicitly.
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent launchWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards-portal.example/terms-and-conditions"));
                LoginActivity.this.startActivity(launchWebsite);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent launchWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards-portal.example/privacy-policy"));
                LoginActivity.this.startActivity(launchWebsite);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        spannableStringTermsPrivacy.setSpan(clickableSpanTerms, 15, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringTermsPrivacy.setSpan(clickableSpanPrivacy, 40, 54, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTextView.setText(spannableStringTermsPrivacy);
        // Spans only receive clicks when the TextView uses LinkMovementMethod. A transparent
        // highlight stops the tapped span from being tinted.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setHighlightColor(Color.TRANSPARENT);

        // This consent covers sharing installed-app usage data, and sign-in is blocked until its
        // checkbox is ticked too.
        SpannableString spannableStringPlaytimeTerms = new SpannableString(
                "I agree that this app is uploading user's installed packages information (installed apps) including the use duration and use history to third party SDK to provide best offers. (Read the full Privacy Policy and Data usage here: Privacy Policy)");
        ClickableSpan clickableSpanPlaytimePolicy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent launchWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards-portal.example/privacy-policy"));
                LoginActivity.this.startActivity(launchWebsite);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // Marks the 14-character range 227 to 241 of the long sentence as the link. The range is
        // hard-coded and must be recounted if the text changes.
        spannableStringPlaytimeTerms.setSpan(clickableSpanPlaytimePolicy, 227, 241, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        playtimeTextView.setText(spannableStringPlaytimeTerms);
        playtimeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        playtimeTextView.setHighlightColor(Color.TRANSPARENT);

        //  click listener
        findViewById(R.id.activity_login_button_signin_with_google).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both checkboxes must be ticked; if either is unchecked, only a toast is shown
                // and no sign-in starts.
                if (!checkBoxTermsAndPrivacyPolicy.isChecked() || !checkboxPlaytimePolicy.isChecked()) {
                    Toast.makeText(LoginActivity.this, "Agree to the Terms and Conditions and Privacy Policy first.", Toast.LENGTH_LONG).show();
                } else {
                    // A new dialog is created on each click and kept in the field, so
                    // onActivityResult dismisses the most recent one.
                    pleaseWaitDialog = new PleaseWaitDialog(LoginActivity.this);
                    pleaseWaitDialog.show();

                    signInWithGoogle();
                }
            }
        });

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // requestIdToken is what makes acct.getIdToken() available later in
        // firebaseAuthWithGoogle. Without it, the Firebase credential could not be built.
        mGoogleSignInClient = GoogleSignIn.getClient(LoginActivity.this, gso);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Firebase instance
        mFirebaseInstance = FirebaseDatabase.getInstance();

        // Get reference to the root node
        mFirebaseDatabase = mFirebaseInstance.getReference();

        //  initialize RandomString
        randomString = new RandomString(6, new SecureRandom());
    }

    /**
     * Detaches any single-value read that is still pending, so its callback can no longer run
     * after the activity stops, for example while the Google sign-in screen is in front. onStart
     * then restarts the check through checkUser.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //  remove listener
        if (checkUserListener != null) {
            // checkUserQuery is assigned just before checkUserListener in checkUser, so a non-null
            // listener means the query is set too. The same pairing holds for the other four
            // blocks below.
            checkUserQuery.removeEventListener(checkUserListener);
        }

        //  remove listener
        if (referralCodeListener != null) {
            referralCodeQuery.removeEventListener(referralCodeListener);
        }

        //  remove listener
        if (userListener != null) {
            userQuery.removeEventListener(userListener);
        }

        //  remove listener
        if (variablesListener != null) {
            variablesQuery.removeEventListener(variablesListener);
        }

        //  remove listener
        if (userMembershipListener != null) {
            userMembershipQuery.removeEventListener(userMembershipListener);
        }
    }

    /**
     * Receives the Google sign-in screen's result. On success it passes the account to Firebase;
     * on an ApiException it calls checkUser with null, which only hides the progress bar and shows
     * the login buttons again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN) {
            // The please-wait dialog is closed first, and from here the inline progress bar that
            // firebaseAuthWithGoogle shows takes over.
            dismissDialog(pleaseWaitDialog);

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // getResult throws ApiException when Google sign-in did not succeed, so this line
                // runs only with a real account.
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                Log.w(TAG, "Google sign in failed: " + e.getMessage(), e);
                //  login failed, update UI to reset
                checkUser(null, "");
            }
        }
    }

    //  emulator detection is currently disabled; the device details are built but never checked
    private boolean isEmulator() {
        String buildDetails = (Build.FINGERPRINT + Build.DEVICE + Build.MODEL + Build.BRAND + Build.PRODUCT + Build.MANUFACTURER + Build.HARDWARE).toLowerCase();

        return false;
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in. Success goes on to
     * checkUser with the Firebase user; failure shows a toast and calls checkUser with null to
     * restore the login buttons.
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount acct) {
        showProgressDialog();

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            // String.valueOf on a null photo Uri gives the text "null", so an
                            // account without a photo passes the string "null" on rather than an
                            // empty one.
                            String photoUri = String.valueOf(acct.getPhotoUrl());

                            // The photo value only matters if checkUser ends up creating a new
                            // membership; for existing users the stored photoUri is read instead.
                            checkUser(user, photoUri);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(LoginActivity.this,
                                    "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();

                            //  failed login, update UI to reset
                            checkUser(null, "");
                        }
                    }
                });
    }

    /**
     * Runs on each return to the foreground. A user already signed in to Firebase goes straight
     * through checkUser; with no user, checkUser just hides the progress bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // An empty photo value is passed because no Google account is at hand here; a membership
        // created from this path gets an empty photoUri.
        checkUser(currentUser, "");
    }

    //  launch the Google sign-in screen
    private void signInWithGoogle() {
        // The result arrives in onActivityResult under the GOOGLE_SIGN_IN request code.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    /**
     * Decides between a new and an existing account by reading userMembership/<uid> once. A null
     * user only swaps the progress bar back to the login buttons. A missing node leads to
     * referral-code generation and createUser. An existing node is read again for referralCode and
     * isActive before launchMainActivity. Every onCancelled just restores the login buttons.
     */
    private void checkUser(final FirebaseUser firebaseUser, final String photoUri) {
        if (firebaseUser != null) {
            checkUserQuery = mFirebaseDatabase.child("userMembership").child(firebaseUser.getUid());

            checkUserListener = new ValueEventListener() {

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A missing membership node is the only signal used to treat this user as new.
                    if (!dataSnapshot.exists()) {
                        //
                        // create new account
                        //
                        final Map timestamp = ServerValue.TIMESTAMP;
                        // The timestamp map and the code are final so the nested listener can use
                        // them. A new code is drawn on each pass, so a retry tries a different
                        // value.
                        final String referralCode = randomString.nextString();

                        // Filtering by key with equalTo and a limit of 1 makes the snapshot exist
                        // exactly when some referral code already has this key.
                        referralCodeQuery = mFirebaseDatabase.child("referralCodes").orderByKey().equalTo(referralCode).limitToFirst(1);

                        referralCodeListener = new ValueEventListener() {

                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // The code is taken, so the outer listener is detached and
                                // checkUser starts over with the current user. That reassigns the
                                // query and listener fields and draws a new code, repeating until
                                // an unused one is found.
                                if (dataSnapshot.exists()) {
                                    //  remove listener
                                    checkUserQuery.removeEventListener(checkUserListener);

                                    checkUser(mAuth.getCurrentUser(), photoUri);
                                } else {
                                    // The code is free, so the account is created with the Google
                                    // profile data. Email or display name may be null here;
                                    // createUser supplies a display name when it is missing.
                                    createUser(firebaseUser.getUid(), firebaseUser.getEmail(), firebaseUser.getDisplayName(), referralCode, timestamp, photoUri);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                hideProgressDialog();
                            }
                        };

                        referralCodeQuery.addListenerForSingleValueEvent(referralCodeListener);
                    } else {
                        //
                        // user exists
                        //

                        userQuery = mFirebaseDatabase.child("userMembership").child(firebaseUser.getUid());

                        userListener = new ValueEventListener() {

                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // A missing referralCode child becomes the text "null" through
                                // String.valueOf, not a Java null.
                                String referralCode = String.valueOf(dataSnapshot.child("referralCode").getValue());

                                int isActive;
                                try {
                                    // A missing isActive gives "null", which fails to parse and
                                    // falls back to 1, so accounts without the field count as
                                    // active. Only a parsed value other than 1, such as 0, blocks
                                    // the user in launchMainActivity.
                                    isActive = Integer.parseInt(String.valueOf((dataSnapshot.child("isActive").getValue())));
                                } catch (NumberFormatException e) {
                                    isActive = 1;
                                }

                                // isNewUser is false on this path, and the Google display name is
                                // passed so launchMainActivity can sync it to the database.
                                launchMainActivity(firebaseUser.getUid(), referralCode, (isActive == 1), firebaseUser.getDisplayName(), false);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                hideProgressDialog();
                            }
                        };

                        userQuery.addListenerForSingleValueEvent(userListener);
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    hideProgressDialog();
                }
            };

            checkUserQuery.addListenerForSingleValueEvent(checkUserListener);
        } else {
            // No signed-in user: show the login buttons so the user can start Google sign-in.
            hideProgressDialog();
        }
    }

    /**
     * For an active user, reads the membership node and then the global "variables" node, and
     * starts MainActivity with everything in one Bundle before finishing this screen. For an
     * inactive user, it signs out of both Firebase and Google and shows a termination toast.
     * Numeric fields that are missing or not integers default to 0.
     */
    private void launchMainActivity(final String userId, final String referralCode, boolean isActive, final String displayName, boolean isNewUser) {
        if (isActive) {
            if (isEmulator()) {
                hideProgressDialog();

                Toast.makeText(this, "You may be using an emulator or your device is not capable to run this app.", Toast.LENGTH_LONG).show();
            } else {
                // Read again even right after createUser, so new and existing users get the same
                // field parsing from the stored node.
                userMembershipQuery = mFirebaseDatabase.child("userMembership").child(userId);

                userMembershipListener = new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull DataSnapshot userMembershipSnapshot) {
                        // Missing string children become "null" through String.valueOf, and that
                        // text is what ends up in the Bundle.
                        String displayNameDb = String.valueOf(userMembershipSnapshot.child("displayName").getValue());
                        String emailAddress = String.valueOf(userMembershipSnapshot.child("emailAddress").getValue());
                        String photoUri = String.valueOf(userMembershipSnapshot.child("photoUri").getValue());

                        int pointsCount;
                        try {
                            // Each numeric child goes through String.valueOf and then parseInt. A
                            // stored 150 gives "150" and parses to 150, while a missing child
                            // gives "null" and a stored 1.5 gives "1.5"; both throw
                            // NumberFormatException and fall back to 0.
                            pointsCount = Integer.parseInt(String.valueOf(userMembershipSnapshot.child("pointsCount").getValue()));
                        } catch (NumberFormatException e) {
                            pointsCount = 0;
                        }

                        int answeredEUQuestion;
                        try {
                            answeredEUQuestion = Integer.parseInt(String.valueOf(userMembershipSnapshot.child("answeredEUQuestion").getValue()));
                        } catch (NumberFormatException e) {
                            answeredEUQuestion = 0;
                        }

                        int isGCashAvailable;
                        try {
                            isGCashAvailable = Integer.parseInt(String.valueOf(userMembershipSnapshot.child("isGCashAvailable").getValue()));
                        } catch (NumberFormatException e) {
                            isGCashAvailable = 0;
                        }

                        int balance;
                        try {
                            balance = Integer.parseInt(String.valueOf(userMembershipSnapshot.child("balance").getValue()));
                        } catch (NumberFormatException e) {
                            balance = 0;
                        }

                        long dailyRewardsClaimDate;
                        try {
                            // Parsed as a long, so a large stored number such as a millisecond
                            // timestamp fits. A missing value falls back to 0.
                            dailyRewardsClaimDate = Long.parseLong(String.valueOf(userMembershipSnapshot.child("dailyRewardsClaimDate").getValue()));
                        } catch (NumberFormatException e) {
                            dailyRewardsClaimDate = 0;
                        }

                        int isAppRated;
                        try {
                            isAppRated = Integer.parseInt(String.valueOf(userMembershipSnapshot.child("isAppRated").getValue()));
                        } catch (NumberFormatException e) {
                            isAppRated = 0;
                        }

                        int isRedeemed;
                        try {
                            isRedeemed = Integer.parseInt(String.valueOf(userMembershipSnapshot.child("isRedeemed").getValue()));
                        } catch (NumberFormatException e) {
                            isRedeemed = 0;
                        }

                        // Writes the Google display name back only when one exists and differs
                        // from the stored one. A missing stored name reads as "null" and so
                        // differs, which triggers the write.
                        if (displayName != null && !displayNameDb.equals(displayName)) {
                            mFirebaseDatabase.child("userMembership").child(userId).child("displayName").setValue(displayName);
                        }

                        //  shared preferences
                        prefs.edit().putBoolean("isAppRated", (isAppRated == 1)).apply();
                        // Only a stored value of 1 becomes true; a missing or other value becomes
                        // false.
                        prefs.edit().putBoolean("answeredEUQuestion", (answeredEUQuestion == 1)).apply();

                        // Effectively final copies let the nested variables listener read these
                        // values.
                        final int finalIsRedeemed = isRedeemed;
                        final long finalDailyRewardsClaimDate = dailyRewardsClaimDate;
                        final int finalBalance = balance;
                        final int finalIsGCashAvailable = isGCashAvailable;
                        final int finalPointsCount = pointsCount;

                        //  Get Data from Variables
                        variablesQuery = mFirebaseDatabase.child("variables");

                        // Reads the app-wide settings once and merges them with the user values
                        // above into the Bundle for MainActivity.
                        variablesListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot variablesSnapshot) {
                                String appUrl = String.valueOf(variablesSnapshot.child("appUrl").getValue());
                                String message = String.valueOf(variablesSnapshot.child("message").getValue());
                                String paymentMessage = String.valueOf(variablesSnapshot.child("paymentMessage").getValue());

                                // AD MANAGEMENT
                                AdCounter admob = new AdCounter();
                                AdCounter fyber = new AdCounter();
                                AdCounter unity = new AdCounter();

                                // Each of the three counters gets a position (1, 2 or 3) and a
                                // name only when its key exists. firstAd goes to the first
                                // counter, secondAd to the third declared and thirdAd to the
                                // second declared.
                                if (variablesSnapshot.child("firstAd").exists()) {
                                    admob.setPosition(1);
                                    admob.setAdName(String.valueOf(variablesSnapshot.child("firstAd").getValue()));
                                }

                                if (variablesSnapshot.child("secondAd").exists()) {
                                    unity.setPosition(2);
                                    unity.setAdName(String.valueOf(variablesSnapshot.child("secondAd").getValue()));
                                }

                                if (variablesSnapshot.child("thirdAd").exists()) {
                                    fyber.setPosition(3);
                                    fyber.setAdName(String.valueOf(variablesSnapshot.child("thirdAd").getValue()));
                                }

                                // All three counters are appended to the shared static list in
                                // position order 1, 2, 3, including any that were left unset
                                // because their key was missing.
                                GlobalVariables.adCounterList.add(admob);
                                GlobalVariables.adCounterList.add(unity);
                                GlobalVariables.adCounterList.add(fyber);

                                int versionCode;
                                try {
                                    // The same parse-with-default pattern as the membership fields
                                    // applies to every settings value below: a missing or
                                    // non-integer child becomes 0.
                                    versionCode = Integer.parseInt(String.valueOf(variablesSnapshot.child("versionCode").getValue()));
                                } catch (NumberFormatException e) {
                                    versionCode = 0;
                                }

                                int isDailyRewardsAvailable;
                                try {
                                    isDailyRewardsAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isDailyRewardsAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isDailyRewardsAvailable = 0;
                                }

                                int isSpaceShooterAvailable;
                                try {
                                    isSpaceShooterAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isSpaceShooterAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isSpaceShooterAvailable = 0;
                                }

                                int dailyRewardsPoints;
                                try {
                                    dailyRewardsPoints = Integer.parseInt(String.valueOf(variablesSnapshot.child("dailyRewardsPoints").getValue()));
                                } catch (NumberFormatException e) {
                                    dailyRewardsPoints = 0;
                                }

                                int rewardUplinePoints;
                                try {
                                    rewardUplinePoints = Integer.parseInt(String.valueOf(variablesSnapshot.child("rewardUplinePoints").getValue()));
                                } catch (NumberFormatException e) {
                                    rewardUplinePoints = 0;
                                }

                                int nonWinnerPoints;
                                try {
                                    nonWinnerPoints = Integer.parseInt(String.valueOf(variablesSnapshot.child("nonWinnerPoints").getValue()));
                                } catch (NumberFormatException e) {
                                    nonWinnerPoints = 0;
                                }

                                int isHourlyTicketAvailable;
                                try {
                                    isHourlyTicketAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isHourlyTicketAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isHourlyTicketAvailable = 0;
                                }

                                int hourlyTickets;
                                try {
                                    hourlyTickets = Integer.parseInt(String.valueOf(variablesSnapshot.child("hourlyTickets").getValue()));
                                } catch (NumberFormatException e) {
                                    hourlyTickets = 0;
                                }

                                int dailyRewards;
                                try {
                                    dailyRewards = Integer.parseInt(String.valueOf(variablesSnapshot.child("dailyRewards").getValue()));
                                } catch (NumberFormatException e) {
                                    dailyRewards = 0;
                                }

                                int spaceShooterPrize;
                                try {
                                    spaceShooterPrize = Integer.parseInt(String.valueOf(variablesSnapshot.child("spaceShooterPrize").getValue()));
                                } catch (NumberFormatException e) {
                                    spaceShooterPrize = 0;
                                }

                                int disableLoad20;
                                try {
                                    disableLoad20 = Integer.parseInt(String.valueOf(variablesSnapshot.child("disableLoad20").getValue()));
                                } catch (NumberFormatException e) {
                                    disableLoad20 = 0;
                                }

                                int disablePaypal2;
                                try {
                                    disablePaypal2 = Integer.parseInt(String.valueOf(variablesSnapshot.child("disablePaypal2").getValue()));
                                } catch (NumberFormatException e) {
                                    disablePaypal2 = 0;
                                }

                                int isReferAndEarnAvailable;
                                try {
                                    isReferAndEarnAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isReferAndEarnAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isReferAndEarnAvailable = 0;
                                }

                                int referAndEarnPoints;
                                try {
                                    referAndEarnPoints = Integer.parseInt(String.valueOf(variablesSnapshot.child("referAndEarnPoints").getValue()));
                                } catch (NumberFormatException e) {
                                    referAndEarnPoints = 0;
                                }

                                int paymentProcess;
                                try {
                                    paymentProcess = Integer.parseInt(String.valueOf(variablesSnapshot.child("paymentProcess").getValue()));
                                } catch (NumberFormatException e) {
                                    paymentProcess = 0;
                                }

                                int isTheoremReachAvailable;
                                try {
                                    isTheoremReachAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isTheoremReachAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isTheoremReachAvailable = 0;
                                }

                                int isAdgemAvailable;
                                try {
                                    isAdgemAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isAdgemAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isAdgemAvailable = 0;
                                }

                                int isAdflyAvailable;
                                try {
                                    isAdflyAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isAdflyAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isAdflyAvailable = 0;
                                }

                                int isAdGateAvailable;
                                try {
                                    isAdGateAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isAdGateAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isAdGateAvailable = 0;
                                }

                                int isGCashAvailable2;
                                try {
                                    isGCashAvailable2 = Integer.parseInt(String.valueOf(variablesSnapshot.child("isGCashAvailable2").getValue()));
                                } catch (NumberFormatException e) {
                                    isGCashAvailable2 = 0;
                                }

                                int isMayaAvailable;
                                try {
                                    isMayaAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isMayaAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isMayaAvailable = 0;
                                }

                                int isLoadAvailable;
                                try {
                                    isLoadAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isLoadAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isLoadAvailable = 0;
                                }

                                int askForEmailUpdates2;
                                try {
                                    askForEmailUpdates2 = Integer.parseInt(String.valueOf(variablesSnapshot.child("askForEmailUpdates2").getValue()));
                                } catch (NumberFormatException e) {
                                    askForEmailUpdates2 = 0;
                                }

                                int isFyberAvailable;
                                try {
                                    isFyberAvailable = Integer.parseInt(String.valueOf(variablesSnapshot.child("isFyberAvailable").getValue()));
                                } catch (NumberFormatException e) {
                                    isFyberAvailable = 0;
                                }

                                String emailOptInForm = String.valueOf(variablesSnapshot.child("emailOptInForm").getValue());
                                String emailOptInFormWW = String.valueOf(variablesSnapshot.child("emailOptInFormWW").getValue());

                                int referAndEarnAddPoints;
                                try {
                                    referAndEarnAddPoints = Integer.parseInt(String.valueOf(variablesSnapshot.child("referAndEarnAddPoints").getValue()));
                                } catch (NumberFormatException e) {
                                    referAndEarnAddPoints = 0;
                                }

                                int referAndEarnFirstMinReq;
                                try {
                                    referAndEarnFirstMinReq = Integer.parseInt(String.valueOf(variablesSnapshot.child("referAndEarnFirstMinReq").getValue()));
                                } catch (NumberFormatException e) {
                                    referAndEarnFirstMinReq = 0;
                                }

                                // The Bundle keys below are the contract with MainActivity;
                                // renaming a key here means MainActivity must read the new name.
                                Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("userId", userId);
                                bundle.putString("referralCode", referralCode);
                                bundle.putString("appUrl", appUrl);
                                bundle.putString("displayName", displayName);
                                bundle.putString("emailAddress", emailAddress);
                                bundle.putString("photoUri", photoUri);
                                bundle.putInt("balance", finalBalance);
                                bundle.putInt("versionCode", versionCode);
                                bundle.putInt("isRedeemed", finalIsRedeemed);
                                bundle.putString("message", message);
                                bundle.putString("paymentMessage", paymentMessage);
                                bundle.putInt("isDailyRewardsAvailable", isDailyRewardsAvailable);
                                bundle.putInt("isSpaceShooterAvailable", isSpaceShooterAvailable);
                                bundle.putInt("dailyRewardsPoints", dailyRewardsPoints);
                                bundle.putLong("dailyRewardsClaimDate", finalDailyRewardsClaimDate);
                                bundle.putInt("rewardUplinePoints", rewardUplinePoints);
                                bundle.putInt("nonWinnerPoints", nonWinnerPoints);
                                bundle.putInt("isHourlyTicketAvailable", isHourlyTicketAvailable);
                                bundle.putInt("hourlyTickets", hourlyTickets);
                                bundle.putInt("dailyRewards", dailyRewards);
                                bundle.putInt("spaceShooterPrize", spaceShooterPrize);
                                bundle.putInt("disableLoad20", disableLoad20);
                                bundle.putInt("disablePaypal2", disablePaypal2);
                                bundle.putInt("isReferAndEarnAvailable", isReferAndEarnAvailable);
                                bundle.putInt("referAndEarnPoints", referAndEarnPoints);
                                bundle.putInt("isGCashAvailable", finalIsGCashAvailable);
                                // True only on the createUser path; the existing-user path passes
                                // false.
                                bundle.putBoolean("isNewUser", isNewUser);
                                bundle.putInt("paymentProcess", paymentProcess);
                                bundle.putInt("isTheoremReachAvailable", isTheoremReachAvailable);
                                bundle.putInt("isAdgemAvailable", isAdgemAvailable);
                                bundle.putInt("isAdflyAvailable", isAdflyAvailable);
                                bundle.putInt("isAdGateAvailable", isAdGateAvailable);
                                bundle.putInt("isGCashAvailable2", isGCashAvailable2);
                                bundle.putInt("isMayaAvailable", isMayaAvailable);
                                bundle.putInt("isLoadAvailable", isLoadAvailable);
                                bundle.putInt("pointsCount", finalPointsCount);
                                bundle.putInt("askForEmailUpdates2", askForEmailUpdates2);
                                bundle.putInt("isFyberAvailable", isFyberAvailable);
                                bundle.putString("emailOptInForm", emailOptInForm);
                                bundle.putString("emailOptInFormWW", emailOptInFormWW);
                                bundle.putInt("referAndEarnAddPoints", referAndEarnAddPoints);
                                bundle.putInt("referAndEarnFirstMinReq", referAndEarnFirstMinReq);

                                mainActivityIntent.putExtras(bundle);

                                startActivity(mainActivityIntent);
                                // Finishing removes the login screen, so back from MainActivity
                                // does not return here.
                                finish();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                // A failed settings read leaves the user on this screen with the
                                // login buttons showing, and MainActivity is not started.
                                hideProgressDialog();
                            }
                        };

                        variablesQuery.addListenerForSingleValueEvent(variablesListener);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        hideProgressDialog();
                    }
                };

                userMembershipQuery.addListenerForSingleValueEvent(userMembershipListener);
            }
        } else {
            // Inactive account: the login buttons come back, but both sign-outs run, so onStart
            // will not find a signed-in user next time.
            hideProgressDialog();

            // Firebase sign out
            mAuth.signOut();

            // Google sign out
            mGoogleSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });

            // Shown right after the sign-out calls start, without waiting for the Google sign-out
            // to complete.
            Toast.makeText(this, "Your account has been terminated. You cannot use this app at this time.", Toast.LENGTH_LONG).show();
        }
    }

    //  hide progress dialog
    private void hideProgressDialog() {
        // Progress is GONE while the buttons become VISIBLE; showProgressDialog reverses this.
        progressBarLoading.setVisibility(View.GONE);
        linearLayoutLoginButton.setVisibility(View.VISIBLE);
    }

    //  show progress dialog
    private void showProgressDialog() {
        // The buttons are made INVISIBLE rather than GONE, so they keep their layout space while
        // the spinner shows.
        progressBarLoading.setVisibility(View.VISIBLE);
        linearLayoutLoginButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Reserves the referral code, fills in a display name if Google gave none, creates the
     * membership record, marks the device registered, and launches MainActivity as an active new
     * user.
     */
    private void createUser(String userId, String emailAddress, String displayName, String referralCode, Map createdMap, String photoUri) {
        UserMembershipDatasource userMembershipDatasource = new UserMembershipDatasource(LoginActivity.this, mFirebaseDatabase);

        // Writes referralCodes/<code> before the membership record is created, so that key is
        // taken for later collision checks.
        createReferralCode(userId, referralCode);

        // A missing Google display name becomes "User" followed by a code drawn from the digits 0
        // to 9 with a length argument of 6.
        if (displayName == null) {
            RandomString randomString = new RandomString(6, new SecureRandom(), "0123456789");

            displayName = "User" + randomString.nextString();
        }
        userMembershipDatasource.createUserMembership(userId, displayName, emailAddress, photoUri, referralCode);

        //  shared preferences
        prefs.edit().putBoolean("isDeviceRegistered", true).apply();

        // isActive is passed as true because the new account has just been created.
        launchMainActivity(userId, referralCode, true, displayName, true);
    }

    /**
     * Maps the code back to its owner as referralCodes/<code>/userId. The key is the code itself,
     * which is what the orderByKey lookup in checkUser matches against.
     */
    private void createReferralCode(String userId, String referralCode) {
        Map newReferralCode = new HashMap();
        newReferralCode.put("userId", userId);

        mFirebaseDatabase.child("referralCodes").child(referralCode).setValue(newReferralCode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the whole process after the default back handling, not just this activity.
        System.exit(0);
    }

    //  dismiss dialog
    private void dismissDialog(Dialog pleaseWaitDialog) {
        // Dismisses only a dialog that is showing. When the dialog's base context is an Activity,
        // it skips dismissal if that Activity is finishing or, from API 17 on, destroyed.
        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
            Context context = ((ContextWrapper) pleaseWaitDialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                // isDestroyed exists only from JELLY_BEAN_MR1 (API 17), so older versions check
                // isFinishing alone.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                        dismissWithExceptionHandling(pleaseWaitDialog);
                } else {
                    if (!((Activity) context).isFinishing())
                        dismissWithExceptionHandling(pleaseWaitDialog);
                }
            } else
                dismissWithExceptionHandling(pleaseWaitDialog);
        }
    }

    /**
     * Any exception thrown by dismiss is swallowed, so closing the dialog can never crash the
     * caller.
     */
    public void dismissWithExceptionHandling(Dialog dlg) {
        try {
            dlg.dismiss();
        } catch (final Exception e) {
            // Do nothing.
        }
    }
}
