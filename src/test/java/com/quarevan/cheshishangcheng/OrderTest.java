package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.quarevan.cheshishangcheng.activity.ArrangeActivity;
import com.quarevan.cheshishangcheng.activity.BackOrderActivity;
import com.quarevan.cheshishangcheng.activity.BackOrderStatusActivity;
import com.quarevan.cheshishangcheng.activity.BuyAptitudeActivity;
import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;
import com.quarevan.cheshishangcheng.activity.MyOrderActivity;
import com.quarevan.cheshishangcheng.activity.OrderActivity;
import com.quarevan.cheshishangcheng.activity.OrderFinishActivity;
import com.quarevan.cheshishangcheng.activity.ShowOrderActivity;
import com.quarevan.cheshishangcheng.activity.WebViewActivity;
import com.quarevan.cheshishangcheng.utils.ProgressBarUtils;
import com.quarevan.cheshishangcheng.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

// 报名、下单支付、支付未完成订单、我的订单、查看订单、退单
public class OrderTest extends AppTest {

    /**
     * Holds the pay answer in place when the test instance is built. restorePay puts it back after
     * every test, so a paid(...) answer installed by one test cannot leak into the next. Tests
     * that never set an answer rely on this default to report the payment as not made.
     */
    private final PayTask.Answer unpaid = PayTask.answer;

    @After
    public void restorePay() {
        // Runs after each test, including failing ones.
        PayTask.answer = unpaid;
    }

    // 支付宝替身答“已支付”（只有测试这样设）：结果里是订单串中的订单号，或给定的订单号
    static PayTask.Answer paid(final String tradeNo) {
        // The answer echoes a trade number so that the app's follow-up confirmation with the
        // server can find the order, or fail to when the test passes an unknown one.
        return new PayTask.Answer() {
            public Map<String, String> payV2(String orderInfo) {
                Map<String, String> r = new HashMap<String, String>();
                try {
                    // The greedy pattern keeps only the value of biz_content up to the next '&',
                    // which is then URL-decoded to JSON. For
                    // "a=1&biz_content=%7B%22out_trade_no%22%3A%22T9%22%7D&sign=x" this gives
                    // {"out_trade_no":"T9"}. If biz_content is absent, nothing matches and the
                    // whole string is decoded, so the JSON parse below throws.
                    String biz = URLDecoder.decode(orderInfo.replaceAll(".*biz_content=([^&]*).*", "$1"), "UTF-8");
                    // With a given tradeNo such as "0", the order string is ignored.
                    // payNotConfirmedShowsPayFailed uses this to report a trade the server does
                    // not know.
                    String no = tradeNo != null ? tradeNo : new JSONObject(biz).getString("out_trade_no");
                    // The fixed amount matches the 2000元 deposit of every order these tests place.
                    JSONObject resp = new JSONObject().put("out_trade_no", no).put("total_amount", "2000.00");
                    r.put("resultStatus", "9000");
                    r.put("result", new JSONObject().put("alipay_trade_app_pay_response", resp).toString());
                } catch (Exception e) {
                    // payV2 declares no checked exceptions, so parse failures are rethrown
                    // unchecked and fail the test at the pay tap.
                    throw new RuntimeException(e);
                }
                return r;
            }
        };
    }

    // ---- 共用 ----

    // 登录后的 prefs：新的手机号（服务器替身允许任何手机号下单）
    static String login() throws Exception {
        // A new phone per login keeps each test's orders apart. lastOrder(phone) and the list
        // counts then see only orders made in this test.
        String phone = freshPhone();
        loggedIn(phone, "u" + phone, "", "");
        return phone;
    }

    // 点提交（防连点），看提示
    static void submitSays(Activity a, String message) throws Exception {
        // lastToast is read straight after the tap, so the validation message must be shown
        // synchronously by the button handler, without a network round trip.
        tapGuarded(a, R.id.btn_submit);
        assertEquals(message, lastToast());
    }

