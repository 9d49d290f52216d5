/*
 * Shows a wait spinner while it works out how long the user must still wait before claiming
 * tickets, then hands that figure to TicketClaimOptionsDialog. The constructor fetches the server
 * time from the getTime function and stores the device-minus-server offset in
 * GlobalVariables.timeDiff. It then reads the user's membership node once and compares
 * ticketsLastClaimed with the estimated server time. The membership read starts only after the
 * offset is saved, because the elapsed-time sum depends on it. If the time request fails, the
 * dialog closes, shows a toast and reports false to the listener.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.DialogDismissListener;
import com.teltezo.wepointz.utilities.DialogUtils;
import com.teltezo.wepointz.utilities.GlobalVariables;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class AvailableTicketsCheckingDialog extends Dialog {
    private Context context;

    // Database
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;

    /**
     * Kept in fields so onStop can detach the listener if the dialog stops before the single read
     * answers.
     */
    private Query userFreeTicketsCountdownQuery;
    private ValueEventListener userFreeTicketsCountdownListener;

    public AvailableTicketsCheckingDialog(
            Context context,
            final String userId,
            final int ticketsPerHour,
            final boolean isHourlyTicketAvailable,
            final DialogDismissListener dialogDismissListener
    ) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_please_wait);
        // Touching outside does not close the spinner. It closes itself once the check finishes or
        // the time request fails.
        setCanceledOnTouchOutside(false);

        this.context = context;

        // Initialize firebase db
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        // Initializer queue object, stopped once its one request has answered
        RequestQueue queue = Volley.newRequestQueue(context);

        // Call URL using volley string request
        final StringRequest getTimeRequest = new StringRequest(Request.Method.GET, GlobalVariables.functionsBaseUrl + "/getTime",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        // Strip quotes from response
                        long retrievedServerTime = 0;
                        try {
                            String filteredString  = response.replaceAll("\"", "");
                            retrievedServerTime = Long.parseLong(filteredString);
                        } catch (NumberFormatException ignored) {}

                        long currentTime = System.currentTimeMillis();
                        // Save time difference
                        GlobalVariables.timeDiff = currentTime - retrievedServerTime;

                        checkAvailableTimeRemaining(userId, ticketsPerHour, dialogDismissListener, isHourlyTicketAvailable);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                AvailableTicketsCheckingDialog.this.dismiss();
                Toast.makeText(context, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                // Reports false so the caller knows no claim dialog will follow.
                dialogDismissListener.onDismiss(false);
            }
        });

        queue.add(getTimeRequest);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clear free tickets countdown listener
        if(userFreeTicketsCountdownListener != null) {
            // A listener exists only once checkAvailableTimeRemaining has run. If onStop comes
            // before the time response, nothing has been attached yet and this is skipped.
            userFreeTicketsCountdownQuery.removeEventListener(userFreeTicketsCountdownListener);
        }
    }

    /**
     * Reads the user's membership once, closes the spinner and opens the claim dialog with the
     * milliseconds left in the one-hour wait.
     */
    private void checkAvailableTimeRemaining(final String userId, final int ticketsPerHour, final DialogDismissListener dialogDismissListener, final boolean isHourlyTicketAvailable) {
        userFreeTicketsCountdownQuery = mFirebaseDatabase.child("userMembership").child(userId);
        userFreeTicketsCountdownListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Remove this dialog
                AvailableTicketsCheckingDialog.this.dismiss();

                long timeNow = System.currentTimeMillis();
                long timeDiff = GlobalVariables.timeDiff;

                // If ticketsLastClaimed is absent, getValue returns null and String.valueOf gives
                // "null". The parse then throws, so the value stays 0.
                long ticketsLastClaimed = 0;
                try {
                    ticketsLastClaimed = Long.parseLong(String.valueOf(dataSnapshot.child("ticketsLastClaimed").getValue()));
                } catch (NumberFormatException ignored) {}

                // Example: estimated server time 5,000,000 and last claim 2,000,000 give elapsed
                // 3,000,000. That leaves 3,600,000 − 3,000,000 = 600,000 ms, which is ten minutes.
                // The result turns negative once more than an hour has passed, including when the
                // last claim reads as 0.
                long elapsed = (timeNow - timeDiff) - ticketsLastClaimed;
                long ticketsClaimableIn = (3600000) - elapsed;

                // Available tickets to be shown
                TicketClaimOptionsDialog countdownTimerDialog = new TicketClaimOptionsDialog(context, userId, ticketsPerHour, ticketsClaimableIn, dialogDismissListener, isHourlyTicketAvailable);
                new DialogUtils().resizeDialog(context, countdownTimerDialog);
                countdownTimerDialog.show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        // Fires once with the current value and then needs no further updates. The listener is
        // still kept so onStop can remove it.
        userFreeTicketsCountdownQuery.addListenerForSingleValueEvent(userFreeTicketsCountdownListener);
    }
}
