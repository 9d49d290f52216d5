package com.teltezo.wepointz.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;

/**
 * Sizing and safe dismissal of the app's dialogs.
 */
public class DialogUtils {
    // Sets the dialog window to 90 % of the display width, its height wrapping the content.
    // Called before show().
    public void resizeDialog(Context context, Dialog dialog) {
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // Dismisses a showing dialog unless its activity is already finishing or destroyed.
    public void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
            // The window may already be gone.
        }
    }
}
