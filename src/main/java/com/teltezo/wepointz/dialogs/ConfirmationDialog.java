/*
 * Asks a yes/no question and reports the answer through an optional DialogDismissListener. Yes
 * reports true; No and the close icon report false. The caller decides through isCancellable
 * whether back and outside touches may close it. Those closes call no listener.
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

public class ConfirmationDialog extends Dialog {
    public ConfirmationDialog(
            Context context,
            String question,
            final boolean isCancellable,
            final DialogDismissListener dialogDismissListener
    ) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_confirmation);
        // Both flags come from isCancellable. When it is false, the three buttons are the only way
        // out.
        setCancelable(isCancellable);
        setCanceledOnTouchOutside(isCancellable);

        ImageView closeButton = findViewById(R.id.dialog_confirmation_button_close);
        TextView yesButton = findViewById(R.id.dialog_confirmation_button_yes);
        TextView noButton = findViewById(R.id.dialog_confirmation_button_no);
        TextView textViewQuestion = findViewById(R.id.dialog_confirmation_message);
        textViewQuestion.setText(question);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback, so the listener may open a
                // follow-up dialog.
                ConfirmationDialog.this.dismiss();

                if(dialogDismissListener != null) {
                    dialogDismissListener.onDismiss(true);
                }
            }
        });

        // No and the close icon share the same false result, so the caller cannot tell them apart.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmationDialog.this.dismiss();

                if(dialogDismissListener != null) {
                    dialogDismissListener.onDismiss(false);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmationDialog.this.dismiss();

                if(dialogDismissListener != null) {
                    dialogDismissListener.onDismiss(false);
                }
            }
        });
    }
}
