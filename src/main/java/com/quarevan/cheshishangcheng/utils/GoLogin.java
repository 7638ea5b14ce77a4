/*
 * Shows a confirm dialog asking the user to log in and opens LoginActivity when they confirm. The
 * context given to the constructor is used both to build the dialog and to start the login screen.
 */
package com.quarevan.cheshishangcheng.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.LoginActivity;

/**
 * 未登录时提示去登录
 */
public class GoLogin {

	private Context context;

	public GoLogin(Context context) {
		this.context = context;
	}

	/**
	 * 弹出是否去登录的对话框，确定后打开登录页面
	 */
	public void showEnterDialog() {
		LinearLayout inflate = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.isquit, null);
		final Dialog dialog = new AlertDialog.Builder(context).create();
		// show() comes before setContentView because an AlertDialog sets up its window content
		// when first shown, which would replace a view set earlier.
		dialog.show();
		dialog.setContentView(inflate);
		// 设置文字
		TextView txt_title = (TextView) inflate.findViewById(R.id.txt_title);
		txt_title.setText("您还没有登录，是否去登录?");
		// 确定的按钮
		Button btn_confirm = (Button) inflate.findViewById(R.id.btn_confirm);
		// 取消的按钮
		Button btn_cancel = (Button) inflate.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the login screen opens, so returning from login
				// does not show it again.
				dialog.dismiss();
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			}
		});
	}
}
