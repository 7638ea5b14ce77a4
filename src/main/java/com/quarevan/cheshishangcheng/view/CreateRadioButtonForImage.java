package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quarevan.cheshishangcheng.R;

/**
 * 生成外观颜色的单选按钮：value 为颜色值（如 #FFFFFF），显示一个色块，选中时加粗边框
 */
public class CreateRadioButtonForImage {

    public static RadioButton createRadioButtonForImage(Context context, String value) {
        float density = context.getResources().getDisplayMetrics().density;
        RadioButton radioButton = new RadioButton(context);
        radioButton.setBackgroundResource(R.drawable.radio_button_for_image_bg);
        int padding = (int) (4 * density);
        radioButton.setPadding(padding, padding, padding, padding);
        radioButton.setCompoundDrawablesWithIntrinsicBounds(createColorBlock(context, value), null, null, null);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
        radioButton.setLayoutParams(params);
        return radioButton;
    }

    /**
     * 30dp 见方的色块
     */
    static GradientDrawable createColorBlock(Context context, String value) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable block = new GradientDrawable();
        block.setColor(Color.parseColor(value));
        block.setSize((int) (30 * density), (int) (30 * density));
        return block;
    }
}
