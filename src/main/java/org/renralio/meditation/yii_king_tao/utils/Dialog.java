/*
 * Builds and shows an AlertDialog in one call, and gives the caller no handle to dismiss it.
 */
package org.renralio.meditation.yii_king_tao.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Simple message dialogs.
 */
public class Dialog {

    /**
     * Shows a dialog with a title, a message and one OK button that calls the listener.
     */
    public static void alert(Activity activity, String title, String message,
                             DialogInterface.OnClickListener listener) {
        // The OK label comes from android.R.string.ok, so it follows the device language; a null
        // listener simply closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
