/*
 * Shows a ProgressBar as the dialog's entire content, built from getContext() after super.onCreate
 * when the dialog is first created. There is no progress value or message; callers dismiss the
 * dialog when their task ends.
 */
package de.dalnolio.smaccloud.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * A dialog that shows only a spinner while a task runs. The spinner is set in onCreate, so callers
 * can still call requestWindowFeature between construction and show().
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(getContext()));
    }
}
