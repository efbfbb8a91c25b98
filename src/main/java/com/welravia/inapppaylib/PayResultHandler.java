package com.welravia.inapppaylib;

import android.graphics.Color;
import android.os.Message;
import android.widget.Toast;

import com.welravia.inapppaylib.bean.Constants;
import com.welravia.inapppaylib.callback.PayCallback;
import com.welravia.inapppaylib.bean.response.PayResponse;
import com.welravia.inapppaylib.util.ResourceUtil;

/**
 * This class implements the PayCallback interface. When pay successful,
 * it sends the result to the result handler of the dialog. If fail, it
 * checks the exception code and response message.
 * 
 * 
 */
final class PayResultHandler implements PayCallback {

	// the PayDialog object.
	private PayDialog dialog;
	
	/** 
	 * This constructor initialize the PayDialog object.
	 * @param actDialog the PayDialog.
	 */
	PayResultHandler(final PayDialog actDialog) {
		this.dialog = actDialog;
	}
	
	@Override
	public final void onPaySuccess(PayResponse result) {
		if (dialog.active) {
			dialog.dismissProgress();
			dialog.showResultDialog(2, "支付成功!");
		}

        Message msg = new Message();
        msg.obj = result;
        msg.what = Constants.RESULT_PAY_SUCCESS;
        // The result is always forwarded with what 292, even if the dialog is no longer active and
        // no result dialog was shown.
        dialog.resultHandler.sendMessage(msg);
	}

	@Override
	public final void onPayFailure(PayResponse result) {
		if (dialog.active) {
			// dissmiss the progress dialog.
			dialog.dismissProgress();
			// if network error
			if (result != null && result.getRes_code() == -1) {
				Toast.makeText(dialog.mContext, "网络错误,请稍后重新支付", Toast.LENGTH_LONG).show();
				return;
			} else if (result != null && result.getRes_code() == 412) {
				// when the verify code is errors, re-get the verify code.
				if (dialog.response.getVerify_method().equals("2")) {
					dialog.getCodeButton.setBackgroundDrawable(ResourceUtil.toDrawable(ResourceUtil.decodeBitmap(result.getVerify_code())));	
				} else if (dialog.response.getVerify_method().equals("1")) {
					if (dialog.timer != null) {
                        dialog.timer.cancel();
                    }
                    dialog.getCodeButton.setText("重新获取");
                    dialog.getCodeButton.setBackgroundDrawable(ResourceUtil.toDrawable(ResourceUtil.getAssetBitmap(dialog.mContext, "iapImageRes/btn_code.png")));
					dialog.getCodeButton.setTextColor(Color.parseColor("#ffffff"));
					dialog.getCodeButton.setEnabled(true);
				}
				Toast.makeText(dialog.mContext, result.getRes_message(), Toast.LENGTH_LONG).show();
				return;
			} else {
				dialog.showResultDialog(3, "支付失败!");
			}
		}
		// Ordinary failures, and all failures while the dialog is inactive, reach the result
		// handler with what 293.
		Message msg = new Message();
		msg.obj = result;
		msg.what = Constants.RESULT_PAY_FAILURE;
		dialog.resultHandler.sendMessage(msg);
	}

}
