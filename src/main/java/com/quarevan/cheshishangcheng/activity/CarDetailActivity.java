/*
 * Shows one car's detail page: it loads carousel image paths, then the car record, then builds the
 * screen and the pickers for city, dealer and colour. onCreate calls getImgUrls, whose success
 * sends message 0 to handler; that calls getCarData, whose success sends message 1, which reveals
 * the hidden sections and runs initViewPager, then initCarInfo, then initViewPagerDetail. The JSON
 * arrays parsed from the record feed three popups, which write their choices into txt_city,
 * txt_dealer and txt_color. The pay button reads those texts back to check the choices and forward
 * them to the order screen. The tab strip cursor and the detail pager stay in step through
 * MyOnPageChangeListener, and every offset is a multiple of item_width.
 */
package com.quarevan.cheshishangcheng.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.adapter.FragmentAdapter;
import com.quarevan.cheshishangcheng.adapter.ImageAdapter;
import com.quarevan.cheshishangcheng.application.MyApplication;
import com.quarevan.cheshishangcheng.fragment.Fragment_configuration;
import com.quarevan.cheshishangcheng.fragment.Fragment_description;
import com.quarevan.cheshishangcheng.utils.GlideLoadUtils;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.quarevan.cheshishangcheng.utils.TextToolUtils;
import com.quarevan.cheshishangcheng.view.ChildViewPager;
import com.quarevan.cheshishangcheng.view.CreateRadioButton;
import com.quarevan.cheshishangcheng.view.CreateRadioButtonForDoubleImage;
import com.quarevan.cheshishangcheng.view.CreateRadioButtonForImage;
import com.quarevan.cheshishangcheng.view.CustomPager;
import com.quarevan.cheshishangcheng.view.FlowRadioGroup;
import com.quarevan.cheshishangcheng.view.ListViewForScrollView;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selection rows and the bottom action views start unclickable in initView. Only initCarInfo
 * enables them, after the record parses, so no popup can open before the JSON arrays it reads are
 * set.
 */
public class CarDetailActivity extends FragmentActivity implements View.OnClickListener {
    private Intent intent;
    private TextView exit;
    private ImageView img_title_left;
    private TextView txt_tel_customer;
    private TextView txt_tel_arrange;
    private TextView txt_pay;
    private TextView txt_carname;//车名
    private TextView txt_guidance_price;//指导价
    private TextView txt_quotation;//一口价
    private TextView txt_earnest;//定金

    private LinearLayout llayout_price;
    private View view_line;
    private View view_line1;
    private View view_line2;
    private View view_line3;
    private RelativeLayout relay_bottom;
    private RelativeLayout relayout_city;//城市
    private RelativeLayout relayout_dealer;//商家
    private RelativeLayout relayout_color;//车色
    private RelativeLayout relayout_enter_delear;//进入商家
    private TextView txt_city;
    private TextView txt_dealer;
    private TextView txt_color;

    private HorizontalScrollView mHorizontalScrollView;
    private LinearLayout mLinearLayout;//整张滚动条的容器
    private String[] navStr;
    private ImageView mImageView;//导读条上移动的游标
    /**
     * Set in onCreate to half the screen width. Every tab offset and cursor translation is a
     * multiple of it; for example, a 1080 px screen gives 540.
     */
    private int item_width;//导读条中每项的宽度
    /**
     * X offset in pixels where the next cursor animation starts. Each scroll frame moves it to the
     * previous endPosition, so consecutive zero-length animations chain without jumping.
     */
    private int beginPosition;//游标开始动画的位置
    /**
     * X offset in pixels where the cursor was last drawn. onPageSelected and the settling snap
     * start their animations from it.
     */
    private int endPosition;//游标结束动画的位置
    private CustomPager pager;//Viewpager
    private ArrayList<Fragment> fragments;
    /**
     * Index of the last page reported by onPageSelected. The scroll math compares the pager's
     * position against it to tell whether the finger moves forward or back.
     */
    private int currentFragmentIndex;//当前fragment
    /**
     * True from the settling state until the next drag starts. While it is true, onPageScrolled
     * stops moving the cursor so the settle snap is not overwritten.
     */
    private boolean isEnd;
    private LoadingFramelayout mLoadingFramelayout;

    private ChildViewPager viewPager;//自定义轮播图
    private List<RelativeLayout> viewlist;
    /**
     * Delay in milliseconds between automatic carousel advances. It is also the pause after each
     * manual page change.
     */
    private int autoChangeTime = 3000;//轮播图自动显示时间
    private LinearLayout dotGroup;
    private ImageView dot;
    private ImageView[] dots;
    private ImageAdapter viewPagerAdapter;
    /**
     * Created in initViewPager and null until then. It does not repost itself; the next tick is
     * scheduled by the carousel's onPageSelected.
     */
    private Runnable runnable;
    /**
     * Each entry holds one key, "thumb", with the absolute image URL built in getImgUrls.
     */
    private List<HashMap<String, Object>> pagerList;
    /**
     * Screen width in pixels. The strip, carousel, tab and popup sizes are all derived from it.
     */
    private int width;

