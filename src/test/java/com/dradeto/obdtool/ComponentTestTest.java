/*
 * Drives the component-test screen through a linked classic dongle and reads each output's state
 * from the background colour of its tile: blue for off, red for on and grey for locked. The first
 * test switches the MIL on and off and then runs a timed injector test. The second sends a request
 * with the engine running and expects it to be rejected.
 */
package com.dradeto.obdtool;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class ComponentTestTest extends AppTestBase {
    /**
     * Grid rows of the outputs used; the grid's children are taken to be in row order, starting at
     * row 0.
     */
    private static final int MIL = 0, INJECTOR = 3, CANISTER = 7;
    private GridView grid;

    /**
     * The 300 ms run lets the screen open before its grid is looked up.
     */
    private void open(boolean engineRunning) {
        startLinked(dongle(false, engineRunning));
        host.tap(host.top().findViewById(R.id.fitem_comptest));
        host.run(300);
        grid = host.top().findViewById(R.id.edatagridview);
    }

    private void tap(int row) {
        grid.performItemClick(grid.getChildAt(row), row, 0);
        host.run(50);
    }

    private int color(int row) {
        return ((ColorDrawable) grid.getChildAt(row).findViewById(R.id.testitem_txv).getBackground()).getColor();
    }

    private boolean actionShown(int row) {
        return grid.getChildAt(row).findViewById(R.id.action_txv).getVisibility() == View.VISIBLE;
    }

    @Test
    public void outputsSwitchAsTheEcuConfirmsAndTimedTestsLockTheOthersUntilTheyEnd() {
        open(false);
        int red = context.getColor(R.color.Material_Red_800), blue = context.getColor(R.color.Material_Blue_700),
                grey = context.getColor(R.color.Material_Blue_Gray_600);
        assertEquals(blue, color(MIL));
        tap(MIL);
        waitFor(() -> color(MIL) == red, 3000);
        assertEquals(true, actionShown(MIL));
        host.run(300);
        tap(MIL);
        waitFor(() -> color(MIL) == blue, 3000);
        assertEquals(false, actionShown(MIL));

        host.run(300);
        tap(INJECTOR);
        // Checked right after the tap, before any reply arrives: a timed test greys the other
        // outputs at once.
        assertEquals(grey, color(CANISTER));
        waitFor(() -> color(INJECTOR) == red, 3000);
        // The injector goes back to blue by itself within 5 s, and only then are the other outputs
        // blue again.
        waitFor(() -> color(INJECTOR) == blue, 5000);
        assertEquals(blue, color(CANISTER));
        assertEquals(blue, color(MIL));
    }

    @Test
    public void withTheEngineRunningARequestIsRejectedAndNothingStaysLocked() {
        open(true);
        tap(INJECTOR);
        // The lock shows before the rejection arrives, and the loop below checks that all eight
        // rows are released afterwards.
        assertEquals(context.getColor(R.color.Material_Blue_Gray_600), color(MIL));
        waitFor(() -> "Test request was rejected".equals(ShadowToast.getTextOfLatestToast()), 3000);
        host.run(100);
        for (int row = 0; row < 8; row++) assertEquals(context.getColor(R.color.Material_Blue_700), color(row));
    }
}
