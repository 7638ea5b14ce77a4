/*
 * Shows an about screen whose only live content is the app's version name, read from the package
 * manager while the views are bound in onCreate; the title-bar exit text and the left image both
 * close the screen.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.R;

/**
 * 功能描述： "关于我们" 界面
 */

public class AboutUsActivity extends Activity implements View.OnClickListener{

    private TextView exit;
    private ImageView img_title_left;
    private TextView txt_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        initView();
    }
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Both back controls fall through to the same finish call, so either one ends the
            // activity.
            case R.id.exit:
            case R.id.img_title_left:
                finish();
                break;
        }
    }

    private void initView() {
        exit = (TextView) findViewById(R.id.exit);
        exit.setOnClickListener(this);
        img_title_left = (ImageView) findViewById(R.id.img_title_left);
        img_title_left.setOnClickListener(this);

        txt_version = (TextView) findViewById(R.id.txt_version);
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            // Looks up this app's own package with no extra flags; for version name "2.1" the
            // label reads "V2.1 for Android". If the lookup throws, the label keeps its layout
            // text.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            txt_version.setText("V"+versionName+" for Android");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
