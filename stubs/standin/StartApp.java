/*
 * STAND-IN: the start command. It launches the app under Robolectric from Opening_Activity with
 * the stand-in dongle in range and prints what the screen shows as the app goes on. Settings
 * (system properties): obd.device=saved makes the stand-in the device chosen earlier in Settings;
 * obd.ble=true makes it a BLE dongle; obd.engine=running starts its engine; obd.silent=N keeps a
 * BLE dongle from answering a connect for the first N seconds; obd.refuse=A,B refuses the
 * permissions android.permission.A and B at the prompt; obd.seconds=N runs that long (default
 * 20). Run it as the README says; it is not one of the tests.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.dradeto.obdtool.SharedPreferences_Manager;
import com.dradeto.obdtool.communication.OE_Command_IO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInDongle dongle = new StandInDongle(context, "OBD-II", "00:1D:A5:00:00:01",
                Boolean.getBoolean("obd.ble"), "running".equals(System.getProperty("obd.engine")));
        System.out.println("stand-in in range: " + dongle.name + " " + dongle.address + (dongle.ble ? " (BLE)" : " (classic)")
                + (dongle.ecu.engineRunning ? ", engine running" : ", engine off"));
        if ("saved".equals(System.getProperty("obd.device")))
            SharedPreferences_Manager.get_System_SharedPreferences(context).edit()
                    .putString(SharedPreferences_Manager.sKey_TargetDeviceInf, dongle.deviceInf()).commit();
        AppHost host = new AppHost();
        for (String permission : System.getProperty("obd.refuse", "").split(","))
            if (!permission.isEmpty()) host.refused.add("android.permission." + permission);
        host.launch();
        String shown = "";
        long begin = System.currentTimeMillis();
        long silentUntil = begin + 1000L * Integer.getInteger("obd.silent", 0);
        long end = begin + 1000L * Integer.getInteger("obd.seconds", 20);
        while (System.currentTimeMillis() < end) {
            dongle.silent = System.currentTimeMillis() < silentUntil;
            host.run(10);
            List<String> screen = host.screen();
            String now = (host.top() == null ? "-" : host.top().getClass().getSimpleName()) + ": " + String.join(" | ", screen)
                    + "   (link status " + OE_Command_IO.Ls_LinkStatus + ")";
            if (!now.equals(shown))
                System.out.printf("[screen %4.1f s] %s%n", (System.currentTimeMillis() - begin) / 1000.0, now.replace('\n', ' '));
            shown = now;
        }
        StandInDongle.leaveRange();
    }
}
