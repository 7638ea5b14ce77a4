/*
 * Edits one profile field, chosen by the "key" extra, and returns the result to the calling
 * screen. Saving runs two chained background threads. getTimeStamp posts the stored account to
 * fetch a server token and, when the JSON code is "200", starts getChangeInfo. getChangeInfo
 * checks the input, hashes the stored password with that token, and posts the old credentials
 * together with the new field values. Both threads report back through mHandler, which shows a
 * toast and, on success, sets a result code for the field and finishes after two seconds. In
 * phone-binding mode, sendCheckCode stores a code and the target number, which getChangeInfo later
 * compares against what the user typed.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.quarevan.cheshishangcheng.utils.ValidateUtils;

import java.lang.reflect.InvocationTargetException;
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

public class ChangeInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the "code" string from the update response; only "200" is treated as success in
	 * getChangeInfo.
	 */
	private String recode = "";
	private ImageView img_title_left;
	private TextView txt_title_left, txt_title_right, txt_chkcode,changeitem;
	private Button btn_getcode;
	private EditText changeinfo, edit_chkcode;
	/**
	 * key selects which field is edited and value is its current text; username and userpwd are
	 * the stored login, read once in onCreate.
	 */
	private String key, value, errmessage,username=null,userpwd=null;
	private Intent intentback;
	/**
	 * Shared across threads: message and data come from the update response, phoneNum and getCode
	 * from sendCheckCode, and timeStamp from getTimeStamp.
	 */
	private String message = "",data = "",phoneNum = "",getCode = "",timeStamp = "";
	/**
	 * Created only in phone-binding mode; the code button that starts it is visible only in that
	 * mode.
	 */
	private CountDownTimer timer;
	protected static final int MSG_SUCCESS = 0;
	protected static final int MSG_FAILURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changeinfo);
		// Both preferences default to "" when nothing is stored.
		username=(String) SharedPreferencesUtils.get(ChangeInfoActivity.this, "phone", "");
		userpwd=(String) SharedPreferencesUtils.get(ChangeInfoActivity.this, "password", "");
		
		init();
	}

	private void init() {
		img_title_left = (ImageView) findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(this);
		txt_title_left = (TextView) findViewById(R.id.txt_title_left);
		txt_title_left.setOnClickListener(this);
		txt_title_right = (TextView) findViewById(R.id.txt_title_right);
		txt_title_right.setOnClickListener(this);
		// 控件
		changeitem = (TextView) findViewById(R.id.txt_changeitem);
		changeinfo = (EditText) findViewById(R.id.edit_changeinfo);
		edit_chkcode = (EditText) findViewById(R.id.edit_chkcode);
		txt_chkcode = (TextView) findViewById(R.id.txt_chkcode);
		btn_getcode = (Button) findViewById(R.id.btn_getcode);
		btn_getcode.setOnClickListener(this);
		LinearLayout LL_chkcode = (LinearLayout) findViewById(R.id.LL_chkcode);

		// 接收intent内容
		Intent intent = getIntent();
		key = intent.getStringExtra("key");
		value = intent.getStringExtra("value");
		changeitem.setText(key);
		changeinfo.setHint(value);

		// Phone-binding mode swaps the label and hints and reveals the code row; every other key
		// keeps the label and hint taken from the extras.
		if (key.equals("手机绑定:")) {
			changeitem.setText("手机号:");
			changeinfo.setHint("请输入11位手机号");
			edit_chkcode.setHint("请输入验证码");
			// 控件显示
			LL_chkcode.setVisibility(View.VISIBLE);
			edit_chkcode.setVisibility(View.VISIBLE);
			txt_chkcode.setVisibility(View.VISIBLE);
			btn_getcode.setVisibility(View.VISIBLE);
			// 120 000 ms in 1000 ms steps, so the button counts down from about 119 seconds.
			timer = new MyCountDownTimer(120 * 1000, 1000);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
		case R.id.txt_title_left://退回上一功能
			// Leaving without saving returns RESULT_OK with the original value under "changeInfo",
			// so the caller keeps its text unchanged.
			getIntent().putExtra("changeInfo", value);// 不修改返回原来值
			setResult(RESULT_OK, getIntent());
			this.finish();
			break;
		case R.id.txt_title_right:// 保存并修改
			// Empty input shows a toast built from the start of the label. Other keys keep four
			// characters, for example "真实姓名:" gives "真实姓名". Phone mode keeps three, because its
			// label is "手机号:".
			if (ValidateUtils.isEmpty(changeinfo.getText().toString())) {
				if (!key.equals("手机绑定:")) {
					Toast.makeText(
							ChangeInfoActivity.this,
							changeitem.getText().toString()
									.substring(0, 4)
									+ "不能为空", 2000).show();
					
				} else {
					Toast.makeText(
							ChangeInfoActivity.this,
							changeitem.getText().toString()
									.substring(0, 3)
									+ "不能为空", 2000).show();
					
				}
			} else {
					try {
						// Only the token request starts here; getChangeInfo is launched from
						// getTimeStamp after timeStamp is set, so the password hash uses the fresh
						// token.
						new Thread(getTimeStamp).start();
						// Hides the soft keyboard after saving starts.
						InputMethodManager imm = (InputMethodManager) this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// 得到InputMethodManager的实例
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			break;

		case R.id.btn_getcode:
			String s = btn_getcode.getText().toString();
			// Acts only while the button shows its initial or retry label; during the countdown
			// the label is a number of seconds, so clicks are ignored.
			if ("重新获取".equals(s) ||"获取验证码".equals(s)) {
				if (TextUtils.isEmpty(changeinfo.getText().toString())
						|| !ValidateUtils.isPhone(changeinfo.getText().toString())) {
					Toast.makeText(ChangeInfoActivity.this, "请输入正确的手机号",
							Toast.LENGTH_SHORT).show();
				} else {
					Log.e("111111111", changeinfo.getText().toString());
					// The countdown starts before the code is generated and sent.
					timer.start();// 开始读秒
					sendCheckCode(changeinfo.getText().toString());// 获取验证码
				}
			}
			break;
		default:
			break;
		}
	}

	// 修改个人信息
	Runnable getChangeInfo = new Runnable() {
		// Runs on a worker thread started by getTimeStamp, so it reads the view text off the main
		// thread and reports back only through mHandler.
		public void run() {

			HttpPost httppost = new HttpPost(
					"http://www.mall.example/?m=app&c=app_my_data&a=app_update_per_data2");
			JSONObject json = new JSONObject();
			try {
				String accountKey;
				JSONObject newPersonMessage = new JSONObject();
				JSONObject oldPersonMessage = new JSONObject();
				// 设置参数
				if (ValidateUtils.isPhone(username.trim())) {
					accountKey = "CustomAccount1";
				} else {
					accountKey = "CustomAccountNickname";
				}
				oldPersonMessage.put(accountKey,username);
				//md5加密密码
					String password = userpwd;
					// The sent hash is md5(md5(userpwd) + timeStamp). Because md5 returns "" for
					// empty input, an empty stored password reduces to md5(timeStamp).
					password=md5(password);
					// 发送到服务器，需要timeStamp和自己加密
					password = md5(password + timeStamp);
					oldPersonMessage.put("CustomPwd1",password);

				// Each accepted branch fills all six keys, leaving only the edited one non-empty.
				// A failed check posts a failure and adds nothing.
				if (changeinfo.getText().toString().length() != 0) {
					if (key.equals("真实姓名:")) {
						newPersonMessage.put("realname", changeinfo
								.getText().toString());
						newPersonMessage.put("nickname", "");
						newPersonMessage.put("email", "");
						newPersonMessage.put("address", "");
						newPersonMessage.put("image", "");
						newPersonMessage.put("tel1", "");
					}
					if (key.equals("用户昵称:")) {
						newPersonMessage.put("realname", "");
						newPersonMessage.put("nickname", changeinfo
								.getText().toString());
						newPersonMessage.put("email", "");
						newPersonMessage.put("address", "");
						newPersonMessage.put("image", "");
						newPersonMessage.put("tel1", "");
					}
						if (key.equals("用户邮箱:")) {
							if (ValidateUtils.isEmail(changeinfo.getText()
									.toString())) {
								newPersonMessage.put("realname", "");
								newPersonMessage.put("nickname", "");
								newPersonMessage.put("email", changeinfo.getText()
										.toString());
								newPersonMessage.put("address", "");
								newPersonMessage.put("image", "");
								newPersonMessage.put("tel1", "");
							}else {
								System.out.println("邮箱格式不正确");
								errmessage="邮箱格式不正确";

								mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();// 在线程中返回标志
							}
						}
					if (key.equals("用户地址:")) {
						newPersonMessage.put("realname", "");
						newPersonMessage.put("nickname", "");
						newPersonMessage.put("email", "");
						newPersonMessage.put("address", changeinfo
								.getText().toString());
						newPersonMessage.put("image", "");
						newPersonMessage.put("tel1", "");
					}
					// Phone checks run in this order: number format, code present, code equal to
					// getCode, then number equal to phoneNum. A number changed after the code was
					// requested is rejected at the last step.
					if (key.equals("手机绑定:")) {
						if (ValidateUtils.isPhone(changeinfo.getText()
								.toString())) {
							if (TextUtils.isEmpty(edit_chkcode.getText()
									.toString())) {
								System.out.println("验证码不能为空");
								errmessage="验证码不能为空";

								mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();// 在线程中返回标志
							}else if (!getCode.equals(edit_chkcode.getText()
									.toString())) {
								System.out.println("验证码错误");
								errmessage="验证码错误";

								mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();// 在线程中返回标志
							} else if (!phoneNum.equals(changeinfo.getText().toString())) {
								System.out.println("手机号与验证码不匹配");
								errmessage="手机号与验证码不匹配";

								mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();// 在线程中返回标志
							}else {
							newPersonMessage.put("realname", "");
							newPersonMessage.put("nickname", "");
							newPersonMessage.put("email", "");
							newPersonMessage.put("address", "");
							newPersonMessage.put("image", "");
							newPersonMessage.put("tel1", changeinfo
									.getText().toString());
						}
						}else {
							System.out.println("手机号格式不正确");
							errmessage="手机号格式不正确";

							mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();// 在线程中返回标志
						}
					}
				
				// An empty object means a check failed and its failure was already posted, or the
				// key matched no branch. Returning here also skips the result dispatch below.
				if (newPersonMessage.length() == 0) return;// 检查没过，不发修改请求
				json.put("newPersonMessage", newPersonMessage);
				json.put("oldPersonMessage", oldPersonMessage);
				httppost.setEntity(new StringEntity(json.toString(), "UTF-8"));
				// 发出HTTP request
				HttpResponse httpresponse = new DefaultHttpClient()
						.execute(httppost);

				// 若状态码为200 ok
				if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					System.out.println("获取修改个人资料成功");
					// 取出回应字串
					String strResult = EntityUtils.toString(httpresponse
							.getEntity());
					JSONObject jsonobject2 = new JSONObject(strResult);
					Log.e("999999", jsonobject2.toString());
					recode = jsonobject2.getString("code");
					message = jsonobject2.getString("message");
					data = jsonobject2.getString("data");
						}else{
							System.out.println("Error Response: "+ httpresponse.getStatusLine().toString());
							}
				} else {
					System.out.println("1234567");
					errmessage="请输入修改信息";
					mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();// 在线程中返回标志
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Exceptions and non-200 responses also reach here, with recode and message left as
			// they were.
			if("200".equals(recode)){
				// 成功
				mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();// 在线程中返回标志
			}else {
				errmessage = message;
				mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();// 在线程中返回标志
			}
		}
		
	};
	
	/**
	 * Posts "account=<username>" as the body. A "200" code stores "data" as timeStamp and chains
	 * to getChangeInfo. Any other code toasts through runOnUiThread. An HTTP error or exception
	 * reports through mHandler.
	 */
	Runnable getTimeStamp = new Runnable() {
		
		@Override
		public void run() {
			
			HttpPost httppost = new HttpPost(
					"http://www.mall.example/?m=app&c=app_my_data&a=app_login_code");
			// 设置参数
			try { 
				//timeStamp
				String params = "account="+username;
				httppost.setEntity(new StringEntity(params, "UTF-8"));	
				// 发出HTTP request
				HttpResponse httpresponse = new DefaultHttpClient()
						.execute(httppost);

				// 若状态码为200 ok
				if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					//取出登录服务器回应字串验证
					String strResult = EntityUtils.toString(httpresponse
							.getEntity());
					JSONObject jsonobject = new JSONObject(strResult);
					String code = jsonobject.getString("code");
					Log.e("1233", jsonobject.toString());
					if (code.equals("200")) {
						//获取时间戳
						timeStamp = jsonobject.getString("data");
						try {
							new Thread(getChangeInfo).start();// 修改个人信息
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else {
						// Toast只能在主线程中显示
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ChangeInfoActivity.this, "登录出错,请稍后重试", 2000).show();
							}
						});
					}	
				}else{
					System.out.println("Error Response: "
							+ httpresponse.getStatusLine().toString());
					errmessage = "登录出错,请稍后重试";
					mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();// 在线程中返回标志
					}
			} catch (Exception e) {
				e.printStackTrace();
				errmessage = "登录出错,请稍后重试";
				mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();// 在线程中返回标志
			}
		}
	};

	/**
	 * 
	 * 描述：handler处理机制
	 */
	private Handler mHandler = new Handler() {
		// Runs on the main thread. MSG_FAILURE shows the errmessage field rather than msg.obj, so
		// errmessage is always set before posting.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
					Toast.makeText(ChangeInfoActivity.this, message, Toast.LENGTH_SHORT).show();
					intentback = new Intent();
					intentback.putExtra("changeInfo", data);
					// Result codes 1000 to 1004 tell the caller which field changed; the new text
					// travels in "changeInfo".
					if (key.equals("真实姓名:")) {
						setResult(1000, intentback);
					}
					if (key.equals("用户昵称:")) {
						setResult(1001, intentback);
					}
					if (key.equals("用户邮箱:")) {
						setResult(1002, intentback);
					}
					if (key.equals("用户地址:")) {
						setResult(1003, intentback);
					}
					if(key.equals("手机绑定:")){
						// The stored "phone" preference, also used as the login account, is
						// replaced only when the returned data is a valid phone number.
						if (ValidateUtils.isPhone(data)) {
							try {
								SharedPreferencesUtils.remove(ChangeInfoActivity.this, "phone");
								SharedPreferencesUtils.put(ChangeInfoActivity.this, "phone", data);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
						
						
						setResult(1004, intentback);
					}
					//延迟执行关闭
					final Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {
			            public void run() {
			            	//finish()关闭Activity
			            	ChangeInfoActivity.this.finish();
			            }
			        }, 2000);
					break;
			case MSG_FAILURE:// 失败
				Toast.makeText(ChangeInfoActivity.this, errmessage, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * nextInt(999999) gives 0 to 999998 without zero padding, so a draw of 4821 becomes "4821".
	 * The number is kept so getChangeInfo can match it against the field.
	 */
	private void sendCheckCode(String phoneNum) {
		// 获取验证码
		SecureRandom r = new SecureRandom();
		getCode = String.valueOf(r.nextInt(999999));
		this.phoneNum = phoneNum;
		
		try {
			new Thread(getChkcode).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts JSON {tel, chkcode}. Any non-empty body on HTTP 200 shows a centred toast; other
	 * outcomes are only logged.
	 */
	Runnable getChkcode = new Runnable() {
		public void run() {
			HttpPost httppost = new HttpPost(
					"http://www.mall.example/?m=app&c=app_my_data&a=app_unbind_chkcode");
			JSONObject json = new JSONObject();
			try {
				json.put("tel", phoneNum);
				json.put("chkcode", getCode);
				httppost.setEntity(new StringEntity(json.toString(), "UTF-8"));
				// 发出HTTP request
				HttpResponse httpresponse = new DefaultHttpClient()
						.execute(httppost);
				// 若状态码为200 ok
				if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					System.out.println("获取验证码成功");
					// 取出回应字串
					String strResult = EntityUtils.toString(httpresponse
							.getEntity());
					if (!TextUtils.isEmpty(strResult)) {
						// 短暂显示Toast消息，需在主线程中显示
						runOnUiThread(new Runnable() {
							public void run() {
								Toast toast = Toast.makeText(ChangeInfoActivity.this,
										"请输入接收到的短信验证码",
										1500);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}
				} else {
					System.out.println("Error Response: "
							+ httpresponse.getStatusLine().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 
	 * md5加密
	 */
	public static String md5(String str) {

		// Both null and empty input return "" without hashing.
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			byte[] bytes = md5.digest(str.getBytes());
			String result = "";
			for (byte b : bytes) {
				// b & 0xff turns the signed byte into 0 to 255. A single digit is zero-padded, so
				// 0x0A becomes "0a" and the 16 digest bytes always give 32 characters.
				String temp = Integer.toHexString(b & 0xff);
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				result += temp;
			}
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Each tick shows the whole seconds left and keeps the button disabled; for example, 119500 ms
	 * shows "119秒". onFinish sets "重新获取", which onClick accepts again.
	 */
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btn_getcode.setText((millisUntilFinished / 1000 + "秒"));
			btn_getcode.setClickable(false);
		}

		@Override
		public void onFinish() {
			btn_getcode.setClickable(true);
			btn_getcode.setText("重新获取");
		}
	}
	
}
