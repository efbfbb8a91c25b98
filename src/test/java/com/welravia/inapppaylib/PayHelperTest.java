/*
 * Runs each library flow end to end under Robolectric against a local StubPayServer, with NATIVE
 * graphics so bitmaps compare by their pixels. setUp registers SMS1 and PIC1 and points the shared
 * PayHelper at the server. Each test calls pay, through startPay or directly, with a Handler that
 * copies every Message into messages. The HTTP answers arrive as tasks posted to the main looper,
 * so tests repeat idle() until a dialog, toast, button state or message appears. They then check
 * texts, backgrounds and each message's what and res_code. tearDown cancels the dialog's timer and
 * stops the server at most once.
 */
package com.welravia.inapppaylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravia.inapppaylib.bean.Constants;
import com.welravia.inapppaylib.bean.response.BaseResponse;
import com.welravia.inapppaylib.util.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import payserver.StubPayServer;

/**
 * The jobs of the library, from the app's call of pay to what its Handler gets and the screen
 * shows, against the stand-in pay server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayHelperTest {

    private StubPayServer server;
    /**
     * Set to false once the server is stopped, so tests that stop it and tearDown never stop it
     * twice.
     */
    private boolean serverRunning;
    private Activity activity;
    private PayHelper helper;
    /**
     * Holds copies of every Message the Handler received, in order.
     */
    private final List<Message> messages = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        server = new StubPayServer();
        server.start();
        serverRunning = true;
        // SMS1, with "1" as its last argument, drives the SMS-code tests, and PIC1, with "2",
        // drives the picture-code tests.
        server.addPayCode("SMS1", "100金币", "测试游戏", "2.00", "按次计费", "1");
        server.addPayCode("PIC1", "月卡", "图片游戏", "6.00", "包月", "2");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PayHelper is one shared instance, so each setUp rebinds it to the new Activity and the
        // new server's address.
        helper = PayHelper.getInstance(activity);
        helper.setServerUrl(server.url());
    }

    @After
    public void tearDown() {
        // Stops any countdown timer the pay dialog started, so it does not run on into later
        // tests.
        if (helper.dialog != null && helper.dialog.timer != null) {
            helper.dialog.timer.cancel();
        }
        stopServer();
    }

    @Test
    public void payShowsTheValidatedProduct() throws Exception {
        List<String> texts = texts(startPay("SMS1").getWindow().getDecorView());

        assertTrue(texts.contains("测试游戏"));
        assertTrue(texts.contains("2.00"));
        assertTrue(texts.contains("按次计费"));
        assertTrue(texts.contains("100金币"));
        // The hint quotes the price, so this line also checks that the hint is built from the
        // validated answer.
        assertTrue(texts.contains("提醒：本次购买将花费【2.00】，通过本月话费支付。点击【确认】完成购买。"));
    }

    @Test
    public void validateFailuresReachTheHandler() throws Exception {
        // "NONE" was never added, so the server answers with code 1001. With the server stopped
        // the request fails and the Handler must get -3. With no active network the Handler must
        // get -1.
        helper.pay("NONE", handler());
        assertResult(Constants.RESULT_VALIDATE_FAILURE, 1001);

        stopServer();
        helper.pay("SMS1", handler());
        assertResult(Constants.RESULT_VALIDATE_FAILURE, -3);

        networkOff();
        helper.pay("SMS1", handler());
        assertResult(Constants.RESULT_VALIDATE_FAILURE, -1);
    }

    @Test
    public void smsModeCountsDownThenOffersANewCode() throws Exception {
        startPay("SMS1");
        PayDialog dialog = helper.dialog;
        assertEquals("请输入序号为" + dialog.response.getSms_num() + "的验证码", dialog.smsHintView.getText().toString());
        // Waits for the countdown's first tick; the button stays disabled while it counts.
        for (int i = 0; i < 500 && !"59秒".equals(dialog.getCodeButton.getText().toString()); i++) {
            idle();
        }
        assertEquals("59秒", dialog.getCodeButton.getText().toString());
        assertFalse(dialog.getCodeButton.isEnabled());

        dialog.timer.cancel();
        // Instead of waiting out the real timer, one tick is run by hand with 2 left, which must
        // show "1秒". Its text change is posted to the main looper, hence the idle.
        new CountdownTask(dialog, 2).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1秒", dialog.getCodeButton.getText().toString());
        endCountdown();
        assertEquals("重新获取", dialog.getCodeButton.getText().toString());
        assertTrue(dialog.getCodeButton.isEnabled());
        // When the count ends the button is enabled again and its background is the btn_code.png
        // asset; NATIVE graphics makes sameAs compare real pixels.
        assertTrue(background(dialog.getCodeButton).sameAs(ResourceUtil.getAssetBitmap(activity, "iapImageRes/btn_code.png")));
    }

    @Test
    public void pictureModeDrawsTheCodeOnTheButton() throws Exception {
        startPay("PIC1");
        PayDialog dialog = helper.dialog;

        assertEquals(View.GONE, dialog.smsHintView.getVisibility());
        // In picture mode the hint is hidden and the button's background is the Base64 picture
        // from the validate answer.
        assertTrue(background(dialog.getCodeButton).sameAs(ResourceUtil.decodeBitmap(dialog.response.getVerify_code())));
    }

    @Test
    public void newSmsCodeShowsItsNumber() throws Exception {
        startPay("SMS1");
        PayDialog dialog = helper.dialog;
        String firstNum = dialog.response.getSms_num();
        endCountdown();

        // endCountdown enabled the button again, so this click asks the server for a new SMS code.
        dialog.getCodeButton.performClick();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }

        assertEquals("短息发送中!", ShadowToast.getTextOfLatestToast());
        String hint = dialog.smsHintView.getText().toString();
        assertFalse(hint.contains(firstNum));
        // The server must number SMS codes one after another: a first number of 3 must give a hint
        // naming 4.
        assertEquals("请输入序号为" + (Integer.parseInt(firstNum) + 1) + "的验证码", hint);
    }

    @Test
    public void newPictureCodeReplacesThePicture() throws Exception {
        startPay("PIC1");
        PayDialog dialog = helper.dialog;
        String firstCode = server.lastCode();
        Bitmap firstPicture = background(dialog.getCodeButton);

        dialog.getCodeButton.performClick();
        // The click disables the button until the answer to the code request arrives.
        assertFalse(dialog.getCodeButton.isEnabled());
        awaitEnabled(dialog.getCodeButton);

        // The server may issue the same code again, so the picture must change exactly when the
        // issued code changed; success shows no toast.
        boolean newCode = !firstCode.equals(server.lastCode());
        assertEquals(newCode, !background(dialog.getCodeButton).sameAs(firstPicture));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCodeRequestToastsAndEnablesTheButton() throws Exception {
        startPay("PIC1");
        PayDialog dialog = helper.dialog;
        // as in an app that has not yet sent a pay request
        helper.payCallback = null;
        // With the server gone the code request fails, so the button must be enabled again and a
        // toast shown.
        stopServer();

        dialog.getCodeButton.performClick();
        awaitEnabled(dialog.getCodeButton);

        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payRefusesAnEmptyCode() throws Exception {
        Dialog payDialog = startPay("SMS1");

        // Spaces alone count as no code: the toast shows, the pay dialog stays the latest dialog
        // and no message is sent.
        find(payDialog, EditText.class, null).setText("   ");
        find(payDialog, Button.class, "确认").performClick();
        idle();

        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertSame(payDialog, ShadowDialog.getLatestDialog());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void wrongCodeToastsAndOffersANewCode() throws Exception {
        Dialog payDialog = startPay("SMS1");
        // Picks a code that cannot match the issued one.
        String wrong = server.lastCode().equals("0000") ? "1111" : "0000";

        submit(payDialog, wrong);
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }

        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(payDialog.isShowing());
        // A wrong code keeps the payment open: the dialog stays, the button offers a new code and
        // the Handler gets nothing.
        assertEquals("重新获取", helper.dialog.getCodeButton.getText().toString());
        assertTrue(helper.dialog.getCodeButton.isEnabled());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void unpaidChargeShowsFailure() throws Exception {
        // The server was not set to charge, so even the right code must end in RESULT_PAY_FAILURE
        // with 1003 and a result dialog.
        submit(startPay("SMS1"), server.lastCode());

        BaseResponse response = assertResult(Constants.RESULT_PAY_FAILURE, 1003);
        assertEquals("话费扣费失败", response.getRes_message());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("支付失败!"));
    }

    @Test
    public void chargedPaymentShowsSuccess() throws Exception {
        // With charging on, the right code must give RESULT_PAY_SUCCESS with 0.
        server.setCharging(true);
        submit(startPay("PIC1"), server.lastCode());

        assertResult(Constants.RESULT_PAY_SUCCESS, 0);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("支付成功!"));
    }

    @Test
    public void unreadableAnswersFailTheCodeRequestAndThePayment() throws Exception {
        Dialog payDialog = startPay("PIC1");
        // A local server on a free port (port 0) answers every path with a 200 HTML page. Both the
        // code request and the pay request therefore get a body that is not a pay answer. The
        // button must come back and the payment must fail.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html>busy</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        proxy.start();
        helper.setServerUrl("http://127.0.0.1:" + proxy.getAddress().getPort());
        try {
            helper.dialog.getCodeButton.performClick();
            awaitEnabled(helper.dialog.getCodeButton);

            submit(payDialog, "1234");
            for (int i = 0; i < 500 && messages.isEmpty(); i++) {
                idle();
            }
        } finally {
            // Stopped before the asserts, so a failure there does not leave it running.
            proxy.stop(0);
        }
        assertEquals(Constants.RESULT_PAY_FAILURE, messages.get(0).what);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("支付失败!"));
    }

    @Test
    public void payWithoutNetworkToasts() throws Exception {
        Dialog payDialog = startPay("SMS1");
        stopServer();
        // Both the server and the network are gone, so the pay request must only toast and send
        // the Handler nothing.
        networkOff();

        submit(payDialog, "1234");
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }

        assertEquals("网络错误,请稍后重新支付", ShadowToast.getTextOfLatestToast());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void cancelAndCloseEndThePayment() throws Exception {
        Dialog payDialog = startPay("SMS1");
        find(payDialog, Button.class, "取消").performClick();
        assertCancelled(payDialog);

        messages.clear();
        payDialog = startPay("PIC1");
        ImageView close = null;
        // The close icon is taken to be the last ImageView with a click listener, since the loop
        // keeps overwriting close.
        for (View view : views(payDialog.getWindow().getDecorView())) {
            if (view instanceof ImageView && view.hasOnClickListeners()) {
                close = (ImageView) view;
            }
        }
        close.performClick();
        assertCancelled(payDialog);
    }

    @Test
    public void backKeyKeepsThePayDialog() throws Exception {
        Dialog payDialog = startPay("SMS1");

        // Reads Dialog's private key listener by reflection. It must consume the back key, and the
        // dispatched down and up events must neither close the dialog nor report anything.
        DialogInterface.OnKeyListener listener = ReflectionHelpers.getField(payDialog, "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(listener.onKey(payDialog, KeyEvent.KEYCODE_BACK, back));
        payDialog.dispatchKeyEvent(back);
        payDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();

        assertTrue(payDialog.isShowing());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void resultDialogOkClosesIt() throws Exception {
        submit(startPay("SMS1"), server.lastCode());
        assertResult(Constants.RESULT_PAY_FAILURE, 1003);
        Dialog resultDialog = ShadowDialog.getLatestDialog();

        // The result dialog's "确定" button must dismiss it.
        find(resultDialog, Button.class, "确定").performClick();

        assertFalse(resultDialog.isShowing());
    }

    private Handler handler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied with Message.obtain because the looper recycles the original after
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
    }

    // calls pay and waits for the pay dialog.
    private Dialog startPay(String payCode) throws InterruptedException {
        helper.pay(payCode, handler());
        // pay shows the progress dialog at once, before the validate answer arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // The first showing dialog that is not the progress dialog is the pay dialog; 500
            // rounds of idle set the limit.
            if (latest.isShowing() && !(latest instanceof ProgressDialog)) {
                return latest;
            }
        }
        throw new AssertionError("no pay dialog");
    }

    private void submit(Dialog payDialog, String code) {
        find(payDialog, EditText.class, null).setText(code);
        find(payDialog, Button.class, "确认").performClick();
    }

    /**
     * Waits for a first message, then demands exactly one; removing it leaves the list empty for
     * the next check.
     */
    private BaseResponse assertResult(int what, int resCode) throws InterruptedException {
        for (int i = 0; i < 500 && messages.isEmpty(); i++) {
            idle();
        }
        assertEquals(1, messages.size());
        Message msg = messages.remove(0);
        assertEquals(what, msg.what);
        BaseResponse response = (BaseResponse) msg.obj;
        assertEquals(resCode, response.getRes_code());
        return response;
    }

    private void assertCancelled(Dialog payDialog) throws InterruptedException {
        idle();
        assertFalse(payDialog.isShowing());
        BaseResponse response = assertResult(Constants.RESULT_PAY_FAILURE, -2);
        assertEquals("支付取消", response.getRes_message());
    }

    /**
     * Cancels the real timer and runs the last tick by hand, with 1 left, which ends the count.
     */
    private void endCountdown() {
        helper.dialog.timer.cancel();
        new CountdownTask(helper.dialog, 1).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitEnabled(Button button) throws InterruptedException {
        for (int i = 0; i < 500 && !button.isEnabled(); i++) {
            idle();
        }
        assertTrue(button.isEnabled());
    }

    private void stopServer() {
        if (serverRunning) {
            server.stop();
            serverRunning = false;
        }
    }

    private void networkOff() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ResourceUtil.isNetworkAvailable return false.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /**
     * idle runs every task queued on the main looper, and the sleep gives the HTTP threads time to
     * answer and post.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static Bitmap background(View view) {
        // Assumes the background is a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) view.getBackground()).getBitmap();
    }

    /**
     * Lists every view of the tree in pre-order, the root first.
     */
    private static List<View> views(View view) {
        List<View> all = new ArrayList<View>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (View view : views(root)) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Compares whole texts with equals and fails the test when nothing matches, instead of
     * returning null.
     */
    private static <V extends TextView> V find(Dialog dialog, Class<V> type, String text) {
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }
}
