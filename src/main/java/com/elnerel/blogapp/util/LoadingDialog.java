package com.elnerel.blogapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.StringRes;

/**
 * One modal progress dialog at a time, e.g. while a login is submitted.
 */
public class LoadingDialog {
    private static ProgressDialog dialog;

    public static void show(Context context, @StringRes int message) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(message));
        dialog.show();
    }

    /**
     * May be called from any thread: Dialog.dismiss hands itself to the dialog's own thread.
     */
    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
