package com.quarevan.cheshishangcheng.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.fragment.Fragment_dealer;
import com.quarevan.cheshishangcheng.fragment.Fragment_main;
import com.quarevan.cheshishangcheng.fragment.Fragment_search;
import com.quarevan.cheshishangcheng.fragment.Fragment_set;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;

public class MainActivity extends FragmentActivity {

    private RadioGroup rg_tab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rg_tab = (RadioGroup) findViewById(R.id.rg_tab);
        rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_main:
                        showFragment(0);
                        break;
                    case R.id.rb_search:
                        showFragment(1);
                        break;
                    case R.id.rb_dealer:
                        showFragment(2);
                        break;
                    case R.id.rb_set:
                        showFragment(3);
                        break;
                    default:
                        break;
                }
            }
        });
        rg_tab.check(R.id.rb_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 未同意隐私政策和用户协议时弹出提示
        if (!"0".equals(SharedPreferencesUtils.get(this, "isPrivate", "").toString())) {
            startActivity(new Intent(this, PrivateDialogActivity.class));
        }
    }

    //显示第index个页面，其余隐藏
    private void showFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < 4; i++) {
            Fragment fragment = fm.findFragmentByTag("tab" + i);
            if (i == index) {
                if (fragment == null) {
                    ft.add(R.id.main_content, newFragment(i), "tab" + i);
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
        }
        ft.commitNow();
    }

    private Fragment newFragment(int index) {
        switch (index) {
            case 0:
                return new Fragment_main();//首页
            case 1:
                return new Fragment_search();//选车
            case 2:
                return new Fragment_dealer();//商家
            default:
                return new Fragment_set();//我的
        }
    }
}
