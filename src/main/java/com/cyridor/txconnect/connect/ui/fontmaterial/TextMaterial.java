package com.cyridor.txconnect.connect.ui.fontmaterial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView showing an icon glyph (the fm_* strings) in bold, the icon font's stand-in. */
public class TextMaterial extends TextView {
    public TextMaterial(Context context) {
        super(context);
        init();
    }

    public TextMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextMaterial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(getTypeface(), android.graphics.Typeface.BOLD);
    }
}
