package com.welravia.inapppaylib;

import android.os.Message;

import java.util.TimerTask;

/**
 * The countdown task of PayDialog, will send the message to the handler
 * of the dialog.
 * <li> countdown message, with the current countdown value.
 *
 * 
 */
final class CountdownTask extends TimerTask {

    // the reference of PayDialog object.
    private PayDialog dialog;
    // the value of current countdown.
    private int seconds;

    /**
     * The countdown constructor needs a PayDialog object and the countdown
     * value(the seconds).
     * @param dialog the PayDialog object.
     * @param seconds the countdown value, in seconds.
     */
    public CountdownTask(PayDialog dialog, int seconds) {
        this.dialog = dialog;
        this.seconds = seconds;
    }

    @Override
    public final void run() {
        try {
            // The value is decremented before sending, so a task started with 60 first sends 59
            // and reaches 0 on its sixtieth run.
            seconds--;
            Message msg = new Message();
            msg.what = 3;
            msg.obj = seconds;
            // The handler cancels the timer at zero; until then this task keeps running and
            // sending values.
            dialog.countdownHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
