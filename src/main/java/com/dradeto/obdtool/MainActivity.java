/*
 * Main menu screen of the app. On creation it starts one shared monitor clock on the cached thread
 * pool and binds all six menu tiles to a single click listener. That listener opens a screen or
 * the settings dialog and then blocks further taps until onResume or a cancelled dialog clears the
 * gate. After creation it initialises command I/O and connects to the device saved in the system
 * preferences. The settings dialog can save a new device and reconnect to it. Two back presses
 * within 2000 ms stop I/O, the clock, the pool and the status store, then kill the process.
 */
package com.dradeto.obdtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dradeto.obdtool.communication.Connect_InfStore;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.communication.iRequest_BluetoothEnable;
import com.dradeto.obdtool.dialog.SysSetting_Dialog;
import com.dradeto.obdtool.syscontrol.MonitorUpdate_Clock;
import com.dralelix.PA_Action;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    /**
     * Static, so it is shared by every instance of this activity; DO_APP_Close shuts it down and
     * sets it to null just before the process is killed.
     */
    public static ExecutorService cacheExecutor = Executors.newCachedThreadPool();

    static {
        // Runs once, when the class is loaded, so stringFromJNI can be bound to the native library
        // before any instance calls it.
        System.loadLibrary("native-lib");
    }

    /**
     * Time in milliseconds of the last back press that showed the toast; it starts at 0, so the
     * first press always shows the toast.
     */
    private long BackPressedTime;

    private View Fitem_Engine;
    private View Fitem_DTC;
    private View Fitem_CompTest;
    private View Fitem_Freeze;
    private View Fitem_ECU;
    private View Fitem_Sys;

    public static void showActivity(Context context) {
        Intent i = new Intent();
        i.setClass(context, MainActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // The null check lets only the first creation in a process start the clock, so a recreated
        // activity does not submit a second clock runnable.
        if (MonitorUpdate_Clock.instance() == null) {
            MonitorUpdate_Clock.Initial();
            cacheExecutor.execute(MonitorUpdate_Clock.instance());
        }

        Fitem_Engine = findViewById(R.id.fitem_engine);
        Fitem_DTC = findViewById(R.id.fitem_dtc);
        Fitem_CompTest = findViewById(R.id.fitem_comptest);
        Fitem_Freeze = findViewById(R.id.fitem_freeze);
        Fitem_ECU = findViewById(R.id.fitem_ecu);
        Fitem_Sys = findViewById(R.id.fitem_sys);

        // All six tiles share one listener, which tells them apart by view id.
        View[] btn_array = {
                Fitem_Engine,
                Fitem_DTC,
                Fitem_CompTest,
                Fitem_Freeze,
                Fitem_ECU,
                Fitem_Sys};

        for (View iv : btn_array)
            iv.setOnClickListener(FunClicked);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Command I/O is initialised here, before its instance is used for the listener and the
        // connect call below.
        OE_Command_IO.initial(MainActivity.this);

        OE_Command_IO.instance().setReqBT_EnableListener(new iRequest_BluetoothEnable() {
            @Override
            public void Request_BluetoothEnable() {
                Intent mRequest_On = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result comes back in onActivityResult under the same request code.
                startActivityForResult(mRequest_On, PA_Action.pa_RequestEnBluetooth);
            }
        });

        SharedPreferences sP_system = SharedPreferences_Manager.get_System_SharedPreferences(MainActivity.this);
        // Returns an empty string when no device has been saved yet.
        String ConfirmDevice_Inf = sP_system.getString(SharedPreferences_Manager.sKey_TargetDeviceInf, "");
        // No connect is started when the device has no Bluetooth.
        if (OE_Command_IO.Ls_LinkStatus != OE_Command_IO.Ls_PortNoSupport)
            OE_Command_IO.instance().StartPortConnect(ConfirmDevice_Inf, 800);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted enable request reconnects; a refusal or any other request code is
        // ignored.
        if (requestCode == PA_Action.pa_RequestEnBluetooth && resultCode == RESULT_OK)
            OE_Command_IO.instance().StartPortConnect("DEFAULT", 800);
    }

    public native String stringFromJNI();

    /**
     * Tap gate shared by the listener, the settings dialog's cancel handler and onResume.
     */
    private boolean ItemClickable = true;

    private View.OnClickListener FunClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // Once any tile has been tapped, later taps are dropped until the gate is reset, so a
            // quick double tap cannot open two screens.
            if (!ItemClickable) return;

            switch(v.getId()) {
                case R.id.fitem_engine:
                    EngineData_Activity.showActivity(MainActivity.this);
                    break;
                case R.id.fitem_dtc:
                    MalfCode_Activity.showActivity(MainActivity.this);
                    break;
                case R.id.fitem_comptest:
                    ComponentTest_Adj_Activity.showActivity(MainActivity.this);
                    break;
                case R.id.fitem_freeze:
                    Freeze_Activity.showActivity(MainActivity.this);
                    break;
                case R.id.fitem_ecu:
                    ECU_Inf_Activity.showActivity(MainActivity.this);
                    break;
                case R.id.fitem_sys:
                    Show_SettingDialog();
                    break;
                default:
                    break;
            }
            // Cleared after every tap, including ids that match no case.
            ItemClickable = false;
        }
    };

    private void Show_SettingDialog() {
        final SysSetting_Dialog SSD_View = new SysSetting_Dialog(this);
        AlertDialog sDialog = new AlertDialog.Builder(this, R.style.SysSetting)
                .setView(SSD_View).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling is the only close path handled here. It stops the scan, reads
                        // the chosen device and releases the view before the result is used.
                        OE_Command_IO.instance().StopDeviceScan();
                        String ConfirmDevice_Inf = SSD_View.getConfirmDeviceInf();
                        SSD_View.Release();

                        // A null result leaves both the saved device and the current connection as
                        // they are.
                        if (ConfirmDevice_Inf != null) {
                            SharedPreferences sP_system = SharedPreferences_Manager.get_System_SharedPreferences(MainActivity.this);
                            sP_system.edit().putString(SharedPreferences_Manager.sKey_TargetDeviceInf, ConfirmDevice_Inf).apply();
                            if (OE_Command_IO.Ls_LinkStatus != OE_Command_IO.Ls_PortNoSupport)
                                OE_Command_IO.instance().StartPortConnect(ConfirmDevice_Inf, 200);
                        }

                        // Reopens the menu once the dialog is dismissed by cancel, whether or not
                        // a device was chosen.
                        ItemClickable = true;
                    }
                }).create();
        SSD_View.setAlertDialog(sDialog);
        sDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ItemClickable = true;
        // On each resume the connection store is re-bound to this screen's status text.
        Connect_InfStore.initial(this, findViewById(R.id.connectstatus_txv));
    }

    @Override
    public void onBackPressed() {
        long NowTime = (new Date()).getTime();
        // With presses at 10000 and 11500 ms the gap is 1500, not above 2000, so the app closes. A
        // second press at 13000 instead shows the toast again and starts a new window.
        if ((NowTime - BackPressedTime) > 2000) {
            Toast.makeText(this, "Please click again to exit", Toast.LENGTH_SHORT).show();
            BackPressedTime = NowTime;
        }
        else
            DO_APP_Close();
    }

    /**
     * Shutdown order: command I/O, clock, thread pool, status store, then finish and kill the
     * process.
     */
    private void DO_APP_Close() {
        // Command I/O is released only while the port is opened or ready.
        if (OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortOpened || OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortReady) {
            OE_Command_IO.instance().Release();
        }

        if (MonitorUpdate_Clock.instance() != null)
            MonitorUpdate_Clock.instance().Close();

        // shutdownNow interrupts running tasks, including the clock runnable.
        cacheExecutor.shutdownNow();
        cacheExecutor = null;

        Connect_InfStore.instance().Release();
        this.finish();
        // Killing the process means the static pool, now null, and the other singletons start
        // fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
