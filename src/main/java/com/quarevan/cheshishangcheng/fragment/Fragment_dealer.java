/*
 * Shows a paged list of dealers for the city saved under the location preference.
 * LoadingFramelayout wraps the layout and switches between loading, failed and content states. The
 * XListView's refresh and load-more callbacks drive getListData through pageNum. Each successful
 * page adds one map per dealer to list, which DealerAdapter also holds, and then posts message 1;
 * a non-200 code posts message 2 instead. Tapping the filter text opens DealerFilterActivity with
 * the same city.
 */
package com.quarevan.cheshishangcheng.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.DealerFilterActivity;
import com.quarevan.cheshishangcheng.adapter.DealerAdapter;
import com.quarevan.cheshishangcheng.application.PathConfig;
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

public class Fragment_dealer extends Fragment {
    private XListView listView;
    private DealerAdapter adapter;
    /**
     * Page last requested: it starts at 1, goes up on load-more and returns to 1 on refresh or
     * reload.
     */
    private int pageNum = 1;
    /**
     * DealerAdapter holds this same list, so it is changed in place and the adapter is notified
     * rather than the list being replaced.
     */
    private List<LinkedHashMap<String, Object>> list;
    private TextView txt_filter;
    private LinearLayout linear_dealer;
    private String city;
    private Intent intent;
    private LoadingFramelayout mLoadingFramelayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        //定义加载框架
        mLoadingFramelayout = new LoadingFramelayout(getActivity(), R.layout.fragment_dealer);
        // This is an empty string when no location was saved, and the request then sends an empty
        // city parameter.
        city = SharedPreferencesUtils.get(getActivity(),"location","").toString();
        initView();
        return mLoadingFramelayout;
    }

    private void initView() {
        linear_dealer = (LinearLayout) mLoadingFramelayout.findViewById(R.id.linear_dealer);
        txt_filter = (TextView) mLoadingFramelayout.findViewById(R.id.txt_filter);
        txt_filter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(),DealerFilterActivity.class);
                // Passes the city read when the view was created; it is not read again here.
                intent.putExtra("city",city);
                startActivity(intent);
            }
        });

        listView = (XListView) mLoadingFramelayout.findViewById(R.id.list_dealer);
        // Turns on the footer that triggers onLoadMore.
        listView.setPullLoadEnable(true);
        list = new ArrayList<LinkedHashMap<String, Object>>();
        adapter = new DealerAdapter(list,getActivity(),listView);
        listView.setAdapter(adapter);
        // Requests page 1 right away, before the refresh and load-more listener is set.
        getListData(pageNum);
        listView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // The rows are cleared and the adapter notified before the reload, so old dealers
                // vanish at once.
                list.clear();
                adapter.notifyDataSetChanged();
                pageNum = 1;
                getListData(pageNum);
            }

            @Override
            public void onLoadMore() {
                // pageNum is raised before the request, so after pages 1 and 2 have loaded, the
                // next pull asks for page 3.
                pageNum ++ ;
                getListData(pageNum);
            }
        });
    }

    private void getListData(int page){
        String QUERY_URL = "";
        // A page of 1 or less, such as 0, requests page 1; otherwise the two URLs differ only in
        // that number. Uri.encode percent-encodes the city so that non-ASCII names and spaces stay
        // valid in the query.
        if (page>1){
            QUERY_URL = PathConfig.NETURL+"&c=app_mall&a=app_dealer_list&page="+page+"&city=" + Uri.encode(city);
        }else {
            QUERY_URL = PathConfig.NETURL+"&c=app_mall&a=app_dealer_list&page="+1+"&city=" + Uri.encode(city);
        }

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, QUERY_URL, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                // The reload listener is installed on every failure. A retry empties the list and
                // requests page 1 again, as a refresh does.
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                     @Override
                     public void onReload() {
                         // Puts the frame back into its loading state before the new request
                         // starts.
                         mLoadingFramelayout.startLoading();
                         list.clear();
                         adapter.notifyDataSetChanged();
                         pageNum = 1;
                         getListData(pageNum);
                     }
                });
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // 页面已离开时不再处理
                if (getActivity() == null) return;
                try {
                    String s = responseInfo.result;
                    if (s!=null){
                        JSONObject jb = new JSONObject(s);
                        // getString converts a numeric code to text, so 200 matches whether it is
                        // sent as a number or a string.
                        if (jb.getString("code").equals("200")){
                            String message = jb.getString("message");
                            // Only these two exact server messages are shown.
                            if (message.equals("您未开启定位，已为您自动推荐长春地区经销商等相关信息") ||
                                    message.equals("您所定位城市暂时没有相关数据，已为您自动推荐长春地区经销商相关信息")){
                                Toast.makeText(getActivity(), message,Toast.LENGTH_SHORT).show();
                            }
                            // data must be an array; any other type throws into the catch below.
                            JSONArray data = jb.getJSONArray("data");
                            // Logs the raw array under a fixed tag for every successful page.
                            Log.e("1233",data.toString());
                            // All ten fields are required. A missing field throws, and the catch below
                            // reports the load as failed.
                            for (int l=0;l<data.length();l++){
                                // One map per dealer, keyed by the JSON field names in a fixed
                                // order.
                                LinkedHashMap<String, Object> map1 = new LinkedHashMap<String, Object>();
                                JSONObject b = data.getJSONObject(l);
                                String id = b.getString("id");
                                String sp_image1 = b.getString("sp_image1");
                                String sp_name = b.getString("sp_name");
                                String group = b.getString("group");
                                String pinpai = b.getString("pinpai");
                                String pinpai2 = b.getString("pinpai2");
                                String pinpai3 = b.getString("pinpai3");
                                String pinpai4 = b.getString("pinpai4");
                                String pinpai5 = b.getString("pinpai5");
                                String xs_tel = b.getString("xs_tel");
                                map1.put("id", id);
                                map1.put("sp_image1", sp_image1);
                                map1.put("sp_name", sp_name);
                                map1.put("group", group);
                                map1.put("pinpai", pinpai);
                                map1.put("pinpai2", pinpai2);
                                map1.put("pinpai3", pinpai3);
                                map1.put("pinpai4", pinpai4);
                                map1.put("pinpai5", pinpai5);
                                map1.put("xs_tel", xs_tel);
                                // Rows are added at once, and the adapter is notified later by the
                                // handler.
                                list.add(map1);
                            }
                            handler.sendEmptyMessage(1);
                        }else {
                            // A non-200 code is shown to the user as there being no more data.
                            handler.sendEmptyMessage(2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Dealers parsed before the exception stay in list, so the adapter is notified
                    // to show them before the failed state appears.
                    adapter.notifyDataSetChanged();
                    // Passes a null exception into the same failure path, which shows the failed
                    // state and installs the reload listener.
                    onFailure(null, e.getMessage());
                }
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped.
            if (getActivity() == null) return;
            switch (msg.what) {
                case 1:
                    mLoadingFramelayout.completeLoading();
                    // Only case 1 makes the dealer section visible; case 2 leaves it as it was.
                    linear_dealer.setVisibility(View.VISIBLE);
                    // Disabled so that adding a page does not scroll the list to the bottom.
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    adapter.notifyDataSetChanged();
                    // Both indicators are stopped because either a refresh or a load-more may have
                    // started this request.
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    break;
                case 2:
                    mLoadingFramelayout.completeLoading();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    Toast.makeText(getActivity(), "已无更多数据", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