    /**
     * Returns the newest order for this phone, or null when there is none. The whole list is
     * scanned and later matches overwrite earlier ones, so for orders [A(tel1), B(tel2), C(tel1)]
     * the result for tel1 is C. Tests read fields such as paid and dd_status from the returned map
     * after the app has acted, and expect the server's updates to appear there.
     */
    static Map<String, String> lastOrder(String tel) {
        Map<String, String> last = null;
        for (Map<String, String> o : StubServer.orders) {
            last = o.get("tel").equals(tel) ? o : last;
        }
        return last;
    }

    static void post(String a, JSONObject json) throws Exception {
        // The action goes in the a parameter of the same controller the app calls. The JSON body
        // is sent as UTF-8 because several fields are Chinese text.
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.shop.example/?m=app&c=app_mall_dingdan&a=" + a).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        // getResponseCode sends the request. Asserting 200 makes a failed setup call fail here
        // instead of surfacing later as a confusing UI assertion.
        assertEquals(200, c.getResponseCode());
    }

    // 在服务器上下一张星河S3的订单（与 OrderActivity 的请求相同）；paid 时再确认付款
    static Map<String, String> placeOrder(String tel, boolean paid) throws Exception {
        // These field values are what the app would send for car 1/11/111 from the detail page.
        // The view and refund tests check them back, for example the dealer name and the 2000元
        // deposit.
        post("app_dingdan_pay_zhifubao", new JSONObject().put("tel", tel).put("name", "李四").put("phone", "13912345678")
                .put("city", "吉林省 长春市").put("dealer", "长春星河汽车4S店").put("color", "(外观) 珍珠白,(内饰) 黑").put("id", "1")
                .put("series_id", "11").put("model_id", "111").put("sale_dingjin", "2000元").put("pay_style", "1").put("pay_platform", "3"));
        // The new order is the latest one for this phone, because each phone comes from a fresh
        // login.
        Map<String, String> o = lastOrder(tel);
        if (paid) {
            // The payment is confirmed with the order's own trade number and the full deposit,
            // which is what marks it paid for the finished tab.
            post("app_dingdan_pay_zhifubao_status", new JSONObject().put("order_no", o.get("out_trade_no")).put("fee", "2000.00"));
        }
        return o;
    }

    // 车型详情页（列表行带 id、series_id、model_id 打开），等到底部按钮可点
    static CarDetailActivity openCar() throws Exception {
        // These three ids identify the car. They reappear as id, s_id and m_id in the recorded
        // signup.
        Intent intent = new Intent().putExtra("id", "1").putExtra("series_id", "11").putExtra("model_id", "111");
        CarDetailActivity detail = open(CarDetailActivity.class, intent);
        // The tel-arrange tap in signUpFromCarDetail needs the page's data loaded. The clickable
        // bottom button is used as the signal that loading is done.
        waitUntil(() -> detail.findViewById(R.id.txt_pay).isClickable());
        return detail;
    }

    // 从“我的”页点“我的订单”
    static ActivityController<MyOrderActivity> myOrders() throws Exception {
        MainActivity main = openMeTab();
        tap(main, R.id.relayout_order);
        // The activity is built from the intent MainActivity actually started, so it gets exactly
        // the extras the app passes. setup() runs it through resume, which starts loading the
        // unfinished-order list.
        return Robolectric.buildActivity(MyOrderActivity.class, started(main, MyOrderActivity.class)).setup();
    }

    static MyOrderActivity finishedTab() throws Exception {
        MyOrderActivity my = myOrders().get();
        ((RadioGroup) my.findViewById(R.id.rg_order)).check(R.id.rb_finished);
        // Lets the tab switch's work run before the caller inspects the finished list.
        idle();
        return my;
    }

    // ---- 报名 ----

