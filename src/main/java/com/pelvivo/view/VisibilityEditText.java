/*
 * A password field that switches between masked and plain text when a tap ends on its right-hand
 * compound drawable, and swaps that icon to match. init picks the starting icon. onTouchEvent
 * checks the tap position, flips visibililty, changes the transformation method, puts the cursor
 * at the end and installs the new icon, then lets EditText handle the event as usual.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.pelvivo.smartech.R;

public class VisibilityEditText extends EditText {

    private Drawable visibilityDrawable;
    /**
     * Starts false, so the first tap on the icon shows the plain text.
     */
    private boolean visibililty = false;

    public VisibilityEditText(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VisibilityEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public VisibilityEditText(Context context) {
        this(context, null);
    }

    private void init() {
        // Index 2 is the right-hand compound drawable, or ech_psw when none is set in the layout.
        visibilityDrawable = getCompoundDrawables()[2];
        if (visibilityDrawable == null) {
            visibilityDrawable = getResources().getDrawable(R.drawable.ech_psw);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The tap must fall inside the right-hand strip that the compound padding reserves for
            // the drawable.
            boolean isInnerWidth = (event.getX() > (getWidth() - getCompoundPaddingRight()))
                    && (event.getX() < (getWidth() - (getTotalPaddingRight() - getCompoundPaddingRight())));

            // Toggles only while a right-hand drawable is present; otherwise the tap is left to
            // EditText.
            if (isInnerWidth && getCompoundDrawables()[2] != null) {
                visibililty = !visibililty;
                if (visibililty) {
                    visibilityDrawable = getResources().getDrawable(R.drawable.ech_mmzy);
                    this.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    visibilityDrawable = getResources().getDrawable(R.drawable.ech_mmby);
                    this.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Move the cursor to the end of the text
                CharSequence text = getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }

                // Set the bounds and show the new icon
                visibilityDrawable.setBounds(0, 0,
                        visibilityDrawable.getMinimumWidth(),
                        visibilityDrawable.getMinimumHeight());
                setCompoundDrawables(getCompoundDrawables()[0],
                        getCompoundDrawables()[1], visibilityDrawable,
                        getCompoundDrawables()[3]);
            }
        }

        // Every event is still passed on, so focus, cursor and keyboard handling keep working.
        return super.onTouchEvent(event);
    }
}
