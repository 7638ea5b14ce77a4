/*
 * Submits a refund request for one order. The order ID and a serializable map of order details
 * arrive as intent extras, and the map fills a summary card with a Glide-loaded image. The user
 * enters the cardholder's name, phone, bank and account number, picks a reason from a fixed list
 * and may add a note. Submission needs every required field plus the agreement checkbox, then
 * posts JSON on a new thread; the handler shows the server's message, closing the screen two
 * seconds after a "200" code and staying open otherwise.
 */
package com.quarevan.cheshishangcheng.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.BtnClickUtils;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.quarevan.cheshishangcheng.utils.ValidateUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 功能描述： 申请退款 界面
 */

public class BackOrderActivity extends FragmentActivity implements View.OnClickListener {

    private TextView exit;
    private ImageView img_title_left;
    private EditText edit_name;//持卡人姓名
    private EditText edit_phone;//持卡人电话
    private EditText edit_bank;//开户银行
    private EditText edit_card;//银行账号

    private ImageView img_car;//车辆展示
    private TextView txt_carname;//车辆名称
    private TextView txt_color;//车辆颜色(外观&内饰)
    private TextView txt_goods_subscription;
    private Spinner spin_reason;//退款原因
    private List<String> list_spin_reason;//退款原因_Spinner的数据List集合.
    private ArrayAdapter<String> reason_adapter;//退款原因_Spinner的Adapter.
    private EditText edit_note;//退款备注
    private CheckBox chb_agree;//阅读并同意 <车市商城退款须知>
    private Button btn_submit;//提交退款申请

    /**
     * Expected to hold the keys thumb, series, model, car_waiguan, car_neishi and total_fee.
     * initView calls toString on each, so a missing key throws while the screen is being built.
     */
    private HashMap<String,Object> map;
    private String id;//订单id