    @Test
    public void signUpFromCarDetail() throws Exception {
        CarDetailActivity detail = openCar();
        tap(detail, R.id.txt_tel_arrange);
        ArrangeActivity arrange = open(ArrangeActivity.class, started(detail, ArrangeActivity.class));
        Spinner province = (Spinner) arrange.findViewById(R.id.spin_region_province);
        Spinner city = (Spinner) arrange.findViewById(R.id.spin_region_city);
        // The spinners start on a default province and city. Waiting for the city makes sure the
        // city list has loaded before the province is changed.
        waitUntil(() -> "长春市".equals(city.getSelectedItem()));
        assertEquals("吉林省", province.getSelectedItem());
        assertEquals("星河S3 2024款 1.5L 手动舒适型", text(arrange, R.id.txt1_intentional_vehicle));
        // Changing the province reloads the city list. The wait on the next line confirms the
        // reload finished before a city is picked, otherwise setSelection(1) could hit the old
        // list.
        province.setSelection(4);
        waitUntil(() -> "沈阳市".equals(city.getSelectedItem()));
        city.setSelection(1);
        idle();

        // Each tap stops at the first failing check, so the order of the three messages below is
        // the validator's order: name, empty phone, phone format.
        View submit = arrange.findViewById(R.id.btn_submit);
        tap(submit);
        assertEquals("您的姓名不能为空", lastToast());
        type(arrange, R.id.edit_name, "王五");
        tap(submit);
        assertEquals("联系电话不能为空", lastToast());
        String phone = freshPhone();
        // Dropping the first character makes the number one digit short, which passes the empty
        // check but fails the format check.
        type(arrange, R.id.edit_phone, phone.substring(1));
        tap(submit);
        assertEquals("手机号格式不正确", lastToast());
        type(arrange, R.id.edit_phone, phone);
        type(arrange, R.id.edit_other, "周末看车");
        // 提交失败：提示，提交按钮恢复可点
        StubServer.answers.put("app_mall/app_mall_baoming", "500");
        try {
            tap(submit);
            waitForToast("提交失败,请重试");
            // The button must be clickable again after a failure, otherwise the retry below could
            // not submit.
            assertTrue(submit.isClickable());
        } finally {
            StubServer.answers.remove("app_mall/app_mall_baoming");
        }
        tap(submit);
        waitForToast("报名成功");
        // Reads the last signup the server recorded. The chosen spinner positions end up as p_id 5
        // and c_id 31 in that record.
        Map<String, Object> s = StubServer.signups.get(StubServer.signups.size() - 1);
        assertEquals(phone + "|王五|1|11|111|5|31|3|周末看车", s.get("tel") + "|" + s.get("name") + "|" + s.get("id") + "|" + s.get("s_id") + "|"
                + s.get("m_id") + "|" + s.get("p_id") + "|" + s.get("c_id") + "|" + s.get("from") + "|" + s.get("content"));
        // Advances the clock so the delayed close after success can run.
        idleFor(Duration.ofSeconds(2));
        assertTrue(arrange.isFinishing());
    }

    // ---- 下单支付 ----

