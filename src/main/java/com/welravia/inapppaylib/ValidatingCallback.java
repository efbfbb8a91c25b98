package com.welravia.inapppaylib;

import android.util.Log;

import com.lib.http.client.HttpResponse;
import com.lib.http.client.callback.HttpCallback;
import com.welravia.inapppaylib.bean.Constants;
import com.welravia.inapppaylib.bean.response.IValidatableResponse;
import com.welravia.inapppaylib.util.ResourceUtil;
import com.google.gson.Gson;

/**
 * It implements HttpCallback, that can handler the response of the application
 * payment validate request. If the response is success and the dialog is
 * active, it shows the pay dialog, otherwise it passes the result to the
 * PayHelper.
 * 
 * 
 */
final class ValidatingCallback extends HttpCallback {

    // the PayHelper object.
    private PayHelper helper;

    /**
     * This constructor initialize the PayHelper object.
     * @param actHelper the PayHelper.
     */
    ValidatingCallback(final PayHelper actHelper) {
        this.helper = actHelper;
    }

    @Override
    public final void onFailure(String strMsg) {
        // The progress is dismissed first on every path so it never stays on screen after the
        // request ends.
        helper.dialog.dismissProgress();
        IValidatableResponse response = new IValidatableResponse();
        // With no network the code is -1, otherwise -3, so callers can tell a connectivity loss
        // from another request failure.
        if (!ResourceUtil.isNetworkAvailable(helper.context)) {//网络问题
            response.setRes_code(-1);
            response.setRes_message(strMsg);
        } else {
            response.setRes_code(-3);
            response.setRes_message(strMsg);
        }
        helper.handlerResult(response);
    }

    @Override
    public final void onResponse(HttpResponse response) {

        helper.dialog.dismissProgress();
        if (response == null) {// 网络连接异常
            IValidatableResponse failResponse = new IValidatableResponse();
            failResponse.setRes_code(-1);
            failResponse.setRes_message("网络连接异常！");
            helper.handlerResult(failResponse);
            return;
        }

        // Status 0 is accepted alongside 200 as success, provided a body is present.
        if ((response.statusCode == 200 || response.statusCode == 0) && response.result != null) {
            Gson gson = new Gson();
            IValidatableResponse result = null;
            try {
                result = gson.fromJson((String) response.result, IValidatableResponse.class);
            } catch (Exception e) {
                // A body that is not valid JSON is only logged, leaving the result null.
                Log.e("msg", (String) response.result);
            }

            // A null result, a nonzero code or an inactive dialog sends the result to the helper
            // instead of showing the pay dialog; the helper may receive null.
            if (result == null || result.getRes_code() != Constants.RESPONSE_SUCCESS || !helper.dialog.active) {
                helper.handlerResult(result);
            } else {
                helper.dialog.showPayDialog(result);
            }
        } else {// 网络连接异常
            IValidatableResponse failResponse = new IValidatableResponse();
            failResponse.setRes_code(-1);
            failResponse.setRes_message("网络连接异常！");
            helper.handlerResult(failResponse);
        }
    }
}
