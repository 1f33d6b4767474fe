package com.dradeto.obdtool;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dradeto.obdtool.communication.EngVariableController;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class TroubleCodesTest extends AppTestBase {

    /** Each row of the list as "code: description", or the title or N/A alone. */
    private List<String> rows() {
        ExpandableListView list = host.top().findViewById(R.id.expandablelist);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            String row = ((TextView) adapter.getGroupView(g, false, null, list).findViewById(R.id.texttitle)).getText().toString();
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                row += ": " + ((TextView) adapter.getChildView(g, c, false, null, list)).getText();
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void sectionsListTheCodesAndCleanErasesThem() throws InterruptedException {
        startLinked(dongle(false, false));
        host.tap(host.top().findViewById(R.id.fitem_dtc));
        waitFor(() -> rows().size() == 8, 5000);
        assertEquals(List.of("DTC Instant", "P0130: O2 Sensor Circuit Malfunction (Bank 1 Sensor 1)", "P1500: --",
                "DTC Pending", "P0443: Evaporative Emission Control System Purge Control Valve Circuit Malfunction",
                "DTC Stored", "P0171: System too Lean (Bank 1)", "P0301: Cylinder 1 Misfire Detected"), rows());

        TextView clean = host.top().findViewById(R.id.cleandtc_txv);
        host.run(1200);
        host.tap(clean);
        waitFor(() -> clean.getText().toString().equals("Cleaning..."), 3000);
        waitFor(() -> clean.getText().toString().equals("Clean DTC"), 3000);
        waitFor(() -> rows().size() == 6, 3000);
        assertEquals(List.of("DTC Instant", "N/A", "DTC Pending", "N/A", "DTC Stored", "N/A"), rows());

        // A reply comes in on the link's thread; the list that the view reads changes on the UI thread.
        Thread reply = new Thread(() -> EngVariableController.instance().setDTC_Instant(chars(0x58, 2, 0x01, 0x30, 0xE0, 0x01, 0x31, 0xE0)));
        reply.start();
        reply.join();
        assertEquals(6, rows().size());
        host.run(50);
        assertEquals(7, rows().size());
    }
}
