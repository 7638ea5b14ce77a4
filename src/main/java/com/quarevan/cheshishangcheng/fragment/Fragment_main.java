/*
 * Builds a car-shop home screen from three GET requests, chained in a fixed order and keyed by the
 * current city: carousel images, then hot-selling brands, then hot car models. The order is driven
 * through `handler`. Image success sends 0 to fetch brands, brand success sends 1 to fetch models,
 * and model success sends 2, which hides the loading view and builds the carousel, the brand flow
 * and the two-column model grid. A failed request shows the loading view's failure state, and its
 * reload repeats only that request, which then carries the chain on. Choosing a city in the
 * province picker clears both lists and their views and restarts the chain from the images.
 */
package com.quarevan.cheshishangcheng.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.activity.CarListActivity;
import com.quarevan.cheshishangcheng.activity.FilterActivity;
import com.quarevan.cheshishangcheng.activity.ProvinceSelectActivity;
import com.quarevan.cheshishangcheng.activity.WebViewActivity;
import com.quarevan.cheshishangcheng.adapter.ImageAdapter;
import com.quarevan.cheshishangcheng.utils.ProgressBarUtils;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.quarevan.cheshishangcheng.utils.TextToolUtils;
import com.quarevan.cheshishangcheng.view.ChildViewPager;
import com.quarevan.cheshishangcheng.view.FlowLayout;
import com.quarevan.cheshishangcheng.view.LoadingFramelayout;
import com.quarevan.cheshishangcheng.view.TextViewChannel;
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
import org.json.JSONObject;

/**
 * The fragment is itself the click listener for the title-left text, the title-left image and the
 * search text, all registered in initView; other views get their own anonymous listeners.
 */
public class Fragment_main extends Fragment implements OnClickListener{

    private View view;
    private RelativeLayout relay_brand;
    private RelativeLayout relay_cartype,rl_title;
    private Intent intent;
    private ImageView img_title_left,dot;
    private LoadingFramelayout mLoadingFramelayout;
    private ChildViewPager viewPager;
    private LinearLayout dotGroup;
    private ImageView[] dots;
    /**
     * `width` is the screen width in pixels, set once in onCreateView and used for every carousel
     * and grid size below. `autoChangeTime` is the carousel delay in milliseconds between
     * automatic page turns.
     */
    private int width,autoChangeTime = 3000;
    private TextView txt_search,txt_moreFilter,txt_title_left,txt_brand,txt_cartype,txt_more;
    private FlowLayout layout_hot;
    private GridLayout grid;
    private View view_line,view_line1,view_line2;
    private  ImageAdapter viewPagerAdapter;
    private List<RelativeLayout> viewlist;
    private List<LinkedHashMap<String,Object>> hotBrandList,hotCarList;//热销品牌和热销车型数据
    /**
     * Each carousel entry holds string values under "id", "thumb" (already prefixed with the
     * host), "jdt_url" and "click". The list is re-created on every call to getImgUrls.
     */
    private List<HashMap<String,Object>> pagerList;
    /**
     * `message` holds the "message" text of the brand response, which is used as the city label.
     * `city` is appended as-is to every request URL and is replaced when a new city comes back
     * from the province picker.
     */
    private String message,city;
    /**
     * Created in initViewPager, so it is null until the first carousel has been built.
     */
    private Runnable runnable;

