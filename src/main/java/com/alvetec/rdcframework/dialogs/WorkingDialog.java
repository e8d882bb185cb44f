/*
 * Wraps the platform progress dialog so a caller sets title, message and progress style in one
 * constructor call.
 */
package com.alvetec.rdcframework.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Progress dialog with an optional title and message.
 */
public class WorkingDialog extends ProgressDialog {
    public WorkingDialog(@Nullable Context context, @Nullable String title, @Nullable String message, int progressStyle) {
        super(context);

        // A null title or message is skipped, leaving the dialog's default in place.
        if (title != null) {
            setTitle(title);
        }
        if (message != null) {
            setMessage(message);
        }
        setProgressStyle(progressStyle);
    }
}
