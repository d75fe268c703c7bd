/*
 * Once the create-channel dialog is shown, attaches CreateChannelClickListener to its positive
 * button. That listener reads this object's input field and activity.
 */
package de.dalnolio.smaccloud.activity;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class CreateChannelDialogShowListener implements DialogInterface.OnShowListener {
    final EditText input;
    final AddMediaFromGalleryActivity activity;

    CreateChannelDialogShowListener(AddMediaFromGalleryActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The button is fetched in onShow, after the dialog is displayed.
        Button b = activity.createChannelDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new CreateChannelClickListener(this));
    }
}