    // 手指点一下（不可点的视图不响应）
    static void touch(View view) {
        // A DOWN/UP pair at one timestamp goes through onTouchEvent, which ignores views that are
        // not clickable. performClick calls the listener regardless, so this is the call that
        // shows whether a guard has disabled the view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void orderAndPayByAlipayFromCarDetail() throws Exception {
        // A fresh phone with no orders, so assertNull(lastOrder(phone)) below proves that the
        // WeChat attempt created none.
        String phone = login();
        // 车型详情页选了城市和商家、没选颜色时点支付，交给 OrderActivity 的 extras
        Intent fromDetail = new Intent().putExtra("city", "吉林省 长春市").putExtra("dealer", "长春星河汽车4S店").putExtra("color", "请选择颜色")
                .putExtra("id", "1").putExtra("series_id", "11").putExtra("model_id", "111").putExtra("thumb", "http://www.carmall.example/uploads/car/1.png")
                .putExtra("carname", "星河S3 2024款 1.5L 手动舒适型").putExtra("sale_price", "6.58万元").putExtra("sale_dingjin", "2000元")
                .putExtra("out_trade_no", "").putExtra("lx_name", "").putExtra("lx_tel", "");
        // An unchosen colour ("请选择颜色") appears as "不限制外观内饰颜色". Empty out_trade_no, lx_name and
        // lx_tel leave the name and phone inputs to the user, which the checks below exercise.
        OrderActivity order = open(OrderActivity.class, fromDetail);
        assertEquals("长春星河汽车4S店", text(order, R.id.txt_dealer));
        assertEquals("不限制外观内饰颜色", text(order, R.id.txt_color));
        assertEquals("2000元", text(order, R.id.txt_earnest_sure));

        View pay = order.findViewById(R.id.txt_pay);
        // Validation runs name, then phone presence, then phone format, then payment method. Each
        // step fixes one field and expects the next message.
        tap(pay);
        assertEquals("请填写您的姓名", lastToast());
        type(order, R.id.edit_name, "张三");
        tap(pay);
        assertEquals("请填写联系方式", lastToast());
        type(order, R.id.edit_phone, "1381234567");
        tap(pay);
        assertEquals("手机号格式不正确", lastToast());
        type(order, R.id.edit_phone, "13812345678");
        tap(pay);
        assertEquals("请选择支付方式", lastToast());
        tap(order, R.id.rbtn_wxpay);
        tap(pay);
        // The WeChat check fails before any order request is made, which the next line verifies.
        assertEquals("未安装微信或微信版本过低", lastToast());
        assertNull(lastOrder(phone));

        // 支付宝替身答“未支付”：订单已在服务器上，未付款；下单请求返回前再点一次不算
        tap(order, R.id.rbtn_alipay);
        // performClick starts the order request. The touch follows before idle() lets the answer
        // arrive, so it must be ignored. The count of two orders below proves it was.
        pay.performClick();
        touch(pay);
        idle();
        // The default pay answer reports the payment as not made, so the app shows the failure
        // toast. The order still exists on the server with paid 0.
        waitForToast("支付失败");
        Map<String, String> first = lastOrder(phone);
        // car_waiguan is empty because no colour was chosen on the detail page.
        assertEquals("0|张三|13812345678|长春星河汽车4S店|吉林省|长春市|", first.get("paid") + "|" + first.get("lx_name") + "|" + first.get("lx_tel")
                + "|" + first.get("sp_name") + "|" + first.get("tc_p_name") + "|" + first.get("tc_c_name") + "|" + first.get("car_waiguan"));

        // 答“已支付”：服务器记下付款，结果页显示订单
        PayTask.answer = paid(null);
        // The retry creates a second order rather than reusing the first, which stays unpaid, as
        // the count and the "1|0" check show.
        tap(pay);
        OrderFinishActivity finish = open(OrderFinishActivity.class, started(order, OrderFinishActivity.class));
        Map<String, String> second = lastOrder(phone);
        // 每次支付一张订单（连点的那次不算）
        assertEquals(2, StubServer.orders.stream().filter(o -> o.get("tel").equals(phone)).count());
        assertEquals("1|0", second.get("paid") + "|" + first.get("paid"));
        // ddid carries the server id of the newly paid order, not of the first one.
        assertEquals(second.get("id"), finish.getIntent().getStringExtra("ddid"));
        assertEquals("支付成功", text(finish, R.id.txt_result));
        assertEquals("订单编号:" + second.get("out_trade_no"), text(finish, R.id.txt_order_code));
        assertEquals("2000元", text(finish, R.id.txt_fee));
    }

    @Test
    public void wechatPaidAnswerIsConfirmedWithServer() throws Exception {
        Map<String, String> o = placeOrder(login(), false);
        // OrderActivity 拉起微信支付前记下的订单号；微信的“已支付”由测试送来
        pref("WXorder", o.get("out_trade_no"));
        // An errCode of 0 is the WeChat SDK's success code.
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra(BaseResp.EXTRA_ERR_CODE, 0);
        WXPayEntryActivity wx = open(WXPayEntryActivity.class, answer);
        waitForText(wx, "订单编号:" + o.get("out_trade_no"));
        // paid turns to "1" only because the activity confirmed the trade with the server.
        assertEquals("1", o.get("paid"));
        assertEquals("支付成功|2000元|星河S3 2024款 1.5L 手动舒适型|(外观)珍珠白,(内饰)黑", text(wx, R.id.txt_result) + "|" + text(wx, R.id.txt_fee)
                + "|" + text(wx, R.id.txt_carname) + "|" + text(wx, R.id.txt_color));
        tap(wx, R.id.btn_load_aptitude);
        Intent upload = started(wx, BuyAptitudeActivity.class);
        assertEquals(o.get("id"), upload.getStringExtra("id"));
        // Delivers result code 1000 with backInfo "success" to the upload request. The screen then
        // hides the upload button because the documents are already uploaded.
        shadowOf(wx).receiveResult(upload, 1000, new Intent().putExtra("backInfo", "success"));
        assertFalse(wx.findViewById(R.id.btn_load_aptitude).isShown());
    }

