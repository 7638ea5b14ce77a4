/*
 * Runs a password-reset screen where the user enters a phone number, asks for an SMS code, types a
 * new password twice and then types the code. Asking for a code makes a random number on the
 * device and stores it with the phone number in getCode and phoneNum. It also starts a 120-second
 * countdown on the button and posts both values from a worker thread. Submitting checks the inputs
 * against those stored values and shows a progress dialog. A worker thread then fetches a
 * timestamp and chains a second thread that posts the account with the password hashed against
 * that timestamp. The outcome returns to the main thread through mHandler, with the toast text
 * carried in the shared message field; on success the screen opens LoginActivity with the phone
 * number.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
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
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class FindPwdActivity extends Activity implements View.OnClickListener{
    private Button btn_getcode,btn_submit;
    private EditText edit_phone,edit_password,edit_code,edit_repwd;
    private ImageView img_back;
    private TextView txt_error;

    /**
     * Built in init with a 120 s total and 1 s ticks, and started again on each code request.
     */
    private CountDownTimer timer;//倒计时器
    /**
     * Code sent most recently; it stays null until the first request, and check() compares the
     * typed code with it.
     */
    private String getCode=null;
    private String message="";
    private String phone = "";
    /**
     * Phone number the current code was sent to; it is "" until a code is requested.
     */
    private String phoneNum = "";
    private String recode = null;
    protected static final int MSG_SUCCESS = 0;//获取到提示数据
    protected static final int MSG_FAILURE = 1;//获取数据失败
    /**
     * Used as the duration argument for several toasts.
     */
    private final int SHOWTIME = 1500;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpwd);
        init();
    }

    /**
     * Binds the views and listeners, then fills in the phone field when the launching intent
     * carries a non-empty "phone" extra.
     */
    private void init(){
        edit_phone = (EditText)findViewById(R.id.edit_phone);
        edit_password = (EditText)findViewById(R.id.edit_pwd);
        edit_repwd = (EditText)findViewById(R.id.edit_repwd);
        edit_code = (EditText)findViewById(R.id.edit_code);
        btn_getcode = (Button)findViewById(R.id.btn_getcode);
        btn_getcode.setOnClickListener(this);
        txt_error = (TextView)findViewById(R.id.txt_error);
        btn_submit = (Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        img_back = (ImageView)findViewById(R.id.img_back);
        img_back.setOnClickListener(this);

        //获取从登录页面传递过来的手机号码的值
        phone = getIntent().getStringExtra("phone");
        String sharedPhone = (String) SharedPreferencesUtils.get(
                FindPwdActivity.this, "phone", "");
        if(phone != null && !phone.equals("")){
            edit_phone.setText(phone);
        }
        // At 45,300 ms remaining, onTick shows "45秒", because it divides by 1000 with integer
        // division.
        timer=new MyCountDownTimer(120000,1000);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            //获取验证码
            case R.id.btn_getcode://获取手机验证码
                // The button text doubles as state: during the countdown onTick replaces it with
                // "N秒", so taps fall outside both idle labels and send nothing.
                String text = btn_getcode.getText().toString();
                if ("重新获取".equals(text) || "获取验证码".equals(text)){
                    if(!TextUtils.isEmpty(edit_phone.getText().toString()) && ValidateUtils.isPhone(edit_phone.getText().toString())){
                        // The timer starts before the request thread, so the button locks even if
                        // sending the code fails later.
                        timer.start();
                        sendCheckCode(edit_phone.getText().toString());
                    }else{
                        Toast.makeText(FindPwdActivity.this, "请输入正确的手机号",
                                2000).show();
                    }
                }
                break;
            //确认修改按钮
            case R.id.btn_submit:
                txt_error.setVisibility(View.INVISIBLE);
                txt_error.setText(null);
                // When the tap counts as a fast repeat, only a toast appears and nothing is
                // validated or sent.
                if (BtnClickUtils.isFastDoubleClick()) {
                    ToastCustom.showToast(FindPwdActivity.this, "请勿重复点击", SHOWTIME);
                } else {
                    if (check()) {
                        // This dialog is closed by mHandler, or by the UI-thread runnable in
                        // getTimeStamp when the server code is not "200".
                        ProgressBarUtils.create(FindPwdActivity.this,
                                "请求加载中……", true);
                        try {
                            new Thread(getTimeStamp).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.img_back://返回图标
                // Passes back the phone number received from the intent, not the one currently
                // typed.
                intent = new Intent(FindPwdActivity.this, LoginActivity.class);
                intent.putExtra("phone", phone);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Checks the inputs in a fixed order, and the first failure writes its message to txt_error
     * and returns false. For example, the password "abc12" has 5 characters, so it stops at the
     * length rule and the code is never compared.
     */
    private boolean check() {
        txt_error.setText(null);
        txt_error.setVisibility(View.INVISIBLE);
        String temp_login_name = edit_phone.getText().toString().trim();
        String temp_password = edit_password.getText().toString().trim();
        String temp_repassword=edit_repwd.getText().toString().trim();
        String temp_code = edit_code.getText().toString().trim();
        if (TextUtils.isEmpty(temp_login_name)) {
            txt_error.setText("手机号不能为空");
            txt_error.setVisibility(View.VISIBLE);
            return false;
        }
        if (!ValidateUtils.isPhone(temp_login_name)){
            txt_error.setText("手机号格式不正确");
            txt_error.setVisibility(View.VISIBLE);
            return false;
        }
        //判断获取短信验证码的手机号和输入的手机号是否一致
        if(!phoneNum.equals(edit_phone.getText().toString().trim())){
            txt_error.setText("输入手机号与获取验证码不匹配");
            txt_error.setVisibility(View.VISIBLE);
            return false;
        }
        if (TextUtils.isEmpty(temp_password)) {
            txt_error.setText("密码不能为空");
            txt_error.setVisibility(View.VISIBLE);
            return false;
        }
        // The trimmed length must be 6 to 15 inclusive: 6 passes and 16 fails.
        if (temp_password.length() < 6 || temp_password.length() > 15) {
            txt_error.setText("密码长度必须在6-15位之间");
            txt_error.setVisibility(View.VISIBLE);
            return false;
        }
        if (!temp_repassword.equals(temp_password)){
            txt_error.setText("两次输入密码不一致");
            txt_error.setVisibility(View.VISIBLE);
            return false;
        }
        if (TextUtils.isEmpty(temp_code)) {
            txt_error.setText("验证码不能为空");
            txt_error.setVisibility(View.VISIBLE);
            return false;
        }
        // Exact string match with the generated code, which has no zero padding. If the number
        // drawn was 42, the stored code is "42", and typing "000042" fails.
        if(!getCode.equals(temp_code)){
            txt_error.setText("验证码错误");
            txt_error.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    //获取验证码
    private void sendCheckCode(String temp_phone) {
        // nextInt(999999) yields 0 to 999998 and valueOf adds no padding, so 7315 becomes the
        // four-character code "7315".
        Random random = new SecureRandom();
        getCode = (String.valueOf(random.nextInt(999999)));
        // Each request replaces both the code and its phone number, so only the latest code is
        // accepted.
        phoneNum = temp_phone;
        //发送验证码给用户 -- 获取手机验证码
        try {
            new Thread(getChkcode).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Written by getTimeStamp and read by resetPwd, which is started only after the assignment.
     */
    private String timeStamp = "";

    //通过登录接口获取timeStamp用于密码加密后传递到服务器
    Runnable getTimeStamp = new Runnable() {
        @Override
        public void run() {
            HttpPost httpPost=new HttpPost("http://www.mall.example/?m=app&c=app_my_data&a=app_login_code");
            try {
                final String content = "account=" + edit_phone.getText().toString();//用户名
                StringEntity se = new StringEntity(content, "UTF-8");

                httpPost.setEntity(se);
                HttpResponse response = new DefaultHttpClient().execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    JSONObject jObj = new JSONObject(strResult);
                    String code=jObj.getString("code");
                    Log.e("1233",jObj.toString());
                    // JSONObject.getString converts a numeric 200 to "200" as well, so either form
                    // matches.
                    if(code.equals("200")){
                        timeStamp = jObj.getString("data");
                        try {
                            // Started from inside this thread, after timeStamp is set, so the
                            // reset hashes with the fresh value.
                            new Thread(resetPwd).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Toast 只能在主线程显示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressBarUtils.cancel();
                                Toast.makeText(FindPwdActivity.this, "登录出错,请稍后重试", 2000).show();
                            }
                        });
                    }
                } else {
                    System.out.println("Error Response: " + response.getStatusLine().toString());
                    message = "登录出错,请稍后重试";
                    // The message is sent to mHandler, which closes the dialog and shows the toast
                    // on the main thread.
                    mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                }

            }catch (Exception e){
                e.printStackTrace();
                message = "登录出错,请稍后重试";
                mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
            }
        }
    };

    //找回密码接口 重设密码
    Runnable resetPwd = new Runnable() {
        @Override
        public void run() {
            HttpPost httpPost=new HttpPost("http://www.mall.example/?m=app&c=app_my_data&a=app_forget2");
            try {
                JSONObject jObj = new JSONObject();

                jObj.put("CustomAccountTmp",edit_phone.getText().toString());//用户名
                // Takes md5 of the password as 32 hex characters, appends timeStamp, and takes md5
                // again. With password "abc123" and timestamp T, it sends md5(md5("abc123") + T).
                jObj.put("CInameTmp",md5(md5(edit_password.getText().toString())+timeStamp));//重设的密码

                StringEntity se = new StringEntity(jObj.toString(), "UTF-8");

                httpPost.setEntity(se);
                HttpResponse response = new DefaultHttpClient().execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    System.out.println("修改密码成功");
                    String strResult = EntityUtils.toString(response.getEntity());
                    JSONObject jObj3 = new JSONObject(strResult);
                    recode = jObj3.getString("code");
                    // The server's message becomes the toast text in either outcome.
                    message = jObj3.getString("message");
                } else {
                    System.out.println("Error Response: " + response.getStatusLine().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked outside the try block, so exceptions and non-200 HTTP answers also end in
            // MSG_FAILURE, with whatever message and recode were last set.
            if("200".equals(recode)){
                mHandler.obtainMessage(MSG_SUCCESS, message)
                        .sendToTarget();
            } else{
                mHandler.obtainMessage(MSG_FAILURE, message)
                        .sendToTarget();
            }
        }
    };

    //MD5加密算法
    public static String md5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] results = digest.digest(str.getBytes());
            String resultString = "";
            for (int i = 0; i < results.length; ++i) {
                // Masking with 255 turns the signed byte into 0 to 255. Byte -1 gives "ff", and
                // byte 10 gives "a", which the next step pads to "0a".
                String s = Integer.toHexString(255 & results[i]);
                if (s.length() == 1) {
                    s = "0" + s;
                }

                resultString = resultString + s;
            }

            return resultString;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    //获取验证码方法
    Runnable getChkcode = new Runnable() {
        @Override
        public void run() {
            HttpPost httpPost=new HttpPost("http://www.mall.example/?m=app&c=app_my_data&a=app_forget_chkcode");
            try {
                JSONObject jObj = new JSONObject();

                //AES加密
                String mi = AESUtils.encrypt("YOUR_AES_KEY_16B", getCode);
                // Inserts the plain code after the first character of the encrypted text: "XYZ"
                // with code "4821" gives "X4821YZ". An empty encrypted string makes substring
                // throw, and the catch below takes it.
                String chkcode = mi.substring(0, 1) + getCode + mi.substring(1);

                jObj.put("tel",phoneNum);
                jObj.put("chkcode",chkcode);
                StringEntity se = new StringEntity(jObj.toString(), "UTF-8");

                httpPost.setEntity(se);
                HttpResponse response = new DefaultHttpClient().execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    System.out.println("获取验证码成功");
                    String strResult = EntityUtils.toString(response.getEntity());
                    if (!TextUtils.isEmpty(strResult)) {
                        // Toast 只能在主线程显示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(FindPwdActivity.this, "请输入接收到的短信验证码", SHOWTIME);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                } else {
                    System.out.println("Error Response: " + response.getStatusLine().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Drives the code button's label and clickability during the 120-second wait.
     */
    class MyCountDownTimer extends CountDownTimer{

        /**
         * 倒计时器，按给定间隔回调剩余时间
         * @param millisInFuture 总时间（毫秒）
         * @param countDownInterval 回调间隔（毫秒）
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btn_getcode.setText(millisUntilFinished/1000+"秒");
            // Disables the button on every tick as well as changing its label.
            btn_getcode.setClickable(false);
        }

        @Override
        public void onFinish() {
            // Re-enables the button and sets the label to "重新获取", one of the two labels onClick
            // accepts for a new request.
            btn_getcode.setClickable(true);
            btn_getcode.setText("重新获取");
        }
    }

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch views for the worker threads.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    ProgressBarUtils.cancel();
                    // Reads the message field rather than msg.obj; both come from the same field.
                    Toast.makeText(FindPwdActivity.this, message, SHOWTIME)
                            .show();
                    intent = new Intent(FindPwdActivity.this, LoginActivity.class);
                    // Sends back phoneNum, the number the code went to and that check() matched.
                    intent.putExtra("phone", phoneNum);
                    startActivity(intent);
                    finish();
                    break;
                case MSG_FAILURE:
                    ProgressBarUtils.cancel();
                    Toast.makeText(FindPwdActivity.this, message,
                            2000).show();
                    break;
            }
        }
    };
}
