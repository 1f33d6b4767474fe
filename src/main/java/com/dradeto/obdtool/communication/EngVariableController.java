/*
 * Decodes engine-controller replies into readable values: fault codes as P-code strings,
 * freeze-frame values, version and calibration fields, a four-byte key and live variables. The
 * single shared instance loads variable definitions from an encrypted asset when it is created. It
 * keeps only the definitions named in the Group1 and Group2 resource arrays, in that order.
 * setDTC_Stored and setDTC_Pending fill shared lists, and setDTC_Instant then publishes all three
 * as arrays, clears them and notifies the listener, so it has to come last in a read cycle.
 */
package com.dradeto.obdtool.communication;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.common.AES_Box;
import com.dradeto.obdtool.syscontrol.iDTC_UpdateListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EngVariableController {

	private static EngVariableController _instance;

	/**
	 * Guards the DTC lists, the published P-code arrays and the freeze values; listener callbacks
	 * run outside it.
	 */
	private Object DTC_Data_Lock = new Object();

	/**
	 * Static working lists that collect codes until the next setDTC_Instant, which empties them.
	 */
	private static List<String> DTC_Instant = new ArrayList<>();
	private static List<String> DTC_Pending = new ArrayList<>();
	private static List<String> DTC_Stored = new ArrayList<>();
	private static List<Float> Freeze_EngVar = new ArrayList<>();

	/**
	 * Snapshots handed out by the getters; each is replaced by a new array under the lock, so an
	 * array already returned is not modified afterwards.
	 */
	private String[] PCode_Instant = new String[0];
	private String[] PCode_Pending = new String[0];
	private String[] PCode_Stored = new String[0];
	private String[] PCode_Freeze = new String[0];

	/**
	 * Reused on each CalLevel1Key call and returned by reference from getLevel1_Key.
	 */
	private char[] Level1_Key = new char[4];

	private iDTC_UpdateListener DTC_UpdateListener;
	private HashMap<Integer, Float> EngineFreezeDataMap;

	private ECU_VerInf mECU_VerInf;

	/**
	 * Definitions keyed by variable name, in Group1 then Group2 order; a name in both groups keeps
	 * its first position but holds the later entry.
	 */
	private LinkedHashMap<String, EngVarInf> EngVarInfMap;
	/**
	 * Only used while the constructor runs; it is emptied and dropped at the end.
	 */
	private LinkedHashMap<String, String[]> DatFileMap = new LinkedHashMap<>();

	/**
	 * Resource name lists that fix the order in which ValueAnalyzeRunning reads each group's
	 * reply.
	 */
	private String[] Eng_Var1;
	private String[] Eng_Var2;

	private EngVariableController(Context context) {
		ByteArrayInputStream inputStream = null;
		try {
			// If opening the asset fails, inputStream stays null and the line loop below is
			// skipped.
			byte[] rawdata = GetAMS_Rawdata(context.getAssets().open("VarInf.dat"));
			inputStream = new ByteArrayInputStream(rawdata);
		} catch (IOException e) {
			e.printStackTrace();
		}

		BufferedReader reader = null;
		if (inputStream != null) {
			reader = new BufferedReader(new InputStreamReader(inputStream));
		}

		String line;
		String[] tempStringArray;
		while (reader != null) {
			try {
				line = reader.readLine();
				tempStringArray = line.trim().split(","); //去除前後的空白，再以逗號分割

				// Each line before the marker is stored under its first field; the marker line
				// itself is not stored.
				if (line.contains("VariableReadEndLine"))
					break;
				else
					DatFileMap.put(tempStringArray[0], tempStringArray);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Resources res = context.getResources();
		Eng_Var1 = res.getStringArray(R.array.Group1);
		Eng_Var2 = res.getStringArray(R.array.Group2);

		EngVarInfMap = new LinkedHashMap<>();
		// Only names found in the definition file get an entry.
		for (String var : Eng_Var1) {
			if (DatFileMap.containsKey(var))
				EngVarInfMap.put(var, new EngVarInf(DatFileMap.get(var)));
		}

		for (String var : Eng_Var2) {
			if (DatFileMap.containsKey(var))
				EngVarInfMap.put(var, new EngVarInf(DatFileMap.get(var)));
		}

		DatFileMap.clear();
		DatFileMap = null;
	}

	public void setDTC_UpdateListener(iDTC_UpdateListener listener){
		DTC_UpdateListener = listener;
	}

	public static EngVariableController instance(){
		return _instance;
	}

	public static EngVariableController initial(Context context) {
		if (_instance == null)
			_instance = new EngVariableController(context);

		return _instance;
	}

	/**
	 * Reads a static int field by name via reflection; getInt ignores its argument for static
	 * fields. Any failure, such as an unknown name, logs the name and returns -1.
	 */
	public static int getResId(String variableName, Class<?> c) {
		try {
			Field field = c.getDeclaredField(variableName);
			return field.getInt(field);
		} catch (Exception e) {
			Log.e("Miss Var", variableName);
			return -1;
		}
	}

	/**
	 * Keeps map order, so Group1 entries come before Group2 ones.
	 */
	public ArrayList<EngVarInf> getParaItemOnly(){
		ArrayList<EngVarInf> list = new ArrayList<>();

		for (Map.Entry<String,EngVarInf> entry : EngVarInfMap.entrySet()) {
			EngVarInf var = entry.getValue();
			if (var.vartype.equals("Para"))
				list.add(entry.getValue());
		}

		return list;
	}

	public ArrayList<EngVarInf> getServiceItemOnly(){
		ArrayList<EngVarInf> list = new ArrayList<>();

		// Fixed display order; names without a definition are skipped rather than leaving gaps.
		String[] OrderVaries = new String[]{"RPM","Cyl1_Eng_AP","TPS_Percent","TPS_indx",
				"T_Eng","T_Air_indx","SA","AFR",
				"CLC","CLC2","BLM","BLM2",
				"NBO2_Volt","NBO2B_Volt","Cyl1_Comn_FuelPW","Cyl2_Comn_FuelPW",
				"ISC_Air_Flow","Volt_Batt_indx",
				"P_Atm","Malf8.Malf_On","Miss_CRK_Cnt","Fuel.CLC_En","Fuel.BLM_En","Eng_Run_Timer"};
		for (String s : OrderVaries) {
			if (EngVarInfMap.containsKey(s))
				list.add(EngVarInfMap.get(s));
		}

		return list;
	}

	private byte[] GetAMS_Rawdata(InputStream inputStream){
		byte[] buffer = null;

		try {
			// Sizes the buffer from available() and fills it with one read, then base64-decodes
			// with the default flag and decrypts the whole asset.
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			buffer = AES_Box.Decryption_byte(Base64.decode(buffer, 0));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return buffer;
	}

	/**
	 * Codes arrive as three-byte groups from index 2: high byte, low byte, then a byte that
	 * triggers the store. For example, bytes 0x01, 0x23, x at indices 2 to 4 give 0x0123, which
	 * becomes P0123; a zero code is skipped.
	 */
	public void setDTC_Instant(char[] DTC_Data) {
		synchronized (DTC_Data_Lock) {
			int FullData = 0x00;
			for (int y = 2; y < DTC_Data.length; y++) {
				int temp = y % 3;
				if (temp == 2) {
					FullData = DTC_Data[y] << 8;
				} else if (temp == 0) {
					FullData += DTC_Data[y];
				} else if (FullData != 0x0000) {
					// a code is only taken once its trailing byte is present
					String PCode = String.format(Locale.ENGLISH, "P%04X", FullData);

					DTC_Instant.add(PCode);
				}
			}

			// Publishes all three working lists as new arrays and clears them, so the pending and
			// stored codes gathered since the last call appear together with these instant codes.
			PCode_Instant = new String[DTC_Instant.size()];
			PCode_Instant = DTC_Instant.toArray(PCode_Instant);
			DTC_Instant.clear();

			PCode_Pending = new String[DTC_Pending.size()];
			PCode_Pending = DTC_Pending.toArray(PCode_Pending);
			DTC_Pending.clear();

			PCode_Stored = new String[DTC_Stored.size()];
			PCode_Stored = DTC_Stored.toArray(PCode_Stored);
			DTC_Stored.clear();
		}

		// Notified after the lock is released.
		if (DTC_UpdateListener != null)
			DTC_UpdateListener.On_DTC_DataReceived();
	}

	public String[] get_DTC_Instant(){
		synchronized (DTC_Data_Lock) {
			return PCode_Instant;
		}
	}

	/**
	 * Codes are big-endian pairs from index 1 (indices 1–2, 3–4, …); index 0 is not read. For
	 * example, 0x03, 0x00 gives P0300, and zero pairs are dropped. The results wait in DTC_Pending
	 * until setDTC_Instant publishes them.
	 */
	public void setDTC_Pending(char[] DTC_Data) {
		synchronized (DTC_Data_Lock) {
			int Lowbyte = 0x00;
			int FullData;
			for (int y = 1; y < DTC_Data.length; y++) {
				int temp = y % 2;
				if (temp == 1) {
					Lowbyte = DTC_Data[y] << 8;
				} else if (temp == 0) {
					FullData = Lowbyte + DTC_Data[y];

					if (FullData != 0x0000) {
						String PCode = String.format(Locale.ENGLISH, "P%04X", FullData);

						DTC_Pending.add(PCode);
					}
				}
			}
		}
	}

	public String[] get_DTC_Pending(){
		synchronized (DTC_Data_Lock) {
			return PCode_Pending;
		}
	}

	/**
	 * Starts from an empty list and uses the same three-byte layout as setDTC_Instant; these codes
	 * are published only by the next setDTC_Instant.
	 */
	public void setDTC_Stored(char[] DTC_Data) {
		synchronized (DTC_Data_Lock) {
			DTC_Stored.clear();

			int FullData = 0x00;
			for (int y = 2; y < DTC_Data.length; y++) {
				int temp = y % 3;
				if (temp == 2) {
					FullData = DTC_Data[y] << 8;
				} else if (temp == 0) {
					FullData += DTC_Data[y];
				} else if (FullData != 0x0000) {
					// a code is only taken once its trailing byte is present
					String PCode = String.format(Locale.ENGLISH, "P%04X", FullData);

					DTC_Stored.add(PCode);
				}
			}
		}
	}

	public String[] get_DTC_Stored(){
		synchronized (DTC_Data_Lock) {
			return PCode_Stored;
		}
	}

	public void setFreezeData(char[] Data){
		Cal_EngineFreezeData(Data);
	}

	/**
	 * Data[1] gives the code count, at two bytes each from index 35, clamped to the array end; a
	 * count of 3 reads indices 35 to 40. Unlike the DTC setters, this keeps zero codes.
	 */
	private void Cal_EngineFreezeData(char[] Data){
		if (Data == null || Data.length < 2)
			return;

		int PcodeL = Data[1];
		PcodeL *= 2;

		int y = 35;
		int Pleng = Math.min(y + PcodeL, Data.length);
		List<String> PcodeList = new ArrayList<>();

		synchronized (DTC_Data_Lock) {
			int Lowbyte = 0x00;
			int FullData;
			for (; y < Pleng; y++) {
				int temp = y % 2;
				if (temp == 1) {
					Lowbyte = Data[y] << 8;
				} else if (temp == 0) {
					FullData = Lowbyte + Data[y];

					String PCode = String.format(Locale.ENGLISH, "P%04X", FullData);

					PcodeList.add(PCode);
				}
			}

			PCode_Freeze = new String[PcodeList.size()];
			PCode_Freeze = PcodeList.toArray(PCode_Freeze);

			// Indices 2 to 33 hold eight four-byte records, each a big-endian variable ID and raw
			// value. copyOfRange pads a shorter Data with zero chars, so Freeze_EngVar always ends
			// with eight values.
			char[] CNDataArray = Arrays.copyOfRange(Data, 2, 34);
			Freeze_EngVar.clear();
			int VariableID;
			int RawValue;
			int VCnt = 0;
			CalGF tempGF;
			float VarValue;
			do {
				VariableID = (CNDataArray[VCnt] << 8) + CNDataArray[VCnt + 1];
				RawValue = (CNDataArray[VCnt + 2] << 8) + CNDataArray[VCnt + 3];

				tempGF = getGainOffset(VariableID);

				if (tempGF != null) {
					// For example, ID 0x0C with raw 3000 gives 3000 / 50 = 60, and ID 0x0F11 with
					// raw 612 gives (612 - 512) / 0.1953125 = 512.
					VarValue = (RawValue - tempGF.offset) / tempGF.gain;
					Freeze_EngVar.add(VarValue);
				}else
					Freeze_EngVar.add(0f);

				VCnt += 4;
			} while (VCnt < CNDataArray.length);
		}

		if (DTC_UpdateListener != null)
			DTC_UpdateListener.On_DTC_DataReceived();
	}

	/**
	 * Returns the live list, which the next freeze frame clears and refills.
	 */
	public List<Float> get_Freeze_EngVar(){
		synchronized (DTC_Data_Lock) {
			return Freeze_EngVar;
		}
	}

	public String[] get_Freeze_DTC(){
		synchronized (DTC_Data_Lock) {
			return PCode_Freeze;
		}
	}

	/**
	 * Gain and offset for one freeze-frame variable ID, used as value = (raw - offset) / gain.
	 */
	class CalGF{
		float gain;
		float offset;

		public CalGF(float gain,float offset){
			this.gain = gain;
			this.offset = offset;
		}
	}

	/**
	 * Returns a new pair for each listed ID and null for any other; the caller stores 0 for those.
	 */
	private CalGF getGainOffset(int VarID){
		CalGF tempGF;
		switch (VarID){
			case 0x05:
				tempGF = new CalGF(1,28);
				break;
			case 0x0C:
				tempGF = new CalGF(50,0);
				break;
			case 0x0E:
				tempGF = new CalGF(1,128);
				break;
			case 0x0F:
				tempGF = new CalGF(1,28);
				break;
			case 0x11:
				tempGF = new CalGF(1,0);
				break;
			case 0x0F11:
				tempGF = new CalGF(0.1953125f,512);
				break;
			case 0x0C0D:
				tempGF = new CalGF(1,0);
				break;
			case 0x1516:
				tempGF = new CalGF(1,0);
				break;
			default:
				tempGF = null;
		}

		return tempGF;
	}

	/**
	 * The version holder is created even when data is too short, leaving its fields empty. Single
	 * bytes print as zero-padded decimals, so 7 becomes 007.
	 */
	public void setSoftwareVer(char[] data){
		if (mECU_VerInf == null)
			mECU_VerInf = new ECU_VerInf();

		if (data == null || data.length < 13)
			return;

		mECU_VerInf.OE_ProductID = String.format(Locale.ENGLISH,"%03d",(int)data[3]);
		mECU_VerInf.OE_Manufacturer = String.format(Locale.ENGLISH,"%03d",(int)data[4]);
		mECU_VerInf.OE_VehicleType = String.format(Locale.ENGLISH,"%03d",(int)data[5]);
		mECU_VerInf.OE_ECU_Type = String.format(Locale.ENGLISH,"%03d",(int)data[7]);

		// Bytes 8 and 9 form a big-endian ID: 0x01, 0x2C gives 300.
		int MapID = (data[8] << 8) + data[9];
		mECU_VerInf.OE_MapVerID = String.format(Locale.ENGLISH,"%03d",MapID);
		mECU_VerInf.OE_SupplierID = String.format(Locale.ENGLISH,"%03d",(int)data[12]);
	}

	public void setCalDate(char[] data){
		if (mECU_VerInf == null)
			mECU_VerInf = new ECU_VerInf();

		// Only a 43-byte reply is used; bytes 39 to 42 form a big-endian int, stored as its
		// decimal text.
		if (data.length == 43){
			int years = (data[39] << 24) + (data[40] << 16) + (data[41] << 8) + data[42];

			mECU_VerInf.OE_Calibration_Date = String.valueOf(years);
		}
	}

	public ECU_VerInf getmECU_VerInf(){
		return mECU_VerInf;
	}

	/**
	 * Uses bytes 2 to 5 of a six-byte reply; other lengths leave the previous key. Each byte is
	 * multiplied by its own factor and cut to 8 bits (two of them after a right shift by 8), then
	 * ORed with the mask.
	 */
	public void CalLevel1Key(char[] data){
		if (data.length != 6)
			return;

		int R3 = data[2];
		int R4 = data[3];
		int R5 = data[4];
		int R6 = data[5];

		// mask taken from the original last seed byte
		int Mask = (R6 * 0x15) & 0xFF;

		R3 *= 0x42;
		R3 &= 0xFF;
		R4 *= 0x33;
		R4 >>= 8;
		R4 &= 0xFF;
		R5 *= 0x51;
		R5 &= 0xFF;
		R6 *= 0x24;
		R6 >>= 8;
		R6 &= 0xFF; //End Step1

		Level1_Key[0] = (char)(R3 | Mask);
		Level1_Key[1] = (char)(R4 | Mask);
		Level1_Key[2] = (char)(R5 | Mask);
		Level1_Key[3] = (char)(R6 | Mask); //End Step2
	}

	public char[] getLevel1_Key(){
		return Level1_Key;
	}

	public class EngVarInf{
		public float Value;
		public String VName;
		public int bytesize;
		public float gain;
		public float offset;
		public String unit;
		public String vartype;
		public double min;
		public double max;

		/**
		 * Reads columns 0, 3, 4, 5, 7, 8, 11 and 12 of a definition line, so a line needs at least
		 * 13 fields; a non-numeric value in a numeric column throws.
		 */
		private EngVarInf(String[] tempStringArray){
			VName = tempStringArray[0];
			bytesize = Integer.valueOf(tempStringArray[3]);
			gain = Float.valueOf(tempStringArray[4]);
			offset = Float.valueOf(tempStringArray[5]);
			unit = tempStringArray[7];
			vartype = tempStringArray[8];
			min = Double.valueOf(tempStringArray[11]);
			max = Double.valueOf(tempStringArray[12]);
		}
	}

	public class ECU_VerInf{
		public String OE_ProductID = "";
		public String OE_Manufacturer = "";
		public String OE_VehicleType = "";
		public String OE_ECU_Type = "";
		public String OE_MapVerID = "";
		public String OE_SupplierID = "";
		public String OE_Calibration_Date = "";
	}

	/**
	 * Decodes one group's reply into the Value fields of its definitions; groupnumber 0 selects
	 * Group1 and any other value selects Group2.
	 */
	public class ValueAnalyzeRunning implements Runnable{
		private char[] RawData;
		private int groupnumber;

		public ValueAnalyzeRunning(char[] RawData,int groupnumber) {
			this.RawData = RawData;
			this.groupnumber = groupnumber;
		}

		@Override
		public void run() {
			// Variable bytes start at index 3 of the reply.
			int index = 3;

			int RawValue = 0;
			float VarValue;

			String[] Var_Array;
			if (groupnumber == 0)
				Var_Array = Eng_Var1;
			else
				Var_Array = Eng_Var2;

			int Var_ArrayLength = Var_Array.length;
			for (int y = 0; y < Var_ArrayLength; y++) {
				String var = Var_Array[y];
				EngVarInf engVarInf = EngVarInfMap.get(var);
				String vartype = engVarInf.vartype;

				// Bit entries read no bytes: the parent is the name before the dot, and the bit
				// number is the last character of the type. For example, a parent value of 8 with
				// bit 3 gives 8 & 8, so Value becomes 1. The parent must come earlier in the group
				// to reflect this reply.
				if (vartype.contains("Bit")) {
					String srcVName = var.substring(0,var.indexOf("."));
					EngVarInf srcBinItem = EngVarInfMap.get(srcVName);
					int BitValue = (int) srcBinItem.Value;

					//bit mask
					int bitNum = Integer.valueOf(vartype.substring(vartype.length() - 1));
					BitValue &= 1 << bitNum;
					VarValue = BitValue == 0 ? 0f : 1f;
					engVarInf.Value = VarValue;
				} else {
					// Stops the whole pass once the next value would run past the reply, so later
					// entries keep their old values.
					if (index + engVarInf.bytesize > RawData.length)
						break;

					switch (engVarInf.bytesize) {
						case 1: //byte
							RawValue = RawData[index];
							index += 1;
							break;
						case 2: //16bit integer
							RawValue = (RawData[index] << 8) + RawData[index + 1];
							index += 2;
							break;
						case 4: //32bit integer
							RawValue = (RawData[index] << 24) + (RawData[index + 1] << 16) + (RawData[index + 2] << 8) + RawData[index + 3];
							index += 4;
							break;
						default:
							break;
					}

					// Other types still consume their bytes but keep their previous Value. For
					// example, bytesize 2 with bytes 0x0B, 0xB8 gives 3000, which becomes 750 with
					// gain 4 and offset 0.
					if (engVarInf.vartype.equals("Para") || engVarInf.vartype.equals("Byte"))
						engVarInf.Value = (RawValue - engVarInf.offset) / engVarInf.gain;
				}
			}
		}
	}

	private void nop() {
	}
}
