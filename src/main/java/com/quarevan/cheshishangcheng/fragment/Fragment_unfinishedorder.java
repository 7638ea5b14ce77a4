/*
 * Shows the signed-in user's unfinished orders in an XListView that supports pull-to-refresh and
 * pull-up loading. onCreateView reads the stored phone number and calls initView, which wires the
 * adapter and listeners and fetches page 1. Refresh clears the list and fetches page 1 again,
 * while load-more fetches the next page. getListData shows the shared progress dialog and
 * downloads JSON on a background thread. It then appends one map per order to the list shared with
 * the adapter and click listener, and signals the handler, which updates the list, the empty
 * notice or a toast.
 */
package com.quarevan.cheshishangcheng.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.adapter.UnfinishedOrderAdapter;
import com.quarevan.cheshishangcheng.utils.ProgressBarUtils;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.quarevan.cheshishangcheng.view.XListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *未完成订单
 */
public class Fragment_unfinishedorder extends Fragment {

    private XListView listView;
    private View view;
    private Intent intent;
    private TextView txt_notice;
    /**
     * Holds every loaded page in order; the adapter and the click listener both read this same
     * instance, so it is cleared and appended to, never replaced.
     */
    private List<LinkedHashMap<String, Object>> list;
    private UnfinishedOrderAdapter adapter;
    /**
     * Page last requested; refresh resets it to 1 and each load-more raises it before fetching.
     */
    private int pageNum = 1;
    private String phone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because initView looks up its children through it.
        view = inflater.inflate(R.layout.fragment_unfinishedorder, null);
        // Falls back to an empty string when no phone is stored, which leaves the tel parameter of
        // the request empty.
        phone = (String)SharedPreferencesUtils.get(getActivity(), "phone", "");
        initView();
        return view;
    }


    /** 初始化view */
    private void initView() {
        listView = (XListView) view.findViewById(R.id.list_car);
        // 设置支持上拉
        listView.setPullLoadEnable(true);

        // The list must exist before the adapter is built around it and before getListData can
        // append to it.
        list = new ArrayList<LinkedHashMap<String, Object>>();
        adapter = new UnfinishedOrderAdapter(list , getActivity());
        listView.setAdapter(adapter);

        // 点击item跳转到详情页面
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                intent = new Intent(getActivity(), CarDetailActivity.class);
                // The row's map supplies car_id, series_id and model_id, which are copied as
                // strings into the detail screen's extras.
                intent.putExtra("id", list.get((int) id).get("car_id").toString());
                intent.putExtra("series_id", list.get((int)id).get("series_id").toString());
                intent.putExtra("model_id", list.get((int)id).get("model_id").toString());
                startActivity(intent);
            }
        });

        // The fetch starts before txt_notice is looked up, but the result comes back through the
        // main thread's message queue, so txt_notice is set by the time the handler uses it.
        getListData(pageNum);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                //每次刷新都去清空list并刷新界面
                list.clear();
                adapter.notifyDataSetChanged();
                pageNum = 1;//每次刷新都重置pageNum
                getListData(pageNum);
            }

            @Override
            public void onLoadMore() {
                // The page number goes up before the request, so the second pull-up after a
                // refresh asks for page 3.
                pageNum++;//每次上拉加载pageNum递增
                getListData(pageNum);
            }
        });

        txt_notice = (TextView) view.findViewById(R.id.txt_notice);
    }


    /** 请求数据 */
    private  void getListData(int pageNum){
        // Passing true lets the user dismiss the dialog; no new dialog appears if one is already
        // showing.
        ProgressBarUtils.create(getActivity(), "加载中……", true);
        String url = "";
        // Any pageNum of 1 or less, including 0 or a negative value, requests page 1.
        if(pageNum > 1){
            url = "http://www.shop.example/?m=app&c=app_mall_dingdan&a=app_dingdan_complete_not" +
                    "&tel="+phone+"&page="+pageNum;
        }else{
            url = "http://www.shop.example/?m=app&c=app_mall_dingdan&a=app_dingdan_complete_not" +
                    "&tel="+phone+"&page=1";
        }
        // 网络请求数据
        new AsyncTask<String, Float, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // Runs off the main thread; the URL is passed in as the task's only parameter.
                    URL url = new URL(params[0]);
                    URLConnection connection = url.openConnection();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    // Lines are joined without separators, which is harmless for a single JSON
                    // document.
                    StringBuffer buffer = new StringBuffer();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    reader.close();
                    return buffer.toString();
                } catch (MalformedURLException mex) {
                    mex.printStackTrace();
                    // A null result tells onPostExecute that the download failed.
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            //描述:加载数据完毕
            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread, so appending to list here cannot race with the adapter.
                if (result != null) {
                    try {
                        JSONObject jBase = new JSONObject(result);
                        // Only code "200" counts as success; any other code, a missing key or
                        // invalid JSON all end in message 2.
                        if (jBase.getString("code").equals("200")) {
                            JSONArray data = jBase.getJSONArray("data");
                            // Each entry's sid and mid are stored under series_id and model_id. A
                            // single missing field throws and jumps to the catch, leaving the
                            // entries already added in the list.
                            for (int i = 0; i < data.length(); i++) {
                                LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                                JSONObject json = data.getJSONObject(i);
                                map.put("id", json.getString("id"));
                                map.put("series_id", json.getString("sid"));
                                map.put("model_id", json.getString("mid"));
                                map.put("series", json.getString("series"));
                                map.put("model", json.getString("model"));
                                map.put("thumb", json.getString("thumb"));
                                map.put("car_waiguan", json.getString("car_waiguan"));
                                map.put("car_neishi", json.getString("car_neishi"));
                                map.put("car_price", json.getString("car_price"));
                                map.put("total_fee", json.getString("total_fee"));
                                map.put("zizhi_images1", json.getString("zizhi_images1"));
                                map.put("zizhi_images2", json.getString("zizhi_images2"));
                                map.put("zizhi_images3", json.getString("zizhi_images3"));
                                map.put("zizhi_images4", json.getString("zizhi_images4"));
                                map.put("buy_date", json.getString("buy_date"));
                                map.put("tui_status", json.getString("tui_status"));
                                map.put("dd_status", json.getString("dd_status"));
                                map.put("tc_p_name", json.getString("tc_p_name"));
                                map.put("tc_c_name", json.getString("tc_c_name"));
                                map.put("sp_name", json.getString("sp_name"));
                                map.put("out_trade_no", json.getString("out_trade_no"));
                                map.put("lx_name", json.getString("lx_name"));
                                map.put("lx_tel", json.getString("lx_tel"));
                                map.put("car_id", json.getString("car_id"));
                                list.add(map);
                            }
                            // The UI is updated through the handler rather than directly, so both
                            // success and failure go through the same stop-refresh logic.
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    }
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }.execute(url);
    }


    //消息接收处理
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment is detached; without this check the Toast and
            // the view calls would run without an activity.
            if (getActivity() == null) return;
            switch (msg.what) {
                //加载完成
                case 1:
                    ProgressBarUtils.cancel();
                    listView.setVisibility(View.VISIBLE);

                    // An empty list after a successful load, such as a first page with no data,
                    // hides the list and shows the notice instead.
                    if (list.size() == 0) {
                        //设置提示框
                        listView.setVisibility(View.GONE);
                        txt_notice.setVisibility(View.VISIBLE);
                        txt_notice.setText("暂无未完成订单");
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    } else {
                        txt_notice.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // Disabling transcript mode keeps the list from scrolling to the bottom
                        // when new rows are appended.
                        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);//取消底部跳转
                        adapter.notifyDataSetChanged();
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                    break;

                // Network failure, a non-200 code and a parse error all end here and show the same
                // "no more data" toast.
                case 2:
                    ProgressBarUtils.cancel();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    Toast.makeText(getActivity(), "已无更多数据", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
