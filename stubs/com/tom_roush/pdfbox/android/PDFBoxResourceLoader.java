package com.tom_roush.pdfbox.android;

import android.content.Context;

/**
 * Stand-in for pdfbox-android's resource loader (pdfbox-android is not served). The receipt PDF
 * is made with the served desktop PDFBox, which loads its fonts from its own jar, so there is
 * nothing to load here.
 */
public class PDFBoxResourceLoader {
    public static void init(Context context) {
    }
}
