/*
 * Each test here starts the real app against a StandInDongle and must leave nothing behind for the
 * next one, because the app keeps its link status, flow status and controllers in static fields.
 * freshProcess turns the shadow Bluetooth adapter on and gives MainActivity a thread pool.
 * endProcess takes the dongle out of range, closes the command flow and the clock, and then clears
 * every singleton it names, so each test's launch builds them anew. startLinked, waitFor and
 * linkReady let a test launch the app and then step it until a condition holds.
 */
package com.dradeto.obdtool;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.dradeto.obdtool.communication.Connect_InfStore;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.syscontrol.MonitorUpdate_Clock;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.StandInDongle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as its start does, against the stand-in dongle, one fresh process per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;
    protected AppHost host;

    @Before
    public void freshProcess() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Created only when missing, so a pool left from an earlier run is reused; endProcess
        // shuts it down and nulls it.
        if (MainActivity.cacheExecutor == null) MainActivity.cacheExecutor = Executors.newCachedThreadPool();
    }

    @After
    public void endProcess() throws InterruptedException {
        StandInDongle.leaveRange();
        if (OE_Command_IO.instance() != null) OE_Command_IO.instance().Release();
        // Flow_Status is held at fl_Close through the clock's close and a 60 ms pause, and only
        // then reset to fl_Idle with no pending request.
        ReflectionHelpers.setStaticField(OE_Command_IO.class, "Flow_Status", OE_Command_IO.fl_Close);
        if (MonitorUpdate_Clock.instance() != null) MonitorUpdate_Clock.instance().Close();
        Thread.sleep(60);
        ReflectionHelpers.setStaticField(OE_Command_IO.class, "Flow_Status", OE_Command_IO.fl_Idle);
        ReflectionHelpers.setStaticField(OE_Command_IO.class, "Flow_ReqStatus", OE_Command_IO.fl_None);
        // Nulling _instance on each singleton makes the next test's initial calls build new
        // controllers instead of reusing this test's state.
        ReflectionHelpers.setStaticField(OE_Command_IO.class, "_instance", null);
        ReflectionHelpers.setStaticField(com.dralelix.BTPort_Controller.class, "_instance", null);
        ReflectionHelpers.setStaticField(EngVariableController.class, "_instance", null);
        ReflectionHelpers.setStaticField(Connect_InfStore.class, "_instance", null);
        OE_Command_IO.Ls_LinkStatus = OE_Command_IO.Ls_PortNoSupport;
        // shutdownNow interrupts tasks still on the pool, and the null lets freshProcess create a
        // new pool.
        if (MainActivity.cacheExecutor != null) MainActivity.cacheExecutor.shutdownNow();
        MainActivity.cacheExecutor = null;
    }

    protected StandInDongle dongle(boolean ble, boolean engineRunning) {
        // The ble flag picks both the name and the address, so a classic dongle and a BLE dongle
        // never share an address.
        return new StandInDongle(context, ble ? "OBD-BLE" : "OBD-II", ble ? "00:1D:A5:00:00:02" : "00:1D:A5:00:00:01", ble, engineRunning);
    }

    /** Saves the dongle as the device chosen earlier in Settings. */
    protected void choose(StandInDongle dongle) {
        // commit, not apply, so the choice is stored before the app is launched and reads it.
        SharedPreferences_Manager.get_System_SharedPreferences(context).edit()
                .putString(SharedPreferences_Manager.sKey_TargetDeviceInf, dongle.deviceInf()).commit();
    }

    /** The link is ready and no command flow is running. */
    protected static boolean linkReady() {
        return OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortReady
                && OE_Command_IO.getFlow_Status() == OE_Command_IO.fl_Idle;
    }

    /** Starts the app with the dongle as the device chosen earlier, until the link is ready. */
    protected AppHost startLinked(StandInDongle dongle) {
        choose(dongle);
        host = new AppHost().launch();
        waitFor(AppTestBase::linkReady, 10000);
        return host;
    }

    /**
     * Each int is cast to a char, which keeps its low 16 bits, so tests can write reply bytes such
     * as 0xE0 without casts.
     */
    protected static char[] chars(int... values) {
        char[] c = new char[values.length];
        for (int i = 0; i < values.length; i++) c[i] = (char) values[i];
        return c;
    }

    /**
     * The condition is checked before the deadline, so one that is already true returns at once;
     * otherwise the host is stepped 50 ms at a time until the condition holds or ms of wall time
     * pass. The failure message calls host.screen() on every pass, so host must be set before this
     * is used.
     */
    protected void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen: " + host.screen(), System.currentTimeMillis() < end);
            host.run(50);
        }
    }
}
