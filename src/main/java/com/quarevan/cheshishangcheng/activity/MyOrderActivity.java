package com.quarevan.cheshishangcheng.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.fragment.Fragment_finishedorder;
import com.quarevan.cheshishangcheng.fragment.Fragment_unfinishedorder;

/**
 * 我的订单
 */
public class MyOrderActivity extends FragmentActivity {

    private TextView txt_title_left;
    private RadioGroup rg_order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorder);
        txt_title_left = (TextView) findViewById(R.id.txt_title_left);
        txt_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rg_order = (RadioGroup) findViewById(R.id.rg_order);
        rg_order.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showFragment(checkedId == R.id.rb_unfinished ? 0 : 1);
            }
        });
        rg_order.check(R.id.rb_unfinished);
    }

    //显示第index个页面，其余隐藏
    private void showFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < 2; i++) {
            Fragment fragment = fm.findFragmentByTag("order" + i);
            if (i == index) {
                if (fragment == null) {
                    ft.add(R.id.order_content, i == 0 ? new Fragment_unfinishedorder() : new Fragment_finishedorder(), "order" + i);
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
        }
        ft.commitNow();
    }
}
