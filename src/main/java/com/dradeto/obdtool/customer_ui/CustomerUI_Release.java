package com.dradeto.obdtool.customer_ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Releases the custom views of a layout, so their bitmaps and references are dropped before the
 * layout is discarded.
 */
public class CustomerUI_Release {

    public interface iUI_Release {
        void CUI_Release();
    }

    /**
     * Releases every descendant of the group that implements iUI_Release; the group itself is
     * left to its owner.
     */
    public static void Release(ViewGroup group) {
        if (group == null)
            return;
        for (int idx = 0; idx < group.getChildCount(); idx++)
            Release(group.getChildAt(idx));
    }

    public static void Release(View view) {
        if (view instanceof iUI_Release)
            ((iUI_Release) view).CUI_Release();
        else if (view instanceof ViewGroup)
            Release((ViewGroup) view);
    }
}
