/*
 * Shows an engine variable as a number and as a masked fill bar inside a grid cell. The
 * constructor configures the child BitmapPaint_MaskImage and registers this view with the monitor
 * update clock, if one exists. Check_UpdateRequest builds up the elapsed time and allows one
 * update per GaugeUpdate_Time_ms. GaugeValue_Update runs Draw_Runnable on the UI thread, and the
 * runnable reads the variable from the adapter holder stored in this view's tag, then updates the
 * text and the bar ratio. CUI_Release unregisters from the clock before releasing the child views.
 */
package com.dradeto.obdtool.customer_ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.adapter.EMinitor_GridViewAdapter;
import com.dradeto.obdtool.common.aRacrMath;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.syscontrol.MonitorUpdate_Clock;
import com.dradeto.obdtool.syscontrol.SystemBaseInf;
import com.dradeto.obdtool.syscontrol.iMonitorUpdateListener;

@SuppressWarnings("ResultOfMethodCallIgnored") public class MonitorItem_VG extends LinearLayout implements View.OnLayoutChangeListener, iMonitorUpdateListener,
        CustomerUI_Release.iUI_Release {
    private Context context;
    private View rootview;
    private TextView Valuetxv;
    private BitmapPaint_MaskImage Maskimage;
    private EngVariableController.EngVarInf CurVarInf;
    /**
     * Milliseconds gathered since the last allowed update; reset to 0 each time an update is
     * allowed.
     */
    private int TimerCount=0;

    @Override
    public void CUI_Release() {
        // Unregistering first stops the clock from requesting further redraws after the references
        // below are nulled.
        MonitorUpdate_Clock clock=MonitorUpdate_Clock.instance();
        if (clock!=null) clock.Remove_MonitorUpdateListener(this);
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

    public MonitorItem_VG(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context=context;
        this.rootview= LayoutInflater.from(context).inflate(R.layout.monitoritem_vg,this,true);

        this.Valuetxv=this.rootview.findViewById(R.id.value_txv);
        // The bar is configured here, before the first draw, because the mask image takes its
        // paint color on that draw; the bar starts at 6.6% of the width and spans 93% of it.
        this.Maskimage=this.rootview.findViewById(R.id.maskimage);
        this.Maskimage.setMaskPicture(R.mipmap.monitorbar_mask);
        this.Maskimage.setBar_Color(ContextCompat.getColor(context,R.color.Material_Deep_Orange_500));
        this.Maskimage.setBarSizeInWidth(0.93f);
        this.Maskimage.setBarStartOffset(0.066f);

        // If no clock instance exists, this item is never refreshed through the listener.
        MonitorUpdate_Clock clock=MonitorUpdate_Clock.instance();
        if (clock!=null) clock.Add_MonitorUpdateListener(this);
        this.addOnLayoutChangeListener(this);
    }

    @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
        this.removeOnLayoutChangeListener(this);
        int Height = this.rootview.getLayoutParams().height;
    }

    @Override public String[] get_VarName() {
        return new String[0];
    }

    /**
     * With a threshold of 100 and a delta of 40 per call, the count goes 40, 80, 120, and the
     * third call returns true; resetting to 0 discards the surplus 20.
     */
    @Override public boolean Check_UpdateRequest(int DeltaTime) {
        TimerCount+=DeltaTime;
        if (TimerCount>=SystemBaseInf.GaugeUpdate_Time_ms){
            TimerCount=0;
            return true;
        }

        return false;
    }

    /**
     * The context must be an Activity; runOnUiThread runs the runnable at once when already on the
     * UI thread and otherwise posts it there.
     */
    @Override public void GaugeValue_Update() {
        ((Activity)context).runOnUiThread(Draw_Runnable);
    }

    private Runnable Draw_Runnable = new Runnable() {
        @Override public void run() {
            // The tag is the adapter's holder; when it is null, CurVarInf keeps its last value and
            // the bar is redrawn from it.
            EMinitor_GridViewAdapter.EngVarHolder h=(EMinitor_GridViewAdapter.EngVarHolder)getTag();
            if (h!=null) {
                CurVarInf=h.Einf;
                Valuetxv.setText(aRacrMath.NumberToString(CurVarInf.Value, "##0.#"));
            }
            if ((Maskimage!=null) && (CurVarInf!=null)) {
                // With min 0, max 8000 and Value 2000, the ratio is 0.25, so a quarter of the
                // bar's maximum length is filled.
                double range = CurVarInf.max - CurVarInf.min;
                Maskimage.setCurBarRatio((float) ((CurVarInf.Value - CurVarInf.min) / range));
                // Schedules onDraw so the mask image redraws with the new ratio.
                Maskimage.invalidate();
            }
        }
    };
}