    /**
     * Main-thread handler that sequences the loading chain. 0 fetches brands, 1 fetches models,
     * and 2 builds the whole screen; any other `what` value matches no case and does nothing.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg){
            // Network callbacks can arrive after the fragment is detached; returning here keeps
            // them from touching views or calling code that needs a non-null activity.
            if (getActivity() == null) return;
            switch (msg.what){
                case 0:
                    getBrand();
                    break;
                case 1:
                    getHotCar();
                    break;
                case 2:
                    //加载完成，隐藏加载界面
                    mLoadingFramelayout.completeLoading();
                    rl_title.setVisibility(View.VISIBLE);
                    // Building only runs here, after all three lists are filled. initViewPager
                    // sizes its pages and dots from pagerList, so that list must be complete
                    // before this call.
                    initViewPager();
                    createHotBrand();
                    createHotCar();
                    // Dismisses the progress dialog that onActivityResult shows while reloading
                    // for a new city.
                    ProgressBarUtils.cancel();
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is wrapped in a loading container, which is also the returned root view.
        // Every view lookup in this fragment goes through this container.
        mLoadingFramelayout = new LoadingFramelayout(getActivity(), R.layout.fragment_main);
        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // For example, on a screen 1080 px wide, the carousel later gets 1080*25/41 = 658 px of
        // height.
        width = dm.widthPixels;
        // Reads the city stored under "location"; when nothing is stored, the empty default goes
        // into the URLs unchanged.
        city = SharedPreferencesUtils.get(getActivity(), "location", "").toString();
        initView();
        // Starts the request chain. initView must run first because it creates the lists that the
        // later callbacks append to.
        getImgUrls();
        return mLoadingFramelayout;
    }

    private void initView() {
        rl_title = (RelativeLayout)mLoadingFramelayout.findViewById(R.id.rl_title);
        txt_title_left = (TextView)mLoadingFramelayout.findViewById(R.id.txt_title_left);
        txt_title_left.setOnClickListener(this);
        img_title_left = (ImageView)mLoadingFramelayout.findViewById(R.id.img_title_left);
        img_title_left.setOnClickListener(this);
        txt_search = (TextView)mLoadingFramelayout.findViewById(R.id.txt_search);
        txt_search.setText("筛选");
        txt_search.setOnClickListener(this);
        relay_brand = (RelativeLayout)mLoadingFramelayout.findViewById(R.id.relay_brand);
        txt_moreFilter = (TextView)mLoadingFramelayout.findViewById(R.id.txt_morefilter);
        // Reads the city from preferences at click time rather than from the `city` field.
        txt_moreFilter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), FilterActivity.class);
                intent.putExtra("city", SharedPreferencesUtils.get(getActivity(), "location", "").toString());
                startActivity(intent);
            }
        });
        view_line = mLoadingFramelayout.findViewById(R.id.view_line);
        txt_brand = (TextView)mLoadingFramelayout.findViewById(R.id.txt_brand);
        layout_hot = (FlowLayout)mLoadingFramelayout.findViewById(R.id.layout_hot);
        hotBrandList = new ArrayList<LinkedHashMap<String, Object>>();
        view_line1 = mLoadingFramelayout.findViewById(R.id.view_line1);
        relay_cartype = (RelativeLayout)mLoadingFramelayout.findViewById(R.id.relay_cartype);
        txt_more =(TextView)mLoadingFramelayout.findViewById(R.id.txt_more);
        // Passes the `city` field, which follows the most recent province-picker result.
        txt_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), CarListActivity.class);
                intent.putExtra("city",city);
                startActivity(intent);
            }
        });
        txt_cartype = (TextView)mLoadingFramelayout.findViewById(R.id.txt_cartype);
        grid = (GridLayout)mLoadingFramelayout.findViewById(R.id.grid);
        hotCarList = new ArrayList<LinkedHashMap<String, Object>>();
        view_line2 = mLoadingFramelayout.findViewById(R.id.view_line2);
    }

    /**
     * The list is re-created on every call, so a reload or a city change never appends pages to
     * old ones.
     */
    private void getImgUrls() {
        pagerList = new ArrayList<HashMap<String, Object>>();
        String url = "http://www.carshop.example/?m=app&c=app_mall&a=app_focus&city="+city;

        HttpUtils httpUtils = new HttpUtils();
        // Connect and socket timeouts are 2 seconds, the response cache lasts 10 ms, and a request
        // is retried up to 10 times.
        httpUtils.configTimeout(2000);
        httpUtils.configCurrentHttpCacheExpiry(10);
        httpUtils.configSoTimeout(2000);
        httpUtils.configRequestRetryCount(10);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                ProgressBarUtils.cancel();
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
                try {
                    String result = arg0.result;
                    // A null result sends no message, so the chain stops here and the loading
                    // state stays as it is.
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray array = jsonObject.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            JSONObject obj = array.getJSONObject(i);
                            map.put("id", obj.getString("id"));
                            // The server returns a path, so the host is prepended to form a
                            // loadable image URL.
                            map.put("thumb", "http://www.carshop.example"+obj.getString("thumb"));
                            map.put("jdt_url", obj.getString("jdt_url"));
                            map.put("click", obj.getString("click"));
                            pagerList.add(map);
                        }
                        handler.sendEmptyMessage(0);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    onFailure(null, null);
                }
            }
        });
    }

    private void initViewPager() {
        viewPager = (ChildViewPager)mLoadingFramelayout.findViewById(R.id.viewpager);
        RelativeLayout.LayoutParams params_viewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        params_viewPager.width = width;
        // Keeps the carousel at a 41:25 width-to-height ratio for any screen width.
        params_viewPager.height = width*25/41;
        viewPager.setFocusable(true);
        viewPager.setFocusableInTouchMode(true);
        // Focus is requested so that the pager takes touch focus when the screen is built.
        viewPager.requestFocus();
        viewlist = new ArrayList<>();
        final RelativeLayout[] relativeLayouts = new RelativeLayout[pagerList.size()];
        for(int i = 0;i < pagerList.size();i++){
            RelativeLayout view = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.item_viewpager, null);
            // Every page shares the pager's own layout params object, so each page has the same
            // width and height.
            view.setLayoutParams(params_viewPager);
            ImageView imgView = (ImageView)view.findViewById(R.id.img_viewpager);
            // Each page image is loaded at the carousel's pixel size and center-cropped. The disk
            // strategy is set twice, and the later ALL setting is the one in effect.
            Glide.with(getActivity())
                    .load(pagerList.get(i).get("thumb").toString())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.default_pic)
                    .override(width, width*25/41)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(imgView);
            // The item id is stored as the image tag; taps read their data from pagerList instead.
            imgView.setTag(pagerList.get(i).get("id").toString());
            relativeLayouts[i] = view;
            viewlist.add(relativeLayouts[i]);
        }
        viewPagerAdapter = new ImageAdapter(viewlist);
        viewPager.setAdapter(viewPagerAdapter);
        // Page index equals list index, so the current item selects the matching pagerList entry.
        // The web page opens only when "click" is the exact string "true".
        viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
            @Override
            public void onSingleTouch() {
                String jdt_url = pagerList.get(viewPager.getCurrentItem()).get("jdt_url").toString();
                String thumb_url = pagerList.get(viewPager.getCurrentItem()).get("thumb").toString();
                String id = pagerList.get(viewPager.getCurrentItem()).get("id").toString();
                if(pagerList.get(viewPager.getCurrentItem()).get("click").toString().equals("true")){
                    intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url",jdt_url);
                    intent.putExtra("img_url",thumb_url);
                    // The id extra is added only when it is non-empty.
                    if(id != null && !id.equals("")){
                        intent.putExtra("id",id);
                    }
                    startActivity(intent);
                }
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Highlights the dot for the new page. The timer is then restarted, so a manual
                // swipe also gets the full delay before the next automatic turn.
                setCurDot(arg0);
                viewHandler.removeCallbacks(runnable);
                viewHandler.postDelayed(runnable, autoChangeTime);
            }
        });

        dotGroup = (LinearLayout)mLoadingFramelayout.findViewById(R.id.dotGroup);
        // Clears the dots from an earlier build; without this, a city change would add a second
        // row of dots.
        dotGroup.removeAllViews();

        // Each dot is 8 dp square with 5 dp margins on every side, converted to pixels for the
        // current density.
        LinearLayout.LayoutParams params_dot = new LinearLayout.LayoutParams(TextToolUtils.dip2px(getActivity(), 8),TextToolUtils.dip2px(getActivity(), 8));
        params_dot.setMargins(TextToolUtils.dip2px(getActivity(), 5), TextToolUtils.dip2px(getActivity(), 5), TextToolUtils.dip2px(getActivity(), 5), TextToolUtils.dip2px(getActivity(), 5));

        // One dot per page. Only the first starts white, which matches the pager's starting page
        // 0.
        dots = new ImageView[viewPagerAdapter.getCount()];
        for (int i = 0;i < viewPagerAdapter.getCount();i++){
            dot = new ImageView(getActivity());
            dot.setLayoutParams(params_dot);
            dots[i] = dot;
            // The tag stores the dot's index, which the click handler reads back to jump to that
            // page.
            dots[i].setTag(i);
            dots[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer)v.getTag();
                    setCurView(pos);
                }

            });
            if(i == 0){
                dots[i].setBackgroundResource(R.drawable.point_white);
            }else{
                dots[i].setBackgroundResource(R.drawable.point);
            }
            dotGroup.addView(dots[i]);
        }
        // The runnable only asks viewHandler for the next page and does not repost itself. The
        // cycle continues because the resulting page change fires onPageSelected, which posts it
        // again. For example, with 3 pages on page 2, the index becomes 3, which is >= 3, so it
        // wraps to 0. With a single page the index stays 0, no page change happens, and the cycle
        // stops.
        runnable = new Runnable() {
            @Override
            public void run() {
                int index = viewPager.getCurrentItem() + 1;
                if(index>=viewPagerAdapter.getCount()){
                    index = 0;
                }
                viewHandler.sendEmptyMessage(index);
            }
        };
        // First post that starts the automatic page-turn cycle.
        viewHandler.postDelayed(runnable, autoChangeTime);
    }



    @SuppressLint("HandlerLeak")
    private final Handler viewHandler = new Handler(){
        public void handleMessage(android.os.Message msg){
            super.handleMessage(msg);
            setCurView(msg.what);
        };
    };

    /**
     * Gives the white drawable to the dot at `index` and the plain drawable to all the others.
     * Depends on `dots` having been created in initViewPager.
     */
    private void setCurDot(int index){
        for (int i = 0;i < dots.length;i++){
            if(index==i){
                dots[i].setBackgroundResource(R.drawable.point_white);
            }else{
                dots[i].setBackgroundResource(R.drawable.point);
            }
        }
    }

    /**
     * A negative index wraps to the last page, and an index above the page count wraps to 0. The
     * runnable already wraps its own values, and dot taps pass valid indexes.
     */
    private void setCurView(int index) {
        if(index<0){
            index = viewPagerAdapter.getCount() - 1;
        }
        if(index>viewPagerAdapter.getCount()){
            index = 0;
        }
        viewPager.setCurrentItem(index);
    }

    /**
     * Second step of the chain. It fills hotBrandList and sets the city labels from the server's
     * message.
     */
    private void getBrand() {
        String url = "http://www.carshop.example/?m=app&c=app_mall&a=app_sale_brand&city="+city;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String result = arg0.result;
                    if (result != null) {
                        JSONObject j = new JSONObject(result);
                        message = j.getString("message");

                        // The two fixed texts are the server's fallback messages, used when
                        // location is off or the city has no data; in those cases the labels use
                        // the default city. Any other message is treated as the city name, so a
                        // message "X" gives the brand header "X在售品牌".
                        if(!message.equals("您未开启定位，已为您自动推荐长春地区品牌车型等相关信息")&&!message.equals("您所定位城市暂时没有相关数据，已为您自动推荐长春地区品牌车型等相关信息")){
                            txt_brand.setText(message+"在售品牌");
                            txt_title_left.setText(message);
                        }else{
                            // Sends 3, which matches no case in `handler`, so only the label
                            // changes below take effect.
                            handler.sendEmptyMessage(3);
                            txt_brand.setText("长春在售品牌");
                            txt_title_left.setText("长春");
                        }
                        JSONArray array = j.getJSONArray("data");
                        Log.e("1233",array.toString());
                        // Appends to the list, which is cleared only in onActivityResult before a
                        // city reload.
                        for (int i = 0; i < array.length(); i++) {
                            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                            JSONObject obj = array.getJSONObject(i);
                            map.put("id", obj.getString("id"));
                            map.put("f_id", obj.getString("f_id"));
                            map.put("factory", obj.getString("factory"));
                            map.put("p_name", obj.getString("p_name"));
                            map.put("c_name", obj.getString("c_name"));
                            map.put("logo", obj.getString("logo"));
                            map.put("initial", obj.getString("initial"));
                            hotBrandList.add(map);
                        }
                        // Message 1 moves the chain on to the hot-model request.
                        handler.sendEmptyMessage(1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    onFailure(null, null);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                //加载失败，重新加载只重发这一个请求
                ProgressBarUtils.cancel();
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        mLoadingFramelayout.startLoading();
                        getBrand();
                    }
                });
            }
        });
    }

    /**
     * Shows the brand header and divider, then adds one logo-and-name view per brand to the flow
     * layout.
     */
    private void createHotBrand(){
        relay_brand.setVisibility(View.VISIBLE);
        view_line.setVisibility(View.VISIBLE);
        for (int i = 0;i < hotBrandList.size();i++){
            final String factory = hotBrandList.get(i).get("factory").toString();
            // The logo field is a server path, so the host is prepended.
            String logo = "http://www.carshop.example"+hotBrandList.get(i).get("logo").toString();
            View v = TextViewChannel.createHotView(getActivity(), logo, factory);
            // The tag holds the list index; the click handler uses it to look up the factory name,
            // which goes to the car list together with the current city.
            v.setTag(i);
            v.setClickable(true);
            layout_hot.addView(v);
            v.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    String f_name = hotBrandList.get((Integer)v.getTag()).get("factory").toString();
                    intent = new Intent(getActivity(), CarListActivity.class);
                    intent.putExtra("factory",f_name);
                    intent.putExtra("city",city);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Third step of the chain. It fills hotCarList, and its message check repeats getBrand's to
     * set the model header and title.
     */
    private void getHotCar() {
        String url = "http://www.carshop.example/?m=app&c=app_mall&a=app_sale_model&city="+city;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try{
                    String result = arg0.result;
                    if (result != null) {
                        JSONObject j = new JSONObject(result);
                        // This local variable shadows the field, so the field keeps the message
                        // from the brand response.
                        String message = j.getString("message");
                        if(!message.equals("您未开启定位，已为您自动推荐长春地区品牌车型等相关信息")&&!message.equals("您所定位城市暂时没有相关数据，已为您自动推荐长春地区品牌车型等相关信息")){
                            txt_cartype.setText(message+"热销车型");
                            txt_title_left.setText(message);
                        }else{
                            txt_cartype.setText("长春热销车型");
                            txt_title_left.setText("长春");
                        }
                        JSONArray array = j.getJSONArray("data");
                        // Cleared before filling, so a reload of this single request does not
                        // duplicate models.
                        hotCarList.clear();
                        // An empty list only shows a toast; message 2 is still sent, so the screen
                        // finishes loading with an empty grid.
                        if (array.length() == 0) {
                            Toast.makeText(getActivity(), "暂无热销车型,点击'更多>>'查看'", Toast.LENGTH_SHORT).show();
                        } else {
                            for (int i = 0; i < array.length(); i++) {
                                LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                                JSONObject obj = array.getJSONObject(i);
                                map.put("id", obj.getString("id"));
                                map.put("series_id", obj.getString("series_id"));
                                map.put("model_id", obj.getString("model_id"));
                                map.put("thumb", obj.getString("thumb"));
                                map.put("series", obj.getString("series"));
                                map.put("model", obj.getString("model"));
                                map.put("sale_price", obj.getString("sale_price"));
                                map.put("zhidaojia", obj.getString("zhidaojia"));
                                map.put("sale_dingjin", obj.getString("sale_dingjin"));
                                map.put("sale_active_title", obj.getString("sale_active_title"));
                                map.put("sale_sum", obj.getString("sale_sum"));
                                map.put("sale_num", obj.getString("sale_num"));
                                map.put("oil_sum", obj.getString("oil_sum"));
                                map.put("oil_num", obj.getString("oil_num"));

                                hotCarList.add(map);
                            }
                        }
                        handler.sendEmptyMessage(2);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    onFailure(null, null);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                //加载失败，重新加载只重发这一个请求
                ProgressBarUtils.cancel();
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        mLoadingFramelayout.startLoading();
                        getHotCar();
                    }
                });
            }
        });
    }


    /**
     * Lays out the hot models as cards in a two-column GridLayout. Each card stacks an image, a
     * name, prices and a promotion title, then a row with the deposit on the left and a status
     * badge on the right.
     */
    private void createHotCar() {
        view_line1.setVisibility(View.VISIBLE);
        relay_cartype.setVisibility(View.VISIBLE);
        view_line2.setVisibility(view_line2.VISIBLE);
        Log.e("1233", String.valueOf(hotCarList.size()));

        // Row count is the ceiling of n/2; for example, 5 models give 5/2 + 1 = 3 rows.
        int num_header;
        if (hotCarList.size() % 2 == 0) {
            num_header = hotCarList.size() / 2;
        } else {
            num_header = hotCarList.size() / 2 + 1;
        }

        // `k` runs over the cells across all rows, so k = i*2 + j is the hotCarList index for row
        // i, column j.
        for (int i = 0, k = 0; i < num_header; i++) {    //控制行
            for (int j = 0; j < 2; j++, k++) {    //控制列
                final LinearLayout layout = new LinearLayout(getActivity());
                layout.setBackgroundResource(R.drawable.frame_gray);
                layout.setOrientation(LinearLayout.VERTICAL);
                // With an odd count the last cell has no model and is skipped. For example, with 5
                // models, k = 5 fails 6 <= 5.
                if(k+1 <= hotCarList.size()){
                    final String id = hotCarList.get(k).get("id").toString();
                    final String series_id = hotCarList.get(k).get("series_id").toString();
                    final String model_id = hotCarList.get(k).get("model_id").toString();
                    layout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            intent = new Intent(getActivity(),CarDetailActivity.class);
                            intent.putExtra("id",id);
                            intent.putExtra("series_id",series_id);
                            intent.putExtra("model_id",model_id);
                            startActivity(intent);
                        }
                    });

                    String thumb = "http://www.carshop.example"+hotCarList.get(k).get("thumb").toString();
                    ImageView imgView = new ImageView(getActivity());
                    // On a 1080 px screen the image is 540 x 331 px (1080*23/75 = 331 in integer
                    // division).
                    LinearLayout.LayoutParams params_imgView = new LinearLayout.LayoutParams(width/2,width*23/75);
                    params_imgView.setMargins(0, 0, 0, 0);
                    imgView.setLayoutParams(params_imgView);
                    Glide.with(getActivity())
                            .load(thumb)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .override(width / 2, width * 23 / 75)
                            .placeholder(R.drawable.default_pic)
                            .centerCrop()
                            .into(imgView);
                    layout.addView(imgView);

                    TextView textName = new TextView(getActivity());
                    String str = hotCarList.get(k).get("series").toString() + " " + hotCarList.get(k).get("model").toString();
                    textName.setText(str);
                    textName.setTextColor(Color.BLACK);
                    // The name is 10 px narrower than half the screen, which leaves room for its 5
                    // px side margins.
                    LinearLayout.LayoutParams params_b = new LinearLayout.LayoutParams(width / 2 - 10, dip2px(getActivity(), 40));
                    params_b.setMargins(5, 5, 5, 5);
                    textName.setLayoutParams(params_b);
                    layout.addView(textName);

                    TextView textPrice = new TextView(getActivity());
                    // Builds "sale万元 guide万元" and splits it at the first space. The sale price is
                    // orange; the space and the guide price are gray, and the guide price is
                    // struck through from just after the space. For example, in "12.5万元 15万元" the
                    // space is at index 6: orange covers 0 to 6, gray covers 6 to the end, and the
                    // strikethrough covers 7 to the end.
                    String strPrice = hotCarList.get(k).get("sale_price").toString() + "万元" + " " + hotCarList.get(k).get("zhidaojia").toString() + "万元";
                    SpannableStringBuilder ssptPrice = new SpannableStringBuilder(strPrice);
                    ssptPrice.setSpan(new ForegroundColorSpan(Color.parseColor("#EA9513")), 0, strPrice.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssptPrice.setSpan(new ForegroundColorSpan(Color.GRAY), strPrice.indexOf(" "), strPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssptPrice.setSpan(new StrikethroughSpan(), strPrice.indexOf(" ") + 1, strPrice.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    textPrice.setText(ssptPrice);
                    LinearLayout.LayoutParams params_p = new LinearLayout.LayoutParams(width / 2, dip2px(getActivity(), 20));
                    params_p.setMargins(5, 5, 5, 5);
                    textPrice.setLayoutParams(params_p);
                    layout.addView(textPrice);

                    TextView textActive = new TextView(getActivity());
                    textActive.setText(hotCarList.get(k).get("sale_active_title").toString());
                    textActive.setTextColor(Color.parseColor("#EA9513"));
                    LinearLayout.LayoutParams params_a = new LinearLayout.LayoutParams(width / 2, dip2px(getActivity(), 20));
                    params_a.setMargins(5, 5, 5, 5);
                    textActive.setLayoutParams(params_a);
                    layout.addView(textActive);

                    RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                    LinearLayout.LayoutParams params_r = new LinearLayout.LayoutParams(width / 2, dip2px(getActivity(), 40));
                    params_r.setMargins(5, 5, 5, 5);
                    relativeLayout.setLayoutParams(params_r);
                    layout.addView(relativeLayout);

                    TextView text_dingjin = new TextView(getActivity());
                    // In "订金: N元" the first space is at index 3. The label before it is gray at 12
                    // dp-scaled size, and the amount after it is red.
                    String str_dingjin = "订金: " + hotCarList.get(k).get("sale_dingjin").toString() + "元";
                    SpannableStringBuilder ssptDingjin = new SpannableStringBuilder(str_dingjin);
                    ssptDingjin.setSpan(new ForegroundColorSpan(Color.GRAY), 0, str_dingjin.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssptDingjin.setSpan(new ForegroundColorSpan(Color.RED), str_dingjin.indexOf(" "), str_dingjin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssptDingjin.setSpan(new AbsoluteSizeSpan(12, true), 0, str_dingjin.indexOf(" "), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    text_dingjin.setText(ssptDingjin);
                    text_dingjin.setGravity(Gravity.CENTER_VERTICAL);
                    RelativeLayout.LayoutParams params_dingjin = new RelativeLayout.LayoutParams(width / 3, dip2px(getActivity(),40));
                    params_dingjin.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params_dingjin.setMargins(10, 10, 10, 10);
                    text_dingjin.setLayoutParams(params_dingjin);
                    relativeLayout.addView(text_dingjin);

                    TextView text_state = new TextView(getActivity());
                    // The remaining sale and oil counts are the totals minus the used numbers,
                    // parsed as doubles. A card is open only when both remain above zero; a
                    // non-numeric field throws NumberFormatException here.
                    Double unSaleCount = Double.parseDouble(hotCarList.get(k).get("sale_sum").toString()) - Double.parseDouble(hotCarList.get(k).get("sale_num").toString());
                    Double unOilCount = Double.parseDouble(hotCarList.get(k).get("oil_sum").toString()) - Double.parseDouble(hotCarList.get(k).get("oil_num").toString());
                    if (unSaleCount > 0 && unOilCount > 0) {
                        text_state.setBackgroundResource(R.drawable.bg_red);
                        text_state.setText("抢单");
                    } else {
                        text_state.setBackgroundResource(R.drawable.bg_gray);
                        text_state.setText("已售完");
                        text_state.setClickable(false);
                        // This runs after setOnClickListener, which makes the view clickable, so
                        // the false set here is what turns off taps on sold-out cards.
                        layout.setClickable(false);
                    }
                    text_state.setGravity(Gravity.CENTER);
                    text_state.setTextColor(Color.WHITE);
                    RelativeLayout.LayoutParams params_state = new RelativeLayout.LayoutParams(width / 6, dip2px(getActivity(),40));
                    params_state.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params_state.setMargins(dip2px(getActivity(),10),dip2px(getActivity(),10),dip2px(getActivity(),10),dip2px(getActivity(),10));
                    text_state.setLayoutParams(params_state);
                    relativeLayout.addView(text_state);

                    // Places the card at row i, column j with half the screen width and a height
                    // that wraps its content.
                    GridLayout.Spec rowSpec = GridLayout.spec(i);
                    GridLayout.Spec columuSpec = GridLayout.spec(j);
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec,columuSpec);
                    params.width = width/2;
                    params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                    grid.addView(layout, params);
                }
            }
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation. For example, 5
     * dp at density 2.75 gives 13.75 + 0.5 = 14.25, which becomes 14.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same round-to-nearest step.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_title_left:
            case R.id.txt_title_left:
                // Opens the province picker for a result with request code 0. onActivityResult
                // acts on the result code alone, not on this request code.
                intent = new Intent(getActivity(),ProvinceSelectActivity.class);
                intent.putExtra("source","search");
                startActivityForResult(intent,0);
                break;
            case R.id.txt_search:
                intent = new Intent(getActivity(),FilterActivity.class);
                // Like the filter link, this reads the city from preferences at click time.
                intent.putExtra("city",SharedPreferencesUtils.get(getActivity(),"location","").toString());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing viewHandler below stops pending page turns, so the carousel cannot call
        // setCurrentItem on a destroyed view.
        super.onDestroyView();
        //停止轮播图的自动翻页
        viewHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on RESULT_OK and takes the new city from the "city" extra. Both lists and
        // their container views are emptied first, because getBrand and createHotBrand append
        // rather than replace. The progress dialog shown here is cancelled by message 2 or by any
        // failure callback.
        if(resultCode == Activity.RESULT_OK){
            city = data.getStringExtra("city");
            hotBrandList.clear();
            layout_hot.removeAllViews();
            hotCarList.clear();
            grid.removeAllViews();
            ProgressBarUtils.create(getActivity(), "加载中......");
            getImgUrls();
        }
    }
}
