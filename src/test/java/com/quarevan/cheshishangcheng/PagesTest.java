/*
 * Checks that the privacy policy, user agreement and refund notice pages open with the right title
 * and address from each screen that links to them, that the first-start privacy prompt stores
 * consent only when the user agrees, and that WeChat's refresh broadcast reaches the app's
 * registering receiver. Links are followed through tapLink, which clicks the single clickable span
 * over a phrase. openedPage then builds the WebViewActivity the caller just started and returns
 * its title and loaded address as one string. The WebView loads nothing under Robolectric, so page
 * titles are handed to its WebChromeClient by hand. The tests also share the stored prefs and the
 * static WXAPIFactory.registeredAppId.
 */
package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.activity.BackOrderActivity;
import com.quarevan.cheshishangcheng.activity.DisagreeActivity;
import com.quarevan.cheshishangcheng.activity.LoginActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;
import com.quarevan.cheshishangcheng.activity.PrivateDialogActivity;
import com.quarevan.cheshishangcheng.activity.RegisterActivity;
import com.quarevan.cheshishangcheng.activity.WebViewActivity;
import com.quarevan.cheshishangcheng.wxapi.AppRegister;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

// 网页（隐私政策、用户协议、退款须知）、隐私提示、微信注册广播
public class PagesTest extends AppTest {

    /**
     * Each constant has the form openedPage returns: the title bar text, one space, then the last
     * address handed to the WebView.
     */
    static final String PRIVACY = "隐私政策 http://www.mall.example/app_mallfalv.php";
    static final String TREATY = "用户协议 http://www.mall.example/app_malltreaty.php";

