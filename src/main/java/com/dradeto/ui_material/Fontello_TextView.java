/*
 * Shows text in an icon font loaded from the app's assets. The typeface is created once and cached
 * in a static field shared by every instance. In layout-editor preview mode, the font is not
 * applied.
 */
package com.dradeto.ui_material;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class Fontello_TextView extends AppCompatTextView {
    private static Typeface sFontelloIcons;

    public Fontello_TextView(Context context) {
        this(context, null);
    }

    public Fontello_TextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Fontello_TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        // if not in edit mode initialize the icon font
        setTypeface();
    }

    private void setTypeface() {
        // The font is loaded through the first instance's context assets and then reused.
        if (sFontelloIcons == null) {
            sFontelloIcons = Typeface.createFromAsset(getContext().getAssets(), "fonts/dradeToSmart_fontello.ttf");
        }
        setTypeface(sFontelloIcons);
    }
}
