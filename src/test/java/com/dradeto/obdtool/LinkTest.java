/*
 * Starts the app linked to a classic or BLE StandInDongle and checks three things: the link
 * reaches Ls_PortReady, "Connected" is on screen, and the ECU's identity has been read into the
 * controller. The other tests take the link away in three ways: the dongle leaves range, a BLE
 * link drops while a write is pending, and a silent BLE dongle makes the connect time out, close
 * its GATT and be retried.
 */
package com.dradeto.obdtool;

import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import standin.AppHost;
import standin.StandInDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinkTest extends AppTestBase {

    private void assertReadyWithEcuInformation(StandInDongle dongle) {
        assertEquals(OE_Command_IO.Ls_PortReady, OE_Command_IO.Ls_LinkStatus);
        assertTrue(host.screen().contains("Connected"));
        EngVariableController.ECU_VerInf inf = EngVariableController.instance().getmECU_VerInf();
        // Each identity number is kept as a three-digit string with leading zeros, so 7 would read
        // "007"; the calibration date is kept as its plain number text.
        assertEquals(String.format("%03d", dongle.ecu.product), inf.OE_ProductID);
        assertEquals(String.format("%03d", dongle.ecu.maker), inf.OE_Manufacturer);
        assertEquals(String.format("%03d", dongle.ecu.vehicleType), inf.OE_VehicleType);
        assertEquals(String.format("%03d", dongle.ecu.ecuType), inf.OE_ECU_Type);
        assertEquals(String.format("%03d", dongle.ecu.mapVersion), inf.OE_MapVerID);
        assertEquals(String.valueOf(dongle.ecu.calDate), inf.OE_Calibration_Date);
    }

    @Test
    public void classicLinkGetsReadyStaysUpWhileIdleAndReconnectsWhenLost() {
        StandInDongle dongle = dongle(false, false);
        startLinked(dongle);
        assertReadyWithEcuInformation(dongle);

        host.run(8000); // longer than the flow's 6.5 s timeout: tester-present keeps the link up
        assertEquals(OE_Command_IO.Ls_PortReady, OE_Command_IO.Ls_LinkStatus);
        assertEquals(OE_Command_IO.fl_Idle, OE_Command_IO.getFlow_Status());

        StandInDongle.leaveRange();
        // With the dongle out of range, the app must notice the loss and report the port closed
        // within 10 s.
        waitFor(() -> OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortClosed, 10000);
        // A new StandInDongle with the same name and address comes into range while the app keeps
        // retrying, with no new launch.
        StandInDongle back = dongle(false, false);
        waitFor(AppTestBase::linkReady, 15000);
        host.run(8000);
        // Checked against the new dongle after a further 8 s of idling, so the restored link must
        // also stay up.
        assertReadyWithEcuInformation(back);
    }

    @Test
    public void bleLinkGetsReady() {
        StandInDongle dongle = dongle(true, false);
        startLinked(dongle);
        assertReadyWithEcuInformation(dongle);
    }

    @Test
    public void bleLinkLostIsRestored() {
        StandInDongle dongle = dongle(true, false);
        startLinked(dongle);
        dongle.dropLink();
        OE_Command_IO.instance().Tx_Write(new byte[]{(byte) 0x80, 0x10, (byte) 0xF1, 0x01, 0x3E, (byte) 0xC0}); // before the drop is handled
        // The drop must reach the screen as "Unconnected" within 3 s, and the link must then come
        // back by itself.
        waitFor(() -> host.screen().contains("Unconnected"), 3000);
        waitFor(AppTestBase::linkReady, 15000);
        assertReadyWithEcuInformation(dongle);
    }

    @Test
    public void bleConnectTimesOutWhenUnansweredThenTriesAgain() {
        StandInDongle dongle = dongle(true, false);
        dongle.silent = true;
        choose(dongle);
        host = new AppHost().launch();
        waitFor(() -> host.screen().contains("Connecting"), 5000);
        // Kept because a retry can open a new GATT, and the closed check needs this first one.
        BluetoothGatt unanswered = dongle.gatt;
        // Idling the main looper for 10 s lets the app's connect timeout run with no reply from
        // the dongle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(host.screen().contains("Unconnected"));
        assertTrue("the GATT is closed", shadowOf(unanswered).isClosed());
        assertEquals(OE_Command_IO.Ls_PortClosed, OE_Command_IO.Ls_LinkStatus);

        dongle.silent = false;
        waitFor(AppTestBase::linkReady, 15000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the timeout was cancelled
        assertReadyWithEcuInformation(dongle);
    }
}
