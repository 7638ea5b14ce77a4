/*
 * Shows a paged list of the user's completed orders, fetched with the phone number stored in
 * shared preferences. onResume and pull-to-refresh clear the shared list and fetch page 1, while
 * load-more increments pageNum and appends the next page. Each fetch runs an AsyncTask that reads
 * the whole response and parses it on the main thread. Each entry of "data" becomes one map
 * appended to the list, and the task then posts message 1 or 2 to the handler. The handler hides
 * the progress dialog, stops the XListView animations, and either shows the rows or an empty
 * notice.
 */
package com.quarevan.cheshishangcheng.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.adapter.FinishedOrderAdapter;
import com.quarevan.cheshishangcheng.utils.ProgressBarUtils;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.quarevan.cheshishangcheng.view.LoadingFramelayout;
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
 * @Project:Cheshishangcheng
 * @Description:已完成订单
 */
public class Fragment_finishedorder extends Fragment {
    private View view;
    private XListView listView;
    private FinishedOrderAdapter adapter;
    /**
     * Backing data shared by the adapter, the item click listener and the response parser; each
     * map holds string values under the keys written in onPostExecute.
     */
    private List<LinkedHashMap<String, Object>> list;
    private Intent intent;
    /**
     * Page to request next: reset to 1 by refresh and onResume, incremented by load-more.
     */
    private int pageNum=1;
    private TextView txt_notice;
    /**
     * Sent as the tel query parameter; read in onCreateView, which runs before onResume triggers
     * the first fetch.
     */
    private String phone=null;
    private LoadingFramelayout mLoadingFramelayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_finishedorder,null);

        phone=(String) SharedPreferencesUtils.get(getActivity(),"phone", "");

        initView();
        return view;
    }

    private void initView() {
        listView=(XListView)view.findViewById(R.id.list_car);
        // Enables the load-more footer so that onLoadMore can fire.
        listView.setPullLoadEnable(true);

        // Created here because onResume clears it and onResume always follows onCreateView.
        list = new ArrayList<>();
        adapter=new FinishedOrderAdapter(list,getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                intent=new Intent(getActivity(), CarDetailActivity.class);
                // The row id, not the position, indexes list, so this relies on
                // FinishedOrderAdapter.getItemId returning the data index; the detail screen's
                // "id" extra takes the row's "car_id", not its "id".
                intent.putExtra("id",list.get((int)id).get("car_id").toString());
                intent.putExtra("series_id",list.get((int)id).get("series_id").toString());
                intent.putExtra("model_id",list.get((int)id).get("model_id").toString());
                startActivity(intent);
            }
        });

        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                    // Clearing and notifying before the request stops stale rows from showing
                    // while page 1 loads.
                    list.clear();
                    adapter.notifyDataSetChanged();
                    pageNum=1;
                    getListData(pageNum);
            }

            @Override
            public void onLoadMore() {
                    // Incremented before the request, so after page 1 the first load-more asks for
                    // page 2.
                    pageNum++;
                    getListData(pageNum);
            }
        });
        txt_notice=(TextView)view.findViewById(R.id.txt_notice);
    }

    /**
     * The parameter shadows the field; both URL branches build the same string shape, e.g. pageNum
     * 3 gives "&page=3", and pageNum 1 gives "&page=1".
     */
    private void getListData(int pageNum) {
        // The dialog opened here is cancelled in both handler cases.
        ProgressBarUtils.create(getActivity(),"加载中……",true);
        String url = "";
        if (pageNum > 1){
            url = "http://www.carmall.example/?m=app&c=app_mall_dingdan&a=app_dingdan_complete&tel="+phone+"&page=" + pageNum;
        } else {
            url = "http://www.carmall.example/?m=app&c=app_mall_dingdan&a=app_dingdan_complete&tel="+phone+"&page=1";
        }
        //创建异步任务获取车源
        new AsyncTask<String, Float, String>(){
            @Override
            protected String doInBackground(String... params) {
                try {
                    //开始解析url获取车源列表数据
                    URL url1 = new URL(params[0]);
                    URLConnection urlConnection = url1.openConnection();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuffer buffer = new StringBuffer();
                    String line = null;
                    while ((line = reader.readLine()) != null){
                        buffer.append(line);
                    }
                    reader.close();
                    return buffer.toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // onPostExecute runs on the main thread, so appending to list here does not race
                // with the adapter.
                if(s!=null){
                    JSONObject jsonObject = null;
                    JSONArray jsonArray = null;
                    //把字符串转换Json,将jsonarray中的所有属性保存到list中
                    try {
                        jsonObject = new JSONObject(s);
                        Log.e("1233",jsonObject.toString());
                        // getString also turns a numeric code into text, so both 200 and "200"
                        // pass the check.
                        String code = jsonObject.getString("code");
                        if (code.equals("200")){
                            jsonArray = jsonObject.getJSONArray("data");
                            // Every entry must carry all of the keys below, or getString throws
                            // and the catch sends message 2. Maps added before the failing entry
                            // stay in list.
                            for (int i = 0;i<jsonArray.length();i++ ){
                                LinkedHashMap<String,Object> map = new LinkedHashMap<>();
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                //获取车源信息
                                map.put("id", jsonObject1.getString("id"));
                                map.put("series_id", jsonObject1.getString("sid"));
                                map.put("model_id", jsonObject1.getString("mid"));
                                map.put("series", jsonObject1.getString("series"));
                                map.put("model", jsonObject1.getString("model"));
                                map.put("thumb", jsonObject1.getString("thumb"));
                                map.put("car_waiguan",jsonObject1.getString("car_waiguan"));
                                map.put("car_neishi",jsonObject1.getString("car_neishi"));
                                map.put("car_price",jsonObject1.getString("car_price"));
                                map.put("total_fee",jsonObject1.getString("total_fee"));
                                map.put("zizhi_images1",jsonObject1.getString("zizhi_images1"));
                                map.put("zizhi_images2",jsonObject1.getString("zizhi_images2"));
                                map.put("zizhi_images3",jsonObject1.getString("zizhi_images3"));
                                map.put("zizhi_images4",jsonObject1.getString("zizhi_images4"));
                                map.put("buy_date",jsonObject1.getString("buy_date"));
                                map.put("tui_status",jsonObject1.getString("tui_status"));
                                map.put("dd_status",jsonObject1.getString("dd_status"));
                                map.put("car_id",jsonObject1.getString("car_id"));
                                map.put("renbao_name",jsonObject1.getString("renbao_name"));
                                list.add(map);
                            }
                          // Sent even when "data" is empty; the handler then decides between the
                          // notice and the list based on the total size.
                          handler.sendEmptyMessage(1);
                        }else {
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

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from page 1 on every resume, e.g. when returning from the detail screen, so
        // earlier pages are dropped.
        list.clear();
        adapter.notifyDataSetChanged();
        pageNum=1;
        getListData(pageNum);
    }

    /**
     * Created on the main thread with no explicit looper, so messages are handled on the main
     * thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Skips UI work once the fragment is detached, since getActivity is then null and the
            // toast would have no context.
            if (getActivity() == null) return;
            switch (msg.what){
                case 1:
                    ProgressBarUtils.cancel();
                    listView.setVisibility(View.VISIBLE);
                    // list.size counts every loaded page, so the empty notice appears only when
                    // nothing has been loaded; an empty later page just ends the load-more.
                    if (list.size()==0) {
                        listView.setVisibility(View.GONE);
                        txt_notice.setVisibility(View.VISIBLE);
                        txt_notice.setText("暂无已完成订单");
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }else {
                        txt_notice.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // Disabling transcript mode stops the list from jumping to the bottom when
                        // a page is appended.
                        listView.setTranscriptMode(listView.TRANSCRIPT_MODE_DISABLED);
                        adapter.notifyDataSetChanged();
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                    break;
                case 2:
                    ProgressBarUtils.cancel();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    // One message serves both a failed request and a non-200 code, so both show
                    // the same toast.
                    Toast.makeText(getActivity(),"已无更多数据",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
