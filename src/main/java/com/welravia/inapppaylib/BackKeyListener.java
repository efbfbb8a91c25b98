package com.welravia.inapppaylib;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * A listening to the Android system back key.
 * 
 */
final class BackKeyListener implements DialogInterface.OnKeyListener {

    /**
     * 
     * @param actDialog the PayDialog.
     */
    BackKeyListener(PayDialog actDialog) { }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consuming the back key keeps the pay dialog from being dismissed while a payment is in
        // progress.
        if (keyCode == KeyEvent.KEYCODE_BACK) {// cannot dismiss
            return true;
        }
        return false;
    }
}
