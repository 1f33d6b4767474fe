/*
 * Content view for a settings dialog that shows the current device and lists Bluetooth devices
 * found by a scan. Tapping a row stores it as the pending pick and shows it. Confirm copies the
 * pick into ConfirmSelected and closes, while cancel closes without copying. getConfirmDeviceInf
 * therefore returns null unless confirm was pressed. The host must pass its AlertDialog through
 * setAlertDialog, or the buttons cannot close it.
 */
package com.dradeto.obdtool.dialog;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dralelix.iDeviceScan;

public class SysSetting_Dialog extends RelativeLayout
{	
	private View rootview;
	private AlertDialog mDialog;
	private TextView SelectDevice;
	private ArrayAdapter<String> DevicesArrayAdapter;
	
	/**Variable**/
	private String ConfirmSelected = null;
	private String UserSelected = null;
	
	public SysSetting_Dialog(Context context)
	{
		super(context);
		rootview = LayoutInflater.from(context).inflate(R.layout.settingdialog_layout, this, true);
		
		SelectDevice = rootview.findViewById(R.id.taragedevice_txv);
		rootview.findViewById(R.id.set_button_cancel).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Close();
			}
		});
		
		rootview.findViewById(R.id.set_button_confirm).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ConfirmSelected =  UserSelected;
				Close();
			}
		});
		
		
		OE_Command_IO objCMD = OE_Command_IO.instance();
		// With no OE_Command_IO instance the device list gets no adapter and no scan starts.
		if(objCMD != null)
		{
			SelectDevice.setText(objCMD.getCurDeviceInf());
			
			ListView DevicesListView = rootview.findViewById(R.id.device_listview); 
			// In this constructor the adapter field is still null, so the else branch creates it.
			if(DevicesArrayAdapter != null)
			{
				DevicesArrayAdapter.clear();
			}
			else
				DevicesArrayAdapter = new ArrayAdapter<String>(context, R.layout.bt_deviceitem);
			DevicesListView.setAdapter(DevicesArrayAdapter);
			
			DevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	            {
	            	UserSelected = DevicesArrayAdapter.getItem(position);
	                SelectDevice.setText(UserSelected);
	            }
	        });
			
			// Each scan result arrives through Device_Found and is added to the list at most once.
			objCMD.RunBluetoothDeviceScan(new iDeviceScan()
			{
				@Override
				public void Device_Found(BluetoothDevice device)
				{
					boolean isNewFound = true;
					// Entries are "name\naddress", so a substring match on the address finds a
					// device already listed.
					for(int i = 0; i < DevicesArrayAdapter.getCount(); i++) 
	    			{
						String temp = DevicesArrayAdapter.getItem(i);
						if(temp.contains(device.getAddress()))
	    				{
	    					//already had exist!!
	    					isNewFound = false;
	    					break;
	    				}	    				
	    			}	    			
	    			if(isNewFound)
	    			{
	    				String newDevice = device.getName() + "\n" + device.getAddress(); 
	    				DevicesArrayAdapter.add(newDevice);
	    			}
				}
			});
		}
		
	}
	
	/**
	 * Drops the dialog, adapter and child views; the instance must not be shown again afterwards.
	 */
	public void Release()
	{
		mDialog = null;
		if(DevicesArrayAdapter != null)
		{
			DevicesArrayAdapter.clear();
			DevicesArrayAdapter = null;
		}
		
		((ViewGroup)rootview).removeAllViews();
		rootview = null;
	}
	
	public void setAlertDialog(AlertDialog alertdialog)
	{
		mDialog = alertdialog;
	}
	
	public String getConfirmDeviceInf()
	{
		return ConfirmSelected;
	}
	
	private void Close()
	{
		if(mDialog != null)
			mDialog.cancel();
	}
}