    // ---- 支付未完成订单 ----

    static OrderActivity payFromUnfinishedTab() throws Exception {
        MyOrderActivity my = myOrders().get();
        // Unfinished is the default tab. The helper assumes a single "去支付" row for this phone, and
        // waitForText returns that row.
        tap(waitForText(my, "去支付"));
        return open(OrderActivity.class, started(my, OrderActivity.class));
    }

    @Test
    public void payUnfinishedOrderFromMyOrders() throws Exception {
        String phone = login();
        Map<String, String> o = placeOrder(phone, false);
        OrderActivity order = payFromUnfinishedTab();
        // An unfinished order already has contact details, so the name input is hidden and the
        // stored name, phone and colour are shown instead.
        assertFalse(order.findViewById(R.id.edit_name).isShown());
        assertEquals("李四|13912345678|(外观)珍珠白,(内饰)黑", text(order, R.id.txt_name_sure) + "|" + text(order, R.id.txt_phone_sure)
                + "|" + text(order, R.id.txt_color));
        tap(order, R.id.rbtn_alipay);
        PayTask.answer = paid(null);
        tap(order, R.id.txt_pay);
        Intent finished = started(order, OrderFinishActivity.class);
        assertEquals(o.get("id") + "|" + o.get("out_trade_no"), finished.getStringExtra("ddid") + "|" + finished.getStringExtra("out_trade_no"));
        assertEquals("1", o.get("paid"));
        // The paid order is still the same record and no new order was created. Paying an
        // unfinished order reuses it.
        assertEquals(o, lastOrder(phone));
    }

    @Test
    public void payNotConfirmedShowsPayFailed() throws Exception {
        // 支付宝说已付，服务器却查不到这笔交易
        Map<String, String> o = placeOrder(login(), false);
        OrderActivity order = payFromUnfinishedTab();
        tap(order, R.id.rbtn_alipay);
        // The trade number "0" matches no order, so the server confirmation fails although Alipay
        // reported the payment as made.
        PayTask.answer = paid("0");
        tap(order, R.id.txt_pay);
        waitForToast("支付失败");
        // Nothing was started because a failed confirmation must not open the result page.
        assertNull(nextStarted(order));
        assertEquals("0", o.get("paid"));

        // 微信里取消：提示并关闭
        Intent cancelled = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra(BaseResp.EXTRA_ERR_CODE, -2);
        // Clears earlier toasts so lastToast reflects only this step.
        ShadowToast.reset();
        assertTrue(open(WXPayEntryActivity.class, cancelled).isFinishing());
        assertEquals("支付失败", lastToast());

        // 微信说已付，服务器却查不到记下的订单号
        ShadowToast.reset();
        pref("WXorder", "0");
        Intent refused = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra(BaseResp.EXTRA_ERR_CODE, 0);
        WXPayEntryActivity wx = open(WXPayEntryActivity.class, refused);
        waitForToast("支付失败");
        assertNull(shown(wx, "支付成功"));

        // 查询出错也提示支付失败；没有结果时点“上传购车资质”不打开上传页
        ShadowToast.reset();
        // The status query answers "500". The tap happens before any result arrives and must not
        // open the upload page without an order.
        StubServer.answers.put("app_mall_dingdan/app_dingdan_pay_weixin_status", "500");
        try {
            WXPayEntryActivity failed = open(WXPayEntryActivity.class, refused);
            tap(failed, R.id.btn_load_aptitude);
            assertNull(nextStarted(failed));
            waitForToast("支付失败");
        } finally {
            StubServer.answers.remove("app_mall_dingdan/app_dingdan_pay_weixin_status");
        }
    }

    // ---- 我的订单、查看订单 ----

