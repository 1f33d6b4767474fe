/*
 * Shows one grid cell per engine variable, with its name, value and unit. The cell height comes
 * from the grid's current size, so the grid must be laid out before the adapter is built. getView
 * reuses cells through a holder stored in the view tag and formats each value with one decimal at
 * most. Release clears the context, which getView needs for new cells.
 */
package com.dradeto.obdtool.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.common.aRacrMath;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.customer_ui.MonitorItem_VG;

import java.util.ArrayList;

public class EMinitor_GridViewAdapter extends BaseAdapter {
    private int rowcount=5;
    private final int columncount=2;
    private int Cell_w,Cell_h;
    private Context context;
    private ArrayList<EngVariableController.EngVarInf> MonitorVarItems;
    public EMinitor_GridViewAdapter(Context context, GridView g_View, int rowNumber, ArrayList<EngVariableController.EngVarInf> Lists){
        this.context=context;
        rowcount=rowNumber;
        // With height 500, spacing 10 and 5 rows: (500 - 50) / 5 = 90 per cell; a rowNumber of 0
        // throws ArithmeticException.
        Cell_h=g_View.getHeight()-(rowcount*g_View.getVerticalSpacing());
        Cell_h=Cell_h/rowcount;
        Cell_w=g_View.getWidth()-g_View.getHorizontalSpacing();
        Cell_w=Cell_w/columncount;
        MonitorVarItems=Lists;
    }

    public void Release(){
        context=null;
    }

    @Override
    public int getCount() {
        return MonitorVarItems.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        EngVarHolder holder;
        if(view==null){
            view=new MonitorItem_VG(context,null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Cell_h));
            holder=new EngVarHolder();
            holder.Name=view.findViewById(R.id.pname_txv);
            holder.Value=view.findViewById(R.id.value_txv);
            holder.Unit=view.findViewById(R.id.unit_txv);
            view.setTag(holder);
        }else{
            holder=(EngVarHolder)view.getTag();
        }
        EngVariableController.EngVarInf EngVinf=MonitorVarItems.get(i);
        // The holder keeps the entry it now shows, so code holding only the view can reach the
        // matching variable.
        holder.Einf=EngVinf;
        holder.Name.setText(EngVinf.VName);
        // The pattern rounds to at most one decimal and has no grouping: 12.34 shows as "12.3",
        // 1234.56 as "1234.6", 5.0 as "5".
        holder.Value.setText(aRacrMath.NumberToString(EngVinf.Value,"##0.#"));
        holder.Unit.setText(EngVinf.unit);

        return view;
    }


    public static class EngVarHolder {
        public TextView Name,Value,Unit,icon;
        public EngVariableController.EngVarInf Einf;
        public View Bar,dividerTop;
    }
}
