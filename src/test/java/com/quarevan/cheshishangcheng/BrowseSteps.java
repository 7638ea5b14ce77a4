/*
 * Steps shared by the browsing tests, built on AppTest. They open the home screen with a stored
 * location and reach a tab's fragment view by tag. Others pick a radio option by its label, find
 * and tap list rows by scrolling from the top, press and release a touch at a view's centre, count
 * data rows and press the load-more footer. The two failure helpers put an error reply for one
 * request into StubServer.answers and remove it in finally, so later tests get normal replies even
 * when an assertion fails.
 */
package com.quarevan.cheshishangcheng;


import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.quarevan.cheshishangcheng.activity.MainActivity;

import java.time.Duration;

import stubserver.StubServer;

// 看车这几项工作的测试共用的步骤：开首页、页签、点行、点选项、加载更多、手指点轮播
public abstract class BrowseSteps extends AppTest {

    static MainActivity openHome(String location) throws Exception {
        // Stored before startApp builds MainActivity, so the home screen uses this city from its
        // first request; an empty string gives the no-location case.
        pref("location", location);
        return startApp(false).get();
    }

    static View tab(MainActivity main, int index) {
        // The fragment tag is "tab" plus the index, so index 1 gives "tab1"; if no such fragment
        // exists, the lookup is null and this throws.
        return main.getSupportFragmentManager().findFragmentByTag("tab" + index).getView();
    }

    // 点一组单选按钮里写着 text 的那一个
    static void choose(View group, String text) {
        ViewGroup g = (ViewGroup) group;
        for (int i = 0; i < g.getChildCount(); i++) {
            // Compares the full label, so "8-12万" does not match a longer option; each child must
            // be a TextView for text() to read it.
            if (text(g.getChildAt(i)).equals(text)) {
                ((RadioButton) g.getChildAt(i)).performClick();
                return;
            }
        }
        throw new AssertionError("没有选项 " + text);
    }

    // 列表里显示着 text 的那一行（从顶上往下滚着找）
    static View row(ListView list, String text) {
        // Starts from the top every time, so a row above the current scroll position is still
        // found.
        list.setSelection(0);
        idle();
        // At most 40 half-height scrolls, about 20 list heights; past that the row counts as
        // absent.
        for (int n = 0; n < 40; n++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                // Only rows currently laid out are searched, because ListView recycles rows;
                // findText also needs the text to be shown.
                if (findText(list.getChildAt(c), text) != null) {
                    return list.getChildAt(c);
                }
            }
            // Scrolling half a height keeps an overlap, so a row cut by the bottom edge is seen
            // whole in the next round.
            list.scrollListBy(list.getHeight() / 2);
            idle();
        }
        throw new AssertionError("列表里没有 " + text);
    }

    // 点列表的一行，如手指点下时：行自己能点就由它处理，否则交给列表的 OnItemClickListener
    static void tapRow(ListView list, String text) {
        View row = row(list, text);
        // A clickable row handles the click itself, so it gets performClick rather than the list's
        // item-click path.
        if (row.isClickable()) {
            row.performClick();
        } else {
            // The position counts header views, which matches what the item-click listener
            // receives.
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    // 手指在 view 中间按下再抬起（事件从所在窗口的根视图派发）
    static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates; a view at (0, 300) sized 1080 by 400 is touched at
        // (540, 500).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        // Both events share this down time, as in a real gesture; the UP event gets a later event
        // time.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 200 ms of looper time between down and up stays under the long-press timeout and lets
        // pending callbacks run.
        idleFor(Duration.ofMillis(200));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The second wait runs the handlers posted on release.
        idleFor(Duration.ofMillis(200));
    }

    // 数据行数（不算下拉头和加载更多的尾）
    static int rows(ListView list) {
        // Removes the rows the wrapping adapter adds for headers and footers; 7 adapter items with
        // one header and one footer give 5 data rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    // 滚到底，点"查看更多"（列表尾上那一行字）
    static void loadMore(ListView list) throws Exception {
        // row finds the list child that holds the text, and findText narrows it to the TextView
        // that has the click; nothing waits here, so callers poll afterwards.
        findText(row(list, "查看更多"), "查看更多").performClick();
    }

    // 列表第1页的回答 code 不是 200：提示已无更多数据，不再一直显示加载中
    static void refusedFirstPageEndsLoading(Class<? extends Activity> cls, Intent intent, String call) throws Exception {
        // A JSON body with code 500 rather than a failed request, so the reply arrives but is
        // refused.
        StubServer.answers.put(call, "{\"code\":500}");
        try {
            Activity refused = open(cls, intent);
            waitForToast("已无更多数据");
            // The loading frame must be hidden by the time the toast has appeared.
            assertFalse(refused.findViewById(R.id.loading_framelayout_loading).isShown());
        } finally {
            // Removed in finally, so the override never reaches later tests.
            StubServer.answers.remove(call);
        }
    }

    // 加载更多时服务器出错，页面显示加载失败；点重新加载，等列表再显示出来
    static void failPageThenReload(View screen, ListView list, String call) throws Exception {
        // A plain "500" body, unlike the JSON code above, drives the failed-request path that
        // shows the failed frame.
        StubServer.answers.put(call, "500");
        try {
            loadMore(list);
            waitUntil(() -> screen.findViewById(R.id.loading_framelayout_failed).isShown());
        } finally {
            // Removed before the reload tap, so the retried request gets a normal reply.
            StubServer.answers.remove(call);
        }
        tap(screen.findViewById(R.id.loading_framelayout_reload));
        // The list shows again once the failed frame gives way to the reloaded page.
        waitUntil(list::isShown);
    }
}
