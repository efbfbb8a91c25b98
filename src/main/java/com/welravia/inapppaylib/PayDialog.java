/*
 * Builds and runs a single shared payment confirmation dialog entirely in code, with no layout
 * resources. getInstance binds the shared instance to an Activity, a result Handler and a
 * PayHelper. showPayDialog then lays out the dialog from a response and picks a verification mode:
 * an image code drawn on the get-code button, or an SMS code guarded by a countdown. onClick
 * routes the buttons and the close icon: confirm submits the typed code, cancel reports a
 * cancelled payment to the result Handler, and get-code asks for a new code whose reply reaches
 * handleVerifyResult. The dialog, progress dialog and Timer fields are shared by these steps, and
 * the methods dismiss or cancel the old one before replacing it.
 */
package com.welravia.inapppaylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welravia.inapppaylib.bean.Constants;
import com.welravia.inapppaylib.util.ResourceUtil;
import com.welravia.inapppaylib.bean.response.IValidatableResponse;
import com.welravia.inapppaylib.bean.response.PayResponse;
import com.welravia.inapppaylib.bean.response.VerifyResponse;

import java.util.Timer;

/**
 * Acts as the click listener for its own close icon and buttons, and onClick tells them apart by
 * object identity.
 */
public final class PayDialog implements View.OnClickListener {
	/**
	 * Copied from the response each time showPayDialog runs.
	 */
	private String payCode;
	/**
	 * Must be an Activity, because getInstance casts it to read the display size; every view and
	 * dialog here is built on it.
	 */
	Context mContext;
	/**
	 * Holds whichever dialog is currently up, either the pay dialog or the result dialog, so
	 * dismissDialog and showResultDialog close the right one.
	 */
	public Dialog dialog;
	/**
	 * Set to true by every getInstance call; nothing in this class sets it back.
	 */
	public boolean active;
	/**
	 * On cancel it receives a Message whose what is Constants.RESULT_PAY_FAILURE and whose obj is
	 * a PayResponse.
	 */
	Handler resultHandler;
	/**
	 * Set by showPayDialog. onClick and handleVerifyResult read its verify method and trade id, so
	 * it must be set before any click or verify reply arrives.
	 */
	public IValidatableResponse response;
	private ProgressDialog progressDialog;
	private PayHelper payHelper;

	/**
	 * Filled in getInstance and used to size the pay and result dialogs as fractions of the
	 * screen.
	 */
	private DisplayMetrics metrics;
	private RelativeLayout rootLayout;
	private android.widget.RelativeLayout.LayoutParams containerParams;
	private ImageView closeButton;
	TextView smsHintView;
	private EditText codeInput;
	private TextView tipView;
	private TextView appNameView;
	private TextView billingTypeView;
	private TextView payContentView;
	private TextView priceView;
	Button getCodeButton;
	private Button cancelButton;
	private Button confirmButton;
	private LinearLayout contentLayout;

	/**
	 * startCountdown replaces this Timer instead of reusing it, because a cancelled
	 * java.util.Timer cannot schedule new tasks.
	 */
	public Timer timer = new Timer();
	private CountdownTask countDownTask;
	Handler countdownHandler = new CountdownHandler(this);
	/**
	 * Shared across calls: created once, then rebound to the caller's context and handler on each
	 * getInstance.
	 */
	private static PayDialog instance;

	public PayDialog() {

	}

	/**
	 * Returns the shared instance after rebinding its context, handler, helper and screen metrics.
	 * It must be called before showPayDialog, which relies on mContext and metrics. Any previously
	 * shown progress dialog is closed and a fresh one is built on the new context.
	 */
	public static PayDialog getInstance(Context context, Handler handler) {
		if (instance == null) {
			instance = new PayDialog();
		}
		instance.active = true;
		instance.mContext = context;
		instance.payHelper = PayHelper.getInstance(context);
		instance.resultHandler = handler;

		// Screen size in pixels; for example, a 1080 by 1920 display gives widthPixels 1080 and
		// heightPixels 1920.
		instance.metrics = new DisplayMetrics();
		((Activity) instance.mContext).getWindowManager().getDefaultDisplay().getMetrics(instance.metrics);

		// The old progress dialog belongs to the previous context, so it is closed before the
		// field is overwritten; otherwise it could be left on screen with no reference.
		instance.dismissProgress();
		instance.progressDialog = new ProgressDialog(instance.mContext);
		// Neither a back press nor an outside touch can close the progress dialog; only
		// dismissProgress does.
		instance.progressDialog.setCanceledOnTouchOutside(false);
		instance.progressDialog.setCancelable(false);
		instance.progressDialog.setMessage("请稍等...");

		return instance;
	}

