package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.activity.DealerActivity;
import com.quarevan.cheshishangcheng.activity.DealerFilterActivity;
import com.quarevan.cheshishangcheng.activity.DealerListActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;

import org.junit.Test;

public class DealerTest extends BrowseSteps {

    // 商家页：从商家页签点一家；表头、轮播、在售车型，加载更多到底；点车进详情，已售完的车也打开它自己
    @Test
    public void dealerPageShowsHeaderCarouselAndItsCars() throws Exception {
        MainActivity main = openHome("长春");
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_dealer);
        ListView dealers = (ListView) tab(main, 2).findViewById(R.id.list_dealer);
        waitUntil(() -> rows(dealers) == 3);
        tapRow(dealers, "长春星河汽车4S店");
        DealerActivity dealer = open(DealerActivity.class, started(main, DealerActivity.class));
        waitForText(dealer, "商家级别: 4s店");
        assertEquals("长春星河汽车4S店", text(dealer.findViewById(R.id.txt_dealername)));
        assertEquals("所在城市: 吉林省 长春市", text(dealer.findViewById(R.id.txt_dealercity)));
        assertEquals("销售品牌: 星河", text(dealer.findViewById(R.id.txt_dealerbrand)));
        assertEquals("任何购车问题请拨打: 0431-81234561", text(dealer.findViewById(R.id.txt_dealerphone)));
        assertEquals(2, ((ViewGroup) dealer.findViewById(R.id.dotGroup)).getChildCount());

        ListView cars = (ListView) dealer.findViewById(R.id.list_dealer_car);
        assertEquals(3, rows(cars));
        loadMore(cars);
        waitUntil(() -> "已无更多数据".equals(lastToast()));
        assertEquals(3, rows(cars));
        tapRow(cars, "星河S5");
        assertEquals("2", started(dealer, CarDetailActivity.class).getStringExtra("id"));
        // 已售完的行自己不接点击，由列表的点击打开；列表第0行是下拉头
        assertFalse(row(cars, "星河S7").isClickable());
        tapRow(cars, "星河S7");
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
        assertNotNull(findText(row(dealers, "长春远星汽车城"), "销售电话: 0431-81234562"));

        tab.findViewById(R.id.txt_filter).performClick();
        DealerFilterActivity filter = open(DealerFilterActivity.class, started(main, DealerFilterActivity.class));
        waitForText(filter, "山川");
        choose(filter.findViewById(R.id.layout_brand), "远航");
        tapGuarded(filter, R.id.btn_submit);
        Intent toList = started(filter, DealerListActivity.class);
        assertEquals("远航", toList.getStringExtra("factory"));
        filter.findViewById(R.id.btn_submit).performClick();
        assertEquals("请勿重复点击", lastToast());
        assertNull(nextStarted(filter));

        DealerListActivity list = open(DealerListActivity.class, toList);
        waitForText(list, "长春远星汽车城");
        assertEquals("筛选详情", text(list.findViewById(R.id.txt_title)));
        ListView found = (ListView) list.findViewById(R.id.list_dealer);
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
        waitUntil(() -> rows(dealers) == 1);
        assertNotNull(row(dealers, "吉林市北山汽车城"));
        tab.findViewById(R.id.txt_filter).performClick();
        Intent toFilter = started(main, DealerFilterActivity.class);
        assertEquals("吉林", toFilter.getStringExtra("city"));
        DealerFilterActivity filter = open(DealerFilterActivity.class, toFilter);
        waitForText(filter, "山川");
        choose(filter.findViewById(R.id.layout_brand), "山川");
        tapGuarded(filter, R.id.btn_submit);
        DealerListActivity list = open(DealerListActivity.class, started(filter, DealerListActivity.class));
        waitForText(list, "相关条件暂无数据");
    }
}
