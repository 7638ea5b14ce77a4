/*
 * Shows a car's purchase notes and up to three poster images, all read from the fragment
 * arguments. onCreateView registers the inflated view with CustomPager at position 0, so
 * setViewPager must be called first. initView then sets the text and starts the Glide loads. A
 * poster whose URL is null or empty is hidden instead of loaded.
 */
package com.quarevan.cheshishangcheng.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.quarevan.cheshishangcheng.view.CustomPager;

public class Fragment_description extends Fragment {
    private View view;
    private String buy_notes,poster1,poster2,poster3;
    private TextView txt_buy_notes;
    private CustomPager vp;//自定义包含多个View的ViewPage
    private ImageView img_poster1,img_poster2,img_poster3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    // 获取viewpager
    public void setViewPager(CustomPager vp) {
        this.vp = vp;
    }

    // 生成视图对象
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_description, null);
        // Always position 0. Fragment_configuration moves to position 1 only when buy_notes is
        // non-empty, which is when this page has notes to show.
        vp.setObjectForPosition(view, 0);
        buy_notes = this.getArguments().getString("buy_notes");
        poster1 = this.getArguments().getString("poster1");
        poster2 = this.getArguments().getString("poster2");
        poster3 = this.getArguments().getString("poster3");
        initView();
        return view;
    }

    private void initView() {
        txt_buy_notes = (TextView) view.findViewById(R.id.txt_buy_notes);
        // TextView shows null notes as empty text.
        txt_buy_notes.setText(buy_notes);
        img_poster1 = (ImageView) view.findViewById(R.id.img_poster1);
        img_poster2 = (ImageView) view.findViewById(R.id.img_poster2);
        img_poster3 = (ImageView) view.findViewById(R.id.img_poster3);
        if (poster1!=null&&!poster1.equals("")){
            // Only this poster is resized: its width is the screen width and its height is
            // width×25/41 in integer math, so a 1080 pixel width gives 658. Source images are
            // cached on disk, and default_pic shows while each image loads.
            Glide.with(getActivity())
                    .load(poster1)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_pic)
                    .override( ScreenUtils.getWidth(getActivity()),ScreenUtils.getWidth(getActivity())*25/41)
                    .into(img_poster1);
        }else {
            // GONE also removes the image's space from the layout.
            img_poster1.setVisibility(View.GONE);
        }
        if (poster2!=null&&!poster2.equals("")){
            Glide.with(getActivity())
                    .load(poster2)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_pic)
                    .into(img_poster2);
        }else {
            img_poster2.setVisibility(View.GONE);
        }
        if (poster3!=null&&!poster3.equals("")){
            Glide.with(getActivity())
                    .load(poster3)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_pic)
                    .into(img_poster3);
        }else {
            img_poster3.setVisibility(View.GONE);
        }
    }
}
