/*
 * Drives RedeemActivity through its intent extras and through payment data placed in the database
 * beforehand. The results are read back from views, dialogs, preferences and database paths. The
 * static helpers idle, db, map and read carry that data both ways. Data is seeded before launch
 * because the screen reads the membership and payments as it starts. The choreographer is paused
 * and idle advances the clock, so timed work runs only as far as a test lets it: a payment poll,
 * paging of the history list. The tests cover PayPal and Maya requests, section flags, required
 * fields, low balance, the polling timeout, history paging and the status tracker.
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
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.teltezo.wepointz.dialogs.PleaseWaitDialog;
import com.teltezo.wepointz.utilities.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RedeemActivityTest {

    private RedeemActivity activity;

    @Before
    public void reset() {
        // PleaseWaitDialog's coin pulses without end, and Robolectric runs view animations even
        // for a dialog not shown: with the choreographer paused, frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // Clears all database data and puts the static GCash flag back to 0, since both outlive a
        // single test.
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
        GlobalVariables.isGCashAvailable = 0;
    }

    /** Runs what is due, over a few frames of 20 ms (layout and the callbacks it held back). */
    static void idle() {
        // Five passes of 20 ms move the paused clock 100 ms per call, enough for layout and the
        // listener callbacks it was holding back.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /**
     * Keys sit at even positions and values at odd ones, and a repeated key keeps its last value.
     * An odd count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Object read(String path) {
        // A one-element array is used because the anonymous listener cannot assign a local
        // variable. It stays null when the path holds no data or the read is cancelled.
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The single-value callback only runs once the looper is idled, so without this read would
        // always return null.
        idle();
        return value[0];
    }

    /** Starts the screen as the home screen does; extras in the order gcash, maya, load, disableLoad20, disablePaypal2. */
    private void launch(int gcash, int maya, int load, int disableLoad20, int disablePaypal2, String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RedeemActivity.class)
                .putExtra("userId", "u1").putExtra("paymentProcess", 5).putExtra("paymentMessage", message)
                .putExtra("isGCashAvailable2", gcash).putExtra("isMayaAvailable", maya).putExtra("isLoadAvailable", load)
                .putExtra("disableLoad20", disableLoad20).putExtra("disablePaypal2", disablePaypal2);
        activity = Robolectric.buildActivity(RedeemActivity.class, intent).setup().get();
        idle();
    }

    private static SharedPreferences prefs() {
        // The screen keeps entered account details under the "WePointz" preferences file, which
        // tests both seed and inspect.
        return RuntimeEnvironment.getApplication().getSharedPreferences("WePointz", Context.MODE_PRIVATE);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        // Searches the newest dialog only, so this must be called after the action that opens the
        // dialog expected.
        return text(dialog().getWindow().getDecorView(), id);
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a payout button, types the given field/value pairs and presses Redeem. */
    private Dialog redeem(int button, Object... fieldsAndValues) {
        click(activity.findViewById(button));
        Dialog redeemDialog = dialog();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            ((EditText) redeemDialog.findViewById((Integer) fieldsAndValues[i])).setText((String) fieldsAndValues[i + 1]);
        }
        click(redeemDialog.findViewById(R.id.dialog_redeem_button_redeem));
        return redeemDialog;
    }

    @Test
    public void paypalRedemptionIsRequestedAndReportedOnceThePaymentArrives() {
        // The balance of 60000 is enough for the $5 PayPal option, so the confirmation opens
        // instead of a refusal.
        db("userMembership/u1").setValue(map("balance", 60000));
        launch(0, 0, 0, 0, 0, "");

        redeem(R.id.activity_redeem_linearlayout_paypal_5usd, R.id.dialog_redeem_edittext_paypal_email_address, "ana@example.com");
        assertEquals("You are requesting to redeem $5 PayPal (ana@example.com). Continue?", dialogText(R.id.dialog_confirmation_message));
        click(dialog().findViewById(R.id.dialog_confirmation_button_yes));

        // The request is read back at the path the screen writes, keyed by user id and then by
        // 50000. The email is also kept in preferences for the next visit.
        assertEquals("ana@example.com", read("paymentRequestPaypal/u1/50000/paypalEmailAddress"));
        assertEquals("ana@example.com", prefs().getString("paypalEmailAddress", ""));
        // the payout server answers by adding the payment
        db("userPayments/u1/p1").setValue(map("amount", 5, "modeOfPayment", "paypal", "status", -1, "createDate", 1000L));
        // One second of clock lets the screen's check of userPayments find the new entry with
        // status -1 and show success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Success! You should receive your payment within 5 business days.", dialogText(R.id.dialog_info_message));
    }

    @Test
    public void sectionsFollowTheirFlagsAndTheMembershipSwitch() {
        db("userMembership/u1/isGCashAvailable").setValue(1);
        // Flags are gcash 1, maya 0, load 1, disableLoad20 1 and disablePaypal2 0. The message " "
        // is blank, so the special message stays hidden, and paymentProcess 5 gives "5 business
        // days" in step 1.
        launch(1, 0, 1, 1, 0, " ");
        assertTrue(shown(R.id.activity_redeem_linearlayout_gcash));
        assertFalse(shown(R.id.activity_redeem_linearlayout_maya));
        assertTrue(shown(R.id.activity_redeem_linearlayout_load));
        assertFalse(shown(R.id.activity_redeem_linearlayout_load_20php));
        assertTrue(shown(R.id.activity_redeem_linearlayout_paypal_2usd));
        assertFalse(shown(R.id.activity_redeem_special_message));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.activity_redeem_step_1_message).startsWith("1. Please wait up to 5 business days"));

        // Turning the membership switch off hides the GCash and load sections live, without a
        // relaunch.
        db("userMembership/u1/isGCashAvailable").setValue(0);
        idle();
        assertFalse(shown(R.id.activity_redeem_linearlayout_gcash));
        assertFalse(shown(R.id.activity_redeem_linearlayout_load));

        // The membership switch is on again, but the gcash extra is 0, so GCash stays hidden: the
        // section needs both to be 1.
        db("userMembership/u1/isGCashAvailable").setValue(1);
        launch(0, 1, 0, 0, 1, "Payouts resume Monday");
        assertFalse(shown(R.id.activity_redeem_linearlayout_gcash));
        assertTrue(shown(R.id.activity_redeem_linearlayout_maya));
        assertTrue(shown(R.id.activity_redeem_linearlayout_load_20php));
        assertFalse(shown(R.id.activity_redeem_linearlayout_paypal_2usd));
        assertEquals("Payouts resume Monday", text(activity.getWindow().getDecorView(), R.id.activity_redeem_special_message));
    }

    @Test
    public void anEmptyRequiredFieldGetsItsErrorAndTheDialogStays() {
        // The saved account name must be filled into the dialog. The number is left empty, so
        // pressing Redeem sets that field's error and keeps the dialog open.
        prefs().edit().putString("gcashAccountName", "Ana Cruz").apply();
        launch(1, 1, 1, 0, 0, "");

        Dialog redeemDialog = redeem(R.id.activity_redeem_linearlayout_gcash_250php);
        assertEquals("Ana Cruz", text(redeemDialog.getWindow().getDecorView(), R.id.dialog_redeem_edittext_gcash_account_name));
        assertEquals("Php250", text(redeemDialog.getWindow().getDecorView(), R.id.dialog_redeem_textview_amount));
        EditText number = redeemDialog.findViewById(R.id.dialog_redeem_edittext_gcash_account_number);
        assertEquals("Account number is required.", String.valueOf(number.getError()));
        assertTrue(redeemDialog.isShowing());
    }

    @Test
    public void aBalanceBelowTheAmountIsRefused() {
        // 12499 points is one short of the 12,500 needed for Php50 load, so the refusal shows and
        // no request is written.
        db("userMembership/u1").setValue(map("balance", 12499));
        launch(1, 1, 1, 0, 0, "");

        redeem(R.id.activity_redeem_linearlayout_load_50php, R.id.dialog_redeem_edittext_mobile_number, "09171234567");
        assertEquals("You need at least 12,500 points to redeem.", dialogText(R.id.dialog_info_message));
        assertNull(read("paymentRequestLoad/u1"));
    }

    @Test
    public void withoutAPaymentAfterFifteenPollsTheRequestFails() {
        db("userMembership/u1").setValue(map("balance", 30000));
        launch(1, 1, 1, 0, 0, "");

        redeem(R.id.activity_redeem_linearlayout_maya_100php,
                R.id.dialog_redeem_edittext_maya_account_name, "Ana Cruz", R.id.dialog_redeem_edittext_maya_account_number, "0917555");
        click(dialog().findViewById(R.id.dialog_confirmation_button_yes));
        // The Maya request is stored under the user, then 25000, then the account number, and
        // holds the account name.
        assertEquals("Ana Cruz", read("paymentRequestMaya/u1/25000/0917555/name"));

        // After 15 seconds of clock, with no payment added, the wait dialog is still showing. One
        // more second ends the polling with the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(dialog() instanceof PleaseWaitDialog && dialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Something went wrong. Please try again.", dialogText(R.id.dialog_info_message));
    }

    private View row(int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.activity_redeem_recyclerview);
        // The holder exists only after the row is laid out, so the list scrolls and idles first;
        // otherwise findViewHolderForAdapterPosition returns null.
        recyclerView.scrollToPosition(position);
        idle();
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rowCount() {
        return ((RecyclerView) activity.findViewById(R.id.activity_redeem_recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void historyShowsTwentyRowsAndLoadsTheRestFromTheFooter() {
        for (int i = 1; i <= 25; i++) {
            db("userPayments/u1/p" + i).setValue(map("createDate", 1000L * i, "amount", i, "modeOfPayment", "load", "mobileNumber", "0917-" + i, "status", 1));
        }
        launch(0, 0, 0, 0, 0, "");

        // The screen writes reversedCreateDate back as the negated createDate, so p3 with 3000
        // gets -3000 and the newest payment sorts first.
        assertEquals(-3000L, ((Number) read("userPayments/u1/p3/reversedCreateDate")).longValue());
        // The first page holds 20 rows plus a footer, which gives 21. Row 0 is p25, the newest.
        assertEquals(21, rowCount());
        assertEquals("0917-25", text(row(0), R.id.viewgroup_payment_history_account));
        click(row(20).findViewById(R.id.footer_load_more_button_load_more));
        // Loading more adds the remaining 5, giving 25 rows plus the footer. Row 24 is p1, and the
        // footer's button is gone because nothing is left.
        assertEquals(26, rowCount());
        assertEquals("0917-1", text(row(24), R.id.viewgroup_payment_history_account));
        assertEquals(View.GONE, row(25).findViewById(R.id.footer_load_more_button_load_more).getVisibility());
    }

    @Test
    public void aRefusedLoadMoreLeavesTheFooterToTryAgain() {
        for (int i = 1; i <= 25; i++) {
            db("userPayments/u1/p" + i).setValue(map("createDate", 1000L * i, "amount", i, "modeOfPayment", "load", "status", 1));
        }
        launch(0, 0, 0, 0, 0, "");
        // The no-argument call in the finally block clears the denied paths even if the click
        // throws, so later reads work again.
        FirebaseDatabase.getInstance().setDeniedReads("userPayments/u1");
        try {
            click(row(20).findViewById(R.id.footer_load_more_button_load_more));
        } finally {
            FirebaseDatabase.getInstance().setDeniedReads();
        }
        // After the refused read the count stays 21, the progress bar is hidden, and the footer
        // button remains for another try.
        assertEquals(21, rowCount());
        assertFalse(shown(R.id.activity_redeem_progressbar));
        assertEquals(View.VISIBLE, row(20).findViewById(R.id.footer_load_more_button_load_more).getVisibility());
    }

    private String res(View row, int id) {
        // Turns the drawable back into its resource entry name, so rows are compared by names such
        // as ic_review_done.
        int resId = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(resId);
    }

    /** Tracker icons, the line after reviewing, the labels shown, then account, amount, mode icon and its circle. */
    private String describe(View row) {
        StringBuilder labels = new StringBuilder();
        for (int id : new int[] {R.id.viewgroup_payment_history_textview_reviewing_label,
                R.id.viewgroup_payment_history_textview_processing_label, R.id.viewgroup_payment_history_textview_success_label}) {
            if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                labels.append(text(row, id));
            }
        }
        return res(row, R.id.viewgroup_payment_history_imageview_reviewing) + " "
                + res(row, R.id.viewgroup_payment_history_imageview_processing) + " "
                + res(row, R.id.viewgroup_payment_history_imageview_success) + " "
                + res(row, R.id.viewgroup_payment_history_imageview_reviewing_line_end) + " " + labels + " | "
                + text(row, R.id.viewgroup_payment_history_account) + " " + text(row, R.id.viewgroup_payment_history_amount) + " "
                + res(row, R.id.viewgroup_payment_history_imageview_mode) + " " + res(row, R.id.viewgroup_payment_history_imageview_mop_bg);
    }

    @Test
    public void trackerAndModeFollowEachPayment() {
        // The createDate values fall from 4000 to 1000, so rows 0 to 3 show a, b, c and d in that
        // order.
        db("userPayments/u1/a").setValue(map("createDate", 4000L, "status", -1, "isAudited", 0, "modeOfPayment", "gcash", "name", "Ana", "mobileNumber", "0917", "amount", 100));
        db("userPayments/u1/b").setValue(map("createDate", 3000L, "status", -1, "isAudited", 1, "modeOfPayment", "maya", "name", "Ben", "mobileNumber", "0918", "amount", 50));
        db("userPayments/u1/c").setValue(map("createDate", 2000L, "status", 1, "modeOfPayment", "paypal", "paypalEmailAddress", "c@example.com", "amount", 2.5));
        db("userPayments/u1/d").setValue(map("createDate", 1000L, "status", 0, "modeOfPayment", "load", "mobileNumber", "0919", "amount", 1000));
        launch(0, 0, 0, 0, 0, "");

        // Status -1 with isAudited 0 is reviewing, -1 with isAudited 1 is processing, 1 is success
        // and 0 is failed. GCash and Maya show name/mobileNumber, PayPal shows the email with "$",
        // and load shows the number with "Php" and grouping (1000 gives Php1,000). Only Maya gets
        // black_circle.
        assertEquals("ic_review_ongoing ic_process_pending ic_success_pending line_pending Reviewing | Ana/0917 Php100 gcash white_circle", describe(row(0)));
        assertEquals("ic_review_done ic_process_ongoing ic_success_pending line_ongoing Processing | Ben/0918 Php50 maya black_circle", describe(row(1)));
        assertEquals("ic_review_done ic_process_done ic_success_done line_done Success | c@example.com $2.5 paypal white_circle", describe(row(2)));
        assertEquals("ic_review_failed ic_process_failed ic_success_failed line_failed Failed | 0919 Php1,000 load white_circle", describe(row(3)));
    }
}
