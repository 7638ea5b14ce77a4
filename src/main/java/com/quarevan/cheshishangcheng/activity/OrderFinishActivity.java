/*
 * Shows the result of a paid deposit: order number, amount, car image, name and colour, all read
 * from intent extras in onCreate before initView fills the views. The finish button returns to
 * MainActivity, and the other button opens BuyAptitudeActivity for the order's ddid with request
 * code 1000. When that screen reports success, the note and the button are hidden.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.application.MyApplication;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;

public class OrderFinishActivity extends Activity implements View.OnClickListener {
    private String status;
    private String fee;
    private String out_trade_no;
    private String thumb;
    private String carname;
    private String color;
    private String ddid;
    private TextView txt_order_code;
    private TextView txt_result;
    private TextView txt_fee;
    private ImageView img_car;
    private TextView txt_carname;
    private TextView txt_color;
    private Button btn_finish;
    private Button btn_load_aptitude;
    /**
     * One Intent field is reused by both buttons; each click replaces it before starting its
     * activity.
     */
    private Intent intent;
    private TextView txt_note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderfinish);
        status = getIntent().getStringExtra("status");
        fee = getIntent().getStringExtra("fee");
        out_trade_no = getIntent().getStringExtra("out_trade_no");
        thumb = getIntent().getStringExtra("thumb");
        carname = getIntent().getStringExtra("carname");
        color = getIntent().getStringExtra("color");
        ddid = getIntent().getStringExtra("ddid");
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_finish:
                intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and closes the screens above
                // it, and finish() then ends this screen too.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_load_aptitude:
                intent = new Intent(this, BuyAptitudeActivity.class);
                intent.putExtra("id", ddid);
                // Request code 1000 must match the check in onActivityResult, or the
                // hide-on-success step never runs.
                startActivityForResult(intent, 1000);
                break;
        }
    }

    private void initView() {
        txt_order_code = findViewById(R.id.txt_order_code);
        txt_result = findViewById(R.id.txt_result);
        txt_fee = findViewById(R.id.txt_fee);
        img_car = findViewById(R.id.img_car);
        txt_carname = findViewById(R.id.txt_carname);
        txt_color = findViewById(R.id.txt_color);
        txt_note = findViewById(R.id.txt_note);
        btn_finish = findViewById(R.id.btn_finish);
        btn_load_aptitude = findViewById(R.id.btn_load_aptitude);
        btn_finish.setOnClickListener(this);
        btn_load_aptitude.setOnClickListener(this);
        // Only the exact value "success" sets the result text; any other status keeps the layout's
        // default. status must be non-null because equals is called on it.
        if (status.equals("success")) {
            txt_result.setText("支付成功");
        }
        txt_fee.setText(fee);
        txt_order_code.setText("订单编号:" + out_trade_no);
        int screenWidth = ScreenUtils.getWidth(MyApplication.context);
        int thumbWidth, thumbHeight;
        ViewGroup.LayoutParams layoutParams = img_car.getLayoutParams();
        thumbWidth = layoutParams.width = screenWidth / 3;
        // Same sizing as on the order screen: a third of the screen width wide and width * 46 /
        // 225 high, for example 360 by 220 on a 1080 px screen.
        thumbHeight = layoutParams.height = screenWidth * 46 / 225;
        img_car.setLayoutParams(layoutParams);
        Glide.with(this).load(thumb).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_pic).override(thumbWidth, thumbHeight).into(img_car);
        txt_carname.setText(carname);
        txt_color.setText(color);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent, which can come when the user backs out, is ignored, and so is any
        // backInfo other than "success".
        if (requestCode == 1000 && data != null) {
            String backInfo = data.getStringExtra("backInfo");
            if ("success".equals(backInfo)) {
                txt_note.setVisibility(View.GONE);
                btn_load_aptitude.setVisibility(View.GONE);
            }
        }
    }
}
