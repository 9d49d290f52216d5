/*
 * Robolectric tests of the Google sign-in screen: two consent boxes gate the sign-in button,
 * Google's chooser is answered by hand as an activity result, and a new or returning user is sent
 * to the main screen with extras taken from the database. Before each test, frames are paused, the
 * database is cleared and auth is signed out; idle() then moves the clock frame by frame so that
 * work posted between frames runs. Reads use single-value listeners drained by idle(). One test
 * installs a SecureRandom provider whose bytes can be predicted, to force a referral-code
 * collision.
 */
package com.teltezo.wepointz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.teltezo.wepointz.utilities.RandomString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Provider;
import java.time.Duration;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Toast text expected when the stored membership has isActive 0.
     */
    private static final String TERMINATED = "Your account has been terminated. You cannot use this app at this time.";
    /**
     * Database root used for clearing, seeding and reading.
     */
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference();

    @Before
    public void resetServices() {
        // the sign-in spinner animates for ever: frames are paused and come only as idle() moves the clock
        ShadowChoreographer.setPaused(true);
        root.removeValue();
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    /** While a view changes, posted work waits for the next frame: runs frame by frame. */
    private static void idle() {
        // 40 steps of 20 ms, 800 ms in all, give work that is posted across several frames time to
        // run.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static LoginActivity launch() {
        // setup() runs create, start and resume; a user who is already signed in is forwarded
        // without a tap, which the known-user and inactive tests rely on.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void tick(Activity activity, boolean terms, boolean playtime) {
        ((CheckBox) activity.findViewById(R.id.activity_login_checkbox_agree_to_terms_and_privacy_policy)).setChecked(terms);
        ((CheckBox) activity.findViewById(R.id.activity_login_checkbox_agree_to_playtime)).setChecked(playtime);
        // With either box unticked, the tap must only show a toast.
        activity.findViewById(R.id.activity_login_button_signin_with_google).performClick();
    }

    /** Ticks both boxes, taps sign-in and answers Google's chooser with the account (email null: none picked). */
    private static void signIn(LoginActivity activity, String email, String displayName) {
        tick(activity, true, true);
        // The tap starts Google's sign-in intent, which is answered by hand as the chooser's
        // result.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // A null email cancels the chooser, which the failure test uses.
        shadowOf(activity).receiveResult(request, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                email == null ? null : GoogleSignIn.chooseAccount(request, email, displayName, "https://photos.example/a.png"));
        idle();
    }

    /** A new user signs in and is sent on to the main screen. */
    private static void signUp(String email, String displayName) {
        LoginActivity activity = launch();
        signIn(activity, email, displayName);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private DataSnapshot read(String path) {
        // Holder for the callback; it stays null if no answer arrives during idle().
        DataSnapshot[] snapshot = new DataSnapshot[1];
        root.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return snapshot[0];
    }

    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void showsGoogleSignInButtonAndBothConsentBoxes() {
        LoginActivity activity = launch();

        Button button = activity.findViewById(R.id.activity_login_button_signin_with_google);
        assertTrue(button.isShown());
        assertEquals("Sign in with Google", button.getText().toString());
        CheckBox terms = activity.findViewById(R.id.activity_login_checkbox_agree_to_terms_and_privacy_policy);
        CheckBox playtime = activity.findViewById(R.id.activity_login_checkbox_agree_to_playtime);
        assertTrue(terms.isShown() && !terms.isChecked());
        assertTrue(playtime.isShown() && !playtime.isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_login_progressbar_loading).getVisibility());
    }

    @Test
    public void newGoogleUserGetsReferralCodeTicketsAndMainScreen() {
        long before = System.currentTimeMillis();
        LoginActivity activity = launch();
        signIn(activity, "ana@example.com", "Ana Cruz");

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Bundle extras = main.getExtras();
        String code = extras.getString("referralCode");
        // Referral codes are six capital letters or digits.
        assertTrue(code.matches("[A-Z0-9]{6}"));
        assertEquals(uid(), extras.getString("userId"));
        assertEquals("Ana Cruz", extras.getString("displayName"));
        assertEquals("ana@example.com", extras.getString("emailAddress"));
        assertEquals("https://photos.example/a.png", extras.getString("photoUri"));
        assertTrue(extras.getBoolean("isNewUser"));
        // The code is reserved under referralCodes for the new uid.
        assertEquals(uid(), read("referralCodes/" + code + "/userId").getValue());
        DataSnapshot member = read("userMembership/" + uid());
        // A new member starts with 20 tickets; whole numbers come back from the database as Long.
        assertEquals(20L, member.child("tickets").getValue());
        assertEquals(code, member.child("referralCode").getValue());
        long createDate = (Long) member.child("createDate").getValue();
        // createDate must fall between the test's start and now.
        assertTrue(createDate >= before && createDate <= System.currentTimeMillis());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInKnownUserContinuesWithStoredValuesAndVariables() {
        signUp("ben@example.com", "Ben");
        String code = read("userMembership/" + uid() + "/referralCode").getValue().toString();
        // Values stored after sign-up must reach the main screen's extras on the next launch.
        root.child("userMembership/" + uid() + "/balance").setValue(1500);
        root.child("userMembership/" + uid() + "/pointsCount").setValue(7);
        // On the next launch the stored name is replaced by the Google account's name, as the last
        // assertion checks.
        root.child("userMembership/" + uid() + "/displayName").setValue("Old name");
        root.child("variables/appUrl").setValue("https://play.example/wepointz");
        root.child("variables/spaceShooterPrize").setValue(50);
        root.child("variables/hourlyTickets").setValue(2);

        // Still signed in from signUp, so the launch continues without a tap.
        LoginActivity activity = launch();

        Bundle extras = shadowOf(activity).getNextStartedActivity().getExtras();
        assertEquals(uid(), extras.getString("userId"));
        assertEquals(code, extras.getString("referralCode"));
        assertEquals(1500, extras.getInt("balance"));
        assertEquals(7, extras.getInt("pointsCount"));
        assertEquals("https://play.example/wepointz", extras.getString("appUrl"));
        assertEquals(50, extras.getInt("spaceShooterPrize"));
        assertEquals(2, extras.getInt("hourlyTickets"));
        assertFalse(extras.getBoolean("isNewUser"));
        assertEquals("Ben", read("userMembership/" + uid() + "/displayName").getValue());
    }

    @Test
    public void signInIsRefusedUntilBothBoxesAreTicked() {
        LoginActivity activity = launch();
        // Each pass ticks exactly one box: terms only, then playtime only.
        for (boolean termsTicked : new boolean[]{true, false}) {
            ShadowToast.reset();
            tick(activity, termsTicked, !termsTicked);

            assertEquals("Agree to the Terms and Conditions and Privacy Policy first.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /** Each new SecureRandom yields the bytes 0, 1, 2, ... so its codes can be foreseen. */
    private static final class CountingRandom extends SecureRandomSpi {
        /**
         * Counter kept per instance and running across calls; the byte cast wraps, so 128 is
         * stored as -128.
         */
        private int next;

        /**
         * Seeds are ignored so the sequence stays predictable.
         */
        @Override
        protected void engineSetSeed(byte[] seed) {
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) next++;
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int length) {
            return new byte[length];
        }
    }

    @Test
    public void takenReferralCodeIsDrawnAgainAndNamelessUserGetsNumberedName() {
        // Provider whose SecureRandom service hands out a new CountingRandom for each generator.
        Provider counting = new Provider("CountingRandom", "1", "foreseeable codes") {
            {
                putService(new Service(this, "SecureRandom", "Counting", CountingRandom.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) {
                        return new CountingRandom();
                    }
                });
            }
        };
        // At position 1, new SecureRandom() picks this provider first; the finally block removes
        // it so later tests get the usual generator.
        Security.insertProviderAt(counting, 1);
        try {
            // A fresh generator starts counting at 0, so its first two codes are the ones to
            // occupy and to expect after the collision.
            RandomString codes = new RandomString(6, new SecureRandom());
            String taken = codes.nextString();
            String drawnAgain = codes.nextString();
            // Occupying the first code makes the sign-in draw again, and it must end on the second
            // code.
            root.child("referralCodes/" + taken + "/userId").setValue("someone-else");
            LoginActivity activity = launch();
            // A null display name must yield a generated User name with six digits.
            signIn(activity, "dee@example.com", null);

            Bundle extras = shadowOf(activity).getNextStartedActivity().getExtras();
            String code = extras.getString("referralCode");
            assertEquals(drawnAgain, code);
            assertEquals("someone-else", read("referralCodes/" + taken + "/userId").getValue());
            assertEquals(uid(), read("referralCodes/" + code + "/userId").getValue());
            assertTrue(extras.getString("displayName").matches("User[0-9]{6}"));
        } finally {
            Security.removeProvider(counting.getName());
        }
    }

    @Test
    public void inactiveAccountIsToldItIsTerminatedAndSignedOut() {
        signUp("cy@example.com", "Cy");
        // isActive 0 marks the account as terminated.
        root.child("userMembership/" + uid() + "/isActive").setValue(0);

        LoginActivity activity = launch();

        // The check runs on launch for the signed-in user, who is then signed out and left on the
        // login screen.
        assertEquals(TERMINATED, ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.activity_login_button_signin_with_google).isShown());
    }

    @Test
    public void failedGoogleSignInShowsTheButtonsAgain() {
        LoginActivity activity = launch();
        // Cancelling the chooser must leave no user signed in, close the loading dialog and show
        // the buttons again.
        signIn(activity, null, null);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The latest dialog is the one opened for sign-in, and it must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.findViewById(R.id.activity_login_button_signin_with_google).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_login_progressbar_loading).getVisibility());
    }
}
