/*
 * A text view used as a key button that switches between an active and an inactive look by
 * changing its text color and running its background TransitionDrawable forward or back over 100
 * ms. isActive records which look is shown. The background must be a TransitionDrawable, or both
 * casts throw ClassCastException.
 */
package com.selnemex.infinitepads;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class Keybutton extends AppCompatTextView {
    private boolean isActive = false;

    public Keybutton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void markActive() {
        setTextColor(getResources().getColor(R.color.default_color_keyButton_active_text));
        ((TransitionDrawable) getBackground()).startTransition(100);
        isActive = true;
    }

    public void markInactive() {
        // The guard reverses the color and transition only after markActive has run.
        if (isActive) {
            setTextColor(getResources().getColor(R.color.default_color_keyButton_inactive_text));
            ((TransitionDrawable) getBackground()).reverseTransition(100);
            isActive = false;
        }
    }
}
