/*
 * Robolectric tests of the free-tickets flow on the home tab. Tapping the button first fetches
 * server time from the functions server that GetTimeServer starts. It then shows
 * TicketClaimOptionsDialog, either with the free option or with a countdown to one hour after the
 * last claim. setUp points GlobalVariables at that server, resets the database and signs in user1,
 * who holds 3 tickets while the hourly grant is 2. open waits with DialogsTestSupport.await for
 * the dialog, since it appears only after the server-time reply. The tests cover a claim, a claim
 * that comes too early, and the two ways the flow can fail.
 */
package com.teltezo.wepointz;

import static com.teltezo.wepointz.DialogsTestSupport.idle;
import static com.teltezo.wepointz.DialogsTestSupport.put;
import static com.teltezo.wepointz.DialogsTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.GetTimeServer;
import com.teltezo.wepointz.dialogs.TicketClaimOptionsDialog;
import com.teltezo.wepointz.utilities.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TicketsDialogTest {
    private TicketClaimOptionsDialog options;

    @Before
    public void setUp() {
        // Every call for server time and every claim goes to the URL this server returns.
        GlobalVariables.functionsBaseUrl = GetTimeServer.start();
        // Reset so a value left by an earlier test does not shift the countdown.
        GlobalVariables.timeDiff = 0;
        DialogsTestSupport.reset();
        DialogsTestSupport.signIn("user1"); // the server gives tickets only to a signed-in caller
        put("variables/hourlyTickets", 2);
        put("userMembership/user1/tickets", 3);
    }

    /** Home's free-tickets button: server time, then the options with the time left. */
    private void open() throws InterruptedException {
        tapFreeTickets();
        DialogsTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof TicketClaimOptionsDialog);
        options = (TicketClaimOptionsDialog) ShadowDialog.getLatestDialog();
    }

    private static void tapFreeTickets() {
        Activity main = DialogsTestSupport.main(R.id.navigation_home, new Intent().putExtra("userId", "user1")
                .putExtra("hourlyTickets", 2).putExtra("isHourlyTicketAvailable", 1));
        main.findViewById(R.id.fragment_home_button_free_tickets).performClick();
    }

    private View free() {
        return options.findViewById(R.id.dialog_ticket_claim_options_free);
    }

    private String timer() {
        // Checking that the timer is visible first makes a hidden timer fail here, instead of
        // returning stale text.
        assertEquals(View.VISIBLE, options.findViewById(R.id.dialog_ticket_claim_options_linearlayout_timer).getVisibility());
        return ((TextView) options.findViewById(R.id.dialog_ticket_claim_options_textview_timer)).getText().toString();
    }

    @Test
    public void claimWhenAvailableThenWaitAnHour() throws InterruptedException {
        open();
        // While tickets are available, the countdown is hidden.
        assertEquals(View.GONE, options.findViewById(R.id.dialog_ticket_claim_options_linearlayout_timer).getVisibility());
        free().performClick();
        idle();

        assertEquals("You received 2 tickets.", DialogsTestSupport.infoText());
        // The claim adds the 2 hourly tickets to the 3 already held, giving 5.
        assertEquals(5L, ((Number) read("userMembership/user1/tickets")).longValue());
        DialogsTestSupport.idleFor(Duration.ofSeconds(1));
        // One second after the claim, an hour minus about a second is left, which reads 59:5x.
        assertTrue(timer(), timer().matches("Tickets available in 59:5\\d"));
    }

    @Test
    public void countdownUntilAnHourAfterLastClaimRefusesEarlyTap() throws InterruptedException {
        // The last claim was 605 s ago, so 60:00 − 10:05 leaves 49:55, which matches 49:5x.
        long lastClaimed = System.currentTimeMillis() - 605000;
        put("userMembership/user1/ticketsLastClaimed", lastClaimed);
        open();
        idle();

        assertTrue(timer(), timer().matches("Tickets available in 49:5\\d"));
        // Ten more minutes of looper time bring the countdown to 39:5x.
        DialogsTestSupport.idleFor(Duration.ofMinutes(10));
        assertTrue(timer(), timer().matches("Tickets available in 39:5\\d"));
        assertFalse(free().isEnabled());
        // performClick still calls the listener on a disabled view, so the refusal toast and the
        // unchanged data can be checked.
        free().performClick();
        idle();
        assertEquals("Free tickets not yet available. Come back later.", ShadowToast.getTextOfLatestToast());
        assertEquals(lastClaimed, ((Number) read("userMembership/user1/ticketsLastClaimed")).longValue());
        assertEquals(3L, ((Number) read("userMembership/user1/tickets")).longValue());
    }

    @Test
    public void aFailedClaimOrServerTimeEndsTheWaitWithAMessage() throws Exception {
        open();
        FirebaseAuth.getInstance().signOut(); // so the claim call fails
        free().performClick();
        idle();
        // The latest dialog is the wait shown during the claim, which closes when the call fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait for the claim
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(3L, ((Number) read("userMembership/user1/tickets")).longValue());

        ShadowToast.reset();
        // Port 0 gets a free port, and the socket closes at the end of the block, so nothing
        // listens there and the server-time request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            GlobalVariables.functionsBaseUrl = "http://localhost:" + socket.getLocalPort();
        }
        tapFreeTickets();
        // The failure arrives from the network call, so the test polls until a toast appears.
        DialogsTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        // This time the latest dialog is the wait for server time, and it must be closed too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait for server time
    }
}
