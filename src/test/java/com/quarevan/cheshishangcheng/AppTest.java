/*
 * Shared base for the Robolectric tests of the app. It starts StubServer for each test class. It
 * then provides helpers that idle the main looper until a condition holds, find visible text in
 * view trees, click views, read dialogs and toasts, take started intents off the queue and write
 * preferences. Network replies come back to the main thread, so most checks go through waitUntil,
 * which idles and polls for up to 15 seconds. startApp answers the CALL_PHONE request that
 * MainActivity makes at launch, so that request is consumed before a test looks for any other
 * started intent.
 */
package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.activity.MainActivity;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

// 测试的共同部分：服务器替身、等待主线程出结果、查找与输入文字、点击、打开界面、登录状态
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Numbers freshPhone has already returned; a false result from add rejects a repeat, since two
     * nanoTime readings can map to the same number.
     */
    private static final Set<String> phones = new HashSet<String>();

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    // 应用的网络请求在别的线程上跑，结果经 Handler 回到主线程：空转主线程直到条件成立
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock time, not looper time, because the replies are produced on
        // real threads that looper time does not drive.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before the check lets results already posted land first, so a condition that
            // is already true returns without any sleep.
            idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition that becomes true in the last round
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("条件在 15 秒内没有成立");
            }
            // A short real sleep gives worker threads time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock, so delayed tasks
        // wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 主线程的时钟往前走（延时的任务随之执行）
    public static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    // 等到屏幕上出现这段文字，返回显示它的 TextView
    public static TextView waitForText(final Activity activity, final String text) throws Exception {
        waitUntil(() -> shown(activity, text) != null);
        // Looked up again because the lambda cannot pass its result out; nothing idles in between,
        // so the same view is found.
        return shown(activity, text);
    }

    public static void waitForToast(final String text) throws Exception {
        // Only the latest toast is compared, and the whole text must match; with no toast yet,
        // equals on null is false and the wait goes on.
        waitUntil(() -> text.equals(lastToast()));
    }

    // 屏幕上看得见的、含这段文字的 TextView
    public static TextView shown(Activity activity, String text) {
        // Searching from the decor view covers the title bar as well as the content.
        return findText(activity.getWindow().getDecorView(), text);
    }

    public static TextView findText(View view, String text) {
        // Matches a substring, and isShown needs the view and every ancestor to be visible; the
        // search is depth-first, so the first match in child order wins.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when nothing in the tree matches; waitForText polls on that.
        return null;
    }

    public static String text(View view) {
        // Casts without a check, so it works only for a TextView or a subclass such as Button or
        // EditText.
        return ((TextView) view).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /**
     * Sets the text directly, without key events or focus changes.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // 点一下，主线程随即处理
    public static void tap(View view) {
        // performClick runs the listener at once; idle then runs anything it posted to the main
        // looper.
        view.performClick();
        idle();
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    // 防连点的按钮（BtnClickUtils 按真实时间，500 毫秒内再点不算）：先等 600 毫秒
    public static void tapGuarded(View view) throws Exception {
        // No idle follows the click, so callers collect its effect with started or waitUntil.
        Thread.sleep(600);
        view.performClick();
    }

    public static void tapGuarded(Activity activity, int id) throws Exception {
        tapGuarded(activity.findViewById(id));
    }

    // 最近弹出的确认框（isquit 布局）：显示着时返回标题
    public static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when no dialog has been shown or the latest one is dismissed; only the latest
        // dialog is looked at, so an older one still showing is not seen.
        return dialog != null && dialog.isShowing() ? text(dialog.findViewById(R.id.txt_title)) : null;
    }

    public static void dialogTap(int id) {
        // Needs a dialog to have been shown; with none, getLatestDialog gives null and this
        // throws.
        tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Intent nextStarted(Activity activity) {
        // Removes the intent from the activity's queue, so each started intent can be taken once
        // and the next call sees the one after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    // 等到 activity 启动下一个界面，它必须是 cls；返回应用给它的 Intent
    public static Intent started(final Activity activity, Class<?> cls) throws Exception {
        // A one-slot array lets the lambda keep the intent it pops, which would otherwise be lost
        // from the queue.
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted(activity)) != null);
        // Compares the component class name, so this works only for explicit intents.
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // resumed and shown.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // 系统的权限对话框：结果像系统那样作为活动结果送回；返回所申请的权限
    public static String[] answerPermission(Activity activity, boolean granted) {
        // The permission request arrives as a started intent with ACTION_REQUEST_PERMISSIONS, and
        // this takes it off the queue.
        Intent ask = nextStarted(activity);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested permission gets the same answer.
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) {
            // Granting in the shadow application makes later permission checks pass; a denial
            // leaves the granted state as it was.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // Delivered as the result of the request intent, with the names and results extras that
        // the activity's permission callback reads.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
        return names;
    }

    // 打开应用（已同意隐私提示）：启动时它申请拨号权限，用户按 allowCalls 回答；返回的控制器可让它暂停、恢复
    public static ActivityController<MainActivity> startApp(boolean allowCalls) throws Exception {
        // Written before the activity is built, so MainActivity reads it during setup.
        pref("isPrivate", "0");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first intent MainActivity starts must be a request for exactly CALL_PHONE, or this
        // assertion fails.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, answerPermission(main.get(), allowCalls));
        return main;
    }

    // 打开应用并切到“我的”
    public static MainActivity openMeTab() throws Exception {
        // The call permission is denied, so nothing is granted in the shadow application.
        MainActivity main = startApp(false).get();
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_set);
        // Checking the radio button switches the tab through the group's listener, and idle runs
        // any fragment work it posted.
        idle();
        return main;
    }

    public static void pref(String key, String value) throws Exception {
        // Written to the Robolectric application, so any activity built afterwards reads the same
        // store.
        SharedPreferencesUtils.put(RuntimeEnvironment.getApplication(), key, value);
    }

    // 记下的值，没有时为 null
    public static String prefOf(String key) {
        Object v = SharedPreferencesUtils.get(RuntimeEnvironment.getApplication(), key, "");
        // A missing key and a stored empty string both give null.
        return "".equals(v) ? null : v.toString();
    }

    // 登录成功后 LoginActivity 写下的 prefs（应用读它们时缺省为 ""）
    public static void loggedIn(String phone, String username, String password, String nickname) throws Exception {
        // Only preferences are written and no login request is sent, so screens that read these
        // keys see a logged-in user.
        pref("phone", phone);
        pref("username", username);
        pref("password", password);
        pref("nickname", nickname);
    }

    // 服务器替身上没用过的手机号（它的数据在测试之间不清）
    public static String freshPhone() {
        String tel;
        // Repeats until the number is unknown to StubServer and has not been handed out before.
        do {
            // For example, a nanoTime remainder of 12345678 gives 13900000000 + 12345678 =
            // 13912345678.
            tel = String.valueOf(13900000000L + System.nanoTime() % 100000000L);
        } while (StubServer.user(tel) != null || !phones.add(tel));
        return tel;
    }
}
