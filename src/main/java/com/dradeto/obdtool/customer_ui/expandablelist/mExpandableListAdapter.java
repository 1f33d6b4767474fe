/*
 * Builds a flat group list of diagnostic trouble codes for an expandable list view, plus the views
 * that show it. Each of three sections adds a title row, then one row per code. Each code row has
 * one child: its description, looked up from a string resource named after the code. setData reads
 * the three code arrays from EngVariableController and builds a fresh list, then swaps it in on
 * the UI thread. Group views come from two layouts, and each view's tag records which one it came
 * from. Release drops the context, inflater and list, so the adapter must not be used after it.
 */
package com.dradeto.obdtool.customer_ui.expandablelist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.common.aRacrMath;
import com.dradeto.obdtool.communication.EngVariableController;

import java.util.ArrayList;
import java.util.List;

//DTC item adapter
public class mExpandableListAdapter extends BaseExpandableListAdapter
{
	public static class GroupHolder
	{
		TextView pcodetxv;
	}
	
	public static class P_DesHolder
	{
		TextView destxv;
	}
	
	/**
	 * One group row: title rows hold a section name and arrow image, code rows hold a code and its
	 * descriptions; P_Description stays null on title rows, which getChildrenCount reports as zero
	 * children.
	 */
	public static class MalfItem
	{
		String P_Code;
		List<String> P_Description;
		boolean IsTitleBar;
		int ArrowID;
		int bgColorID;
	}
	
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Replaced whole rather than appended to, so the view is never handed a list that setData is
	 * still filling.
	 */
	private List<MalfItem> GroupItems = new ArrayList<MalfItem>();
	
	public mExpandableListAdapter(Context ct)
    {
		context = ct;
		inflater = LayoutInflater.from(ct);
		
    }
	
	public void Release()
	{
		inflater = null;
		context = null;
		if(GroupItems != null)
		{
			GroupItems.clear();
			GroupItems = null;
		}
		
	}
	
	/**
	 * Reloads all three sections in a fixed order, then swaps the list in whole and asks for a
	 * refresh on the UI thread. The context must be an Activity or the cast fails.
	 */
	public void setData()
	{		
		List<MalfItem> items = new ArrayList<MalfItem>();
		items = LoadDTCItems(items, "DTC Instant", EngVariableController.instance().get_DTC_Instant(), R.color.Material_Blue_400);
		
		items = LoadDTCItems(items, "DTC Pending", EngVariableController.instance().get_DTC_Pending(), R.color.Material_Cyan_A200);
		
		items = LoadDTCItems(items, "DTC Stored", EngVariableController.instance().get_DTC_Stored(), R.color.Material_Teal_300);
		
		
		final List<MalfItem> newItems = items;
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				GroupItems = newItems;
				notifyDataSetChanged();
			}
		});		
	}

	/**
	 * Appends to items and returns that same list; DTC_List must not be null. Example: two codes
	 * add three rows (title, code, code), while an empty array adds the title and an "N/A" row
	 * whose empty description list gives no children.
	 */
	private List<MalfItem> LoadDTCItems(List<MalfItem> items, String title, String[] DTC_List, int TitleBarColor)
	{
		Resources res = context.getResources();		
		
		// Starting at -1 makes the first pass build the title row before any code.
		for(int i = -1; i < DTC_List.length; i++)
		{
			MalfItem M_item = new MalfItem();
			M_item.bgColorID = TitleBarColor;
			if(i == -1)
			{				
				M_item.P_Code = title;
				M_item.IsTitleBar = true;
				M_item.ArrowID = R.mipmap.arrow_blue;
			}
			else
			{
				M_item.P_Code = DTC_List[i];
				M_item.P_Description = new ArrayList<String> ();
				
				//this ver only show one description!!
				for(int j = 0; j < 1; j++)
				{
					// -1 means no string resource matches the code, and the description falls back
					// to "--".
					int resID = aRacrMath.getResId(M_item.P_Code, R.string.class);
					String desp = "--";
					if(resID != -1)
						desp = res.getString(resID);
					M_item.P_Description.add(desp);
				}				
			}
			
			items.add(M_item);
		}
		
		if(DTC_List.length == 0)
		{
			MalfItem malfitem = new MalfItem();
			malfitem.P_Code = "N/A";
			malfitem.P_Description = new ArrayList<String> ();
			items.add(malfitem);
		}
		
		return items;
	}	
	
    @Override
    public int getGroupCount()
    {
        return GroupItems.size();
    }
 
    @Override
    public int getChildrenCount(int i)
    {
    	// Title rows have a null list and report no children, so they cannot expand into
    	// descriptions.
    	List<String> desclist =  GroupItems.get(i).P_Description;
    	
    	return desclist == null ? 0 : desclist.size();
    }
 
    @Override
    public Object getGroup(int i)
    {
        return GroupItems.get(i);
    }
 
    @Override
    public Object getChild(int i, int j)
    {
    	List<String> desclist =  GroupItems.get(i).P_Description;
    	
    	return desclist == null? 0 : desclist.get(j);
    }
 
    @Override
    public long getGroupId(int i)
    {
        // Ids are plain positions and change whenever setData rebuilds the list, which is why
        // hasStableIds returns false.
        return i;
    }
 
    @Override
    public long getChildId(int i, int j)
    {
        return j;
    }
 
    @Override
    public boolean hasStableIds()
    {
        return false;
    }
 
    @Override
    public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent)
    {
    	MalfItem item = (MalfItem) getGroup(position);
    	
    	//This check is very important!!!then view is reused from List, we should judge item type!!
    	//if view type is different --> different malf item layout    	
    	if(convertView != null) {
    		// The tag is the Boolean stored when the view was inflated; a recycled view of the
    		// other row kind is detached and dropped so the matching layout is inflated.
    		boolean isTitleBar =  ((Boolean) convertView.getTag()).booleanValue();
    		if (item.IsTitleBar != isTitleBar) {
    			if (convertView.getParent() != null)((ViewGroup) convertView.getParent()).removeView(convertView);    			
				convertView = null;
			}
    	}
    	
    	//widget reuse
        if (convertView == null) {
        	if (item.IsTitleBar) {
        		convertView = inflater.inflate(R.layout.malf_title, parent, false);
    			// The arrow is set only when a title view is inflated; a reused title view keeps
    			// the arrow it already has.
    			convertView.findViewById(R.id.arrowmark).setBackgroundResource(item.ArrowID);
			} else {
				convertView = inflater.inflate(R.layout.malf_item, parent, false);				
			}
            
            //keep item type for next time reuse
            convertView.setTag(item.IsTitleBar);
        }
        // Both malf_title and malf_item must contain a texttitle view, since either layout can
        // reach this line.
        TextView pCode_txv = convertView.findViewById(R.id.texttitle);
        pCode_txv.setText(item.P_Code);
 
        return convertView;
    }
     
    @Override
    public View getChildView(int i, int j, boolean b, View view, ViewGroup parent)
    {
    	String desc = (String) getChild(i, j);
    	
    	//widget reuse
    	if (view == null) {
    		// The root of malf_desc_txv must itself be a TextView, because the view is cast
    		// straight to one below.
    		view = inflater.inflate(R.layout.malf_desc_txv, parent, false);
		}

    	((TextView)view).setText(desc);
        return view;
         
    }
 
    @Override
    public boolean isChildSelectable(int arg0, int arg1)
    {
        return true;
    }
 
}
