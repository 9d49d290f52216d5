/*
 * Collects an invitation code and, if it checks out, links the current user to the code's owner as
 * upline and downline. The proceed button first checks the code locally: it must have at least six
 * characters and must not be the user's own code. checkReferralCode then chains three single
 * reads. The first finds the owner in referralCodes. The second rejects the code if the owner is
 * already among this user's downlines. The third rejects it if userPoints already holds an entry
 * with code "enter_code". Only after all three pass does createUpline confirm the owner's
 * membership exists and write both link nodes with server timestamps. A PleaseWaitDialog covers
 * the screen from the first read until an outcome is shown.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.DialogDismissListener;
import com.teltezo.wepointz.models.UserDownline;
import com.teltezo.wepointz.models.UserUpline;
import com.teltezo.wepointz.utilities.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

public class EnterSponsorCodeDialog extends Dialog {
    private Context context;
    /**
     * Held as a field because createUpline reports success through it long after the constructor
     * has returned.
     */
    private DialogDismissListener dialogDismissListener;

    // Progress bar
    private PleaseWaitDialog pleaseWaitDialog;

    // Database
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mDatabaseReference;

    private Query userMembershipQuery;
    private ValueEventListener userMembershipListener;

    private Query createUserPointQuery;
    private ValueEventListener createUserPointListener;

    public EnterSponsorCodeDialog(
            Context context,
            final DialogDismissListener dialogDismissListener,
            final int sponsorCodePoints,
            final String referralCode,
            final String userId
    ) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_enter_sponsor_code);
        // The dialog cannot be closed by back or an outside touch. It ends only through the close
        // icon, which reports false, or through a successful link, which reports true.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.dialogDismissListener = dialogDismissListener;
        this.context = context;

        // Initialize firebase db
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mDatabaseReference = mFirebaseInstance.getReference();

        final EditText editTextSponsorCode = findViewById(R.id.dialog_enter_sponsor_code_edittext_code);
        TextView proceedButton = findViewById(R.id.dialog_enter_sponsor_code_button_proceed);
        ImageView closeButton = findViewById(R.id.dialog_enter_sponsor_code_button_close);
        TextView textViewMessage = findViewById(R.id.dialog_enter_sponsor_code_message);

        // Focus edittext automatically and show keyboard
        editTextSponsorCode.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        textViewMessage.setText("Enter invitation code to get " + StringUtils.formatStr(sponsorCodePoints, "#,###") + " points.");

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Upper-cased before any check, so "abc123" is looked up as "ABC123". The own-code
                // check matches only if the caller's referralCode is also upper case.
                String code = editTextSponsorCode.getText().toString().toUpperCase();
                // Only codes shorter than six characters are caught here, for example "ABC12".
                // Longer input goes on to the lookup, which decides whether it exists.
                if (code.length() < 6) {
                    editTextSponsorCode.setError("Code must be 6 characters.");
                } else if (code.equals(referralCode)) {
                    editTextSponsorCode.setError("This is your referral code.");
                } else {
                    checkReferralCode(code, sponsorCodePoints, userId);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports false before dismissing, so the caller learns no code was applied.
                dialogDismissListener.onDismiss(false);
                EnterSponsorCodeDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clear listeners
        if(userMembershipListener != null) {
            userMembershipQuery.removeEventListener(userMembershipListener);
        }

        if(createUserPointListener != null) {
            createUserPointQuery.removeEventListener(createUserPointListener);
        }
    }

    /**
     * Each rejecting branch hides the progress dialog and shows a toast. Only the fully passing
     * branch moves on to createUpline, which hides the progress itself.
     */
    private void checkReferralCode(final String referralCode, final int codePoints, final String userId) {
        // Block other actions and show progress bar
        showProgressBar();

        // Query the owner of the referral code
        mDatabaseReference.child("referralCodes").child(referralCode)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // Check if already in his/her downlines
                            final String uplineId = String.valueOf(dataSnapshot.child("userId").getValue());
                            // Ordering by key, then equalTo on the owner's id with limit 1, tests
                            // whether the owner already sits under this user's downlines. Any hit
                            // rejects the code.
                            mDatabaseReference.child("userDownlines").child(userId).orderByKey()
                                    .equalTo(uplineId).limitToFirst(1)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if(!dataSnapshot.exists()) {
                                                // Check if already entered a referral code !
                                                mDatabaseReference.child("userPoints").child(userId).orderByChild("code").equalTo("enter_code").limitToFirst(1)
                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                if(!dataSnapshot.exists()) {
                                                                    // Create user upline and downline
                                                                    createUpline(uplineId, codePoints, userId);
                                                                } else {
                                                                    hideProgressBar();
                                                                    Toast.makeText(context, "You already entered an invitation code!", Toast.LENGTH_LONG).show();
                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                            }
                                                        });
                                            } else {
                                                hideProgressBar();
                                                Toast.makeText(context, "This code already belongs to your referral!", Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                        }
                                    });
                        } else {
                            hideProgressBar();
                            Toast.makeText(context, "Invalid Code!", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Confirms the upline's membership exists, then creates the pair of link nodes. Each node gets
     * a follow-up read that stores the negated join time.
     */
    private void createUpline(final String uplineId, final int codePoints, final String userId) {
        mDatabaseReference.child("userMembership").child(uplineId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    // Create upline
                    UserUpline userUpline = new UserUpline();
                    // The server replaces this placeholder with its clock in milliseconds. That is
                    // why the node is read back below before a number can be negated.
                    userUpline.setMemberDate(ServerValue.TIMESTAMP);
                    mDatabaseReference.child("userUplines").child(userId).child(uplineId).setValue(userUpline);
                    // The read comes after setValue on the same node, so it sees memberDate as a
                    // concrete millisecond value rather than the placeholder.
                    mDatabaseReference.child("userUplines").child(userId).child(uplineId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    long memberDate = 0;
                                    try {
                                        memberDate = Long.parseLong(String.valueOf(dataSnapshot.child("memberDate").getValue()));
                                    } catch (NumberFormatException ignored) { }

                                    // Negating gives a key whose ascending order lists the newest
                                    // first: join times 1,000 and 2,000 become −1,000 and −2,000,
                                    // and −2,000 sorts ahead. If the parse fails, memberDate stays
                                    // 0 and the stored value is 0.
                                    long reversedMemberDate = memberDate * -1;
                                    mDatabaseReference.child("userUplines").child(userId).child(uplineId)
                                            .child("reversedCreateDate").setValue(reversedMemberDate);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });

                    // Create downline
                    UserDownline userDownline = new UserDownline();
                    userDownline.setMemberDate(ServerValue.TIMESTAMP);
                    // Mirror entry on the upline's side, keyed the other way round, and
                    // post-processed the same way below.
                    mDatabaseReference.child("userDownlines").child(uplineId).child(userId).setValue(userDownline);
                    mDatabaseReference.child("userDownlines").child(uplineId).child(userId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    long memberDate = 0;
                                    try {
                                        memberDate = Long.parseLong(String.valueOf(dataSnapshot.child("memberDate").getValue()));
                                    } catch (NumberFormatException ignored) { }

                                    long reversedMemberDate = memberDate * -1;
                                    mDatabaseReference.child("userDownlines").child(uplineId).child(userId)
                                            .child("reversedCreateDate").setValue(reversedMemberDate);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                    // Success is reported right after the writes are issued, without waiting for
                    // them or for the reversedCreateDate read-backs to finish. The listener runs
                    // before this dialog and the progress dialog close.
                    dialogDismissListener.onDismiss(true);
                    EnterSponsorCodeDialog.this.dismiss();
                    hideProgressBar();

                    String message = "You received " + StringUtils.formatStr(codePoints, "#,###") + " points!";
                    // The confirmation is cancellable and has no listener, so closing it has no
                    // effect on the caller.
                    InfoDialog infoDialog = new InfoDialog(context, message, true, null);
                    // Automatically set the width of a dialog
                    int width = (int)(context.getResources().getDisplayMetrics().widthPixels*0.90);
                    infoDialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    infoDialog.show();
                } else {
                    hideProgressBar();
                    Toast.makeText(context, "Invalid Code!", Toast.LENGTH_LONG).show();
                }

                // Remove listener to prevent event duplication
                mDatabaseReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Each call builds a new PleaseWaitDialog and replaces the field, so hideProgressBar can only
     * close the most recent one.
     */
    private void showProgressBar() {
        pleaseWaitDialog = new PleaseWaitDialog(context);
        pleaseWaitDialog.show();
    }

    private void hideProgressBar() {
        // The null check covers a hide that happens before any show. The isShowing check avoids
        // dismissing one that is already closed.
        if(this.pleaseWaitDialog != null && this.pleaseWaitDialog.isShowing()) {
            this.pleaseWaitDialog.dismiss();
        }
    }
}
