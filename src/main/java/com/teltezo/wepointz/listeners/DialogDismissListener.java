package com.teltezo.wepointz.listeners;

/**
 * Told when a dialog closes; isSuccess says whether it closed through its positive path.
 */
public interface DialogDismissListener {
    void onDismiss(boolean isSuccess);
}
