/*
 * Builds the car search screen: a city label and three single-choice rows of radio buttons for
 * brand, price band and level. Brand options come from a server request, while the price and level
 * rows come from fixed arrays and are filled at once. The submit button stays unclickable until
 * the brand row is built. A click then reads the checked text of each row and starts
 * CarListActivity with those texts and the city as extras. The city label can be replaced by the
 * result of ProvinceSelectActivity.
 */
package com.quarevan.cheshishangcheng.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.CarListActivity;
import com.quarevan.cheshishangcheng.activity.ProvinceSelectActivity;
import com.quarevan.cheshishangcheng.utils.BtnClickUtils;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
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

/**
 * @Project:Cheshishangcheng
 * @Description:车源搜索
 */
public class Fragment_search extends Fragment {
    private View view;
    private TextView txt_city;
    private LinearLayout linear_search;
    private FlowRadioGroup flowBrand;
    private FlowRadioGroup flowPrice;
    private FlowRadioGroup flowLevel;
    private LoadingFramelayout mLoadingFramelayout;
    /**
     * One map per brand with key "factory"; recreated on every request so that a reload after
     * failure does not duplicate brands.
     */
    private List<HashMap<String, Object>> brandList;
    /**
     * These three hold the label texts of the checked buttons, set by sendFilter just before each
     * launch; a first-option pick passes "不限".
     */
    private String pinpai;
    private String jiage;
    private String jibie;
    private Button btn_submit;
    private Intent intent;
    /**
     * "不限" followed by one label per brandList entry, so its length is brandList.size() + 1.
     */
    private String[] brand;
    /**
     * The selected label text itself, not its index, is passed on as the price extra.
     */
    private String[] price = {"不限","8万以下","8-12万","12-18万","18-25万","25-40万","40-80万","80万以上"};
    private String[] level = {"不限","微型","小型","中型","中大型","紧凑型","豪华型","MPV","SUV"};
    private String param = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The LoadingFramelayout inflates the layout and is the returned root, so every
        // findViewById below goes through it.
        mLoadingFramelayout = new LoadingFramelayout(getActivity(), R.layout.fragment_search);
        initView();
        // Must run after initView because it fills the groups found there.
        getData();
        return mLoadingFramelayout;
    }

    private void initView() {
        txt_city=(TextView)mLoadingFramelayout.findViewById(R.id.txt_city);
        // A non-empty stored "location" is shown; otherwise the label falls back to a fixed city
        // and a toast says so.
        if (!SharedPreferencesUtils.get(getActivity(),"location","").toString().equals("")&&SharedPreferencesUtils.get(getActivity(),"location","").toString()!=null){
            txt_city.setText(SharedPreferencesUtils.get(getActivity(),"location","").toString());
        }else {
            Toast.makeText(getActivity(),"未定位到当前城市,已为您自动推荐到长春",Toast.LENGTH_SHORT).show();
            txt_city.setText("长春");
        }
        txt_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到城市定位
                intent=new Intent(getActivity(), ProvinceSelectActivity.class);
                intent.putExtra("source","search");
                // The result arrives in onActivityResult, which checks only resultCode, not this
                // request code.
                startActivityForResult(intent,0);
            }
        });
        linear_search=(LinearLayout)mLoadingFramelayout.findViewById(R.id.linear_search);//整个搜索
        flowBrand=(FlowRadioGroup)mLoadingFramelayout.findViewById(R.id.layout_brand);//品牌列表
        flowPrice=(FlowRadioGroup)mLoadingFramelayout.findViewById(R.id.layout_price);//参考价
        flowLevel=(FlowRadioGroup)mLoadingFramelayout.findViewById(R.id.layout_level);//车级别
        btn_submit=(Button)mLoadingFramelayout.findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the click counts as a fast repeat, only the toast is shown and no activity
                // is launched.
                if (!BtnClickUtils.isFastDoubleClick()){
                    //将选中的值放入，进行筛选后跳转到筛选结果的页面
                    sendFilter();
                }else {
                    Toast.makeText(getActivity(),"请勿重复点击",Toast.LENGTH_SHORT).show();
                    return;
                }
                //跳转到相应的车源列表，并将搜索参数传入
                intent=new Intent(getActivity(), CarListActivity.class);
                intent.putExtra("city",txt_city.getText().toString());
                intent.putExtra("factory",pinpai);
                intent.putExtra("price",jiage);
                intent.putExtra("level",jibie);
                startActivity(intent);
            }
        });
        // Must follow setOnClickListener, which makes the view clickable again; getBrand
        // re-enables the button once brands are shown.
        btn_submit.setClickable(false);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK, the returned "city" extra replaces the label text.
        if (resultCode== Activity.RESULT_OK){
            String city=data.getStringExtra("city");
            txt_city.setText(city);
        }
    }

    //获取数据
    private void getData() {
        // Only the brand row is asynchronous, so the price and level rows are built before the
        // brands arrive.
        getBrandData();
        getPrice();
        getLevel();
    }
    //从服务器获取品牌
    private void getBrandData() {
        brandList = new ArrayList<>();
        //通过网络获取品牌信息
        HttpUtils httpUtils = new HttpUtils();
        // Uses a 2-second connect timeout and a 2-second socket timeout, up to 10 retries, and a
        // cache expiry of 10.
        httpUtils.configTimeout(2*1000);
        httpUtils.configCurrentHttpCacheExpiry(10);
        httpUtils.configSoTimeout(2*1000);
        httpUtils.configRequestRetryCount(10);
        httpUtils.send(HttpRequest.HttpMethod.GET, "http://www.carmall.example/?m=app&c=app_mall&a=app_select_model", new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                //加载失败
                mLoadingFramelayout.loadingFailed();
                //重新加载数据
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        //显示加载动画
                        mLoadingFramelayout.startLoading();
                        getBrandData();
                    }
                });
            }
            @Override
            public void onSuccess(ResponseInfo<String> response) {
                try {
                    String json = response.result;
                    if (json != null) {
                        JSONObject jsonObject = new JSONObject(json);
                        // A missing "data" or "factory" key throws, and the catch routes into the
                        // same failure path as a network error.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            map.put("factory", jsonObject1.getString("factory"));
                            brandList.add(map);
                        }
                        getBrand();//用品牌数据填充选项
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Called directly with nulls; onFailure reads neither argument.
                    onFailure(null, null);
                }
            }
        });
    }
    /**
     * 获取车源品牌
     */
    private void getBrand() {
            // Runs only after a successful brand response: it ends the loading state, reveals the
            // search area and unlocks submit.
            mLoadingFramelayout.completeLoading();
            linear_search.setVisibility(View.VISIBLE);
            btn_submit.setClickable(true);
            //将品牌列表放入数组中
            brand = new String[brandList.size() + 1];
            // E.g. 2 brands give brand = {"不限", first factory, second factory}.
            for (int i = 0; i < brandList.size() + 1; i++) {
                if ( i== 0) {
                    brand[i] = "不限";
                } else {
                    brand[i] = brandList.get(i - 1).get("factory").toString();
                }
            }
        // Brand buttons are built the same way as the price and level buttons, and the first one
        // is checked by default.
        for (int i = 0; i < brand.length; i++) {
                //初始化品牌
                RadioButton radioButton = CreateRadioButton.createRadioButton(getActivity(),brand[i].toString());
                radioButton.setTag(i);
                // Ids run from 0 within each group, so they repeat across the three groups but
                // never within one.
                radioButton.setId(i);
                // A null-bitmap drawable hides the radio indicator, so only the label shows.
                radioButton.setButtonDrawable(new BitmapDrawable((Bitmap)null));
                flowBrand.addView(radioButton);
            }
            ((RadioButton) flowBrand.getChildAt(0)).setChecked(true);
        }

    private void getPrice() {
        // One button per fixed price label, with tag and id equal to its index; the first, "不限",
        // starts checked.
        for (int i = 0; i < price.length; i++) {
            //初始化价格
            RadioButton radioButton = CreateRadioButton.createRadioButton(getActivity(),price[i].toString());
            radioButton.setTag(i);
            radioButton.setId(i);
            radioButton.setButtonDrawable(new BitmapDrawable((Bitmap)null));
            flowPrice.addView(radioButton);
        }
        ((RadioButton)flowPrice.getChildAt(0)).setChecked(true);
    }

    private void getLevel() {
        // Same pattern as getPrice, over the fixed level labels.
        for (int i = 0; i < level.length; i++) {
            //初始化车级别
            RadioButton radioButton = CreateRadioButton.createRadioButton(getActivity(),level[i].toString());
            radioButton.setTag(i);
            radioButton.setId(i);
            radioButton.setButtonDrawable(new BitmapDrawable((Bitmap)null));
            flowLevel.addView(radioButton);
        }
        ((RadioButton)flowLevel.getChildAt(0)).setChecked(true);
    }

    /**
     * 读取当前选中的筛选条件
     */
    private void sendFilter() {
        //品牌
        pinpai=getFilter(flowBrand);
        //价格
        jiage=getFilter(flowPrice);
        //级别
        jibie=getFilter(flowLevel);
    }



    /**
     * Scans the children in order and returns the text of the first checked button, e.g. "8-12万"
     * when that price is checked. Every child must be a RadioButton for the casts to hold.
     */
    private String getFilter(FlowRadioGroup layout) {
        //返回选中项的文字，没有选中项时返回空字符串
        int count = layout.getChildCount();
        String text="";
        for (int i = 0; i < count; i++) {
            if (((RadioButton) layout.getChildAt(i)).isChecked()) {
                text=((RadioButton) layout.getChildAt(i)).getText().toString();
                break;
            }
        }
        return text;
    }

}
