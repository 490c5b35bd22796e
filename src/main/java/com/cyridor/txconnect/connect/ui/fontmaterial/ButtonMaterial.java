package com.cyridor.txconnect.connect.ui.fontmaterial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button showing an icon glyph (the fm_* strings) in bold, the icon font's stand-in. */
public class ButtonMaterial extends Button {
    public ButtonMaterial(Context context) {
        super(context);
        init();
    }

    public ButtonMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ButtonMaterial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(getTypeface(), android.graphics.Typeface.BOLD);
    }
}
