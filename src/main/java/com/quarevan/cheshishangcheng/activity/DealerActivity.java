/*
 * Shows one dealer's page: a carousel of shop photos, the dealer's details with a tap-to-call
 * phone line, and a paged list of the cars it sells. onCreate starts a fixed chain. getImgUrls
 * fetches the shop record, keeps it in dealerData and fills pagerList, then posts message 0 to
 * handler. Message 0 runs getListData, which appends cars to list and posts message 1, or posts 2
 * when the server code is not "200". Message 1 builds the carousel and the dealer header. Carousel
 * auto-advance runs through viewHandler and runnable, and every page change restarts the timer.
 */
package com.quarevan.cheshishangcheng.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.adapter.CarListAdapter;
import com.quarevan.cheshishangcheng.adapter.ImageAdapter;
import com.quarevan.cheshishangcheng.application.MyApplication;
import com.quarevan.cheshishangcheng.utils.GlideLoadUtils;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.quarevan.cheshishangcheng.utils.TextToolUtils;
import com.quarevan.cheshishangcheng.view.ChildViewPager;
import com.quarevan.cheshishangcheng.view.LoadingFramelayout;
import com.quarevan.cheshishangcheng.view.XListViewForScroll;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerActivity extends Activity implements View.OnClickListener {

    /**
     * Delay in milliseconds between automatic carousel page changes; onPageSelected uses it to
     * re-arm runnable.
     */
    private int autoChangeTime = 3000;
    private TextView exit;
    private ImageView img_title_left;
    private TextView txt_dealername;
    private TextView txt_dealercity;
    private TextView txt_dealerlevel;
    private TextView txt_dealerbrand;
    private TextView txt_dealeraddress;
    private TextView txt_dealerphone;
    private XListViewForScroll list_dealer_car;
    private TextView txt_salecar;
    private View view_line;
    private LinearLayout llayout_dealerphone;
    private View view_line1;

    private CarListAdapter adapter;
    /**
     * Backing list shared with CarListAdapter. getListData appends to it, onRefresh clears it, and
     * item clicks read from it, so every change must be followed by notifyDataSetChanged.
     */
    private List<LinkedHashMap<String, Object>> list;
    private String spid;
    private Intent intent;
    /**
     * Page last requested from the car list endpoint. onLoadMore increments it before requesting,
     * and onRefresh resets it to 1.
     */
    private int pageNum = 1;
    private LoadingFramelayout mLoadingFramelayout;
    /**
     * Shop record from getImgUrls. initDealerData and the call dialog both read from it, so it
     * must be set before message 1 is handled.
     */
    private JSONObject dealerData;

    // 轮播组件
    private List<HashMap<String, Object>> pagerList;
    private Runnable runnable;
    private ChildViewPager viewPager;
    private List<RelativeLayout> viewlist;
    private ImageAdapter viewPagerAdapter;
    private LinearLayout dotGroup;
    private ImageView dot;
    /**
     * One indicator per carousel page, in page order; setCurDot indexes it by page position.
     */
    private ImageView[] dots;
    /**
     * Screen width in pixels. It sizes carousel pages and, through the 25:41 ratio, their height.
     */
    private int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LoadingFramelayout wraps the real layout, so the loading, failed and completed states
        // can cover the whole page.
        mLoadingFramelayout = new LoadingFramelayout(this, R.layout.activity_dealer);
        setContentView(mLoadingFramelayout);

        // The dealer id sent as spid in both requests. No default is applied, so a missing extra
        // ends up as the text "null" in the query.
        spid = getIntent().getStringExtra("spid");
        width = ScreenUtils.getWidth(this);

        initView();
        pageNum = 1;
        // Starts the load chain. The car list and the header are only requested after this
        // response succeeds.
        getImgUrls();

    }

    private void initView() {
        exit = (TextView) findViewById(R.id.exit);
        exit.setOnClickListener(this);
        img_title_left = (ImageView) findViewById(R.id.img_title_left);
        img_title_left.setOnClickListener(this);
        txt_dealername = (TextView) findViewById(R.id.txt_dealername);
        txt_dealercity = (TextView) findViewById(R.id.txt_dealercity);
        txt_dealerlevel = (TextView) findViewById(R.id.txt_dealerlevel);
        txt_dealerbrand = (TextView) findViewById(R.id.txt_dealerbrand);
        txt_dealeraddress = (TextView) findViewById(R.id.txt_dealeraddress);
        txt_dealerphone = (TextView) findViewById(R.id.txt_dealerphone);

        view_line = findViewById(R.id.view_line);
        llayout_dealerphone = (LinearLayout) findViewById(R.id.llayout_dealerphone);
        view_line1 = findViewById(R.id.view_line1);

        txt_salecar = (TextView) findViewById(R.id.txt_sale_car);
        list_dealer_car = (XListViewForScroll) findViewById(R.id.list_dealer_car);
        list_dealer_car.setPullLoadEnable(true);
        list = new ArrayList<>();
        adapter = new CarListAdapter(list, DealerActivity.this);
        list_dealer_car.setAdapter(adapter);
        // The row id is used as the index into list, so the adapter's item ids must equal list
        // positions for the right car's id, series_id and model_id to be passed on.
        list_dealer_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                intent = new Intent(DealerActivity.this, CarDetailActivity.class);
                intent.putExtra("id", list.get((int) id).get("id").toString());
                intent.putExtra("series_id", list.get((int) id).get("series_id").toString());
                intent.putExtra("model_id", list.get((int) id).get("model_id").toString());
                startActivity(intent);
            }
        });
        list_dealer_car.setXListViewListener(new XListViewForScroll.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Old rows are cleared and shown as empty before page 1 is fetched again, so the
                // refreshed data is not appended after stale rows.
                list.clear();
                adapter.notifyDataSetChanged();
                pageNum = 1;
                getListData(pageNum);
            }

            @Override
            public void onLoadMore() {
                // pageNum moves forward before the request. A failed request is retried with its
                // own captured page, not with pageNum.
                pageNum++;
                getListData(pageNum);
            }
        });
    }

    /**
     * 网络获取商家图片
     */
    private void getImgUrls() {
        // A new list on every call means a reload after failure starts from an empty carousel
        // instead of adding duplicate photos.
        pagerList = new ArrayList<>();
        String url = "http://www.carshop.example/?m=app&c=app_mall&a=app_shop&spid=" + spid;
        HttpUtils utils = new HttpUtils();
        // Connect and socket timeouts are 2000 ms, cached responses expire after 10 ms, and up to
        // 10 retries are allowed before onFailure runs.
        utils.configTimeout(2000);
        utils.configCurrentHttpCacheExpiry(10);
        utils.configSoTimeout(2000);
        utils.configRequestRetryCount(10);
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // Shows the failed state. Reloading restarts the whole chain from getImgUrls,
                // because the car list and header both depend on this response.
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        // 实现重新加载的数据请求逻辑
                        mLoadingFramelayout.startLoading();
                        getImgUrls();
                    }
                });
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseinfo) {
                try {
                    String conn = responseinfo.result;
                    if (conn != null) {
                        JSONObject data = new JSONObject(conn);
                        dealerData = data.getJSONObject("data");
                        // Each thumb entry is a path, and the site's base address is prepended to
                        // make a loadable image address.
                        JSONArray jsonArray = dealerData.getJSONArray("thumb");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("thumb", "http://www.carshop.example" + jsonArray.getString(i).toString());
                            pagerList.add(map);
                        }
                        // Only a parsed response moves the chain on. A null body or a JSON error
                        // sends nothing, so the page stays in its loading state.
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 初始化轮播
     */
    private void initViewPager() {
        viewPager = (ChildViewPager) findViewById(R.id.viewpager);
        // The page LayoutParams are edited in place and then reused by every inflated page. Height
        // is width*25/41, so a 1080 px screen gives 27000/41 = 658 px after integer division.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        params.width = width;
        params.height = width * 25 / 41;

        viewPager.setFocusable(true);
        viewPager.setFocusableInTouchMode(true);
        viewPager.requestFocus();
        viewlist = new ArrayList<>();

        // Tests whether pagerList is empty. With no photos a single page showing default_pic is
        // built, so the pager and the dot row still get one entry.
        if (String.valueOf(pagerList.size()).equals("0")) {
            RelativeLayout[] layout = new RelativeLayout[1];
            RelativeLayout item = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_viewpager, null);
            item.setLayoutParams(params);
            ImageView iv = (ImageView) item.findViewById(R.id.img_viewpager);
            iv.setImageResource(R.drawable.default_pic);
            layout[0] = item;
            viewlist.add(layout[0]);
        } else {
            RelativeLayout[] layout = new RelativeLayout[pagerList.size()];
            for (int i = 0; i < pagerList.size(); i++) {
                RelativeLayout item = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_viewpager, null);
                item.setLayoutParams(params);
                ImageView iv = (ImageView) item.findViewById(R.id.img_viewpager);
                // Each page loads its image asynchronously, with default_pic as the fallback.
                new GlideLoadUtils().glideLoad(this, pagerList.get(i).get("thumb").toString(), iv, R.drawable.default_pic);
                layout[i] = item;
                viewlist.add(layout[i]);
            }
        }
        viewPagerAdapter = new ImageAdapter(viewlist);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
            @Override
            public void onSingleTouch() {
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Every page change, whether from a swipe, a dot tap or the timer, re-arms
                // runnable. Auto-advance therefore always waits a full autoChangeTime after the
                // latest change.
                setCurDot(position);
                viewHandler.removeCallbacks(runnable);
                viewHandler.postDelayed(runnable, autoChangeTime);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        dotGroup = (LinearLayout) findViewById(R.id.dotGroup);
        // The dot row is cleared first because message 1 can rebuild the carousel on later list
        // pages.
        dotGroup.removeAllViews();
        // Dots are 8 dp squares with 5 dp margins on every side, converted to pixels for this
        // screen.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(TextToolUtils.dip2px(this, 8), TextToolUtils.dip2px(this, 8));
        layoutParams.setMargins(TextToolUtils.dip2px(this, 5), TextToolUtils.dip2px(this, 5), TextToolUtils.dip2px(this, 5), TextToolUtils.dip2px(this, 5));
        dots = new ImageView[viewPagerAdapter.getCount()];
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            dot = new ImageView(this);
            dot.setLayoutParams(layoutParams);
            dots[i] = dot;
            // The tag holds the dot's page index, so the shared click logic can jump to the
            // matching page.
            dots[i].setTag(i);
            dots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    setCurView(position);
                }
            });

            // Only the first dot starts highlighted, matching the pager's initial page 0.
            if (i == 0) {
                dots[i].setBackgroundResource(R.drawable.point_white);
            } else {
                dots[i].setBackgroundResource(R.drawable.point);
            }
            dotGroup.addView(dots[i]);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                // Moves to the next page and wraps at the end. With 3 pages and current item 2,
                // index becomes 3, which is at least the count of 3, so it resets to 0. The index
                // is sent as the message's what value.
                int index = viewPager.getCurrentItem() + 1;
                if (index >= viewPagerAdapter.getCount()) {
                    index = 0;
                }
                Message msg = Message.obtain();
                msg.what = index;
                viewHandler.sendMessage(msg);
            }
        };
        // Starts the first auto-advance. After that, onPageSelected keeps it running.
        viewHandler.postDelayed(runnable, autoChangeTime);
    }

    // 设置选中的dot
    private void setCurDot(int positon) {
        for (int i = 0; i < dots.length; i++) {
            if (positon == i) {
                dots[i].setBackgroundResource(R.drawable.point_white);
            } else {
                dots[i].setBackgroundResource(R.drawable.point);
            }
        }
    }

    // 设置选中的pager
    private void setCurView(int position) {
        // A negative position wraps to the last page. A position greater than the page count wraps
        // to 0.
        if (position < 0) {
            position = viewPagerAdapter.getCount() - 1;
        }
        if (position > viewPagerAdapter.getCount()) {
            position = 0;
        }
        viewPager.setCurrentItem(position);
    }

    @SuppressLint("HandlerLeak")
    private final Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setCurView(msg.what);
        }
    };

    /**
     * Fills the header from dealerData. All fields share one try block, so a missing key stops the
     * remaining fields from being set. For example, a missing sp_address also leaves the phone
     * line empty.
     */
    private void initDealerData() {
        try {
            txt_dealername.setText(dealerData.getString("sp_name"));
            txt_dealercity.setText("所在城市: " + dealerData.getString("p_name") + " " + dealerData.getString("c_name"));
            // An sp_type of "0" is labelled a 4s store. Any other value, including an empty one,
            // gets the comprehensive-store label.
            if (dealerData.getString("sp_type").equals("0")) {
                txt_dealerlevel.setText("商家级别: 4s店");
            } else {
                txt_dealerlevel.setText("商家级别: 综合店");
            }
            JSONArray jsonArray = dealerData.getJSONArray("pinpai");
            String brand = "";
            // Brand names are joined with "、" and nothing is put before the first one. Brands A,
            // B, C give "A、B、C", and an empty array gives an empty brand text.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (i == 0) {
                    brand = brand + jsonObject.getString("brand");
                } else {
                    brand = brand + "、" + jsonObject.getString("brand");
                }
            }
            txt_dealerbrand.setText("销售品牌: " + brand);
            txt_dealeraddress.setText("商家地址: " + dealerData.getString("sp_address"));

            String str = "任何购车问题请拨打: " + dealerData.getString("xs_tel");
            SpannableStringBuilder ssb = new SpannableStringBuilder(str);
            // The first space in str follows the prefix's colon. The prefix up to that point is
            // black, and the span from the space to the end, which is the number, is made
            // clickable and recoloured.
            ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, str.indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    LinearLayout dialogView = (LinearLayout) LayoutInflater.from(DealerActivity.this).inflate(R.layout.isquit, null);
                    final Dialog dialogForCustom = new AlertDialog.Builder(DealerActivity.this).create();
                    // show() comes before setContentView so that the custom layout replaces the
                    // one AlertDialog installs when it is first shown.
                    dialogForCustom.show();
                    dialogForCustom.setContentView(dialogView);
                    TextView txt_title = (TextView) dialogView.findViewById(R.id.txt_title);
                    try {
                        txt_title.setText("确定拨打客服热线?" + dealerData.getString("xs_tel"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Button btn_confirm = (Button) dialogView.findViewById(R.id.btn_confirm);
                    Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);

                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogForCustom.dismiss();
                        }
                    });
                    btn_confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogForCustom.dismiss();
                            String tel = "";
                            try {
                                // The number is read again from dealerData at tap time. If the key
                                // is missing, tel stays empty and the dial URI is just "tel:".
                                tel = dealerData.getString("xs_tel");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                // From API 23 the call is placed only if CALL_PHONE is already
                                // granted. Otherwise the permission is requested.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    int checkCallPhonePermission = checkSelfPermission(Manifest.permission.CALL_PHONE);
                                    if (checkCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                        // FLAG_ACTIVITY_NEW_TASK is required because the intent is
                                        // started from the application context, not from this
                                        // Activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        MyApplication.context.startActivity(intent);
                                    } else {
                                        // Request code 1 identifies this CALL_PHONE request. No
                                        // call is placed on this tap.
                                        ActivityCompat.requestPermissions(DealerActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                                    }
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MyApplication.context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            ssb.setSpan(clickableSpan, str.indexOf(" "), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#EA9513")), str.indexOf(" "), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt_dealerphone.setText(ssb);
            // LinkMovementMethod lets the TextView send touches to the ClickableSpan. Without it,
            // tapping the number does nothing.
            txt_dealerphone.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves each network result onto the main thread. what 0 starts the car list, 1 shows a
     * received page, and 2 handles a non-200 response.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 页面已销毁时不再加载和刷新界面
            if (isDestroyed()) return;
            switch (msg.what) {
                case 0://加载在售车型列表
                    // Loads page pageNum, which is 1 at this point because onCreate set it.
                    getListData(pageNum);
                    break;
                case 1:
                    // Every successful page reaches here, including load-more pages, so the
                    // loading overlay is dismissed and the phone row and divider lines become
                    // visible each time.
                    mLoadingFramelayout.completeLoading();
                    view_line.setVisibility(View.VISIBLE);
                    llayout_dealerphone.setVisibility(View.VISIBLE);
                    view_line1.setVisibility(View.VISIBLE);
                    if (list.size() == 0) {
                        txt_salecar.setVisibility(View.GONE);
                        list_dealer_car.setVisibility(View.GONE);
                    } else {
                        txt_salecar.setVisibility(View.VISIBLE);
                        list_dealer_car.setVisibility(View.VISIBLE);
                        // Disables transcript mode, so newly appended rows do not auto-scroll the
                        // list to the bottom.
                        list_dealer_car.setTranscriptMode(list_dealer_car.TRANSCRIPT_MODE_DISABLED);
                        adapter.notifyDataSetChanged();
                        list_dealer_car.stopRefresh();
                        list_dealer_car.stopLoadMore();
                    }
                    // Runs only after a car list response. The dealer header therefore appears
                    // once page 1 has arrived, or from message 2 when it has no cars.
                    initViewPager();
                    initDealerData();
                    break;
                case 2://无更多数据
                    list_dealer_car.stopRefresh();
                    list_dealer_car.stopLoadMore();
                    Toast.makeText(DealerActivity.this, "已无更多数据", Toast.LENGTH_SHORT).show();
                    // 第一页就没有数据（如商家没有在售车型）时，照常显示商家信息
                    if (list.size() == 0) {
                        // Re-posting as message 1 ends the first load normally when the dealer has
                        // no cars, so the header and carousel still appear.
                        handler.sendEmptyMessage(1);
                    }
                    break;
            }
        }

    };

    /**
     * Requests one page of the dealer's cars. Page 1 puts page before spid and later pages put it
     * after, but both hit the same endpoint.
     */
    private void getListData(final int page) {
        String url = "";
        if (page > 1) {
            url = "http://www.carshop.example/?m=app&c=app_mall&a=app_shop_model&spid=" + spid + "&page=" + page;
        } else {
            url = "http://www.carshop.example/?m=app&c=app_mall&a=app_shop_model&page=1&spid=" + spid;
        }
        HttpUtils utils = new HttpUtils();
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                mLoadingFramelayout.loadingFailed();
                // 重新加载时再请求失败的这一页
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        mLoadingFramelayout.startLoading();
                        // The retry requests the same page that failed, which this callback
                        // captured as page.
                        getListData(page);
                    }
                });
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseinfo) {
                try {
                    String conn = responseinfo.result;
                    if (conn != null) {
                        JSONObject data = new JSONObject(conn);
                        Log.e("1233", data.toString());
                        // Only code "200" is treated as data. Any other code is handled as "no
                        // more data" through message 2.
                        if (data.getString("code").equals("200")) {
                            JSONArray jsonArray = data.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each car becomes a LinkedHashMap with fourteen string fields,
                                // read by CarListAdapter and the item click listener. A missing
                                // field throws, which leaves the rows already added in list and
                                // sends no message.
                                LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                map.put("id", jsonObject.getString("id"));
                                map.put("series_id", jsonObject.getString("series_id"));
                                map.put("model_id", jsonObject.getString("model_id"));
                                map.put("thumb", jsonObject.getString("thumb"));
                                map.put("series", jsonObject.getString("series"));
                                map.put("model", jsonObject.getString("model"));
                                map.put("sale_price", jsonObject.getString("sale_price"));
                                map.put("zhidaojia", jsonObject.getString("zhidaojia"));
                                map.put("sale_dingjin", jsonObject.getString("sale_dingjin"));
                                map.put("sale_active_title", jsonObject.getString("sale_active_title"));
                                map.put("sale_sum", jsonObject.getString("sale_sum"));
                                map.put("sale_num", jsonObject.getString("sale_num"));
                                map.put("oil_sum", jsonObject.getString("oil_sum"));
                                map.put("oil_num", jsonObject.getString("oil_num"));
                                list.add(map);
                            }
                            // Posted once per page, after all of its rows have been appended to
                            // list.
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops the carousel's pending auto-advance. Messages to handler are instead ignored through
     * its isDestroyed check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止轮播的自动翻页
        viewHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        // The text exit button and the left title icon both close this screen. Other ids are
        // ignored.
        switch (v.getId()) {
            case R.id.exit:
            case R.id.img_title_left:
                finish();
                break;
            default:
                break;
        }
    }
}
