/*
 * Shows engine variables in a grid whose adapter is created at the first layout of the content
 * view, from EngVariableController's service items. A touch scroll arms ReqParking; once scrolling
 * goes idle, getParkingPosition picks a row to smooth-scroll to, so the grid settles on whole
 * rows. onDestroy releases the attached item views and the adapter.
 */
package com.dradeto.obdtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.dradeto.obdtool.adapter.EMinitor_GridViewAdapter;
import com.dradeto.obdtool.communication.Connect_InfStore;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;
import com.dradeto.obdtool.customer_ui.MonitorItem_VG;

import java.util.ArrayList;

/**
 * Live engine-data grid. Requesting engine data on start and idle on stop ties polling to this
 * screen being visible.
 */
public class EngineData_Activity extends Activity implements View.OnLayoutChangeListener {
    private View rootview;
    private GridView DataGridView;
    /**
     * Only the touch-scroll state sets this, so the snap's own smooth scroll does not trigger
     * another snap.
     */
    private boolean ReqParking = false;
    private int TagPosition = 0;
    private EMinitor_GridViewAdapter mEG_Adapter;

    public static void showActivity(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, EngineData_Activity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enginedata_layout);

        DataGridView = findViewById(R.id.edatagridview);
        rootview = findViewById(android.R.id.content);
        rootview.addOnLayoutChangeListener(this);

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
                            // Posted so the position is read after the grid has laid out its
                            // children at the final offset.
                            DataGridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    TagPosition = getParkingPosition();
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        Connect_InfStore.initial(this, findViewById(R.id.connectstatus_txv));
    }

    /**
     * Probes a point a third across and 5 px below the top of the first child to find the row
     * there. It moves down one row (numColumns positions) when that child is scrolled and less
     * than half its height remains visible, that is, when bottom % height is below half. Example
     * with 120 px rows: bottom 40 gives 40 < 60, so the next row is used; bottom 90 keeps the row.
     * Returns 0 with no children and -1 when no item is under the point.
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
        // Unregistered first so the adapter is built only at the first layout and not again on
        // later layouts.
        rootview.removeOnLayoutChangeListener(this);
        ArrayList<EngVariableController.EngVarInf> ServiceItem = EngVariableController.instance().getServiceItemOnly();
        mEG_Adapter = new EMinitor_GridViewAdapter(this, DataGridView, 5, ServiceItem);
        DataGridView.setAdapter(mEG_Adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Engine data is requested here without checking the link status.
        OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_Eng_Data1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        OE_Command_IO.instance().setFlow_ReqStatus(OE_Command_IO.fl_Idle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only children currently attached to the grid are released. DataGridView is nulled right
        // after this, so nothing later in this method may use it.
        int childCount = DataGridView.getChildCount();
        for (int loop = 0; loop < childCount; loop++) {
            View view = DataGridView.getChildAt(loop);
            if (view instanceof MonitorItem_VG)
                ((MonitorItem_VG) view).CUI_Release();
        }
        DataGridView = null;
        // mEG_Adapter is set in onLayoutChange, which may not have run yet.
        if (mEG_Adapter != null)
            mEG_Adapter.Release();
    }
}
