/*
 * Keeps one Dialog in a static field between show and dismiss, so callers need no reference of
 * their own to close it.
 */
package com.velnolin.allinonevideoeditor.musicmeter.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.velnolin.allinonevideoeditor.R;

/**
 * One modal, non-cancelable progress dialog shown while a short job runs.
 */
public class MyProgressDialog {

    static Dialog dialog;

    public static void show(Context context) {
        dialog = new Dialog(context, R.style.NewDialog);
        dialog.setContentView(new ProgressBar(context));
        // Back presses leave the dialog open, so each show needs a matching dismiss.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        // May be called when nothing is showing; the field is cleared in every case.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
