/*
 * Shows the outcome of a WeChat payment. onCreate and onNewIntent pass the incoming intent to the
 * WeChat API, which calls back into onResp. A zero error code starts a worker thread that posts
 * the saved order number to the shop server, fills the shared map from the reply and messages the
 * handler; any other code shows a toast and closes the screen. Handler message 0 fills the result
 * views on the main thread, and message 1 shows a failure toast. The buttons either return to
 * MainActivity or open BuyAptitudeActivity with the order id, and a "success" reply from that
 * screen hides the upload prompt.
 */
package com.quarevan.cheshishangcheng.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.BuyAptitudeActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;
import com.quarevan.cheshishangcheng.application.MyApplication;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, View.OnClickListener{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	/**
	 * Created in onCreate and reused by onNewIntent when this activity is brought back with a new
	 * intent.
	 */
	private IWXAPI api;
	private TextView txt_order_code, txt_result, txt_fee, txt_carname, txt_color;
	private ImageView img_car;
	private TextView txt_note;
	private Button btn_finish, btn_load_aptitude;
	private String out_trade_no;
	/**
	 * Stays null until the server confirms the order. It is written on the worker thread and read
	 * on the main thread by handler case 0 and onClick.
	 */
	private LinkedHashMap<String, Object> map;
	private Intent intent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        // onResp touches no views directly, and the views are only used later from the handler, so
        // calling initView after handleIntent still works.
        api.handleIntent(getIntent(), this);
        initView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so later getIntent calls return the newest payment callback
		// rather than the launch intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("1233", "onPayFinish, errCode = " + resp.errCode);
		// WeChat reports success as errCode 0. The status check needs network access, which
		// Android does not allow on the main thread, so it runs on a new thread. The try only
		// covers starting the thread.
		if(resp.errCode == 0){
			try {
				new Thread(getWXPayStatus).start();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}else{
			Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			//返回主页面
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP pops everything above an existing MainActivity, so the app returns to it
			// instead of stacking a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_load_aptitude:
			//到上传资质界面（支付结果取到之前还没有订单）
			if (map == null) break;
			intent = new Intent(this, BuyAptitudeActivity.class);
			intent.putExtra("id", map.get("id").toString());
			// Request code 1000 is the one onActivityResult checks.
			startActivityForResult(intent, 1000);
			break;
		}
	}

	private void initView() {
		txt_order_code = (TextView) findViewById(R.id.txt_order_code);
		txt_result = (TextView) findViewById(R.id.txt_result);
		txt_fee = (TextView) findViewById(R.id.txt_fee);
		img_car = (ImageView) findViewById(R.id.img_car);
		txt_carname = (TextView) findViewById(R.id.txt_carname);
		txt_color = (TextView) findViewById(R.id.txt_color);
		txt_note = (TextView) findViewById(R.id.txt_note);
		btn_finish = (Button) findViewById(R.id.btn_finish);
		btn_load_aptitude = (Button) findViewById(R.id.btn_load_aptitude);
		
		btn_finish.setOnClickListener(this);
		btn_load_aptitude.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1000:
			// data is null when the next screen closes without setting a result, for example on
			// back.
			if(data != null && "success".equals(data.getStringExtra("backInfo"))){
				txt_note.setVisibility(View.GONE);
				btn_load_aptitude.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	/**
	 * 获取微信支付的支付结果
	 */
	Runnable getWXPayStatus = new Runnable() {
		
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("http://www.shop.example/?m=app&c=app_mall_dingdan&a=app_dingdan_pay_weixin_status");
			JSONObject json = new JSONObject();
			try {
				//支付成功之后，获取支付结果
				out_trade_no = (String) SharedPreferencesUtils.get(WXPayEntryActivity.this, "WXorder", "");
				json.put("out_trade_no", out_trade_no);
				StringEntity entity = new StringEntity(json.toString(), "UTF-8");
				httpPost.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				int code = httpResponse.getStatusLine().getStatusCode();
				// The HTTP status must be 200, and the JSON "code" field must separately be the
				// string "200". Either failing sends message 1.
				if (code == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					String str = EntityUtils.toString(httpEntity);
					Log.e("1233", str);
					json = new JSONObject(str);
					String status = json.getString("code");
					Log.e("1233", json.toString());
					if(status.equals("200")){
						//订单支付成功
					    JSONObject data = json.getJSONObject("data");
						map = new LinkedHashMap<>();
						map.put("id", data.getString("id"));
						map.put("thumb", data.getString("thumb"));
						map.put("series", data.getString("series"));
						map.put("model", data.getString("model"));
						map.put("out_trade_no", data.getString("out_trade_no"));
						map.put("car_waiguan", data.getString("car_waiguan"));
						map.put("car_neishi", data.getString("car_neishi"));
						map.put("car_dingjin", data.getString("car_dingjin"));
						// The map is filled before the message is sent because case 0 reads it.
						handler.sendEmptyMessage(0);
					}else{
						//其他原因，支付出现了问题
						handler.sendEmptyMessage(1);
					}
				} else {
					System.out.println("Error Response: "+ httpResponse.getStatusLine().toString());
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
			  e.printStackTrace();
			  handler.sendEmptyMessage(1);
			}
		}
	};
	
	/**
	 * 显示返回结果的
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The activity can be closed while the worker thread runs, and Glide.with throws
				// for a destroyed activity.
				if (isDestroyed()) return;
				txt_result.setText("支付成功");
				txt_fee.setText(map.get("car_dingjin").toString() + "元");
				txt_order_code.setText("订单编号:" + map.get("out_trade_no").toString());
				//图片显示问题
				int screenWidth = ScreenUtils.getWidth(MyApplication.context);
				ViewGroup.LayoutParams params = img_car.getLayoutParams();
				params.width = screenWidth / 3;
				// The height is 46/225 of the screen width, with the multiply done before the
				// divide to keep precision. For example, a 1080 px screen gives a width of 360 and
				// a height of 49680/225 = 220.
				params.height = screenWidth * 46 / 225;
				img_car.setLayoutParams(params);
				int width = screenWidth / 3;
				int height = screenWidth * 46 / 225;
				Glide.with(WXPayEntryActivity.this)
						.load("http://www.shop.example" + map.get("thumb").toString())
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.placeholder(R.drawable.default_pic)
						.override(width, height)
						.into(img_car);
				
				txt_carname.setText(map.get("series").toString() + " " + map.get("model").toString());
				txt_color.setText("(外观)" + map.get("car_waiguan").toString() + ",(内饰)" + map.get("car_neishi"));
				break;
			case 1:
				// Unlike the failure path in onResp, this one leaves the screen open.
				Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
}
