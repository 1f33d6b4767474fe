package com.dradeto.obdtool;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.syscontrol.MonitorUpdate_Clock;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends AppTestBase {

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void freezeFrameShowsTheFrameValuesAndItsCodes() {
        startLinked(dongle(false, false));
        host.tap(host.top().findViewById(R.id.fitem_freeze));
        View screen = host.top().getWindow().getDecorView();
        waitFor(() -> !text(screen, R.id.malfcode).isEmpty(), 4000);
        assertEquals("P0171 / P0301", text(screen, R.id.malfcode));
        assertEquals("P0171\nSystem too Lean (Bank 1)\nP0301\nCylinder 1 Misfire Detected\n", text(screen, R.id.description_txv));
        ListAdapter rows = ((ListView) screen.findViewById(R.id.freezedata_list)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            shown.add(row.get("paraname") + " " + row.get("value") + " " + row.get("unite"));
        }
        assertEquals(List.of("RPM 850.0  ", "T_Air_idx 31.0 degC", "TPS_index 4.0 count", "T_Eng 88.0 degC",
                "BLM 128.0 count", "CLC 5.12 percent", "SA 10.0 deg", "Engine_Run_Time 1260.0 sec."), shown);
    }

    @Test
    public void ecuInformationShowsWhatTheLinkReadEachInItsColour() {
        StandInDongle dongle = startDongle();
        host.tap(host.top().findViewById(R.id.fitem_ecu));
        int[] items = {R.id.infitem_0, R.id.infitem_1, R.id.infitem_2, R.id.infitem_3, R.id.infitem_4, R.id.infitem_5};
        String[] names = {"Product ID", "Manufacturer", "Vehicle Type", "ECU Type", "MAP Version", "Calibration Date"};
        String[] values = {"023", "005", "012", "002", "291", String.valueOf(dongle.ecu.calDate)};
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            View item = host.top().findViewById(items[i]);
            assertEquals(names[i], text(item, R.id.infitem_txv));
            assertEquals(values[i], text(item, R.id.infvalue_txv));
            int colour = ((ColorDrawable) item.findViewById(R.id.colorcube).getBackground()).getColor();
            assertFalse(colours.contains(colour));
            colours.add(colour);
        }
    }

    private StandInDongle startDongle() {
        StandInDongle dongle = dongle(false, false);
        startLinked(dongle);
        return dongle;
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesTheLinkClockAndPool() {
        startDongle();
        MainActivity home = (MainActivity) host.top();
        host.back();
        assertEquals("Please click again to exit", ShadowToast.getTextOfLatestToast());
        host.run(2100);
        ShadowToast.reset();
        host.back();
        assertEquals("Please click again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        host.back();
        assertTrue(home.isFinishing());
        assertNull(OE_Command_IO.instance());
        assertNull(MonitorUpdate_Clock.instance());
        assertNull(MainActivity.cacheExecutor);
        assertEquals(OE_Command_IO.fl_Close, OE_Command_IO.getFlow_Status());
    }
}
