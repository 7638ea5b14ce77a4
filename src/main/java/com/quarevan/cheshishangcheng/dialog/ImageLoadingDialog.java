/*
 * Indeterminate progress dialog with a fixed loading message that the user can cancel with back.
 */
package com.quarevan.cheshishangcheng.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 图片加载中的对话框
 */
public class ImageLoadingDialog extends ProgressDialog {

	public ImageLoadingDialog(Context context) {
		super(context);
		setMessage("图片加载中...");
		setIndeterminate(true);
		setCancelable(true);
	}
}
