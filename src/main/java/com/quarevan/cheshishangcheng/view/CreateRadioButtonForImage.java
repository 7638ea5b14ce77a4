/*
 * Builds a RadioButton that shows a solid colour square as its left drawable, inside a selector
 * background, with 4dp padding and 5dp margins. createColorBlock is shared with the two-colour
 * builder.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.TextToolUtils;

/**
 * 生成外观颜色的单选按钮：value 为颜色值（如 #FFFFFF），显示一个色块，选中时加粗边框
 */
public class CreateRadioButtonForImage {

    public static RadioButton createRadioButtonForImage(Context context, String value) {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setBackgroundResource(R.drawable.radio_button_for_image_bg);
        int padding = TextToolUtils.dip2px(context, 4);
        radioButton.setPadding(padding, padding, padding, padding);
        // Intrinsic bounds take the size set on the block, so the swatch appears 30dp square.
        radioButton.setCompoundDrawablesWithIntrinsicBounds(createColorBlock(context, value), null, null, null);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        int margin = TextToolUtils.dip2px(context, 5);
        params.setMargins(margin, margin, margin, margin);
        radioButton.setLayoutParams(params);
        return radioButton;
    }

    /**
     * 30dp 见方的色块
     */
    static GradientDrawable createColorBlock(Context context, String value) {
        GradientDrawable block = new GradientDrawable();
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB. It throws
        // IllegalArgumentException for text it cannot parse, which fails the whole button.
        block.setColor(Color.parseColor(value));
        block.setSize(TextToolUtils.dip2px(context, 30), TextToolUtils.dip2px(context, 30));
        return block;
    }
}
