/*
 * Inflates the adjustment module layout into this LinearLayout and wires the decrease and increase
 * buttons to a single shared click listener. cRelease nulls the held views, the table, the
 * listener field and the context.
 */
package com.dradeto.obdtool.customer_ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dradeto.obdtool.R;
import com.dradeto.ui_material.Roboto_TextView;

@SuppressWarnings("ResultOfMethodCallIgnored") public class D1Adj_Module extends LinearLayout {
    private Context context;
    private String[][] TableValueArray;
    private boolean IsOnOff_Present=false;
    private boolean IsD1Option_CL=false;
    private boolean IsDFCO=false;
    private float BarResolution;
    private ViewGroup SildItem;
    private View IncreaseBut;
    private View DecreaseBut;
    private View AdjBar;
    private View AdjBoll;
    private Roboto_TextView Cell_txv;

    public D1Adj_Module(Context context){
        this(context,null);
    }

    public D1Adj_Module(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context=context;
        final View rootview= LayoutInflater.from(context).inflate(R.layout.d1adj_module, this, true);

        // In the layout editor, construction stops after inflation, so no views are looked up and
        // no listeners are attached.
        if(this.isInEditMode())
            return;

        this.Cell_txv  =rootview.findViewById(R.id.cellvalue_txv);
        this.DecreaseBut = rootview.findViewById(R.id.adj_decrease);
        // Field initializers run after super() and before the rest of the constructor body, so
        // AdjButtonClicked is already non-null here.
        this.DecreaseBut.setOnClickListener(this.AdjButtonClicked);
        this.IncreaseBut = rootview.findViewById(R.id.adj_increase);
        this.IncreaseBut.setOnClickListener(this.AdjButtonClicked);

    }

    /**
     * Nulling AdjButtonClicked drops only this field's reference; the buttons keep the listener
     * object they were given earlier.
     */
    public void cRelease(){
        this.Cell_txv     =null;
        this.AdjBoll      =null;
        this.AdjBar       =null;
        this.DecreaseBut  =null;
        this.IncreaseBut  =null;
        this.SildItem     =null;
        this.TableValueArray=null;
        this.AdjButtonClicked=null;
        this.context=null;
    }

    View.OnClickListener AdjButtonClicked = new OnClickListener() {
        @Override public void onClick(View v) {
        }
    };


}
