package com.welravia.inapppaylib;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.welravia.inapppaylib.util.ResourceUtil;

/**
 * This is a Handler that used to handler the message of
 * verify code countdown for the dialog.
 * <li>when the countdown value reaches 0, enable the get verify code button
 * and set the text of button to '重新获取'.
 * 
 * 
 */
final class CountdownHandler extends Handler {

	// the reference of PayDialog object.
	private PayDialog dialog;

    /**
     * This constructor initializes the PayDialog reference.
     * @param actDialog the PayDialog object.
     */
    CountdownHandler(PayDialog actDialog) {
    	this.dialog = actDialog;
    }
    
	@Override
	public final void handleMessage(Message msg) {
        // Only what 3, the value sent by CountdownTask, is handled; other messages are ignored.
        switch (msg.what) {
            case 3:
                // get the value of countdown, it is the seconds.
                int seconds = (Integer) msg.obj;
                // Each positive tick shows the remaining seconds, for example 5 as "5秒".
                if (seconds > 0) {// set the string of countdown.
                    dialog.getCodeButton.setText(new StringBuilder().append(seconds).append("秒").toString());
                } else if (seconds == 0) { 
                    // re-enable the button
                    if (dialog.timer != null) {
                        dialog.timer.cancel();
                    }
                    dialog.getCodeButton.setText("重新获取");
                    // Restores the normal button look once the countdown ends, the same as the
                    // reset after a failed verify code.
                    dialog.getCodeButton.setBackgroundDrawable(ResourceUtil.toDrawable(ResourceUtil.getAssetBitmap(dialog.mContext, "iapImageRes/btn_code.png")));
                    dialog.getCodeButton.setTextColor(Color.parseColor("#ffffff"));
                    dialog.getCodeButton.setEnabled(true);
                }
                break;
        }
    }
}
