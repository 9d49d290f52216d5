/*
 * Asks the user to confirm a deletion by typing a fixed word before the Delete button takes
 * effect. The result goes to the optional DialogDismissListener: true only after a correct entry,
 * false from Cancel or the close icon. The dialog keeps the Dialog default of being cancelable, so
 * closing it with back or an outside touch calls no listener at all.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.DialogDismissListener;

import java.util.Objects;

public class ConfirmDeleteDialog extends Dialog {
    /**
     * Compared with equals, so the match is exact and case-sensitive with no trimming. "Delete" or
     * "delete " are rejected.
     */
    private static final String DELETE = "delete";

    public ConfirmDeleteDialog(
            Context mContext,
            final DialogDismissListener dialogDismissListener
    ) {
        super(mContext);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(this.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_confirm_delete);

        ImageView closeButton = findViewById(R.id.dialog_confirm_delete_button_close);
        TextView deleteButton = findViewById(R.id.dialog_confirm_delete_button_delete);
        TextView cancelButton = findViewById(R.id.dialog_confirm_delete_button_cancel);
        final EditText editTextAnswer = findViewById(R.id.dialog_confirm_delete_edittext_answer);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a match the dialog closes before the listener runs, so the listener can
                // safely open another dialog.
                if(editTextAnswer.getText().toString().equals(DELETE)) {
                    ConfirmDeleteDialog.this.dismiss();

                    if(dialogDismissListener != null) {
                        dialogDismissListener.onDismiss(true);
                    }
                } else {
                    // On a wrong entry the dialog stays open and nothing is reported, so the user
                    // can try again.
                    Toast.makeText(mContext, "Type 'delete' to proceed.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancel and the close icon behave the same: they dismiss and report false.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteDialog.this.dismiss();

                if(dialogDismissListener != null) {
                    dialogDismissListener.onDismiss(false);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteDialog.this.dismiss();

                if(dialogDismissListener != null) {
                    dialogDismissListener.onDismiss(false);
                }
            }
        });
    }
}
