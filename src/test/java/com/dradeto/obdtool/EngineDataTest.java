/*
 * Opens the engine-data screen on a linked classic dongle with the engine running, lets it poll
 * for 2.5 s, and checks the first tile against the ECU's reply and the controller's RPM range. It
 * then leaves the screen and checks that polling has stopped. The flow must be idle, every value
 * the dongle last sent must be held by the controller, and the dongle's last-sent values must be
 * the same 1.5 s later.
 */
package com.dradeto.obdtool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.customer_ui.MonitorItem_VG;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import standin.StandInDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

public class EngineDataTest extends AppTestBase {

    @Test
    public void gridShowsTheEcuValuesWhileShownAndPollingStopsWhenLeft() {
        StandInDongle dongle = dongle(false, true);
        startLinked(dongle);
        host.tap(host.top().findViewById(R.id.fitem_engine));
        assertSame(EngineData_Activity.class, host.top().getClass());
        host.run(2500);

        GridView grid = host.top().findViewById(R.id.edatagridview);
        // There are 24 tiles, and tile 0 is matched to controller item 0, so the grid follows the
        // controller's item order.
        assertEquals(24, grid.getAdapter().getCount());
        View rpmTile = grid.getChildAt(0);
        EngVariableController.EngVarInf rpm = EngVariableController.instance().getServiceItemOnly().get(0);
        assertEquals("RPM", ((TextView) rpmTile.findViewById(R.id.pname_txv)).getText().toString());
        assertEquals("rpm", ((TextView) rpmTile.findViewById(R.id.unit_txv)).getText().toString());
        float shown = Float.parseFloat(((TextView) rpmTile.findViewById(R.id.value_txv)).getText().toString());
        assertEquals(820, shown, 61);
        float ratio = ReflectionHelpers.getField(rpmTile.findViewById(R.id.maskimage), "CurBarRatio");
        // The bar ratio is the shown value's place within the item's range: 0 at min and 1 at max.
        assertEquals((shown - rpm.min) / (rpm.max - rpm.min), ratio, 0.01);
        // Drawing the tile into a bitmap of its own size runs its drawing code with that ratio;
        // the test only needs this not to throw.
        rpmTile.draw(new Canvas(Bitmap.createBitmap(rpmTile.getWidth(), rpmTile.getHeight(), Bitmap.Config.ARGB_8888)));

        host.back();
        host.run(1500);
        assertEquals(OE_Command_IO.fl_Idle, OE_Command_IO.getFlow_Status());
        // Copied, so the comparison 1.5 s later can show whether the dongle's last-sent values
        // have changed since.
        Map<String, Float> last = new HashMap<>(dongle.ecu.lastSent);
        for (EngVariableController.EngVarInf v : EngVariableController.instance().getServiceItemOnly())
            if (last.containsKey(v.VName)) assertEquals(v.VName, last.get(v.VName), v.Value, 1e-4);
        assertEquals(1, EngVariableController.instance().getServiceItemOnly().get(19).Value, 0); // Malf8.Malf_On: codes are set
        assertEquals(1, EngVariableController.instance().getServiceItemOnly().get(22).Value, 0); // Fuel.BLM_En: bit 1
        host.run(1500);
        assertEquals(last, dongle.ecu.lastSent);
        assertNotEquals(0f, last.get("RPM"));
    }
}
