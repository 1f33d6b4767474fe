/*
 * Shows freeze-frame engine values and trouble codes. Eight parameter rows start at "0" in a list
 * backed by a SimpleAdapter. onStart registers this activity as the DTC listener and requests the
 * freeze flow. Each On_DTC_DataReceived call copies the controller's freeze values into the rows
 * by index and rebuilds the code and description texts on the UI thread. onStop unregisters the
 * listener and returns the flow to idle.
 */
package com.dradeto.obdtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dradeto.obdtool.common.aRacrMath;
import com.dradeto.obdtool.communication.Connect_InfStore;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.syscontrol.iDTC_UpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Freeze_Activity extends Activity implements iDTC_UpdateListener {
    private List<HashMap<String, Object>> FreezePara;
    private TextView PCode_txv, PDes_txv;
    private SimpleAdapter simpleAdapter;

    public static void showActivity(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, Freeze_Activity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freeze_layout);

        ListView lv = findViewById(R.id.freezedata_list);
        PCode_txv = findViewById(R.id.malfcode);
        PDes_txv = findViewById(R.id.description_txv);

        // Names, Values and Units are parallel by index, and On_DTC_DataReceived writes each
        // received value into the row with the same index, so a value lands beside the name at its
        // position.
        String[] DataSourceName = new String[]{"RPM", "T_Air_idx", "TPS_index", "T_Eng", "BLM", "CLC", "SA", "Engine_Run_Time"};
        String[] Values = new String[DataSourceName.length];
        String[] Units = new String[DataSourceName.length];
        Values[0] = "0";
        Values[1] = "0";
        Values[2] = "0";
        Values[3] = "0";
        Values[4] = "0";
        Values[5] = "0";
        Values[6] = "0";
        Values[7] = "0";
        Units[0] = " ";
        Units[1] = "degC";
        Units[2] = "count";
        Units[3] = "degC";
        Units[4] = "count";
        Units[5] = "percent";
        Units[6] = "deg";
        Units[7] = "sec.";
        FreezePara = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> map;
        for (int loop = 0; loop < DataSourceName.length; loop++) {
            map = new HashMap<String, Object>();
            // These keys are the from array given to SimpleAdapter below, which binds each key to
            // the view at the same index of the to array.
            map.put("paraname", DataSourceName[loop]);
            map.put("value", Values[loop]);
            map.put("unite", Units[loop]);
            FreezePara.add(map);
        }
        simpleAdapter = new SimpleAdapter(
                this,
                FreezePara,
                R.layout.malffreeze_item,                              //顯示格式ListView Item
                new String[]{"paraname", "value", "unite"},
                new int[]{R.id.name_txv, R.id.value_txv, R.id.unit_txv}
        );
        lv.setAdapter(simpleAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Connect_InfStore.initial(this, findViewById(R.id.connectstatus_txv));
    }

    @Override
    public void On_DTC_DataReceived() {
        // Values are fetched on the callback's thread and applied inside the UI runnable.
        final List<Float> FreezeEngPara = EngVariableController.instance().get_Freeze_EngVar();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // FreezePara is changed on the UI thread, where the list reads it. If more than
                // eight values arrive, get(loop) throws.
                for (int loop = 0; loop < FreezeEngPara.size(); loop++) {
                    FreezePara.get(loop).remove("value");
                    FreezePara.get(loop).put("value", String.valueOf(FreezeEngPara.get(loop)));
                }
                String PCode = "";
                String PDes = "";
                String[] ME_DTC = EngVariableController.instance().get_Freeze_DTC();
                Resources mResources = getResources();
                // An empty code list leaves both texts empty, which clears any codes shown before.
                if (ME_DTC.length != 0) {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder sb2 = new StringBuilder();
                    for (String aME_DTC : ME_DTC) {
                        // Codes are joined with " / ", and the substring below drops the trailing
                        // three-character separator. Example: codes A and B build "A / B / " and
                        // show "A / B".
                        sb.append(aME_DTC).append(" / ");
                        // The description is looked up through aRacrMath.getResId against
                        // R.string; -1 shows "--" instead.
                        int RES_ID = aRacrMath.getResId(aME_DTC, R.string.class);
                        String DTC_INF = (RES_ID != -1) ? mResources.getString(RES_ID) : "--";
                        sb2.append(aME_DTC).append("\n").append(DTC_INF).append("\n");
                    }
                    PCode = sb.substring(0, sb.length() - 3);
                    PDes = sb2.toString();
                }
                PCode_txv.setText(PCode);
                PDes_txv.setText(PDes);       //显示Code协义
                simpleAdapter.notifyDataSetChanged();        //告知Adapter有改变
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered before the freeze request is made, so data arriving for that
        // request finds it set.
        EngVariableController.instance().setDTC_UpdateListener(this);
        // The freeze frame is requested only while the port is ready. Stopping switches back to
        // idle.
        if (OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortReady)
            OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_DTC_Freeze);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EngVariableController.instance().setDTC_UpdateListener(null);
        if (OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortReady)
            OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_Idle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The rows are cleared and the adapter reference dropped as the activity is destroyed.
        FreezePara.clear();
        FreezePara=null;
        simpleAdapter = null;
    }
}
