package com.cyridor.app.common.components.fontawesome;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view showing an icon glyph (a string resource holding the glyph).
 */
public class TextAwesome extends AppCompatTextView {
    public TextAwesome(Context context) {
        super(context);
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
