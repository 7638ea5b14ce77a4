/*
 * Process-wide holder set up in onCreate: a static application Context, the singleton instance,
 * and the download URL of a newer package. Both statics stay null until onCreate has run. It also
 * gives Glide its own view tag id.
 */
package com.quarevan.cheshishangcheng.application;

import android.app.Application;
import android.content.Context;

import com.bumptech.glide.request.target.ViewTarget;
import com.quarevan.cheshishangcheng.R;

public class MyApplication extends Application {

    public static Context context;
    private static MyApplication instance;
    private String apkurl;//新版本安装包地址

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        instance = this;
        try {
            // Glide 的 ImageView 上还会调用 setTag，所以 Glide 改用自己的 tag id
            ViewTarget.setTagId(R.id.glide_tag);
        } catch (IllegalArgumentException e) {
            // 已设置过（同一进程内再次创建 Application 时）
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public void setApkurl(String apkurl) {
        this.apkurl = apkurl;
    }

    public String getApkurl() {
        return apkurl;
    }
}
