/*
 * Receives the raw character reply to a component test command.
 */
package com.dradeto.obdtool.syscontrol;

public interface iCompenentTest_CMDListener
{
	public void OnComponentTest_CMDReturn(char[] buf);
}
