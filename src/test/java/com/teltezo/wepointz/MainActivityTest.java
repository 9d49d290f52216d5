/*
 * Runs MainActivity under Robolectric with the extras a login hands over, then checks what each
 * bottom-navigation tab shows and what its buttons start. Each test follows the same order: reset
 * clears the database, signs out and resets statics, launch builds and resumes the activity, and
 * showTab or click drive it. The results are read back through Robolectric shadows: started
 * intents, the latest dialog and the latest toast. After each write or click the main looper is
 * idled, so posted callbacks and fragment transactions have run before anything is asserted.
 */
package com.teltezo.wepointz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.GetTimeServer;
import com.squareup.picasso.PicassoProvider;
import com.teltezo.wepointz.dialogs.AvailableTicketsCheckingDialog;
import com.teltezo.wepointz.dialogs.EnterSponsorCodeDialog;
import com.teltezo.wepointz.dialogs.InfoDialog;
import com.teltezo.wepointz.dialogs.RateUsDialog;
import com.teltezo.wepointz.utilities.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void reset() {
        // Registers Picasso's provider under the app's authority, because Robolectric does not
        // create content providers on its own and Picasso takes its context from this provider
        // when screens load images.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.teltezo.wepointz.com.squareup.picasso");
        // Clears the whole database and the signed-in user, so data written by one test, such as
        // isNotEligible, never reaches the next.
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        // Statics live for the whole JVM run, so the GCash flag is put back to 0 before every
        // test.
        GlobalVariables.isGCashAvailable = 0;
        // Points functionsBaseUrl at whatever GetTimeServer.start() returns, so the free-tickets
        // dialog's getTime request has an address to reach.
        GlobalVariables.functionsBaseUrl = GetTimeServer.start();
        // Lets the callbacks of the removal and sign-out run before a test writes its own data.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extras LoginActivity hands to MainActivity for a known user. */
    private static Bundle loginExtras() {
        Bundle bundle = new Bundle();
        bundle.putString("userId", "u1");
        bundle.putString("referralCode", "QW12ER");
        bundle.putString("appUrl", "https://store.example/wepointz");
        bundle.putString("displayName", "Ana Cruz");
        bundle.putString("emailAddress", "ana@example.com");
        bundle.putString("photoUri", "");
        bundle.putString("paymentMessage", "Payouts on Mondays");
        bundle.putInt("isSpaceShooterAvailable", 1);
        bundle.putInt("rewardUplinePoints", 300);
        bundle.putInt("nonWinnerPoints", 40);
        bundle.putInt("isHourlyTicketAvailable", 1);
        bundle.putInt("hourlyTickets", 3);
        bundle.putInt("spaceShooterPrize", 500);
        bundle.putInt("disableLoad20", 1);
        bundle.putInt("disablePaypal2", 0);
        bundle.putInt("isGCashAvailable", 1);
        bundle.putInt("paymentProcess", 5);
        bundle.putInt("isGCashAvailable2", 1);
        bundle.putInt("isMayaAvailable", 0);
        bundle.putInt("isLoadAvailable", 1);
        // A balance of 60000 is expected on the home tab as "60,000 points", with a grouping comma
        // and a unit.
        bundle.putInt("balance", 60000);
        bundle.putInt("pointsCount", 3);
        return bundle;
    }

    /**
     * Robolectric's setup() drives create, start, resume and visible in order. The idle afterwards
     * runs the work those steps posted, so fragments and database reads are finished before
     * assertions.
     */
    private void launch(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(extras);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
    }

    /**
     * Selecting the item fires the navigation listener as a tap would, and the idle lets the
     * fragment transaction commit.
     */
    private void showTab(int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.activity_main_bottom_nav_view)).setSelectedItemId(itemId);
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the next intent the activity started and removes it from the shadow's queue, or null
     * when the click started nothing.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tabsShowTheValuesLoginHandedOn() {
        launch(loginExtras());

        assertEquals("Ana Cruz", text(R.id.fragment_home_textview_display_name));
        assertEquals("60,000 points", text(R.id.fragment_home_textview_points));

        showTab(R.id.navigation_share);
        assertEquals("QW12ER", text(R.id.fragment_share_textview_referral_code));
        // A null result shows that the home fragment's views were replaced, not just hidden.
        assertNull(activity.findViewById(R.id.fragment_home_textview_points));

        showTab(R.id.navigation_profile);
        assertEquals("Ana Cruz", text(R.id.fragment_profile_textview_name));

        showTab(R.id.navigation_home);
        assertEquals("60,000 points", text(R.id.fragment_home_textview_points));
    }

    @Test
    public void homeOpensRedeemSpaceShooterAndFreeTickets() throws InterruptedException {
        Bundle extras = loginExtras();
        // Redeem's GCash flag comes from "isGCashAvailable2", not from "isGCashAvailable".
        extras.putInt("isGCashAvailable", 0);
        launch(extras);
        // Launch passed 0 for isGCashAvailable and the static is still 0, yet Redeem below
        // receives isGCashAvailable2 = 1.
        assertEquals(0, GlobalVariables.isGCashAvailable);

        Intent redeem = click(R.id.fragment_home_button_redeem);
        assertEquals(RedeemActivity.class.getName(), redeem.getComponent().getClassName());
        assertEquals("u1", redeem.getStringExtra("userId"));
        assertEquals(1, redeem.getIntExtra("disableLoad20", -1));
        assertEquals(0, redeem.getIntExtra("disablePaypal2", -1));
        assertEquals(5, redeem.getIntExtra("paymentProcess", -1));
        assertEquals(1, redeem.getIntExtra("isGCashAvailable2", -1));
        assertEquals(0, redeem.getIntExtra("isMayaAvailable", -1));
        assertEquals(1, redeem.getIntExtra("isLoadAvailable", -1));
        assertEquals("Payouts on Mondays", redeem.getStringExtra("paymentMessage"));

        Intent game = click(R.id.fragment_home_button_space_shooter);
        assertEquals(SpaceShooterFindOpponentActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("u1", game.getStringExtra("userId"));
        assertEquals("", game.getStringExtra("photoUri"));
        assertEquals("https://store.example/wepointz", game.getStringExtra("appUrl"));
        assertEquals(40, game.getIntExtra("nonWinnerPoints", -1));
        assertEquals(500, game.getIntExtra("spaceShooterPrize", -1));

        activity.findViewById(R.id.fragment_home_button_free_tickets).performClick();
        Dialog tickets = ShadowDialog.getLatestDialog();
        assertTrue(tickets instanceof AvailableTicketsCheckingDialog);
        assertTrue(tickets.isShowing());
        // getTime answers on Volley's thread: let that round trip end inside this test.
        for (int i = 0; i < 250 && tickets.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void spaceShooterIsHiddenUnlessAvailable() {
        Bundle extras = loginExtras();
        extras.putInt("isSpaceShooterAvailable", 0);
        launch(extras);

        assertEquals(View.GONE, activity.findViewById(R.id.fragment_home_button_space_shooter).getVisibility());
    }

    @Test
    public void shareOpensShareSheetInvitationCodeAndReferrals() {
        launch(loginExtras());
        showTab(R.id.navigation_share);

        // The share button starts a chooser wrapping an ACTION_SEND. The message is passed to
        // assertTrue so that a failure prints the text that was sent.
        Intent chooser = click(R.id.fragment_share_button_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String message = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains("QW12ER") && message.contains("https://store.example/wepointz"));

        activity.findViewById(R.id.fragment_share_button_enter_invitation_code).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        assertTrue(code instanceof EnterSponsorCodeDialog);
        assertTrue(code.isShowing());
        // The dialog offers the upline reward that login read from variables.
        assertEquals("Enter invitation code to get 300 points.",
                ((TextView) code.findViewById(R.id.dialog_enter_sponsor_code_message)).getText().toString());
        code.dismiss();

        Intent referrals = click(R.id.fragment_share_button_my_referrals);
        assertEquals(ReferralActivity.class.getName(), referrals.getComponent().getClassName());
        assertEquals("u1", referrals.getStringExtra("userId"));
    }

    @Test
    public void profileOpensEarningHistoryAndRateUs() {
        launch(loginExtras());
        showTab(R.id.navigation_profile);

        Intent history = click(R.id.fragment_profile_button_earning_history);
        assertEquals(EarningHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("u1", history.getStringExtra("userId"));

        activity.findViewById(R.id.fragment_profile_button_rate_us).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateUsDialog);
        assertTrue(rate.isShowing());
    }

    @Test
    public void notEligibleMemberSeesTheVpnWarning() {
        // The flag is written, and committed by the idle, before launch, so the membership read
        // made during launch already sees 1.
        FirebaseDatabase.getInstance().getReference().child("userMembership").child("u1").child("isNotEligible").setValue(1);
        idle();
        launch(loginExtras());

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof InfoDialog);
        assertTrue(warning.isShowing());
        assertTrue(((TextView) warning.findViewById(R.id.dialog_info_message)).getText().toString().contains("VPN/Proxy"));
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The dialog width must be 90% of the screen width, truncated by the int cast: a 320-pixel
        // screen gives 288.
        assertEquals((int) (width * 0.90), warning.getWindow().getAttributes().width);
    }

    @Test
    public void eligibleMemberSeesNoWarning() {
        FirebaseDatabase.getInstance().getReference().child("userMembership").child("u1").child("isNotEligible").setValue(0);
        idle();
        launch(loginExtras());

        Dialog latest = ShadowDialog.getLatestDialog();
        // This passes when no dialog was ever created and also when the latest one is already
        // closed.
        assertFalse(latest != null && latest.isShowing());
    }

    @Test
    public void lostConnectionIsToldOnceResumed() {
        launch(loginExtras());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to anything that asks
        // ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Launch has already resumed the activity before this broadcast goes out, and the idle
        // delivers it.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        assertEquals("No internet connection. Please check your connection.", ShadowToast.getTextOfLatestToast());
    }
}
