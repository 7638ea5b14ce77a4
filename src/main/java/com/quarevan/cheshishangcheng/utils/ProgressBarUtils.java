/*
 * Holds one static progress dialog that every caller shares. Each create variant builds and shows
 * a new dialog only when none is held or the held one is no longer showing, so nested calls do not
 * stack dialogs and a later call's message is ignored while one is visible. cancel dismisses the
 * dialog only when isExist reports it showing. Exceptions from dialog calls are printed and
 * swallowed.
 */
package com.quarevan.cheshishangcheng.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.quarevan.cheshishangcheng.R;

/**
 * 加载中的进度条对话框类
 */
public  class ProgressBarUtils {
	
	/**
	 * Shared by all callers; it may hold a dialog that has already been dismissed until isExist
	 * sets it to null.
	 */
	public static ProgressDialog prodialog;
	
	/**
	 * 创建加载对话框
     * @param context
     * @param message 加载提示信息
     */
	public static void create(Context context, String message) {
		try {
			if(prodialog == null||prodialog.isShowing() == false){
				prodialog = new ProgressDialog(context);
				prodialog.setMessage(message);
		        prodialog.setIndeterminate(true);
		        prodialog.setProgressStyle(R.drawable.progress_small);
		        prodialog.setCancelable(false);	
				prodialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
    * 创建加载对话框
    * @param context
    * @param cancel 是否可以取消
    */
	public static void create(Context context,String message,Boolean cancel) {
		try {
			// A null Boolean is treated as not cancelable, which avoids an unboxing error in
			// setCancelable.
			cancel = cancel == null?false:cancel;
			if(prodialog == null||prodialog.isShowing()==false){
				prodialog = new ProgressDialog(context);
				prodialog.setMessage(message);
		        prodialog.setIndeterminate(true);
		        prodialog.setProgressStyle(R.drawable.progress_small);
		        prodialog.setCancelable(cancel);	
				prodialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 创建加载对话框
     * @param context
     * @param title 対话框的标题
     * @param message 加载提示信息
     */
	public static void create(Context context, String title, String message) {
		try {
			if(prodialog == null||prodialog.isShowing()==false){
				prodialog = new ProgressDialog(context);
				prodialog.setTitle(title);
				prodialog.setMessage(message);
		        prodialog.setIndeterminate(true);
				prodialog.setProgressStyle(R.drawable.progress_small);
		        prodialog.setCancelable(false);	
				prodialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 销毁加载对话框
	 */
	public static void cancel(){
		try {
			if(isExist()){prodialog.dismiss();}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载对话框是否存在
	 * @return isExist 存在true 不存在false
	 */
	 public static Boolean isExist(){
		 boolean isExist = false;
		 try {
			 // A dialog that is held but no longer showing, for example one the user cancelled, is
			 // dropped here so the next create builds a fresh one.
			 if(prodialog!=null && prodialog.isShowing()){
				 isExist = true;
			 }else if(prodialog!=null && prodialog.isShowing()==false){
				 prodialog = null;
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return isExist;
	 }
}
