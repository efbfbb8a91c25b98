package com.welravia.inapppaylib;

import android.view.View;

/**
 * The click listener of the PayDialog.
 * <li>when clicked, cancel the timer and dismiss the dialog.
 * 
 * 
 */
final class ResendClickListener implements View.OnClickListener {

	// the PayDialog.
    private PayDialog dialog;
    
    /**
     * This constructor initialize the PayDialog reference.
     * @param actDialog the PayDialog instance.
     */
    ResendClickListener(final PayDialog actDialog) {
    	this.dialog = actDialog;
    }

    @Override
    public final void onClick(View v) {
        // The timer may be null if no verify code was ever requested; cancelling it stops
        // countdown messages reaching a dismissed dialog.
        if (dialog.timer != null) {
            dialog.timer.cancel();
        }
        dialog.dismissDialog();
    }
}
