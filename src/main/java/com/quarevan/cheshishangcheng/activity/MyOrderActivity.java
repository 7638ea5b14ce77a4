/*
 * Order list screen with two tabs, unfinished and finished orders, switched through a RadioGroup.
 * It reuses MainActivity.showFragment with its own container, so each tab fragment is added on its
 * first selection and afterwards only hidden or shown.
 */
package com.quarevan.cheshishangcheng.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
    private Fragment[] fragments = {new Fragment_unfinishedorder(), new Fragment_finishedorder()};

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
                // The checked button's position among the group's children indexes the fragments
                // array, so the first button must stand for unfinished orders and the second for
                // finished ones.
                MainActivity.showFragment(getSupportFragmentManager(), R.id.order_content, fragments, group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        // Checking this button after the listener is set shows the unfinished-orders tab as soon
        // as the screen opens.
        rg_order.check(R.id.rb_unfinished);
    }
}
