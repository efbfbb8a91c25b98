package com.welravia.inapppaylib;

import android.util.Log;

import com.lib.http.client.HttpResponse;
import com.lib.http.client.callback.HttpCallback;
import com.welravia.inapppaylib.callback.VerifyCallback;
import com.welravia.inapppaylib.bean.Constants;
import com.welravia.inapppaylib.bean.response.VerifyResponse;
import com.welravia.inapppaylib.util.ResourceUtil;
import com.google.gson.Gson;

/**
 * The call-back of the request of application order verified code send.
 * <li>when the status of response is success, the parsed response is passed
 * to the VerifyCallback as success.
 * <li>otherwise a failure response is passed to the VerifyCallback.
 * 
 * 
 */
final class VerifyResponseCallback extends HttpCallback {

	// the PayHelper instance.
	private PayHelper helper;
	
    // the VerifyCallback call-back.
    private final VerifyCallback callback;	
	/**
	 * This constructor initialize the {@link PayHelper} instance.
	 * @param actHelper the PayHelper instance.
	 * @param verifyCallback the VerifyCallback call-back.
	 */
	VerifyResponseCallback(final PayHelper actHelper, final VerifyCallback verifyCallback) {
		this.helper = actHelper;
        this.callback = verifyCallback;
	}

	@Override
	public final void onFailure(String strMsg) {
        // Without a verify callback the failure is dropped silently.
        if (callback != null) {
            VerifyResponse result = new VerifyResponse();
        	// -1 marks no network with a fixed message; -3 carries the request's own message.
        	if (!ResourceUtil.isNetworkAvailable(helper.context)) {
        	    result.setRes_code(-1);
        	    result.setRes_message("网络连接异常！");
        	} else {
        	    result.setRes_code(-3);
        	    result.setRes_message(strMsg);
        	}
            callback.onVerifyFailure(result);
        }
    }
	
	@Override
	public final void onResponse(HttpResponse response) {
		if (response == null) {// 网络连接异常
		    if (callback != null) {
		        VerifyResponse result = new VerifyResponse();
   	            result.setRes_code(-1);
   	            result.setRes_message("网络连接异常！");
		        callback.onVerifyFailure(result);
		    }
			return;
		}
		// A body with status 200 or 0 is parsed; any other reply is reported as a network failure
		// with code -1.
		if (response.result != null && (response.statusCode == 200 || response.statusCode == 0)) {
			Gson gson = new Gson();
			VerifyResponse result = null;
			try {
				result = gson.fromJson((String) response.result, VerifyResponse.class);
            } catch (Exception e) {
                // Invalid JSON is only logged, so the result stays null.
                Log.e("msg", (String) response.result);
            }
            // Code 0 is the only success; otherwise, including a null result after a parse error,
            // the callback receives the failure as is.
            if (result != null && result.getRes_code() == Constants.RESPONSE_SUCCESS) {
                if (callback != null) {
                	callback.onVerifySuccess(result);
                }
            } else {
                if (callback != null) {
            	    callback.onVerifyFailure(result);
                }
            }
		} else { // 网络连接异常
		    if (callback != null) {
                VerifyResponse result = new VerifyResponse();
   	            result.setRes_code(-1);
   	            result.setRes_message("网络连接异常！");
                callback.onVerifyFailure(result);
		    }
		}
	}
}
