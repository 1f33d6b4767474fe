/*
 * A gauge that MonitorUpdate_Clock polls for due updates, then refreshes.
 */
package com.dradeto.obdtool.syscontrol;

public interface iMonitorUpdateListener
{
	public String[] get_VarName();
	public boolean Check_UpdateRequest(int interval_ms);
	public void GaugeValue_Update();
}
