/*
 * Holds the names of two app-private preference files and their keys, and opens each file with
 * MODE_PRIVATE for a given context. The system file keeps the chosen target device under
 * sKey_TargetDeviceInf, which MainActivity reads at start-up and writes from settings.
 */
package com.dradeto.obdtool;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferences_Manager {
    public static final String sfile_AdjGroup = "_AdjGroup";
    public static final String sfile_System = "_System";

    /* For file_AdjGroup */
    public static final String sKey_LastAdjValue = "LastAdjValue";
    public static final String sKey_AdjNameSeq = "AdjNameSeq_10";

    /* For file_System */
    public static final String sKey_TargetDeviceInf = "TagDevice";


    public static SharedPreferences get_AdjGroup_SharedPreferences(Context context) {
        return context.getSharedPreferences(sfile_AdjGroup, context.MODE_PRIVATE);
    }

    public static SharedPreferences get_System_SharedPreferences(Context context) {
        return context.getSharedPreferences(sfile_System, context.MODE_PRIVATE);
    }
}
