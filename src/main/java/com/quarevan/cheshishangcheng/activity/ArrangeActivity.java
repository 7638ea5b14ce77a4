/*
 * Collects a sign-up for a car listing. The listing, series and model IDs and the display name
 * arrive as intent extras; the user picks a province and city and enters a name, phone and extra
 * requests; a background thread then posts them as JSON. Province and city data come from a
 * bundled JSON asset parsed on the main thread, and name-to-ID maps turn spinner labels back into
 * IDs. The handler is the bridge back to the UI: message 0 fills the province spinner, 1 fills the
 * city spinner, and 2 reports success and closes the screen two seconds later.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.phone.mrpc.core.NetworkUtils;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.ValidateUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述： 报名 界面
 */

public class ArrangeActivity extends Activity implements View.OnClickListener{

    private TextView exit;
    private ImageView img_title_left;
    private TextView txt1_intentional_vehicle;//意向车型
    private Spinner spin_region_province;//省份-Spinner.
    private Spinner spin_region_city;//城市-Spinner.
    private EditText edit_name;//补充信息-用户姓名
    private EditText edit_phone;//补充信息-联系电话
    private EditText edit_other;//补充信息-其他要求
    private Button btn_submit;

    /**
     * These four extras are read once in onCreate and sent unchanged. A missing extra is null, and
     * JSONObject.put with a null value removes the key, so that field is left out of the request.
     */
    private String id;//商品ID
    private String series_id;//车系ID
    private String model_id;//车型ID
    private String intentional_vehicle;//车型名称

    private String address;//省市数据
    /**
     * Hold the IDs currently chosen; the spinner listeners overwrite them, and the worker thread
     * reads them when building the request.
     */
    private String p_id;//省ID
    private String c_id;//市ID
    private List<String> list_spin_province;//-省 Spinner的数据List集合
    private List<String> list_spin_city;//-市 Spinner的数据List集合
    private ArrayAdapter<String> pc_adapter;//-省市 Spinner的Adapter.

    /**
     * Keyed by display name and valued by ID, because the spinners only hand back the selected
     * label; two entries with the same name would keep only the last ID put.
     */
    HashMap<String,String> province_map=new HashMap<String,String>();//-用于保存省ID-省名字的对应关系.
    HashMap<String,String> city_map=new HashMap<String,String>();//-用于保存市ID-市名字的对应关系.

