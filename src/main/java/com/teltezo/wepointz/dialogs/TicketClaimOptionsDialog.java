/*
 * Offers two ways to get tickets: a watch option that only reports true to the caller's listener,
 * and a free claim that a countdown can block. The free claim shows a PleaseWaitDialog and calls
 * the Firebase callable "claimFreeTickets" with the user id. On success the continuation hides the
 * wait dialog, shows the reward and restarts a one-hour countdown. Whether a claim may start is
 * read from the timer row's visibility, which the countdown turns on while ticking and off when
 * done; onStop cancels the timer.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.DialogDismissListener;
import com.teltezo.wepointz.utilities.DialogUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TicketClaimOptionsDialog extends Dialog {

    /**
     * Holds the most recently started timer, so onStop and onFinish can cancel it.
     */
    private CountDownTimer countDownTimer;
    private Context context;
    private PleaseWaitDialog pleaseWaitDialog;
    private RelativeLayout imageViewFree;
    private TextView textViewTimer;
    private LinearLayout linearLayoutTimer;
    private DatabaseReference mFirebaseDatabase;

    public TicketClaimOptionsDialog(Context context, String uid, final int hourlyTickets, long timerTime, final DialogDismissListener dismissListener, boolean buttonFreeDefaultValue){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_ticket_claim_options);

        this.context = context;

        RelativeLayout imageViewWatch = findViewById(R.id.dialog_ticket_claim_options_watch);
        imageViewFree = findViewById(R.id.dialog_ticket_claim_options_free);
        ImageView imageViewClose = findViewById(R.id.dialog_ticket_claim_options_close);
        textViewTimer = findViewById(R.id.dialog_ticket_claim_options_textview_timer);
        linearLayoutTimer = findViewById(R.id.dialog_ticket_claim_options_linearlayout_timer);

        // When buttonFreeDefaultValue is false, the free option is hidden and no countdown starts.
        imageViewFree.setVisibility(buttonFreeDefaultValue ? View.VISIBLE: View.GONE);
        // Starts hidden, so the free option can be claimed until the first tick shows the row.
        linearLayoutTimer.setVisibility(View.GONE);
        mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();

        if (buttonFreeDefaultValue) {
            startCountdown(timerTime);
        }

        imageViewWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this dialog open; closing it is up to the listener.
                dismissListener.onDismiss(true);
            }
        });
        imageViewFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A GONE timer row means no countdown is showing, so the claim goes ahead; a
                // visible row only produces a toast.
                if (linearLayoutTimer.getVisibility() == View.GONE) {
                    showProgressBar();
                    getFreeTickets(uid, hourlyTickets);
                }
                else {
                    Toast.makeText(context, "Free tickets not yet available. Come back later.", Toast.LENGTH_LONG).show();
                }
            }
        });
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void startCountdown(long timerTime) {
        countDownTimer = null;

        countDownTimer = new CountDownTimer(timerTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                linearLayoutTimer.setVisibility(View.VISIBLE);
                imageViewFree.setEnabled(false);
                // Example: 3,599,000 ms left gives 3599 s, minutes 3599 % 3600 / 60 = 59 and
                // seconds 59, so the text is "59:59". Whole hours are dropped, so 3,700,000 ms
                // shows "01:40".
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds % 3600 / 60;
                seconds %= 60;
                String timerText = "Tickets available in " + String.format("%02d:%02d",minutes, seconds);
                textViewTimer.setText(timerText);
            }

            @Override
            public void onFinish() {
                // Hiding the row and re-enabling the button makes the free claim available again.
                linearLayoutTimer.setVisibility(View.GONE);
                imageViewFree.setEnabled(true);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        }.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the ticks once the dialog stops, so no later callback updates its views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void showProgressBar() {
        // Each claim creates a new wait dialog; the field keeps the latest one for
        // hideProgressBar.
        pleaseWaitDialog = new PleaseWaitDialog(context);
        pleaseWaitDialog.show();
    }

    private void hideProgressBar() {
        // The guard skips the dismiss when no wait dialog exists or it is no longer showing.
        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
            pleaseWaitDialog.dismiss();
        }
    }

    private void getFreeTickets(String uid, final int hourlyTickets) {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        Map<String, Object> map = new HashMap<>();
        map.put("userId", uid);

        // continueWith without an executor runs the continuation on the main thread, so the view
        // and dialog calls inside it are allowed.
        mFunctions.getHttpsCallable("claimFreeTickets").call(map).continueWith(new Continuation<HttpsCallableResult, String>() {
            @Override
            public String then(Task<HttpsCallableResult> task) throws Exception {
                // The callable returns a string, and only exactly "Success" counts as a claim. A
                // failed call gives null.
                String result = task.isSuccessful() ? (String) Objects.requireNonNull(task.getResult().getData()) : null;
                hideProgressBar();
                if ("Success".equals(result)) {
                    // 1 gives "You received 1 ticket." and 3 gives "You received 3 tickets."; 0 or
                    // less also uses the singular form.
                    String messageText = (hourlyTickets > 1) ? "You received " + hourlyTickets + " tickets." : "You received " + hourlyTickets + " ticket.";
                    InfoDialog infoDialog = new InfoDialog(context, messageText, true, null);
                    new DialogUtils().resizeDialog(context, infoDialog);
                    infoDialog.show();
                    // The row is shown at once, so a second tap before the first tick only gets
                    // the toast; then a new 3,600,000 ms (one hour) countdown starts.
                    linearLayoutTimer.setVisibility(View.VISIBLE);
                    startCountdown(3600000L);
                }
                else {
                    // null, from a failed call, asks the user to retry; any other non-"Success"
                    // string is shown as tickets not yet available.
                    Toast.makeText(context, result == null ? "Something went wrong. Please try again." : "Free tickets not yet available. Come back later.", Toast.LENGTH_LONG).show();
                }
                return result;
            }
        });
    }
}
