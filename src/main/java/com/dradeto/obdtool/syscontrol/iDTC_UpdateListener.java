/*
 * Signals that new DTC data arrived, without passing the data.
 */
package com.dradeto.obdtool.syscontrol;

public interface iDTC_UpdateListener
{
	public void On_DTC_DataReceived();
}