    /**
     * recode and message are written on the worker thread before the handler message is sent, then
     * read by the handler on the main thread.
     */
    private String recode="";
    private String message="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backorder);
        id = getIntent().getStringExtra("id");
        map = (HashMap<String, Object>) getIntent().getSerializableExtra("map");//所有数据
        initView();
    }
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.exit:
            case R.id.img_title_left:
                finish();
                break;
            case R.id.btn_submit://提交退款申请
                // Repeated taps are filtered by BtnClickUtils. The button itself is never
                // disabled, so this check is what keeps a quick second tap from sending a second
                // request.
                if(!BtnClickUtils.isFastDoubleClick()){//-防多fastClick.
                    if(Check()){
                        try {
                            new Thread(getBackOrderData).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    Toast.makeText(this, "请勿重复点击", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void initView() {
        exit = (TextView) findViewById(R.id.exit);
        exit.setOnClickListener(this);
        img_title_left = (ImageView) findViewById(R.id.img_title_left);
        img_title_left.setOnClickListener(this);

        edit_name = (EditText) findViewById(R.id.edit_name);//-持卡人姓名
        edit_phone = (EditText) findViewById(R.id.edit_phone);//持卡人电话
        edit_bank = (EditText) findViewById(R.id.edit_bank);//开户银行
        edit_card = (EditText) findViewById(R.id.edit_card);//银行账号

        img_car = (ImageView) findViewById(R.id.img_car);//--车辆展示
        txt_carname = (TextView) findViewById(R.id.txt_carname);//车辆名称
        txt_color = (TextView) findViewById(R.id.txt_color);//车辆颜色(外观&内饰)
        txt_goods_subscription = (TextView) findViewById(R.id.txt_goods_subscription);//-退款金额

        //-Glide 图片展示.
        int img_width = ScreenUtils.getWidth(this)/3;
        // Sizes the image to a third of the screen width, with a height of 46/225 of the width. On
        // a 1080-pixel-wide screen that is 360 by 220, since 46*1080/225 = 220.8 truncates. The
        // same numbers go to the layout params and to Glide's override, so the loaded bitmap
        // matches the view.
        int img_height = (46*ScreenUtils.getWidth(this))/225;
        ViewGroup.LayoutParams params = img_car.getLayoutParams();
        params.width = ScreenUtils.getWidth(this)/3;
        params.height = (46*ScreenUtils.getWidth(this))/225;
        img_car.setLayoutParams(params);

        // The thumb value is a path appended to the site root; the placeholder shows until the
        // load finishes.
        Glide.with(this).load("http://www.carmall.example"+map.get("thumb").toString())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.default_pic)
                .override(img_width,img_height)
                .into(img_car);
        txt_carname.setText(map.get("series").toString()+" "+map.get("model").toString());
        txt_color.setText("外观:"+map.get("car_waiguan").toString()+" "+"内饰:"+map.get("car_neishi").toString());
        // total_fee is shown as given, followed by the yuan unit.
        txt_goods_subscription.setText("退款金额: "+ map.get("total_fee").toString()+"元");

        //-退款原因
        spin_reason = (Spinner) findViewById(R.id.spin_reason);//退款原因-Spinner.
        String mreason[] = new String[]{"重复下单","选错商品","不想要了","其他原因"};
        // Arrays.asList gives a fixed-size list backed by the array; the adapter only reads it.
        list_spin_reason = Arrays.asList(mreason);
        reason_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_text_black, list_spin_reason);
        reason_adapter.setDropDownViewResource(R.layout.listitem_city);
        spin_reason.setAdapter(reason_adapter);
        spin_reason.setClickable(true);
        spin_reason.setSelection(0, true);//-初始选中"重复下单"
        // The listener is empty. The chosen reason is read at submit time through getSelectedItem,
        // so the label text itself is sent as tui_reason.
        spin_reason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        edit_note = (EditText) findViewById(R.id.edit_note);//退款备注


         /**
         * -SpannableStringBuilder,实现chb_agree 部分文字加黑.
         */
        chb_agree = (CheckBox) findViewById(R.id.chb_agree);//阅读并同意 <车市商城退款须知>
        String str = chb_agree.getText().toString();
        SpannableStringBuilder sp = new SpannableStringBuilder(str);
        // Splits the checkbox text at the first "《": the part before it is black, and the part
        // from it to the end is orange and clickable. The layout text must contain "《", because
        // indexOf would return -1 and setSpan rejects a negative position.
        sp.setSpan(new ForegroundColorSpan(Color.BLACK), 0, str.indexOf("《"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the linked part opens the refund notice in WebViewActivity with an empty
                // img_url extra.
                Intent intent = new Intent(BackOrderActivity.this,WebViewActivity.class);
                intent.putExtra("url","http://mall.carmall.example/personal_member.php?a=notice");//车市商城退款须知.
                intent.putExtra("img_url","");
                startActivity(intent);
            }
        }, str.indexOf("《"), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#EA9513")), str.indexOf("《"), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        chb_agree.setText(sp);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        chb_agree.setMovementMethod(LinkMovementMethod.getInstance());
        btn_submit = (Button) findViewById(R.id.btn_submit);//提交申请
        btn_submit.setOnClickListener(this);
    }


    /**
     * 检测输入是否合法
     */
    private boolean Check() {
        // Fields are checked in screen order, and only the first failure's toast is shown; the
        // note is optional. The agreement box is checked last, so its prompt appears only once all
        // text fields pass.
        String name = edit_name.getText().toString().trim();//持卡人姓名
        String phone = edit_phone.getText().toString().trim();//持卡人电话
        String bank = edit_bank.getText().toString().trim();//开户银行
        String card = edit_card.getText().toString().trim();//银行账号
        if (ValidateUtils.isEmpty(name)) {
            Toast.makeText(this, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ValidateUtils.isEmpty(phone)) {
            Toast.makeText(this, "持卡人电话不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!ValidateUtils.isPhone(phone)) {
            Toast.makeText(this, "持卡人电话格式不对", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ValidateUtils.isEmpty(bank)) {
            Toast.makeText(this, "开户银行不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ValidateUtils.isEmpty(card)) {
            Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(!chb_agree.isChecked()){
            Toast.makeText(BackOrderActivity.this, "请阅读并同意《车市商城退款须知》", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    /**
     * 提交退款申请接口
     */
    Runnable getBackOrderData=new Runnable(){

        @Override
        public void run(){
            HttpPost httpRequest=new HttpPost("http://www.carmall.example/?m=app&c=app_mall_dingdan&a=app_dingdan_tui");
            JSONObject object=new JSONObject();
            try{
                object.put("ddid",id);//订单ID.
                object.put("name",edit_name.getText().toString());
                object.put("tel",edit_phone.getText().toString());
                object.put("open_bank",edit_bank.getText().toString());
                object.put("bank_number",edit_card.getText().toString());
                // Values are read from the views on this worker thread and are not trimmed.
                object.put("tui_reason",spin_reason.getSelectedItem().toString());
                object.put("tui_content",edit_note.getText().toString());
                StringEntity entity=new StringEntity(object.toString(),"UTF-8");
                httpRequest.setEntity(entity);//设置传递内容编码方式.
                HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);

                /**--------------code 为 200 表示提交成功--------------*/
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObject = new JSONObject(strResult);
                recode = jsonObject.getString("code");
                message = jsonObject.getString("message");
                // A code string of "200" means success and leads to message 1. Anything else shows
                // the server's message via message 2 and leaves the form open for another try.
                if(recode.equals("200")){
                    handler.sendEmptyMessage(1);
                }else{
                    handler.sendEmptyMessage(2);
                }

            }catch (Exception e){
                e.printStackTrace();
                // Replaces the shared message with a generic retry prompt before reporting
                // failure.
                message = "提交失败,请重试";
                handler.sendEmptyMessage(2);
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(BackOrderActivity.this, message, Toast.LENGTH_SHORT).show();
                    // Finishing is delayed two seconds so the success toast is seen while the
                    // screen is still up.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                    break;
                case 2:
                    Toast.makeText(BackOrderActivity.this, message, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
