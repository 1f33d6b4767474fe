package com.dradeto.ui_material;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class Roboto_TextView extends AppCompatTextView {

    public Roboto_TextView(Context context) {
        this(context, null);
    }

    public Roboto_TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Roboto is the platform's sans-serif family, so no asset is needed.
        setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
}
