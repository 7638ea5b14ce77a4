/*
 * Checks that the main screen has four tabs and starts on home, and that visiting tabs leaves one
 * fragment per tab tagged tab0 to tab3, with the checked one visible and home hidden.
 */
package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import com.quarevan.cheshishangcheng.activity.MainActivity;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnHomeTabAndShowsFourTabs() throws Exception {
        MainActivity activity = startApp(false).get();
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.rg_tab);
        assertEquals(4, tabs.getChildCount());
        assertEquals(R.id.rb_main, tabs.getCheckedRadioButtonId());
        // Home content is waited for before switching away, so the home fragment has finished
        // loading.
        waitForText(activity, "长春在售品牌");
        tabs.check(R.id.rb_set);
        waitForText(activity, "登录");
        tabs.check(R.id.rb_search);
        // All four tabs have now been checked at least once, which is why every tag is expected to
        // exist.
        tabs.check(R.id.rb_dealer);
        for (int i = 0; i < 4; i++) {
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tab" + i));
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tab2").isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tab0").isHidden());
    }
}
