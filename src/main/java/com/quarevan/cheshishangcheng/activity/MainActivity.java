/*
 * Hosts the four bottom tabs of the main screen and, on each resume, opens the privacy dialog
 * screen until the stored isPrivate value equals "0". A tab change in the RadioGroup turns the
 * checked button into its position among the group's children and passes that to showFragment,
 * which the order screen also reuses. On start it checks the first tab, which fires the listener
 * and shows the first fragment, and asks for the phone-call permission if it is not granted yet.
 */
package com.quarevan.cheshishangcheng.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.widget.RadioGroup;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.fragment.Fragment_dealer;
import com.quarevan.cheshishangcheng.fragment.Fragment_main;
import com.quarevan.cheshishangcheng.fragment.Fragment_search;
import com.quarevan.cheshishangcheng.fragment.Fragment_set;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;

public class MainActivity extends FragmentActivity {

    private RadioGroup rg_tab;
    //首页、选车、商家、我的
    private Fragment[] fragments = {new Fragment_main(), new Fragment_search(), new Fragment_dealer(), new Fragment_set()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rg_tab = (RadioGroup) findViewById(R.id.rg_tab);
        rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The index is the button's position among the RadioGroup's children, so the
                // button order in the layout must match the fragments array; for example, checking
                // the third button shows fragments[2].
                showFragment(getSupportFragmentManager(), R.id.main_content, fragments, group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        // Checking the first button fires the listener set just above, so the first tab is added
        // and shown at launch; this call must come after the listener is set.
        rg_tab.check(R.id.rb_main);
        // 拨打客服、商家电话需要拨号权限，启动时申请
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 未同意隐私政策和用户协议时弹出提示
        if (!"0".equals(SharedPreferencesUtils.get(this, "isPrivate", "").toString())) {
            startActivity(new Intent(this, PrivateDialogActivity.class));
        }
    }

    //显示第index个页面，其余隐藏；页面第一次显示时才加入
    static void showFragment(FragmentManager fm, int containerId, Fragment[] fragments, int index) {
        // Fragments are found by the tag "tab"+i rather than taken from the array, so a tab added
        // earlier is shown or hidden again instead of being added twice; only the selected tab is
        // added, and only on its first showing.
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            Fragment fragment = fm.findFragmentByTag("tab" + i);
            if (i == index) {
                if (fragment == null) {
                    ft.add(containerId, fragments[i], "tab" + i);
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
        }
        // commitNow applies the changes at once, so the next tab switch already finds the tag that
        // was just added.
        ft.commitNow();
    }
}
