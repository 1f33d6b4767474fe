/*
 * Receives the raw character reply to a DTC erase command.
 */
package com.dradeto.obdtool.syscontrol;

public interface iDTC_Erase_CMDListener
{
	public void DTC_Erase_Return(char[] buf);
}
