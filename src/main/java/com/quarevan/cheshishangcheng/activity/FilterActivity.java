/*
 * Builds a car filter screen with three single-choice groups (brand, price and level) plus a city
 * label, and opens CarListActivity with the checked labels. getData sends the brand request and,
 * without waiting, fills the price and level groups from the fixed arrays. When the brand answer
 * arrives, getBrand shows all groups, the submit button and a clickable city label. A failed or
 * unparsable answer puts the loading frame into a reload state that repeats only the brand
 * request. On submit, sendFilter reads each group's checked label through getFilter, and those
 * three labels plus the city text become the "factory", "price", "level" and "city" extras.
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

public class FilterActivity extends Activity implements View.OnClickListener {
    private TextView exit, txt_brand, txt_price, txt_level, txt_city;
    private ImageView img_title_left;
    private FlowRadioGroup flowBrand, flowPrice, flowLevel;
    private Button btn_submit;
    private String[] brand;
    /**
     * Price labels, sent unchanged as the "price" extra. Index 0, "不限", is checked by default.
     */
    private String[] price = {"不限", "8万以下", "8-12万", "12-18万", "18-25万", "25-40万",
            "40-80万", "80万以上"};
    /**
     * Level labels, sent unchanged as the "level" extra. Index 0, "不限", is checked by default.
     */
    private String[] level = {"不限", "微型", "小型", "中型", "中大型", "紧凑型", "豪华型", "MPV",
            "SUV",};
    private Intent intent;
    private String param = "";
    private List<HashMap<String, Object>> brandList;
    /**
     * Checked labels of the brand, price and level groups, set by sendFilter right before they are
     * put in the Intent.
     */
    private String pinpai, jiage, jibie;
    private LoadingFramelayout mLoadingFramelayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadingFramelayout = new LoadingFramelayout(this,
                R.layout.activity_filter);
        setContentView(mLoadingFramelayout);
        initView();
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
            case R.id.img_title_left:
                finish();
                break;
            case R.id.txt_city:
                // Opens the province picker with source "filter". The city label only reacts after
                // the brand list has loaded.
                intent = new Intent(this, ProvinceSelectActivity.class);
                intent.putExtra("source", "filter");
                startActivity(intent);
                break;
            case R.id.btn_submit:
                if (!BtnClickUtils.isFastDoubleClick()) {
                    sendFilter();
                } else {
                    Toast.makeText(this, "请勿重复点击", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(this, CarListActivity.class);
                // The city is taken from the label text, so it is either the incoming extra or the
                // default set in initView.
                intent.putExtra("city", txt_city.getText().toString());
                intent.putExtra("factory", pinpai);
                intent.putExtra("price", jiage);
                intent.putExtra("level", jibie);
                startActivity(intent);
                break;

        }

    }

    private void initView() {
        exit = (TextView) findViewById(R.id.exit);
        exit.setOnClickListener(this);

        img_title_left = (ImageView) findViewById(R.id.img_title_left);
        img_title_left.setOnClickListener(this);
        txt_city = (TextView) findViewById(R.id.txt_city);
        // null is checked first, so equals is never called on a missing extra. An empty extra also
        // falls back to the default.
        if (getIntent().getStringExtra("city") == null
                || getIntent().getStringExtra("city").equals("")) {
            txt_city.setText("长春");
        } else {
            txt_city.setText(getIntent().getStringExtra("city"));
        }

        txt_city.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so clickability is turned off after it.
        // getBrand turns it back on once the brands are shown.
        txt_city.setClickable(false);

        flowBrand = (FlowRadioGroup) findViewById(R.id.layout_brand);
        flowPrice = (FlowRadioGroup) findViewById(R.id.layout_price);
        flowLevel = (FlowRadioGroup) findViewById(R.id.layout_level);

        txt_brand = (TextView) findViewById(R.id.txt_brand);
        txt_price = (TextView) findViewById(R.id.txt_price);
        txt_level = (TextView) findViewById(R.id.txt_level);

        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

    }

    private void getData() {
        getBrandData();
        // getBrandData returns at once, so the price and level buttons are added before the brand
        // answer arrives, and a reload does not rebuild them.
        getPrice();
        getLevel();
    }

    private void getBrandData() {
        // A new list per call means a reload never mixes the items of a failed attempt into a
        // later one.
        brandList = new ArrayList<HashMap<String, Object>>();
        HttpUtils httpClient = new HttpUtils();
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
                            // With a null body getBrand is not reached, and the groups stay hidden.
                            // Any exception shows the reload view, as a failed request does.
                            if (result != null) {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONArray jsonArray = jsonObject
                                        .getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    JSONObject json = jsonArray
                                            .getJSONObject(i);
                                    map.put("factory",
                                            json.getString("factory"));
                                    brandList.add(map);
                                }
                                getBrand();

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure(null, null);
                        }
                    }
                });

    }

    private void getBrand() {
        mLoadingFramelayout.completeLoading();
        txt_brand.setVisibility(View.VISIBLE);
        txt_price.setVisibility(View.VISIBLE);
        txt_level.setVisibility(View.VISIBLE);

        flowBrand.setVisibility(View.VISIBLE);
        flowPrice.setVisibility(View.VISIBLE);
        flowLevel.setVisibility(View.VISIBLE);

        btn_submit.setVisibility(View.VISIBLE);
        // The city label becomes clickable only here, after a successful brand answer.
        txt_city.setClickable(true);
        // One extra slot holds "不限" at index 0. Example: factories A and B give brand = [不限, A, B]
        // and brand buttons with ids 0 to 2.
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
            // Ids restart at 0 in every group, so a button id is unique only within its own group.
            rb.setId(i);
            rb.setButtonDrawable(new BitmapDrawable((Bitmap) null));
            flowBrand.addView(rb);
        }
        // 默认选中第一个单选按钮
        RadioButton btn_no = (RadioButton) flowBrand.getChildAt(0);
        btn_no.setChecked(true);
    }

    private void getPrice() {
        // The eight price labels give buttons whose ids and tags run from 0 to 7.
        for (int i = 0; i < price.length; i++) {
            RadioButton rb = CreateRadioButton.createRadioButton(this,
                    price[i].toString());
            rb.setTag(i);
            rb.setId(i);
            rb.setButtonDrawable(new BitmapDrawable((Bitmap) null));
            flowPrice.addView(rb);
        }
        // 默认选中第一个单选按钮
        RadioButton btn_no = (RadioButton) flowPrice.getChildAt(0);
        btn_no.setChecked(true);
    }

    private void getLevel() {
        // The nine level labels give buttons whose ids and tags run from 0 to 8.
        for (int i = 0; i < level.length; i++) {
            RadioButton rb = CreateRadioButton.createRadioButton(this,
                    level[i].toString());
            rb.setTag(i);
            rb.setId(i);
            rb.setButtonDrawable(new BitmapDrawable((Bitmap) null));
            flowLevel.addView(rb);
        }
        // 默认选中第一个单选按钮
        RadioButton btn_no = (RadioButton) flowLevel.getChildAt(0);
        btn_no.setChecked(true);
    }

    private void sendFilter() {
        // Each group is read the same way. If the user changes nothing, all three come back as
        // "不限", because child 0 of each group is checked by default.
        pinpai = getFilter(flowBrand);
        jiage = getFilter(flowPrice);
        jibie = getFilter(flowLevel);
    }

    /**
     * Walks the children in order and returns the first checked label; for example, checking the
     * third price button returns "8-12万". It returns "" when nothing is checked.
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
