package com.teltezo.wepointz.listeners;

/**
 * Told when RedeemDialog closes: completed is true when the payout details were filled in.
 */
public interface RedeemDialogListener {
    void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress);
}
