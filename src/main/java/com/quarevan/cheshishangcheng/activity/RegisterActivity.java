/*
 * Registers a new account in two server round trips. Requesting a code makes sendCheckCode draw a
 * random code on the device, store it with the phone number in getCode and phoneNum, and post both
 * from a worker thread, while MyCountDownTimer locks the code button for 120 seconds. Pressing
 * register runs check(), which compares the form against those two fields, so a code must be
 * requested first. The Register runnable then posts the account on another worker thread and
 * reports through mHandler, which shows the server message and, on success, opens the login screen
 * with the phone number.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.AESUtils;
import com.quarevan.cheshishangcheng.utils.BtnClickUtils;
import com.quarevan.cheshishangcheng.utils.ProgressBarUtils;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.quarevan.cheshishangcheng.utils.ToastCustom;
import com.quarevan.cheshishangcheng.utils.ValidateUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener{

	private Button btn_tologin,btn_getcode,btn_register;
	private CountDownTimer timer;
	private EditText edit_phone,edit_code,edit_password,edit_repwd,edit_name;
	private CheckBox chk_private;
	private TextView txt_error,txt_private;
	private ImageView img_close;
	private boolean isAgree;
	private Intent intent;
	/**
	 * getCode and phoneNum are set together by sendCheckCode and read by check(). recode and
	 * message are written by the Register thread and read after it finishes; mHandler also reads
	 * message.
	 */
	private String getCode = null,recode = null,message = "",phoneNum ="";
	private final int SHOWTIME = 1500;
	protected static final int MSG_SUCCESS = 0;
	protected static final int MSG_FAILURE = 1;
	
	/**
	 * Built during field initialization on the main thread, so handleMessage runs on the UI thread
	 * and may touch views and start activities. The worker thread only posts to it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Closes the progress dialog that onClick opened before starting the Register thread,
			// for both outcomes.
			ProgressBarUtils.cancel();
			switch (msg.what) {
			case MSG_SUCCESS:
				// Shows the message field written by the Register thread rather than msg.obj; here
				// both hold the same string.
				Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
				// The 2000 ms delay lets the toast be seen before this screen finishes. The phone
				// extra carries the registered number to the login form.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						intent = new Intent(RegisterActivity.this, LoginActivity.class);
						intent.putExtra("phone", phoneNum);
						startActivity(intent);
						RegisterActivity.this.finish();
					}
				}, 2000);
				break;
			case MSG_FAILURE:
				Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		initView();
		
	}
	
	
//初始化界面控件
	private void initView() {
		img_close = (ImageView) findViewById(R.id.img_close);
		img_close.setOnClickListener(this);
		edit_phone = (EditText) findViewById(R.id.edit_phone);
		edit_password = (EditText) findViewById(R.id.edit_pwd);
		edit_repwd = (EditText) findViewById(R.id.edit_repwd);
		edit_code = (EditText) findViewById(R.id.edit_code);
		btn_getcode = (Button) findViewById(R.id.btn_getcode);
		btn_getcode.setOnClickListener(this);
		edit_name = (EditText) findViewById(R.id.edit_username);
		chk_private = (CheckBox) findViewById(R.id.chk_private);
		chk_private.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isAgree = isChecked;
			}
		});
		txt_private = (TextView) findViewById(R.id.txt_private);
		// Span offsets are character indices into this literal: 7 to 12 cover the user-agreement
		// phrase and 14 to 17 the privacy-policy phrase, and index 13 stays plain. Editing the
		// text means moving these numbers.
		SpannableString ss = new SpannableString("我已阅读并同意用户服务协议和隐私政策");
		ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
		ForegroundColorSpan span1 = new ForegroundColorSpan(Color.BLUE);
		ss.setSpan(span, 7, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(span1, 14, 18, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new UserClickText(this), 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new PrivateClickText(this), 14, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		txt_private.setText(ss);
		txt_private.setMovementMethod(LinkMovementMethod.getInstance());
		txt_private.setHighlightColor(Color.BLUE);
		txt_error = (TextView) findViewById(R.id.txt_error);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		btn_tologin = (Button) findViewById(R.id.btn_tologin);
		btn_tologin.setOnClickListener(this);
		// Runs for 120000 ms with a tick every 1000 ms. It is started only after a valid phone
		// number is entered.
		timer = new MyCountDownTimer(120000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_getcode:
			String btnContent = btn_getcode.getText().toString();
			// Only the two idle labels pass this test, so taps while the button shows a seconds
			// countdown are ignored.
			if ("重新获取".equals(btnContent) || "获取验证码".equals(btnContent)) {
				if (!TextUtils.isEmpty(edit_phone.getText().toString()) && ValidateUtils.isPhone(edit_phone.getText().toString())) {
					timer.start();
					sendCheckCode(edit_phone.getText().toString());
				} else {
					Toast.makeText(RegisterActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}
			}
			//获取验证码
			break;

		case R.id.btn_tologin:
			//跳转到登陆界面
			intent = new Intent(RegisterActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
			break;
			
		case R.id.btn_register:
			txt_error.setVisibility(View.INVISIBLE);
			txt_error.setText(null);
			// Fast repeated taps get a toast and send nothing, so one click starts at most one
			// Register thread.
			if (BtnClickUtils.isFastDoubleClick()) {
				ToastCustom.showToast(this,"请勿重复点击",SHOWTIME);
			}else{
				if (check()) {
					// The dialog stays up until mHandler.handleMessage cancels it when the
					// Register thread reports.
					ProgressBarUtils.create(this, "请求加载中……", true);
					try {
						//注册网络请求，通过子线程发送
						new Thread(Register).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
			
		case R.id.img_close:
			intent = new Intent(RegisterActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
	
	
// 获取短信验证码
	Runnable getChkcode = new Runnable() {
		@Override
		public void run() {
			// Runs on the worker thread started by sendCheckCode and reads getCode and phoneNum,
			// which that method sets just before starting it.
			HttpPost post = new HttpPost("http://www.mall.example/?m=app&c=app_my_data&a=app_register_chkcode");
			JSONObject json = new JSONObject();
			try {
				//AES加密
				String code = AESUtils.encrypt("YOUR_AES_KEY_16B", getCode);
				//编辑验证码
				String chkcode = code.substring(0, 1) + getCode + code.substring(1);
				json.put("tel", phoneNum);
				json.put("chkcode", chkcode);
				post.setEntity(new StringEntity(json.toString(), "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					System.out.println("获取验证码成功");
					String reply = EntityUtils.toString(response.getEntity());
					// Any non-empty reply counts as success and the body is not parsed. Non-200
					// statuses and exceptions are only logged, so the user sees no toast in those
					// cases.
					if (!TextUtils.isEmpty(reply)) {
						// Toast 只能在主线程显示
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(RegisterActivity.this, "请输入接收到的短信验证码", SHOWTIME);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}
				}else{
					System.out.println("Error Response: " + response.getStatusLine().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * Span over the user-agreement phrase. Tapping it opens WebViewActivity on the agreement page,
	 * with a heading string under the "img_url" extra and an empty id. The stored context is not
	 * read.
	 */
	private class UserClickText extends ClickableSpan {
		private Context context;
		public UserClickText(RegisterActivity context) {
			this.context = context;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Forces blue underlined text so the span looks like a link whatever the TextView's
			// own colors are.
			super.updateDrawState(ds);
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(true);
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
			intent.putExtra("url", "http://www.mall.example/app_malltreaty.php");
			intent.putExtra("img_url", "用户协议");
			intent.putExtra("id", "");
			startActivity(intent);
		}
	}
	
	/**
	 * Works the same as UserClickText, but for the privacy-policy phrase and page.
	 */
	private class PrivateClickText extends ClickableSpan {
		private Context context;
		public PrivateClickText(RegisterActivity context) {
			this.context = context;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(true);
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
			intent.putExtra("url", "http://www.mall.example/app_mallfalv.php");
			intent.putExtra("img_url", "隐私政策");
			intent.putExtra("id", "");
			startActivity(intent);
		}
	}
	
	
	
	private void sendCheckCode(String phone) {
		// nextInt(999999) yields 0 to 999998 with no zero padding, so a draw of 4821 gives the
		// four-digit code "4821" and the user must type exactly that.
		getCode = String.valueOf(new SecureRandom().nextInt(999999));
		phoneNum = phone;
		try {
			//获取验证码，通过子线程发送
			new Thread(getChkcode).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drives the code button: each tick shows the whole seconds left and keeps the button
	 * unclickable, and onFinish restores the retry label that onClick accepts.
	 */
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 95400 ms left shows 95.
			btn_getcode.setText(millisUntilFinished / 1000 + "秒");
			btn_getcode.setClickable(false);
		}
		@Override
		public void onFinish() {
			btn_getcode.setClickable(true);
			btn_getcode.setText("重新获取");
		}
	}

	
	
	/**
	 * Returns at the first failing rule after showing its message in txt_error. The order is:
	 * phone, phone matches the requested one, password, repeat, code, name, agreement.
	 */
	private boolean check() {
		//初始失败提示信息
		txt_error.setText(null);
		txt_error.setVisibility(View.INVISIBLE);
		//获取用户输入信息
		String phone = edit_phone.getText().toString().trim();
		String pwd = edit_password.getText().toString().trim();
		String repwd = edit_repwd.getText().toString().trim();
		String code = edit_code.getText().toString().trim();
		String name = edit_name.getText().toString().trim();
		//信息判断
		if (TextUtils.isEmpty(phone)) {
			txt_error.setText("手机号不能为空");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		if (!ValidateUtils.isPhone(phone)) {
			txt_error.setText("手机号格式不正确");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		
		// phoneNum starts as "" and is set only together with getCode, so passing this test also
		// means getCode is non-null at the code comparison below.
		if (!phoneNum.equals(edit_phone.getText().toString().trim())) {
			txt_error.setText("输入手机号与获取验证码不匹配");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		
		if (TextUtils.isEmpty(pwd)) {
			txt_error.setText("密码不能为空");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		// Checks the trimmed length with inclusive bounds: 6 and 15 characters pass, 5 and 16
		// fail.
		if (pwd.length() < 6 || pwd.length() > 15) {
			txt_error.setText("密码长度必须在6-15位之间");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		if (!repwd.equals(pwd)) {
			txt_error.setText("两次输入密码不一致");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		if (TextUtils.isEmpty(code)) {
			txt_error.setText("验证码不能为空");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		
		// Exact string match against the code drawn on the device, so typing "04821" for the code
		// "4821" fails.
		if (!getCode.equals(code)) {
			txt_error.setText("验证码错误");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		
		if (TextUtils.isEmpty(name)) {
			txt_error.setText("用户名不能为空");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		
		if (!isAgree) {
			txt_error.setText("请阅读并同意用户服务协议和隐私政策");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}
	
	
	/**
	 * 读取name  phone  password  time 上传服务器
	 */
	Runnable Register = new Runnable() {
		// Runs on the thread started from onClick after check() passes. The outcome depends only
		// on the recode field: exactly "200" selects MSG_SUCCESS, and anything else, including
		// null, selects MSG_FAILURE.
		@Override
		public void run() {
			HttpPost post = new HttpPost("http://www.mall.example/?m=app&c=app_my_data&a=app_register2");
			JSONObject json = new JSONObject();
			try {
				json.put("CInameTmp", edit_name.getText().toString());
				json.put("CustomAccountTmp", edit_phone.getText().toString());
				String time = String.valueOf(System.currentTimeMillis() / 1000);
				// The salt is five hex characters, taken from indices 1 to 5 of the MD5 of the
				// current Unix time in seconds. It is sent as timeStamp and also mixed into the
				// password hash.
				time = RegisterActivity.md5(time).substring(1, 6);
				json.put("timeStamp", time);
				json.put("from", "5");
				// Sends md5(md5(password) + salt), each hash as 32 lowercase hex characters.
				json.put("CIPwdTmp", RegisterActivity.md5(RegisterActivity.md5(edit_password.getText().toString()) + time));
				// City comes from the "location" preference and is "" when it was never stored.
				json.put("city", SharedPreferencesUtils.get(RegisterActivity.this, "location", ""));
				post.setEntity(new StringEntity(json.toString(), "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					System.out.println("注册成功");
					String reply = EntityUtils.toString(response.getEntity());
					JSONObject object = new JSONObject(reply);
					recode = object.getString("code");
					message = object.getString("message");
				}else{
					System.out.println("Error Response: " + response.getStatusLine().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ("200".equals(recode)) {
				mHandler.obtainMessage(MSG_SUCCESS,message).sendToTarget();
			}else{
				mHandler.obtainMessage(MSG_FAILURE,message).sendToTarget();
			}
		}
	};
	
	
	/**
	 * 生成MD5
	 * 
	 * @param value 要被加密的字符串
	 */
	public static String md5(String value) {
		// Null or empty input returns "" without hashing, and so does a missing MD5 provider.
		if (TextUtils.isEmpty(value))
			return "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(value.getBytes());
			byte digest[] = messageDigest.digest();
			String digestHex = "";
			for (byte b : digest) {
				// The 0xFF mask turns the signed byte into 0 to 255, so -1 prints "ff". A single
				// digit such as 10's "a" is padded to "0a", so the result is always 32 characters.
				String hex = Integer.toHexString(b & 0xFF);
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				digestHex += hex;
			}
			return digestHex;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Unix time in whole seconds, the same value Register derives its salt from.
	 */
	public String getTime() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
}
