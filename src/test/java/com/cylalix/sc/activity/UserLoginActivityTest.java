/*
 * Drives the login screen end to end under Robolectric, against the backend that
 * TestSupport.WithToken supplies. Each test opens UserLoginActivity, types into its fields, clicks
 * a button and then waits for the toast or activity result that the asynchronous login posts. The
 * tests cover mobile-and-password, SMS-code, WeChat and Sina sign-in, along with the
 * UserLoginReadyActivity and BindPhoneActivity screens that social sign-in leads to. Results from
 * those follow-on screens are handed back by hand with receiveResult. The system property
 * sc.sso.openid is set before a social button is clicked, and the screen reads its value as the
 * openid; Account holds the login state that the assertions read.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.MOBILE;
import static com.cylalix.sc.TestSupport.PASSWORD;
import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.service.StartIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest extends TestSupport.WithToken {

    @After
    public void tearDown() {
        // Clearing the property keeps a later test from inheriting this test's openid.
        System.clearProperty("sc.sso.openid");
    }

    /**
     * setup() runs create, start and resume, so every view can be found and clicked as soon as
     * this returns.
     */
    private static UserLoginActivity open() {
        return Robolectric.buildActivity(UserLoginActivity.class, new Intent(app(), UserLoginActivity.class))
                .setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds one validation step: click, then wait for a given toast.
     */
    private static void toastAfterClick(Activity a, int button, String toast) {
        // The reset stops a toast with the same text from an earlier click from satisfying this
        // wait before the new reply arrives.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        // Validation and server replies post their toasts asynchronously, so the helper polls
        // instead of asserting right after the click.
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logged in: result 8, the message service started. */
    private static void assertLoggedIn(Activity a) {
        // Login finishes off the main thread, so the screen has to finish before its result code
        // can be read.
        waitUntil(a::isFinishing);
        assertEquals(8, shadowOf(a).getResultCode());
        assertTrue(Account.isLogin(app()));
        // getNextStartedService takes the oldest started service, so the check expects
        // StartIntentService to be the first service started since the screen opened.
        Intent service = shadowOf((android.app.Application) app()).getNextStartedService();
        assertEquals(StartIntentService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void logInWithMobileAndPassword() {
        UserLoginActivity a = open();
        // The checks fire in a fixed order. First comes the empty-field toast. Next a five-digit
        // mobile "12345" is rejected as a bad number. Then a password with a space and "!" is
        // rejected as not letters or digits. Finally a well-formed but wrong password is rejected
        // by the server.
        toastAfterClick(a, R.id.btnUserLoginSubmit, "不能为空");
        type(a, R.id.txtUserName, "12345");
        type(a, R.id.txtUserPwd, PASSWORD);
        toastAfterClick(a, R.id.btnUserLoginSubmit, "请输入正确的手机号");
        type(a, R.id.txtUserName, MOBILE);
        type(a, R.id.txtUserPwd, "abc 12!");
        toastAfterClick(a, R.id.btnUserLoginSubmit, "密码只能为字母或数字");
        type(a, R.id.txtUserPwd, "wrong1");
        toastAfterClick(a, R.id.btnUserLoginSubmit, "登录失败，请检查用户名和密码！");
        assertFalse(Account.isLogin(app()));

        // The same screen accepts the right password afterwards, so a failed attempt leaves the
        // form usable.
        type(a, R.id.txtUserPwd, PASSWORD);
        a.findViewById(R.id.btnUserLoginSubmit).performClick();
        assertLoggedIn(a);
        assertEquals(UID, Account.getUser_Id(app()));
        assertEquals(MOBILE, Account.getPhone(app()));
    }

    @Test
    public void getCodeCountsDownAndTheCodeLogsIn() {
        UserLoginActivity a = open();
        // A seven-digit number is rejected before any code is requested.
        type(a, R.id.txtUserName, "1380000");
        toastAfterClick(a, R.id.btnSendCheckCode, "请输入正确的手机号");

        String mobile = "13900000001";
        type(a, R.id.txtUserName, mobile);
        Button code = a.findViewById(R.id.btnSendCheckCode);
        code.performClick();
        // While counting down, the button shows the remaining seconds, is disabled, and shows the
        // voice-message row.
        waitUntil(() -> code.getText().toString().endsWith("秒"));
        assertFalse(code.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llVoiceMessage).getVisibility());
        // at 0 the button offers the voice call
        code.setTag(1);
        // Setting the tag to 1 lets this wait end soon. At 0 the button re-enables and offers the
        // voice call instead.
        waitUntil(() -> "语音获取".contentEquals(code.getText()));
        assertTrue(code.isEnabled());

        // The code the backend issued for this number goes in the password field. The same submit
        // then logs in a new account whose phone is that number.
        type(a, R.id.txtUserPwd, backend.getCheckCode(mobile));
        a.findViewById(R.id.btnUserLoginSubmit).performClick();
        assertLoggedIn(a);
        assertEquals(mobile, Account.getPhone(app()));
    }

    @Test
    public void socialLoginOfNewAccountOffersBindingOrEntersDirectly() {
        // This openid is unused elsewhere, so the backend treats it as an account that has no
        // phone bound yet.
        System.setProperty("sc.sso.openid", "wx-new-1");
        UserLoginActivity a = open();
        a.findViewById(R.id.btnWeChat).performClick();
        // For such an account the screen opens a screen for result instead of finishing, and
        // nobody is logged in yet.
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent ready = shadowOf(a).getNextStartedActivity();
        assertEquals(UserLoginReadyActivity.class.getName(), ready.getComponent().getClassName());
        assertEquals("weixin", ready.getStringExtra("lt"));
        assertEquals("wx-new-1", ready.getStringExtra("openid"));
        assertFalse(Account.isLogin(app()));

        // The ready screen is built from the very intent the login screen started. Its lt and
        // openid extras select the WeChat wording.
        UserLoginReadyActivity r = Robolectric.buildActivity(UserLoginReadyActivity.class, ready).setup().get();
        assertEquals("微信号直接接入", ((Button) r.findViewById(R.id.btnLoginOK)).getText().toString());
        assertTrue(((TextView) r.findViewById(R.id.txtUserCall)).getText().toString().startsWith("亲爱的微信用户："));
        // Choosing direct entry logs in the phone-less account named by the user_id extra and
        // returns 8.
        r.findViewById(R.id.btnLoginOK).performClick();
        assertEquals(8, shadowOf(r).getResultCode());
        assertEquals(ready.getStringExtra("user_id"), Account.getUser_Id(app()));
        assertEquals("", Account.getPhone(app()));

        // Robolectric does not pass the result back on its own. Handing the ready screen's 8 to
        // the login screen makes it finish as logged in.
        shadowOf(a).receiveResult(ready, 8, null);
        assertLoggedIn(a);
    }

    @Test
    public void bindAPhoneThenTheSocialAccountLogsInDirectly() {
        // A different openid from the previous test keeps this one unbound at the start.
        System.setProperty("sc.sso.openid", "wx-new-2");
        UserLoginActivity a = open();
        a.findViewById(R.id.btnWeChat).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent ready = shadowOf(a).getNextStartedActivity();
        UserLoginReadyActivity r = Robolectric.buildActivity(UserLoginReadyActivity.class, ready).setup().get();
        r.findViewById(R.id.btnToBindAccount).performClick();
        Intent bindIntent = shadowOf(r).getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), bindIntent.getComponent().getClassName());

        BindPhoneActivity b = Robolectric.buildActivity(BindPhoneActivity.class, bindIntent).setup().get();
        toastAfterClick(b, R.id.btnBindPhone, "不能为空");
        // The bind screen validates in the same order as the login screen. Here a ten-digit number
        // starting with 2 is rejected as a bad mobile.
        type(b, R.id.txtUserNameBind, "2380000000");
        type(b, R.id.txtUserPwdBind, PASSWORD);
        toastAfterClick(b, R.id.btnBindPhone, "请输入正确的手机号");
        type(b, R.id.txtUserNameBind, MOBILE);
        type(b, R.id.txtUserPwdBind, "ab-c");
        toastAfterClick(b, R.id.btnBindPhone, "密码只能为字母或数字");
        type(b, R.id.txtUserPwdBind, "wrong1");
        toastAfterClick(b, R.id.btnBindPhone, "登录失败，请检查用户名和密码！");

        // With the right password, the social account is bound to the existing MOBILE account, so
        // the user id becomes UID.
        type(b, R.id.txtUserPwdBind, PASSWORD);
        b.findViewById(R.id.btnBindPhone).performClick();
        waitUntil(b::isFinishing);
        assertEquals(8, shadowOf(b).getResultCode());
        assertEquals(UID, Account.getUser_Id(app()));
        assertEquals(MOBILE, Account.getPhone(app()));
        // The results are passed back by hand, from the bind screen to the ready screen and then
        // to the login screen, the reverse of the order they were started.
        shadowOf(r).receiveResult(bindIntent, 8, null);
        assertEquals(8, shadowOf(r).getResultCode());
        shadowOf(a).receiveResult(ready, 8, null);
        assertLoggedIn(a);

        // the openid now belongs to the account with a phone: signing in with it is done at once
        new Account().clearLogin(app());
        // This time the login screen finishes with 8 straight away, without opening the ready
        // screen.
        UserLoginActivity again = open();
        again.findViewById(R.id.btnWeChat).performClick();
        waitUntil(again::isFinishing);
        assertEquals(8, shadowOf(again).getResultCode());
        assertEquals(UID, Account.getUser_Id(app()));
    }

    @Test
    public void bindingToAPhoneWhileTheOpenidHasAnotherPhoneIsRefused() {
        // a second account with a phone (signed up by code) holds openid wx-b
        TestSupport.Recorder rec = new TestSupport.Recorder();
        // Requesting a code and then logging in with it along with the weixin openid wx-b creates
        // a phone account that owns wx-b.
        new UserSDK(app(), rec).sendCheckCode("13900000009", "msg");
        rec.await(4);
        new UserSDK(app(), rec).userLogin("13900000009", backend.getCheckCode("13900000009"), "weixin", "wx-b", "t");
        assertEquals(1, rec.await(1).arg1);
        // Logging out first means the bind below starts with no session.
        new Account().clearLogin(app());

        // The intent carries the same lt, openid and at extras the ready screen would pass.
        Intent bindIntent = new Intent(app(), BindPhoneActivity.class)
                .putExtra("lt", "weixin").putExtra("openid", "wx-b").putExtra("at", "t");
        BindPhoneActivity b = Robolectric.buildActivity(BindPhoneActivity.class, bindIntent).setup().get();
        type(b, R.id.txtUserNameBind, MOBILE);
        type(b, R.id.txtUserPwdBind, PASSWORD);
        // The server refuses the bind. The screen stays open so another account can be tried.
        toastAfterClick(b, R.id.btnBindPhone, "该账号已经被绑定，请更换其他账号！");
        assertFalse(b.isFinishing());
    }

    @Test
    public void sinaAuthorizationWithoutUidClosesTheLoading() {
        // An empty openid makes the Sina authorization fail: the failure toast appears and the
        // loading dialog that was shown is closed.
        System.setProperty("sc.sso.openid", "");
        UserLoginActivity a = open();
        toastAfterClick(a, R.id.btnSina, "授权失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void disabledAccountIsRefused() {
        UserLoginActivity a = open();
        // The backend holds this number as a disabled account, so even the right password is
        // refused and no login state is saved.
        type(a, R.id.txtUserName, "13800000002");
        type(a, R.id.txtUserPwd, PASSWORD);
        toastAfterClick(a, R.id.btnUserLoginSubmit, "该账号已经被禁用！");
        assertFalse(Account.isLogin(app()));
    }
}
