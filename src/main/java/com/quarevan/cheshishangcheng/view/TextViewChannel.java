/*
 * Builds one brand cell by inflating a logo-and-name layout. Glide loads the logo URL, caches the
 * source image on disk and shows a default picture meanwhile. The cell width is set to a quarter
 * of the screen.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;

/**
 * 生成首页热门品牌的格子：品牌图标 + 品牌名，一行四个
 */
public class TextViewChannel {

    public static View createHotView(Context context, String logoUrl, String name) {
        View view = LayoutInflater.from(context).inflate(R.layout.textviewchannel_hot, null);
        ImageView img_logo = (ImageView) view.findViewById(R.id.textviewchannel_logo);
        TextView txt_name = (TextView) view.findViewById(R.id.textviewchannel_name);
        txt_name.setText(name);
        Glide.with(context).load(logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.default_pic)
                .into(img_logo);
        // Width is screen width / 4, e.g. 270px on a 1080px-wide screen. Height wraps the content.
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(
                ScreenUtils.getWidth(context) / 4, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
