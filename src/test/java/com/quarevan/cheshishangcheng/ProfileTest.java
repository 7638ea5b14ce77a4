/*
 * Checks editing the profile end to end against StubServer. Each row of MineActivity starts
 * ChangeInfoActivity for a result, and the typed value is checked on the page, then sent to the
 * server. A successful save is handed back to MineActivity. change opens the editor from a row and
 * types the value. save clicks save, waits for success and the two-second close, then passes the
 * result back by hand. expectOnlyToast asserts that a refused save shows one toast and leaves the
 * page open. The user map read before the edits is asserted after them, so it reflects the
 * server's record. StubServer.answers overrides an endpoint for all tests and is cleared in a
 * finally block.
 */
package com.quarevan.cheshishangcheng;

import static com.quarevan.cheshishangcheng.AccountTest.getCode;
import static com.quarevan.cheshishangcheng.AccountTest.newUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;

import com.quarevan.cheshishangcheng.activity.ChangeInfoActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;
import com.quarevan.cheshishangcheng.activity.MineActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

// 我的资料与修改资料
public class ProfileTest extends AppTest {

    @Test
    public void editMyInfoFromMeTab() throws Exception {
        String tel = logIn("小赵");
        Map<String, String> user = StubServer.user(tel);
        ActivityController<MainActivity> main = startApp(false);
        ((RadioGroup) main.get().findViewById(R.id.rg_tab)).check(R.id.rb_set);
        main.get().findViewById(R.id.relayout_mine).performClick();
        MineActivity mine = open(MineActivity.class, nextStarted(main.get()));
        // The phone number shown must equal the account's number.
        assertEquals(tel, text(mine, R.id.txt_phone));

        save(mine, change(mine, R.id.relayout_realname, "张三"));
        assertEquals("张三", user.get("realname"));
        assertEquals("张三", text(mine, R.id.txt_realname));

        ChangeInfoActivity info = change(mine, R.id.relayout_email, "zhangsan@mail");
        // A rejected address never reaches the server: email stays the empty string a new user
        // starts with.
        expectOnlyToast(info, "邮箱格式不正确");
        assertEquals("", user.get("email"));
        // The same editor stays open, so the corrected value is typed and saved there.
        type(info, R.id.edit_changeinfo, "zhangsan@mail.example");
        save(mine, info);
        assertEquals("zhangsan@mail.example", user.get("email"));
        assertEquals("zhangsan@mail.example", text(mine, R.id.txt_email));

        save(mine, change(mine, R.id.relayout_nickname, "老张"));
        assertEquals("老张", user.get("nickname"));
        assertEquals("老张", text(mine, R.id.txt_nickname));
        save(mine, change(mine, R.id.relayout_address, "长春市人民大街1号"));
        assertEquals("长春市人民大街1号", user.get("address"));
        assertEquals("长春市人民大街1号", text(mine, R.id.txt_address));

        String newTel = freshPhone();
        info = change(mine, R.id.relayout_phone, newTel);
        // A phone change needs a code sent to the new number. The new number must reach the
        // server, the stored "phone" pref and the screen.
        type(info, R.id.edit_chkcode, getCode(info, newTel));
        save(mine, info);
        assertEquals(newTel, user.get("tel1"));
        assertEquals(newTel, prefOf("phone"));
        assertEquals(newTel, text(mine, R.id.txt_phone));

        // 回到“我的”，显示新昵称
        main.pause().resume();
        assertEquals("老张", text(main.get(), R.id.txt_username));
    }

