/*
 * Feeds replies and frames straight into the controllers and screens, with no dongle link, and
 * checks how each is turned into codes, values, colours or status text. The first test decodes the
 * three kinds of fault-code reply and a freeze frame. The second reads bit items out of their byte
 * variable, the third drives the component-test screen with replies, and the fourth walks the
 * connection status line through port actions.
 */
package com.dradeto.obdtool;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.dradeto.obdtool.communication.Connect_InfStore;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dralelix.PA_Action;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTestBase {

    @Test
    public void dtcRepliesAndTheFreezeFrameDecode() {
        EngVariableController ec = EngVariableController.initial(context);
        // Stored and instant replies carry a count after their first byte, then each code as two
        // bytes followed by a status byte; for example 0x01 0x71 reads as "P0171".
        ec.setDTC_Stored(chars(0x58, 3, 0x01, 0x71, 0xE0, 0x03, 0x01, 0xE0, 0x0A, 0x80, 0xE0, 0x01, 0x18)); // last code lacks its status
        // The pending reply has no count and no status bytes: codes follow in pairs straight after
        // the first byte.
        ec.setDTC_Pending(chars(0x47, 0x04, 0x43, 0x00, 0x00, 0x2A, 0x00)); // 0000 is no code
        ec.setDTC_Instant(chars(0x58, 2, 0x01, 0x30, 0xE0, 0x01, 0x1B, 0xE0));
        assertArrayEquals(new String[]{"P0171", "P0301", "P0A80"}, ec.get_DTC_Stored()); // hex digits as they are
        assertArrayEquals(new String[]{"P0443", "P2A00"}, ec.get_DTC_Pending());
        assertArrayEquals(new String[]{"P0130", "P011B"}, ec.get_DTC_Instant());

        // Eight rows, each an id followed by a raw value; both are split into high and low bytes
        // below, so the row 0x000C with 42500 becomes 00 0C A6 04.
        int[] rows = {0x000C, 42500, 0x000F, 59, 0x0011, 4, 0x0005, 116, 0x0C0D, 128, 0x0F11, 513, 0x000E, 138, 0x0099, 7};
        char[] frame = new char[39];
        frame[0] = 0x52; frame[1] = 2;
        for (int i = 0; i < rows.length; i++) { frame[2 + 2 * i] = (char) (rows[i] >> 8); frame[3 + 2 * i] = (char) (rows[i] & 0xFF); }
        // Two codes follow the rows: 01 71 and 0C 00, which read as P0171 and P0C00.
        frame[35] = 0x01; frame[36] = 0x71; frame[37] = 0x0C; frame[38] = 0x00;
        ec.setFreezeData(frame);
        // Values come back in row order, scaled for each id: the raw 42500 of the first row gives
        // 850.
        assertEquals(List.of(850f, 31f, 4f, 88f, 128f, 5.12f, 10f, 0f), ec.get_Freeze_EngVar()); // unknown id: 0
        assertArrayEquals(new String[]{"P0171", "P0C00"}, ec.get_Freeze_DTC());
    }

    @Test
    public void bitItemsAreTakenFromTheirByteVariable() {
        EngVariableController ec = EngVariableController.initial(context);
        // Group2: NBO2_Volt, NBO2B_Volt, 2 x FuelPW (2 bytes), ISC_Air_Flow (2), Volt_Batt_indx, P_Atm,
        // Malf8, Miss_CRK_Cnt (2), Fuel, Eng_Run_Timer (2); the Bit items take no bytes.
        ec.new ValueAnalyzeRunning(chars(0x62, 0xFF, 0x01, 100, 100, 0x01, 0x2C, 0x01, 0x2C, 0x00, 0x64, 140, 101,
                0x01, 0x00, 0x05, 0x02, 0x01, 0x00), 1).run();
        List<String> values = new ArrayList<>();
        // Only the bit items, named "Byte.Bit", and the two byte variables around them are
        // collected, in the controller's item order.
        for (EngVariableController.EngVarInf v : ec.getServiceItemOnly())
            if (v.VName.contains(".") || v.VName.equals("Volt_Batt_indx") || v.VName.equals("Eng_Run_Timer"))
                values.add(v.VName + "=" + v.Value);
        // Reading the bytes above: Volt_Batt_indx 140 shows as 14.0, Malf8 0x01 sets Malf_On, Fuel
        // 0x02 clears CLC_En and sets BLM_En, and Eng_Run_Timer 0x01 0x00 reads high byte first as
        // 256.
        assertEquals(List.of("Volt_Batt_indx=14.0", "Malf8.Malf_On=1.0", "Fuel.CLC_En=0.0", "Fuel.BLM_En=1.0",
                "Eng_Run_Timer=256.0"), values);
    }

    @Test
    public void componentTestRepliesSwitchLockAndUnlock() {
        EngVariableController.initial(context);
        OE_Command_IO.initial(context);
        ComponentTest_Adj_Activity screen = Robolectric.buildActivity(ComponentTest_Adj_Activity.class).setup().get();
        // Idled once so the grid has laid out its eight tiles before their colours are read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = screen.findViewById(R.id.edatagridview);
        int red = context.getColor(R.color.Material_Red_800), blue = context.getColor(R.color.Material_Blue_700),
                grey = context.getColor(R.color.Material_Blue_Gray_600);
        // Each call hands one reply to the screen as the ECU would, runs the main looper, and
        // returns the background colours of all eight tiles.
        java.util.function.Function<int[], int[]> colours = r -> {
            screen.OnComponentTest_CMDReturn(chars(r));
            shadowOf(Looper.getMainLooper()).idle();
            int[] c = new int[8];
            for (int i = 0; i < 8; i++)
                c[i] = ((ColorDrawable) grid.getChildAt(i).findViewById(R.id.testitem_txv).getBackground()).getColor();
            return c;
        };
        // With the same first two bytes, a third byte of 0x07 turns the MIL tile red and 0x00
        // turns it back to blue.
        assertEquals(red, colours.apply(new int[]{0x70, 0x10, 0x07})[0]);           // MIL on
        assertEquals(blue, colours.apply(new int[]{0x70, 0x10, 0x00})[0]);          // MIL off
        grid.performItemClick(grid.getChildAt(3), 3, 0);                             // Injector: locks the others
        assertEquals(red, colours.apply(new int[]{0x70, 0x21, 0x07})[3]);
        int[] running = colours.apply(new int[]{0x70, 0x21, 0x01, 0x01});           // still running
        assertEquals(red, running[3]);
        assertEquals(grey, running[0]);
        int[] ended = colours.apply(new int[]{0x70, 0x21, 0x01, 0x00});
        assertArrayEquals(new int[]{blue, blue, blue, blue, blue, blue, blue, blue}, ended);
        grid.performItemClick(grid.getChildAt(4), 4, 0);                             // IGN Coil, refused
        // A reply starting with 0x7F leaves every colour as it was after the injector test and
        // shows the rejection toast.
        assertArrayEquals(ended, colours.apply(new int[]{0x7F, 0x30, 0x22}));
        assertEquals("Test request was rejected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusTextsFollowThePortActions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView line = new TextView(activity);
        Connect_InfStore store = Connect_InfStore.initial(activity, line);
        // The actions are applied in turn, and the line's text is recorded after each one,
        // following the initial text.
        int[] actions = {PA_Action.pa_PortConnecting, PA_Action.pa_PortOpened, PA_Action.pa_PortReconnectWaiting,
                PA_Action.pa_RequestDeviceScan, PA_Action.pa_Connect_Failed, PA_Action.pa_PortOpened,
                PA_Action.pa_Connect_TimeOut, PA_Action.pa_PortOpened, PA_Action.pa_RequestEnBluetooth,
                PA_Action.pa_PortClosed};
        List<String> shown = new ArrayList<>(List.of(line.getText().toString()));
        for (int action : actions) {
            store.setPA_Status(action);
            shown.add(line.getText().toString());
        }
        // Reconnect-waiting and a scan request leave "Connected" as it is, while a failed or
        // timed-out connect, a request to enable Bluetooth and a closed port all show
        // "Unconnected".
        assertEquals(List.of("Unconnected", "Connecting", "Connected", "Connected", "Connected", "Unconnected",
                "Connected", "Unconnected", "Connected", "Unconnected", "Unconnected"), shown);
    }
}
