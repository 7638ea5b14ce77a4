/*
 * Robolectric tests that drive the dealer features through the dealers tab inside MainActivity,
 * the brand filter screen, the filtered dealer list and the single dealer page. They assert on
 * visible text, row counts, toasts and the intents each screen starts. Each test sets up its
 * starting state (a start city, a stored preference or a hand-built intent) and then moves forward
 * screen by screen. The intent that started() captures from one screen is handed to open(), so the
 * next activity is built from exactly what the previous one sent. Failures come from putting an
 * override for one endpoint into StubServer.answers, and every override set here is removed in a
 * finally block.
 */
package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.activity.DealerActivity;
import com.quarevan.cheshishangcheng.activity.DealerFilterActivity;
import com.quarevan.cheshishangcheng.activity.DealerListActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The unqualified helpers used below (openHome, tab, rows, tapRow, started, open, loadMore,
 * lastToast and the rest) are inherited from BrowseSteps or its ancestors.
 */
public class DealerTest extends BrowseSteps {

    // 商家页：从商家页签点一家；表头、轮播、在售车型，加载更多到底；点车进详情，已售完的车也打开它自己
    @Test
    public void dealerPageShowsHeaderCarouselAndItsCars() throws Exception {
        // The argument is the city the home screen starts with; the empty string in the next test
        // takes the no-location path instead.
        MainActivity main = openHome("长春");
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_dealer);
        // Index 2 is the dealers page, matching the rb_dealer button that was just checked.
        ListView dealers = (ListView) tab(main, 2).findViewById(R.id.list_dealer);
        // Rows arrive asynchronously, so the test polls until all three dealers are in before
        // tapping one.
        waitUntil(() -> rows(dealers) == 3);
        tapRow(dealers, "长春星河汽车4S店");
        // The dealer page is opened from the intent the main activity actually fired, so it gets
        // the same extras the tab sent.
        DealerActivity dealer = open(DealerActivity.class, started(main, DealerActivity.class));
        // The level line is the sign that the header request has returned, before the other header
        // fields are compared.
        waitForText(dealer, "商家级别: 4s店");
        assertEquals("长春星河汽车4S店", text(dealer.findViewById(R.id.txt_dealername)));
        assertEquals("所在城市: 吉林省 长春市", text(dealer.findViewById(R.id.txt_dealercity)));
        assertEquals("销售品牌: 星河", text(dealer.findViewById(R.id.txt_dealerbrand)));
        assertEquals("任何购车问题请拨打: 0431-81234561", text(dealer.findViewById(R.id.txt_dealerphone)));
        // The carousel indicator is expected to hold two dot children for this dealer.
        assertEquals(2, ((ViewGroup) dealer.findViewById(R.id.dotGroup)).getChildCount());

