/*
 * Takes a car deposit for one order, either a new order from the buyer's name and phone or an
 * existing order whose number comes in the intent, and pays it through Alipay or WeChat Pay. A
 * click on the pay button runs Check, greys the button and starts a background Runnable that posts
 * the order as JSON to the shop server. Each reply comes back to the main thread through the
 * shared handler, keyed by message codes 0 to 3. Alipay runs server order, SDK payV2, server
 * status check, then OrderFinishActivity; WeChat runs server order, PayReq, then the WeChat app.
 * payResult, resultInfo and ddid are written at one step of that chain and read at a later one, so
 * the steps must keep their order.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.application.MyApplication;
import com.quarevan.cheshishangcheng.utils.PayResult;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.quarevan.cheshishangcheng.utils.ValidateUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OrderActivity extends Activity implements View.OnClickListener {
    private TextView exit;
    private ImageView img_title_left;
    private EditText edit_name, edit_phone;
    private TextView txt_name_sure, txt_phone_sure;
    private TextView txt_dealer, txt_carname, txt_color;
    private TextView txt_price, txt_earnest_show, txt_earnest_sure;
    private ImageView img_car;
    private RadioGroup rBtnGroup;
    private RadioButton rbtn_alipay;
    private RadioButton rbtn_wxpay;
    private TextView txt_pay;
    private String id;
    private String series_id;
    private String model_id;
    private String city;
    private String dealer;
    private String color;
    private String thumb;
    private String carname;
    private String sale_price;
    private String sale_dingjin;
    /**
     * Set only from the WeChat order reply in handler message 2, then saved to preferences; the
     * Alipay path uses a local of the same name instead.
     */
    private String out_trade_no;
    /**
     * When non-empty, the screen pays for an existing order: the name and phone inputs are hidden,
     * Check skips validation, and both order requests send only this number and pay_platform.
     */
    private String out_trade_no_intent;
    /**
     * Filled by getPayStatus from the server's data object before it sends message 1, then passed
     * to OrderFinishActivity; it is never set on the WeChat path.
     */
    private String ddid;
    private String code;
    private String lx_name;
    private String lx_tel;
    /**
     * Built in handler message 0 from the Alipay SDK result map; resultInfo is that result's raw
     * JSON, later parsed by both getPayStatus and message 1.
     */
    private PayResult payResult;
    private String resultInfo;

    private IWXAPI msgApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        // registerApp uses the same ID as createWXAPI and runs once here, before any sendReq in
        // handler message 2.
        msgApi = WXAPIFactory.createWXAPI(MyApplication.context, "WX_APP_ID_PLACEHOLDER");
        msgApi.registerApp("WX_APP_ID_PLACEHOLDER");
        // Every extra is read as a String, so a missing one stays null; color and
        // out_trade_no_intent decide later branches, and the color extra is expected to be
        // non-null because equals is called on it.
        id = getIntent().getStringExtra("id");
        series_id = getIntent().getStringExtra("series_id");
        model_id = getIntent().getStringExtra("model_id");
        city = getIntent().getStringExtra("city");
        dealer = getIntent().getStringExtra("dealer");
        color = getIntent().getStringExtra("color");
        thumb = getIntent().getStringExtra("thumb");
        carname = getIntent().getStringExtra("carname");
        sale_price = getIntent().getStringExtra("sale_price");
        sale_dingjin = getIntent().getStringExtra("sale_dingjin");
        out_trade_no_intent = getIntent().getStringExtra("out_trade_no");
        lx_name = getIntent().getStringExtra("lx_name");
        lx_tel = getIntent().getStringExtra("lx_tel");

        // initView runs after the extras are read because it fills views from them and picks the
        // existing-order layout from out_trade_no_intent.
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
            case R.id.exit:
                finish();
                break;
            case R.id.txt_pay:
                // Check has already shown its own toast when it returns false, so nothing else
                // happens on a failed check.
                if (Check()) {
                    if (rbtn_alipay.isChecked()) {
                        try {
                            //下单请求返回前禁用支付按钮
                            txt_pay.setClickable(false);
                            txt_pay.setBackgroundColor(Color.LTGRAY);
                            new Thread(getOrderInfo).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (rbtn_wxpay.isChecked()) {
                        // WeChat is checked for installation and API support before any server
                        // request, so no order is posted when the app cannot pay.
                        boolean isPaySupported = msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI();
                        if (isPaySupported) {
                            try {
                                txt_pay.setClickable(false);
                                txt_pay.setBackgroundColor(Color.LTGRAY);
                                new Thread(getWXOrderInfo).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(this, "未安装微信或微信版本过低", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initView() {
        exit = findViewById(R.id.exit);
        exit.setOnClickListener(this);
        img_title_left = findViewById(R.id.img_title_left);
        img_title_left.setOnClickListener(this);
        edit_name = findViewById(R.id.edit_name);
        txt_name_sure = findViewById(R.id.txt_name_sure);
        edit_phone = findViewById(R.id.edit_phone);
        txt_phone_sure = findViewById(R.id.txt_phone_sure);

        // Existing-order mode swaps the editable name and phone fields for read-only text filled
        // from the lx_name and lx_tel extras.
        if (out_trade_no_intent != null && !out_trade_no_intent.equals("")) {
            edit_name.setVisibility(View.GONE);
            edit_phone.setVisibility(View.GONE);
            txt_name_sure.setVisibility(View.VISIBLE);
            txt_phone_sure.setVisibility(View.VISIBLE);
            txt_name_sure.setText(lx_name);
            txt_phone_sure.setText(lx_tel);
        } else {
            edit_name.setVisibility(View.VISIBLE);
            edit_phone.setVisibility(View.VISIBLE);
            txt_name_sure.setVisibility(View.GONE);
            txt_phone_sure.setVisibility(View.GONE);
        }

        txt_dealer = findViewById(R.id.txt_dealer);
        txt_dealer.setText(dealer);
        img_car = findViewById(R.id.img_car);
        // The car image is sized from the screen width: for a 1080 px screen, width 1080 / 3 = 360
        // and height 1080 * 46 / 225 = 220 (integer division), a height-to-width ratio of about
        // 0.61.
        int width = ScreenUtils.getWidth(MyApplication.context);
        int thumbwidth, thumbheight;
        ViewGroup.LayoutParams params = img_car.getLayoutParams();
        thumbwidth = params.width = width / 3;
        thumbheight = params.height = width * 46 / 225;
        img_car.setLayoutParams(params);
        // Glide loads the image at the same computed size and shows default_pic until it is ready.
        Glide.with(this).load(thumb).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_pic).override(thumbwidth, thumbheight).into(img_car);
        txt_carname = findViewById(R.id.txt_carname);
        txt_carname.setText(carname);
        txt_color = findViewById(R.id.txt_color);
        // The picker prompt text counts as no colour, so the fallback label is shown instead; the
        // order requests send an empty color in the same case.
        if (!color.equals("请选择颜色"))
            txt_color.setText(color);
        else
            txt_color.setText("不限制外观内饰颜色");

        txt_price = findViewById(R.id.txt_price);
        txt_price.setText("售价:" + sale_price);
        txt_earnest_show = findViewById(R.id.txt_earnest_show);
        // The deposit amount is shown in two places, once as information and once next to the pay
        // button.
        txt_earnest_show.setText(sale_dingjin);
        txt_earnest_sure = findViewById(R.id.txt_earnest_sure);
        txt_earnest_sure.setText(sale_dingjin);
        txt_pay = findViewById(R.id.txt_pay);
        txt_pay.setOnClickListener(this);

        rBtnGroup = findViewById(R.id.rBtnGroup);
        rbtn_alipay = findViewById(R.id.rbtn_alipay);
        rbtn_wxpay = findViewById(R.id.rbtn_wxpay);
    }

    /**
     * Returns true at once in existing-order mode; otherwise name, then phone, then phone format
     * must each pass, and the first failure toasts and stops.
     */
    private boolean Check() {
        if (out_trade_no_intent == null || out_trade_no_intent.equals("")) {
            String name = edit_name.getText().toString().trim();
            String phone = edit_phone.getText().toString().trim();
            if (ValidateUtils.isEmpty(name)) {
                Toast.makeText(this, "请填写您的姓名", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (ValidateUtils.isEmpty(phone)) {
                Toast.makeText(this, "请填写联系方式", Toast.LENGTH_SHORT).show();
                return false;
            }
            // isPhone runs only on a non-empty value, because the emptiness check returned first.
            if (!ValidateUtils.isPhone(phone)) {
                Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Code 0 receives the Alipay SDK result, 1 gives the final Alipay verdict, 2 receives the
     * WeChat order JSON, and 3 re-enables the pay button; the Runnables send these from background
     * threads.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reached from two places: from getPayStatus after the server confirms the
                // payment, and directly from code 0 when the SDK status is not 9000, which then
                // falls to the failure toast.
                case 1:
                    // 支付宝支付结果确认
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        try {
                            // The order number shown on the finish screen comes from the SDK's own
                            // response JSON, not from any field of this activity.
                            JSONObject jsonObject = new JSONObject(resultInfo);
                            JSONObject response = jsonObject.getJSONObject("alipay_trade_app_pay_response");
                            String out_trade_no = response.getString("out_trade_no");
                            Intent intent = new Intent(OrderActivity.this, OrderFinishActivity.class);
                            intent.putExtra("status", "success");
                            intent.putExtra("out_trade_no", out_trade_no);
                            intent.putExtra("thumb", thumb);
                            intent.putExtra("carname", carname);
                            intent.putExtra("color", color);
                            intent.putExtra("fee", sale_dingjin);
                            intent.putExtra("ddid", ddid);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(OrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 0:
                    // The map from payV2 is wrapped once here, and payResult and resultInfo are
                    // kept for the later status request and code 1.
                    payResult = new PayResult((Map<String, String>) msg.obj);
                    resultInfo = payResult.getResult();
                    try {
                        // Only an SDK status of 9000 goes on to the server check on a new thread,
                        // since that is a network call; any other status skips it and shows
                        // failure through code 1.
                        if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                            new Thread(getPayStatus).start();
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 2:
                    // A reply that contains a code key is treated as an error, and its message
                    // text is shown instead of starting a payment.
                    JSONObject jsonObj = (JSONObject) msg.obj;
                    try {
                        if (jsonObj.has("code")) {
                            Toast.makeText(OrderActivity.this, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            PayReq request = new PayReq();
                            request.appId = jsonObj.getString("appid");
                            request.partnerId = jsonObj.getString("partnerid");
                            request.prepayId = jsonObj.getString("prepayid");
                            request.nonceStr = jsonObj.getString("noncestr");
                            request.timeStamp = jsonObj.getString("timestamp");
                            // The package value is a fixed string rather than a field of the
                            // server reply; every other PayReq field is copied from the JSON.
                            request.packageValue = "Sign=WXPay";
                            request.sign = jsonObj.getString("sign");
                            out_trade_no = jsonObj.getString("out_trade_no");
                            try {
                                // The old WXorder entry is removed before the new number is
                                // written, so the key holds only the latest WeChat order. Both
                                // reflection exceptions are caught separately and only logged, and
                                // sendReq still runs.
                                SharedPreferencesUtils.remove(OrderActivity.this, "WXorder");
                                SharedPreferencesUtils.put(OrderActivity.this, "WXorder", out_trade_no);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                            msgApi.sendReq(request);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // 下单请求结束，支付按钮恢复可点
                    txt_pay.setClickable(true);
                    txt_pay.setBackgroundColor(getResources().getColor(R.color.theme_color));
                    break;
            }
        }
    };

    /**
     * Posts either the existing order number or the full new-order form to the Alipay order
     * endpoint, and on HTTP 200 hands the reply body unchanged to the Alipay SDK as orderInfo.
     */
    Runnable getOrderInfo = new Runnable() {
        @Override
        public void run() {
            HttpPost httpPost = new HttpPost("http://www.shop.example/?m=app&c=app_mall_dingdan&a=app_dingdan_pay_zhifubao");
            JSONObject requestJson = new JSONObject();
            try {
                if (out_trade_no_intent != null && !out_trade_no_intent.equals("")) {
                    requestJson.put("out_trade_no", out_trade_no_intent);
                    requestJson.put("pay_platform", "3");
                } else {
                    // tel is the phone stored in preferences under phone, defaulting to empty, and
                    // is sent next to the phone typed into the form.
                    requestJson.put("tel", SharedPreferencesUtils.get(OrderActivity.this, "phone", ""));
                    requestJson.put("name", edit_name.getText().toString());
                    requestJson.put("phone", edit_phone.getText().toString());
                    requestJson.put("city", city);
                    requestJson.put("dealer", dealer);
                    if (!color.equals("请选择颜色"))
                        requestJson.put("color", color);
                    else
                        requestJson.put("color", "");
                    requestJson.put("id", id);
                    requestJson.put("series_id", series_id);
                    requestJson.put("model_id", model_id);
                    requestJson.put("sale_dingjin", sale_dingjin);
                    // pay_style is "1" here and "2" in getWXOrderInfo; the rest of the request
                    // body is the same in both.
                    requestJson.put("pay_style", "1");
                    requestJson.put("pay_platform", "3");
                }

                StringEntity stringEntity = new StringEntity(requestJson.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    final String orderInfo = EntityUtils.toString(response.getEntity());
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the cashier finishes, so it runs on its own
                            // thread and reports through message 0.
                            PayTask alipay = new PayTask(OrderActivity.this);
                            // 返回支付结果
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Log.i("msp", result.toString());
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = result;
                            handler.sendMessage(msg);
                        }
                    };
                    new Thread(payRunnable).start();
                    // Code 3 is sent right after the payment thread starts, not after it ends, so
                    // the button is clickable again while the cashier is still open.
                    handler.sendEmptyMessage(3);
                } else {
                    System.out.println("Error Response: " + response.getStatusLine().toString());
                    handler.sendEmptyMessage(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Every exit path sends code 3, including exceptions from the request or JSON
                // building, so the button never stays disabled.
                handler.sendEmptyMessage(3);
            }
        }
    };

    /**
     * Confirms an Alipay payment with the shop server, sending the order number and total_amount
     * taken from the SDK result, and moves on to code 1 only when the body's code is "200".
     */
    Runnable getPayStatus = new Runnable() {
        @Override
        public void run() {
            HttpPost httpPost = new HttpPost("http://www.shop.example/?m=app&c=app_mall_dingdan&a=app_dingdan_pay_zhifubao_status");
            JSONObject requestJson = new JSONObject();
            try {
                JSONObject jsonObject = new JSONObject(resultInfo);
                JSONObject response = jsonObject.getJSONObject("alipay_trade_app_pay_response");
                String out_trade_no = response.getString("out_trade_no");
                String total_amount = response.getString("total_amount");
                requestJson.put("order_no", out_trade_no);
                requestJson.put("fee", total_amount);

                StringEntity stringEntity = new StringEntity(requestJson.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response2 = httpClient.execute(httpPost);
                int statusCode = response2.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    String orderPayStatus = EntityUtils.toString(response2.getEntity());
                    JSONObject responseJson = new JSONObject(orderPayStatus);
                    String status = responseJson.getString("code");
                    // This is the code field in the JSON body, separate from the HTTP status
                    // already checked above.
                    if (status.equals("200")) {
                        // ddid is assigned before message 1 is sent, so the finish screen receives
                        // it.
                        ddid = responseJson.getJSONObject("data").getString("ddid");
                        handler.sendEmptyMessage(1);
                    } else {
                        // Toasts must be shown from the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // A non-200 HTTP reply is only logged here; no toast is shown, and the user
                    // sees no result.
                    System.out.println("Error Response: " + response2.getStatusLine().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts the order to the WeChat endpoint and passes the parsed reply to handler code 2, which
     * either shows an error message or starts the payment.
     */
    Runnable getWXOrderInfo = new Runnable() {
        @Override
        public void run() {
            HttpPost httpPost = new HttpPost("http://www.shop.example/?m=app&c=app_mall_dingdan&a=app_dingdan_pay_weixin");
            JSONObject requestJson = new JSONObject();
            try {
                if (out_trade_no_intent != null && !out_trade_no_intent.equals("")) {
                    requestJson.put("out_trade_no", out_trade_no_intent);
                    requestJson.put("pay_platform", "3");
                } else {
                    requestJson.put("tel", SharedPreferencesUtils.get(OrderActivity.this, "phone", ""));
                    requestJson.put("name", edit_name.getText().toString());
                    requestJson.put("phone", edit_phone.getText().toString());
                    requestJson.put("city", city);
                    requestJson.put("dealer", dealer);
                    if (!color.equals("请选择颜色"))
                        requestJson.put("color", color);
                    else
                        requestJson.put("color", "");
                    requestJson.put("id", id);
                    requestJson.put("series_id", series_id);
                    requestJson.put("model_id", model_id);
                    requestJson.put("sale_dingjin", sale_dingjin);
                    requestJson.put("pay_style", "2");
                    requestJson.put("pay_platform", "3");
                }

                StringEntity stringEntity = new StringEntity(requestJson.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpPost);

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    // A body that is not valid JSON throws into the catch below, which only logs
                    // and re-enables the button.
                    String wxOrderInfo = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObj = new JSONObject(wxOrderInfo);

                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = jsonObj;
                    handler.sendMessage(msg);
                } else {
                    System.out.println("Error Response: " + response.getStatusLine().toString());
                }
                // Code 3 is sent after code 2 from the same thread to the same handler, so the
                // button is re-enabled only after the PayReq has been handled.
                handler.sendEmptyMessage(3);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            }
        }
    };
}
