/*
 * Robolectric tests that drive the login, registration and password-reset screens against
 * StubServer. Each test seeds users, types into fields and taps buttons. It then checks the inline
 * error text, toasts, saved preferences, the server's user records and the intent of the next
 * activity started. The inherited helpers do the typing, tapping and waiting; newUser, getCode and
 * expectError at the bottom build on them. StubServer.answers overrides named server calls, and
 * the network-failure test clears its overrides in a finally block.
 */
package com.quarevan.cheshishangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.quarevan.cheshishangcheng.activity.FindPwdActivity;
import com.quarevan.cheshishangcheng.activity.LoginActivity;
import com.quarevan.cheshishangcheng.activity.MainActivity;
import com.quarevan.cheshishangcheng.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.StubServer;
import stubserver.Util;

// 登录、注册、找回密码
public class AccountTest extends AppTest {

    @Test
    public void logInFromMeTabByPhone() throws Exception {
        // System.nanoTime() % 10000 varies the nickname between runs. newUser returns the phone
        // the new account is bound to.
        String tel = newUser("小李" + System.nanoTime() % 10000, "654321");
        ActivityController<MainActivity> main = startApp(false);
        ((RadioGroup) main.get().findViewById(R.id.rg_tab)).check(R.id.rb_set);
        // The login button is reached after checking the rb_set tab.
        main.get().findViewById(R.id.btn_login).performClick();
        LoginActivity login = open(LoginActivity.class, nextStarted(main.get()));

        // Empty fields are checked in order, phone first and then password, and each error shows
        // in txt_error.
        tapGuarded(login, R.id.btn_login);
        assertEquals("手机号不可为空", text(login, R.id.txt_error));
        type(login, R.id.edit_username, tel);
        tapGuarded(login, R.id.btn_login);
        assertEquals("密码不可为空", text(login, R.id.txt_error));
        type(login, R.id.edit_password, "000000");
        tapGuarded(login, R.id.btn_login);
        // A wrong password only toasts, so no username preference is saved.
        waitForToast("密码错误");
        assertNull(prefOf("username"));

        type(login, R.id.edit_password, "654321");
        tapGuarded(login, R.id.btn_login);
        waitForToast("登录成功");
        // On success the phone, the username u plus phone and the typed password are all stored,
        // and the screen returns result code 1.
        assertEquals(tel, prefOf("phone"));
        assertEquals("u" + tel, prefOf("username"));
        assertEquals("654321", prefOf("password"));
        assertEquals(1, shadowOf(login).getResultCode());
        // The login screen is finishing only after two seconds of idle time, not at once.
        idleFor(Duration.ofSeconds(2));
        assertTrue(login.isFinishing());

        // After pause and resume, the tab shows the server's nickname and hides the login button.
        main.pause().resume();
        assertEquals(StubServer.user(tel).get("nickname"), text(main.get(), R.id.txt_username));
        assertFalse(main.get().findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void logInByNicknameUnknownAccountAndDoubleTap() throws Exception {
        String nick = "小王" + System.nanoTime() % 100000;
        String tel = newUser(nick, "abcdef");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 账号框能输入文字（昵称、用户名），不是电话键盘
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) login.findViewById(R.id.edit_username)).getInputType() & InputType.TYPE_MASK_CLASS);
        // The unknown-account case: the nickname with a prefix matches no user.
        type(login, R.id.edit_username, "无此人" + nick);
        type(login, R.id.edit_password, "abcdef");
        tapGuarded(login, R.id.btn_login);
        // A second click while the first request is pending gives the repeat-click toast before
        // the server's answer arrives.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请勿重复点击", lastToast());
        waitForToast("该账号不存在");

