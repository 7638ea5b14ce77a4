/*
 * Builds a text RadioButton for filter groups: 14sp centred text, colour and background from
 * selector resources, 12dp by 6dp padding and 5dp margins. Every dp value is converted to pixels
 * through TextToolUtils.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.TextToolUtils;

/**
 * 生成筛选用的文字单选按钮（选中/未选中的背景和文字颜色见 radio_button_bg、radio_button_text）
 */
public class CreateRadioButton {

    public static RadioButton createRadioButton(Context context, String text) {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setText(text);
        radioButton.setTextSize(14);
        radioButton.setTextColor(context.getResources().getColorStateList(R.color.radio_button_text));
        radioButton.setBackgroundResource(R.drawable.radio_button_bg);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setPadding(TextToolUtils.dip2px(context, 12), TextToolUtils.dip2px(context, 6), TextToolUtils.dip2px(context, 12), TextToolUtils.dip2px(context, 6));
        // RadioGroup.LayoutParams extends MarginLayoutParams, so FlowLayout's layout walk can read
        // these 5dp margins and add them to the button's width and height.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        int margin = TextToolUtils.dip2px(context, 5);
        params.setMargins(margin, margin, margin, margin);
        radioButton.setLayoutParams(params);
        return radioButton;
    }
}
