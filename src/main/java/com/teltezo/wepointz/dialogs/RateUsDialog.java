/*
 * Collects a one-to-five star rating and, on submit, records that the app was rated, both in local
 * preferences and under userMembership/<userId>/isAppRated in Firebase Realtime Database. A star
 * click goes through setRating, which colours the stars and reveals the submit button. Submit then
 * branches: a five-star rating opens appUrl, and a lower rating opens an email chooser with the
 * rating in the subject. Both branches report true to dialogDismissListener and dismiss, but the
 * email branch skips the report if launching fails.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.DialogDismissListener;
import com.teltezo.wepointz.utilities.StringUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.safedk.android.utils.Logger;

public class RateUsDialog extends Dialog {
    private Context context;
    private TextView buttonSubmit;
    private ImageView buttonClose;
    private ImageView buttonStar1;
    private ImageView buttonStar2;
    private ImageView buttonStar3;
    private ImageView buttonStar4;
    private ImageView buttonStar5;
    private SharedPreferences prefs;
    /**
     * 0 means no star has been picked yet; the submit button stays hidden until the value is 1 to
     * 5.
     */
    private int rating = 0;
    private String appUrl;

    private String userId;

    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mDatabaseReference;

    private DialogDismissListener dialogDismissListener;

    public RateUsDialog(Context context, DialogDismissListener dialogDismissListener, String appUrl, String userId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_rate_us);

        buttonSubmit = findViewById(R.id.dialog_rate_us_button_submit);
        buttonClose = findViewById(R.id.dialog_rate_us_button_close);
        buttonStar1 = findViewById(R.id.dialog_rate_us_button_star_1);
        buttonStar2 = findViewById(R.id.dialog_rate_us_button_star_2);
        buttonStar3 = findViewById(R.id.dialog_rate_us_button_star_3);
        buttonStar4 = findViewById(R.id.dialog_rate_us_button_star_4);
        buttonStar5 = findViewById(R.id.dialog_rate_us_button_star_5);

        this.appUrl = appUrl;
        this.userId = userId;
        this.context = context;
        this.dialogDismissListener = dialogDismissListener;
        // The preferences file is named after the app_name string, and the rated flag is stored
        // under the key "isAppRated".
        prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);

        // Hidden at first, so submit can't run while rating is still 0.
        buttonSubmit.setVisibility(View.GONE);

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mDatabaseReference = mFirebaseInstance.getReference();

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before branching, so it is set even if neither intent can be
                // started.
                prefs.edit().putBoolean("isAppRated", true).apply();
                // Only an exact 5 goes to appUrl; ratings 1 to 4 go to sendEmail.
                if (rating == 5) {
                    launchPlayStore();
                }
                else {
                    sendEmail(rating);
                }
            }
        });

        buttonStar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar1);
            }
        });

        buttonStar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar2);
            }
        });

        buttonStar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar3);
            }
        });

        buttonStar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar4);
            }
        });

        buttonStar5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar5);
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without calling the listener and without writing any rated
                // flag.
                dismiss();
            }
        });
    }

    /**
     * Writes the flag again locally, sets isAppRated to 1 in the database, then offers email apps
     * through a chooser. Any exception thrown while building or starting the intent is swallowed:
     * onDismiss(true) is then skipped, but the dialog still closes.
     */
    private void sendEmail(int rating) {
        prefs.edit().putBoolean("isAppRated", true).apply();
        mDatabaseReference.child("userMembership").child(userId).child("isAppRated").setValue(1);
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Why I gave " + context.getString(R.string.app_name) + " " + StringUtils.formatStr(rating,"#,###") + " stars");
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, Intent.createChooser(emailIntent, "Email us your concern"));
            dialogDismissListener.onDismiss(true);
        }
        catch (Exception ignored) {
        }
        dismiss();
    }

    private void launchPlayStore() {
        // The listener is notified first, so it runs even if no app can open the link.
        dialogDismissListener.onDismiss(true);
        mDatabaseReference.child("userMembership").child(userId).child("isAppRated").setValue(1);
        Uri link = Uri.parse(appUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        // With these flags the viewer opens as a separate task that is kept out of history. If no
        // activity accepts it, the same URI is retried without flags, and a second failure is
        // ignored.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        }
        catch (ActivityNotFoundException e) {
            try {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
            }
            catch (ActivityNotFoundException ignored) {
            }
        }
        dismiss();
    }

    /**
     * Maps the clicked view to a value of 1 to 5 by comparing references; an unknown view leaves
     * rating unchanged. Every star at or below the rating then turns yellow and the rest turn
     * gray. For example, rating 3 lights stars 1 to 3 and grays stars 4 and 5.
     */
    private void setRating(ImageView ratingView) {
        if (ratingView == buttonStar1) {
            rating = 1;
        }
        else if (ratingView == buttonStar2) {
            rating = 2;
        }
        else if (ratingView == buttonStar3) {
            rating = 3;
        }
        else if (ratingView == buttonStar4) {
            rating = 4;
        }
        else if (ratingView == buttonStar5) {
            rating = 5;
        }

        buttonStar1.setImageResource(rating >= 1 ? R.drawable.ic_yellow_star : R.drawable.ic_gray_star);
        buttonStar2.setImageResource(rating >= 2 ? R.drawable.ic_yellow_star : R.drawable.ic_gray_star);
        buttonStar3.setImageResource(rating >= 3 ? R.drawable.ic_yellow_star : R.drawable.ic_gray_star);
        buttonStar4.setImageResource(rating >= 4 ? R.drawable.ic_yellow_star : R.drawable.ic_gray_star);
        buttonStar5.setImageResource(rating >= 5 ? R.drawable.ic_yellow_star : R.drawable.ic_gray_star);
        buttonSubmit.setVisibility(rating > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Logs the call and returns without doing anything when the intent is null; otherwise it calls
     * context.startActivity, and any exception it throws reaches the caller.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) return;
        context.startActivity(intent);
    }
}