    // 看得见的、含这段文字的文字个数
    static int count(View view, String text) {
        // Counts this view when it is a visible TextView containing the text, then recurses into
        // children. isShown also requires every ancestor to be visible. A list with two "去支付"
        // rows, one of them hidden, gives 1.
        int n = view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }

    @Test
    public void myOrdersListsByPhoneAndDeletes() throws Exception {
        // A first login with no orders shows both empty messages before any orders exist.
        login();
        MyOrderActivity empty = myOrders().get();
        waitForText(empty, "暂无未完成订单");
        ((RadioGroup) empty.findViewById(R.id.rg_order)).check(R.id.rb_finished);
        waitForText(empty, "暂无已完成订单");

        // A second fresh phone gets one unpaid and one paid order. The third order, on another
        // phone, must not be listed, which the count of one "去支付" checks.
        String phone = login();
        Map<String, String> unpaid = placeOrder(phone, false);
        Map<String, String> paid = placeOrder(phone, true);
        placeOrder(freshPhone(), false);
        MyOrderActivity my = myOrders().get();
        View delete = waitForText(my, "删除订单");
        View list = my.findViewById(R.id.order_content);
        assertEquals(1, count(list, "去支付"));
        tap(delete);
        assertEquals("确定要删除该订单吗?", dialogTitle());
        // Cancel must leave the order on the server. Only confirm deletes it, after which the list
        // reloads without the row.
        dialogTap(R.id.btn_cancel);
        assertNotNull(StubServer.order(unpaid.get("id")));
        tap(delete);
        dialogTap(R.id.btn_confirm);
        waitForToast("删除成功");
        assertNull(StubServer.order(unpaid.get("id")));
        assertEquals(0, count(list, "去支付"));

        ((RadioGroup) my.findViewById(R.id.rg_order)).check(R.id.rb_finished);
        waitForText(my, "查看订单");
        // The paid order appears only on the finished tab, once.
        assertEquals(1, count(list, "查看订单"));
        assertEquals("1", StubServer.order(paid.get("id")).get("paid"));
    }

    @Test
    public void failedOrderListsStopLoading() throws Exception {
        login();
        try {
            // 服务器出错：关掉加载框并提示，两个标签页都一样
            StubServer.answers.put("app_mall_dingdan/app_dingdan_complete_not", "500");
            StubServer.answers.put("app_mall_dingdan/app_dingdan_complete", "500");
            MyOrderActivity my = myOrders().get();
            waitForToast("已无更多数据");
            assertFalse(ProgressBarUtils.isExist());
            ShadowToast.reset();
            ((RadioGroup) my.findViewById(R.id.rg_order)).check(R.id.rb_finished);
            waitForToast("已无更多数据");
            assertFalse(ProgressBarUtils.isExist());

            // 回答到来之前已离开我的订单（按返回先关掉加载框，再关掉界面）
            StubServer.answers.put("app_mall_dingdan/app_dingdan_complete_not", "{\"code\":500}");
            MainActivity main = openMeTab();
            tap(main, R.id.relayout_order);
            Intent intent = started(main, MyOrderActivity.class);
            PausedExecutorService tasks = new PausedExecutorService();
            // Background AsyncTask work is queued on a paused executor. The answer can then be
            // released after the activity is destroyed.
            ShadowPausedAsyncTask.overrideExecutor(tasks);
            ActivityController<MyOrderActivity> left = Robolectric.buildActivity(MyOrderActivity.class, intent).setup();
            // Cancels the dialog as a back press would, then tears the screen down before any
            // answer.
            ProgressBarUtils.prodialog.cancel();
            left.pause().stop().destroy();
            // Runs the queued request and delivers its result to the destroyed activity. The test
            // passes if nothing throws.
            tasks.runAll();
            idle();
        } finally {
            // Restores the normal AsyncTask executor for later tests even if this one fails.
            ShadowPausedAsyncTask.reset();
            StubServer.answers.remove("app_mall_dingdan/app_dingdan_complete_not");
            StubServer.answers.remove("app_mall_dingdan/app_dingdan_complete");
        }
    }

