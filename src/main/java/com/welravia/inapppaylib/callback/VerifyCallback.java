package com.welravia.inapppaylib.callback;

import com.welravia.inapppaylib.bean.response.VerifyResponse;

/**
 * Receives the result of the verify code request.
 */
public interface VerifyCallback {

    /**
     * Answers the request that PayHelper.requestVerifyCode sends to /verify_code.
     */
    void onVerifySuccess(VerifyResponse response);

    void onVerifyFailure(VerifyResponse response);
}
