/*
 * Shared dashboard update period and fixed names for the components that can be tested.
 */
package com.dradeto.obdtool.syscontrol;

public class SystemBaseInf
{
	//Dashboard
	public static int GaugeUpdate_Time_ms = 100;
	
	public static final String ct_Tacho = "Tacho";
	public static final String ct_IGNCoil = "IGN Coil";
	public static final String ct_FuelPump = "Fuel Pump";
	public static final String ct_IAC = "IAC PWM";
	public static final String ct_StepMotor = "Step Motor";
	public static final String ct_Canister = "Canister";
	public static final String ct_MIL = "MIL";	
	public static final String ct_Injector = "Injector";
}
