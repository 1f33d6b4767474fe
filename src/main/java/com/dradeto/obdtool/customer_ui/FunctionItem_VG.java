/*
 * Inflates a labelled item layout into this LinearLayout. It shows a touch highlight on the
 * label's background while the item is pressed, and it sets the label text from the
 * FunctionItem_VG XML attribute.
 */
package com.dradeto.obdtool.customer_ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradeto.obdtool.R;

@SuppressWarnings("ResultOfMethodCallIgnored") public class FunctionItem_VG extends LinearLayout{
    private Context context;
    private View rootview;
    private TextView Fitem_txv;
    private int Color_Touch;
    private int Color_Normal;

    public FunctionItem_VG(Context context){
        this(context,null);
    }

    public FunctionItem_VG(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context=context;
        this.rootview= LayoutInflater.from(context).inflate(R.layout.functionitem_vg,this,true);
        this.Fitem_txv=this.rootview.findViewById(R.id.fitem_txv);
        // Resolved once at construction; the touch listener only reads this value.
        this.Color_Touch = ContextCompat.getColor(context, R.color.Material_Blue_300);
        // The highlight is set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
        this.rootview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public  boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Fitem_txv.setBackgroundColor(Color_Touch);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Fitem_txv.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                // the event is not consumed, so it is passed on
                return false;
            }
        });
        // Must run after Fitem_txv is found, because it writes the label text.
        parseAttributes(attrs);

    }

    /**
     * With no attributes, for example when built in code, the label is set to the empty string.
     */
    private void parseAttributes(AttributeSet Attrs){
        String StrVG_Name="";
        if (Attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(Attrs, R.styleable.FunctionItem_VG);
            // Index 0 is the first attribute of the FunctionItem_VG styleable; if it is not set in
            // XML, getString returns null and TextView shows empty text.
            StrVG_Name=a.getString(0);
            // A TypedArray must be recycled after use so the framework can reuse it.
            a.recycle();
        }

        this.Fitem_txv.setText(StrVG_Name);
    }
}