    // 点文字里盖着这几个字的链接
    static void tapLink(TextView view, String words) {
        // Only the first occurrence of the phrase is located. The two asserts require exactly one
        // clickable span in that range, starting at the phrase, so a link that starts earlier and
        // merely covers these words fails.
        int at = view.getText().toString().indexOf(words);
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(at, at + words.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(at, ((Spanned) view.getText()).getSpanStart(spans[0]));
        // Calls the span's handler with the view, as a tap on the link would, without needing any
        // text layout.
        spans[0].onClick(view);
    }

    // 打开 from 刚启动的网页：返回“标题 网址”
    static String openedPage(Activity from) throws Exception {
        // The page is built from the intent the caller started, so its title and address come only
        // from that intent's extras.
        WebViewActivity page = open(WebViewActivity.class, started(from, WebViewActivity.class));
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The address is compared as handed to the WebView; nothing is fetched.
        return text(page, R.id.txt_title) + " " + shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void policyPagesOpenFromMeTabRegisterScreenAndPrompt() throws Exception {
        MainActivity main = openMeTab();
        tap(main, R.id.relayout_private);
        assertEquals(PRIVACY, openedPage(main));
        tap(main, R.id.relayout_user);
        assertEquals(TREATY, openedPage(main));

        // 注册页：我的 → 登录 → 注册
        tap(main, R.id.btn_login);
        // The login screen must be the next activity started after the button tap.
        LoginActivity login = open(LoginActivity.class, nextStarted(main));
        tap(login, R.id.btn_login_reg);
        RegisterActivity register = open(RegisterActivity.class, nextStarted(login));
        TextView agree = (TextView) register.findViewById(R.id.txt_private);
        // The register screen's phrases carry no book-title marks, while the prompt's phrases
        // below include them, so there each span must start at the mark.
        tapLink(agree, "用户服务协议");
        assertEquals(TREATY, openedPage(register));
        tapLink(agree, "隐私政策");
        assertEquals(PRIVACY, openedPage(register));

        // 隐私提示
        PrivateDialogActivity prompt = Robolectric.buildActivity(PrivateDialogActivity.class).setup().get();
        TextView text = (TextView) prompt.findViewById(R.id.tv_value);
        tapLink(text, "《隐私政策》");
        assertEquals(PRIVACY, openedPage(prompt));
        tapLink(text, "《用户协议》");
        assertEquals(TREATY, openedPage(prompt));
    }

    @Test
    public void refundNoticeTakesItsTitleFromThePage() throws Exception {
        // 退单页的“退款须知”：不带标题，标题取自网页
        HashMap<String, Object> order = new HashMap<String, Object>();
        // Sample order handed to the refund screen under "map", alongside the separate "id" extra.
        order.put("id", "1");
        order.put("thumb", "/uploads/car/1.png");
        order.put("series", "星河S3");
        order.put("model", "2024款 1.5L 手动舒适型");
        order.put("car_waiguan", "白色");
        order.put("car_neishi", "黑色");
        order.put("total_fee", "2000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackOrderActivity.class);
        intent.putExtra("id", "1");
        intent.putExtra("map", order);
        BackOrderActivity back = open(BackOrderActivity.class, intent);
        tapLink((TextView) back.findViewById(R.id.chb_agree), "《退款须知》");
        // This page is started without a title extra, so its title bar has to be filled from the
        // page itself.
        WebViewActivity page = open(WebViewActivity.class, nextStarted(back));
        WebView web = (WebView) page.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://mall.carmall.example/personal_member.php?a=notice", url);
        // 网页加载后报出自己的标题（Robolectric 的 WebView 不加载：从服务器替身取来交给它）
        InputStream in = new URL(url).openStream();
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // The offset 7 skips the seven characters of "<title>", so "<title>退款须知</title>" yields
        // 退款须知.
        String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        // Plays the part of the loaded page reporting its title to the client.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        assertEquals("退款须知", text(page, R.id.txt_title));

        // 带了标题的网页不换成网页标题；返回关闭
        intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", "http://www.mall.example/app_mallfalv.php");
        // The "img_url" extra carries the title, so a title is given here and the later reported
        // title must not replace it.
        intent.putExtra("img_url", "隐私政策");
        page = open(WebViewActivity.class, intent);
        web = (WebView) page.findViewById(R.id.webview);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "别的标题");
        assertEquals("隐私政策", text(page, R.id.txt_title));
        // The left title button acts as back and finishes the page.
        page.findViewById(R.id.txt_title_left).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void privacyPromptAtFirstStart() throws Exception {
        // The controller is kept so this same MainActivity can be paused and resumed after
        // consent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent intent = started(main, PrivateDialogActivity.class);
        answerPermission(main, false);
        // 不同意：提示页关闭，打开不同意页；从那里可以再看提示
        PrivateDialogActivity prompt = open(PrivateDialogActivity.class, intent);
        tap(prompt, R.id.bt1);
        assertTrue(prompt.isFinishing());
        intent = started(prompt, DisagreeActivity.class);
        DisagreeActivity disagree = open(DisagreeActivity.class, intent);
        tap(disagree, R.id.btn_agree);
        intent = started(disagree, PrivateDialogActivity.class);
        // Refusing, and even reaching the disagree page, stores nothing.
        assertNull(prefOf("isPrivate"));
        // 同意：记下 isPrivate=0，回到首页后不再提示
        prompt = open(PrivateDialogActivity.class, intent);
        tap(prompt, R.id.bt2);
        assertTrue(prompt.isFinishing());
        assertEquals("0", prefOf("isPrivate"));
        // With the flag stored, neither resuming the existing main screen nor creating a fresh one
        // starts the prompt again.
        controller.pause().resume();
        assertNull(nextStarted(main));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPermission(again, false);
        assertNull(nextStarted(again));
    }

    @Test
    public void weChatRefreshBroadcastRegistersTheApp() {
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // Exactly one receiver must be declared for the action, and it must be AppRegister.
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(refresh, 0);
        assertEquals(1, receivers.size());
        assertEquals(AppRegister.class.getName(), receivers.get(0).activityInfo.name);
        WXAPIFactory.registeredAppId = null;
        RuntimeEnvironment.getApplication().sendBroadcast(refresh);
        // The broadcast is delivered only when the main looper runs.
        idle();
        assertEquals("YOUR_WX_APP_ID", WXAPIFactory.registeredAppId);
    }
}
