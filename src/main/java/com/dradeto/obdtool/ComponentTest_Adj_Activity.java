/*
 * Runs actuator tests on the ECU from a grid of eight components. A tap maps the component's name
 * and current Status to a flow request on OE_Command_IO. The reply arrives through
 * OnComponentTest_CMDReturn, which maps the reply's mode byte back to a name and updates that
 * holder's Status on the UI thread. ComHolderList is the shared state: the adapter draws it, taps
 * read it, and replies and locks write it. The Injector, IGN Coil and Step Motor tests lock every
 * other item until a finishing or rejecting reply unlocks them and returns the flow to idle.
 */
package com.dradeto.obdtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.dradeto.obdtool.adapter.Component_GridViewAdapter;
import com.dradeto.obdtool.communication.Connect_InfStore;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.syscontrol.iCompenentTest_CMDListener;

import java.util.ArrayList;

public class ComponentTest_Adj_Activity extends Activity implements View.OnLayoutChangeListener, iCompenentTest_CMDListener {
    private View rootview;
    private GridView DataGridView;
    /**
     * Set only by a finger-driven scroll and consumed when scrolling goes idle, so only user
     * scrolls trigger the snap to a row; the snap's own smooth scroll never reports touch
     * scrolling and cannot re-arm it.
     */
    private boolean ReqParking = false;
    private int TagPosition = 0;
    private Component_GridViewAdapter mEG_Adapter;
    /**
     * Order here is the grid order, because a tapped position indexes this list directly; Name is
     * the key that both commands and replies are matched by.
     */
    private ArrayList<ComponentHolder> ComHolderList = new ArrayList<ComponentHolder>();

    public static void showActivity(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, ComponentTest_Adj_Activity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_componenttest_layout);

        DataGridView = findViewById(R.id.edatagridview);
        rootview = findViewById(android.R.id.content);
        // The adapter is not built here but in onLayoutChange, at the first layout of the content
        // view.
        rootview.addOnLayoutChangeListener(this);

        ComHolderList.add(new ComponentHolder("MIL", false, false));
        ComHolderList.add(new ComponentHolder("Tacho", false, false));
        ComHolderList.add(new ComponentHolder("Fuel Pump", false, false));
        ComHolderList.add(new ComponentHolder("Injector", false, false));
        ComHolderList.add(new ComponentHolder("IGN Coil", false, false));
        ComHolderList.add(new ComponentHolder("Step Motor", false, false));
        ComHolderList.add(new ComponentHolder("IAC PWM", false, false));
        ComHolderList.add(new ComponentHolder("Canister", false, false));

        DataGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (ReqParking) {
                            ReqParking = false;
                            // Posted so the snap position is read after the grid has placed its
                            // children at the final scroll offset.
                            DataGridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    TagPosition = getParkingPosition();
                                    // -1 means no item lies under the probe point, so the grid is
                                    // left where it stopped.
                                    if (TagPosition != -1)
                                        DataGridView.smoothScrollToPositionFromTop(TagPosition, 0, 400);
                                }
                            });
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        ReqParking = true;
                        break;
                }
            }
        });

        DataGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String TestItem = ComHolderList.get(position).Name;
                boolean Status = ComHolderList.get(position).Status;
                ComponentHolder CH = getComponentHolder(TestItem);
                if (CH == null)
                    return;
                // While an Injector, IGN Coil or Step Motor test runs, every other item is locked,
                // and taps on it are dropped here.
                if (CH.ItemLock)
                    return;
                // Status true means the component was last reported running, so the Off command is
                // chosen; for the three locking tests this gives -1, so a tap on a running test
                // sends nothing.
                int CMD = getCompenentTestCMD(TestItem, Status);
                // A command is sent only while the flow is idle. Otherwise the tap is ignored, but
                // it is still logged.
                if ((CMD != -1) && (OE_Command_IO.getFlow_Status() == OE_Command_IO.fl_Idle)) {
                    OE_Command_IO.instance().setFlow_ReqStatus(CMD);
                    //if needed, set Item to lock
                    if ((CMD == OE_Command_IO.fl_CT_Injector_Run) ||
                            (CMD == OE_Command_IO.fl_CT_Coil_Run) ||
                            (CMD == OE_Command_IO.fl_CT_StepMotor_Run))
                        Lock_TestItems(TestItem);
                }
                Log.i("onItemClick", "....." + TestItem);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Connect_InfStore.initial(this, findViewById(R.id.connectstatus_txv));
    }

    /**
     * Linear search by Name that returns the first match, or null when no holder has that name.
     */
    private ComponentHolder getComponentHolder(String ItemName) {
        ComponentHolder CH = null;
        for (ComponentHolder Aitem : ComHolderList) {
            if (Aitem.Name.equals(ItemName)) {
                CH = Aitem;
                break;
            }
        }
        return CH;
    }

    /**
     * Locks every holder except TestItem, so only the running test stays tappable, then redraws
     * the grid.
     */
    private void Lock_TestItems(String TestItem) {
        for (ComponentHolder Aitem : ComHolderList)
            Aitem.ItemLock = !Aitem.Name.equals(TestItem);
        mEG_Adapter.notifyDataSetChanged();
    }

    /**
     * Clears every lock without redrawing; the grid refresh comes afterwards, either from the
     * rejection runnable or from Change_ComponentStatus.
     */
    private void UnLock_TestItems() {
        for (ComponentHolder Aitem : ComHolderList)
            Aitem.ItemLock = false;
    }

    /**
     * Finds the row to snap to after a touch scroll. It takes the position under a point a third
     * across and 5 px down the first visible child, then moves one row further (numColumns
     * positions) when less than half of that row is still visible. Example with 200 px rows: top
     * -150 and bottom 50 give remain 50 < 100, so the next row is used; top -50 and bottom 150
     * give remain 150, so the row stays. Returns 0 with no children and -1 when no item is at the
     * point.
     */
    private int getParkingPosition() {
        int result = 0;
        View ItemView = DataGridView.getChildAt(0);
        if (ItemView == null)
            return 0;
        result = DataGridView.pointToPosition(ItemView.getWidth() / 3, 5);
        if (result != -1) { //found check
            int item_h = ItemView.getHeight();
            int top = ItemView.getTop();
            int remain = ItemView.getBottom() % item_h;
            if ((top != 0) && (remain < (item_h / 2))) {
                result += DataGridView.getNumColumns();
            }
        }
        return result;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removed first so the adapter is created only once, at the first layout; later layout
        // changes leave it alone.
        rootview.removeOnLayoutChangeListener(this);
        mEG_Adapter = new Component_GridViewAdapter(this, DataGridView, 5, ComHolderList);
        DataGridView.setAdapter(mEG_Adapter);
    }

    /**
     * Maps a component name and its current Status to a flow request. A stopped component gets Run
     * and a running one gets Off. The result is -1 for a running Injector, IGN Coil or Step Motor,
     * and for any unknown name.
     */
    private int getCompenentTestCMD(String ItemName, boolean Status) {
        int CMD = -1;
        switch (ItemName) {
            case "MIL":
                CMD = (Status) ? OE_Command_IO.fl_CT_MIL_Off : OE_Command_IO.fl_CT_MIL_Run;
                break;
            case "Tacho":
                CMD = (Status) ? OE_Command_IO.fl_CT_TACHO_Off : OE_Command_IO.fl_CT_TACHO_Run;
                break;
            case "Fuel Pump":
                CMD = (Status) ? OE_Command_IO.fl_CT_Pump_Off : OE_Command_IO.fl_CT_Pump_Run;
                break;
            case "Injector":
                CMD = (Status) ? -1 : OE_Command_IO.fl_CT_Injector_Run;
                break;
            case "IGN Coil":
                CMD = (Status) ? -1 : OE_Command_IO.fl_CT_Coil_Run;
                break;
            case "Step Motor":
                CMD = (Status) ? -1 : OE_Command_IO.fl_CT_StepMotor_Run;
                break;
            case "IAC PWM":
                CMD = (Status) ? OE_Command_IO.fl_CT_IACPWM_Off : OE_Command_IO.fl_CT_IACPWM_Run;
                break;
            case "Canister":
                CMD = (Status) ? OE_Command_IO.fl_CT_Canister_Off : OE_Command_IO.fl_CT_Canister_Run;
                break;
        }
        return CMD;
    }

    @Override
    public void OnComponentTest_CMDReturn(char[] CMDRES) {
        // 0x7F in the first byte means the request was rejected
        if (CMDRES[0] == 0x7F) {
            // Clears the locks so every item can be tapped again after a rejected test; the grid
            // is redrawn in the runnable below.
            UnLock_TestItems();
            // Puts the flow back to idle so new requests are accepted again.
            OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_Idle);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ComponentTest_Adj_Activity.this, "Test request was rejected", Toast.LENGTH_SHORT).show();
                    mEG_Adapter.notifyDataSetChanged();
                }
            });
            return;
        }

        String TestItemName = "";
        boolean Status = false;
        // Index 1 selects the component and index 2 gives its state, with 0x07 setting Status
        // true. Index 3 is an optional sub item that defaults to 0 when the reply has fewer than
        // four entries.
        int ResMode = CMDRES[1];
        char ItemType = CMDRES[2];
        char TestSubItem = (CMDRES.length >= 4) ? CMDRES[3] : 0;

        // A mode not listed leaves TestItemName empty, so the reply changes nothing on screen.
        switch (ResMode) {
            case 0x10:
                TestItemName = "MIL";
                Status = (ItemType == 0x07);
                break;
            case 0x1A:
                TestItemName = "Tacho";
                Status = (ItemType == 0x07);
                break;
            case 0x12:
                TestItemName = "Fuel Pump";
                Status = (ItemType == 0x07);
                break;
            case 0x21:
            case 0x22:
            case 0x38:
                if (ResMode == 0x21)
                    TestItemName = "Injector";
                else if (ResMode == 0x22)
                    TestItemName = "IGN Coil";
                else if (ResMode == 0x38)
                    TestItemName = "Step Motor";
                // For the locking tests, 0x07 marks the test running. 0x01 with sub item 0 ends
                // it: all items are unlocked, the flow returns to idle, and the item is shown
                // stopped because Status is still false. Any other reply clears the name, which
                // leaves the grid unchanged. Example: mode 0x21 and type 0x01 with only three
                // entries gives sub item 0, so the Injector test ends.
                if (ItemType == 0x07)
                    Status = true;
                else if ((ItemType == 0x01)
                        && (TestSubItem == 0)) {
                    UnLock_TestItems();
                    OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_Idle);
                } else
                    TestItemName = "";
                break;
            case 0x39:
                TestItemName = "IAC PWM";
                Status = (ItemType == 0x07);
                break;
            case 0x11:
                TestItemName = "Canister";
                Status = (ItemType == 0x07);
                break;
        }
        if (!TestItemName.equals("")) {
            // Copied into locals that are never reassigned, because the anonymous Runnable can
            // capture only effectively final variables and TestItemName is assigned more than
            // once.
            String Cname = TestItemName;
            boolean CStatus = Status;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Change_ComponentStatus(Cname, CStatus);
                }
            });
        }
    }

    /**
     * Sets Status on the first holder with that name and redraws the grid; an unknown name changes
     * nothing. It runs on the UI thread, where the adapter reads ComHolderList.
     */
    private void Change_ComponentStatus(String ComName, boolean Status) {
        for (ComponentHolder CH : ComHolderList)
            if (CH.Name.equals(ComName)) {
                CH.Status = Status;
                mEG_Adapter.notifyDataSetChanged();
                break;
            }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity for test replies while it is started; onStop sets the callback
        // back to null.
        OE_Command_IO.instance().setCompenentTest_CMDReturn(this);
        // Idle is requested only while the port is ready.
        if (OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortReady)
            OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_Idle);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the DTC listener and the component-test listener registered in onStart.
        EngVariableController.instance().setDTC_UpdateListener(null);
        OE_Command_IO.instance().setCompenentTest_CMDReturn(null);
        if (OE_Command_IO.Ls_LinkStatus == OE_Command_IO.Ls_PortReady)
            OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_Idle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mEG_Adapter is set only at the first layout, which may not have happened yet.
        if (mEG_Adapter != null)
            mEG_Adapter.Release();
    }

    /**
     * Per-component state shown by the grid. Name is the lookup key, Status is the last reported
     * running state, and ItemLock blocks taps while another locking test runs. The class is
     * non-static, so each holder keeps a reference to the activity.
     */
    public class ComponentHolder {
        public String Name;
        public boolean Status;
        public boolean ItemLock;

        public ComponentHolder(String name, boolean status, boolean lock) {
            Name = name;
            Status = status;
            ItemLock = lock;
        }
    }
}
