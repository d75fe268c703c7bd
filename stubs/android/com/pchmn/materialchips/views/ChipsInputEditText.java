/*
 * Stand-in for MaterialChipsInput's com.pchmn.materialchips.views.ChipsInputEditText: the field
 * where the user types a new chip. ChipsInput puts it as the last row of its chips list.
 */
package com.pchmn.materialchips.views;

import android.content.Context;
import android.widget.EditText;

public class ChipsInputEditText extends EditText {

    public ChipsInputEditText(Context context) {
        super(context);
    }
}
