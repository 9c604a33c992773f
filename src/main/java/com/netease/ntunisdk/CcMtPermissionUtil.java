/*
 * Shows a custom dialog that explains the microphone request before the system prompt appears, and
 * routes the result to one of two listeners. Both listeners must be non-null, because each button
 * path calls one of them.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.netease.ntunisdk.modules.permission.R;

/**
 * Tells the player why recording with sound needs the microphone before the system asks: the
 * permission kit's dialog, whose continue button runs positive and whose cancel button (or
 * dismissing) runs negative.
 */
public class CcMtPermissionUtil {
    private static final String TIP = "Recording the game with sound needs the microphone: allow it on the next screen.";

    public static void showDialog(Activity activity, final DialogInterface.OnClickListener positive,
                                  final DialogInterface.OnClickListener negative) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.netease_permissionkit_sdk__dialog_ui);
        ((TextView) dialog.findViewById(R.id.netease_permissionkit_sdk__content)).setText(TIP);
        dialog.findViewById(R.id.netease_permissionkit_sdk__dialog_ui_btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before positive runs, and dismiss does not fire the
                // cancel listener, so continuing never also triggers negative.
                dialog.dismiss();
                positive.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        dialog.findViewById(R.id.netease_permissionkit_sdk__dialog_ui_btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so this button, the back key and touching outside
                // all end in the one onCancel path and run negative exactly once.
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                negative.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        dialog.show();
    }
}