        ListView cars = (ListView) dealer.findViewById(R.id.list_dealer_car);
        // The first page already holds all three cars, so asking for more brings the no-more-data
        // toast and the count stays at three.
        assertEquals(3, rows(cars));
        loadMore(cars);
        waitUntil(() -> "已无更多数据".equals(lastToast()));
        assertEquals(3, rows(cars));
        tapRow(cars, "星河S5");
        // A car that is on sale passes its identifier to the detail page as the id extra.
        assertEquals("2", started(dealer, CarDetailActivity.class).getStringExtra("id"));
        // 已售完的行自己不接点击，由列表的点击打开；列表第0行是下拉头
        assertFalse(row(cars, "星河S7").isClickable());
        tapRow(cars, "星河S7");
        // The sold-out car reaches the same detail activity, but its identifier travels as
        // model_id rather than id.
        assertEquals("131", started(dealer, CarDetailActivity.class).getStringExtra("model_id"));
    }

    // 商家页签：没有定位时提示并列长春的商家；按品牌筛选，快速重复点提交不再开列表；列表只有该品牌的商家
    @Test
    public void dealersTabFiltersByBrandAndOpensADealer() throws Exception {
        MainActivity main = openHome("");
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_dealer);
        View tab = tab(main, 2);
        ListView dealers = (ListView) tab.findViewById(R.id.list_dealer);
        waitUntil(() -> rows(dealers) == 3);
        assertEquals("您未开启定位，已为您自动推荐长春地区经销商等相关信息", lastToast());
        // Each dealer row carries its sales phone line, checked here on the second dealer.
        assertNotNull(findText(row(dealers, "长春远星汽车城"), "销售电话: 0431-81234562"));

        tab.findViewById(R.id.txt_filter).performClick();
        DealerFilterActivity filter = open(DealerFilterActivity.class, started(main, DealerFilterActivity.class));
        // Waiting for a brand name shows that the brand list has loaded before 远航 is picked from
        // it.
        waitForText(filter, "山川");
        choose(filter.findViewById(R.id.layout_brand), "远航");
        // The first submit goes through tapGuarded; the plain performClick right after it is the
        // quick repeat that must be refused.
        tapGuarded(filter, R.id.btn_submit);
        Intent toList = started(filter, DealerListActivity.class);
        // The chosen brand reaches the list screen as the factory extra.
        assertEquals("远航", toList.getStringExtra("factory"));
        filter.findViewById(R.id.btn_submit).performClick();
        assertEquals("请勿重复点击", lastToast());
        // The refused repeat must not have queued a second list activity.
        assertNull(nextStarted(filter));

        DealerListActivity list = open(DealerListActivity.class, toList);
        waitForText(list, "长春远星汽车城");
        assertEquals("筛选详情", text(list.findViewById(R.id.txt_title)));
        ListView found = (ListView) list.findViewById(R.id.list_dealer);
        // Only one dealer is left after filtering; its row opens DealerActivity with the dealer id
        // as spid, here 2.
        assertEquals(1, rows(found));
        tapRow(found, "长春远星汽车城");
        assertEquals("2", started(list, DealerActivity.class).getStringExtra("spid"));
    }

    // 商家页签按存的城市列商家；该城市没有所选品牌的商家时提示暂无数据
    @Test
    public void dealersFollowTheStoredCity() throws Exception {
        MainActivity main = openHome("吉林");
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_dealer);
        View tab = tab(main, 2);
        ListView dealers = (ListView) tab.findViewById(R.id.list_dealer);
        // With 吉林 stored, the tab lists a single dealer.
        waitUntil(() -> rows(dealers) == 1);
        assertNotNull(row(dealers, "吉林市北山汽车城"));
        tab.findViewById(R.id.txt_filter).performClick();
        Intent toFilter = started(main, DealerFilterActivity.class);
        // The filter screen receives the stored city as the city extra, so the filtered list stays
        // within 吉林.
        assertEquals("吉林", toFilter.getStringExtra("city"));
        DealerFilterActivity filter = open(DealerFilterActivity.class, toFilter);
        waitForText(filter, "山川");
        choose(filter.findViewById(R.id.layout_brand), "山川");
        tapGuarded(filter, R.id.btn_submit);
        DealerListActivity list = open(DealerListActivity.class, started(filter, DealerListActivity.class));
        // No 吉林 dealer matches 山川, so the list shows the empty-result text instead of rows.
        waitForText(list, "相关条件暂无数据");
    }

    // 商家页签：加载更多失败后点重新加载，从第1页重排而不重复；离开后才到的非200回答不使应用崩溃
    @Test
    public void dealersTabReloadsFromPageOneAndIgnoresLateAnswers() throws Exception {
        // The city is stored before startApp, so the app already finds it when it launches.
        pref("location", "长春");
        ActivityController<MainActivity> app = startApp(false);
        ((RadioGroup) app.get().findViewById(R.id.rg_tab)).check(R.id.rb_dealer);
        View tab = tab(app.get(), 2);
        ListView dealers = (ListView) tab.findViewById(R.id.list_dealer);
        waitUntil(() -> rows(dealers) == 3);
        failPageThenReload(tab, dealers, "app_mall/app_dealer_list");
        // Three rows after the failed page and the reload mean that page one replaced the list
        // rather than being appended to it.
        assertEquals(3, rows(dealers));
        // The code-500 body is set before loadMore, so the reply that arrives after the activity
        // is destroyed is the refusal. The sleep and idle let it be delivered, and the test passes
        // as long as nothing throws.
        StubServer.answers.put("app_mall/app_dealer_list", "{\"code\":500}");
        try {
            loadMore(dealers);
            app.pause().stop().destroy();
            Thread.sleep(1000);
            idle();
        } finally {
            StubServer.answers.remove("app_mall/app_dealer_list");
        }
    }

    // 筛选详情：回答不是200时不再一直显示加载中；加载更多失败后重新加载，从第1页重排而不重复
    @Test
    public void dealerListEndsLoadingOnNon200AndReloadsFromPageOne() throws Exception {
        // Built by hand with the same city and factory extras the filter screen sends, so the list
        // can be opened without going through the filter.
        Intent toList = new Intent(RuntimeEnvironment.getApplication(), DealerListActivity.class)
                .putExtra("city", "长春").putExtra("factory", "远航");
        // That helper covers a refused first page; the list is then opened afresh for the reload
        // check.
        refusedFirstPageEndsLoading(DealerListActivity.class, toList, "app_mall/app_dealer_list");
        DealerListActivity list = open(DealerListActivity.class, toList);
        ListView found = (ListView) list.findViewById(R.id.list_dealer);
        waitUntil(() -> rows(found) == 1);
        // The decor view is the root in which the reload control is looked up, as the tab view is
        // in the previous test.
        failPageThenReload(list.getWindow().getDecorView(), found, "app_mall/app_dealer_list");
        assertEquals(1, rows(found));
    }

    // 商家页：在售车型请求失败可重新加载，没有车型（非200）时照常显示商家信息；
    // 未允许拨号时确定拨打就申请权限；离开后轮播不再翻页
    @Test
    public void dealerPageWithoutCarsCallsAndStopsItsCarouselOnLeaving() throws Exception {
        startApp(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealerActivity.class).putExtra("spid", "2");
        ActivityController<DealerActivity> page;
        // A bare 500 makes the car request fail outright, so the failed-loading frame with its
        // reload button appears.
        StubServer.answers.put("app_mall/app_shop_model", "500");
        try {
            page = Robolectric.buildActivity(DealerActivity.class, intent).setup();
            waitUntil(() -> page.get().findViewById(R.id.loading_framelayout_failed).isShown());
            // Before the reload the override becomes a code-500 body, so the dealer page is
            // expected to show its dealer details with no cars.
            StubServer.answers.put("app_mall/app_shop_model", "{\"code\":500}");
            tap(page.get(), R.id.loading_framelayout_reload);
            waitForText(page.get(), "任何购车问题请拨打: 0431-81234562");
        } finally {
            StubServer.answers.remove("app_mall/app_shop_model");
        }
        DealerActivity dealer = page.get();
        // With no cars, the car list stays hidden.
        assertFalse(dealer.findViewById(R.id.list_dealer_car).isShown());
        TextView phone = (TextView) dealer.findViewById(R.id.txt_dealerphone);
        Spanned spanned = (Spanned) phone.getText();
        // The phone number is a clickable span inside the text; calling its onClick directly acts
        // as a tap on that span.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(phone);
        dialogTap(R.id.btn_confirm);
        // Confirming the call without CALL_PHONE granted must request exactly that one permission,
        // which is denied here.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, answerPermission(dealer, false));

        // The pager is fetched before destroy. After four more seconds of idle time it must still
        // show page 0, so the carousel stopped turning pages with the activity.
        ViewPager pager = (ViewPager) dealer.findViewById(R.id.viewpager);
        page.pause().stop().destroy();
        idleFor(Duration.ofSeconds(4));
        assertEquals(0, pager.getCurrentItem());
    }
}