	/**
	 * Rebuilds the whole view tree on every call, shows it in a new Dialog, then fills it from the
	 * response. The verify method decides the input mode: "2" shows an image code, "1" starts an
	 * SMS countdown, and any other value sets up neither.
	 */
	public final void showPayDialog(IValidatableResponse response) {
		this.response = response;

		this.rootLayout = new RelativeLayout(this.mContext);
		// The root takes 7/8 of the screen width; on a 1080 px wide screen that is 1080 * 7 / 8 =
		// 945 px.
		LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams((metrics.widthPixels * 7 / 8),
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.rootLayout.setLayoutParams(backLp);

		containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int padding_layout = ResourceUtil.dip2px(this.mContext, 12);
		containerParams.setMargins(padding_layout, padding_layout, padding_layout, padding_layout);
		// The content column sits centred with 12 dp margins, leaving room at the top right for
		// the close icon layered above it.
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		contentLayout = new LinearLayout(this.mContext);
		contentLayout.setLayoutParams(containerParams);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		rootLayout.addView(contentLayout);

		// 装大容器的布局和关闭按钮
		closeButton = new ImageView(this.mContext);
		closeButton.setOnClickListener(this);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setImageBitmap(ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/tb02.png"));
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ResourceUtil.dip2px(this.mContext, 24),
				ResourceUtil.dip2px(this.mContext, 24));
		// The close icon is added to the root after the content, so it draws on top at the
		// top-right corner; its click is handled in onClick like the cancel button.
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(param);
		this.rootLayout.addView(closeButton);

		// 整体布局
		RelativeLayout svLayout = new RelativeLayout(this.mContext);
		svLayout.setBackgroundColor(Color.parseColor("#0d98fe"));
		svLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// 整体布局中的图标
		ImageView logoIv = new ImageView(this.mContext);
		logoIv.setScaleType(ImageView.ScaleType.FIT_XY);
		logoIv.setImageBitmap(ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/logo.png"));
		RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(ResourceUtil.dip2px(this.mContext, 70),
				ResourceUtil.dip2px(this.mContext, 35));
		rlParam.leftMargin = ResourceUtil.dip2px(this.mContext, 10);
		rlParam.topMargin = ResourceUtil.dip2px(this.mContext, 10);
		rlParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logoIv.setLayoutParams(rlParam);
		svLayout.addView(logoIv);

		// 整体布局中的文本
		TextView titleTv = new TextView(this.mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.rightMargin = ResourceUtil.dip2px(this.mContext, 10);
		titleTv.setText("手机支付");
		titleTv.setTextSize(17.0F);
		titleTv.setGravity(Gravity.CENTER);
		titleTv.setTextColor(Color.WHITE);
		titleTv.setBackgroundColor(Color.parseColor("#0d98fe"));

		svLayout.addView(titleTv, lp);
		contentLayout.addView(svLayout);

		View fillView = new View(this.mContext);
		fillView.setBackgroundColor(Color.parseColor("#0d98fe"));
		fillView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ResourceUtil
				.dip2px(this.mContext, 5)));
		contentLayout.addView(fillView);

		// 第一道渐变
		View view = new View(this.mContext);
		view.setBackgroundColor(Color.parseColor("#4CB3FE"));
		LinearLayout.LayoutParams wd = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		view.setLayoutParams(wd);
		contentLayout.addView(view);

		// 第二道渐变
		View view2 = new View(this.mContext);
		view2.setBackgroundColor(Color.parseColor("#0779FD"));
		LinearLayout.LayoutParams wd3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		view2.setLayoutParams(wd3);
		contentLayout.addView(view2);

		// The info rows and the verify section go inside a ScrollView so they can scroll on
		// screens too short for the full dialog.
		ScrollView scrollView = new ScrollView(this.mContext);
		LinearLayout scrollContent = new LinearLayout(this.mContext);
		scrollContent.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(scrollContent);
		contentLayout.addView(scrollView);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);

		// 水平居中
		llp.gravity = Gravity.CENTER_HORIZONTAL;

		// 整体背景
		LinearLayout linearLayout = new LinearLayout(this.mContext);
		linearLayout.setBackgroundColor(Color.parseColor("#0d98fe"));
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

		linearLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout ll2 = new LinearLayout(this.mContext);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp3.topMargin = ResourceUtil.dip2px(this.mContext, 10);

		// One params object, llp, centres each info row horizontally inside the blue block.
		linearLayout.addView(ll2, llp);

		TextView unitView = new TextView(this.mContext);
		unitView.setText("￥");
		unitView.setTextColor(Color.WHITE);
		unitView.setLayoutParams(llp3);
		unitView.setTextSize(22.0f);
		ll2.addView(unitView);

		priceView = new TextView(this.mContext);
		// A placeholder that is replaced with the response price at the end of showPayDialog.
		priceView.setText("1.0");
		priceView.setTextColor(Color.WHITE);
		priceView.setLayoutParams(llp3);
		priceView.setTextSize(34.0F);
		ll2.addView(priceView);

		LinearLayout ll = new LinearLayout(this.mContext);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		llp2.topMargin = ResourceUtil.dip2px(this.mContext, 2);
		linearLayout.addView(ll, llp);
		String applicationTitle = "应用名称：";
		TextView applicationTitleView = new TextView(this.mContext);
		applicationTitleView.setText(applicationTitle);
		applicationTitleView.setTextColor(Color.WHITE);
		applicationTitleView.setLayoutParams(llp2);
		applicationTitleView.setTextSize(18.0f);
		ll.addView(applicationTitleView);

		appNameView = new TextView(this.mContext);
		appNameView.setTextColor(Color.WHITE);
		appNameView.setLayoutParams(llp2);
		appNameView.setTextSize(18.0F);
		ll.addView(appNameView);

		LinearLayout ll3 = new LinearLayout(this.mContext);
		ll3.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(ll3, llp);

		String payTypeTitle = "计费类型：";
		TextView payTypeTitleView = new TextView(this.mContext);
		payTypeTitleView.setText(payTypeTitle);
		payTypeTitleView.setTextColor(Color.WHITE);
		payTypeTitleView.setLayoutParams(llp2);
		payTypeTitleView.setTextSize(18.0f);
		ll3.addView(payTypeTitleView);

		this.billingTypeView = new TextView(this.mContext);
		this.billingTypeView.setTextColor(Color.WHITE);
		this.billingTypeView.setLayoutParams(llp2);
		this.billingTypeView.setTextSize(18.0f);
		ll3.addView(billingTypeView);

		LinearLayout ll1 = new LinearLayout(this.mContext);
		ll1.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		llp1.topMargin = ResourceUtil.dip2px(this.mContext, 2);
		llp1.bottomMargin = ResourceUtil.dip2px(this.mContext, 10);
		linearLayout.addView(ll1, llp);
		String payContentTitle = "计费内容：";
		TextView payContentTitleView = new TextView(this.mContext);
		payContentTitleView.setText(payContentTitle);
		payContentTitleView.setTextColor(Color.WHITE);
		payContentTitleView.setLayoutParams(llp1);
		payContentTitleView.setTextSize(18.0f);
		ll1.addView(payContentTitleView);

		this.payContentView = new TextView(this.mContext);
		this.payContentView.setTextColor(Color.WHITE);
		this.payContentView.setLayoutParams(llp1);
		this.payContentView.setTextSize(18.0f);
		ll1.addView(payContentView);
		scrollContent.addView(linearLayout);


		int btnHeight = ResourceUtil.dip2px(this.mContext, 45);
		LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		// 申明居中
		llp6.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		// 申明居中
		llp5.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout verifyCodeLayout = new LinearLayout(this.mContext);
		verifyCodeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		verifyCodeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		verifyCodeLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout verifyCodeLayout2 = new LinearLayout(this.mContext);
		verifyCodeLayout2.setLayoutParams(llp6);
		// The margins are set after llp6 is attached; they still apply because the view keeps the
		// same params object and has not been laid out yet. The SMS hint view shares this object
		// too.
		llp6.setMargins(ResourceUtil.dip2px(this.mContext, 10), ResourceUtil.dip2px(this.mContext, 15), ResourceUtil.dip2px(this.mContext, 10),
				ResourceUtil.dip2px(this.mContext, 0));
		verifyCodeLayout2.setOrientation(LinearLayout.HORIZONTAL);
		this.codeInput = new EditText(this.mContext);
		this.smsHintView = new TextView(this.mContext);

		verifyCodeLayout.addView(smsHintView);
		verifyCodeLayout.addView(verifyCodeLayout2);

		this.smsHintView.setLayoutParams(llp6);

		LinearLayout.LayoutParams codeInputParm = new LinearLayout.LayoutParams(ResourceUtil.dip2px(this.mContext, 160), btnHeight);
		codeInputParm.gravity = Gravity.CENTER_VERTICAL;

		this.codeInput.setLayoutParams(codeInputParm);
		Bitmap editBitmap = ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/edit.png");
		this.codeInput.setBackgroundDrawable(ResourceUtil.toDrawable(editBitmap));

		this.codeInput.setHint("输入收到的验证码");

		this.codeInput.setHintTextColor(Color.GRAY);

		this.codeInput.setTextSize(16.0F);
		// The code field accepts at most 4 characters, whatever the verify mode.
		this.codeInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });

		this.getCodeButton = new Button(this.mContext);
		LinearLayout.LayoutParams getCodeButtonParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, btnHeight);
		getCodeButtonParm.setMargins(ResourceUtil.dip2px(this.mContext, 5), 0, 0, 0);
		this.getCodeButton.setLayoutParams(getCodeButtonParm);

		this.getCodeButton.setOnClickListener(this);

		verifyCodeLayout2.addView(this.codeInput);
		verifyCodeLayout2.addView(this.getCodeButton);

		LinearLayout verifyCodeLayout3 = new LinearLayout(this.mContext);
		verifyCodeLayout3.setBackgroundColor(Color.parseColor("#F0F0F0"));
		verifyCodeLayout3.setLayoutParams(llp5);
		// As with llp6, these margins are set after the params are attached and take effect on
		// first layout.
		llp5.setMargins(ResourceUtil.dip2px(this.mContext, 15), ResourceUtil.dip2px(this.mContext, 15), ResourceUtil.dip2px(this.mContext, 15),
				ResourceUtil.dip2px(this.mContext, 0));
		verifyCodeLayout3.setOrientation(LinearLayout.HORIZONTAL);
		verifyCodeLayout.addView(verifyCodeLayout3);

		LinearLayout.LayoutParams tvllp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.tipView = new TextView(this.mContext);
		this.tipView.setLayoutParams(tvllp3);
		tvllp3.setMargins(ResourceUtil.dip2px(this.mContext, 10), ResourceUtil.dip2px(this.mContext, 10), ResourceUtil.dip2px(this.mContext, 3),
				ResourceUtil.dip2px(this.mContext, 10));
		this.tipView.setTextColor(Color.BLACK);
		this.tipView.setTextSize(15.0F);
		verifyCodeLayout3.addView(this.tipView);
		
		LinearLayout btnLayout = new LinearLayout(this.mContext);
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, not dip, unlike most sizes in this dialog.
		btnParam.setMargins(10, 20, 10, 20);
		btnLayout.setLayoutParams(btnParam);
		verifyCodeLayout.addView(btnLayout);
		this.confirmButton = new Button(this.mContext);
		this.cancelButton = new Button(this.mContext);
		
		confirmButton.setText("确认");
		cancelButton.setText("取消");

		// Width 0 with weight 1 on both buttons splits the row into equal halves; cancel is added
		// first, so it sits on the left.
		LinearLayout.LayoutParams btnSubParam = new LinearLayout.LayoutParams(0, ResourceUtil.dip2px(this.mContext, 40), 1f);
		btnSubParam.setMargins(5, 0, 0, 0);
		this.confirmButton.setLayoutParams(btnSubParam);

		btnSubParam = new LinearLayout.LayoutParams(0, ResourceUtil.dip2px(this.mContext, 40), 1f);
		btnSubParam.setMargins(10, 0, 5, 0);
		this.cancelButton.setLayoutParams(btnSubParam);

		this.confirmButton.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);

		Bitmap confirmBitmap = ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/btn_dlg_ok.png");
		
		this.confirmButton.setBackgroundDrawable(ResourceUtil.toDrawable(confirmBitmap));
		this.confirmButton.setTextColor(Color.WHITE);

		Bitmap cancelBitmap = ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/btn_cancel.png");
		this.cancelButton.setBackgroundDrawable(ResourceUtil.toDrawable(cancelBitmap));
		
		btnLayout.addView(cancelButton);
		btnLayout.addView(confirmButton);

		scrollContent.addView(verifyCodeLayout);
		// Closes any dialog already shown before the field is pointed at the new one.
		dismissDialog();
		this.payCode = response.getPay_code();
		this.dialog = new Dialog(this.mContext);
		// Must come before setContentView; Android rejects window feature requests after content
		// is set.
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.setContentView(this.rootLayout);
		this.dialog.setCanceledOnTouchOutside(true);
		// The window attributes are read and changed only after show(), so the transparent
		// background and the 0.8 alpha apply to the live window.
		this.dialog.show();
		Bitmap transparent = ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/transparent.png");
		Drawable transparentDrawable = ResourceUtil.toDrawable(transparent);
		this.dialog.getWindow().setBackgroundDrawable(transparentDrawable);
		WindowManager.LayoutParams layoutParams = this.dialog.getWindow().getAttributes();
		layoutParams.alpha = 0.8F;
		this.dialog.getWindow().setAttributes(layoutParams);
		// Called after setCanceledOnTouchOutside(true), so neither outside touches nor the back
		// key cancel the dialog through Dialog's own handling; key events go to BackKeyListener.
		this.dialog.setCancelable(false);
		
		this.dialog.setOnKeyListener(new BackKeyListener(this));
		
		this.confirmButton.setEnabled(true);
		// Each piece's colour span runs from the builder's length minus the piece's length to the
		// new length. The title is 11 characters, so a price of "1.0" is coloured red over 11..14.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		String title = "提醒：本次购买将花费【";

		sb.append(title);
		sb.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String price = response.getPrice();

		sb.append(price);
		sb.setSpan(new ForegroundColorSpan(Color.RED), sb.length() - price.length(), sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String desc1 = "】，通过本月话费支付。点击【";
		sb.append(desc1);
		sb.setSpan(new ForegroundColorSpan(Color.GRAY), sb.length() - desc1.length(), sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String desc2 = "确认";
		sb.append(desc2);
		sb.setSpan(new ForegroundColorSpan(Color.BLUE), sb.length() - desc2.length(), sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String desc3 = "】完成购买。";
		sb.append(desc3);
		sb.setSpan(new ForegroundColorSpan(Color.GRAY), sb.length() - desc3.length(), sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Mode "2" is the image code: the SMS hint is hidden and the get-code button stays enabled
		// so the user can ask for a new image.
		if (response.getVerify_method().equals("2")) {
			String codeHintString = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
			this.smsHintView.setVisibility(View.GONE);
			this.getCodeButton.setEnabled(true);
			this.codeInput.setText("");
			// Limits typed characters to the listed ASCII letters and digits.
			this.codeInput.setKeyListener(DigitsKeyListener.getInstance(codeHintString));
			// The image code from the response is decoded to a bitmap and drawn as the get-code
			// button background, so the button itself shows the code.
			Bitmap verifyCodeBitmap = ResourceUtil.decodeBitmap(response.getVerify_code());
			this.getCodeButton.setBackgroundDrawable(ResourceUtil.toDrawable(verifyCodeBitmap));
		} else if (response.getVerify_method().equals("1")) {
			
			// Mode "1" is the SMS code: the hint names the message number to look for, and the
			// get-code button starts greyed out during a 60 second countdown.
			this.smsHintView.setText(buildSmsHint(response.getSms_num()));
			// textview 字体大小
			this.smsHintView.setTextSize(16.0f);
			
			Bitmap disableBitmap = ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/btn_code_cancel.png");
			this.getCodeButton.setBackgroundDrawable(ResourceUtil.toDrawable(disableBitmap));
			
			// SMS codes are entered with a numeric keyboard.
			this.codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			this.getCodeButton.setTextColor(Color.parseColor("#000000"));
			this.getCodeButton.setTextSize(16.0f);
			
			this.startCountdown(60);
		}
		
		// The labels are filled last, after the mode is chosen; the price appears both in the
		// large price view and inside the coloured tip.
		this.tipView.setText(sb);
		this.appNameView.setText(response.getApp_name());
		this.payContentView.setText(response.getPay_code_name());
		this.priceView.setText(response.getPrice());
		this.billingTypeView.setText(response.getBilling_type_name());
	}

	/**
	 * Replaces the pay dialog with a result panel. Code 2 gives the blue success colour, icon and
	 * button; any other code gives red and the failure images. The new AlertDialog is stored in
	 * the dialog field.
	 */
	public final void showResultDialog(int code, String info) {
		if (this.dialog != null) {
			// cancel() closes the pay dialog before the result panel is built, so the two are
			// never on screen together.
			this.dialog.cancel();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		// Only code 2 counts as success here; every other value, including other success-like
		// codes, gets the failure look.
		int color = code == 2 ? Color.parseColor("#0d98fe") : Color.parseColor("#ff431e");

		/** 内容部分 **/
		LinearLayout resultLayout = new LinearLayout(this.mContext);
		resultLayout.setOrientation(LinearLayout.VERTICAL);
		resultLayout.setBackgroundColor(Color.parseColor("#ffffff"));

		// 装大容器的布局
		RelativeLayout svLayout = new RelativeLayout(this.mContext);
		svLayout.setBackgroundColor(color);// 设置是否成功的颜色
		svLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// 整体布局中的图标
		ImageView logoIv = new ImageView(this.mContext);
		logoIv.setScaleType(ImageView.ScaleType.FIT_XY);
		logoIv.setImageBitmap(ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/logo.png"));

		RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(ResourceUtil.dip2px(this.mContext, 70),
				ResourceUtil.dip2px(this.mContext, 35));
		rlParam.leftMargin = ResourceUtil.dip2px(this.mContext, 10);
		rlParam.topMargin = ResourceUtil.dip2px(this.mContext, 10);
		rlParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logoIv.setLayoutParams(rlParam);
		svLayout.addView(logoIv);

		// 整体布局中的文本
		TextView titleTv = new TextView(this.mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.rightMargin = ResourceUtil.dip2px(this.mContext, 10);
		titleTv.setText("手机支付");
		titleTv.setTextSize(17.0F);
		titleTv.setGravity(Gravity.CENTER);
		titleTv.setTextColor(Color.WHITE);
		titleTv.setBackgroundColor(color);

		svLayout.addView(titleTv, lp);
		resultLayout.addView(svLayout);

		LinearLayout resultArea = new LinearLayout(this.mContext);
		// The coloured result area is 7/8 of the screen width and 1/3 of its height; on 1080 by
		// 1920 that is 945 by 640 px.
		resultArea.setLayoutParams(new LinearLayout.LayoutParams((metrics.widthPixels * 7 / 8), metrics.heightPixels / 3));
		resultArea.setGravity(Gravity.CENTER);
		resultArea.setOrientation(LinearLayout.VERTICAL);
		resultArea.setBackgroundColor(color);

		resultLayout.addView(resultArea);

		ImageView iconIv = new ImageView(this.mContext);
		iconIv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		if (code == 2) {
			iconIv.setImageBitmap(ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/btn_paysuccess.png"));
		} else {
			iconIv.setImageBitmap(ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/btn_payfail.png"));
		}
		resultArea.addView(iconIv);

		TextView infoView = new TextView(this.mContext);
		infoView.setTextSize(20.0F);

		infoView.setText(info);
		infoView.setTextColor(Color.WHITE);
		infoView.setGravity(Gravity.CENTER);
		resultArea.addView(infoView);

		Button button = new Button(this.mContext);
		button.setTextColor(Color.parseColor("#ffffff"));
		button.setText("确定");
		int sideMargin = ResourceUtil.dip2px(this.mContext, 15);

		// The OK button's click goes to ResendClickListener, bound to this dialog.
		button.setOnClickListener(new ResendClickListener(this));

		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f);
		btnParams.setMargins(sideMargin, ResourceUtil.dip2px(this.mContext, 30), sideMargin, ResourceUtil.dip2px(this.mContext, 35));

		button.setLayoutParams(btnParams);

		String btnBackgroundPath = null;
		if (code == 2) {
			btnBackgroundPath = "btn_dlg_ok.png";
		} else {
			btnBackgroundPath = "btn_dlg_no.png";
		}
		Bitmap bitmap1 = ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/" + btnBackgroundPath);
		button.setBackgroundDrawable(ResourceUtil.toDrawable(bitmap1));
		resultLayout.addView(button);

		builder.setView(resultLayout);
		// builder.show() returns the AlertDialog it created; keeping it lets a later dismissDialog
		// or showResultDialog close it.
		this.dialog = builder.show();

	}

	/**
	 * Disables the get-code button and starts a fresh Timer running a CountdownTask for the given
	 * number of seconds. An older timer is cancelled first, so two countdowns never run at once.
	 */
	private void startCountdown(int time) {
		this.getCodeButton.setEnabled(false);
		this.countDownTask = new CountdownTask(this, time);
		if (this.timer != null) {
			this.timer.cancel();
		}

		this.timer = new Timer();
		// Delay 0 and period 1000 ms: the first tick runs at once, then once per second.
		this.timer.schedule(this.countDownTask, 0, 1000);
	}

	/**
	 * Dispatches on which view was clicked. Confirm validates and submits the code, cancel or
	 * close ends the payment with a failure message, and get-code requests a new code.
	 */
	public final void onClick(View view) {
		if (view == this.confirmButton) {
			String verifyCode = this.codeInput.getText().toString().trim();

			// The code is trimmed first, so whitespace-only input also counts as empty and only
			// shows a toast.
			if (verifyCode.equals("")) {
				Toast.makeText(this.mContext, "请输入验证码", Toast.LENGTH_LONG).show();
				return;
			}
			
			// In SMS mode a submit stops the countdown and turns the button back into an enabled
			// "重新获取" button, so the user can request another code if this one fails.
			if (response.getVerify_method().equals("1")) {
				if (this.timer != null) {
					this.timer.cancel();
				}
				this.getCodeButton.setText("重新获取");
				Bitmap canGetCodeBitmap = ResourceUtil.getAssetBitmap(this.mContext, "iapImageRes/btn_code.png");
				this.getCodeButton.setBackgroundDrawable(ResourceUtil.toDrawable(canGetCodeBitmap));
				
				this.getCodeButton.setTextColor(Color.parseColor("#ffffff"));
				this.getCodeButton.setEnabled(true);
			}

			// Shows the progress dialog, then sends the trade id and typed code; the reply goes to
			// a PayResultHandler bound to this dialog.
			this.showProgress();
			this.payHelper.submitVerifyCode(response.getTrade_id(), verifyCode, new PayResultHandler(
					this));
		} else if ((view == this.cancelButton) || (view == this.closeButton)) {
			// Cancel and close share this path: the dialog closes, any countdown stops, and the
			// caller is told about the cancelled payment.
			this.dismissDialog();
			if (this.timer != null) {
				this.timer.cancel();
			}

			PayResponse payResponse = new PayResponse();
			Message payDialogMessage = new Message();
			// Result code -2 with the message "支付取消" marks a user cancel; it is sent with what set
			// to Constants.RESULT_PAY_FAILURE.
			payResponse.setRes_code(-2);
			payResponse.setRes_message("支付取消");
			payDialogMessage.obj = payResponse;
			payDialogMessage.what = Constants.RESULT_PAY_FAILURE;
			resultHandler
					.sendMessage(payDialogMessage);
		} else if (view == this.getCodeButton) {
			if (this.getCodeButton == null) {
				return;
			}

			// Disabled so repeated taps do not send more requests while this one is pending;
			// handleVerifyResult enables it again.
			this.getCodeButton.setEnabled(false);

			// Only SMS mode restarts the 60 second countdown and grey style; image mode just waits
			// for the new picture.
			if (response.getVerify_method().equals("1")) {
				Bitmap disableBitmap = ResourceUtil
						.getAssetBitmap(this.mContext, "iapImageRes/btn_code_cancel.png");
				this.getCodeButton.setBackgroundDrawable(ResourceUtil.toDrawable(disableBitmap));

				this.getCodeButton.setTextColor(Color.parseColor("#000000"));
				this.getCodeButton.setTextSize(16.0f);
				
				this.startCountdown(60);
			}

			// The reply goes to a VerifyResultHandler bound to this dialog, which ends in
			// handleVerifyResult.
			this.payHelper.requestVerifyCode(response.getTrade_id(), new VerifyResultHandler(this));
		}

	}

	public final void showProgress() {
		// progressDialog is null until getInstance has run, so this is a no-op before then.
		if (this.progressDialog != null) {
			this.progressDialog.show();
		}
	}

	public final void dismissDialog() {
		// Safe to call before any dialog exists; it then does nothing.
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}

	public final void dismissProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.cancel();
		}
	}

	/**
	 * Builds the grey and blue hint "请输入序号为<number>的验证码". With number "3", the prefix is 6
	 * characters, so blue covers 6..7 and the grey suffix covers 7..11.
	 */
	private static SpannableStringBuilder buildSmsHint(String smsNumber) {
		SpannableStringBuilder smsHint = new SpannableStringBuilder();
		String smsHintStart = "请输入序号为";
		smsHint.append(smsHintStart);
		smsHint.setSpan(new ForegroundColorSpan(Color.GRAY), 0, smsHint.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		String smsNumberWrapped = smsNumber;
		// A null or empty number becomes "", so the blue span has zero length and the length
		// arithmetic cannot throw.
		if (TextUtils.isEmpty(smsNumber)) {
			smsNumberWrapped = "";
		}
		
		smsHint.append(smsNumberWrapped);
		smsHint.setSpan(new ForegroundColorSpan(Color.BLUE), smsHint.length() - smsNumberWrapped.length(),
				smsHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		String smsHintEnd = "的验证码";
		smsHint.append(smsHintEnd);
		smsHint.setSpan(new ForegroundColorSpan(Color.GRAY), smsHint.length() - smsHintEnd.length(),
				smsHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return smsHint;
	}

	// 获取验证码请求的结果处理
	static void handleVerifyResult(PayDialog payDialog, VerifyResponse verifyResponse, boolean success) {
		// Handles the reply to requestVerifyCode. The get-code button is always re-enabled first.
		// A successful reply either redraws the image code or refreshes the SMS hint, depending on
		// the dialog's mode; anything else shows the server message, if there is one.
		payDialog.getCodeButton.setEnabled(true);
		// Image mode: the new code image from the reply replaces the button background. The &&
		// chain is checked left to right, so a null reply with success false never gets
		// dereferenced.
		if (success && verifyResponse.getRes_code() == Constants.RESPONSE_SUCCESS && payDialog.response.getVerify_method().equals("2")) {
			payDialog.getCodeButton.setBackgroundDrawable(ResourceUtil.toDrawable(ResourceUtil.decodeBitmap(verifyResponse
					.getVerify_code())));
			return;
		}
		// SMS mode: the hint is rebuilt with the message number from this reply, and a toast says
		// the SMS is being sent.
		if (success && verifyResponse.getRes_code() == Constants.RESPONSE_SUCCESS && payDialog.response.getVerify_method().equals("1")) {
			payDialog.smsHintView.setText(buildSmsHint(verifyResponse.getSms_num()));
			Toast.makeText(payDialog.mContext, "短息发送中!", Toast.LENGTH_LONG).show();
			return;
		}
		// Failure path: a null reply is skipped silently; otherwise its res_message is shown.
		if (verifyResponse != null) {
			Toast.makeText(payDialog.mContext, verifyResponse.getRes_message(), Toast.LENGTH_LONG).show();
		}
	}
	
}
