/*
 * Runs a three-step login on background threads and hands the outcome back to the UI thread
 * through a Handler. Tapping login validates the fields, shows a progress dialog and starts
 * getTimeStamp. On success that starts Login, which starts getToken, and getToken posts
 * MSG_SUCCESS. The steps pass their results through the activity's fields (timeStamp, data, token,
 * message), each written by one step and read by the next step or by mHandler. On success mHandler
 * saves the account details to shared preferences, sets result code 1 with the same details as
 * extras, and finishes after two seconds.
 */
package com.quarevan.cheshishangcheng.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.BtnClickUtils;
import com.quarevan.cheshishangcheng.utils.ProgressBarUtils;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.quarevan.cheshishangcheng.utils.ValidateUtils;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class LoginActivity extends Activity implements View.OnClickListener {

	private ImageView img_username_del;
	private ImageView img_pwd_del;
	private ImageView img_right_exit;

	private EditText edit_username;
	private EditText edit_password;
	private TextView txt_error;
	private TextView txt_findpwd;
	private Button btn_login;
	private Button btn_login_reg;

	private String recode = "";
	/**
	 * Text shown in the toast for both outcomes; it is written on background threads before any
	 * message is posted, then read by mHandler.
	 */
	private String message = "";
	private Intent intent;
	/**
	 * The "data" object from a successful login response; getToken reads tel1 from it, and
	 * mHandler reads username, tel1, image and nickname from it.
	 */
	private JSONObject data;
	private String phone = "";
	/**
	 * The "phone" extra the caller passed in, which initView prefers over the saved phone when
	 * prefilling the account field.
	 */
	private String phones = "";
	/**
	 * Stays "" until getToken succeeds; mHandler saves whatever value it holds at that point.
	 */
	private String token = "";
	/**
	 * The login code that getTimeStamp fetches and Login mixes into the password hash.
	 */
	private String timeStamp = "";
	
	/**
	 * Values for msg.what that mHandler switches on.
	 */
	protected static final int MSG_SUCCESS = 0;
	protected static final int MSG_FAILURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		
	}

	/**
	 * Created with the no-argument constructor during field setup, so it is bound to the Looper of
	 * the thread that builds the activity; this lets background runnables post results there and
	 * touch views safely.
	 */
	private Handler mHandler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				ProgressBarUtils.cancel();
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT)
						.show();// 提示结果
				try {
					// The typed account decides which value comes from the form and which comes
					// from the server. For a phone number, the phone is taken as typed and the
					// username from data; for anything else, the username is taken as typed and
					// the phone from data's tel1.
					if (ValidateUtils.isPhone(edit_username.getText()
							.toString().trim())) {
						// Each key is removed before it is put, so the stored value is replaced
						// rather than merged.
						SharedPreferencesUtils.remove(LoginActivity.this,
								"phone");
						SharedPreferencesUtils.put(LoginActivity.this, "phone",
								edit_username.getText().toString().trim());
						SharedPreferencesUtils.remove(LoginActivity.this,
								"username");
						try {
							SharedPreferencesUtils.put(LoginActivity.this,
									"username", data.get("username").toString()
											.trim());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						SharedPreferencesUtils.remove(LoginActivity.this,
								"username");
						SharedPreferencesUtils.put(LoginActivity.this,
								"username", edit_username.getText().toString()
										.trim());
						SharedPreferencesUtils.remove(LoginActivity.this,
								"phone");
						try {
							SharedPreferencesUtils.put(LoginActivity.this,
									"phone", data.get("tel1").toString().trim());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					SharedPreferencesUtils.remove(LoginActivity.this,
							"password");
					SharedPreferencesUtils.put(LoginActivity.this, "password",
							edit_password.getText().toString().trim());
					// Both keys are cleared first; an empty image string leaves no "icon" key, so
					// the get with default "" below yields "".
					SharedPreferencesUtils.remove(LoginActivity.this, "icon");
					SharedPreferencesUtils
							.remove(LoginActivity.this, "nickname");
					try {
						if (!data.get("image").toString().equals("")) {
							SharedPreferencesUtils.put(LoginActivity.this,
									"icon", data.get("image").toString().trim()); // 存储用户头像
						}
						SharedPreferencesUtils.put(LoginActivity.this,
								"nickname", data.get("nickname").toString()
										.trim()); // 存储用户昵称
					} catch (JSONException e) {
						e.printStackTrace();
					}
					SharedPreferencesUtils.remove(LoginActivity.this, "token");
					SharedPreferencesUtils.put(LoginActivity.this, "token",
							token);
					// The extras are read back from the preferences just written, so they match
					// what was stored, including the "" defaults.
					Intent intent = getIntent();
					intent.putExtra("userphone", (String) SharedPreferencesUtils.get(
									LoginActivity.this, "phone", ""));
					intent.putExtra("username", (String) SharedPreferencesUtils.get(
									LoginActivity.this, "username", ""));
					intent.putExtra("nickname", (String) SharedPreferencesUtils.get(
									LoginActivity.this, "nickname", ""));
					intent.putExtra("usericon", (String) SharedPreferencesUtils.get(
									LoginActivity.this, "icon", ""));
					intent.putExtra("token", (String) SharedPreferencesUtils.get(LoginActivity.this, "token", ""));
					// Result code 1 reaches only a caller that started this activity for a result.
					setResult(1, intent);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				// The two-second delay lets the success toast show before the activity closes.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// 登录跳转
						finish();
					}
				}, 2000);
				break;
			case MSG_FAILURE:
				ProgressBarUtils.cancel();
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT)
						.show();// 提示结果
				break;
			default:
				break;
			}
		}

	};

	// 获取登录码
	Runnable getTimeStamp = new Runnable() {

		@Override
		public void run() {
			// Step one fetches a login code for the typed account.
			HttpPost httpPost = new HttpPost("http://www.shop.example/?m=app&c=app_my_data&a=app_login_code");
			try {
				// The body is a plain form-style string (account=...), not JSON like the later
				// steps, and the account is sent untrimmed.
				String Content = "account=" + edit_username.getText().toString();
				httpPost.setEntity(new StringEntity(Content, "UTF-8"));
				
				HttpResponse response = new DefaultHttpClient()
						.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity());
					JSONObject object = new JSONObject(result);
					// The response's "code" is compared as a string, so a JSON number 200 also
					// passes, since getString converts it.
					if (object.getString("code").equals("200")) {
						timeStamp = object.getString("data");
						try {
							// The next step runs on its own new thread; this thread ends here
							// without posting anything.
							new Thread(Login).start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						message = object.getString("message");
						mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
					}
				} else {
					System.out.println("Error Response: "
							+ response.getStatusLine().toString());
					// A non-200 HTTP status, a thrown exception, or a non-"200" code from the
					// server each post MSG_FAILURE, so the progress dialog is always dismissed.
					message = "登录出错,请稍后重试";
					mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = "登录出错,请稍后重试";
				mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
			}
		}
	};

	// 登录
	Runnable Login = new Runnable() {

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("http://www.shop.example/?m=app&c=app_my_data&a=app_login2");
			JSONObject object = new JSONObject();
			try {
				// The account goes under CustomAccount1 when it validates as a phone number and
				// under CustomAccountNickname otherwise; the same isPhone test decides what
				// mHandler stores.
				if (ValidateUtils.isPhone(edit_username.getText()
						.toString().trim())) {
					object.put("CustomAccount1", edit_username.getText()
							.toString());
				} else {
					object.put("CustomAccountNickname", edit_username.getText()
							.toString());
				}
				// Password hash: the raw password text is hashed to 32 hex characters, the login
				// code is appended, and the result is hashed again. For example, md5("pw") plus a
				// code "123" gives md5(<32 hex>+"123").
				object.put(
						"CustomPwd1",
						md5(md5(edit_password.getText().toString()) + timeStamp));
				
				httpPost.setEntity(new StringEntity(object.toString(), "UTF-8"));

				// Unlike the other two steps, the HTTP status is not checked here; a body that is
				// not JSON falls into the catch below.
				HttpResponse response = new DefaultHttpClient().execute(httpPost);
				
				System.out.println("登陆成功");
				
				String content = EntityUtils.toString(response.getEntity());
				JSONObject result = new JSONObject(content);
				recode = result.getString("code");
				message = result.getString("message");
				if (recode.equals("200")) {
					// Must be set before getToken starts, because getToken reads tel1 from it.
					data = result.getJSONObject("data");
					try {
						new Thread(getToken).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = "登录出错,请稍后重试";
				mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
			}
		}
	};

	// 获取token
	Runnable getToken = new Runnable() {

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("http://www.shop.example/?m=zhibo&c=zhibo&a=get_token");
			JSONObject object = new JSONObject();
			try {
				// The token is requested by the server's phone number (tel1), not by what was
				// typed, so it works for username logins too.
				object.put("CustomAccount1", data.get("tel1").toString());
				httpPost.setEntity(new StringEntity(object.toString(), "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity());
					JSONObject object2 = new JSONObject(result);
					token = object2.getString("data");
				} else {
					System.out.println("Error Response: "+ response.getStatusLine().toString());
				}
			} catch (Exception e) {
				// A failed token request is only logged; the login still counts as successful.
				e.printStackTrace();
			}
			// Sent on every path through this step, so a failed token request still ends in
			// MSG_SUCCESS with token left at its previous value.
			mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
		}
	};

	private void initView() {
		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_password = (EditText) findViewById(R.id.edit_password);
		img_username_del = (ImageView) findViewById(R.id.img_username_del);
		img_username_del.setOnClickListener(this);
		img_pwd_del = (ImageView) findViewById(R.id.img_pwd_del);
		img_right_exit = (ImageView) findViewById(R.id.img_right_exit);
		img_pwd_del.setOnClickListener(this);
		img_right_exit.setOnClickListener(this);
		try {
			// A non-empty "phone" extra wins over the saved phone; getStringExtra returns null
			// when the extra is absent, which the null check handles.
			phones = getIntent().getStringExtra("phone");
			String get_phone = (String) SharedPreferencesUtils.get(LoginActivity.this, "phone", "");
			if (phones != null && !phones.equals("")) {
				edit_username.setText(phones);
			} else if (!get_phone.equals("")) {
				edit_username.setText(get_phone);
				// The text watchers are added after this point, so the prefill does not reach
				// them; the clear icon is shown here by hand, and only for the saved-phone case.
				img_username_del.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		edit_username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear icon while the field has at least one character and hides it
				// when the field is empty.
				if (s != null && !"".equals(s) && s.length() >= 1) {
					img_username_del.setVisibility(View.VISIBLE);
				} else {
					img_username_del.setVisibility(View.GONE);
				}
			}
		});

		edit_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !"".equals(s) && s.length() >= 1) {
					img_pwd_del.setVisibility(View.VISIBLE);
				} else {
					img_pwd_del.setVisibility(View.GONE);
				}
			}
		});
		txt_error = (TextView) findViewById(R.id.txt_error);
		txt_findpwd = (TextView) findViewById(R.id.txt_findpwd);
		txt_findpwd.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_login_reg = (Button) findViewById(R.id.btn_login_reg);
		btn_login_reg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_username_del: // 刪除用戶名
			edit_username.setText(null);
			break;
		case R.id.img_pwd_del: // 刪除密碼
			edit_password.setText(null);
			break;
		case R.id.img_right_exit: // 返回
			finish();
			break;
		case R.id.btn_login: // 登錄
			txt_error.setVisibility(View.INVISIBLE);
			txt_error.setText(null);
			// A fast second tap only shows a toast, so a single tap never starts two login chains
			// at once.
			if (!BtnClickUtils.isFastDoubleClick()) {
				if (Check()) {
					// 登录验证
					ProgressBarUtils.create(LoginActivity.this, " 登录中……", true);
					try {
						new Thread(getTimeStamp).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(LoginActivity.this, "请勿重复点击", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.btn_login_reg: // 註冊
			// Registration and password recovery both replace this screen: the new activity is
			// started and this one finishes.
			intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.txt_findpwd: // 忘記密碼
			intent = new Intent(LoginActivity.this, FindPwdActivity.class);
			// The typed account is forwarded as "phone" only when it validates as a phone number.
			if (ValidateUtils.isPhone(edit_username.getText().toString()
					.trim())) {
				phone = edit_username.getText().toString().trim();
				intent.putExtra("phone", phone);
			}
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the trimmed fields in order (account, then password) and shows only the first error.
	 * Returns true only when both fields are non-empty.
	 */
	private boolean Check() { // 登錄控件檢查
		String username = edit_username.getText().toString().trim();
		String password = edit_password.getText().toString().trim();
		if (ValidateUtils.isEmpty(username)) {
			txt_error.setVisibility(View.VISIBLE);
			txt_error.setText("手机号不可为空");
			return false;
		} else if (ValidateUtils.isEmpty(password)) {
			txt_error.setVisibility(View.VISIBLE);
			txt_error.setText("密码不可为空");
			return false;
		}
		return true;
	}

	/**
	 * Returns the digest as lowercase hex; null or empty input returns "" without hashing. The
	 * bytes come from the platform default charset.
	 */
	public static String md5(String str) {
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(str.getBytes());
			String result = "";
			for (byte b : bytes) {
				// Masking with 0xff stops negative bytes from sign-extending: (byte)0xAB gives
				// "ab" rather than "ffffffab".
				String temp = Integer.toHexString(b & 0xff);
				if (temp.length() == 1) {
					// Single-digit values are padded so each byte adds exactly two characters:
					// 0x0a becomes "0a", and 16 bytes give 32 characters.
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
}