    private JSONObject carData;
    private String id;
    private String series_id;
    private String model_id;
    private Button btn_submit;
    private String buy_notes;
    /**
     * Series and model names joined by a space. They are shown as the title and passed as the
     * vehicle name to the arrange and order screens.
     */
    private String intentional_vehicle;
    /**
     * Price with a currency sign and the 万 unit, for the colour popup. sale_price1 holds the same
     * number with 万元 for the order screen.
     */
    private String sale_price;
    private String sale_price1;
    private String sale_dingjin;
    private String sale_sum;
    private String thumb;//车辆图片
    private String username = null;
    private String nickname = null;
    /**
     * Colour names, index-aligned with model_waiguan_zhi, which holds the matching image values
     * used to draw the exterior buttons.
     */
    private JSONArray model_waiguan;
    private JSONArray model_waiguan_zhi;
    /**
     * Each element is an array of one or two interior names, index-aligned with the arrays in
     * model_neishi_zhi that draw the interior buttons.
     */
    private JSONArray model_neishi;
    private JSONArray model_neishi_zhi;
    /**
     * Province names. sale_c_name[i] is the city array for sale_p_name[i], so the two arrays must
     * stay the same length and order.
     */
    private JSONArray sale_p_name;
    private JSONArray sale_c_name;
    /**
     * Dealer names. shop_id[i] is the id for shop_name[i], and the dealer list row index is used
     * to look up both.
     */
    private JSONArray shop_name;
    private JSONArray shop_id;
    /**
     * Holds up to three relative image paths. They are expanded into poster1 to poster3, with an
     * empty string for each slot that is not filled.
     */
    private JSONArray poster;//海报图
    private String poster1;
    private String poster2;
    private String poster3;

    private PopupWindow popup_city;
    private PopupWindow popup_color;
    private PopupWindow popup_dealer;
    private TextView txt_body;
    private FlowRadioGroup flowBody;
    private TextView txt_trim;
    private FlowRadioGroup flowTrim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LoadingFramelayout wraps the real layout and keeps the loading state showing until
        // handler message 1 calls completeLoading.
        mLoadingFramelayout = new LoadingFramelayout(this, R.layout.activity_cardetail);
        setContentView(mLoadingFramelayout);

        // These three extras form both request URLs and are forwarded unchanged to the arrange,
        // order and configuration screens.
        id = this.getIntent().getStringExtra("id");
        series_id = this.getIntent().getStringExtra("series_id");
        model_id = this.getIntent().getStringExtra("model_id");

        width = ScreenUtils.getWidth(this);
        item_width = width / 2;

        initView();

