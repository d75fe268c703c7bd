/*
 * Handles taps on the create-channel dialog's button: hides the keyboard, then passes the typed
 * text to the gallery activity's createChannel.
 */
package de.dalnolio.smaccloud.activity;

import android.view.View;

import de.dalnolio.smaccloud.base.Helper;

class CreateChannelClickListener implements View.OnClickListener {
    final CreateChannelDialogShowListener listener;

    CreateChannelClickListener(CreateChannelDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        Helper.hideKeyboard(view);
        listener.activity.createChannel(listener.input.getText().toString());
    }
}
