/*
 * Shows the details of one submitted order-cancellation (refund) request. onCreate wraps the
 * layout in a LoadingFramelayout, reads the order id from the "id" extra and starts one GET
 * request. The success callback copies eleven fields of the response's "data" object into the map
 * field and posts message 1. The handler then shows the four detail sections and fills them from
 * that map. A network error or an unparsable response puts the loading frame into its failed
 * state, and its reload action restarts the same request.
 */
package com.quarevan.cheshishangcheng.activity;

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

//退单状态详情页
public class BackOrderStatusActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Order id from the launching intent. It is appended unchanged to the query URL, so a missing
     * extra puts the text "null" into the ddid parameter.
     */
    private String id;

    private TextView exit;
    private ImageView img_title_left;

    private TextView txt_name;
    private TextView txt_card;
    private ImageView img_car;
    private TextView txt_carname;
    private TextView txt_color;
    private TextView txt_goods_subscription;
    private TextView txt_back_reason;
    private TextView txt_back_note;
    private TextView txt_back_date;
    private TextView txt_back_status;
    private RelativeLayout relay_person_info;
    private RelativeLayout relay_goods_info;
    private RelativeLayout relay_order_info;
    private RelativeLayout relay_states_info;

    /**
     * The success callback fills this map and only the handler reads it, so message 1 must not be
     * sent before the map is assigned.
     */
    private LinkedHashMap<String,Object> map;
    private LoadingFramelayout mLoadingFramelayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading frame inflates the layout itself, so the findViewById calls in initView work
        // only after setContentView below.
        mLoadingFramelayout = new LoadingFramelayout(this,R.layout.activity_backorderstatus);
        setContentView(mLoadingFramelayout);
        id = getIntent().getStringExtra("id");
        initView();
        // initView must run first, because the callbacks and the handler use the view fields it
        // assigns.
        getBackOrderStatusData();
    }

    @Override
    public void onClick(View v) {
        // The text button and the title-bar image both just close the screen.
        switch (v.getId()){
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

        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_card = (TextView) findViewById(R.id.txt_card);
        img_car = (ImageView) findViewById(R.id.img_car);
        txt_carname = (TextView) findViewById(R.id.txt_carname);
        txt_color = (TextView) findViewById(R.id.txt_color);
        txt_goods_subscription = (TextView) findViewById(R.id.txt_goods_subscription);
        txt_back_reason = (TextView) findViewById(R.id.txt_back_reason);
        txt_back_note = (TextView) findViewById(R.id.txt_back_note);
        txt_back_date = (TextView) findViewById(R.id.txt_back_date);
        txt_back_status = (TextView) findViewById(R.id.txt_back_status);

        // The handler sets these four sections visible once data has arrived.
        relay_person_info = (RelativeLayout) findViewById(R.id.relay_person_info);
        relay_goods_info = (RelativeLayout) findViewById(R.id.relay_goods_info);
        relay_order_info = (RelativeLayout) findViewById(R.id.relay_order_info);
        relay_states_info = (RelativeLayout) findViewById(R.id.relay_states_info);
    }

    //获取退定信息
    private void getBackOrderStatusData(){
        String url = "http://www.carshop.example/?m=app&c=app_mall_dingdan&a=app_dingdan_tui_look&ddid="+id;
        final HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        mLoadingFramelayout.startLoading();
                        // Retries the same request with the same order id.
                        getBackOrderStatusData();
                    }
                });
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String result = arg0.result;
                    if (result != null) {
                        JSONObject object = new JSONObject(result);
                        // getJSONObject and each getString throw when a key is missing, which
                        // leads to the catch below. A partial response therefore never reaches the
                        // handler.
                        JSONObject obj = object.getJSONObject("data");
                        //集合内容
                        map = new LinkedHashMap<String, Object>();
                        map.put("lx_name",obj.getString("lx_name"));
                        map.put("bank_number",obj.getString("bank_number"));
                        map.put("series",obj.getString("series"));
                        map.put("model",obj.getString("model"));
                        map.put("thumb",obj.getString("thumb"));
                        map.put("car_waiguan",obj.getString("car_waiguan"));
                        map.put("car_neishi",obj.getString("car_neishi"));
                        map.put("total_fee",obj.getString("total_fee"));
                        map.put("tui_reason",obj.getString("tui_reason"));
                        map.put("tui_content",obj.getString("tui_content"));
                        map.put("tui_time",obj.getString("tui_time"));
                        // Hands off to the handler, which does all the view updates.
                        handler.sendEmptyMessage(1);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    //数据不对时与网络失败一样：显示加载失败，可重新加载
                    onFailure(null, e.getMessage());
                }
            }
        });
    }

    //退货状态的显示
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Skips the update when the response arrives after the activity is destroyed, because
            // its views are no longer usable.
            if (isDestroyed()) return;
            if(msg.what == 1){
                mLoadingFramelayout.completeLoading();
                relay_person_info.setVisibility(View.VISIBLE);
                relay_goods_info.setVisibility(View.VISIBLE);
                relay_order_info.setVisibility(View.VISIBLE);
                relay_states_info.setVisibility(View.VISIBLE);

                txt_name.setText("您的姓名: " + map.get("lx_name").toString());
                txt_card.setText("银行卡号: " + map.get("bank_number").toString());
                int screenWidth = ScreenUtils.getWidth(BackOrderStatusActivity.this);
                ViewGroup.LayoutParams params = img_car.getLayoutParams();
                // The image takes a third of the screen width at a 75:46 width-to-height ratio.
                // For example, a 1080-pixel-wide screen gives width 1080/3 = 360 and height
                // 1080*46/225 = 220 after integer truncation.
                params.width = screenWidth/3;
                params.height = screenWidth*46/225;
                img_car.setLayoutParams(params);
                // thumb holds a path relative to the site host, so the host is prefixed. The
                // override decodes the bitmap at the size just set on the view, and
                // DiskCacheStrategy.SOURCE caches the original download.
                Glide.with(BackOrderStatusActivity.this).load("http://www.carshop.example" + map.get("thumb").toString())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_pic)
                        .override(params.width, params.height)
                        .into(img_car);
                txt_carname.setText(map.get("series").toString() + " " + map.get("model").toString());
                txt_color.setText("外观:" + map.get("car_waiguan").toString() + " 内饰:" + map.get("car_neishi").toString());
                txt_goods_subscription.setText("退款金额: " + map.get("total_fee").toString() + "元");
                txt_back_reason.setText("退单原因: " + map.get("tui_reason").toString());
                // An empty tui_content shows "无" (none) instead of a blank note.
                if (!map.get("tui_content").toString().equals("")&&map.get("tui_content").toString()!=null) {
                    txt_back_note.setText("详细说明: " + map.get("tui_content").toString());
                } else {
                    txt_back_note.setText("详细说明: 无");
                }
                txt_back_date.setText("提交日期: " + map.get("tui_time").toString());
                // The status line is fixed text; no status field is read from the response.
                txt_back_status.setText("退单审核中...");
            }
        }
    };
}
