/*
 * Shows the privacy-consent prompt: a fixed notice in which two bracketed titles are made
 * tappable, each opening WebViewActivity on its own page, plus two buttons. bt1 hands over to
 * DisagreeActivity, and bt2 stores "0" under the "isPrivate" preference. Both buttons finish this
 * activity, so the prompt is not left on the back stack.
 */
package com.quarevan.cheshishangcheng.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;

import java.lang.reflect.InvocationTargetException;

public class PrivateDialogActivity extends BaseActivity {

    private Button bt1,bt2;
    private TextView tv_value;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("1233","sssssssdas");
        setContentView(R.layout.activity_privatedialog);
        // Stops a touch outside the window from finishing the activity, so the prompt can't be
        // dismissed by tapping around it.
        setFinishOnTouchOutside(false);
        tv_value = (TextView) this.findViewById(R.id.tv_value);
        bt1 = (Button) this.findViewById(R.id.bt1);
        bt2 = (Button) this.findViewById(R.id.bt2);
        // The span offsets below are fixed character indices into this exact string, so any change
        // to the wording before or inside the two titles must move them too.
        String str_value = "感谢您下载并使用车市商城！\n我们响应国家法律要求，更新了隐私政策和用户协议，所以向您推送本提示。\n我们保证会根据您使用的服务的具体功能需要来收集使用信息。同时我们承诺决不会向任何第三方提供您的信息，除非得到您的授权。若我们将信息用于您未授权的用途或目的，我们一定会事先征求您的同意。您可以阅读我们完整的《隐私政策》和《用户协议》来了解具体情况。";
        SpannableString spannableString = new SpannableString(str_value);
        // Two span objects are needed because a span instance can be attached only once; setting
        // the same object again would move it, not color a second range.
        ForegroundColorSpan activeColor = new ForegroundColorSpan(Color.BLUE);
        ForegroundColorSpan activeColor1 = new ForegroundColorSpan(Color.BLUE);
        // 151-157 为《隐私政策》，158-164 为《用户协议》
        spannableString.setSpan(activeColor, 151, 157, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(activeColor1, 158, 164, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // PrivateClickText covers the privacy-policy range and UserClickText covers the
        // user-agreement range, with the same bounds as the color spans.
        spannableString.setSpan(new PrivateClickText(this), 151, 157, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UserClickText(this), 158, 164, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 将TextView的movementMethod属性设置成LinkMovementMethod对象
        tv_value.setText(spannableString);
        // Without LinkMovementMethod the spans would still be drawn, but taps would never reach
        // their onClick methods.
        tv_value.setMovementMethod(LinkMovementMethod.getInstance());
        tv_value.setHighlightColor(Color.BLUE);



        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user declines, so control passes to DisagreeActivity, and finishing here
                // means Back does not return to the prompt.
                Intent intent=new Intent(PrivateDialogActivity.this, DisagreeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The old value is removed before the new one is written. If one of the
                    // declared reflection exceptions occurs, the value may not be saved, but the
                    // prompt still closes.
                    SharedPreferencesUtils.remove(PrivateDialogActivity.this,"isPrivate");
                    SharedPreferencesUtils.put(PrivateDialogActivity.this,"isPrivate","0");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }
    /**
     * Click target for the user-agreement title: the link stays blue with no underline, and a tap
     * opens the agreement page.
     */
    private class UserClickText extends ClickableSpan {

        private Context context;

        public UserClickText(PrivateDialogActivity context) {
            this.context = context;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link color and underline first, and the next two lines
            // override both.
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);// 设置超链接颜色
            ds.setUnderlineText(false); // 去除链接下划线
        }

        @Override
        public void onClick(View widget) {
            // Starts the page from the outer activity, passing the link's label under "img_url"
            // and an empty "id" along with the address.
            Intent intent=new Intent(PrivateDialogActivity.this, WebViewActivity.class);
            intent.putExtra("url", "http://www.mall.example/app_malltreaty.php");
            intent.putExtra("img_url","用户协议");
            intent.putExtra("id","");
            startActivity(intent);

        }
    }
    /**
     * Works like UserClickText, but for the privacy-policy title and its page.
     */
    private class PrivateClickText extends ClickableSpan {

        private Context context;

        public PrivateClickText(PrivateDialogActivity context) {
            this.context = context;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);// 设置超链接颜色
            ds.setUnderlineText(false); // 去除链接下划线
        }

        @Override
        public void onClick(View widget) {
            Intent intent=new Intent(PrivateDialogActivity.this, WebViewActivity.class);
            intent.putExtra("url", "http://www.mall.example/app_mallfalv.php");
            intent.putExtra("img_url","隐私政策");
            intent.putExtra("id","");
            startActivity(intent);
            
        }
    }

    
}