    @Test
    public void viewOrderFromFinishedTab() throws Exception {
        Map<String, String> o = placeOrder(login(), true);
        MyOrderActivity my = finishedTab();
        tap(waitForText(my, "查看订单"));
        ShowOrderActivity show = open(ShowOrderActivity.class, started(my, ShowOrderActivity.class));
        waitForText(show, "订单编号: " + o.get("out_trade_no"));
        assertEquals("卖家名称: 长春星河汽车4S店", text(show, R.id.txt_dealer_name));
        assertEquals("外观:珍珠白 内饰:黑", text(show, R.id.txt_color));
        assertEquals("商品订金: 2000元", text(show, R.id.txt_goods_subscription));
        // buy_time comes from the server record, so the displayed time must match it exactly.
        assertEquals("下单时间: " + o.get("buy_time"), text(show, R.id.txt_order_time));
        assertEquals("交强保单号: 暂无", text(show, R.id.txt_strong_policy));
        assertEquals("购车资质图: 暂无", text(show, R.id.txt_buy_aptitude));
        // With no policy on record the text says 暂无 and the policy image stays hidden.
        assertFalse(show.findViewById(R.id.img_strong_policy).isShown());
    }

    @Test
    public void showOrderFailsToReloadOrIsLeft() throws Exception {
        Map<String, String> o = placeOrder(login(), true);
        MyOrderActivity my = finishedTab();
        tap(waitForText(my, "查看订单"));
        Intent look = started(my, ShowOrderActivity.class);
        try {
            // 回答不是订单：显示加载失败，点重新加载后显示订单
            StubServer.answers.put("app_mall_dingdan/app_dingdan_look", "not json");
            ShowOrderActivity show = open(ShowOrderActivity.class, look);
            waitUntil(() -> show.findViewById(R.id.loading_framelayout_failed).isShown());
            StubServer.answers.remove("app_mall_dingdan/app_dingdan_look");
            tap(show, R.id.loading_framelayout_reload);
            waitForText(show, "订单编号: " + o.get("out_trade_no"));
        } finally {
            // Repeated in finally so a failed wait above cannot leave the broken answer for later
            // tests.
            StubServer.answers.remove("app_mall_dingdan/app_dingdan_look");
        }
        // 回答到来之前已离开：界面不再更新（不因给已关闭的界面载图而崩溃）
        ActivityController<ShowOrderActivity> left = Robolectric.buildActivity(ShowOrderActivity.class, look).create().start().resume();
        left.pause().stop().destroy();
        // The answer is still stored in the private field "map". Its arrival without a crash shows
        // the late result is ignored safely. Renaming that field breaks this wait.
        waitUntil(() -> ReflectionHelpers.getField(left.get(), "map") != null);
    }

    // ---- 退单 ----

