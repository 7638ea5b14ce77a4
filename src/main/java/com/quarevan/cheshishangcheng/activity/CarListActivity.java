/*
 * Lists car models page by page, either hot sellers or the results of a factory/price/level filter
 * passed in the intent. onCreate reads the filter extras and initView sets up the title, the
 * filter button and the pull-to-refresh list. initView then requests page 1. Each successful
 * response appends rows to the list that the adapter shares, and posts a message to the handler,
 * which updates the list, the empty notice and the refresh indicators. Refresh and reload reset to
 * page 1, and load-more requests the next page.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.adapter.CarListAdapter;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.quarevan.cheshishangcheng.view.LoadingFramelayout;
import com.quarevan.cheshishangcheng.view.XListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//热销车型列表
public class CarListActivity extends Activity implements View.OnClickListener {
    /**
     * Filter values from the intent. Each is null when its extra is absent, and is then
     * concatenated into the URL as the text "null".
     */
    private String city;
    private String factory;
    private String price;
    private String level;

    private TextView exit;
    private ImageView img_title_left, img_filter;
    private TextView txt_title;
    private TextView txt_notice;
    private XListView listView;
    private CarListAdapter adapter;

    private Intent intent;
    /**
     * The adapter holds this same list. Callbacks append to it, and the handler calls
     * notifyDataSetChanged.
     */
    private List<LinkedHashMap<String, Object>> list;
    /**
     * Page of the most recent request. It is reset to 1 on refresh and reload, and increased
     * before each load-more, so it already points at the requested page when the response arrives.
     */
    private int pageNum = 1;
    private LoadingFramelayout mLoadingFramelayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadingFramelayout = new LoadingFramelayout(this, R.layout.activity_carlist);
        setContentView(mLoadingFramelayout);
        city = getIntent().getStringExtra("city");
        factory = getIntent().getStringExtra("factory");
        price = getIntent().getStringExtra("price");
        level = getIntent().getStringExtra("level");
        pageNum = 1;
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                finish();
                break;
            case R.id.img_filter:
                intent = new Intent(this, FilterActivity.class);
                // The filter screen gets the saved "location" preference as its city, not the city
                // extra this screen was opened with.
                intent.putExtra("city", SharedPreferencesUtils.get(this, "location", "").toString());
                startActivity(intent);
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
        txt_title = (TextView) findViewById(R.id.txt_title);
        // Title choice: factory and price both set gives the filter-result title, factory alone
        // gives the factory name, and no factory gives the hot-models title.
        if (factory != null && !factory.equals("")) {
            if (price != null && !price.equals("")) {
                txt_title.setText("筛选详情");
            } else {
                txt_title.setText(factory);
            }
        } else {
            txt_title.setText("热销车型");
        }

        img_filter = (ImageView) findViewById(R.id.img_filter);
        img_filter.setOnClickListener(this);
        // Must come after setOnClickListener, which makes a view clickable again. The handler
        // re-enables the button after the first response.
        img_filter.setClickable(false);

        listView = (XListView) findViewById(R.id.list_car);
        listView.setPullLoadEnable(true);
        list = new ArrayList<LinkedHashMap<String, Object>>();
        adapter = new CarListAdapter(list, CarListActivity.this);
        listView.setAdapter(adapter);
        getListData(pageNum);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // The list is cleared before page 1 is fetched, so fresh rows are not appended
                // after the old ones.
                list.clear();
                adapter.notifyDataSetChanged();
                pageNum = 1;
                getListData(pageNum);
            }

            @Override
            public void onLoadMore() {
                pageNum = pageNum + 1;
                getListData(pageNum);
            }
        });

        txt_notice = (TextView) findViewById(R.id.txt_notice);
    }

    //获取列表数据
    private void getListData(final int pageNum) {
        String url = null;
        // Pages above 1 and page 1 build the same three URL shapes, and level is sent only when
        // price is set. For example, page 3 with factory "X" and empty price gives
        // page=3&factory=X&city=<city>.
        if (pageNum > 1) {
            if (factory != null && !factory.equals("")) {
                if (price != null && !price.equals("")) {
                    url = "http://www.carshop.example/?m=app&c=app_mall&a=app_car_list&page=" + pageNum + "&factory=" + factory + "&price=" + price + "&level=" + level + "&city=" + city;
                } else {
                    url = "http://www.carshop.example/?m=app&c=app_mall&a=app_car_list&page=" + pageNum + "&factory=" + factory + "&city=" + city;
                }
            } else {
                url = "http://www.carshop.example/?m=app&c=app_mall&a=app_car_list&page=" + pageNum + "&city=" + city;
            }
        } else {
            if (factory != null && !factory.equals("")) {
                if (price != null && !price.equals("")) {
                    url = "http://www.carshop.example/?m=app&c=app_mall&a=app_car_list&page=1&factory=" + factory + "&price=" + price + "&level=" + level + "&city=" + city;
                } else {
                    url = "http://www.carshop.example/?m=app&c=app_mall&a=app_car_list&page=1&factory=" + factory + "&city=" + city;
                }
            } else {
                url = "http://www.carshop.example/?m=app&c=app_mall&a=app_car_list&page=1&city=" + city;
            }
        }
        Log.e("1233", url);
        final HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        mLoadingFramelayout.startLoading();
                        list.clear();
                        adapter.notifyDataSetChanged();
                        // Resets the field rather than the hidden parameter, so later load-more
                        // calls continue from page 1.
                        CarListActivity.this.pageNum = 1;
                        getListData(1);
                    }
                });
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String result = arg0.result;
                    if (result != null) {
                        JSONObject object = new JSONObject(result);
                        // Any code other than "200" is handled as the end of the data (message 2),
                        // and the list keeps its rows.
                        if (object.getString("code").equals("200")) {
                            JSONArray array = object.getJSONArray("data");
                            LinkedHashMap<String, Object> map = null;
                            JSONObject obj = null;
                            for (int i = 0; i < array.length(); i++) {
                                map = new LinkedHashMap<String, Object>();
                                // A missing key throws partway through the loop. Rows already
                                // added stay in the list, and the catch shows the failed state.
                                obj = array.getJSONObject(i);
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
                                list.add(map);
                            }
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reuses the failure path, so bad data offers the same reload-from-page-1
                    // action as a network error.
                    onFailure(null, null);
                }
            }
        });
    }

    //------------------------------handler---------------------------------------//
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mLoadingFramelayout.completeLoading();
                    img_filter.setClickable(true);
                    // An empty list here means no rows have been loaded on any page, so the notice
                    // replaces the list.
                    if (list.size() == 0) {
                        listView.setVisibility(View.GONE);
                        txt_notice.setVisibility(View.VISIBLE);
                        txt_notice.setText("相关条件暂无数据");
                    } else {
                        txt_notice.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // With transcript mode disabled, newly appended rows do not scroll the
                        // list to the bottom.
                        listView.setTranscriptMode(XListView.TRANSCRIPT_MODE_DISABLED);
                        adapter.notifyDataSetChanged();
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                    break;
                case 2:
                    // End of data: existing rows stay, the refresh and load-more indicators stop,
                    // and a "no more data" toast is shown.
                    mLoadingFramelayout.completeLoading();
                    img_filter.setClickable(true);
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    Toast.makeText(CarListActivity.this, "已无更多数据", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
