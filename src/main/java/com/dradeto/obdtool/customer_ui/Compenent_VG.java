/*
 * Inflates a layout into this LinearLayout and keeps its value TextView. CUI_Release hands the
 * inflated tree to CustomerUI_Release and drops the stored references. A layout-change listener is
 * registered in the constructor and removes itself on the first layout change, so it runs once.
 */
package com.dradeto.obdtool.customer_ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.communication.EngVariableController;

@SuppressWarnings("ResultOfMethodCallIgnored") public class Compenent_VG extends LinearLayout implements View.OnLayoutChangeListener, CustomerUI_Release.iUI_Release {
    private Context context;
    private View rootview;
    private TextView Valuetxv;
    private BitmapPaint_MaskImage Maskimage;
    private EngVariableController.EngVarInf CurVarInf;

    @Override
    public void CUI_Release() {
        // Takes the ViewGroup overload when the inflated root is a group, so its children are
        // released too.
        if (this.rootview instanceof ViewGroup)
            CustomerUI_Release.Release((ViewGroup) this.rootview);
        else CustomerUI_Release.Release(this.rootview);

        CurVarInf=null;

        if (this.Maskimage!=null) {
            Maskimage.CUI_Release();
            Maskimage=null;
        }

        this.rootview =null;
        this.context=null;
    }

    public Compenent_VG(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context=context;
        // With attachToRoot true, inflate returns the parent passed in, so rootview is this
        // LinearLayout and findViewById searches it.
        this.rootview= LayoutInflater.from(context).inflate(R.layout.componenttest_vg,this,true);

        this.Valuetxv=this.rootview.findViewById(R.id.value_txv);

        this.addOnLayoutChangeListener(this);
    }

    @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
        // Removed at once so the callback runs only for the first layout change.
        this.removeOnLayoutChangeListener(this);
        int Height = this.rootview.getLayoutParams().height;
    }

}
