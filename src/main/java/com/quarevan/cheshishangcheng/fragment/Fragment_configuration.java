/*
 * Fetches one car's configuration from the server and shows it as a grouped list. getCarConfig
 * sends a GET request built from the id, series_id and model_id arguments. Its callback parses the
 * response's data object into configGroups, one list of key and value maps per group, and then
 * posts message 0. The handler turns configGroups into Configure rows, drops the zonghe group,
 * replaces known group codes with Chinese labels and installs a new ConfigAdapter. A progress
 * dialog stays open from the request until the handler or a failure path closes it.
 */
package com.quarevan.cheshishangcheng.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.adapter.ConfigAdapter;
import com.quarevan.cheshishangcheng.application.PathConfig;
import com.quarevan.cheshishangcheng.entity.Configure;
import com.quarevan.cheshishangcheng.utils.ProgressBarUtils;
import com.quarevan.cheshishangcheng.view.CustomPager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the configuration of one car, flattens its groups into Configure rows and shows them in
 * list_config. setViewPager must supply vp before onCreateView runs, because that method
 * dereferences it.
 */
public class Fragment_configuration extends Fragment {
    private List<Configure> listConfig;
    private View view;
    /**
     * buy_notes only picks the pager position; id, series_id and model_id go into the request URL.
     */
    private String buy_notes,id,series_id,model_id;
    private CustomPager vp;//自定义包含多个View的ViewPage
    private ListView list_config;
    /**
     * The network callback fills this map and the handler reads it. LinkedHashMap keeps groups in
     * the order they were parsed, which is the order their rows appear in.
     */
    LinkedHashMap<String, List<LinkedHashMap<String,String>>> configGroups = new LinkedHashMap<String, List<LinkedHashMap<String, String>>>();
    private ConfigAdapter configAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    // 获取viewpager
    public void setViewPager(CustomPager vp) {
        this.vp = vp;
    }

