/*
 * Shows a prompt after the privacy terms are declined and offers two ways out: reopening the
 * privacy dialog screen or closing the app. Both buttons are wired in onCreate after the layout is
 * set, since findViewById needs the inflated views.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quarevan.cheshishangcheng.R;

/**
 * 不同意隐私政策时的提示页
 */
public class DisagreeActivity extends Activity {

    private Button btn_agree, btn_quit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disagree);
        btn_agree = (Button) findViewById(R.id.btn_agree);
        btn_quit = (Button) findViewById(R.id.btn_quit);
        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新查看提示
                startActivity(new Intent(DisagreeActivity.this, PrivateDialogActivity.class));
                // Finishing here keeps this prompt off the back stack, so backing out of the
                // reopened dialog screen does not land on it again.
                finish();
            }
        });
        btn_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //退出应用
                finishAffinity();
            }
        });
    }
}
