package com.cysavio.toolkit.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps at most one app-wide "Loading..." dialog. show and dismiss are static, so they work
 * both as BBProgressDialogManager.show(ctx) and through getInstance().
 */
public class BBProgressDialogManager {

    private static ProgressDialog dialog;

    private BBProgressDialogManager() {}

    public static BBProgressDialogManager getInstance() {
        return BBProgressDialogManagerHolder.INSTANCE;
    }

    private static class BBProgressDialogManagerHolder {
        public static final BBProgressDialogManager INSTANCE = new BBProgressDialogManager();
    }

    /**
     * Must run on the UI thread with an Activity context. A dialog still showing is closed
     * first, so there is never more than one.
     */
    public static synchronized void show(Context context) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading...");
        dialog.show();
    }

    /**
     * Safe from any thread and when no dialog shows: off the UI thread the dismissal is posted
     * to the main looper.
     */
    public static synchronized void dismiss() {
        final ProgressDialog current = dialog;
        dialog = null;
        if (current == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (current.isShowing()) {
                current.dismiss();
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (current.isShowing()) {
                        current.dismiss();
                    }
                }
            });
        }
    }

}
