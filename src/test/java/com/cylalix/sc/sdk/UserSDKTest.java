package com.cylalix.sc.sdk;

import static com.cylalix.sc.TestSupport.MOBILE;
import static com.cylalix.sc.TestSupport.PASSWORD;
import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cylalix.sc.TestSupport;
import com.cylalix.sc.TestSupport.Recorder;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.MyDBManager;
import com.cylalix.sc.db.SettingDBManager;
import com.cylalix.sc.model.Community;
import com.cylalix.sc.model.RecommendEntity;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserSDKTest {

    @Test
    public void wrongPasswordFailsThenSeededAccountSignsIn() {
        TestSupport.startBackend();
        TestSupport.token();
        Recorder r = new Recorder();
        new UserSDK(app(), r).userLogin(MOBILE, "wrong1");
        // arg1 0: the login screen shows "登录失败，请检查用户名和密码！"
        assertEquals(0, r.await(1).arg1);
        assertFalse(Account.isLogin(app()));

        r.messages.clear();
        new UserSDK(app(), r).userLogin(MOBILE, PASSWORD);
        assertEquals(1, r.await(1).arg1);
        assertEquals(UID, Account.getUser_Id(app()));
        assertEquals(MOBILE, Account.getPhone(app()));
        UserModel me = MyDBManager.getInstance(app()).getMyInfo(UID);
        assertEquals("张小明", me.getNickname());
        assertEquals(20, me.getCurrent_score());
    }

    @Test
    public void signInOnAnotherDeviceLogsThisOneOut() throws Exception {
        TestSupport.startBackend();
        TestSupport.login();
        String host = Config.getUrlHost();
        String token = new JSONObject(HttpUtil.doHttpGet(host + "/interface/token?did=other-phone")).getString("access_token");
        HttpUtil.doHttpGet(host + "/interface/user/signin?access_token=" + token + "&did=other-phone&m=" + MOBILE + "&p=" + PASSWORD);

        Recorder r = new Recorder();
        new UserSDK(app(), r).getMyInfo();
        assertNull(r.await(104).obj);
        assertFalse(Account.isLogin(app()));
        boolean told = false;
        for (Intent i : shadowOf((Application) app()).getBroadcastIntents()) {
            told |= "broadmess".equals(i.getAction()) && "1".equals(i.getStringExtra("logout"));
        }
        assertTrue(told);
    }

    @Test
    public void pointRecommendClaimCreditsPoints() throws Exception {
        TestSupport.startBackend();
        TestSupport.login();
        Recorder r = new Recorder();
        UserSDK sdk = new UserSDK(app(), r);
        sdk.checkin(); // an earlier point record: +5
        sdk.getRecentPointTime(UID);
        SettingDBManager settings = SettingDBManager.getInstance(app());
        TestSupport.waitUntil(() -> !settings.getSetting("point_time").isEmpty());
        String seen = settings.getSetting("point_time");
        Thread.sleep(1100); // record times are in seconds

        sdk.getRcommend();
        RecommendEntity rm = (RecommendEntity) r.await(151).obj;
        assertEquals("point", rm.getType());
        sdk.updateRcommendStats(rm.getContent()); // "领取" on the recommend screen
        sdk.getRecentPointTime(UID);
        assertNotEquals(seen, r.await(143).obj); // FragmentPage4 shows the red dot
        sdk.getMyInfo();
        assertEquals(20 + 5 + Integer.parseInt(rm.getContent()), ((UserModel) r.await(104).obj).getCurrent_score());
        assertEquals(35, MyDBManager.getInstance(app()).getMyInfo(UID).getCurrent_score());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void citiesThenCommunitiesOfACityByPage() {
        TestSupport.startBackend();
        Account.saveLocation(app(), 31.2304, 121.4737);
        Recorder r = new Recorder();
        UserSDK sdk = new UserSDK(app(), r);
        sdk.getCityList();
        List<Object> cities = (List<Object>) r.await(0).obj;
        assertEquals("上海", cities.get(0));
        assertEquals(10, ((List<Map<String, Object>>) cities.get(2)).size());
        assertEquals(2, cities.get(3));
        sdk.getCityList("2");
        List<Object> more = (List<Object>) r.await(101).obj;
        assertEquals(2, ((List<?>) more.get(1)).size());

        sdk.getCommunityList("北京", null);
        List<Object> page1 = (List<Object>) r.await(1).obj;
        assertEquals(10, ((List<Community>) page1.get(0)).size());
        assertEquals(2, page1.get(1));
        r.messages.clear();
        sdk.getCommunityList("北京", "2");
        List<Community> page2 = (List<Community>) ((List<Object>) r.await(1).obj).get(0);
        assertEquals(3, page2.size());
        for (Community c : (List<Community>) page1.get(0)) {
            assertNotEquals(page2.get(0).getCommunity_id(), c.getCommunity_id());
        }
    }
}
