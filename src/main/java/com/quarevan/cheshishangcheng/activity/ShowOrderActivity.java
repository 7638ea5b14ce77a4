/*
 * Shows the details of one order, identified by the "id" Intent extra. It wraps the layout in a
 * LoadingFramelayout, binds the views, then fetches the order JSON with an xUtils GET request.
 * onSuccess copies the fields of the "data" object into the shared map and posts message 1 to the
 * handler. The handler then fills the text views and loads the car and document images with Glide
 * on the main thread. Any network or parsing failure switches the frame to its failed state and
 * sets a reload listener that repeats the request.
 */
package com.quarevan.cheshishangcheng.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.quarevan.cheshishangcheng.view.LoadingFramelayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ShowOrderActivity extends FragmentActivity implements View.OnClickListener{
	private Intent intent;
	/**
	 * Order id from the caller; getOrderData appends it to the request query as it is.
	 */
	private String id ;
	/**
	 * Root content view; startLoading, completeLoading and loadingFailed switch it between the
	 * loading, content and failed states.
	 */
	private LoadingFramelayout mLoadingFramelayout;
	private TextView exit,txt_order_code,txt_dealer_name,txt_carname,txt_color,txt_goods_subscription,txt_order_time,
	txt_name,txt_tel,txt_id,txt_strong_policy,txt_insurance_policy,txt_buy_aptitude;
	private ImageView img_title_left,img_car,img_strong_policy,img_insurance_policy,img_buy_invoice,img_id_card,img_id_card_back;
	private RelativeLayout relay_goods_info,relay_order_info,relay_insurance_info;
	/**
	 * Filled by onSuccess and read only by the handler after message 1, so every key the handler
	 * reads must be put here first. All values are the strings returned by getString.
	 */
	private LinkedHashMap<String, Object> map;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity layout is inflated inside the loading frame, which is why initView can find
		// its views with findViewById after setContentView.
		mLoadingFramelayout = new LoadingFramelayout(this,R.layout.activity_showorder);
		setContentView(mLoadingFramelayout);
		id = getIntent().getStringExtra("id");
		initView();
		// initView must run first, because the request callbacks and the handler use the view
		// fields it assigns.
		getOrderData();
	}
	

	@Override
	public void onClick(View v) {
		// The close text and the left title image both end the activity.
		switch (v.getId()) {
		case R.id.exit:
			finish();
			break;
		case R.id.img_title_left:
			finish();
			break;
		}
		
	}
	private void initView() {
		exit = (TextView) findViewById(R.id.exit);
		exit.setOnClickListener(this);
		img_title_left = (ImageView) findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(this);
		txt_order_code = (TextView) findViewById(R.id.txt_order_code);
		txt_dealer_name = (TextView) findViewById(R.id.txt_dealer_name);
		img_car = (ImageView) findViewById(R.id.img_car);
		txt_carname = (TextView) findViewById(R.id.txt_carname);
		txt_color = (TextView) findViewById(R.id.txt_color);
		txt_goods_subscription = (TextView) findViewById(R.id.txt_goods_subscription);
		txt_order_time = (TextView) findViewById(R.id.txt_order_time);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_tel = (TextView) findViewById(R.id.txt_tel);
		txt_id = (TextView) findViewById(R.id.txt_id);
		txt_strong_policy = (TextView) findViewById(R.id.txt_strong_policy);
		txt_insurance_policy = (TextView) findViewById(R.id.txt_insurance_policy);
		txt_buy_aptitude = (TextView) findViewById(R.id.txt_buy_aptitude);
		
		img_strong_policy = (ImageView) findViewById(R.id.img_strong_policy);
		img_insurance_policy = (ImageView) findViewById(R.id.img_insurance_policy);
		img_buy_invoice = (ImageView) findViewById(R.id.img_buy_invoice);
		img_id_card = (ImageView) findViewById(R.id.img_id_card);
		img_id_card_back = (ImageView) findViewById(R.id.img_id_card_back);
		
		relay_goods_info = (RelativeLayout) findViewById(R.id.relay_goods_info);
		relay_order_info = (RelativeLayout) findViewById(R.id.relay_order_info);
		relay_insurance_info = (RelativeLayout) findViewById(R.id.relay_insurance_info);
	}
	private void getOrderData() {
		String url = "http://www.carshop.example/?m=app&c=app_mall_dingdan&a=app_dingdan_look&ddid=" + id;
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// Each failure sets a reload listener. Tapping reload shows the loading view again
				// and sends the same request, as often as the user reloads.
				mLoadingFramelayout.loadingFailed();
				mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {//重新加载监听
					@Override
					public void onReload() {
						mLoadingFramelayout.startLoading();
						getOrderData();
					}
				});
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String string = responseInfo.result;
					// A null body leaves the frame in its loading state, since neither the handler
					// message nor onFailure is reached.
					if (string != null) {
						JSONObject object = new JSONObject(string);
						// getJSONObject and getString throw JSONException when "data" or any
						// listed key is missing; the catch below turns that into the failed state.
						JSONObject data = object.getJSONObject("data");
						map = new LinkedHashMap<String, Object>();
						map.put("id", data.getString("id"));
						map.put("lx_name", data.getString("lx_name"));
						map.put("lx_tel", data.getString("lx_tel"));
						map.put("series", data.getString("series"));
						map.put("model", data.getString("model"));
						map.put("thumb", data.getString("thumb"));
						map.put("car_waiguan", data.getString("car_waiguan"));
						map.put("car_neishi", data.getString("car_neishi"));
						map.put("car_dingjin", data.getString("car_dingjin"));
						map.put("out_trade_no", data.getString("out_trade_no"));
						map.put("zizhi_images1", data.getString("zizhi_images1"));
						map.put("zizhi_images2", data.getString("zizhi_images2"));
						map.put("zizhi_images3", data.getString("zizhi_images3"));
						map.put("zizhi_images4", data.getString("zizhi_images4"));
						map.put("zizhi_images5", data.getString("zizhi_images5"));
						map.put("buy_time", data.getString("buy_time"));
						map.put("sp_name", data.getString("sp_name"));
						map.put("renbao_num", data.getString("renbao_num"));
						map.put("shangbao_num", data.getString("shangbao_num"));
						map.put("renbao_name", data.getString("renbao_name"));
						map.put("renbao_tel", data.getString("renbao_tel"));
						map.put("renbao_idcard", data.getString("renbao_idcard"));
						// Sent only after the map is complete; what == 1 is the only message the
						// handler acts on.
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Reuses the failure path with a null HttpException, so parse errors offer the
					// same reload option as network errors.
					onFailure(null, e.getMessage());
				}
				
			}
		});
	
	}
	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and may touch views.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Stops if the activity was destroyed while the request ran, because Glide.with
			// rejects a destroyed activity.
			if (isDestroyed()) return;
			if (msg.what == 1) {
				// Reveals the content and the three info sections, then fills them from the map.
				mLoadingFramelayout.completeLoading();
				relay_goods_info.setVisibility(View.VISIBLE);
				relay_order_info.setVisibility(View.VISIBLE);
				relay_insurance_info.setVisibility(View.VISIBLE);
				txt_order_code.setText("订单编号: " + map.get("out_trade_no").toString());
				txt_dealer_name.setText("卖家名称: " + map.get("sp_name").toString());
				// Sizes the car image from the screen width. For a width of 1080 px the image is
				// 1080/3 = 360 wide and 1080*46/225 = 220 high, since integer division drops the
				// fraction.
				int width = ScreenUtils.getWidth(ShowOrderActivity.this);
				ViewGroup.LayoutParams lp = img_car.getLayoutParams();
				lp.width = width/3;
				lp.height = (width * 46)/225;
				img_car.setLayoutParams(lp);
				// Image paths in the map are relative and get the site root prefixed. SOURCE keeps
				// the downloaded original on disk, and override decodes it at the computed size.
				Glide.with(ShowOrderActivity.this)
				.load("http://www.carshop.example" + map.get("thumb").toString())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.placeholder(R.drawable.default_pic)
				.override(lp.width, lp.height)
				.into(img_car);
				txt_carname.setText(map.get("series").toString() + " " + map.get("model").toString());
				txt_color.setText("外观:" + map.get("car_waiguan").toString() + " " + "内饰:" + map.get("car_neishi").toString());
				txt_goods_subscription.setText("商品订金: " + map.get("car_dingjin").toString() + "元");
				txt_order_time.setText("下单时间: " + map.get("buy_time").toString());
				txt_name.setText("保险人姓名: " + map.get("renbao_name").toString());
				txt_tel.setText("保险人电话: " + map.get("renbao_tel").toString());
				txt_id.setText("保险人身份证号: " + map.get("renbao_idcard").toString());
				// An empty policy number shows the 暂无 text instead of a number; the commercial
				// policy number below follows the same rule.
				if (map.get("renbao_num").toString().equals("") || map.get("renbao_num").toString() == null) {
					txt_strong_policy.setText("交强保单号: 暂无");
				}else {
					txt_strong_policy.setText("交强保单号: " + map.get("renbao_num").toString());
				}
				if (map.get("shangbao_num").toString().equals("") || map.get("shangbao_num").toString() == null) {
					txt_insurance_policy.setText("商险保单号: 暂无");
				}else {
					txt_insurance_policy.setText("商险保单号: " + map.get("shangbao_num").toString());
				}
				// zizhi_images1 alone decides the whole group. When it is empty, all five
				// qualification image views are hidden; otherwise all five are loaded whatever
				// images 2 to 5 hold.
				if (map.get("zizhi_images1").toString().equals("") || map.get("zizhi_images1").toString() == null) {
					txt_buy_aptitude.setText("购车资质图: 暂无");
					img_strong_policy.setVisibility(View.GONE);
					img_insurance_policy.setVisibility(View.GONE);
					img_buy_invoice.setVisibility(View.GONE);
					img_id_card.setVisibility(View.GONE);
					img_id_card_back.setVisibility(View.GONE);
				}else {
					txt_buy_aptitude.setText("购车资质图:");
					// Images 1 to 5 go in fixed order to img_strong_policy, img_insurance_policy,
					// img_buy_invoice, img_id_card and img_id_card_back, without a size override.
					Glide.with(ShowOrderActivity.this)
					.load("http://www.carshop.example" + map.get("zizhi_images1").toString())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.placeholder(R.drawable.default_pic_1)
					.into(img_strong_policy);
					Glide.with(ShowOrderActivity.this)
					.load("http://www.carshop.example" + map.get("zizhi_images2").toString())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.placeholder(R.drawable.default_pic_1)
					.into(img_insurance_policy);
					Glide.with(ShowOrderActivity.this)
					.load("http://www.carshop.example" + map.get("zizhi_images3").toString())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.placeholder(R.drawable.default_pic_1)
					.into(img_buy_invoice);
					Glide.with(ShowOrderActivity.this)
					.load("http://www.carshop.example" + map.get("zizhi_images4").toString())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.placeholder(R.drawable.default_pic_1)
					.into(img_id_card);
					Glide.with(ShowOrderActivity.this)
					.load("http://www.carshop.example" + map.get("zizhi_images5").toString())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.placeholder(R.drawable.default_pic_1)
					.into(img_id_card_back);
				}
				
			}
		};
	};
}
