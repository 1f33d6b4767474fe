package com.dradeto.obdtool;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradeto.obdtool.communication.OE_Command_IO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;
import standin.StandInDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private String saved() {
        return SharedPreferences_Manager.get_System_SharedPreferences(context).getString(SharedPreferences_Manager.sKey_TargetDeviceInf, "");
    }

    /** Opens Settings, waits for the scan to list both dongles once each, and taps the BLE one. */
    private Dialog scanAndPick(StandInDongle classic, StandInDongle ble) {
        host.tap(host.top().findViewById(R.id.fitem_sys));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.device_listview);
        host.run(1600);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals(classic.deviceInf(), rows.getItem(0));
        assertEquals(ble.deviceInf(), rows.getItem(1));
        TextView chosen = dialog.findViewById(R.id.taragedevice_txv);
        assertEquals(classic.deviceInf(), chosen.getText().toString());
        shadowOf(list).performItemClick(1);
        assertEquals(ble.deviceInf(), chosen.getText().toString());
        return dialog;
    }

    @Test
    public void cancelKeepsTheLinkAndConfirmSavesAndConnectsTheChosenDevice() {
        StandInDongle classic = dongle(false, false);
        StandInDongle ble = dongle(true, false);
        startLinked(classic);

        host.tap(scanAndPick(classic, ble).findViewById(R.id.set_button_cancel));
        host.run(2000);
        assertEquals(classic.deviceInf(), saved());
        assertEquals(classic.deviceInf(), OE_Command_IO.instance().getCurDeviceInf());
        assertEquals(OE_Command_IO.Ls_PortReady, OE_Command_IO.Ls_LinkStatus);
        assertTrue(shadowOf(ble.device).getBluetoothGatts().isEmpty());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        host.tap(scanAndPick(classic, ble).findViewById(R.id.set_button_confirm));
        assertEquals(ble.deviceInf(), saved());
        waitFor(() -> !shadowOf(ble.device).getBluetoothGatts().isEmpty() && linkReady(), 10000);
        assertEquals(ble.deviceInf(), OE_Command_IO.instance().getCurDeviceInf());
        assertTrue(host.screen().contains("Connected"));
    }

    @Test
    public void scanListsTheDonglesAfterTheSavedDeviceWasNotFound() {
        StandInDongle classic = dongle(false, false);
        SharedPreferences_Manager.get_System_SharedPreferences(context).edit()
                .putString(SharedPreferences_Manager.sKey_TargetDeviceInf, "Old dongle\n00:1D:A5:00:00:09").commit();
        host = new AppHost().launch();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        waitFor(adapter::isDiscovering, 5000); // its type is unknown, so the connect looks for it
        waitFor(() -> !adapter.isDiscovering(), 5000);
        host.run(200);

        host.tap(host.top().findViewById(R.id.fitem_sys));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.device_listview);
        host.run(1600);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(classic.deviceInf(), list.getAdapter().getItem(0));
    }
}
