/*
 * Applies one of three bundled font faces to TextViews, chosen either by an id read from a view's
 * XML attributes or by an id passed in directly. The typefaces are loaded once, when the class is
 * initialized, from the application's assets. applyFontFromAttributes reads the id and hands it to
 * applyFontStyle, which maps it to a typeface.
 */
package com.pelvivio.aps.onsite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontHelper {

    /**
     * These initializers call OnSiteApplication.getInstance(), which is null until onCreate
     * assigns it, so this class must not be first touched before that point or class
     * initialization fails.
     */
    public final static Typeface regularTypeface = Typeface.createFromAsset(OnSiteApplication.getInstance().getAssets(),
                "fonts/ProximaNova-Reg.otf");

    public final static Typeface boldTypeface = Typeface.createFromAsset(OnSiteApplication.getInstance().getAssets(),
                "fonts/ProximaNova-Bold.otf");

    public final static Typeface semiboldTypeface = Typeface.createFromAsset(OnSiteApplication.getInstance().getAssets(),
            "fonts/ProximaNova-Sbold.otf");

 
    /**
     * A null attrs leaves the current typeface unchanged; otherwise the TypedArray is recycled
     * once the id has been read.
     */
    public static void applyFontFromAttributes(TextView textView, Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, Styleables.fontAttrs);
            // Index 0 is the position of pnFont in Styleables.fontAttrs, and a view that does not
            // set the attribute falls back to the regular face.
            int font = styledAttributes.getResourceId(0, R.id.pnFont_Regular);
            applyFontStyle(textView, font);
            styledAttributes.recycle();

        }
    }

    public static void applyFontStyle(TextView textView, int fontStyleId) {
        // An id that matches none of the three cases leaves the TextView's typeface as it was.
        switch (fontStyleId) {
            case R.id.pnFont_Bold:
                applyTypeface(textView, boldTypeface);
                break;
            case R.id.pnFont_Regular:
                applyTypeface(textView, regularTypeface);
                break;
            case R.id.pnFont_Semibold:
                applyTypeface(textView, semiboldTypeface);
                break;
        }
    }

    private static void applyTypeface(TextView textView, Typeface typeface) {
        textView.setTypeface(typeface);
    }
}
