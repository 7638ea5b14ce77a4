/*
 * Opens the page given by the "url" extra in a WebView with JavaScript on, and picks the header
 * text from the "img_url" extra. A fixed title set in onCreate wins; otherwise title stays null
 * and the page's own title is shown once the WebChromeClient reports it.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.R;

/**
 * 网页（用户协议、隐私政策、退款须知、轮播图链接、新版本下载页）
 */
public class WebViewActivity extends Activity {

    private TextView txt_title_left, txt_title;
    private WebView webView;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        txt_title_left = (TextView) findViewById(R.id.txt_title_left);
        txt_title = (TextView) findViewById(R.id.txt_title);
        webView = (WebView) findViewById(R.id.webview);
        txt_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // img_url 是标题文字、图片地址或空串；不是网址时作标题，否则用网页标题
        title = getIntent().getStringExtra("img_url");
        // For example "用户协议" becomes the header, while null, "" or any value starting with http
        // leave title null, so the page title is used.
        if (title != null && !title.equals("") && !title.startsWith("http")) {
            txt_title.setText(title);
        } else {
            title = null;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link taps loading inside this WebView instead of handing
        // them to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (title == null) {
                    txt_title.setText(pageTitle);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
