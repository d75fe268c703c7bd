/*
 * Wraps a single EditText, created in the constructor, as the whole content of the dialog. The
 * field is public so that callers can read and set the typed comment directly.
 */
package de.dalnolio.smaccloud.widgets;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

/**
 * A dialog holding the text field where a comment on a media item is typed.
 */
public class CommentDialog extends Dialog {
    public EditText commentInput;

    public CommentDialog(Context context) {
        super(context);
        commentInput = new EditText(context);
        setContentView(commentInput);
    }
}