    @Test
    public void changeInfoChecksSendNothing() throws Exception {
        String tel = logIn("");
        // A second account whose number is later offered for binding, so the server can refuse it.
        String other = newUser("", "123456");
        ChangeInfoActivity info = start("真实姓名:", "");
        info.findViewById(R.id.txt_title_right).performClick();
        assertEquals("真实姓名不能为空", lastToast());

        info = start("手机绑定:", tel);
        info.findViewById(R.id.txt_title_right).performClick();
        assertEquals("手机号不能为空", lastToast());
        // A seven-digit number gets one toast from the get-code button and a different one from
        // save.
        type(info, R.id.edit_changeinfo, "1390000");
        info.findViewById(R.id.btn_getcode).performClick();
        assertEquals("请输入正确的手机号", lastToast());
        expectOnlyToast(info, "手机号格式不正确");
        String newTel = freshPhone();
        type(info, R.id.edit_changeinfo, newTel);
        expectOnlyToast(info, "验证码不能为空");
        String code = getCode(info, newTel);
        // Appending a digit makes the code wrong. After that, a correct code paired with a
        // different number is refused as a mismatch.
        type(info, R.id.edit_chkcode, code + "1");
        expectOnlyToast(info, "验证码错误");
        type(info, R.id.edit_chkcode, code);
        type(info, R.id.edit_changeinfo, freshPhone());
        expectOnlyToast(info, "手机号与验证码不匹配");
        // None of the refused saves changed the bound number.
        assertEquals(tel, StubServer.user(tel).get("tel1"));

        // 服务器拒绝：号码已被别人绑定
        idleFor(Duration.ofSeconds(120));
        assertEquals("重新获取", text(info, R.id.btn_getcode));
        type(info, R.id.edit_changeinfo, other);
        type(info, R.id.edit_chkcode, getCode(info, other));
        expectOnlyToast(info, "该手机号已被绑定");
        assertEquals(tel, StubServer.user(tel).get("tel1"));

        // 返回键：不修改，带回原来的值
        info.findViewById(R.id.img_title_left).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals(tel, shadowOf(info).getResultIntent().getStringExtra("changeInfo"));

        // 记下的手机号不再是账号：取登录码失败
        pref("phone", freshPhone());
        info = start("用户地址:", "");
        type(info, R.id.edit_changeinfo, "吉林市北京路88号");
        expectOnlyToast(info, "登录出错,请稍后重试");
        assertEquals("", StubServer.user(tel).get("address"));
        // 取登录码时网络出错（HTTP 500）：同样提示
        StubServer.answers.put("app_my_data/app_login_code", "500");
        try {
            expectOnlyToast(info, "登录出错,请稍后重试");
        } finally {
            StubServer.answers.remove("app_my_data/app_login_code");
        }
    }

    // ---- 共用 ----

    /** 新用户，并像登录后那样写好 prefs；返回手机号 */
    static String logIn(String nickname) throws Exception {
        String tel = newUser(nickname, "pass1234");
        // "0" marks the privacy prompt as accepted, so it does not interrupt the screens under
        // test.
        pref("isPrivate", "0");
        loggedIn(tel, "u" + tel, "pass1234", nickname);
        return tel;
    }

    /**
     * Opens the editor directly: key is the row label with its trailing colon, and value is the
     * current value.
     */
    static ChangeInfoActivity start(String key, String value) {
        Intent intent = new Intent().putExtra("key", key).putExtra("value", value);
        return open(ChangeInfoActivity.class, intent);
    }

    /** 在“我的资料”点一行，打开修改页并填入新值 */
    static ChangeInfoActivity change(MineActivity mine, int row, String value) {
        mine.findViewById(row).performClick();
        // The editor is started for a result, so it is read from the result queue, not from the
        // plain started list.
        Intent intent = shadowOf(mine).getNextStartedActivityForResult().intent;
        ChangeInfoActivity info = open(ChangeInfoActivity.class, intent);
        type(info, R.id.edit_changeinfo, value);
        return info;
    }

    /** 点“保存”，等服务器答复，两秒后修改页关闭，把结果交回“我的资料” */
    static void save(MineActivity mine, ChangeInfoActivity info) throws Exception {
        // Clears earlier toasts so the wait cannot match a "修改成功" left by a previous save.
        ShadowToast.reset();
        info.findViewById(R.id.txt_title_right).performClick();
        waitForToast("修改成功");
        idleFor(Duration.ofSeconds(2));
        assertTrue(info.isFinishing());
        // The result is not delivered between separately built activities, so it is passed back
        // with the editor's intent as the request.
        shadowOf(mine).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
    }

    /** 点“保存”：只出现这一条提示（检查没过就不该再发修改请求、再报服务器的话），页面不关 */
    static void expectOnlyToast(ChangeInfoActivity info, String message) throws Exception {
        final int before = ShadowToast.shownToastCount();
        info.findViewById(R.id.txt_title_right).performClick();
        // The toast may come from a server callback posted later, so this waits for the count to
        // rise.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > before;
            }
        });
        // The pause and idle give a second toast time to appear. With before = 3, exactly 4 toasts
        // must then have been shown.
        Thread.sleep(800);
        idle();
        assertEquals(message, lastToast());
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertFalse(info.isFinishing());
    }
}
