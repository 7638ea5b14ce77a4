/*
 * Robolectric tests for the Me tab and the screens reached from it: login state and avatar,
 * logout, calling support, feedback, update checks, cache clearing and the about page. State is
 * prepared through stored preferences and through StubServer's shared data. resetServer restores
 * the update entry and the bindRealServices property after every test. Failures come from putting
 * an override for one endpoint into StubServer.answers, which is removed in finally. Some tests
 * also read what the server recorded, such as the feedback list, to confirm that a request went
 * out with the right fields.
 */
package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.activity.AboutUsActivity;
import com.quarevan.cheshishangcheng.activity.LoginActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;
import com.quarevan.cheshishangcheng.activity.MineActivity;
import com.quarevan.cheshishangcheng.activity.MyOrderActivity;
import com.quarevan.cheshishangcheng.activity.QuestionActivity;
import com.quarevan.cheshishangcheng.activity.ShowImage;
import com.quarevan.cheshishangcheng.activity.WebViewActivity;
import com.quarevan.cheshishangcheng.fragment.Fragment_set;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.quarevan.cheshishangcheng.service.DownloadService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.zip.ZipInputStream;

import stubserver.StubServer;

// “我的”页：登录状态、头像、退出、意见反馈、检查更新、清除缓存、关于我们
public class MeTabTest extends AppTest {

    @After
    public void resetServer() {
        // Tests change the advertised version and mode and may turn on real service binding; this
        // puts the default update answer back and clears the property, so later tests start the
        // same way.
        StubServer.update.put("vision", StubServer.APK_VERSION);
        StubServer.update.put("mode", "2");
        System.clearProperty("robolectric.bindRealServices");
    }

