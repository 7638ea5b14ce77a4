/*
 * Builds a colour-swatch RadioButton from a JSON array of colour strings. The first entry makes
 * the usual single left swatch; a second entry replaces it with swatches on both left and right.
 */
package com.quarevan.cheshishangcheng.view;

import android.content.Context;
import android.widget.RadioButton;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 生成内饰颜色的单选按钮：values 为一个或两个颜色值，显示一个或左右两个色块
 */
public class CreateRadioButtonForDoubleImage {

    public static RadioButton createRadioButtonForDoubleImage(Context context, JSONArray values) throws JSONException {
        RadioButton radioButton = CreateRadioButtonForImage.createRadioButtonForImage(context, values.getString(0));
        // Entries after the second are ignored. An empty array throws JSONException from
        // getString(0).
        if (values.length() > 1) {
            radioButton.setCompoundDrawablesWithIntrinsicBounds(
                    CreateRadioButtonForImage.createColorBlock(context, values.getString(0)), null,
                    CreateRadioButtonForImage.createColorBlock(context, values.getString(1)), null);
        }
        return radioButton;
    }
}
