/*
 * Shows the dealers that match the city and factory extras in a pull-to-refresh list, one page per
 * request. list is shared with DealerAdapter. getListData appends each page's rows to it from the
 * HTTP callback, then posts message 1 (rows parsed) or message 2 (server code other than "200") to
 * handler. handler updates the notice text, the adapter and the list's pull states on the thread
 * that created the activity. A refresh clears list and asks for page 1, a load-more asks for
 * pageNum + 1, and a failure puts the loading frame into its reload state.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.adapter.DealerAdapter;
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

public class DealerListActivity extends Activity implements View.OnClickListener {

    private TextView exit, txt_notice, txt_title;
    private ImageView img_title_left;
    private XListView listView;

    /**
     * Rows for every page loaded so far, in arrival order. The adapter reads this same list, so
     * each change is followed by notifyDataSetChanged.
     */
    private List<LinkedHashMap<String, Object>> list;
    private DealerAdapter adapter;

    private Intent intent;
    private String city, factory;
    /**
     * Last page requested. It rises before a load-more request and is reset to 1 on refresh or
     * reload.
     */
    private int pageNum = 1;
    private LoadingFramelayout mLoadingFramelayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadingFramelayout = new LoadingFramelayout(this,
                R.layout.activity_dealerlist);
        setContentView(mLoadingFramelayout);
        // Both extras may be null. Uri.encode keeps null, so the query then holds the text "null".
        city = getIntent().getStringExtra("city");
        factory = getIntent().getStringExtra("factory");
        pageNum = 1;
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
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
        txt_title.setText("筛选详情");

        listView = (XListView) findViewById(R.id.list_dealer);
        // Enabling pull-load lets the list call onLoadMore, which drives the paging below.
        listView.setPullLoadEnable(true);

        list = new ArrayList<LinkedHashMap<String, Object>>();

        // The adapter is built over list, which the callbacks later fill in place.
        adapter = new DealerAdapter(list, this, listView);

        listView.setAdapter(adapter);

        // The request is sent before the listener is set and before txt_notice is looked up. Its
        // answer arrives through handler, which runs only after initView has finished, so those
        // fields are set by then.
        getListData(pageNum);
        listView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Clearing and notifying first empties the screen, so page 1 is not appended after
                // the old rows.
                list.clear();
                adapter.notifyDataSetChanged();
                pageNum = 1;
                getListData(pageNum);
            }

            @Override
            public void onLoadMore() {
                // pageNum rises before the request. If that page fails, the value stays raised
                // until a refresh or reload resets it.
                pageNum = pageNum + 1;
                getListData(pageNum);
            }
        });

        txt_notice = (TextView) findViewById(R.id.txt_notice);
    }

    /**
     * This handler is created with the activity, so messages posted from the network callback are
     * handled on the activity's thread, where the views may be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mLoadingFramelayout.completeLoading();
                    // An empty list after a successful answer means no rows have been loaded at
                    // all, so the list is hidden and a notice is shown instead.
                    if (list.size() == 0) {
                        listView.setVisibility(View.GONE);
                        txt_notice.setVisibility(View.VISIBLE);
                        txt_notice.setText("相关条件暂无数据");
                    } else {
                        txt_notice.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // Disabling transcript mode keeps the list from scrolling to the bottom
                        // when rows are added.
                        listView.setTranscriptMode(
                                ListView.TRANSCRIPT_MODE_DISABLED);
                        adapter.notifyDataSetChanged();
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                    break;
                // Sent when the server answers with a code other than "200". list is left
                // unchanged, and only the pull states are stopped.
                case 2:
                    mLoadingFramelayout.completeLoading();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    Toast.makeText(DealerListActivity.this, "已无更多数据",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    private void getListData(int page) {
        String url = "";
        // Both branches build the same query, and any page below 2 is sent as page=1. Example:
        // page 3 yields "&page=3", while page 0 or 1 yields "&page=1". Uri.encode escapes reserved
        // characters, so an "&" in a city or factory name cannot split the query.
        if (page > 1) {
            url = "http://www.shop-api.example/?m=app&c=app_mall&a=app_dealer_list&page=" + page + "&city=" + Uri.encode(city)
                    + "&factory=" + Uri.encode(factory);
        } else {
            url = "http://www.shop-api.example/?m=app&c=app_mall&a=app_dealer_list&page=1&city=" + Uri.encode(city) + "&factory="
                    + Uri.encode(factory);
        }
        new HttpUtils().send(HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            String result = responseInfo.result;
                            if (result != null) {
                                JSONObject json = new JSONObject(result);
                                String code = json.getString("code");
                                if (code.equals("200")) {
                                    String message = json.getString("message");
                                    // Only these two fixed server notices are shown as a toast;
                                    // any other message is ignored.
                                    if (message.equals("您未开启定位，已为您自动推荐长春地区经销商等相关信息")
                                            || message.equals("您所定位城市暂时没有相关数据，已为您自动推荐长春地区经销商相关信息")) {
                                        Toast.makeText(DealerListActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                    JSONArray jsonArray = json
                                            .getJSONArray("data");
                                    for (int i = 0; i < jsonArray
                                            .length(); i++) {
                                        // Every key below is required. A missing key throws, and
                                        // the catch below reports the load as failed.
                                        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                                        JSONObject jo = jsonArray
                                                .getJSONObject(i);
                                        map.put("id", jo.getString("id"));
                                        map.put("sp_image1",
                                                jo.getString("sp_image1"));
                                        map.put("sp_name",
                                                jo.getString("sp_name"));
                                        map.put("group",
                                                jo.getString("group"));
                                        map.put("pinpai",
                                                jo.getString("pinpai"));
                                        map.put("pinpai2",
                                                jo.getString("pinpai2"));
                                        map.put("pinpai3",
                                                jo.getString("pinpai3"));
                                        map.put("pinpai4",
                                                jo.getString("pinpai4"));
                                        map.put("pinpai5",
                                                jo.getString("pinpai5"));
                                        map.put("xs_tel",
                                                jo.getString("xs_tel"));
                                        list.add(map);
                                    }
                                    // Message 1 is sent even for an empty data array, so the
                                    // handler can show the empty notice while list stays empty.
                                    handler.sendEmptyMessage(1);
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Rows parsed before the failing item stay in list, because each map
                            // is added only after all its keys were read. The adapter is refreshed
                            // so it matches list.
                            adapter.notifyDataSetChanged();
                            // Calling onFailure directly reuses the reload handling, with a null
                            // HttpException.
                            onFailure(null, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Reload empties the list and requests page 1 again, as a refresh does,
                        // whatever page failed.
                        mLoadingFramelayout.loadingFailed();
                        mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                            @Override
                            public void onReload() {
                                mLoadingFramelayout.startLoading();
                                list.clear();
                                adapter.notifyDataSetChanged();
                                pageNum = 1;
                                getListData(pageNum);
                            }
                        });
                    }
                });

    }

}
