/*
 * Builds AlertDialogs from a view, titles, buttons and choice lists. Each method returns the
 * created dialog without showing it, so the caller must call show(). The two methods that take
 * button resources share createBuilder; the others use a plain builder.
 */
package com.dradeto.obdtool.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialogCreator {
    public static AlertDialog ShowDialog(Context context, View layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        return builder.create();
    }

    public static AlertDialog ShowDialog(Context context, String title, View layout, int btn1, DialogInterface.OnClickListener l, int btn2, DialogInterface.OnClickListener l2) {
        AlertDialog.Builder builder = createBuilder(context);
        // Only the two-button form skips a null title; the one-button form passes the title on as
        // given.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(layout);
        builder.setPositiveButton(btn1,l);
        builder.setNeutralButton(btn2,l2);
        return builder.create();
    }

    public static AlertDialog ShowDialog(Context context, String title, View layout, int btn1, DialogInterface.OnClickListener l) {
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(title);
        builder.setView(layout);
        builder.setPositiveButton(btn1,l);
        return builder.create();
    }

    private static AlertDialog.Builder createBuilder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setInverseBackgroundForced(true);
        return builder;
    }

    public static AlertDialog SingleChoiceWithRadioButton(Context context, int titleID, String[] items,DialogInterface.OnClickListener l){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(titleID);
        // Passing -1 means no item starts checked; the listener gets each tap's index, and the
        // dialog stays open until the listener closes it.
        mBuilder.setSingleChoiceItems(items, -1, l);
        return mBuilder.create();
    }

    public static AlertDialog SingleChoice(Context context, String title, String[] items,DialogInterface.OnClickListener l){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(title);
        mBuilder.setSingleChoiceItems(items, -1, l);
        return mBuilder.create();
    }
}
