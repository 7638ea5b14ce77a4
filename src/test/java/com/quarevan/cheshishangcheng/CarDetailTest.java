/*
 * Tests of the car detail screen and of dealer calls against StubServer replies. They cover prices
 * and tabs, the configuration table, and the city, dealer and colour popups that fill the rows the
 * order screen needs. They also cover reloading after a failed request, and calling customer
 * service or a dealer after confirmation and permission. Popups are read through the application's
 * latest popup window, dialogs through ShadowDialog, and calls through the application's
 * started-activity queue. Login is simulated by writing the username preference before paying.
 */
package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.activity.CarListActivity;
import com.quarevan.cheshishangcheng.activity.DealerActivity;
import com.quarevan.cheshishangcheng.activity.LoginActivity;
import com.quarevan.cheshishangcheng.activity.OrderActivity;
import com.quarevan.cheshishangcheng.utils.ProgressBarUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

public class CarDetailTest extends BrowseSteps {

    // 车型详情：从品牌车辆列表点一行打开；价格、轮播、页签和参数配置；城市、商家、颜色弹窗设置各行；支付、进入商家
    @Test
    public void carDetailShowsTheCarAndSetsCityDealerAndColourRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The factory extra limits the list to that brand's cars.
        CarListActivity list = open(CarListActivity.class,
                new Intent(app, CarListActivity.class).putExtra("factory", "星河").putExtra("city", "长春"));
        waitForText(list, "星河S3");
        tapRow((ListView) list.findViewById(R.id.list_car), "星河S3");
        CarDetailActivity detail = open(CarDetailActivity.class, started(list, CarDetailActivity.class));
        waitForText(detail, "星河S3 2024款 1.5L 手动舒适型");
        assertEquals("6.58万元", text(detail.findViewById(R.id.txt_quotation)));
        TextView guide = (TextView) detail.findViewById(R.id.txt_guidance_price);
        assertEquals("7.28万元", text(guide));
        // Here the guide price is struck through by a paint flag, unlike the span used in the home
        // grid.
        assertTrue((guide.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("2000元", text(detail.findViewById(R.id.txt_earnest)));
        // One dot for each of the 3 carousel images.
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.dotGroup)).getChildCount());
        ViewGroup tabs = (ViewGroup) detail.findViewById(R.id.hsv_content);
        // Two tabs appear when the car has purchase notes; the next test covers the single-tab
        // case.
        assertEquals(2, tabs.getChildCount());
        assertNotNull(findText(tabs.getChildAt(0), "购买说明"));
        // The notes text loads after the detail reply and must be on screen before the tab switch.
        waitForText(detail, "订金可抵车款");
        tabs.getChildAt(1).performClick();
        // With notes present, configuration is the second tab; row 0 starts the first group.
        assertConfiguration(detail, 0, "基本信息", "厂商", "星河");

        // 支付：未登录先去登录；登录后城市、商家没选时提示
        detail.findViewById(R.id.txt_pay).performClick();
        // Without a username, pay only starts login; started checks the class.
        started(detail, LoginActivity.class);
        // With a username stored, the next pay click gets past the login step to the city check.
        pref("username", StubServer.KNOWN_NAME);
        detail.findViewById(R.id.txt_pay).performClick();
        assertEquals("请选择城市", lastToast());
        detail.findViewById(R.id.relayout_city).performClick();
        // The most recently shown popup, taken from the application shadow.
        PopupWindow popup = latestPopup();
        findText(popup.getContentView(), "吉林市").performClick();
        // Picking a city closes the popup.
        assertFalse(popup.isShowing());
        assertEquals("吉林省 吉林市", text(detail.findViewById(R.id.txt_city)));
        detail.findViewById(R.id.txt_pay).performClick();
        assertEquals("请选择商家", lastToast());
        // Neither the missing-city click nor the missing-dealer click started anything.
        assertNull(nextStarted(detail));
        detail.findViewById(R.id.relayout_dealer).performClick();
        // Dealer rows in the popup list are tapped like any other ListView row.
        tapRow((ListView) latestPopup().getContentView().findViewById(R.id.list_popup_dealer), "长春远星汽车城");
        assertEquals("长春远星汽车城", text(detail.findViewById(R.id.txt_dealer)));

        // 颜色：外观第2个、内饰第2个，提交后颜色行与别处拼的写法一样（冒号后不带空格）
        detail.findViewById(R.id.relayout_color).performClick();
        View colour = latestPopup().getContentView();
        assertEquals("库存:10辆", text(colour.findViewById(R.id.txt_stock)));
        // 售价、库存只显示代码填的值，布局不再另加标签
        assertEquals(R.id.txt_stock, findText(colour, "库存").getId());
        assertNull(findText(colour, "售价"));
        ((ViewGroup) colour.findViewById(R.id.layout_body)).getChildAt(1).performClick();
        ((ViewGroup) colour.findViewById(R.id.layout_trim)).getChildAt(1).performClick();
        // Index 1 in each group is the second colour; the popup's labels keep a space after the
        // colon.
        assertEquals("已选择: 曜石黑", text(colour.findViewById(R.id.txt_body)));
        assertEquals("已选择: 黑/米", text(colour.findViewById(R.id.txt_trim)));
        colour.findViewById(R.id.btn_submit).performClick();
        // The detail row joins both choices into one string.
        assertEquals("(外观)曜石黑,(内饰)黑/米", text(detail.findViewById(R.id.txt_color)));

        // City, dealer and colour are now set and the user counts as logged in, so pay starts the
        // order screen.
        detail.findViewById(R.id.txt_pay).performClick();
        Intent order = started(detail, OrderActivity.class);
        assertEquals("吉林省 吉林市", order.getStringExtra("city"));
        assertEquals("长春远星汽车城", order.getStringExtra("dealer"));
        assertEquals("(外观)曜石黑,(内饰)黑/米", order.getStringExtra("color"));
        // The deposit travels as shown on the detail screen, with its unit.
        assertEquals("2000元", order.getStringExtra("sale_dingjin"));

        // 进入商家：同一个商家弹窗，点一家打开它的页面，商家行不变
        detail.findViewById(R.id.relayout_enter_delear).performClick();
        tapRow((ListView) latestPopup().getContentView().findViewById(R.id.list_popup_dealer), "长春星河汽车4S店");
        // The tapped dealer's spid is passed to DealerActivity.
        assertEquals("1", started(detail, DealerActivity.class).getStringExtra("spid"));
        // Entering a dealer leaves the chosen dealer row unchanged.
        assertEquals("长春远星汽车城", text(detail.findViewById(R.id.txt_dealer)));
    }

    // 没有购买说明的车只有"参数配置"一个页签，参数表在第一页
    @Test
    public void carWithoutNotesHasOnlyTheConfigurationTab() throws Exception {
        // Car 5 comes back from StubServer without purchase notes.
        CarDetailActivity detail = open(CarDetailActivity.class, carIntent("5", "22", "221"));
        waitForText(detail, "远航L9");
        ViewGroup tabs = (ViewGroup) detail.findViewById(R.id.hsv_content);
        assertEquals(1, tabs.getChildCount());
        assertNotNull(findText(tabs.getChildAt(0), "参数配置"));
        // Configuration is then the first tab; row 5 belongs to the engine group.
        assertConfiguration(detail, 5, "发动机", "发动机", "3.0T 340马力 V6");
    }

    // 轮播图请求失败时显示重新加载，点了再加载出车；离开后轮播不再翻页；详情回答晚于离开时不再建页面
    @Test
    public void carDetailReloadsAfterAFailedCarouselAndStopsOnceLeft() throws Exception {
        // Assigned exactly once inside try, so the lambda below can capture it and the code after
        // finally can use it.
        ActivityController<CarDetailActivity> c;
        StubServer.answers.put("app_mall/app_car_details_focus", "500");
        try {
            c = Robolectric.buildActivity(CarDetailActivity.class, carIntent("2", "12", "121")).setup();
            waitUntil(() -> c.get().findViewById(R.id.loading_framelayout_failed).isShown());
        } finally {
            StubServer.answers.remove("app_mall/app_car_details_focus");
        }
        // Reloaded after the override is removed, so the carousel reply succeeds.
        tap(c.get(), R.id.loading_framelayout_reload);
        waitForText(c.get(), "星河S5");
        ViewPager carousel = (ViewPager) c.get().findViewById(R.id.viewpager);
        // After destroy, 4 seconds of looper time must not turn the carousel.
        c.pause().stop().destroy();
        idleFor(Duration.ofSeconds(4));
        assertEquals(0, carousel.getCurrentItem());

        // Destroyed right after setup with no idle, so its replies arrive after it is gone.
        CarDetailActivity left = Robolectric.buildActivity(CarDetailActivity.class, carIntent("2", "12", "121")).setup()
                .pause().stop().destroy().get();
        // A second instance's full load gives the first instance's replies time to arrive.
        waitForText(open(CarDetailActivity.class, carIntent("2", "12", "121")), "星河S5");
        Thread.sleep(500);
        idle();
        // No adapter on the destroyed screen's carousel means the late reply built nothing.
        assertNull(((ViewPager) left.findViewById(R.id.viewpager)).getAdapter());
    }

    // 参数配置请求失败（网络或服务器的 code 不是 200）：收起加载框并提示
    @Test
    public void configurationFailureClosesTheSpinnerAndSaysSo() throws Exception {
        // Both a plain 500 body and a JSON code 500 must give the same toast.
        for (String answer : new String[]{"500", "{\"code\":500}"}) {
            StubServer.answers.put("app_mall/app_car_details_info", answer);
            try {
                // Reset, so a toast from the previous round cannot satisfy the wait.
                ShadowToast.reset();
                open(CarDetailActivity.class, carIntent("5", "22", "221"));
                waitForToast("获取数据失败！请重试……");
                // The progress spinner must be gone once the toast is shown.
                assertFalse(ProgressBarUtils.isExist());
            } finally {
                StubServer.answers.remove("app_mall/app_car_details_info");
            }
        }
    }

    // 打电话：应用启动时申请拨号权限；详情页的客服、商家页的商家电话确认后、且用户允许了才拨出
    @Test
    public void callsDialOnlyAfterConfirmAndWithCallPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Launched with calls denied, so CALL_PHONE is not granted.
        startApp(false);
        CarDetailActivity detail = open(CarDetailActivity.class, carIntent("2", "12", "121"));
        waitForText(detail, "星河S5");
        detail.findViewById(R.id.txt_tel_customer).performClick();
        // Cancel returns the question and starts nothing.
        assertEquals("确定拨打客服热线?400-0000-000", confirmCall(false));
        assertNull(shadowOf(app).getNextStartedActivity());
        detail.findViewById(R.id.txt_tel_customer).performClick();
        confirmCall(true);
        // 没有拨号权限：确认后申请，用户拒绝则不拨
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, answerPermission(detail, false));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A new launch that allows calls grants CALL_PHONE in the shadow application, and the
        // existing detail screen sees the grant.
        startApp(true);
        detail.findViewById(R.id.txt_tel_customer).performClick();
        confirmCall(true);
        // The dashes are removed from the dialled number: 400-0000-000 becomes 4000000000.
        assertCall("tel:4000000000");

        DealerActivity dealer = open(DealerActivity.class, new Intent(app, DealerActivity.class).putExtra("spid", "2"));
        waitForText(dealer, "任何购车问题请拨打: 0431-81234562");
        TextView phone = (TextView) dealer.findViewById(R.id.txt_dealerphone);
        Spanned spanned = (Spanned) phone.getText();
        // The dealer number is a clickable span, and clicking the first span opens the same
        // confirm dialog.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(phone);
        assertEquals("确定拨打客服热线?0431-81234562", confirmCall(true));
        // The dealer number keeps its dash in the tel: URI.
        assertCall("tel:0431-81234562");
    }

    // 点确认框的确定或取消，返回框里的问话
    private static String confirmCall(boolean confirm) {
        // Kept before the tap, so its dismissal can be checked afterwards.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String question = dialogTitle();
        dialogTap(confirm ? R.id.btn_confirm : R.id.btn_cancel);
        // Both buttons must close the dialog.
        assertFalse(dialog.isShowing());
        return question;
    }

    private static void assertCall(String tel) {
        // Takes the next intent from the application's queue; ACTION_CALL means a direct dial
        // rather than the dialer screen.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(tel, call.getDataString());
    }

    private static Intent carIntent(String id, String seriesId, String modelId) {
        // The extras the detail screen is opened with: car id, series id and model id.
        return new Intent(RuntimeEnvironment.getApplication(), CarDetailActivity.class)
                .putExtra("id", id).putExtra("series_id", seriesId).putExtra("model_id", modelId);
    }

    private static PopupWindow latestPopup() {
        // The most recent PopupWindow shown anywhere in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    // 参数配置页第 position 行：分组名（带图例）、项目、值
    private static void assertConfiguration(CarDetailActivity detail, int position, String group, String key, String value)
            throws Exception {
        final ListView config = (ListView) detail.findViewById(R.id.list_config);
        // The adapter is set only after the configuration reply arrives.
        waitUntil(() -> config.getAdapter() != null);
        // Both cars used here have 9 configuration rows in StubServer's data.
        assertEquals(9, config.getAdapter().getCount());
        // 服务器给的每一行都排在页面上
        idle();
        // A ListView lays out only the rows that fit, so 9 children means its height holds every
        // row.
        assertEquals(9, config.getChildCount());
        // A row view built fresh from the adapter, so the position does not have to be on screen.
        View row = config.getAdapter().getView(position, null, config);
        assertEquals(group, text(row.findViewById(R.id.catalog)));
        assertEquals("\u25CF标配  \u25CB选配  -无", text(row.findViewById(R.id.catalogRight)));
        assertEquals(key, text(row.findViewById(R.id.txt_configure_key)));
        assertEquals(value, text(row.findViewById(R.id.txt_configure_value)));
    }
}
