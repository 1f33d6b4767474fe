/*
 * Helpers for hex dumps, number formatting that ignores the device locale, and looking up integer
 * constants by field name.
 */
package com.dradeto.obdtool.common;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class aRacrMath {
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private final static char[] hexArrayd = " ".toCharArray();
    private static DecimalFormatSymbols symbols_US=new DecimalFormatSymbols(Locale.US);
    /**
     * Each byte becomes two uppercase hex digits and a space: {0x1F, 0xA0} with len 2 gives "1F A0
     * ", trailing space included; a len above bytes.length throws ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHex(byte[] bytes, int len) {
        char[] hexChars = new char[len * 3];
        for (int j = 0; j < len ; j++) {
            // Masking stops bytes from 0x80 upward turning negative and indexing outside hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j*3] = hexArray[v >>> 4];
            hexChars[j*3 + 1] = hexArray[v & 0x0F];
            hexChars[j*3 + 2] = hexArrayd[0];
        }
        return new String(hexChars);
    }

    public static String NumberToString(float value,String Format){
        // US symbols keep the decimal point a '.' even on devices whose locale uses a comma.
        DecimalFormat df=new DecimalFormat(Format,symbols_US);
        return df.format(value);
    }
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            // The field is read as static, so the object argument has no effect; a missing or
            // non-int field gives -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
