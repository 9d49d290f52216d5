/*
 * Robolectric tests of the invitation-code dialog that opens from the main screen's share tab.
 * setUp resets the database, seeds code UPL123 owned by upline1 with a membership, starts the main
 * screen as user1 with its own code OWN123, and opens the dialog. enter clears the field's old
 * error, types a code, taps proceed and idles until the database work is done. The tests then
 * check the error shown, the toast or info text, and the upline, downline and points paths that
 * were written. One test covers a successful link; the other covers every refusal, none of which
 * writes an upline.
 */
package com.teltezo.wepointz;

import static com.teltezo.wepointz.DialogsTestSupport.idle;
import static com.teltezo.wepointz.DialogsTestSupport.put;
import static com.teltezo.wepointz.DialogsTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.teltezo.wepointz.dialogs.EnterSponsorCodeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SponsorCodeDialogTest {
    private Activity main;
    private EnterSponsorCodeDialog dialog;

    @Before
    public void setUp() {
        DialogsTestSupport.reset();
        put("referralCodes/UPL123/userId", "upline1");
        put("userMembership/upline1/displayName", "Upline");
        // OWN123 is the user's own code, which the dialog must refuse.
        main = DialogsTestSupport.main(R.id.navigation_share, new Intent().putExtra("userId", "user1")
                .putExtra("referralCode", "OWN123").putExtra("rewardUplinePoints", 1000));
        openDialog();
    }

    private void openDialog() {
        main.findViewById(R.id.fragment_share_button_enter_invitation_code).performClick();
        idle();
        // The dialog is taken from the latest shown dialog, so it must be opened before any call
        // to enter.
        dialog = (EnterSponsorCodeDialog) ShadowDialog.getLatestDialog();
    }

    private EditText field() {
        return dialog.findViewById(R.id.dialog_enter_sponsor_code_edittext_code);
    }

    private void enter(String code) {
        // Clearing the old error first means each assertion sees only the error from this attempt.
        field().setError(null);
        field().setText(code);
        dialog.findViewById(R.id.dialog_enter_sponsor_code_button_proceed).performClick();
        idle();
    }

    @Test
    public void goodCodeLinksUplineAndDownlineAndIsRewardedOnce() {
        put("variables/rewardUplinePoints", 1000);
        put("userMembership/user1/balance", 500);
        put("userMembership/user1/pointsCount", 2);
        // The code is typed in lower case but still matches the stored UPL123.
        enter("upl123");

        assertFalse(dialog.isShowing());
        // The 1000-point reward is shown with a grouping separator.
        assertEquals("You received 1,000 points!", DialogsTestSupport.infoText());
        // Both directions of the link are written, user1 under upline1 and upline1 under user1.
        for (String path : new String[]{"userUplines/user1/upline1", "userDownlines/upline1/user1"}) {
            long memberDate = ((Number) read(path + "/memberDate")).longValue();
            // memberDate must be the current time, within a minute; reversedCreateDate is its
            // negation, as in the referral list.
            assertTrue(Math.abs(System.currentTimeMillis() - memberDate) < 60000);
            assertEquals(-memberDate, ((Number) read(path + "/reversedCreateDate")).longValue());
        }
        Map<?, ?> entries = (Map<?, ?>) read("userPoints/user1");
        assertEquals(1, entries.size());
        Map<?, ?> entry = (Map<?, ?>) entries.values().iterator().next();
        assertEquals("enter_code", entry.get("code"));
        assertEquals(1000L, entry.get("points"));
        // The balance grows from 500 by the 1000-point reward to 1500, and pointsCount goes from 2
        // to 3.
        assertEquals(1500L, read("userMembership/user1/balance"));
        assertEquals(3L, read("userMembership/user1/pointsCount"));

        // a second member's code is refused: the reward is given once
        put("referralCodes/SEC456/userId", "upline2");
        put("userMembership/upline2/displayName", "Second");
        // The dialog is reopened because a successful entry closed the first one.
        openDialog();
        enter("SEC456");
        assertEquals("You already entered an invitation code!", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton("upline1"), ((Map<?, ?>) read("userUplines/user1")).keySet());
        assertEquals(1500L, read("userMembership/user1/balance"));
    }

    @Test
    public void refusals() {
        // Five characters fail the length check, before any lookup is made.
        enter("ABC12");
        assertEquals("Code must be 6 characters.", field().getError().toString());
        // The user's own code is refused even when typed in lower case.
        enter("own123");
        assertEquals("This is your referral code.", field().getError().toString());

        // NONE99 has no entry under referralCodes.
        enter("NONE99");
        assertEquals("Invalid Code!", ShadowToast.getTextOfLatestToast());
        // a code whose owner has no membership
        put("referralCodes/GHOST1/userId", "ghost");
        // The toast is reset because the next refusal shows the same text, and the assertion would
        // otherwise pass on the old toast.
        ShadowToast.reset();
        enter("GHOST1");
        assertEquals("Invalid Code!", ShadowToast.getTextOfLatestToast());
        // the code's owner is already one of this user's downlines
        put("referralCodes/DOWN12/userId", "down1");
        // down1 is already one of user1's downlines, so its code is refused.
        put("userDownlines/user1/down1/memberDate", 1L);
        enter("DOWN12");
        assertEquals("This code already belongs to your referral!", ShadowToast.getTextOfLatestToast());
        // this user was already rewarded for entering a code
        put("userPoints/user1/p1/code", "enter_code");
        // UPL123 is valid, but an existing enter_code points entry blocks it.
        enter("UPL123");
        assertEquals("You already entered an invitation code!", ShadowToast.getTextOfLatestToast());

        // None of the refusals links an upline, and the dialog stays open after each of them.
        assertNull(read("userUplines/user1"));
        assertTrue(dialog.isShowing());
    }
}
