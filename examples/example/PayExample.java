/*
 * Runs one payment from start to finish under Robolectric. A local StubPayServer gets one pay
 * code, and PayHelper.pay validates it. The pay dialog is printed, the code the server last issued
 * is typed in, and the "确认" button is clicked. Then the result dialog and the Handler's message
 * are printed. The HTTP answers arrive as tasks posted to the main looper, so await and the final
 * loop pump that looper by hand. The Handler stores its message in last, which ends the final
 * wait, and the server is stopped in finally whatever fails.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welravia.inapppaylib.PayHelper;
import com.welravia.inapppaylib.bean.response.BaseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import payserver.StubPayServer;

/**
 * What an app does to charge an item to the phone bill, run under Robolectric against the stand-in
 * pay server. It never sets the stand-in to charge, so the payment ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    /**
     * Written by the Handler, and null until the library reports an outcome.
     */
    private Message last;

    @Test
    public void run() throws Exception {
        StubPayServer server = new StubPayServer();
        server.start();
        server.addPayCode("P0001", "100金币", "示例游戏", "2.00", "按次计费", "1");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            PayHelper helper = PayHelper.getInstance(activity);
            // PayHelper appends "/validate", "/verify_code" and "/pay" to this base, so it must be
            // set before pay.
            helper.setServerUrl(server.url());
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    BaseResponse response = (BaseResponse) msg.obj;
                    System.out.println("handler: what " + msg.what + ", res_code " + response.getRes_code()
                            + ", res_message " + response.getRes_message());
                    last = msg;
                }
            };
            helper.pay("P0001", handler);

            // A null argument accepts any showing dialog other than the progress dialog that pay
            // opens first.
            Dialog payDialog = await(null);
            System.out.println("pay dialog:");
            print(payDialog.getWindow().getDecorView());

            // The first EditText in the dialog gets the code the server issued for this trade.
            find(payDialog.getWindow().getDecorView(), EditText.class, null).setText(server.lastCode());
            find(payDialog.getWindow().getDecorView(), Button.class, "确认").performClick();

            // Passing the pay dialog skips it while it is still the latest dialog, so this returns
            // only once the result dialog shows.
            Dialog resultDialog = await(payDialog);
            System.out.println("result dialog:");
            print(resultDialog.getWindow().getDecorView());
            // Allows at most 500 rounds of about 10 ms each for the Handler's message.
            for (int i = 0; i < 500 && last == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            server.stop();
        }
    }

    // runs the main looper's tasks one at a time until a dialog other than the given one shows,
    // the progress aside, so that a message sent after it is not yet handled.
    private static Dialog await(Dialog shown) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // Sleeping while the looper is idle gives the HTTP threads time to post their
                // answers.
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != shown && latest.isShowing()
                    && !(latest instanceof android.app.ProgressDialog)) {
                return latest;
            }
        }
        throw new IllegalStateException("no dialog showed");
    }

    /**
     * Walks the tree depth first; a hidden view is skipped along with all its children, and empty
     * texts are not printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Returns the first match in depth-first order, or null; a null text matches any view of the
     * type.
     */
    private static <V extends TextView> V find(View view, Class<V> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
