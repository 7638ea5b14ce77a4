/*
 * Profile screen listing real name, nickname, email, address and phone; the nickname and phone are
 * filled from stored preferences at start. Tapping a row opens ChangeInfoActivity with a label and
 * the row's current text, and the edited text comes back through onActivityResult, where the
 * result code picks which row to update. Of the returned edits, only the nickname is written to
 * preferences here.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;

import java.lang.reflect.InvocationTargetException;

/**
 * 我的资料
 */
public class MineActivity extends Activity implements View.OnClickListener {

    private TextView txt_title_left;
    private RelativeLayout relayout_realname, relayout_nickname, relayout_email, relayout_address, relayout_phone;
    private TextView txt_realname, txt_nickname, txt_email, txt_address, txt_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        txt_title_left = (TextView) findViewById(R.id.txt_title_left);
        relayout_realname = (RelativeLayout) findViewById(R.id.relayout_realname);
        relayout_nickname = (RelativeLayout) findViewById(R.id.relayout_nickname);
        relayout_email = (RelativeLayout) findViewById(R.id.relayout_email);
        relayout_address = (RelativeLayout) findViewById(R.id.relayout_address);
        relayout_phone = (RelativeLayout) findViewById(R.id.relayout_phone);
        txt_realname = (TextView) findViewById(R.id.txt_realname);
        txt_nickname = (TextView) findViewById(R.id.txt_nickname);
        txt_email = (TextView) findViewById(R.id.txt_email);
        txt_address = (TextView) findViewById(R.id.txt_address);
        txt_phone = (TextView) findViewById(R.id.txt_phone);
        // One listener, this activity, serves the back text and all five rows; onClick tells them
        // apart by view id.
        txt_title_left.setOnClickListener(this);
        relayout_realname.setOnClickListener(this);
        relayout_nickname.setOnClickListener(this);
        relayout_email.setOnClickListener(this);
        relayout_address.setOnClickListener(this);
        relayout_phone.setOnClickListener(this);
        // 登录时保存的昵称和手机号
        txt_nickname.setText(SharedPreferencesUtils.get(this, "nickname", "").toString());
        txt_phone.setText(SharedPreferencesUtils.get(this, "phone", "").toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_title_left:
                finish();
                break;
            case R.id.relayout_realname:
                changeInfo("真实姓名:", txt_realname);
                break;
            case R.id.relayout_nickname:
                changeInfo("用户昵称:", txt_nickname);
                break;
            case R.id.relayout_email:
                changeInfo("用户邮箱:", txt_email);
                break;
            case R.id.relayout_address:
                changeInfo("用户地址:", txt_address);
                break;
            case R.id.relayout_phone:
                changeInfo("手机绑定:", txt_phone);
                break;
            default:
                break;
        }
    }

    //进入修改页面
    private void changeInfo(String key, TextView txt) {
        // The label goes out as the "key" extra and the row's current text as "value", so the edit
        // screen can start from it; request code 0 is the same for every row, so the row is told
        // apart only by the result code that comes back.
        Intent intent = new Intent(this, ChangeInfoActivity.class);
        intent.putExtra("key", key);
        intent.putExtra("value", txt.getText().toString());
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no returned Intent there is no text to show, so every row stays unchanged.
        if (data == null) {
            return;
        }
        String changeInfo = data.getStringExtra("changeInfo");
        // The result code, not the request code, selects the row: 1000 real name, 1001 nickname,
        // 1002 email, 1003 address, 1004 phone; any other code changes nothing.
        switch (resultCode) {
            case 1000:
                txt_realname.setText(changeInfo);
                break;
            case 1001:
                txt_nickname.setText(changeInfo);
                // The old nickname is removed before the new one is put; put declares reflection
                // exceptions, which are only printed, so a failed save still leaves the new text
                // on screen.
                try {
                    // 我的页面显示的昵称
                    SharedPreferencesUtils.remove(this, "nickname");
                    SharedPreferencesUtils.put(this, "nickname", changeInfo);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            case 1002:
                txt_email.setText(changeInfo);
                break;
            case 1003:
                txt_address.setText(changeInfo);
                break;
            case 1004:
                txt_phone.setText(changeInfo);
                break;
            default:
                break;
        }
    }
}
