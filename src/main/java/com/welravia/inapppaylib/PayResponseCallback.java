/*
 * Turns the outcome of a payment HTTP request into a PayResponse and hands it to the helper's
 * payCallback as a success or a failure. Each path checks that payCallback is not null first, and
 * does nothing if it is. Transport failures, null responses and bad statuses all become failure
 * results carrying a negative res_code.
 */
package com.welravia.inapppaylib;

import android.util.Log;

import com.lib.http.client.HttpResponse;
import com.lib.http.client.callback.HttpCallback;
import com.welravia.inapppaylib.bean.Constants;
import com.welravia.inapppaylib.bean.response.PayResponse;
import com.welravia.inapppaylib.util.ResourceUtil;
import com.google.gson.Gson;

/**
 * The call-back of application payment request.
 * 
 * 
 */
final class PayResponseCallback extends HttpCallback {

	// the PayHelper instance.
	private PayHelper helper;

	/**
     * This constructor initialize the {@link PayHelper} instance.
     * @param actHelper the PayHelper instance.
     */
	PayResponseCallback(final PayHelper actHelper) {
		this.helper = actHelper;
	}

	@Override
	public final void onFailure(String strMsg) {
        if (helper.payCallback != null) {
        	PayResponse result = new PayResponse();
        	// Code -1 marks no network, so the message is fixed; otherwise -3 keeps the library's
        	// own message.
        	if (!ResourceUtil.isNetworkAvailable(helper.context)) {
        	    result.setRes_code(-1);
        	    result.setRes_message("网络连接异常！");
        	} else {
        	    result.setRes_code(-3);
        	    result.setRes_message(strMsg);
        	}
            helper.payCallback.onPayFailure(result);
        }
    }
	
	@Override
	public final void onResponse(HttpResponse response) {
		if (response == null) {// 网络连接异常
		    if (helper.payCallback != null) {
		    	PayResponse result = new PayResponse();
       	        result.setRes_code(-1);
       	        result.setRes_message("网络连接异常！");
       	        helper.payCallback.onPayFailure(result);
		    }
			return;
		}
		// A status of 0 counts as success just like 200, but only when a body came back.
		if ((response.statusCode == 200 || response.statusCode == 0) && response.result != null) {
			Gson gson = new Gson();
			PayResponse result = null;
			try {
				result = gson.fromJson((String) response.result, PayResponse.class);
            } catch (Exception e) {
                // If the JSON cannot be parsed, the body is logged and result stays null.
                Log.e("msg", (String) response.result);
            }
            if (result != null && result.getRes_code() == Constants.RESPONSE_SUCCESS) {
                if (helper.payCallback != null) {
                    helper.payCallback.onPaySuccess(result);
                }
            } else {
                if (helper.payCallback != null) {
                    // result may be null here when parsing failed, so receivers must handle a null
                    // argument; a parsed response with any non-success code is passed on
                    // unchanged.
                    helper.payCallback.onPayFailure(result);
                }
            }
		} else { // 网络连接异常
		    if (helper.payCallback != null) {
		    	PayResponse result = new PayResponse();
       	        result.setRes_code(-1);
       	        result.setRes_message("网络连接异常！");
       	        helper.payCallback.onPayFailure(result);
		    }
		}
	}
		

}
