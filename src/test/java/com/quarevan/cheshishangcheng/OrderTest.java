package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.quarevan.cheshishangcheng.activity.ArrangeActivity;
import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.activity.LoginActivity;
import com.quarevan.cheshishangcheng.activity.OrderActivity;
import com.quarevan.cheshishangcheng.activity.OrderFinishActivity;
import com.quarevan.cheshishangcheng.activity.BuyAptitudeActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;
import com.quarevan.cheshishangcheng.activity.MyOrderActivity;
import com.quarevan.cheshishangcheng.activity.ShowOrderActivity;
import com.quarevan.cheshishangcheng.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

// 报名、下单支付、支付未完成订单、我的订单、查看订单
public class OrderTest extends AppTest {

    private static int seq;
    private final PayTask.Answer unpaid = PayTask.answer;

    // 支付宝替身答“已支付”：结果里带上订单串中的订单号和金额（只有测试这样设）
    static final PayTask.Answer PAID = new PayTask.Answer() {
        public Map<String, String> payV2(String orderInfo) {
            Map<String, String> r = new HashMap<String, String>();
            try {
                String biz = URLDecoder.decode(orderInfo.replaceAll(".*biz_content=([^&]*).*", "$1"), "UTF-8");
                JSONObject b = new JSONObject(biz);
                JSONObject resp = new JSONObject().put("out_trade_no", b.getString("out_trade_no")).put("total_amount", b.getString("total_amount"));
                r.put("resultStatus", "9000");
                r.put("result", new JSONObject().put("alipay_trade_app_pay_response", resp).toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return r;
        }
    };

    @After
    public void restorePay() {
        PayTask.answer = unpaid;
    }

    // ---- 共用 ----

    static String freshPhone() {
        return "135" + String.format("%08d", (System.currentTimeMillis() / 10 + seq++) % 100000000L);
    }

    // 登录后 LoginActivity 写下的 username 与 phone
    static String login() throws Exception {
        String phone = freshPhone();
        pref("username", "u" + phone);
        pref("phone", phone);
        return phone;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent waitStarted(final Activity a) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = nextStarted(a);
                return started[0] != null;
            }
        });
        return started[0];
    }

    static void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(lastToast());
            }
        });
    }

    // 最上层的窗口（弹出框）
    @SuppressWarnings("unchecked")
    static View topWindow() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> list = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        return list.get(list.size() - 1);
    }

    static Map<String, String> lastOrder(String tel) {
        Map<String, String> last = null;
        for (Map<String, String> o : StubServer.orders) {
            if (o.get("tel").equals(tel)) {
                last = o;
            }
        }
        return last;
    }

    static int ordersOf(String tel) {
        int n = 0;
        for (Map<String, String> o : StubServer.orders) {
            if (o.get("tel").equals(tel)) {
                n++;
            }
        }
        return n;
    }

    static void post(String a, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.shop.example/?m=app&c=app_mall_dingdan&a=" + a).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
    }

    // 在服务器上下一张星河S3的订单，与 OrderActivity 发出的请求相同；paid 时再确认支付
    static Map<String, String> placeOrder(String tel, boolean paid) throws Exception {
        post("app_dingdan_pay_zhifubao", new JSONObject().put("tel", tel).put("name", "李四").put("phone", "13912345678")
                .put("city", "吉林省 长春市").put("dealer", "长春星河汽车4S店").put("color", "(外观) 珍珠白,(内饰) 黑")
                .put("id", "1").put("series_id", "11").put("model_id", "111").put("sale_dingjin", "2000元")
                .put("pay_style", "1").put("pay_platform", "3").toString());
        Map<String, String> o = lastOrder(tel);
        if (paid) {
            post("app_dingdan_pay_zhifubao_status", new JSONObject().put("order_no", o.get("out_trade_no")).put("fee", "2000.00").toString());
        }
        return o;
    }

    // 车型详情页（列表行点开时带 id、series_id、model_id），等到底部按钮可点
    static CarDetailActivity openCar() throws Exception {
        Intent intent = new Intent().putExtra("id", "1").putExtra("series_id", "11").putExtra("model_id", "111");
        final CarDetailActivity detail = Robolectric.buildActivity(CarDetailActivity.class, intent).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.txt_pay).isClickable();
            }
        });
        return detail;
    }

    // ---- 报名 ----

    @Test
    public void signUpFromCarDetail() throws Exception {
        CarDetailActivity detail = openCar();
        tap(detail.findViewById(R.id.txt_tel_arrange));
        ArrangeActivity arrange = Robolectric.buildActivity(ArrangeActivity.class, waitStarted(detail)).setup().get();
        final Spinner province = (Spinner) arrange.findViewById(R.id.spin_region_province);
        final Spinner city = (Spinner) arrange.findViewById(R.id.spin_region_city);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "长春市".equals(city.getSelectedItem());
            }
        });
        assertEquals("吉林省", province.getSelectedItem());
        assertEquals("星河S3 2024款 1.5L 手动舒适型", text(arrange, R.id.txt1_intentional_vehicle));
        province.setSelection(4);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "沈阳市".equals(city.getSelectedItem());
            }
        });
        city.setSelection(1);
        idle();

        View submit = arrange.findViewById(R.id.btn_submit);
        tap(submit);
        assertEquals("您的姓名不能为空", lastToast());
        type(arrange, R.id.edit_name, "王五");
        tap(submit);
        assertEquals("联系电话不能为空", lastToast());
        String phone = freshPhone();
        type(arrange, R.id.edit_phone, phone.substring(1));
        tap(submit);
        assertEquals("手机号格式不正确", lastToast());
        type(arrange, R.id.edit_phone, phone);
        type(arrange, R.id.edit_other, "周末看车");
        tap(submit);
        waitForToast("报名成功");

        Map<String, Object> signup = null;
        for (Map<String, Object> s : StubServer.signups) {
            if (phone.equals(s.get("tel"))) {
                signup = s;
            }
        }
        assertNotNull(signup);
        assertEquals("王五|1|11|111|5|31|3|周末看车", signup.get("name") + "|" + signup.get("id") + "|" + signup.get("s_id") + "|" + signup.get("m_id")
                + "|" + signup.get("p_id") + "|" + signup.get("c_id") + "|" + signup.get("from") + "|" + signup.get("content"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(arrange.isFinishing());
    }

    // ---- 下单支付 ----

    @Test
    public void orderAndPayByAlipayFromCarDetail() throws Exception {
        String phone = login();
        CarDetailActivity detail = openCar();
        tap(detail.findViewById(R.id.relayout_city));
        tap(findText(topWindow(), "长春市"));
        assertEquals("吉林省 长春市", text(detail, R.id.txt_city));
        tap(detail.findViewById(R.id.relayout_dealer));
        ListView dealers = (ListView) topWindow().findViewById(R.id.list_popup_dealer);
        View row = findText(dealers, "长春星河汽车4S店");
        dealers.performItemClick(row, dealers.getPositionForView(row), 0);
        idle();
        assertEquals("长春星河汽车4S店", text(detail, R.id.txt_dealer));
        tap(detail.findViewById(R.id.txt_pay));
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, waitStarted(detail)).setup().get();
        assertEquals("不限制外观内饰颜色", text(order, R.id.txt_color));
        assertEquals("售价:6.58万元", text(order, R.id.txt_price));
        assertEquals("2000元", text(order, R.id.txt_earnest_sure));

        View pay = order.findViewById(R.id.txt_pay);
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
        tap(order.findViewById(R.id.rbtn_wxpay));
        tap(pay);
        assertEquals("未安装微信或微信版本过低", lastToast());
        assertEquals(0, ordersOf(phone));

        // 支付宝替身答“未支付”：订单已在服务器上，未付款
        tap(order.findViewById(R.id.rbtn_alipay));
        tap(pay);
        waitForToast("支付失败");
        Map<String, String> unpaidOrder = lastOrder(phone);
        assertEquals("0|张三|13812345678|长春星河汽车4S店|吉林省|长春市|", unpaidOrder.get("paid") + "|" + unpaidOrder.get("lx_name") + "|" + unpaidOrder.get("lx_tel")
                + "|" + unpaidOrder.get("sp_name") + "|" + unpaidOrder.get("tc_p_name") + "|" + unpaidOrder.get("tc_c_name") + "|" + unpaidOrder.get("car_waiguan"));

        // 测试让它答“已支付”：服务器记下付款，结果页显示订单
        PayTask.answer = PAID;
        tap(pay);
        Intent finished = waitStarted(order);
        assertEquals(OrderFinishActivity.class.getName(), finished.getComponent().getClassName());
        Map<String, String> paidOrder = lastOrder(phone);
        assertEquals("1", paidOrder.get("paid"));
        assertEquals("0", unpaidOrder.get("paid"));
        assertEquals(paidOrder.get("id"), finished.getStringExtra("ddid"));
        OrderFinishActivity finish = Robolectric.buildActivity(OrderFinishActivity.class, finished).setup().get();
        assertEquals("支付成功", text(finish, R.id.txt_result));
        assertEquals("订单编号:" + paidOrder.get("out_trade_no"), text(finish, R.id.txt_order_code));
        assertEquals("2000元", text(finish, R.id.txt_fee));
    }

    @Test
    public void wechatPaidAnswerIsConfirmedWithServer() throws Exception {
        String phone = login();
        Map<String, String> o = placeOrder(phone, false);
        // OrderActivity 拉起微信支付前记下的订单号；微信答“已支付”由测试送来
        pref("WXorder", o.get("out_trade_no"));
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra(BaseResp.EXTRA_ERR_CODE, 0);
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        waitForText(wx, "订单编号:" + o.get("out_trade_no"));
        assertEquals("1", o.get("paid"));
        assertEquals("支付成功", text(wx, R.id.txt_result));
        assertEquals("2000元", text(wx, R.id.txt_fee));
        assertEquals("星河S3 2024款 1.5L 手动舒适型", text(wx, R.id.txt_carname));
        assertEquals("(外观)珍珠白,(内饰)黑", text(wx, R.id.txt_color));
        tap(wx.findViewById(R.id.btn_load_aptitude));
        Intent upload = waitStarted(wx);
        assertEquals(BuyAptitudeActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(o.get("id"), upload.getStringExtra("id"));
    }

    // ---- 我的订单 ----

    // 从“我的”页进入我的订单
    static MyOrderActivity openMyOrders() throws Exception {
        pref("isPrivate", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_set);
        idle();
        tap(main.findViewById(R.id.relayout_order));
        return Robolectric.buildActivity(MyOrderActivity.class, waitStarted(main)).setup().get();
    }

    static void finishedTab(MyOrderActivity my) {
        ((RadioGroup) my.findViewById(R.id.rg_order)).check(R.id.rb_finished);
        idle();
    }

    static View button(Activity a, String text) throws Exception {
        waitForText(a, text);
        return findText(a.getWindow().getDecorView(), text);
    }

    @Test
    public void payUnfinishedOrderFromMyOrders() throws Exception {
        String phone = login();
        Map<String, String> o = placeOrder(phone, false);
        MyOrderActivity my = openMyOrders();
        tap(button(my, "去支付"));
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, waitStarted(my)).setup().get();
        assertEquals(View.GONE, order.findViewById(R.id.edit_name).getVisibility());
        assertEquals("李四", text(order, R.id.txt_name_sure));
        assertEquals("13912345678", text(order, R.id.txt_phone_sure));
        assertEquals("(外观)珍珠白,(内饰)黑", text(order, R.id.txt_color));
        assertEquals("长春星河汽车4S店", text(order, R.id.txt_dealer));
        View pay = order.findViewById(R.id.txt_pay);
        tap(pay);
        assertEquals("请选择支付方式", lastToast());
        tap(order.findViewById(R.id.rbtn_alipay));
        PayTask.answer = PAID;
        tap(pay);
        Intent finished = waitStarted(order);
        assertEquals(o.get("id"), finished.getStringExtra("ddid"));
        assertEquals(o.get("out_trade_no"), finished.getStringExtra("out_trade_no"));
        assertEquals("1", o.get("paid"));
        assertEquals(1, ordersOf(phone));
    }

    @Test
    public void myOrdersListsByPhoneAndDeletes() throws Exception {
        login();
        MyOrderActivity empty = openMyOrders();
        waitForText(empty, "暂无未完成订单");
        finishedTab(empty);
        waitForText(empty, "暂无已完成订单");

        String phone = login();
        Map<String, String> unpaid = placeOrder(phone, false);
        Map<String, String> paid = placeOrder(phone, true);
        placeOrder(freshPhone(), false);
        MyOrderActivity my = openMyOrders();
        View delete = button(my, "删除订单");
        View list = my.findViewById(R.id.order_content);
        assertEquals(1, count(list, "去支付"));
        tap(delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(findText(confirm.getWindow().getDecorView(), "确定要删除该订单吗?"));
        tap(confirm.findViewById(R.id.btn_cancel));
        assertNotNull(StubServer.order(unpaid.get("id")));
        tap(delete);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        waitForToast("删除成功");
        assertNull(StubServer.order(unpaid.get("id")));
        assertEquals(0, count(list, "去支付"));

        finishedTab(my);
        waitForText(my, "查看订单");
        assertEquals(1, count(list, "查看订单"));
        assertNotNull(StubServer.order(paid.get("id")));
    }

    // 看得见的、含这段文字的文字个数
    static int count(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && ((TextView) view).getText().toString().contains(text) ? 1 : 0;
        }
        int n = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return n;
    }

    @Test
    public void viewOrderFromFinishedTab() throws Exception {
        String phone = login();
        Map<String, String> o = placeOrder(phone, true);
        MyOrderActivity my = openMyOrders();
        finishedTab(my);
        tap(button(my, "查看订单"));
        ShowOrderActivity show = Robolectric.buildActivity(ShowOrderActivity.class, waitStarted(my)).setup().get();
        waitForText(show, "订单编号: " + o.get("out_trade_no"));
        assertEquals("卖家名称: 长春星河汽车4S店", text(show, R.id.txt_dealer_name));
        assertEquals("星河S3 2024款 1.5L 手动舒适型", text(show, R.id.txt_carname));
        assertEquals("外观:珍珠白 内饰:黑", text(show, R.id.txt_color));
        assertEquals("商品订金: 2000元", text(show, R.id.txt_goods_subscription));
        assertEquals("下单时间: " + o.get("buy_time"), text(show, R.id.txt_order_time));
        assertEquals("交强保单号: 暂无", text(show, R.id.txt_strong_policy));
        assertEquals("商险保单号: 暂无", text(show, R.id.txt_insurance_policy));
        assertEquals("购车资质图: 暂无", text(show, R.id.txt_buy_aptitude));
        assertEquals(View.GONE, show.findViewById(R.id.img_strong_policy).getVisibility());
    }
}