        // Starts the load chain. The car record is requested only after the carousel request
        // succeeds.
        getImgUrls();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
            case R.id.img_title_left:
                finish();
                break;
            // The three selection rows and the enter-dealer row answer only after initCarInfo
            // makes them clickable. Both dealer cases open the same popup, and the title string
            // selects what a row tap does.
            case R.id.relayout_city:
                showPopUpCity();
                break;
            case R.id.relayout_dealer:
                showPopUpDealer("选择商家");
                break;
            case R.id.relayout_color:
                showPopUpColor();
                break;
            case R.id.txt_city:
                intent = new Intent(this, ProvinceSelectActivity.class);
                startActivityForResult(intent, 1000);//进入选择城市页面
                break;
            case R.id.relayout_enter_delear:
                showPopUpDealer("进入商家");
                break;
            case R.id.txt_tel_customer:
                // show() is called before setContentView because AlertDialog installs its own
                // content when it is first shown, which would replace a custom view set earlier.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.isquit, null);
                final Dialog dialogForCustom = new AlertDialog.Builder(this).create();
                dialogForCustom.show();
                dialogForCustom.setContentView(layout);
                TextView txt = (TextView) layout.findViewById(R.id.txt_title);
                txt.setText("确定拨打客服热线?400-0000-000");
                Button btn_confirm = (Button) layout.findViewById(R.id.btn_confirm);
                Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogForCustom.dismiss();
                    }
                });
                btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogForCustom.dismiss();
                        try {
                            Intent i;
                            //android6.0权限处理
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                int permissionCheck = CarDetailActivity.this.checkSelfPermission(Manifest.permission.CALL_PHONE);
                                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                    Uri data = Uri.parse("tel:" + "4000000000");
                                    i = new Intent(Intent.ACTION_CALL, data);//拨打电话
                                    // The intent is started from the application context rather
                                    // than the activity, which requires FLAG_ACTIVITY_NEW_TASK.
                                    // The surrounding catch absorbs any exception from starting
                                    // the call.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MyApplication.context.startActivity(i);
                                } else {
                                    ActivityCompat.requestPermissions(CarDetailActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                                }
                            } else {
                                Uri data = Uri.parse("tel:" + "4000000000");
                                i = new Intent(Intent.ACTION_CALL, data);//拨打电话
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MyApplication.context.startActivity(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.txt_tel_arrange:
                // Forwards the vehicle name and the three ids. It does not check login or any
                // selection.
                intent = new Intent(this, ArrangeActivity.class);
                intent.putExtra("intentional_vehicle", intentional_vehicle);
                intent.putExtra("id", id);
                intent.putExtra("series_id", series_id);
                intent.putExtra("model_id", model_id);
                startActivity(intent);
                break;
            case R.id.txt_pay:
                // Login is judged only by a stored non-empty username. Without one, the user is
                // sent to the login screen and nothing else is checked.
                username = (String) SharedPreferencesUtils.get(CarDetailActivity.this, "username", "");
                nickname = (String) SharedPreferencesUtils.get(CarDetailActivity.this, "nickname", "");
                if (null == username || username.equals("")) {
                    intent = new Intent(this, LoginActivity.class);//未登录是转到登录页面
                    startActivity(intent);
                } else {
                    // A row counts as unselected while its text still equals the prompt literal.
                    // The popups replace that text on a choice, so the city and dealer checks pass
                    // only after those popups were used. Colour is not checked and is sent as
                    // whatever text the row shows.
                    if (txt_city.getText().toString().equals("请选择城市")) {
                        Toast.makeText(CarDetailActivity.this, "请选择城市", Toast.LENGTH_SHORT).show();
                    } else if (txt_dealer.getText().toString().equals("请选择商家")) {
                        Toast.makeText(CarDetailActivity.this, "请选择商家", Toast.LENGTH_SHORT).show();
                    } else {
                        intent = new Intent(this, OrderActivity.class);
                        intent.putExtra("city", txt_city.getText().toString());
                        intent.putExtra("dealer", txt_dealer.getText().toString());
                        intent.putExtra("color", txt_color.getText().toString());
                        intent.putExtra("id", id);
                        intent.putExtra("series_id", series_id);
                        intent.putExtra("model_id", model_id);
                        intent.putExtra("thumb", thumb);
                        intent.putExtra("carname", intentional_vehicle);
                        intent.putExtra("sale_price", sale_price1);
                        intent.putExtra("sale_dingjin", sale_dingjin);
                        // A new order is opened with an empty trade number and empty contact
                        // fields.
                        intent.putExtra("out_trade_no", "");
                        intent.putExtra("lx_name", "");
                        intent.putExtra("lx_tel", "");
                        startActivity(intent);//进入结算页面
                    }
                }
                break;
        }
    }

    private void initView() {
        exit = (TextView) findViewById(R.id.exit);
        exit.setOnClickListener(this);
        img_title_left = (ImageView) findViewById(R.id.img_title_left);
        img_title_left.setOnClickListener(this);
        txt_carname = (TextView) findViewById(R.id.txt_carname);
        txt_guidance_price = (TextView) findViewById(R.id.txt_guidance_price);
        // Draws the guidance price struck through so it reads as the crossed-out price beside the
        // sale price.
        txt_guidance_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        txt_quotation = (TextView) findViewById(R.id.txt_quotation);
        txt_earnest = (TextView) findViewById(R.id.txt_earnest);

        llayout_price = (LinearLayout) findViewById(R.id.llayout_price);
        view_line = findViewById(R.id.view_line);
        view_line1 = findViewById(R.id.view_line1);
        view_line2 = findViewById(R.id.view_line2);
        view_line3 = findViewById(R.id.view_line3);
        relay_bottom = (RelativeLayout) findViewById(R.id.relay_bottom);
        relayout_city = (RelativeLayout) findViewById(R.id.relayout_city);
        relayout_city.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so setClickable(false) must come after it to
        // keep each control inert until initCarInfo runs.
        relayout_city.setClickable(false);
        relayout_dealer = (RelativeLayout) findViewById(R.id.relayout_dealer);
        relayout_dealer.setOnClickListener(this);
        relayout_dealer.setClickable(false);
        relayout_color = (RelativeLayout) findViewById(R.id.relayout_color);
        relayout_color.setOnClickListener(this);
        relayout_color.setClickable(false);
        txt_city = (TextView) findViewById(R.id.txt_city);
        txt_dealer = (TextView) findViewById(R.id.txt_dealer);
        txt_color = (TextView) findViewById(R.id.txt_color);
        relayout_enter_delear = (RelativeLayout) findViewById(R.id.relayout_enter_delear);
        relayout_enter_delear.setOnClickListener(this);
        relayout_enter_delear.setClickable(false);

        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.hsv_view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHorizontalScrollView.getLayoutParams();
        lp.width = width;
        // The tab strip is full width and one eighth of it tall, for example 1080 by 135 px.
        lp.height = width / 8;
        mHorizontalScrollView.setLayoutParams(lp);
        mLinearLayout = (LinearLayout) findViewById(R.id.hsv_content);
        mImageView = (ImageView) findViewById(R.id.img1);
        pager = (CustomPager) findViewById(R.id.viewpager_detail);

        txt_tel_customer = (TextView) findViewById(R.id.txt_tel_customer);
        txt_tel_customer.setOnClickListener(this);
        txt_tel_customer.setClickable(false);
        txt_tel_arrange = (TextView) findViewById(R.id.txt_tel_arrange);
        txt_tel_arrange.setOnClickListener(this);
        txt_tel_arrange.setClickable(false);
        txt_pay = (TextView) findViewById(R.id.txt_pay);
        txt_pay.setOnClickListener(this);
        txt_pay.setClickable(false);
    }

    private void getImgUrls () {
        // The list is recreated on every call, so a reload does not append the images a second
        // time.
        pagerList = new ArrayList<>();
        String url = "http://www.carmall.example/?m=app&c=app_mall&a=app_car_details_focus&id=" + id + "&series_id=" + series_id + "&model_id=" + model_id;
        HttpUtils httpUtils = new HttpUtils();
        // Connect and socket timeouts are 2 s each, with up to 10 retries, so a dead network can
        // take several attempts before onFailure runs.
        httpUtils.configTimeout(2000);
        httpUtils.configCurrentHttpCacheExpiry(10);
        httpUtils.configSoTimeout(2000);
        httpUtils.configRequestRetryCount(10);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // A failed carousel request shows the reload view, and reload starts the chain again.
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        mLoadingFramelayout.startLoading();
                        getImgUrls();
                    }
                });
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                String dataStr;
                try {
                    dataStr = arg0.result;
                    if (dataStr != null) {
                        JSONObject jsonObj = new JSONObject(dataStr);
                        JSONObject jsonData = jsonObj.getJSONObject("data");
                        JSONArray jsonArray = jsonData.getJSONArray("thumb");
                        for (int i = 0; i < jsonArray.length(); i ++) {
                            HashMap<String, Object> maps = new HashMap<String, Object>();
                            maps.put("thumb", "http://www.carmall.example" + jsonArray.getString(i).toString());
                            pagerList.add(maps);
                        }
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(null, null);
                }
            }

        });
    }

    //绑定数据及事件
    private void initViewPager() {
        viewPager = (ChildViewPager) findViewById(R.id.viewpager);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        lp.width = width;
        // The carousel keeps a 41:25 ratio; for example, a width of 1080 gives a height of
        // 1080*25/41 = 658 px. Every page view reuses these same params.
        lp.height = width * 25 / 41;
        viewPager.setFocusable(true);
        viewPager.setFocusableInTouchMode(true);
        viewPager.requestFocus();
        viewlist = new ArrayList<>();
        RelativeLayout[] views = new RelativeLayout[pagerList.size()];
        for (int i = 0; i < pagerList.size(); i++) {
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_viewpager, null);
            view.setLayoutParams(lp);
            ImageView img = (ImageView) view.findViewById(R.id.img_viewpager);
            GlideLoadUtils gl = new GlideLoadUtils();
            // Each page loads its image through GlideLoadUtils, with default_pic as the
            // placeholder.
            gl.glideLoad(this, pagerList.get(i).get("thumb").toString(), img, R.drawable.default_pic);
            views[i] = view;
            viewlist.add(views[i]);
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
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // A swipe or an automatic advance moves the dot, cancels the pending tick and
            // schedules a new one 3 s later. This repost is what keeps the auto-advance loop
            // going.
            @Override
            public void onPageSelected(int arg0) {
                setCurDot(arg0);
                viewHandler.removeCallbacks(runnable);
                viewHandler.postDelayed(runnable, autoChangeTime);    //发送handler延时消息
            }
        });

        dotGroup = (LinearLayout) findViewById(R.id.dotGroup);
        // Cleared first so that rebuilding the carousel does not add a second row of dots.
        dotGroup.removeAllViews();
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(TextToolUtils.dip2px(this, 8), TextToolUtils.dip2px(this, 8));
        lp2.setMargins(TextToolUtils.dip2px(this, 5), TextToolUtils.dip2px(this, 5), TextToolUtils.dip2px(this, 5), TextToolUtils.dip2px(this, 5));
        dots = new ImageView[viewPagerAdapter.getCount()];
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            dot = new ImageView(this);
            dot.setLayoutParams(lp2);
            dots[i] = dot;
            // Each dot carries its page index in its tag, and a tap on it jumps the carousel to
            // that page.
            dots[i].setTag(i);
            dots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    setCurView(position);
                }
            });

            if (i == 0) {
                dots[i].setBackgroundResource(R.drawable.point_white);
            }
            else {
                dots[i].setBackgroundResource(R.drawable.point);
            }
            dotGroup.addView(dots[i]);
        }

        // Picks the next page and wraps to 0 past the last one; for example, with 3 pages and page
        // 2 current, 3 >= 3 gives 0. The index travels as the message code to viewHandler.
        runnable = new Runnable() {
            @Override
            public void run() {
                int index = viewPager.getCurrentItem() + 1;
                if (index >= viewPagerAdapter.getCount()) {
                    index = 0;
                }
                viewHandler.sendEmptyMessage(index);
            }
        };
        viewHandler.postDelayed(runnable, autoChangeTime);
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
     * Gives the white drawable to the dot at the given index and the plain drawable to all others.
     */
    private void setCurDot (int positon) {
        for (int i = 0; i < dots.length; i++) {
            if (positon == i) {
                dots[i].setBackgroundResource(R.drawable.point_white);
            }
            else {
                dots[i].setBackgroundResource(R.drawable.point);
            }
        }
    }

    /**
     * A negative index wraps to the last page; for example, with 4 pages, -1 becomes 3.
     */
    private void setCurView (int position) {
        if (position < 0) {
            position = viewPagerAdapter.getCount() - 1;
        }
        if (position > viewPagerAdapter.getCount()) {
            position = 0;
        }
        viewPager.setCurrentItem(position);
    }

    /**
     * Uses the same client settings as getImgUrls. Its reload path repeats only this request,
     * because the carousel list is already filled.
     */
    private void getCarData() {
        String url = "http://www.carmall.example/?m=app&c=app_mall&a=app_car_details&id=" + id + "&series_id=" + series_id + "&model_id=" + model_id;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configTimeout(2000);
        httpUtils.configCurrentHttpCacheExpiry(10);
        httpUtils.configSoTimeout(2000);
        httpUtils.configRequestRetryCount(10);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        mLoadingFramelayout.startLoading();
                        getCarData();
                    }
                });
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                String dataStr;
                try {
                    dataStr = arg0.result;
                    if (dataStr != null) {
                        JSONObject jsonObj = new JSONObject(dataStr);
                        // The whole data object is kept in carData. initCarInfo reads every field
                        // from it later on the main thread.
                        carData = jsonObj.getJSONObject("data");
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(null, null);
                }
            }

        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results that arrive after the activity is destroyed are dropped, so no view of a
            // finished screen is touched.
            if (isDestroyed()) return;
            switch (msg.what) {
                case 0:
                    getCarData();
                    break;
                case 1:
                    mLoadingFramelayout.completeLoading();
                    // These sections are revealed only after the record arrives. The carousel is
                    // built before initCarInfo, which fills the text and the tabs.
                    llayout_price.setVisibility(View.VISIBLE);
                    relayout_city.setVisibility(View.VISIBLE);
                    view_line.setVisibility(View.VISIBLE);
                    relayout_dealer.setVisibility(View.VISIBLE);
                    view_line1.setVisibility(View.VISIBLE);
                    relayout_color.setVisibility(View.VISIBLE);
                    view_line2.setVisibility(View.VISIBLE);
                    relayout_enter_delear.setVisibility(View.VISIBLE);
                    view_line3.setVisibility(View.VISIBLE);
                    relay_bottom.setVisibility(View.VISIBLE);
                    initViewPager();
                    initCarInfo();
                    break;
            }
        }
    };

    private void initCarInfo() {
        try {
            // A missing key makes getString throw. The catch at the end then skips every later
            // assignment and leaves all controls unclickable.
            intentional_vehicle = carData.getString("series").toString() + " " + carData.getString("model").toString();
            txt_carname.setText(intentional_vehicle);
            sale_price1 = carData.getString("sale_price") + "万元";
            sale_dingjin = carData.getString("sale_dingjin") + "元";
            txt_guidance_price.setText(carData.getString("zhidaojia") + "万元");
            txt_quotation.setText(carData.getString("sale_price") + "万元");
            txt_earnest.setText(carData.getString("sale_dingjin") + "元");
            buy_notes = carData.getString("buy_notes").toString();
            poster = carData.getJSONArray("haibao");
            // The array length selects how many poster slots get a host-prefixed URL. For example,
            // a length of 2 fills poster1 and poster2 and sets poster3 to an empty string.
            if (poster.length() == 0) {
                poster1 = "";
                poster2 = "";
                poster3 = "";
            }
            if (poster.length() == 1) {
                poster1 = "http://www.carmall.example" + poster.get(0).toString();
                poster2 = "";
                poster3 = "";
            }
            if (poster.length() == 2) {
                poster1 = "http://www.carmall.example" + poster.get(0).toString();
                poster2 = "http://www.carmall.example" + poster.get(1).toString();
                poster3 = "";
            }
            if (poster.length() == 3) {
                poster1 = "http://www.carmall.example" + poster.get(0).toString();
                poster2 = "http://www.carmall.example" + poster.get(1).toString();
                poster3 = "http://www.carmall.example" + poster.get(2).toString();
            }
            sale_p_name = carData.getJSONArray("sale_p_name");
            sale_c_name = carData.getJSONArray("sale_c_name");
            shop_name = carData.getJSONArray("shop_name");
            model_waiguan = carData.getJSONArray("model_waiguan");
            model_waiguan_zhi = carData.getJSONArray("model_waiguan_zhi");
            model_neishi = carData.getJSONArray("model_neishi");
            model_neishi_zhi = carData.getJSONArray("model_neishi_zhi");
            thumb = "http://www.carmall.example" + carData.getString("thumb");
            sale_price = "\u00a5" + carData.getString("sale_price") + "万";//“¥”符号
            sale_sum = "库存:" + carData.getString("sale_sum") + "辆";
            shop_id = carData.getJSONArray("shop_id");

            // Each control is enabled only after every field it depends on has been parsed.
            relayout_city.setClickable(true);//设置为可点击
            relayout_dealer.setClickable(true);
            relayout_color.setClickable(true);
            relayout_enter_delear.setClickable(true);
            txt_tel_customer.setClickable(true);
            txt_tel_arrange.setClickable(true);
            txt_pay.setClickable(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no purchase notes there is one tab and the cursor spans the full width. Otherwise
        // there are two tabs and the cursor spans half the width. navStr decides both the tabs and
        // the pages built in initViewPagerDetail.
        if (null == buy_notes || buy_notes.equals("")) {
            navStr = new String[]{"参数配置"};
            mImageView.getLayoutParams().width = width;
        } else {
            navStr = new String[]{"购买说明", "参数配置"};
            mImageView.getLayoutParams().width = item_width;//导读条游标
        }

        for (int i = 0; i < navStr.length; i++) {
            RelativeLayout layout = new RelativeLayout(this);//导读条中一项
            TextView txt = new TextView(this);
            txt.setText(navStr[i]);
            txt.setTextColor(getResources().getColorStateList(R.drawable.main_nav_txt_color));
            txt.setTextSize(17);
            txt.setGravity(Gravity.CENTER);
            // Each tab is width/9 + 5 px tall; for example, a 1080 px screen gives 125.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width / 9 + 5);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.addView(txt, lp);
            if (null == buy_notes || buy_notes.equals("")) {
                mLinearLayout.addView(layout, width, width / 9 + 5);
            } else {
                mLinearLayout.addView(layout, width / 2, width / 9 + 5);
            }
            // The tab index in the tag equals the page index in the detail pager, because the
            // pages are added in the same order as navStr.
            layout.setTag(i);
            layout.setOnClickListener(new View.OnClickListener() {//切换到对应的fragment
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    pager.setCurrentItem(position);
                }
            });
        }
        // The first tab is coloured directly to match the pager's starting page 0.
        TextView txt = (TextView) ((RelativeLayout) mLinearLayout.getChildAt(0)).getChildAt(0);
        txt.setTextColor(getResources().getColorStateList(R.color.theme_color));
        initViewPagerDetail();
    }

    private void initViewPagerDetail() {
        // Builds one fragment per entry in navStr. With notes, page 0 is the description and page
        // 1 is the configuration; without notes, page 0 is the configuration.
        fragments = new ArrayList<>();
        for (int i = 0; i < navStr.length; i++) {
            if (i == 0) {
                if (null == buy_notes || buy_notes.equals("")) {
                    Fragment_configuration fragment_a = new Fragment_configuration();
                    fragment_a.setViewPager(pager);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("id", id);
                    bundle2.putString("series_id", series_id);
                    bundle2.putString("model_id", model_id);
                    bundle2.putString("buy_notes", buy_notes);
                    fragment_a.setArguments(bundle2);
                    fragments.add(fragment_a);
                    pager.resetHeight(0);
                } else {
                    Fragment_description fragment_a = new Fragment_description();
                    fragment_a.setViewPager(pager);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("buy_notes", buy_notes);
                    bundle1.putString("poster1", poster1);
                    bundle1.putString("poster2", poster2);
                    bundle1.putString("poster3", poster3);
                    fragment_a.setArguments(bundle1);
                    fragments.add(fragment_a);
                    pager.resetHeight(0);
                }
            } else if (i == 1) {
                Fragment_configuration fragment_b = new Fragment_configuration();
                fragment_b.setViewPager(pager);
                Bundle bundle2 = new Bundle();
                bundle2.putString("id", id);
                bundle2.putString("series_id", series_id);
                bundle2.putString("model_id", model_id);
                bundle2.putString("buy_notes", buy_notes);
                fragment_b.setArguments(bundle2);
                fragments.add(fragment_b);
            }
        }

        FragmentAdapter mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        mFragmentAdapter.setFragments(fragments);
        pager.setAdapter(mFragmentAdapter);
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
        // A limit of 2 keeps both pages alive, so switching tabs does not rebuild a fragment.
        pager.setOffscreenPageLimit(2);
        pager.setCurrentItem(0);
    }

    @Override
    public void onResume() {//游标滑动
        super.onResume();
        if (pager.getChildCount() >= 0) {
            // Scrolls the strip so the current tab's left neighbour sits at the left edge. For
            // page 0 the target is -item_width, which the scroll view clamps to 0.
            mHorizontalScrollView.smoothScrollTo((pager.getCurrentItem() - 1) * item_width, 0);//item的宽度
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        // The fragment adapter is detached before the activity's own teardown runs, and the
        // carousel's auto-advance stops.
        pager.setAdapter(null);
        viewHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Keeps the tab cursor, the strip scroll, the tab colours and the pager height in step with
     * the detail pager.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Height mode 0 is applied on the description page and mode 1 on the configuration
            // page. The call is posted so that it runs after this callback returns.
            if (null == buy_notes || buy_notes.equals("")) {
                mLinearLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        pager.resetHeight(1);
                    }
                });
            } else {
                if (navStr[position].equals("购买说明")) {
                    mLinearLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            pager.resetHeight(0);
                        }
                    });
                } else {
                    mLinearLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            pager.resetHeight(1);
                        }
                    });
                }
            }
            // Jumps the cursor from its last drawn offset to the selected tab. For example, with
            // item_width 540, position 1 ends at 540. Zero duration with fill-after leaves it in
            // place.
            Animation animation = new TranslateAnimation(endPosition, item_width * position, 0, 0);//游标的动画
            beginPosition = item_width * position;
            currentFragmentIndex = position;
            animation.setFillAfter(true);
            animation.setDuration(0);
            mImageView.startAnimation(animation);
            mHorizontalScrollView.smoothScrollTo((currentFragmentIndex - 1) * item_width, 0);//item的宽度

            // Every tab other than the current one is given the unchecked colour.
            for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
                RelativeLayout layout = (RelativeLayout) mLinearLayout.getChildAt(i);
                TextView txt = (TextView) layout.getChildAt(0);
                if (currentFragmentIndex == i) {
                    txt.setTextColor(getResources().getColorStateList(R.color.theme_color));
                } else {
                    txt.setTextColor(getResources().getColorStateList(R.color.txt_nav_uncheck));
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            // The cursor follows the finger. Moving forward from tab 0 with offset 0.25 and width
            // 540 gives 0 + 135 = 135. Dragging back to position 0 from tab 1 with offset 0.75
            // gives 540 - 135 = 405.
            if (!isEnd) {
                if (currentFragmentIndex == position) {
                    endPosition = item_width * currentFragmentIndex + (int) (item_width * offset);
                }
                if (currentFragmentIndex == position + 1) {
                    endPosition = item_width * currentFragmentIndex - (int) (item_width * (1 - offset));
                }
                Animation animation = new TranslateAnimation(beginPosition, endPosition, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(0);
                mImageView.startAnimation(animation);
                mHorizontalScrollView.invalidate();
                beginPosition = endPosition;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Settling resets beginPosition and snaps the cursor to the selected tab.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // A new drag turns scroll tracking back on.
                isEnd = false;
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                isEnd = true;
                beginPosition = currentFragmentIndex * (item_width);
                // This snap runs only when the pager settles back on the current page. When it
                // settles on another page, onPageSelected places the cursor instead.
                if (pager.getCurrentItem() == currentFragmentIndex) {
                    mImageView.clearAnimation();
                    Animation animation = new TranslateAnimation(endPosition, item_width * currentFragmentIndex, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(1);

                    mImageView.startAnimation(animation);
                    mHorizontalScrollView.invalidate();
                    endPosition = item_width * currentFragmentIndex;
                }
            }
        }
    }

    /**
     * Acts as a toggle: a second tap closes the open popup, otherwise a new popup is built from
     * the current data.
     */
    private void showPopUpCity() {
        if (null != popup_city && popup_city.isShowing()) {
            popup_city.dismiss();
            return;
        } else {
            initPopUpCity();
        }
    }

    private View initPopUpCity() {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_city, null);
        ImageView img_clear = (ImageView) view.findViewById(R.id.img_clear);
        img_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup_city.dismiss();
            }
        });

        LinearLayout llayout_popup_city = (LinearLayout)view.findViewById(R.id.llayout_popup_city);
        // For each province, adds a label followed by a flow group of its cities taken from
        // sale_c_name at the same index.
        for (int i = 0; i < sale_p_name.length(); i ++) {
            TextView txt_name = new TextView(this);
            try {
                txt_name.setText(sale_p_name.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            txt_name.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(20, 10, 20, 10);
            txt_name.setLayoutParams(params);
            llayout_popup_city.addView(txt_name);

            final FlowRadioGroup flow_p_name = new FlowRadioGroup(this);
            flow_p_name.setGravity(Gravity.CENTER_HORIZONTAL);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            flow_p_name.setLayoutParams(params);
            llayout_popup_city.addView(flow_p_name);

            JSONArray c_name;
            try {
                c_name = sale_c_name.getJSONArray(i);

                String[] c_names = new String[c_name.length()];
                for (int j = 0; j < c_name.length(); j++) {
                    try {
                        c_names[j] = c_name.get(j).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for (int j = 0; j < c_names.length; j ++) {
                    RadioButton rbtn;
                    rbtn = CreateRadioButton.createRadioButton(this, c_names[j].toString());
                    rbtn.setTag(i);
                    rbtn.setId(i);
                    final String p_name = sale_p_name.getString(i);
                    rbtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The radio button toggles itself before its click listener runs, so
                            // getFilter finds the tapped city checked. The row then shows the
                            // province name, a space and the city name.
                            txt_city.setText(p_name + " " + getFilter(flow_p_name));
                            popup_city.dismiss();
                        }
                    });
                    // A null bitmap drawable removes the radio circle, so only the button's own
                    // styling shows.
                    rbtn.setButtonDrawable(new BitmapDrawable((Bitmap) null));
                    flow_p_name.addView(rbtn);
                }
                ((RadioButton) flow_p_name.getChildAt(0)).setChecked(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        popup_city = new PopupWindow(view, width, RadioGroup.LayoutParams.WRAP_CONTENT);
        popup_city.setBackgroundDrawable(new BitmapDrawable());//使其聚焦,响应返回键
        popup_city.setFocusable(true);
        popup_city.setAnimationStyle(R.style.filter_btn_anim);
        // The popup is anchored to the bottom of the root layout. The window behind it is dimmed
        // to half opacity until the dismiss listener restores it.
        popup_city.showAtLocation((View) findViewById(R.id.relay_cardetail), Gravity.BOTTOM, 0, 0);
        popup_city.update();

        backgroundAlpha(0.5f);

        popup_city.setOnDismissListener(new poponDismissListener());
        return view;
    }

    /**
     * Shared by all three popups. Any way a popup closes restores full window opacity.
     */
    class poponDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            backgroundAlpha(1);
            // popopwindow消失的时候，恢复成原来的透明度
        }
    }

    /**
     * Returns the text of the first checked button in the group, or an empty string if none is
     * checked.
     */
    private String getFilter(FlowRadioGroup flow_p_name) {
        String p_name = "";
        for (int i = 0; i < flow_p_name.getChildCount(); i++) {
            RadioButton btnflag = (RadioButton) flow_p_name.getChildAt(i);
            if (btnflag.isChecked()) {
                p_name = btnflag.getText().toString();
                break;
            }
        }
        return p_name;
    }

    /**
     * The same list serves two purposes. The title string passed in is compared literally inside
     * the row listener.
     */
    private void showPopUpDealer(String str_notice) {
        if (null != popup_dealer && popup_dealer.isShowing()) {
            popup_dealer.dismiss();
            return;
        } else {
            initPopUpDealer(str_notice);
        }
    }

    private View initPopUpDealer(final String str_notice) {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_dealer, null);
        ImageView img_clear = (ImageView) view.findViewById(R.id.img_clear);
        img_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup_dealer.dismiss();
            }
        });

        final ListViewForScrollView list_dealer = (ListViewForScrollView)view.findViewById(R.id.list_popup_dealer);
        list_dealer.setDividerHeight(0);
        final List<String> data = new ArrayList<>();
        try {
            // Rows are added in array order, so a row's position also indexes shop_id. If a read
            // fails midway, the list holds only the rows read before the failure.
            for (int i = 0; i < shop_name.length(); i ++) {
                data.add(shop_name.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listitem_popup_dealer, data);
        list_dealer.setAdapter(adapter);
        list_dealer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // In enter mode, the tapped dealer's id opens the dealer screen. In select mode,
                // the name is written into the dealer row, which the pay check later reads.
                if (str_notice.equals("进入商家")) {
                    intent = new Intent(CarDetailActivity.this, DealerActivity.class);
                    try {
                        intent.putExtra("spid", shop_id.getString(arg2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    popup_dealer.dismiss();
                } else {
                    txt_dealer.setText(data.get(arg2).toString());
                    popup_dealer.dismiss();
                }
            }
        });

        popup_dealer = new PopupWindow(view, width, RadioGroup.LayoutParams.WRAP_CONTENT);
        popup_dealer.setBackgroundDrawable(new BitmapDrawable());//使其聚焦,响应返回键
        popup_dealer.setFocusable(true);
        popup_dealer.setAnimationStyle(R.style.filter_btn_anim);
        popup_dealer.showAtLocation((View) findViewById(R.id.relay_cardetail), Gravity.BOTTOM, 0, 0);
        popup_dealer.update();

        backgroundAlpha(0.5f);

        popup_dealer.setOnDismissListener(new poponDismissListener());
        return view;
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of this activity's whole window; 0.5 dims it behind a popup and 1
        // restores it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    private void showPopUpColor() {
        if (null != popup_color && popup_color.isShowing()) {
            popup_color.dismiss();
            return;
        } else {
            initPopUpColor();
        }
    }

    private View initPopUpColor() {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_color, null);

        ImageView img_car = (ImageView) view.findViewById(R.id.img_car);
        // The car image is cached as the original source and shows default_pic until it loads.
        Glide.with(this).load(thumb)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.default_pic)
                .into(img_car);
        ImageView img_clear = (ImageView) view.findViewById(R.id.img_clear);
        img_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup_color.dismiss();
            }
        });
        TextView txt_price = (TextView) view.findViewById(R.id.txt_price);
        txt_price.setText(sale_price);
        TextView txt_stock = (TextView) view.findViewById(R.id.txt_stock);
        txt_stock.setText(sale_sum);

        txt_body = (TextView) view.findViewById(R.id.txt_body);
        flowBody = (FlowRadioGroup) view.findViewById(R.id.layout_body);
        txt_trim = (TextView) view.findViewById(R.id.txt_trim);
        flowTrim = (FlowRadioGroup) view.findViewById(R.id.layout_trim);

        // An empty colour list shows the no-data text and creates no buttons. The submit handler
        // later tests for that same text.
        if (model_waiguan_zhi.length() == 0) {
            txt_body.setText("暂无");
        } else {
            final String[] waiguan_zhi = new String[model_waiguan_zhi.length()];
            final String[] waiguan = new String[model_waiguan.length()];
            try {
                for (int i = 0; i < model_waiguan_zhi.length(); i ++) {
                    waiguan_zhi[i] = model_waiguan_zhi.getString(i);
                    waiguan[i] = model_waiguan.getString(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < waiguan_zhi.length; i ++) {
                final RadioButton rbtn;
                rbtn = CreateRadioButtonForImage.createRadioButtonForImage(this, waiguan_zhi[i].toString());
                rbtn.setTag(i);
                // The button id equals its index, so the checked id received in the listener
                // indexes the name array directly.
                rbtn.setId(i);
                rbtn.setButtonDrawable(new BitmapDrawable((Bitmap) null));
                flowBody.addView(rbtn);
            }

            ((RadioButton) flowBody.getChildAt(0)).setChecked(true);
            // The label is set by hand for the default choice, because the change listener is
            // attached only after the first button is checked.
            txt_body.setText("已选择: " + waiguan[0].toString());
            flowBody.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    txt_body.setText("已选择: " + waiguan[checkedId].toString());
                }
            });
        }

        if (model_neishi_zhi.length() == 0) {
            txt_trim.setText("暂无");
        } else {
            try {
                for (int i = 0; i < model_neishi_zhi.length(); i++) {
                    RadioButton rbtn;
                    // Each interior entry is itself an array, passed whole to the two-image button
                    // builder.
                    rbtn = CreateRadioButtonForDoubleImage.createRadioButtonForDoubleImage(this, model_neishi_zhi.getJSONArray(i));
                    rbtn.setTag(i);
                    rbtn.setId(i);
                    rbtn.setButtonDrawable(new BitmapDrawable((Bitmap) null));
                    flowTrim.addView(rbtn);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((RadioButton) flowTrim.getChildAt(0)).setChecked(true);
            try {
                JSONArray neishi = model_neishi.getJSONArray(0);
                // An entry with one name is shown alone; an entry with two names is shown as
                // first/second.
                if (neishi.length() == 1) {
                    txt_trim.setText("已选择: " + neishi.getString(0));
                } else {
                    txt_trim.setText("已选择: " + neishi.getString(0) + "/" + neishi.getString(1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            flowTrim.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        JSONArray neishi = model_neishi.getJSONArray(checkedId);
                        if (neishi.length() == 1) {
                            txt_trim.setText("已选择: " + neishi.getString(0));
                        } else {
                            txt_trim.setText("已选择: " + neishi.getString(0) + "/" + neishi.getString(1));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        btn_submit = (Button) view.findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup_color.dismiss();
                // The prefix "已选择: " is five characters, so substring(5) keeps only the chosen
                // names; for example, "已选择: X" becomes "X". A side with no data is written as 无,
                // giving "(外观)X,(内饰)无".
                if (txt_body.getText().toString().equals("暂无") && txt_trim.getText().toString().equals("暂无")) {
                    txt_color.setText("(外观)无,(内饰)无");
                } else if (txt_body.getText().toString().equals("暂无")) {
                    txt_color.setText("(外观)无,(内饰)" + txt_trim.getText().toString().substring(5, txt_trim.getText().toString().length()));
                } else if (txt_trim.getText().toString().equals("暂无")) {
                    txt_color.setText("(外观)" + txt_body.getText().toString().substring(5, txt_body.getText().toString().length()) + ",(内饰)无");
                } else {
                    txt_color.setText("(外观)" + txt_body.getText().toString().substring(5, txt_body.getText().toString().length()) + ",(内饰)" + txt_trim.getText().toString().substring(5, txt_trim.getText().toString().length()));
                }
            }
        });

        // Rebuilt on every open, so the checked choices always start again from the first button.
        popup_color = new PopupWindow(view, width, RadioGroup.LayoutParams.WRAP_CONTENT);
        popup_color.setBackgroundDrawable(new BitmapDrawable());//使其聚焦,响应返回键
        popup_color.setFocusable(true);
        popup_color.setAnimationStyle(R.style.filter_btn_anim);
        popup_color.showAtLocation((View) findViewById(R.id.relay_cardetail), Gravity.BOTTOM, 0, 0);
        popup_color.update();

        backgroundAlpha(0.5f);

        popup_color.setOnDismissListener(new poponDismissListener());
        return view;
    }
}