        type(login, R.id.edit_username, nick);
        tapGuarded(login, R.id.btn_login);
        waitForToast("登录成功");
        // 用昵称登录：手机号取服务器的，用户名记下输入的昵称
        assertEquals(tel, prefOf("phone"));
        assertEquals(nick, prefOf("username"));
        assertEquals(nick, prefOf("nickname"));
    }

    @Test
    public void registerFromLoginThenLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register link closes login and opens RegisterActivity from the intent it started.
        login.findViewById(R.id.btn_login_reg).performClick();
        assertTrue(login.isFinishing());
        RegisterActivity reg = open(RegisterActivity.class, nextStarted(login));

        String tel = freshPhone();
        type(reg, R.id.edit_phone, tel);
        // The get-code button counts down from 120 seconds, one step per second of idle time.
        String code = getCode(reg, tel);
        assertEquals("120秒", text(reg, R.id.btn_getcode));
        idleFor(Duration.ofSeconds(1));
        assertEquals("119秒", text(reg, R.id.btn_getcode));
        type(reg, R.id.edit_code, code);
        type(reg, R.id.edit_pwd, "secret88");
        type(reg, R.id.edit_repwd, "secret89");
        type(reg, R.id.edit_username, "u" + tel);
        ((CheckBox) reg.findViewById(R.id.chk_private)).setChecked(true);
        // A mismatched repeat password is refused on the page, and no user is created on the
        // server.
        tapGuarded(reg, R.id.btn_register);
        assertEquals("两次输入密码不一致", text(reg, R.id.txt_error));
        assertNull(StubServer.user(tel));

        type(reg, R.id.edit_repwd, "secret88");
        tapGuarded(reg, R.id.btn_register);
        // Keeps the dialog shown during the request to check later that success dismissed it.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForToast("注册成功");
        assertEquals("u" + tel, StubServer.user(tel).get("username"));
        idleFor(Duration.ofSeconds(2));
        assertTrue(reg.isFinishing());
        assertFalse(progress.isShowing());
        // After registering, login is started with the new phone in the phone extra.
        Intent toLogin = nextStarted(reg);
        assertEquals(tel, toLogin.getStringExtra("phone"));

        // 登录页带着手机号打开，它自己的进度框能出来，新密码能登录
        login = open(LoginActivity.class, toLogin);
        assertEquals(tel, text(login, R.id.edit_username));
        type(login, R.id.edit_password, "secret88");
        tapGuarded(login, R.id.btn_login);
        // The login screen shows its own new dialog, not the one the register screen closed.
        assertNotSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForToast("登录成功");
    }

    @Test
    public void registerChecksEachFieldAndShowsServerRefusal() throws Exception {
        // A phone that is already registered, used to get the server's refusal at the end.
        String tel = newUser("", "123456");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // A seven-digit number fails with a toast, and the button keeps its label, so no countdown
        // starts.
        type(reg, R.id.edit_phone, "1380000");
        reg.findViewById(R.id.btn_getcode).performClick();
        assertEquals("请输入正确的手机号", lastToast());
        assertEquals("获取验证码", text(reg, R.id.btn_getcode));

        // Each tap fixes one field and reveals the next check, in order. The order is: empty
        // phone, phone format, phone matching the code request, empty password, length 6 to 15 (16
        // digits fails, 15 passes), empty code, wrong code, username, then the agreement box.
        type(reg, R.id.edit_phone, "");
        expectError(reg, R.id.btn_register, "手机号不能为空");
        type(reg, R.id.edit_phone, "12345678901");
        expectError(reg, R.id.btn_register, "手机号格式不正确");
        type(reg, R.id.edit_phone, tel);
        expectError(reg, R.id.btn_register, "输入手机号与获取验证码不匹配");
        String code = getCode(reg, tel);
        expectError(reg, R.id.btn_register, "密码不能为空");
        type(reg, R.id.edit_pwd, "1234567890123456");
        expectError(reg, R.id.btn_register, "密码长度必须在6-15位之间");
        type(reg, R.id.edit_pwd, "123456789012345");
        type(reg, R.id.edit_repwd, "123456789012345");
        expectError(reg, R.id.btn_register, "验证码不能为空");
        type(reg, R.id.edit_code, code + "1");
        expectError(reg, R.id.btn_register, "验证码错误");
        type(reg, R.id.edit_code, code);
        expectError(reg, R.id.btn_register, "用户名不能为空");
        type(reg, R.id.edit_username, "u" + freshPhone());
        expectError(reg, R.id.btn_register, "请阅读并同意用户服务协议和隐私政策");

        // 全部填对，但手机号已注册：服务器的话，进度框收起，留在注册页
        ((CheckBox) reg.findViewById(R.id.chk_private)).setChecked(true);
        tapGuarded(reg, R.id.btn_register);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForToast("该手机号已注册");
        assertFalse(progress.isShowing());
        assertFalse(reg.isFinishing());
        // The stored hash is unchanged, still md5(md5(password) + "salt1") as newUser set it.
        assertEquals(Util.md5(Util.md5("123456") + "salt1"), StubServer.user(tel).get("hash"));
    }

    @Test
    public void resetPasswordFromLogin() throws Exception {
        String tel = newUser("", "oldpass1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The phone typed on the login screen is carried over to the reset screen.
        type(login, R.id.edit_username, tel);
        login.findViewById(R.id.txt_findpwd).performClick();
        FindPwdActivity find = open(FindPwdActivity.class, nextStarted(login));
        assertEquals(tel, text(find, R.id.edit_phone));

        type(find, R.id.edit_pwd, "newpass1");
        type(find, R.id.edit_repwd, "newpass1");
        // Submitting before any code was requested fails the phone-and-code match check.
        expectError(find, R.id.btn_submit, "输入手机号与获取验证码不匹配");
        String code = getCode(find, tel);
        type(find, R.id.edit_code, code);
        tapGuarded(find, R.id.btn_submit);
        waitForToast("密码修改成功");
        assertTrue(find.isFinishing());
        Intent toLogin = nextStarted(find);
        assertEquals(tel, toLogin.getStringExtra("phone"));

        login = open(LoginActivity.class, toLogin);
        // After the reset, the old password is refused and the new one logs in.
        type(login, R.id.edit_password, "oldpass1");
        tapGuarded(login, R.id.btn_login);
        waitForToast("密码错误");
        type(login, R.id.edit_password, "newpass1");
        tapGuarded(login, R.id.btn_login);
        waitForToast("登录成功");
    }

    @Test
    public void resetPasswordRefusesWrongCodeAndUnknownPhone() throws Exception {
        String tel = freshPhone();
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        type(find, R.id.edit_phone, tel);
        type(find, R.id.edit_pwd, "newpass1");
        type(find, R.id.edit_repwd, "newpass1");
        String code = getCode(find, tel);
        type(find, R.id.edit_code, code + "1");
        expectError(find, R.id.btn_submit, "验证码错误");
        // 未注册的手机号：取登录码失败
        type(find, R.id.edit_code, code);
        tapGuarded(find, R.id.btn_submit);
        // The reset flow toasts the login error, dismisses its dialog and stays open, and no user
        // is created for the new phone.
        waitForToast("登录出错,请稍后重试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(find.isFinishing());
        assertNull(StubServer.user(tel));
    }

    @Test
    public void logInAndResetTellNetworkFailures() throws Exception {
        String tel = newUser("", "abcdef");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_username, tel);
        type(login, R.id.edit_password, "abcdef");
        // Both screens are filled first, so each failure is triggered by a single tap.
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        type(find, R.id.edit_phone, tel);
        type(find, R.id.edit_pwd, "newpass1");
        type(find, R.id.edit_repwd, "newpass1");
        type(find, R.id.edit_code, getCode(find, tel));
        try {
            // 取登录码 HTTP 500、登录回答不是 JSON：关掉转圈，提示出错
            for (String call : new String[] {"app_login_code", "app_login2"}) {
                // app_login2 gets the body "not json", and app_login_code gets "500". Each
                // override is removed before the next round so only one call fails at a time.
                StubServer.answers.put("app_my_data/" + call, call.equals("app_login2") ? "not json" : "500");
                // Toasts are cleared so waitForToast sees only this round's message.
                ShadowToast.reset();
                tapGuarded(login, R.id.btn_login);
                waitForToast("登录出错,请稍后重试");
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                StubServer.answers.remove("app_my_data/" + call);
            }
            // 找回密码时取登录码 HTTP 500
            StubServer.answers.put("app_my_data/app_login_code", "500");
            ShadowToast.reset();
            tapGuarded(find, R.id.btn_submit);
            waitForToast("登录出错,请稍后重试");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(find.isFinishing());
        } finally {
            // Overrides are removed even when an assertion fails, so later tests get normal
            // answers.
            StubServer.answers.remove("app_my_data/app_login_code");
            StubServer.answers.remove("app_my_data/app_login2");
        }
        // None of the failed attempts saved a username.
        assertNull(prefOf("username"));
    }

    // ---- 共用 ----

    /** 服务器上加一个新用户（用户名 u+手机号），返回手机号 */
    static String newUser(String nickname, String password) {
        String tel = freshPhone();
        Map<String, String> u = new LinkedHashMap<String, String>();
        // Empty profile fields give the user record the same keys as a full one.
        for (String k : "realname,email,address,image,city".split(",")) u.put(k, "");
        u.put("username", "u" + tel);
        u.put("tel1", tel);
        u.put("nickname", nickname);
        u.put("salt", "salt1");
        // md5 of md5(password) joined to "salt1". The registration test checks that it is
        // unchanged after a refused re-registration.
        u.put("hash", Util.md5(Util.md5(password) + "salt1"));
        u.put("from", "5");
        StubServer.users.add(u);
        return tel;
    }

    /** 点“获取验证码”，等提示，返回服务器替身收到的验证码 */
    static String getCode(Activity activity, String tel) throws Exception {
        // The old code and toasts are cleared, so the assertions pass only for a code sent by this
        // click.
        StubServer.smsCodes.remove(tel);
        ShadowToast.reset();
        activity.findViewById(R.id.btn_getcode).performClick();
        waitForToast("请输入接收到的短信验证码");
        String code = StubServer.smsCodes.get(tel);
        assertNotNull(code);
        return code;
    }

    /**
     * Taps the button and checks txt_error for the given text. Used for checks the page reports
     * inline rather than by toast.
     */
    static void expectError(Activity activity, int button, String message) throws Exception {
        tapGuarded(activity, button);
        assertEquals(message, text(activity, R.id.txt_error));
    }
}
