/*
 * Groups the three views of one address row so that each row's field and buttons are kept
 * together.
 */
package de.dalnolio.smaccloud.model;

import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * The views of one e-mail row on the CC and BCC screens: the address field and its add and
 * remove buttons.
 */
public class ChipInputHolder {

    public AutoCompleteTextView emailInput;
    public View addButton;
    public View removeButton;
}
