package com.welravia.inapppaylib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lib.http.client.HttpClient;
import com.welravia.inapppaylib.bean.Constants;
import com.welravia.inapppaylib.bean.response.IValidatableResponse;
import com.welravia.inapppaylib.callback.PayCallback;
import com.welravia.inapppaylib.callback.VerifyCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The entry of the library: the application sets the pay server's address,
 * then calls {@link #pay(String, Handler)}. It sends the validate, verify code
 * and pay requests and hands their answers to the call-backs.
 */
public final class PayHelper {

	/**
	 * Shared by every getInstance call.
	 */
	private static PayHelper instance;

	Context context;
	PayDialog dialog;
	PayCallback payCallback;

	// the base address of the pay server, set by the application.
	private String serverUrl;
	private final HttpClient client = new HttpClient();

	private PayHelper() {

	}

	/**
	 * Returns one shared helper and rebinds it to the caller's context on every call.
	 */
	public static PayHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PayHelper();
		}
		// Replaced on every call, so pay uses the latest caller's context.
		instance.context = context;
		return instance;
	}

	/**
	 * Sets the base address of the pay server, for example "http://host:port".
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Validates the pay code with the pay server and shows the pay dialog. Each outcome reaches
	 * the handler as a Message.
	 * @param payCode the pay code of the item.
	 * @param handler the application's result handler.
	 */
	public void pay(String payCode, Handler handler) {
		// Replaced on each pay. handlerResult sends through this dialog, so a later pay takes over
		// the results.
		dialog = PayDialog.getInstance(context, handler);
		// Shown before the request goes out. Tests expect a ProgressDialog right after pay
		// returns.
		dialog.showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("pay_code", payCode);
		// setServerUrl must come first. A null url yields "null/validate", which ends in
		// onFailure.
		client.post(serverUrl + "/validate", params, new ValidatingCallback(this));
	}

	void requestVerifyCode(String tradeId, VerifyCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("trade_id", tradeId);
		client.post(serverUrl + "/verify_code", params, new VerifyResponseCallback(this, callback));
	}

	void submitVerifyCode(String tradeId, String code, PayCallback callback) {
		// Kept on the helper for the answer, so only the latest submitter is told.
		this.payCallback = callback;
		Map<String, String> params = new HashMap<String, String>();
		params.put("trade_id", tradeId);
		params.put("verify_code", code);
		client.post(serverUrl + "/pay", params, new PayResponseCallback(this));
	}

	/**
	 * Sends a validate failure to the application's handler; the response may be null.
	 */
	void handlerResult(IValidatableResponse response) {
		Message msg = new Message();
		msg.what = Constants.RESULT_VALIDATE_FAILURE;
		msg.obj = response;
		// Delivered when the handler's looper runs, never inside this call.
		dialog.resultHandler.sendMessage(msg);
	}
}
