/*
 * End-to-end tests of browsing cars against StubServer replies. They cover the home tab, city
 * picking, the filter screen, the search tab and the paged car list. Each test takes the Intent an
 * activity started and opens the next activity from it, because Robolectric records started
 * activities without launching them. Counts and names asserted here come from the StubServer data
 * for the chosen city.
 */
package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.activity.CarListActivity;
import com.quarevan.cheshishangcheng.activity.CitySelectActivity;
import com.quarevan.cheshishangcheng.activity.FilterActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;
import com.quarevan.cheshishangcheng.activity.ProvinceSelectActivity;
import com.quarevan.cheshishangcheng.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import java.util.Map;

import stubserver.StubServer;

public class BrowseTest extends BrowseSteps {

    // 首页：轮播和圆点、在售品牌、热销车型格子，点品牌、更多、格子、筛选、轮播图
    @Test
    public void homeTabShowsBannerBrandsAndHotCarsAndOpensTheirScreens() throws Exception {
        MainActivity main = openHome("长春");
        waitForText(main, "长春在售品牌");
        View home = tab(main, 0);
        assertEquals("长春热销车型", text(home.findViewById(R.id.txt_cartype)));
        ViewPager banner = (ViewPager) home.findViewById(R.id.viewpager);
        // Two banner pages, with one dot for each page.
        assertEquals(2, banner.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.dotGroup)).getChildCount());
        ViewGroup brands = (ViewGroup) home.findViewById(R.id.layout_hot);
        assertEquals(3, brands.getChildCount());

        ViewGroup grid = (ViewGroup) home.findViewById(R.id.grid);
        assertEquals(4, grid.getChildCount());
        // The sale price and the guide price share one TextView, and findText matches the combined
        // string as a substring.
        TextView price = findText(grid.getChildAt(0), "6.58万元 7.28万元");
        Spanned spanned = (Spanned) price.getText();
        // The first strikethrough span must cover exactly the guide price, so only the second
        // price is crossed out.
        StrikethroughSpan strike = spanned.getSpans(0, spanned.length(), StrikethroughSpan.class)[0];
        assertEquals("7.28万元", spanned.subSequence(spanned.getSpanStart(strike), spanned.getSpanEnd(strike)).toString());
        assertNotNull(findText(grid.getChildAt(0), "订金: 2000元"));
        assertNotNull(findText(grid.getChildAt(0), "抢单"));
        assertNotNull(findText(grid.getChildAt(2), "已售完"));
        // The sold-out cell is not clickable, so it cannot open a detail screen.
        assertFalse(grid.getChildAt(2).isClickable());

        // Cell 1 opens the detail for model 121, and started also checks the target class.
        grid.getChildAt(1).performClick();
        assertEquals("121", started(main, CarDetailActivity.class).getStringExtra("model_id"));
        home.findViewById(R.id.txt_search).performClick();
        assertEquals("长春", started(main, FilterActivity.class).getStringExtra("city"));

        // 轮播第1张 click 为 true，打开网页；第2张不打开
        touch(banner);
        // A real down and up at the pager's centre hits the current page, which a performClick on
        // the pager would not reach.
        assertEquals("http://www.carshop.example/uploads/banner/1.png", started(main, WebViewActivity.class).getStringExtra("url"));
        banner.setCurrentItem(1);
        touch(banner);
        // null means the tap on the second page queued nothing.
        assertNull(nextStarted(main));

        // 点品牌：只列这个品牌的车，标题是品牌名
        brands.getChildAt(1).performClick();
        // started takes the intent off the queue, and open builds CarListActivity from it.
        CarListActivity list = open(CarListActivity.class, started(main, CarListActivity.class));
        waitForText(list, "远航M8");
        assertEquals("远航", text(list.findViewById(R.id.txt_title)));
        ListView lv = (ListView) list.findViewById(R.id.list_car);
        assertEquals(3, rows(lv));
        for (int i = 0; i < rows(lv); i++) {
            // i + 1 skips the header at adapter position 0; each row's map must have a series that
            // starts with the brand.
            assertTrue(((Map<?, ?>) lv.getItemAtPosition(i + 1)).get("series").toString().startsWith("远航"));
        }
    }

    // 首页：在售品牌或热销车型的请求失败时显示重新加载，点了只重发那一个；离开后轮播不再翻页
    @Test
    public void homeTabReloadsAFailedBrandOrHotCarRequestAndStopsTheBannerOnceLeft() throws Exception {
        pref("location", "长春");
        ActivityController<MainActivity> c = null;
        // Each of the two requests fails in turn, with a fresh app start each time.
        for (String call : new String[]{"app_mall/app_sale_brand", "app_mall/app_sale_model"}) {
            StubServer.answers.put(call, "500");
            try {
                // Started while the override is in place, so the first load hits it.
                c = startApp(false);
                View failed = tab(c.get(), 0).findViewById(R.id.loading_framelayout_failed);
                waitUntil(() -> failed.isShown());
            } finally {
                StubServer.answers.remove(call);
            }
            // Tapped after the override is removed, so the retried request succeeds while the
            // other reply must still be on the page.
            tap(tab(c.get(), 0).findViewById(R.id.loading_framelayout_reload));
            waitForText(c.get(), "长春热销车型");
            // 3 brands again shows the page is whole after only the failed request was reloaded.
            assertEquals(3, ((ViewGroup) tab(c.get(), 0).findViewById(R.id.layout_hot)).getChildCount());
        }
        ViewPager banner = (ViewPager) tab(c.get(), 0).findViewById(R.id.viewpager);
        // After destroy, 4 seconds of looper time would move an auto-turning banner off page 0.
        c.pause().stop().destroy();
        idleFor(Duration.ofSeconds(4));
        assertEquals(0, banner.getCurrentItem());
        // 首页还在加载时就离开：晚到的回答不再建页面
        startApp(false).pause().stop().destroy();
        // A second start waits for its own replies, which also gives the destroyed instance's
        // replies time to come in.
        waitForText(startApp(false).get(), "长春热销车型");
        // Half a second of real time for any late reply, then idle to run its callbacks; the test
        // passes as long as nothing throws.
        Thread.sleep(500);
        idle();
    }

    // 选城市：首页标题 → 省 → 市，首页按选中的城市重新加载；筛选页的城市行选完回到筛选页
    @Test
    public void cityPickedFromHomeTitleReloadsHomeAndFilterScreen() throws Exception {
        MainActivity main = openHome("长春");
        waitForText(main, "长春在售品牌");
        View home = tab(main, 0);
        // The left part of the home title starts province picking.
        home.findViewById(R.id.txt_title_left).performClick();
        Intent toProvince = started(main, ProvinceSelectActivity.class);
        Activity city = pickCity(toProvince, "吉林省", "吉林");
        // Hands the finished province screen's result back to MainActivity, as the system would.
        shadowOf(main).receiveResult(toProvince, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        waitForText(main, "吉林在售品牌");
        // The new city has 3 hot cars against 4 for 长春, so this count shows that the grid was
        // rebuilt.
        waitUntil(() -> ((ViewGroup) home.findViewById(R.id.grid)).getChildCount() == 3);
        ((ViewGroup) home.findViewById(R.id.layout_hot)).getChildAt(0).performClick();
        // A brand tap now carries the chosen city.
        assertEquals("吉林", started(main, CarListActivity.class).getStringExtra("city"));

        home.findViewById(R.id.txt_search).performClick();
        FilterActivity filter = open(FilterActivity.class, started(main, FilterActivity.class));
        waitForText(filter, "山川");
        // From the filter screen, pickCity returns the city screen, which starts a new
        // FilterActivity instead of returning a result.
        filter.findViewById(R.id.txt_city).performClick();
        Activity city2 = pickCity(started(filter, ProvinceSelectActivity.class), "辽宁省", "沈阳");
        FilterActivity filter2 = open(FilterActivity.class, started(city2, FilterActivity.class));
        assertEquals("沈阳", text(filter2.findViewById(R.id.txt_city)));
    }

    // 省份页点省、城市页点市。来自筛选页时返回已结束的城市页，否则把城市页的结果交给省份页，返回已结束的省份页
    private static Activity pickCity(Intent toProvince, String provinceName, String cityName) throws Exception {
        ProvinceSelectActivity province = open(ProvinceSelectActivity.class, toProvince);
        tapRow((ListView) province.findViewById(R.id.list_province), provinceName);
        Intent toCity = started(province, CitySelectActivity.class);
        CitySelectActivity city = open(CitySelectActivity.class, toCity);
        tapRow((ListView) city.findViewById(R.id.list_city), cityName);
        // The city screen finishes itself after the tap in both flows.
        assertTrue(city.isFinishing());
        // The source extra decides the flow; from the home title it is not "filter".
        if ("filter".equals(toProvince.getStringExtra("source"))) {
            return city;
        }
        // The city screen's result is copied to the province screen, which must then finish too.
        shadowOf(province).receiveResult(toCity, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        assertTrue(province.isFinishing());
        return province;
    }

    // 筛选页：品牌、价格、级别 → 列表只有相符的车；快速重复点提交不再开列表；无相符的车时提示
    @Test
    public void filterScreenListsOnlyMatchingCarsAndRefusesAFastRepeat() throws Exception {
        MainActivity main = openHome("长春");
        waitForText(main, "长春在售品牌");
        tab(main, 0).findViewById(R.id.txt_morefilter).performClick();
        FilterActivity filter = open(FilterActivity.class, started(main, FilterActivity.class));
        waitForText(filter, "山川");
        choose(filter.findViewById(R.id.layout_brand), "星河");
        choose(filter.findViewById(R.id.layout_price), "8-12万");
        choose(filter.findViewById(R.id.layout_level), "紧凑型");
        // The guarded tap waits first; the plain click right after falls inside the guard window.
        tapGuarded(filter, R.id.btn_submit);
        Intent toList = started(filter, CarListActivity.class);
        assertEquals("8-12万", toList.getStringExtra("price"));
        // Clicked at once after the guarded submit, so a toast appears instead of a second start.
        filter.findViewById(R.id.btn_submit).performClick();
        assertEquals("请勿重复点击", lastToast());
        // null proves no second list intent was queued.
        assertNull(nextStarted(filter));

        CarListActivity list = open(CarListActivity.class, toList);
        waitForText(list, "星河S5");
        assertEquals("筛选详情", text(list.findViewById(R.id.txt_title)));
        // Only one car matches brand, price and level together.
        assertEquals(1, rows((ListView) list.findViewById(R.id.list_car)));

        // The filter activity is still alive, so its options can be changed and submitted again.
        choose(filter.findViewById(R.id.layout_price), "25-40万");
        // tapGuarded waits again because the previous submit was recent.
        tapGuarded(filter, R.id.btn_submit);
        CarListActivity none = open(CarListActivity.class, started(filter, CarListActivity.class));
        waitForText(none, "相关条件暂无数据");
    }

    // 选车页签：没有定位时用长春并提示；选好条件提交，列表只有相符的车
    @Test
    public void searchTabListsOnlyMatchingCars() throws Exception {
        // An empty location triggers the fallback checked below.
        MainActivity main = openHome("");
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_search);
        View search = tab(main, 1);
        assertEquals("未定位到当前城市,已为您自动推荐到长春", lastToast());
        assertEquals("长春", text(search.findViewById(R.id.txt_city)));
        // Waits until 4 brand options have been built from the reply.
        waitUntil(() -> ((ViewGroup) search.findViewById(R.id.layout_brand)).getChildCount() == 4);
        choose(search.findViewById(R.id.layout_brand), "远航");
        choose(search.findViewById(R.id.layout_level), "MPV");
        tapGuarded(search.findViewById(R.id.btn_submit));
        Intent toList = started(main, CarListActivity.class);
        // A plain click inside the guard window gives the toast and no new start.
        search.findViewById(R.id.btn_submit).performClick();
        assertEquals("请勿重复点击", lastToast());
        assertNull(nextStarted(main));
        CarListActivity list = open(CarListActivity.class, toList);
        waitForText(list, "远航M8");
        assertEquals(1, rows((ListView) list.findViewById(R.id.list_car)));
    }

    // 车辆列表：第1页的 code 不是 200 时不再一直显示加载中；加载更多失败后重新加载从第1页重来，行不重复
    @Test
    public void carListEndsLoadingOnARefusalAndReloadsFromPageOne() throws Exception {
        // The same intent is used twice: first with a refused first page, then normally.
        Intent hot = new Intent(RuntimeEnvironment.getApplication(), CarListActivity.class).putExtra("city", "长春");
        refusedFirstPageEndsLoading(CarListActivity.class, hot, "app_mall/app_car_list");
        CarListActivity list = open(CarListActivity.class, hot);
        waitForText(list, "星河S3");
        ListView lv = (ListView) list.findViewById(R.id.list_car);
        // Page 2 fails, and the reload must start again from page 1.
        failPageThenReload(list.getWindow().getDecorView(), lv, "app_mall/app_car_list");
        waitForText(list, "星河S3");
        // 5 rows, as on the first load, shows the reload replaced the rows instead of appending to
        // them.
        assertEquals(5, rows(lv));
        loadMore(lv);
        // The next page adds 3 rows: 5 + 3 = 8.
        waitUntil(() -> rows(lv) == 8);
    }

    // 车辆列表：首页"更多>>"打开热销车型，分页加载到底，点一行进详情
    @Test
    public void carListPagesThroughTheCityAndOpensACar() throws Exception {
        MainActivity main = openHome("");
        waitForText(main, "长春热销车型");
        tab(main, 0).findViewById(R.id.txt_more).performClick();
        CarListActivity list = open(CarListActivity.class, started(main, CarListActivity.class));
        waitForText(list, "星河S3");
        assertEquals("热销车型", text(list.findViewById(R.id.txt_title)));
        ListView lv = (ListView) list.findViewById(R.id.list_car);
        // The first page holds 5 rows.
        assertEquals(5, rows(lv));
        loadMore(lv);
        waitUntil(() -> rows(lv) == 8);
        loadMore(lv);
        // A third load finds nothing more; the end is signalled by the toast, and the count stays
        // at 8.
        waitUntil(() -> "已无更多数据".equals(lastToast()));
        assertEquals(8, rows(lv));

        tapRow(lv, "星河S5");
        Intent detail = started(list, CarDetailActivity.class);
        // The row's car id and model id travel as extras.
        assertEquals("2", detail.getStringExtra("id"));
        assertEquals("121", detail.getStringExtra("model_id"));

        // 筛选图标：没有定位城市时筛选页显示长春
        list.findViewById(R.id.img_filter).performClick();
        FilterActivity filter = open(FilterActivity.class, started(list, FilterActivity.class));
        assertEquals("长春", text(filter.findViewById(R.id.txt_city)));
    }
}