    // 生成视图对象
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_configuration, null);
        // getArguments() returns null when no Bundle was set, so the fragment must be given its
        // arguments before it is shown.
        buy_notes = this.getArguments().getString("buy_notes");
        // With non-empty notes, the description page holds position 0 and this view registers at
        // 1. With null or empty notes, this view takes position 0 itself.
        if (buy_notes!=null&&!buy_notes.equals("")){
            vp.setObjectForPosition(view, 1);
        }else {
            vp.setObjectForPosition(view, 0);
        }
        id = this.getArguments().getString("id");
        series_id = this.getArguments().getString("series_id");
        model_id = this.getArguments().getString("model_id");
        // init looks up views inside view, so it must run after the inflate above.
        init();
        return view;
    }

    private void init() {
        list_config = (ListView) view.findViewById(R.id.list_config);
        // Created before the request so the handler always has a list to clear.
        listConfig = new ArrayList<Configure>();
        getCarConfig();

    }

    //获取车辆配置信息
    private void getCarConfig(){
        // The dialog is closed by handler case 0, by the non-200 branch or by onFailure.
        ProgressBarUtils.create(getActivity(),"加载中……");
        // Cleared before each request so groups from an earlier load are not shown again.
        configGroups.clear();
        // The arguments are appended without encoding, and a missing one becomes the text null in
        // the URL.
        final String QUERY_URL = PathConfig.NETURL+"&c=app_mall&a=app_car_details_info&id="+id+"&series_id="+series_id+"&model_id="+model_id;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, QUERY_URL, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String s = responseInfo.result;
                    if (s!=null){
                        JSONObject jb = new JSONObject(s);
                        // getString returns a number's string form, so the code passes whether it
                        // arrives as the string 200 or the number 200.
                        if ("200".equals(jb.getString("code").toString())){
                            JSONObject data = jb.getJSONObject("data");
                            Iterator<String> it = data.keys();
                            while(it.hasNext()){
                                String key = it.next();
                                // Each group's value is read as text and then parsed again as an
                                // array of objects.
                                String value = data.getString(key);
                                List<LinkedHashMap<String,String>> car_config = new ArrayList<LinkedHashMap<String, String>>();
                                // A value that is not an array throws here. The catch below then
                                // skips the handler message and reports the failure, and groups
                                // put before the failure stay in the map.
                                JSONArray jsonArray = new JSONArray(value);
                                for (int i=0;i<jsonArray.length();i++){
                                    JSONObject jb1 = jsonArray.getJSONObject(i);
                                    Iterator<String> it1 = jb1.keys();
                                    while (it1.hasNext()){
                                        // A new map is made for each property, so an element with
                                        // properties a and b yields two maps, one for a and then
                                        // one for b.
                                        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                                        String key1 = it1.next();
                                        String value1 = jb1.getString(key1);
                                        map.put("config_key", key1);
                                        map.put("config_value", value1);
                                        car_config.add(map);
                                    }
                                }
                                configGroups.put(key, car_config);
                            }
                            // The message is sent only after every group has been parsed, so the
                            // handler never sees a half-filled map from this path.
                            handler.sendEmptyMessage(0);
                        }else {
                            ProgressBarUtils.cancel();
                            Toast.makeText(getActivity(),"获取数据失败！请重试……",Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reuses the failure path with null arguments, which closes the dialog and
                    // shows the error toast if the fragment is still attached.
                    onFailure(null, null);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ProgressBarUtils.cancel();
                // getActivity() returns null once the fragment is detached, and in that case no
                // toast is made.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),"获取数据失败！请重试……",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Created when the fragment is constructed. A Handler made without a Looper uses the Looper of
     * the thread that creates it, so handleMessage runs on that thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    ProgressBarUtils.cancel();
                    listConfig.clear();
                    // Takes a snapshot of the group keys in insertion order.
                    Object[] key = configGroups.keySet().toArray();
                    for (int j=0;j<key.length;j++){
                        // The branches below overwrite group with its label. A known code
                        // therefore matches only on the first row, and later rows keep the label;
                        // the get call has already run with the code. zonghe is never overwritten,
                        // so every row of that group is skipped. An unknown code stays as the
                        // heading.
                        String group = key[j].toString();
                        List<LinkedHashMap<String, String>> maps = configGroups.get(group);
                        for (int l=0;l<maps.size();l++){
                            // Both values were stored from getString, so neither is null here.
                            String config_key = maps.get(l).get("config_key").toString();
                            String config_value = maps.get(l).get("config_value").toString();
                            if (!group.equalsIgnoreCase("zonghe")){
                                if (group.equalsIgnoreCase("jibenxinxi")){
                                    group = "基本信息";
                                }else if (group.equalsIgnoreCase("cheshen")){
                                    group = "车身";
                                }else if (group.equalsIgnoreCase("fadongji")){
                                    group = "发动机";
                                }else if (group.equalsIgnoreCase("biansuxiang")){
                                    group = "变速箱";
                                }else if (group.equalsIgnoreCase("dipanzhuanxiang")){
                                    group = "底盘转向";
                                }else if (group.equalsIgnoreCase("chelunzhidong")){
                                    group = "车轮制动";
                                }else if (group.equalsIgnoreCase("anquanzhuangbei")){
                                    group = "安全装备";
                                }else if (group.equalsIgnoreCase("caokongpeizhi")){
                                    group = "操控配置";
                                }else if (group.equalsIgnoreCase("waibupeizhi")){
                                    group = "外部配置";
                                }else if (group.equalsIgnoreCase("neibupeizhi")){
                                    group = "内部配置";
                                }else if (group.equalsIgnoreCase("zuoyipeizhi")){
                                    group = "座椅配置";
                                }else if (group.equalsIgnoreCase("duomeitipeizhi")){
                                    group = "多媒体配置";
                                }else if (group.equalsIgnoreCase("dengguangpeizhi")){
                                    group = "灯光配置";
                                }else if (group.equalsIgnoreCase("bolihoushijing")){
                                    group = "玻璃/后视镜";
                                }else if (group.equalsIgnoreCase("kongtiaobingxiang")){
                                    group = "空调/冰箱";
                                }else if (group.equalsIgnoreCase("gaokejipeizhi")){
                                    group = "高科技配置";
                                }
                                listConfig.add(new Configure(group,config_key,config_value));
                            }
                        }
                    }
                    // When no rows are built, for example when only zonghe came back, the list
                    // keeps whatever adapter it already had.
                    if (list_config!=null&&!listConfig.isEmpty()){
                        // A new adapter wraps the rebuilt list on each load.
                        configAdapter = new ConfigAdapter(listConfig,getActivity());
                        list_config.setAdapter(configAdapter);
                        configAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
}
