/*
 * Lets the user pick one car brand and then opens the dealer list filtered by that brand. onCreate
 * wraps the layout in a loading frame, and getBrandData fetches the brand names. On success
 * brandList is filled, and getBrand turns it into one radio button per name behind a leading "不限"
 * choice. On failure the frame offers a reload that repeats the request. A submit tap reads the
 * checked label into pinpai through sendFilter and getFilter, then starts DealerListActivity with
 * that label as "factory" and passes the incoming "city" extra through unchanged.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.BtnClickUtils;
import com.quarevan.cheshishangcheng.view.CreateRadioButton;
import com.quarevan.cheshishangcheng.view.FlowRadioGroup;
import com.quarevan.cheshishangcheng.view.LoadingFramelayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealerFilterActivity extends Activity implements View.OnClickListener {
    private TextView exit, txt_brand;
    private ImageView img_title_left;
    private FlowRadioGroup flowBrand;
    private Button btn_submit;
    /**
     * Labels in button order: index 0 holds "不限", and index i holds the factory of brandList entry
     * i-1. The array is rebuilt on each getBrand call.
     */
    private String[] brand;

    private Intent intent;

    /**
     * Holds one map per item of the response "data" array, each with only its "factory" string. A
     * new list is created before each request, so a reload starts empty.
     */
    private List<HashMap<String, Object>> brandList;
    /**
     * Text of the checked brand button, set by sendFilter just before the list screen is started.
     * It is "不限" when the default stays checked.
     */
    private String pinpai;
    private LoadingFramelayout mLoadingFramelayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading frame takes the layout resource itself and becomes the content view, and
        // views are looked up through the activity only after that, so initView must run after
        // setContentView.
        mLoadingFramelayout = new LoadingFramelayout(this, R.layout.activity_filter);
        setContentView(mLoadingFramelayout);
        initView();
        // getData only sends the request; the brand buttons appear later, from the response
        // callback.
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
            case R.id.img_title_left:
                finish();
                break;
            case R.id.btn_submit:
                // sendFilter runs only when the tap is not reported as a fast repeat. A repeat
                // shows a toast and returns before any screen is started.
                if (!BtnClickUtils.isFastDoubleClick()) {
                    sendFilter();
                } else {
                    Toast.makeText(this, "请勿重复点击", Toast.LENGTH_SHORT).show();
                    return;
                }
                // pinpai was just set by sendFilter, so the new screen receives the label that was
                // checked at the moment of the tap.
                intent = new Intent(this, DealerListActivity.class);
                // The city is not chosen on this screen; it is whatever extra this activity was
                // started with, possibly null.
                intent.putExtra("city", getIntent().getStringExtra("city"));
                intent.putExtra("factory", pinpai);
                startActivity(intent);
                break;

        }

    }

    private void initView() {
        exit = (TextView) findViewById(R.id.exit);
        exit.setOnClickListener(this);
        img_title_left = (ImageView) findViewById(R.id.img_title_left);
        img_title_left.setOnClickListener(this);

        flowBrand = (FlowRadioGroup) findViewById(R.id.layout_brand);

        txt_brand = (TextView) findViewById(R.id.txt_brand);

        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

    }

    private void getData() {
        getBrandData();
    }

    private void getBrandData() {
        brandList = new ArrayList<HashMap<String, Object>>();
        HttpUtils httpClient = new HttpUtils();
        // Connect and socket timeouts are 2000 ms each, and the client is set to retry a request
        // up to 10 times.
        httpClient.configTimeout(2000);
        httpClient.configCurrentHttpCacheExpiry(10);
        httpClient.configSoTimeout(2000);
        httpClient.configRequestRetryCount(10);
        // 指定缓存时间10毫秒
        httpClient.send(HttpRequest.HttpMethod.GET,
                "http://www.shop-api.example/?m=app&c=app_mall&a=app_select_model",
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        // The reload listener calls getBrandData again, which makes a fresh
                        // brandList and a fresh client.
                        mLoadingFramelayout.loadingFailed();
                        mLoadingFramelayout
                                .setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                                    @Override
                                    public void onReload() {
                                        mLoadingFramelayout.startLoading();
                                        getBrandData();
                                    }
                                });
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            String result = responseInfo.result;
                            // A null body builds no buttons and leaves the loading frame as it is.
                            if (result != null) {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONArray jsonArray = jsonObject
                                        .getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    JSONObject json = jsonArray
                                            .getJSONObject(i);
                                    // getString throws when an item lacks "factory". The catch
                                    // below only prints the exception, so getBrand is skipped for
                                    // that response.
                                    map.put("factory",
                                            json.getString("factory"));
                                    brandList.add(map);
                                }
                                getBrand();

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    private void getBrand() {
        mLoadingFramelayout.completeLoading();
        txt_brand.setVisibility(View.VISIBLE);
        flowBrand.setVisibility(View.VISIBLE);
        btn_submit.setVisibility(View.VISIBLE);
        // One extra slot holds "不限" at index 0. Example: data with factories A and B gives brand =
        // [不限, A, B] and buttons with ids 0, 1 and 2.
        brand = new String[brandList.size() + 1];
        for (int i = 0; i < brandList.size() + 1; i++) {
            if (i == 0) {
                brand[i] = "不限";
            } else {
                brand[i] = brandList.get(i - 1).get("factory").toString();
            }

        }
        for (int i = 0; i < brand.length; i++) {
            RadioButton rb = CreateRadioButton.createRadioButton(this,
                    brand[i].toString());
            rb.setTag(i);
            // Ids are the index positions, so within this group each button id is unique and equal
            // to its tag.
            rb.setId(i);
            // A drawable built from a null bitmap replaces the radio indicator, leaving only the
            // label text.
            rb.setButtonDrawable(new BitmapDrawable((Bitmap) null));
            flowBrand.addView(rb);
        }
        // 默认选中第一个单选按钮
        RadioButton btn_no = (RadioButton) flowBrand.getChildAt(0);
        // Child 0 is the "不限" button, because it is added first, so it is the selection when the
        // user changes nothing.
        btn_no.setChecked(true);
    }

    private void sendFilter() {
        pinpai = getFilter(flowBrand);
    }

    /**
     * Walks the children in order and returns the text of the first checked button, or "" when
     * none is checked. With the default check in place this is "不限" unless the user picked
     * another.
     */
    private String getFilter(FlowRadioGroup radioGroup) {
        String select = "";
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
            if (rb.isChecked())// 判断单选按钮是否被选中
            {
                select = rb.getText().toString();
                break;
            }
        }
        return select;
    }

}
