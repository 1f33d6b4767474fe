/*
 * Trouble code screen: lists the codes in an expandable list and lets the user request an erase.
 * Between onStart and onStop it is registered as both the code update listener and the erase
 * return listener. When the port is ready, it also moves the command flow to stored codes, and
 * onStop sets the flow back to idle. Each update reloads the adapter, and each erase return shows
 * "Cleaning..." for 1200 ms. onDestroy releases the adapter and empties the list's child rows.
 */
package com.dradeto.obdtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dradeto.obdtool.communication.Connect_InfStore;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.customer_ui.expandablelist.mExpandableListAdapter;
import com.dradeto.obdtool.syscontrol.iDTC_Erase_CMDListener;
import com.dradeto.obdtool.syscontrol.iDTC_UpdateListener;

public class MalfCode_Activity extends Activity implements iDTC_UpdateListener, iDTC_Erase_CMDListener {

    private mExpandableListAdapter adapter;
    private TextView CleanDTC_Txv;

    private ExpandableListView ExpandlistView;

    public static void showActivity(Context context) {
        Intent i = new Intent();
        i.setClass(context, MalfCode_Activity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_malf_layout);

        adapter = new mExpandableListAdapter(this);
        // The adapter is filled once here and refilled on every update callback.
        adapter.setData();

        ExpandlistView = findViewById(R.id.expandablelist);
        // Both indicators are cleared so that rows draw without the default expand arrows.
        ExpandlistView.setChildIndicator(null);
        ExpandlistView.setGroupIndicator(null);
        ExpandlistView.setAdapter(adapter);

        CleanDTC_Txv = findViewById(R.id.cleandtc_txv);
        CleanDTC_Txv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int status = OE_Command_IO.getFlow_Status();
                // The erase request is sent only while the flow is idle; other taps do nothing.
                if (status == OE_Command_IO.fl_Idle)
                    OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_DTC_Erase);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Connect_InfStore.initial(this, findViewById(R.id.connectstatus_txv));
    }

    @Override
    public void On_DTC_DataReceived() {
        // Reached only while registered, which is from onStart until onStop clears the listener.
        if (adapter != null)
            adapter.setData();
    }

    @Override
    public void DTC_Erase_Return(char[] erase_back) {
        // runOnUiThread puts the label change on the UI thread, whatever thread delivers the
        // return.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CleanDTC_Txv.setText("Cleaning...");

                // The delayed reset is posted on the label itself and restores its text after 1200
                // ms.
                CleanDTC_Txv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CleanDTC_Txv.setText("Clean DTC");
                    }
                }, 1200L);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EngVariableController.instance().setDTC_UpdateListener(this);
        OE_Command_IO.instance().setDTC_Erase_CMDReturn(this);

        // With the port ready the flow is moved to the stored codes on entry and back to idle in
        // onStop; the two calls must stay paired.
        if (OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortReady) {
            OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_DTC_Stored);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EngVariableController.instance().setDTC_UpdateListener(null);
        OE_Command_IO.instance().setDTC_Erase_CMDReturn(null);

        if (OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortReady) {
            OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_Idle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.Release();

        int childCount = ExpandlistView.getChildCount();
        View childview;
        // Only direct children that are view groups lose their own children; the list keeps its
        // direct children.
        for (int idx=0; idx< childCount; idx++) {
            childview = ExpandlistView.getChildAt(idx);
            if (childview instanceof ViewGroup)
                ((ViewGroup)childview).removeAllViews();
        }

        ExpandlistView = null;
        // Clears the erase listener on destroy as well as in onStop.
        OE_Command_IO.instance().setDTC_Erase_CMDReturn(null);
    }
}
