/*
 * Exercises the home screen, first with no device chosen and then with Bluetooth off. The first
 * test checks the press tint of a tile and that each function tile opens its screen once, even
 * when a second tile is tapped straight after. It also checks that Back returns to the same home
 * activity and that the settings dialog can be cancelled. The second test records each distinct
 * status text while the app asks for Bluetooth, turns it on and connects.
 */
package com.dradeto.obdtool;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    private int labelColor(View tile) {
        return ((ColorDrawable) tile.findViewById(R.id.fitem_txv).getBackground()).getColor();
    }

    private void touch(View tile, int action) {
        // A single event at point (1, 1) inside the tile, stamped with the current time, so
        // ACTION_DOWN and ACTION_UP can be sent separately and the tint read between them.
        tile.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void tilesOpenTheirScreensOnceUntilHomeComesBack() {
        host = new AppHost().launch();
        waitFor(() -> host.top() instanceof MainActivity, 5000);
        MainActivity home = (MainActivity) host.top();
        View engine = home.findViewById(R.id.fitem_engine);
        touch(engine, MotionEvent.ACTION_DOWN);
        assertEquals(home.getColor(R.color.Material_Blue_300), labelColor(engine));
        touch(engine, MotionEvent.ACTION_UP);
        // Releasing the touch clears the tint back to transparent.
        assertEquals(Color.TRANSPARENT, labelColor(engine));

        int[] tiles = {R.id.fitem_engine, R.id.fitem_dtc, R.id.fitem_comptest, R.id.fitem_freeze, R.id.fitem_ecu};
        Class<?>[] screens = {EngineData_Activity.class, MalfCode_Activity.class, ComponentTest_Adj_Activity.class,
                Freeze_Activity.class, ECU_Inf_Activity.class};
        for (int i = 0; i < tiles.length; i++) {
            host.tap(home.findViewById(tiles[i]));
            // Sent straight to the DTC tile with no run in between. After 300 ms the top screen
            // must still be the one the first tap opened, and one Back must reach home, so the
            // second tap opened nothing. For i == 1 both taps hit the same tile, and the single
            // Back still shows that only one screen opened.
            home.findViewById(R.id.fitem_dtc).performClick(); // a second tap before the screen is back
            host.run(300);
            assertSame(screens[i], host.top().getClass());
            host.back();
            host.run(100);
            // assertSame checks that the same home instance comes back, not a new one.
            assertSame(home, host.top());
        }
        host.tap(home.findViewById(R.id.fitem_sys));
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        assertNotNull(settings.findViewById(R.id.set_button_confirm));
        host.tap(settings.findViewById(R.id.set_button_cancel));
        // After Cancel the tiles still work: the ECU tile opens its screen.
        host.tap(home.findViewById(R.id.fitem_ecu));
        assertSame(ECU_Inf_Activity.class, host.top().getClass());
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnThenConnects() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        choose(dongle(false, false));
        host = new AppHost().launch();
        waitFor(() -> host.top() instanceof MainActivity, 5000);
        TextView line = host.top().findViewById(R.id.connectstatus_txv);
        // The list starts with the text shown before the watcher is added.
        List<String> status = new ArrayList<>(List.of(line.getText().toString()));
        line.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // A text is added only when it differs from the last one recorded, so setting the
                // same status again counts once.
                if (!status.get(status.size() - 1).equals(s.toString())) status.add(s.toString());
            }
        });
        waitFor(() -> status.contains("Connected"), 8000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The order must be exact: nothing else appears between "Unconnected", "Connecting" and
        // "Connected".
        assertEquals(List.of("Unconnected", "Connecting", "Connected"), status);
    }
}
