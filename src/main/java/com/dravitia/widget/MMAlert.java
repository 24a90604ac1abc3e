/*
 * Builds and shows a list dialog from the exit label plus the items, and returns it so the caller
 * can dismiss it; a tap reports the list position to alertDo, and cancelling by button or back key
 * reaches cancelListener.
 */
package com.dravitia.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An action sheet: the title, the exit button as choice 0, then the items as 1, 2, ..., and a
 * cancel button, which cancels the sheet as the back key does.
 */
public class MMAlert {

    public interface OnAlertSelectId {
        void onClick(int whichButton);
    }

    public static Dialog showAlert(Context context, String title, String[] items, String exit,
                                   final OnAlertSelectId alertDo, DialogInterface.OnCancelListener cancelListener) {
        // items may be null, and then the list holds only exit. For example, items {"A","B"} gives
        // {exit, "A", "B"}, and a tap on "B" reports 2.
        String[] choices = new String[1 + (items == null ? 0 : items.length)];
        choices[0] = exit;
        for (int i = 1; i < choices.length; i++) {
            choices[i] = items[i - 1];
        }
        Dialog sheet = new AlertDialog.Builder(context).setTitle(title)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDo.onClick(which);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel, not dismiss, so the cancel listener runs just as it does for the
                        // back key.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(cancelListener).create();
        sheet.show();
        return sheet;
    }
}