    // 服务器替身里的已知用户登录后（有昵称和头像）
    static void knownUserLoggedIn() throws Exception {
        // Stores the known user's credentials with the nickname the tab is expected to show; the
        // icon is a path relative to the site root.
        loggedIn(StubServer.KNOWN_TEL, StubServer.KNOWN_NAME, StubServer.KNOWN_PASSWORD, "小张");
        pref("icon", "/uploads/avatar/1.png");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void meTabShowsLoginOrTheUserAndTheAvatarFullScreen() throws Exception {
        // 未登录：登录按钮；我的资料、我的订单都要先登录
        MainActivity activity = openMeTab();
        // Before login, the login text belongs to btn_login and the avatar is hidden.
        assertTrue(shown(activity, "登录").getId() == R.id.btn_login);
        assertFalse(activity.findViewById(R.id.img_icon).isShown());
        tap(activity, R.id.relayout_order);
        assertEquals("您还没有登录，是否去登录?", dialogTitle());
        dialogTap(R.id.btn_cancel);
        // Cancelling the login prompt starts nothing.
        assertNull(nextStarted(activity));
        tap(activity, R.id.relayout_mine);
        assertEquals("您还没有登录，是否去登录?", dialogTitle());
        dialogTap(R.id.btn_confirm);
        started(activity, LoginActivity.class);

        // 登录后：昵称和服务器上的头像（320×200，按短边裁成 200×200 的圆形：四角透明、中心有图）
        knownUserLoggedIn();
        // The tab is opened again after the preferences change, so it reads the logged-in state
        // fresh.
        final MainActivity me = openMeTab();
        waitForText(me, "小张");
        assertFalse(me.findViewById(R.id.btn_login).isShown());
        final ImageView icon = (ImageView) me.findViewById(R.id.img_icon);
        // The avatar loads asynchronously; the test waits for the 200-pixel-wide round bitmap
        // instead of the default icon.
        waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 200);
        Bitmap round = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals(200, round.getHeight());
        // In a 200×200 circle of radius 100 the corners lie outside, so they must be fully
        // transparent (pixel 0), while the centre at (100,100) holds image colour.
        for (int[] corner : new int[][]{{0, 0}, {199, 0}, {0, 199}, {199, 199}}) {
            assertEquals(0, round.getPixel(corner[0], corner[1]));
        }
        assertTrue(round.getPixel(100, 100) != 0);
        tap(me, R.id.relayout_mine);
        started(me, MineActivity.class);
        tap(me, R.id.relayout_order);
        started(me, MyOrderActivity.class);

        // 点头像：全屏显示，点一下关闭
        tap(me, R.id.img_icon);
        Intent intent = started(me, ShowImage.class);
        // The viewer gets an absolute URL made from the site root and the stored relative icon
        // path.
        assertEquals("http://www.mall.example/uploads/avatar/1.png", intent.getStringExtra("iconurl"));
        ShowImage show = open(ShowImage.class, intent);
        View big = show.findViewById(R.id.bigicon);
        assertTrue(big.isShown());
        // 整张图按比例放进去，不裁边：320×200 的头像仍是 8:5
        final Drawable[] d = new Drawable[1];
        // The big image may arrive as a fade transition or as a plain Glide drawable; layer 1 of
        // the transition is the image being faded to.
        waitUntil(() -> (d[0] = ((ImageView) big).getDrawable()) instanceof TransitionDrawable || d[0] instanceof GlideBitmapDrawable);
        if (d[0] instanceof TransitionDrawable) d[0] = ((TransitionDrawable) d[0]).getDrawable(1);
        // 8·height must equal 5·width within 8; for 320×200 both sides give 1600, so the whole
        // picture kept its 8:5 shape.
        assertEquals(8 * d[0].getIntrinsicHeight(), 5 * d[0].getIntrinsicWidth(), 8);
        big.performClick();
        assertTrue(show.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarThatIsNoImageOrNotSquare() throws Exception {
        // 头像地址回的不是图片：留着默认图标，不崩
        pref("username", "nobody");
        // The icon path points at an endpoint that answers plain text. After 1.5 seconds for the
        // failed load, the view must still hold the very same drawable object.
        pref("icon", "/?m=app&c=app_img&a=bad");
        StubServer.answers.put("app_img/bad", "not an image");
        try {
            ImageView icon = (ImageView) openMeTab().findViewById(R.id.img_icon);
            Drawable before = icon.getDrawable();
            Thread.sleep(1500);
            idle();
            assertSame(before, icon.getDrawable());
        } finally {
            StubServer.answers.remove("app_img/bad");
        }
        // 宽图（蓝、红、蓝三段）：取中间的正方形做圆形，不压扁
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(wide).drawRect(50, 0, 150, 100, red);
        assertEquals(Color.RED, new Fragment_set().toRoundBitmap(wide).getPixel(10, 50));
    }

    @Test
    public void callCustomerServiceAsksForThePermission() throws Exception {
        MainActivity activity = openMeTab();// 启动时没给拨号权限
        tap(activity, R.id.relayout_customerservice);
        dialogTap(R.id.btn_confirm);
        // The first confirm only requests CALL_PHONE; once it is granted, the second confirm
        // starts the call.
        assertEquals(Manifest.permission.CALL_PHONE, answerPermission(activity, true)[0]);
        tap(activity, R.id.relayout_customerservice);
        dialogTap(R.id.btn_confirm);
        assertEquals(Intent.ACTION_CALL, nextStarted(activity).getAction());
    }

    @Test
    public void avatarAndNameFallBack() throws Exception {
        // 没有昵称时显示用户名，没有头像时是默认图标；iconData 优先于 icon
        pref("username", "nobody");
        MainActivity activity = openMeTab();
        assertEquals("nobody", text(activity, R.id.txt_username));
        ImageView icon = (ImageView) activity.findViewById(R.id.img_icon);
        // The default icon is recognised by the resource it was created from.
        assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        pref("icon", "/uploads/avatar/1.png");
        pref("iconData", "http://www.mall.example/uploads/avatar/2.png");
        MainActivity other = openMeTab();
        tap(other, R.id.img_icon);
        // With both keys set, the viewer receives the iconData URL rather than one built from
        // icon.
        assertEquals("http://www.mall.example/uploads/avatar/2.png", nextStarted(other).getStringExtra("iconurl"));
    }

    @Test
    public void logOutClearsTheUserAndAsksToLogInAgain() throws Exception {
        knownUserLoggedIn();
        MainActivity activity = openMeTab();
        waitForText(activity, "小张");
        // 取消：仍是登录状态
        tap(activity, R.id.relayout_exit);
        assertEquals("确定退出?", dialogTitle());
        dialogTap(R.id.btn_cancel);
        assertTrue(activity.findViewById(R.id.txt_username).isShown());

        tap(activity, R.id.relayout_exit);
        dialogTap(R.id.btn_confirm);
        // Confirming logout hides the user views, shows login again and removes these four keys
        // from preferences.
        assertFalse(activity.findViewById(R.id.txt_username).isShown());
        assertFalse(activity.findViewById(R.id.img_icon).isShown());
        assertFalse(activity.findViewById(R.id.relayout_exit).isShown());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
        for (String key : new String[] {"username", "nickname", "icon", "password"}) {
            assertNull(prefOf(key));
        }
        // 退出后我的资料又要先登录（我的订单看的是同一个 username）
        tap(activity, R.id.relayout_mine);
        assertNull(nextStarted(activity));
        assertEquals("您还没有登录，是否去登录?", dialogTitle());
    }

    /**
     * Fills both fields and submits through tapGuarded; callers then check the toast or the server
     * record.
     */
    static void submit(QuestionActivity activity, String question, String contact) throws Exception {
        type(activity, R.id.edit_question, question);
        type(activity, R.id.edit_contact, contact);
        tapGuarded(activity, R.id.btn_submit);
    }

    /**
     * Polls until the latest dialog has this title, for dialogs that open only after a server
     * reply.
     */
    static void waitForDialog(String title) throws Exception {
        waitUntil(() -> title.equals(dialogTitle()));
    }

    /**
     * Linear search through the feedback the server recorded; it returns the first entry with this
     * contact, or null if none came in.
     */
    static Map<String, Object> feedbackFrom(String contact) {
        for (Map<String, Object> f : StubServer.feedback) {
            if (contact.equals(f.get("contact"))) return f;
        }
        return null;
    }

    @Test
    public void sendFeedback() throws Exception {
        MainActivity main = openMeTab();
        tap(main, R.id.relayout_feedback);
        QuestionActivity activity = open(QuestionActivity.class, nextStarted(main));
        submit(activity, "", "");
        assertEquals("请填写您的意见！", lastToast());
        // nanoTime makes the question text unique to this run.
        String question = "希望能按油耗筛选车型 " + System.nanoTime();
        submit(activity, question, "1390000");
        // The seven-digit 1390000 is refused as a contact, while the eleven-digit number below is
        // accepted.
        assertEquals("联系方式不正确,请重新填写！", lastToast());
        submit(activity, question, "13911112222");
        waitForToast("提交成功");
        Map<String, Object> sent = feedbackFrom("13911112222");
        assertEquals(question, sent.get("content"));
        assertEquals("5", sent.get("f"));
        // The page finishes itself some time after success; two seconds of idle time cover that
        // delay.
        idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackChecksAndServerRefusal() throws Exception {
        // Built directly with setup, without going through the Me tab.
        QuestionActivity activity = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) text.append('车');
        // 200 characters are allowed; the 201st triggers the over-limit toast, which names one
        // extra character.
        submit(activity, text + "多", "a@b.cn");
        assertEquals("您已超出1个字", lastToast());
        // 200 个字可以，接着查联系方式
        submit(activity, text.toString(), "");
        assertEquals("请填写您的联系方式！", lastToast());
        // 快速再点一次
        tap(activity, R.id.btn_submit);
        assertEquals("请勿重复点击", lastToast());
        // 邮箱可作联系方式；只有空格的意见过了本地检查，服务器不收：提交失败，按钮可再点
        String mail = "user" + System.nanoTime() + "@example.cn";
        submit(activity, "   ", mail);
        // The button stays unclickable while the request is out and becomes clickable again after
        // the refusal.
        assertFalse(activity.findViewById(R.id.btn_submit).isClickable());
        waitForToast("提交失败,请重试");
        assertTrue(activity.findViewById(R.id.btn_submit).isClickable());
        assertNull(feedbackFrom(mail));
        assertFalse(activity.isFinishing());
        // 网络出错（HTTP 500）：同样提示失败，按钮可再点
        StubServer.answers.put("app_my_data/app_feedback", "500");
        try {
            // Toasts are cleared so that waitForToast cannot match the identical failure toast
            // from the previous submit.
            ShadowToast.reset();
            submit(activity, "意见", mail);
            waitForToast("提交失败,请重试");
            assertTrue(activity.findViewById(R.id.btn_submit).isClickable());
        } finally {
            StubServer.answers.remove("app_my_data/app_feedback");
        }
    }

    @Test
    public void checkForUpdateAndInstallTheNewApk() throws Exception {
        MainActivity activity = openMeTab();
        // The entry shows the installed version name 1.0.
        assertTrue(shown(activity, "检查新版本 (当前版本:1.0)") != null);
        // 服务器版本不比本机新（versionCode 1）
        StubServer.update.put("vision", 1);
        tap(activity, R.id.relayout_checkVersion);
        waitForToast("当前已经是最新版本！");

        // 新版本，mode 2：启动并绑定下载服务，下载安装包后交给安装程序
        StubServer.update.put("vision", 2);
        tap(activity, R.id.relayout_checkVersion);
        waitForDialog("检测到新版本,是否下载更新?");
        // Real service binding is switched on just before confirming so that DownloadService
        // actually runs; resetServer clears the property afterwards.
        System.setProperty("robolectric.bindRealServices", "true");
        dialogTap(R.id.btn_confirm);
        final Application app = RuntimeEnvironment.getApplication();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        final Intent[] install = new Intent[1];
        // The install intent appears only after the download completes, so the test polls for it.
        waitUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The package is offered as a content URI of the app's file provider, and the read-grant
        // flag is set so the installer is allowed to open it.
        assertEquals("com.cheshishangcheng.fileprovider", install[0].getData().getAuthority());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // 安装程序经 FileProvider 读到的是替身服务器上的安装包（流不关：Robolectric 在这个 JDK 上关不了它）
        InputStream apk = app.getContentResolver().openInputStream(install[0].getData());
        // The first zip entry is expected to be placeholder.txt, which shows the downloaded bytes
        // are the package the server serves.
        assertEquals("placeholder.txt", new ZipInputStream(apk).getNextEntry().getName());
    }

    @Test
    public void leavingBeforeTheUpdateAnswer() throws Exception {
        ActivityController<MainActivity> main = startApp(false);
        // 首页先加载完（它的回答不在这里查）
        View home = BrowseSteps.tab(main.get(), 0);
        // The home grid is waited for so that only the update request is still pending when the
        // activity goes away.
        waitUntil(() -> ((ViewGroup) home.findViewById(R.id.grid)).getChildCount() > 0);
        ((RadioGroup) main.get().findViewById(R.id.rg_tab)).check(R.id.rb_set);
        idle();
        StubServer.update.put("vision", 2);
        // The activity is destroyed right after the click, so the update answer arrives after the
        // screen is gone; no dialog may open for it.
        main.get().findViewById(R.id.relayout_checkVersion).performClick();
        main.pause().stop().destroy();
        Thread.sleep(1500);
        idle();
        assertNull(dialogTitle());
    }

    @Test
    public void updateModeOneOpensThePageAndNoNetworkAsksNothing() throws Exception {
        MainActivity activity = openMeTab();
        // With mode 1, confirming opens the package URL in WebViewActivity instead of starting the
        // download service.
        StubServer.update.put("mode", "1");
        tap(activity, R.id.relayout_checkVersion);
        waitForDialog("检测到新版本,是否下载更新?");
        dialogTap(R.id.btn_cancel);
        assertNull(nextStarted(activity));
        tap(activity, R.id.relayout_checkVersion);
        waitForDialog("检测到新版本,是否下载更新?");
        dialogTap(R.id.btn_confirm);
        Intent intent = started(activity, WebViewActivity.class);
        assertEquals("http://www.mall.example" + StubServer.APK_PATH, intent.getStringExtra("url"));
        // img_url is sent as an empty string, and no service is started on this path.
        assertEquals("", intent.getStringExtra("img_url"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the check stops before any request and shows the no-network
        // toast, whose text begins with a space.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(activity, R.id.relayout_checkVersion);
        assertEquals(" 当前网络不可用,请检查网络设置", lastToast());
    }

    /**
     * Creates missing parent directories and writes the given number of zero bytes.
     */
    static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }

    @Test
    public void clearTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two internal files of 1024 bytes and one external file of 512 bytes. The size shown is
        // 2.00KB, that is 2048 bytes, so only the internal cache directory and its img subfolder
        // count toward it.
        write(new File(app.getCacheDir(), "a.bin"), 1024);
        write(new File(app.getCacheDir(), "img/b.bin"), 1024);
        write(new File(app.getExternalCacheDir(), "c.bin"), 512);
        MainActivity activity = openMeTab();
        TextView size = (TextView) activity.findViewById(R.id.txt_cache);
        assertEquals("2.00KB", size.getText().toString());
        tap(activity, R.id.relayout_clean);
        assertEquals("确定要清除缓存吗?", dialogTitle());
        dialogTap(R.id.btn_cancel);
        // Cancelling leaves the files in place.
        assertTrue(new File(app.getCacheDir(), "img/b.bin").exists());
        tap(activity, R.id.relayout_clean);
        dialogTap(R.id.btn_confirm);
        // Confirming empties both cache directories, subfolders included, and the size then reads
        // 0B.
        assertEquals(0, app.getCacheDir().list().length);
        assertEquals(0, app.getExternalCacheDir().list().length);
        assertEquals("0B", size.getText().toString());
    }

    @Test
    public void aboutUsShowsTheVersion() throws Exception {
        MainActivity main = openMeTab();
        tap(main, R.id.relayout_aboutus);
        AboutUsActivity activity = open(AboutUsActivity.class, started(main, AboutUsActivity.class));
        // The about page shows the version name in the form V1.0 for Android.
        assertEquals("V1.0 for Android", text(activity, R.id.txt_version));
        tap(activity, R.id.exit);
        assertTrue(activity.isFinishing());
    }
}
