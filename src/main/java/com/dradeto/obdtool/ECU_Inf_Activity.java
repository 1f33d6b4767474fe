/*
 * Shows six fixed ECU information rows, each made of a colour cube, a label and a bordered value,
 * filled once in onCreate from EngVariableController's version record. Items_ID, Items_Txt and
 * Items_Color are parallel arrays: the loop index picks the row view, its label and its colour,
 * and the switch picks the matching record field. All four must stay in the same order, and the
 * arrays must be at least as long as Items_ID.
 */
package com.dradeto.obdtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradeto.obdtool.communication.Connect_InfStore;
import com.dradeto.obdtool.communication.EngVariableController;

public class ECU_Inf_Activity extends Activity {

    private int[] Items_ID = new int[]{ //Item ID
            R.id.infitem_0,
            R.id.infitem_1,
            R.id.infitem_2,
            R.id.infitem_3,
            R.id.infitem_4,
            R.id.infitem_5
    };
    private String[] Items_Txt = new String[]{ //Item Description
            "Product ID",
            "Manufacturer",
            "Vehicle Type",
            "ECU Type",
            "MAP Version",
            "Calibration Date"
    };

    private int[] Items_Color = new int[]{  //Item color
            0xFFF33920,
            0xFFF16822,
            0xFFF8981F,
            0xFFFDCD05,
            0xFF6FCCDE,
            0xFF079A9A
    };

    public static void showActivity(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, ECU_Inf_Activity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecuinf_layout);

        EngVariableController.ECU_VerInf ECU_Inf = EngVariableController.instance().getmECU_VerInf();

        for (int loop = 0; loop < Items_ID.length; loop++) {
            View InfItem = findViewById(Items_ID[loop]);
            InfItem.findViewById(R.id.colorcube).setBackgroundColor(Items_Color[loop]);
            TextView infitem = InfItem.findViewById(R.id.infitem_txv);
            infitem.setText(Items_Txt[loop]);
            infitem.setBackgroundColor(Items_Color[loop]);
            TextView infvalue = InfItem.findViewById(R.id.infvalue_txv);
            infvalue.setBackground(getBorders(0xFFECEFF1, Items_Color[loop], 0, 2, 2, 2));
            // Without a version record the value views keep their layout text, and nothing in this
            // class fills them later.
            if (ECU_Inf != null) {
                String value = "";
                switch (loop) {
                    case 0:
                        value = ECU_Inf.OE_ProductID;
                        break;
                    case 1:
                        value = ECU_Inf.OE_Manufacturer;
                        break;
                    case 2:
                        value = ECU_Inf.OE_VehicleType;
                        break;
                    case 3:
                        value = ECU_Inf.OE_ECU_Type;
                        break;
                    case 4:
                        value = ECU_Inf.OE_MapVerID;
                        break;
                    case 5:
                        value = ECU_Inf.OE_Calibration_Date;
                        break;
                }
                infvalue.setText(value);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Connect_InfStore.initial(this, findViewById(R.id.connectstatus_txv));
    }

    /**
     * Builds two layers: layer 0 fills with the border colour, and layer 1 fills with the
     * background colour, inset by the border widths in pixels. The border therefore shows only
     * along the inset edges. With 0, 2, 2, 2, the value gets 2 px borders on the left, right and
     * bottom and none on top.
     */
    private LayerDrawable getBorders(int bg_color, int br_color, int br_top, int br_left, int br_right, int br_bottom) {
        // border color underneath, fill color inset on top of it
        Drawable[] DA = new Drawable[]{new ColorDrawable(br_color), new ColorDrawable(bg_color)};
        LayerDrawable la = new LayerDrawable(DA);

        // setLayerInset takes left, top, right, bottom in that order, which is why br_left comes
        // before br_top here.
        la.setLayerInset(1, br_left, br_top, br_right, br_bottom);
        return la;
    }
}
