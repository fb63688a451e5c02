/*
 * An AppCompatEditText that clears its focus when the Back key is released, before the input
 * method handles it, and then still defers to the parent's handling. The three constructors only
 * pass their arguments on.
 */
package com.melvivan.flameboss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextV2 extends AppCompatEditText {

    public EditTextV2 (Context context , AttributeSet attrs) {
        super(context,attrs);
    }

    public EditTextV2(Context context) {
        super(context);
    }

    public EditTextV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the ACTION_UP of Back clears focus, and the result still comes from super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
           clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
