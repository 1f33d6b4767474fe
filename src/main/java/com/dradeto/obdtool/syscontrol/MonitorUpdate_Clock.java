/*
 * Runs a polling loop, meant for its own thread, that about every DelayTime ms asks each listener
 * if an update is due. Due listeners then get GaugeValue_Update. Initial must run before instance
 * returns anything. Add, remove, dispatch and Release all lock the instance, so list changes wait
 * for a running pass. While no listener is registered the loop sleeps 200 ms per turn.
 */
package com.dradeto.obdtool.syscontrol;

import java.util.ArrayList;

public class MonitorUpdate_Clock implements Runnable
{
	/**
	 * Static, yet created anew by each constructor call.
	 */
	private static ArrayList<iMonitorUpdateListener> MUPList;
	private static MonitorUpdate_Clock _instance;
	
	private static String TAG = "MonitorUpdate_Clock";
	int DelayTime = 10;
	
	//closed flag
	private volatile boolean Update_Close = false;
	
	public MonitorUpdate_Clock()
	{
		MUPList = new ArrayList<iMonitorUpdateListener>();
	}
	
	public static void Initial()
	{
		if(_instance == null)
			_instance = new MonitorUpdate_Clock();
	}
	
	public static MonitorUpdate_Clock instance()
	{
		return _instance;
	}
	
	public void Add_MonitorUpdateListener(iMonitorUpdateListener listener)
	{
		// Listeners added before Initial or after Close are ignored.
		if(listener == null || _instance == null)
			return;
		
		synchronized (this) 
		{
			if(!MUPList.contains(listener))
				MUPList.add(listener);  
		}
	}
	
	public void Remove_MonitorUpdateListener(iMonitorUpdateListener listener)
	{
		synchronized (this) 
		{
			if(MUPList.contains(listener))
				MUPList.remove(listener);  
		}		
	}
	
	/**
	 * Setting the volatile flag makes run leave its loop after the current turn; the list and
	 * singleton are cleared at once.
	 */
	private synchronized void Release()
	{
		Update_Close = true;
		MUPList.clear();
		MUPList = null;
		_instance = null;
	}
	
	public void Close()
	{
		Release();
	}

	@Override
	public void run()
	{
		while(!Update_Close)
		{
			try 
			{				
				if(MUPList != null && MUPList.size() != 0)
				{
					Thread.sleep(DelayTime);
					UpdateListener();
				}
				else
				{
					Thread.sleep(200);
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
		
	private void UpdateListener()
	{
		synchronized (this) 
		{
			if(MUPList == null || MUPList.size() <= 0)
				return;

			for(iMonitorUpdateListener listener:MUPList)
			{
				// DelayTime is passed as the elapsed interval, and each listener decides from it
				// whether its own period is up.
				if(listener.Check_UpdateRequest(DelayTime))
					listener.GaugeValue_Update();
			}
		}
	}
}
