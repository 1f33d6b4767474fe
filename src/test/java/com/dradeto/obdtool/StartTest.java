package com.dradeto.obdtool;

import android.Manifest;
import android.content.pm.PackageManager;

import com.dradeto.obdtool.communication.EngVariableController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void splashAsksUntilGrantedThenLoadsTableAndOpensHome() {
        host = new AppHost();
        host.refusals = 1;
        host.launch();
        host.run(300);
        assertTrue(host.top() instanceof Opening_Activity);
        waitFor(() -> host.top() instanceof MainActivity, 5000);
        assertEquals("refused once, asked again, then granted", -1, host.refusals);
        assertTrue(host.screen().containsAll(List.of("Unconnected", "Engine Data", "DTC", "Component Test",
                "Freeze Frame", "ECU Info", "Settings")));

        List<String> units = new ArrayList<>();
        for (EngVariableController.EngVarInf v : EngVariableController.instance().getServiceItemOnly()) {
            assertFalse(v.VName, v.unit.isEmpty());
            units.add(v.VName + " " + v.unit);
        }
        assertEquals(24, units.size());
        assertEquals("RPM rpm", units.get(0));
        assertTrue(units.contains("T_Eng degC"));
        assertTrue(units.contains("Fuel.BLM_En on/off"));
    }

    @Test
    public void splashOpensHomeWhenOnlyStorageIsRefused() {
        host = new AppHost();
        host.refused.addAll(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE));
        host.launch();
        waitFor(() -> host.top() instanceof MainActivity, 5000);
    }

    @Test
    public void splashAsksForThePermissionsStillMissing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host = new AppHost();
        host.launch();
        waitFor(() -> host.top() instanceof MainActivity, 5000);
        assertEquals(PackageManager.PERMISSION_GRANTED, context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