    /**
     * Written by the worker thread just before message 2 is sent, then read by the handler on the
     * main thread.
     */
    private String message;//-后台返回的提示信息.


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrange);
        id = getIntent().getStringExtra("id");
        series_id = getIntent().getStringExtra("series_id");
        model_id = getIntent().getStringExtra("model_id");
        intentional_vehicle = getIntent().getStringExtra("intentional_vehicle");
        initView();
    }
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.exit:
            case R.id.img_title_left:
                finish();
                break;
            case R.id.btn_submit://提交
                // Validation runs first. Only when it passes and a network is reachable is the
                // button greyed and made unclickable, so a second tap cannot start a second
                // request while one is running; the failure paths restore it.
                if(Check()){
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        btn_submit.setClickable(false);
                        btn_submit.setBackgroundColor(Color.LTGRAY);
                        try {
                            // The request has to run off the main thread. This catch only covers
                            // starting the thread; errors inside run are handled there.
                            new Thread(getArrangeData).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this, "当前网络不可用,请检查网络设置", Toast.LENGTH_SHORT).show();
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

        txt1_intentional_vehicle = (TextView) findViewById(R.id.txt1_intentional_vehicle);//-意向车型
        txt1_intentional_vehicle.setText(intentional_vehicle);

        //-省市Spinner.
        spin_region_province = (Spinner) findViewById(R.id.spin_region_province);
        spin_region_city = (Spinner) findViewById(R.id.spin_region_city);

        list_spin_province = new ArrayList<String>();//-初始化。
        list_spin_city = new ArrayList<String>();

        // Initial IDs, used until a selection event replaces them.
        p_id="7";//默认省ID.
        c_id="54";//默认市ID.
        // Parsing happens now, but the province adapter is only set when the handler processes
        // message 0 after onCreate returns, so the listeners below are already attached by then.
        setProvinceSpin();

        spin_region_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a province clears the city labels and rebuilds them through getCity,
                // which in turn reloads the city spinner via message 1.
                list_spin_city.clear();//-每次点击一级,先清空二级.
                String province_name = spin_region_province.getSelectedItem().toString();//-省名字
                p_id = province_map.get(province_name);
                getCity(p_id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spin_region_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The city label is turned back into its ID, which the request will send as c_id.
                String city_name = spin_region_city.getSelectedItem().toString();
                c_id = city_map.get(city_name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        edit_name = (EditText) findViewById(R.id.edit_name);//补充信息-用户姓名
        edit_phone = (EditText) findViewById(R.id.edit_phone);//补充信息-联系电话
        edit_other = (EditText) findViewById(R.id.edit_other);//补充信息-其他要求
        btn_submit = (Button) findViewById(R.id.btn_submit);//-提交.
        btn_submit.setOnClickListener(this);
    }

    Handler handler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case 0://-set province to Spinner.
                    // Builds a fresh adapter over the shared province list. The city case below
                    // reuses the same field for its own adapter, so pc_adapter only refers to the
                    // most recent one.
                    pc_adapter=new ArrayAdapter<String>(ArrangeActivity.this,R.layout.spinner_item_text_black,list_spin_province);
                    pc_adapter.setDropDownViewResource(R.layout.listitem_city);
                    spin_region_province.setAdapter(pc_adapter);
                    spin_region_province.setClickable(true);
                    // Because the listener is already registered, this selection fires
                    // onItemSelected, which sets p_id from the seventh entry and loads that
                    // province's cities.
                    spin_region_province.setSelection(6, true);//-默认选中第7个省份.
                    break;

                case 1://-set city to Spinner.
                    pc_adapter=new ArrayAdapter<String>(ArrangeActivity.this,R.layout.spinner_item_text_black,list_spin_city);
                    pc_adapter.setDropDownViewResource(R.layout.listitem_city);
                    spin_region_city.setAdapter(pc_adapter);
                    spin_region_city.setClickable(true);
                    // Picks the first city, which fires the city listener and updates c_id.
                    spin_region_city.setSelection(0,true);//-默认选中第一个城市.
                    break;

                case 2: //-提交结果
                    Toast.makeText(ArrangeActivity.this,message,Toast.LENGTH_SHORT).show();
                    // The toast is shown first and the screen closes two seconds later so the
                    // message can be read; the submit button stays disabled meanwhile.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                    break;
            }
        }
    };

    /**
     * -工具类,用于读取Assets文件下的文件.
     * @param fileName
     * @return
     */
    public  String getFromAssets(String fileName){
        // Stays empty if opening or reading fails, so callers get "" rather than an exception.
        String result = "";
        try {
            InputStream in = getResources().getAssets().open(fileName);
            //获取文件的字节数
            int lenght = in.available();
            //创建byte数组
            byte[] buffer = new byte[lenght];
            //将文件中的数据读到byte数组中
            in.read(buffer);
            in.close();
            result = EncodingUtils.getString(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * jsAddress.json,解析.保存省名字和ID的对应HashMap,以及保存全部省份List<String>
     * set province to Spinner.
     */
    private void setProvinceSpin() {
        // The raw text is kept in address so getCity can reparse it on each province selection. If
        // the asset cannot be read, the string is empty, JSONArray throws, the catch swallows it,
        // and no message 0 is sent, so the province spinner gets no data.
        address = getFromAssets("jsAddress.json");
        try {
            JSONArray array = new JSONArray(address);
            // Each element is a province object with "id", "name" and "cityList". The order in the
            // asset is the order in the spinner, so the default selection at index 6 refers to the
            // seventh entry.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String p_id = jsonObject.getString("id");
                String p_name = jsonObject.getString("name");
                list_spin_province.add(p_name);//-保存省份名字List.
                province_map.put(p_name,p_id);//-保存省份和id.
            }
            handler.sendEmptyMessage(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * jsAddress.json,解析.
     * get city to Spinner from JSONObject.
     */
    private void getCity(String p){
        // Walks every province and fetches cityList for each one, so an element missing that field
        // aborts the whole parse with a JSONException.
        try{
            JSONArray array = new JSONArray(address);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String p_id = jsonObject.getString("id");
                JSONArray cityList = jsonObject.getJSONArray("cityList");
                // Only the matching province adds cities. For example, with p "7" the cities of
                // the element whose id is "7" are appended in asset order.
                if(p.equals(p_id)){//判断省-p是否相等,是则以此获取字段"cityList"中的城市.
                    for (int j = 0; j < cityList.length(); j++) {
                        JSONObject jsonObject1 = cityList.getJSONObject(j);
                        String c_id = jsonObject1.getString("id");
                        String c_name = jsonObject1.getString("name");
                        list_spin_city.add(c_name);//-保存城市名字List.
                        city_map.put(c_name,c_id);//-保存城市和id.
                    }
                }
            }
            // Sent even when no province matched, which gives the city spinner an empty adapter.
            handler.sendEmptyMessage(1);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 检测输入是否合法
     */
    private boolean Check() {
        // Only name and phone are required; other is trimmed but not checked. Each failing rule
        // shows its own toast and returns false at the first failure.
        String name = edit_name.getText().toString().trim();
        String phone = edit_phone.getText().toString().trim();
        String other = edit_other.getText().toString().trim();

        if (ValidateUtils.isEmpty(name)) {
            Toast.makeText(this, "您的姓名不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (ValidateUtils.isEmpty(phone)) {
            Toast.makeText(this, "联系电话不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!ValidateUtils.isPhone(phone)) {
            Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 提交失败：提示并恢复提交按钮
     */
    private void submitFailed() {
        // Posted to the UI thread because it is called from the worker; it re-enables the button
        // and restores its orange color.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ArrangeActivity.this,"提交失败,请重试",Toast.LENGTH_SHORT).show();
                btn_submit.setClickable(true);
                btn_submit.setBackgroundColor(Color.parseColor("#EA9513"));
            }
        });
    }

    /**
     * 报名接口
     */
    Runnable getArrangeData=new Runnable(){

        @Override
        public void run(){
            // The body is a JSON object sent as a UTF-8 string entity. The result is judged by
            // both the HTTP status and the "code" field in the response JSON.
            HttpPost httpRequest=new HttpPost("http://www.carmall.example/?m=app&c=app_mall&a=app_mall_baoming");
            JSONObject object=new JSONObject();
            try{
                object.put("id",id);//-商品ID.
                // Field values are read from the views on this worker thread and are not trimmed,
                // unlike the copies checked in Check.
                object.put("name",edit_name.getText().toString());
                object.put("tel",edit_phone.getText().toString());
                object.put("s_id",series_id);//-车系ID.
                object.put("m_id",model_id);//-车型ID
                object.put("p_id",p_id);//-省
                object.put("c_id",c_id);//-市
                object.put("from","3");//-报名来源
                object.put("content",edit_other.getText().toString());//-其他要求
                StringEntity entity=new StringEntity(object.toString(),"UTF-8");
                httpRequest.setEntity(entity);//设置传递内容编码方式.
                HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);

                if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                    String strResult= EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jsonObject=new JSONObject(strResult);
                    // Success needs HTTP 200 and a "code" string of "200"; the server's message
                    // then reaches the handler through the shared field.
                    if(jsonObject.getString("code").equals("200")){
                        message = jsonObject.getString("message");
                        handler.sendEmptyMessage(2);
                    }else{
                        // Any other code shows the server's own message and unlocks the button for
                        // another try.
                        final String errorMessage = jsonObject.getString("message");
                        //-界面操作需在主线程执行.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ArrangeActivity.this,errorMessage,Toast.LENGTH_SHORT).show();
                                btn_submit.setClickable(true);
                                btn_submit.setBackgroundColor(Color.parseColor("#EA9513"));
                            }
                        });
                    }
                }else{
                    // Non-200 HTTP statuses and any exception below share the same generic failure
                    // path.
                    System.out.println("Error Response: "+httpResponse.getStatusLine().toString());
                    submitFailed();
                }
            }catch (Exception e){
                e.printStackTrace();
                submitFailed();
            }
        }
    };
}
