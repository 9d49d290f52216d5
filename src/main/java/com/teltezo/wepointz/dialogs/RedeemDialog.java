/*
 * Shows a payout confirmation for one mode of payment, prefills it with saved details from the
 * app's preferences, and reports what was entered through RedeemDialogListener. setModeOfPayment
 * hides every section, then shows only the section, icon and formatted amount for mop. The redeem
 * button checks the required fields of that mode and, if they are filled, dismisses and passes the
 * values on. Both listener calls pass four strings in a fixed order: account name, account number,
 * mobile number, email address.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.RedeemDialogListener;
import com.teltezo.wepointz.utilities.StringUtils;

public class RedeemDialog extends Dialog {

    private LinearLayout linearLayoutGCash;
    private LinearLayout linearLayoutMaya;
    private LinearLayout linearLayoutLoad;
    private LinearLayout linearLayoutPayPal;
    private EditText editTextGCashAccountNumber;
    private EditText editTextGCashAccountName;
    private EditText editTextMayaAccountName;
    private EditText editTextMayaAccountNumber;
    private EditText editTextPayPalEmailAddress;
    private EditText editTextMobileNumber;
    private ImageView imageViewMopIcon;
    private TextView textViewAmount;
    /**
     * Only read, to prefill fields; this dialog never writes these keys.
     */
    private SharedPreferences prefs;

    /**
     * points is only displayed. amount is shown as the payout amount, prefixed with "Php" or "$"
     * depending on mop.
     */
    public RedeemDialog(Context context, String mop, int points, int amount, RedeemDialogListener redeemDialogListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_redeem);

        TextView buttonRedeem = findViewById(R.id.dialog_redeem_button_redeem);
        ImageView buttonClose = findViewById(R.id.dialog_redeem_button_close);
        linearLayoutGCash = findViewById(R.id.dialog_redeem_gcash);
        linearLayoutMaya = findViewById(R.id.dialog_redeem_maya);
        linearLayoutLoad = findViewById(R.id.dialog_redeem_load);
        linearLayoutPayPal = findViewById(R.id.dialog_redeem_paypal);
        imageViewMopIcon = findViewById(R.id.dialog_redeem_mop_icon);
        editTextMayaAccountName = findViewById(R.id.dialog_redeem_edittext_maya_account_name);
        editTextGCashAccountName = findViewById(R.id.dialog_redeem_edittext_gcash_account_name);
        editTextMayaAccountNumber = findViewById(R.id.dialog_redeem_edittext_maya_account_number);
        editTextGCashAccountNumber = findViewById(R.id.dialog_redeem_edittext_gcash_account_number);
        editTextMobileNumber = findViewById(R.id.dialog_redeem_edittext_mobile_number);
        editTextPayPalEmailAddress = findViewById(R.id.dialog_redeem_edittext_paypal_email_address);
        TextView textViewPointsEquivalent = findViewById(R.id.dialog_redeem_textview_points_equivalent);
        textViewAmount = findViewById(R.id.dialog_redeem_textview_amount);

        // Must be opened before setModeOfPayment, which reads the saved account details from it.
        prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);

        // Points are formatted with grouping, so 12500 shows as "12,500".
        textViewPointsEquivalent.setText(StringUtils.formatStr(points,"#,###"));

        // Must run after every findViewById above, because it touches all four sections and their
        // fields.
        setModeOfPayment(mop, amount);

        buttonRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first empty field, so each click shows
                // at most one error; because of trim(), a field holding only spaces counts as
                // empty. A mop outside "gcash", "maya", "load" and "paypal" shows the last section
                // but matches no check here.
                if ("gcash".equals(mop) && editTextGCashAccountName.getText().toString().trim().isEmpty()) {
                    editTextGCashAccountName.setError("Account name is required.");
                }
                else if ("gcash".equals(mop) && editTextGCashAccountNumber.getText().toString().trim().isEmpty()) {
                    editTextGCashAccountNumber.setError("Account number is required.");
                }
                else if ("maya".equals(mop) && editTextMayaAccountName.getText().toString().trim().isEmpty()) {
                    editTextMayaAccountName.setError("Account name is required.");
                }
                else if ("maya".equals(mop) && editTextMayaAccountNumber.getText().toString().trim().isEmpty()) {
                    editTextMayaAccountNumber.setError("Account number is required.");
                }
                else if ("load".equals(mop) && editTextMobileNumber.getText().toString().trim().isEmpty()) {
                    editTextMobileNumber.setError("Mobile number is required.");
                }
                else if ("paypal".equals(mop) && editTextPayPalEmailAddress.getText().toString().trim().isEmpty()) {
                    editTextPayPalEmailAddress.setError("PayPal email address is required.");
                }
                else {
                    // The dialog is dismissed before the listener runs, so it is already closing
                    // when the caller gets the values.
                    dismiss();
                    if (redeemDialogListener != null) {
                        // Only "maya" sends the Maya name and number. Every other mode, including
                        // "load" and "paypal", sends the GCash fields in those two slots, and
                        // setModeOfPayment does not prefill those fields for those modes. Mobile
                        // number and email are sent whatever the mode.
                        if ("maya".equals(mop)) {
                            redeemDialogListener.onDismiss(true, editTextMayaAccountName.getText().toString().trim(), editTextMayaAccountNumber.getText().toString().trim(), editTextMobileNumber.getText().toString().trim(), editTextPayPalEmailAddress.getText().toString().trim());
                        }
                        else {
                            redeemDialogListener.onDismiss(true, editTextGCashAccountName.getText().toString().trim(), editTextGCashAccountNumber.getText().toString().trim(), editTextMobileNumber.getText().toString().trim(), editTextPayPalEmailAddress.getText().toString().trim());
                        }
                    }
                }
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (redeemDialogListener != null) {
                    // The close path reports false with four empty strings, never null.
                    redeemDialogListener.onDismiss(false, "", "", "", "");
                }
            }
        });
    }

    /**
     * Resets all four sections to GONE before showing one, so exactly one is visible. A null or
     * unrecognised mode falls into the final branch.
     */
    private void setModeOfPayment(String modeOfPayment, int amount) {
        linearLayoutGCash.setVisibility(View.GONE);
        linearLayoutMaya.setVisibility(View.GONE);
        linearLayoutLoad.setVisibility(View.GONE);
        linearLayoutPayPal.setVisibility(View.GONE);

        if ("gcash".equals(modeOfPayment)) {
            imageViewMopIcon.setImageResource(R.mipmap.gcash);
            linearLayoutGCash.setVisibility(View.VISIBLE);
            editTextGCashAccountName.setText(prefs.getString("gcashAccountName", ""));
            editTextGCashAccountNumber.setText(prefs.getString("gcashAccountNumber", ""));
            // An amount of 1500 shows as "Php1,500" with no space; the final branch uses "$" in
            // place of "Php".
            textViewAmount.setText("Php" + StringUtils.formatStr(amount,"#,###"));
        }
        else if ("maya".equals(modeOfPayment)) {
            imageViewMopIcon.setImageResource(R.mipmap.maya);
            linearLayoutMaya.setVisibility(View.VISIBLE);
            editTextMayaAccountName.setText(prefs.getString("mayaAccountName", ""));
            editTextMayaAccountNumber.setText(prefs.getString("mayaAccountNumber", ""));
            textViewAmount.setText("Php" + StringUtils.formatStr(amount,"#,###"));
        }
        else if ("load".equals(modeOfPayment)) {
            imageViewMopIcon.setImageResource(R.mipmap.load);
            linearLayoutLoad.setVisibility(View.VISIBLE);
            editTextMobileNumber.setText(prefs.getString("mobileNumber", ""));
            textViewAmount.setText("Php" + StringUtils.formatStr(amount,"#,###"));
        }
        else {
            imageViewMopIcon.setImageResource(R.mipmap.paypal);
            linearLayoutPayPal.setVisibility(View.VISIBLE);
            editTextPayPalEmailAddress.setText(prefs.getString("paypalEmailAddress", ""));
            textViewAmount.setText("$" + StringUtils.formatStr(amount,"#,###"));
        }
    }
}
