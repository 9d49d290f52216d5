/*
 * Shows a message with OK and close buttons and reports through an optional DialogDismissListener.
 * Both buttons report true, so the result only means the user acknowledged the message. The caller
 * chooses with isCancellable whether back and outside touches may close it. Those closes call no
 * listener.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.DialogDismissListener;

public class InfoDialog extends Dialog {
    public InfoDialog(
            Context context,
            String info,
            final boolean isCancellable,
            final DialogDismissListener dialogDismissListener
    ) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_info);
        // With isCancellable false, the OK and close buttons are the only ways to close the
        // dialog.
        setCancelable(isCancellable);
        setCanceledOnTouchOutside(isCancellable);

        TextView okButton = findViewById(R.id.dialog_info_button_ok);
        ImageView closeButton = findViewById(R.id.dialog_info_button_close);
        TextView textViewQuestion = findViewById(R.id.dialog_info_message);
        textViewQuestion.setText(info);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before the callback so the listener can show another dialog straight
                // away.
                InfoDialog.this.dismiss();

                if(dialogDismissListener != null) {
                    dialogDismissListener.onDismiss(true);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike ConfirmationDialog, the close icon reports true here as well.
                InfoDialog.this.dismiss();

                if(dialogDismissListener != null) {
                    dialogDismissListener.onDismiss(true);
                }
            }
        });
    }
}
