package com.welravia.inapppaylib;

import com.welravia.inapppaylib.callback.VerifyCallback;
import com.welravia.inapppaylib.bean.response.VerifyResponse;

/**
 * This class implements the VerifyCallback interface and passes the
 * verify result to the PayDialog.
 * 
 * 
 */
final class VerifyResultHandler implements VerifyCallback {

    // the PayDialog instance.
    private PayDialog dialog;

    /**
     * This constructor initialize the PayDialog object.
     * @param actDialog the PayDialog.
     */
    VerifyResultHandler(final PayDialog actDialog) {
        this.dialog = actDialog;
    }

    @Override
    public final void onVerifySuccess(VerifyResponse response) {
        // Both outcomes go to the same dialog method, with the flag telling success from failure.
        PayDialog.handleVerifyResult(dialog, response, true);
    }

    @Override
    public final void onVerifyFailure(VerifyResponse response) {
        PayDialog.handleVerifyResult(dialog, response, false);
    }
}
