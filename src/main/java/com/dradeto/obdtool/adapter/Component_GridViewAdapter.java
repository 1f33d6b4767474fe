/*
 * Fills a GridView with one cell per component entry: the name label's background shows lock and
 * status, and the action label appears only when status is true. The constructor works out the
 * cell height from the grid's current size, so the grid must already be laid out when the adapter
 * is built. getView reuses recycled cells through a holder kept in the view tag. Release clears
 * the context, so it must come only after the grid stops asking for views.
 */
package com.dradeto.obdtool.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dradeto.obdtool.ComponentTest_Adj_Activity;
import com.dradeto.obdtool.R;
import com.dradeto.obdtool.customer_ui.Compenent_VG;

import java.util.ArrayList;

public class Component_GridViewAdapter extends BaseAdapter {
    private Context context;
    private int rowcount=5;
    private final int columncount=2;
    private int Cell_w,Cell_h;
    private ArrayList<ComponentTest_Adj_Activity.ComponentHolder> ComHolderList;
    public Component_GridViewAdapter(Context context, GridView g_View,int rowNumber,ArrayList<ComponentTest_Adj_Activity.ComponentHolder> Lists){
        this.context=context;
        rowcount=rowNumber;
        // Spacing is taken once per row, then split evenly: a grid 500 high with spacing 10 and 5
        // rows gives (500 - 50) / 5 = 90; a rowNumber of 0 throws ArithmeticException.
        Cell_h=g_View.getHeight()-(rowcount*g_View.getVerticalSpacing());
        Cell_h=Cell_h/rowcount;
        // A width of 400 with spacing 10 gives (400 - 10) / 2 = 195; getView sets only the height,
        // with MATCH_PARENT width.
        Cell_w=g_View.getWidth()-g_View.getHorizontalSpacing();
        Cell_w=Cell_w/columncount;
        ComHolderList=Lists;
    }

    public void Release(){
        context=null;
    }

    @Override
    public int getCount() {
        return ComHolderList.size();
    }

    @Override
    public Object getItem(int i) {
        // getView reads entries straight from the list by position, not through getItem.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TestItemHolder holder;
        // A cell and its holder are built only when the grid offers no recycled view; after that,
        // the tag spares the findViewById lookups.
        if(view==null){
            view=new Compenent_VG(context,null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Cell_h));
            holder=new TestItemHolder();
            holder.NameTxv=view.findViewById(R.id.testitem_txv);
            holder.ActionTxv=view.findViewById(R.id.action_txv);
            view.setTag(holder);
        }else{
            holder=(TestItemHolder)view.getTag();
        }
        ComponentTest_Adj_Activity.ComponentHolder CompInf=ComHolderList.get(i);
        holder.NameTxv.setText(CompInf.Name);
        // Lock is checked first, so a locked entry keeps the gray background whatever its status
        // is.
        if(CompInf.ItemLock){
            holder.NameTxv.setBackgroundColor(ContextCompat.getColor(context, R.color.Material_Blue_Gray_600));
        }else{
            holder.NameTxv.setBackgroundColor(ComHolderList.get(i).Status? ContextCompat.getColor(context, R.color.Material_Red_800):
                    ContextCompat.getColor(context, R.color.Material_Blue_700));
        }
        // INVISIBLE rather than GONE keeps the label's space, so rows stay aligned.
        holder.ActionTxv.setVisibility( ComHolderList.get(i).Status?View.VISIBLE:View.INVISIBLE );
        return view;
    }
    class TestItemHolder {
        TextView NameTxv,ActionTxv;
    }



}
