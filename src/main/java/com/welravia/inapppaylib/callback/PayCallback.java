package com.welravia.inapppaylib.callback;

import com.welravia.inapppaylib.bean.response.PayResponse;

/**
 * Receives the result of the pay request.
 */
public interface PayCallback {

    /**
     * submitVerifyCode stores the callback, so only the latest submitter hears.
     */
    void onPaySuccess(PayResponse result);

    void onPayFailure(PayResponse result);
}