    @Test
    public void refundFromFinishedTab() throws Exception {
        Map<String, String> o = placeOrder(login(), true);
        ActivityController<MyOrderActivity> orders = myOrders();
        MyOrderActivity my = orders.get();
        ((RadioGroup) my.findViewById(R.id.rg_order)).check(R.id.rb_finished);
        tap(waitForText(my, "申请退单"));
        BackOrderActivity back = open(BackOrderActivity.class, started(my, BackOrderActivity.class));
        assertEquals("退款金额: 2000元", text(back, R.id.txt_goods_subscription));
        // The agreement checkbox text holds a ClickableSpan for the refund notice. Calling its
        // onClick directly stands in for tapping the linked words.
        TextView notice = (TextView) back.findViewById(R.id.chb_agree);
        Spanned link = (Spanned) notice.getText();
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(notice);
        assertEquals("http://mall.carmall.example/personal_member.php?a=notice", started(back, WebViewActivity.class).getStringExtra("url"));

        // Validation order: holder name, holder phone, phone format, bank, card number, then
        // agreement. Each step fills one field and expects the next message.
        submitSays(back, "持卡人姓名不能为空");
        type(back, R.id.edit_name, "钱七");
        submitSays(back, "持卡人电话不能为空");
        type(back, R.id.edit_phone, "139123");
        submitSays(back, "持卡人电话格式不对");
        type(back, R.id.edit_phone, "13912345678");
        submitSays(back, "开户银行不能为空");
        type(back, R.id.edit_bank, "星河银行长春分行");
        submitSays(back, "银行卡号不能为空");
        type(back, R.id.edit_card, "1234000011112222");
        tapGuarded(back, R.id.btn_submit);
        // Only the start and end of the message are checked, around the notice title.
        assertTrue(lastToast().startsWith("请阅读并同意《") && lastToast().endsWith("退款须知》"));
        // Tapping the checkbox ticks the agreement so the final submit can pass.
        tap(notice);
        ((Spinner) back.findViewById(R.id.spin_reason)).setSelection(1);
        type(back, R.id.edit_note, "颜色选错了");
        tapGuarded(back, R.id.btn_submit);
        waitForToast("提交成功");
        // The order map is the server record, so dd_status "1" and the holder fields show what the
        // refund request stored.
        assertEquals("1|钱七|13912345678|星河银行长春分行|1234000011112222|选错商品|颜色选错了", o.get("dd_status") + "|" + o.get("tui_name") + "|"
                + o.get("tui_tel") + "|" + o.get("open_bank") + "|" + o.get("bank_number") + "|" + o.get("tui_reason") + "|" + o.get("tui_content"));
        idleFor(Duration.ofSeconds(2));
        assertTrue(back.isFinishing());

        // 回到我的订单：已完成订单重新加载，显示“退单中...”，点开是退单进度
        orders.pause().resume();
        tap(waitForText(my, "退单中..."));
        assertNull(shown(my, "查看订单"));
        BackOrderStatusActivity status = open(BackOrderStatusActivity.class, started(my, BackOrderStatusActivity.class));
        waitForText(status, "退单审核中...");
        assertEquals("您的姓名: 钱七|银行卡号: 1234000011112222|退款金额: 2000元|退单原因: 选错商品|详细说明: 颜色选错了|提交日期: " + o.get("tui_time"),
                text(status, R.id.txt_name) + "|" + text(status, R.id.txt_card) + "|" + text(status, R.id.txt_goods_subscription) + "|"
                        + text(status, R.id.txt_back_reason) + "|" + text(status, R.id.txt_back_note) + "|" + text(status, R.id.txt_back_date));
    }

    @Test
    public void refundStatusFailsVisiblyAndMayBeLeft() throws Exception {
        // 还没退单：服务器答“退单记录不存在”（没有 data），两页都显示加载失败
        Map<String, String> o = placeOrder(login(), true);
        // Two screens for the same order. Before any refund exists, the server answers without
        // data and both must show the failure layout.
        Intent look = new Intent().putExtra("id", o.get("id"));
        ActivityController<BackOrderStatusActivity> left = Robolectric.buildActivity(BackOrderStatusActivity.class, look).setup();
        BackOrderStatusActivity status = open(BackOrderStatusActivity.class, look);
        waitForText(status, "加载失败");
        waitForText(left.get(), "加载失败");
        // Creates the refund on the server so that the next reload can succeed.
        post("app_dingdan_tui", new JSONObject().put("ddid", o.get("id")).put("name", "钱七").put("tel", "13912345678")
                .put("open_bank", "星河银行").put("bank_number", "1234000011112222").put("tui_reason", "不想要了"));

        // 退单后一页点重新加载就离开，另一页重新加载显示退单进度
        left.get().findViewById(R.id.loading_framelayout_reload).performClick();
        left.pause().stop().destroy();
        tap(status, R.id.loading_framelayout_reload);
        waitForText(status, "退单审核中...");
        // Gives the destroyed screen's request real time to finish on its background thread.
        // idle() then delivers the result, and the test passes if nothing crashes.
        Thread.sleep(300);
        idle();
    }

    @Test
    public void refundedOrderShowsDoneAndCannotBeOpened() throws Exception {
        Map<String, String> o = placeOrder(login(), true);
        // 后台审核通过了退单
        o.put("dd_status", "2");
        MyOrderActivity my = finishedTab();
        // An approved refund row cannot be tapped, and neither view nor delete is offered.
        assertFalse(waitForText(my, "退单成功").isClickable());
        assertNull(shown(my, "查看订单"));
        assertNull(shown(my, "删除订单"));
    }
}
