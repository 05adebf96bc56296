/*
 * Tests UserInfoActivity and the screens it launches with a user already signed in through
 * TestSupport.SignedIn. Those screens are the picture picker and clip, the nickname, gender and
 * birthday dialogs, the community choice, the password change, account binding and logout. A
 * launched screen is checked through the intent the shadow records and answered with
 * receiveResult, so the activity's result handling runs without the real screen. Where the child
 * screen itself matters, it is built from that same intent. Changes are checked in the screen
 * text, in the local MyDBManager row for UID, or in the result the activity returns on Back, and
 * tearDown clears the sc.sso.openid property that the binding tests set.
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
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.TestSupport.Recorder;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.NickNameCustomDialog;
import com.cylalix.sc.db.MyDBManager;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest extends TestSupport.SignedIn {

    @After
    public void tearDown() {
        // Cleared so that an openid chosen in one binding test does not carry into the next test.
        System.clearProperty("sc.sso.openid");
    }

    private static UserInfoActivity open() {
        return Robolectric.buildActivity(UserInfoActivity.class, new Intent(app(), UserInfoActivity.class))
                .setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitText(Activity a, int id, String expected) {
        // Polls because the profile text is filled in after an asynchronous load.
        waitUntil(() -> expected.equals(text(a, id)));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void clickAndToast(Activity a, int id, String toast) {
        // Reset first so that an identical earlier toast can't satisfy the wait.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void seeProfile() {
        // All values come from the signed-in user's profile on the backend.
        UserInfoActivity a = open();
        waitText(a, R.id.txtNickname, "张小明");
        assertEquals("男", text(a, R.id.tv_gender));
        assertEquals("1990-05-12", text(a, R.id.tv_birthday));
        assertEquals("阳光花园", text(a, R.id.tv_community_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_pwd).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlToggleBind).getVisibility());
    }

    @Test
    public void changeAvatarThroughPickerAndClipThenViewItLarge() throws Exception {
        UserInfoActivity a = open();
        a.findViewById(R.id.rlMyPicture).performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectPictureActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is limited to one picture.
        assertEquals(1, picker.getIntExtra("intent_max_num", 0));

        // A real 200 by 200 PNG in the cache directory, so the clip screen has a file it can
        // decode.
        File png = new File(app().getCacheDir(), "pick.png");
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(png.getAbsolutePath());
        // Mimics the picker's result, a one-item path list under intent_selected_picture, which
        // makes the activity open the clip screen next.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", chosen));
        Intent clip = shadowOf(a).getNextStartedActivity();
        assertEquals(UserPictureClipActivity.class.getName(), clip.getComponent().getClassName());

        UserPictureClipActivity c = Robolectric.buildActivity(UserPictureClipActivity.class, clip).setup().get();
        // Confirming the clip writes a JPEG named after UID under scomm/avatar/temp and returns
        // its path as "imgurl" with code 81; the file must not be empty.
        c.findViewById(R.id.btnClipOk).performClick();
        assertEquals(81, shadowOf(c).getResultCode());
        Intent clipped = shadowOf(c).getResultIntent();
        assertTrue(clipped.getStringExtra("imgurl").endsWith("/scomm/avatar/temp/" + UID + ".jpg"));
        assertTrue(new File(clipped.getStringExtra("imgurl")).length() > 0);

        // The clip result is fed back, and the activity uploads the file. The new avatar address
        // is the host followed by /avatar/ and UID.
        shadowOf(a).receiveResult(clip, 81, clipped);
        String avatar = Config.getUrlHost() + "/avatar/" + UID;
        waitUntil(() -> a.findViewById(R.id.btnUserInfoBack).getTag() != null); // upload done (131)
        a.findViewById(R.id.btnUserInfoBack).performClick();
        // Back returns code 50 with the new avatar address as the "pic" extra.
        assertEquals(50, shadowOf(a).getResultCode());
        assertEquals(avatar, shadowOf(a).getResultIntent().getStringExtra("pic"));

        // Tapping the picture opens the image pager. Its "al" extra is a list whose first element
        // is a String array with the address first.
        a.findViewById(R.id.ivMyPicture).performClick();
        Intent large = shadowOf(a).getNextStartedActivity();
        assertEquals(ImgViewPagerActivity.class.getName(), large.getComponent().getClassName());
        assertEquals(avatar, ((String[]) ((ArrayList<?>) large.getSerializableExtra("al")).get(0))[0]);
    }

    @Test
    public void changeNicknameFollowingTheRuleAndReturnIt() {
        UserInfoActivity a = open();
        waitText(a, R.id.txtNickname, "张小明");
        a.findViewById(R.id.rlMyNickname).performClick();
        NickNameCustomDialog d = (NickNameCustomDialog) ShadowDialog.getLatestDialog();
        // The dialog opens filled with the current nickname.
        assertEquals("张小明", d.getEditText().getText().toString());
        // This name has a space and a "!", and it is refused with a toast while the dialog stays
        // open; "小明_2", with an underscore and a digit, passes.
        d.getEditText().setText("bad name!");
        ShadowToast.reset();
        d.findViewById(R.id.nickname_ok).performClick();
        assertEquals("请按要求更改昵称", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        d.getEditText().setText("小明_2");
        d.findViewById(R.id.nickname_ok).performClick();
        assertFalse(d.isShowing());
        waitText(a, R.id.txtNickname, "小明_2");
        // The accepted name shows on screen and is also written to the local row.
        assertEquals("小明_2", MyDBManager.getInstance(app()).getMyInfo(UID).getNickname());
        a.findViewById(R.id.btnUserInfoBack).performClick();
        assertEquals(50, shadowOf(a).getResultCode());
        // Back returns code 50 with the new name as the "nickname" extra.
        assertEquals("小明_2", shadowOf(a).getResultIntent().getStringExtra("nickname"));
    }

    @Test
    public void changeGenderAndBirthday() {
        UserInfoActivity a = open();
        waitText(a, R.id.tv_gender, "男");
        a.findViewById(R.id.user_gender).performClick();
        // Choosing female updates the label and stores gender 2 in the local row.
        ShadowDialog.getLatestDialog().findViewById(R.id.gender_female).performClick();
        waitText(a, R.id.tv_gender, "女");
        assertEquals(2, MyDBManager.getInstance(app()).getMyInfo(UID).getGender());

        a.findViewById(R.id.user_birthday).performClick();
        Dialog birth = ShadowDialog.getLatestDialog();
        DatePicker picker = birth.findViewById(R.id.birth_picker);
        // The picker opens on the stored birth year, 1990.
        assertEquals(1990, picker.getYear());
        // DatePicker months start at 0, so month 1 is February and the screen shows 2001-02-03.
        picker.updateDate(2001, 1, 3);
        birth.findViewById(R.id.birth_ok).performClick();
        waitText(a, R.id.tv_birthday, "2001-02-03");
        assertEquals("2001-02-03", MyDBManager.getInstance(app()).getMyInfo(UID).getBirthday());
    }

    @Test
    public void birthdayOpensWithoutALocalRow() {
        // Deleting every tb_my row in SmartCommunity.db leaves no local profile. The birthday
        // still loads from the backend, and the picker still opens on 1990.
        app().openOrCreateDatabase("SmartCommunity.db", 0, null).delete("tb_my", null, null);
        UserInfoActivity a = open();
        waitText(a, R.id.tv_birthday, "1990-05-12");
        a.findViewById(R.id.user_birthday).performClick();
        assertEquals(1990, ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.birth_picker)).getYear());
    }

    @Test
    public void chosenCommunityIsShown() {
        UserInfoActivity a = open();
        a.findViewById(R.id.rlMyCommunity).performClick();
        Intent city = shadowOf(a).getNextStartedActivity();
        assertEquals(CityActivity.class.getName(), city.getComponent().getClassName());
        // The current community id, c101, goes to CityActivity. A result with code 108 sets the
        // new name at once, so no wait is needed.
        assertEquals("c101", city.getStringExtra("community_id"));
        shadowOf(a).receiveResult(city, 108, new Intent().putExtra("community", "绿城小区").putExtra("community_id", "c102"));
        assertEquals("绿城小区", text(a, R.id.tv_community_name));
    }

    @Test
    public void changePassword() {
        UserInfoActivity a = open();
        a.findViewById(R.id.edit_pwd).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditPwdActivity.class.getName(), edit.getComponent().getClassName());
        EditPwdActivity e = Robolectric.buildActivity(EditPwdActivity.class, edit).setup().get();
        // Validation runs in a fixed order, and each step is reached only once the ones before it
        // pass: old password empty, new empty, confirmation empty, a space in the confirmation,
        // and a mismatch between the two new entries.
        clickAndToast(e, R.id.btn_affirm_pwd, "原密码不能为空");
        type(e, R.id.old_pwd, PASSWORD);
        clickAndToast(e, R.id.btn_affirm_pwd, "请输入新密码");
        type(e, R.id.new_pwd_one, "new456");
        clickAndToast(e, R.id.btn_affirm_pwd, "请再次输入新密码");
        type(e, R.id.new_pwd_two, "new 456");
        clickAndToast(e, R.id.btn_affirm_pwd, "密码只能为字母或数字");
        type(e, R.id.new_pwd_two, "new457");
        clickAndToast(e, R.id.btn_affirm_pwd, "两次密码输入不一致");
        type(e, R.id.new_pwd_two, "new456");
        // Only the server can tell that the old password is wrong, so the screen shows the error
        // and stays open.
        type(e, R.id.old_pwd, "zzz111");
        clickAndToast(e, R.id.btn_affirm_pwd, "原密码错误");
        assertFalse(e.isFinishing());
        type(e, R.id.old_pwd, PASSWORD);
        clickAndToast(e, R.id.btn_affirm_pwd, "修改成功");
        assertTrue(e.isFinishing());
        Recorder r = new Recorder();
        // Signing in with the new password confirms the backend stored the change.
        new UserSDK(app(), r).userLogin(MOBILE, "new456");
        assertEquals(1, r.await(1).arg1);

        // the server refuses a change for no account
        new Account().clearLogin(app());
        // The same launch intent is reused for a second screen, which now has no account behind
        // it.
        EditPwdActivity e2 = Robolectric.buildActivity(EditPwdActivity.class, edit).setup().get();
        type(e2, R.id.old_pwd, "new456");
        type(e2, R.id.new_pwd_one, "abc999");
        type(e2, R.id.new_pwd_two, "abc999");
        clickAndToast(e2, R.id.btn_affirm_pwd, "修改失败");
    }

    @Test
    public void bindAndUnbindWeChat() {
        // openid wx-taken already belongs to another account
        Recorder r = new Recorder();
        // A weixin login with this openid runs first, so the signed-in user's later attempt to
        // bind it is refused.
        new UserSDK(app(), r).userLogin("weixin", "wx-taken", "t");
        r.await(1);
        UserInfoActivity a = open();
        a.findViewById(R.id.rlToggleBind).performClick();
        Intent bind = shadowOf(a).getNextStartedActivity();
        assertEquals(UserToggleBindActivity.class.getName(), bind.getComponent().getClassName());
        // The "weixin" extra is false while nothing is bound.
        assertFalse(bind.getBooleanExtra("weixin", true));

        UserToggleBindActivity t = Robolectric.buildActivity(UserToggleBindActivity.class, bind).setup().get();
        ToggleButton wx = t.findViewById(R.id.tbtnWeiXin);
        assertEquals("未绑定", text(t, R.id.txtBindWeiXinStatus));
        // The openid this click tries to bind is chosen through sc.sso.openid.
        System.setProperty("sc.sso.openid", "wx-taken");
        ShadowToast.reset();
        wx.performClick();
        waitUntil(() -> "处理失败".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the toggle goes back to off and the status text does not change.
        assertFalse(wx.isChecked());
        assertEquals("未绑定", text(t, R.id.txtBindWeiXinStatus));

        System.setProperty("sc.sso.openid", "wx-mine");
        wx.performClick();
        waitText(t, R.id.txtBindWeiXinStatus, "已绑定");
        // A successful bind is shown on screen and stored as the weixin value of the local row.
        assertEquals("wx-mine", MyDBManager.getInstance(app()).getMyInfo(UID).getWeixin());
        t.findViewById(R.id.btnUserogglebindBack).performClick();
        // Back returns code 101, and feeding that result to UserInfoActivity makes its next launch
        // pass "weixin" as true.
        assertEquals(101, shadowOf(t).getResultCode());
        shadowOf(a).receiveResult(bind, 101, shadowOf(t).getResultIntent());
        a.findViewById(R.id.rlToggleBind).performClick();
        Intent again = shadowOf(a).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("weixin", false));

        UserToggleBindActivity t2 = Robolectric.buildActivity(UserToggleBindActivity.class, again).setup().get();
        assertEquals("已绑定", text(t2, R.id.txtBindWeiXinStatus));
        ((ToggleButton) t2.findViewById(R.id.tbtnWeiXin)).performClick();
        waitText(t2, R.id.txtBindWeiXinStatus, "未绑定");
        // Unbinding sets the local weixin value to an empty string.
        assertEquals("", MyDBManager.getInstance(app()).getMyInfo(UID).getWeixin());
    }

    @Test
    public void weiboAuthorizationWithoutUidLeavesItUnbound() {
        // An empty openid makes the weibo authorization come back without a uid.
        System.setProperty("sc.sso.openid", "");
        UserToggleBindActivity t = Robolectric.buildActivity(UserToggleBindActivity.class,
                new Intent(app(), UserToggleBindActivity.class)).setup().get();
        ToggleButton weibo = t.findViewById(R.id.tbtnWeibo);
        weibo.performClick();
        waitUntil(() -> !weibo.isChecked());
        // The toggle reverts to off, and the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logOut() {
        UserInfoActivity a = open();
        a.findViewById(R.id.rlLogout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出当前账号？", ((TextView) d.findViewById(R.id.content)).getText().toString());
        d.findViewById(R.id.positiveButton).performClick();
        // Confirming logout returns code 9, finishes the screen and clears the login.
        assertEquals(9, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertFalse(Account.isLogin(app()));
    }

    @Test
    public void logOutWithoutALocalRow() {
        UserInfoActivity a = open();
        waitText(a, R.id.txtNickname, "张小明");
        // The local row is deleted after the profile has loaded, and logout must still finish and
        // clear the login.
        app().openOrCreateDatabase("SmartCommunity.db", 0, null).delete("tb_my", null, null);
        a.findViewById(R.id.rlLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(a.isFinishing());
        assertFalse(Account.isLogin(app()));
    }
}
