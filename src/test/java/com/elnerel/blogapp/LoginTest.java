/*
 * Walks one sign-in cycle against the test server: WeChat login from the timeline page, then
 * logout in SettingsActivity, then Weibo login from LoginActivity. Each step reads the token and
 * uid back from PrefsUtil and checks them against the server's /login/isToken answer, so each step
 * depends on the preferences the one before wrote. While LoginActivity runs, the settings
 * controller is paused and stopped, and it is then restarted and resumed so its header can show
 * the new user.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.activity.SettingsActivity;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.util.PrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-in: WeChat from the logged-out timeline page, then, after logging out in
 * settings, Weibo from LoginActivity (reached by tapping the settings header).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void weChatThenWeiboGiveTwoUsers() throws Exception {
        AppRun.startServer();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        // HomeFragment.instance is static; its view exists only once pager page 1 has been
        // created.
        AppRun.waitUntil("the timeline page", () -> HomeFragment.instance.getView() != null);
        View timeline = HomeFragment.instance.getView();
        assertTrue(AppRun.texts(timeline).contains("微信登录"));

        timeline.findViewById(R.id.wx_btn).performClick();
        // The swipe_target list replaces the login buttons on sign-in, so finding it marks the
        // WeChat login as done.
        AppRun.waitUntil("the timeline list", () -> HomeFragment.instance.getView() != null
                && HomeFragment.instance.getView().findViewById(R.id.swipe_target) != null);
        String wxToken = PrefsUtil.getString("TOKEN", null);
        // The server maps the stored token to its u_id, which the timeline request uses and the
        // final checks compare against.
        int wxUid = AppRun.get("/login/isToken?token=" + wxToken).getJSONObject("data").getIntValue("u_id");
        // Title of the first entry of the first group the server lists; seeing it on screen proves
        // the timeline loaded for this user.
        String firstTitle = AppRun.get("/api/user/" + wxUid + "/timeline?token=" + wxToken).getJSONObject("data")
                .getJSONArray("items").getJSONObject(0).getJSONArray("list").getJSONObject(0).getString("title");
        AppRun.waitUntil("the user's timeline", () -> AppRun.texts(HomeFragment.instance.getView()).contains(firstTitle));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Settings, from the home menu, shows the WeChat user; logging out there.
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        // Settings is built from the intent the menu item started, so it runs as if opened from
        // home.
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        View screen = settings.get().getWindow().getDecorView();
        AppRun.waitUntil("the WeChat nickname", () -> AppRun.texts(screen).contains("Wechat user"));
        settings.get().findViewById(R.id.logout).performClick();
        // Logout asks for confirmation; the dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.phoenix_alert_dialog_positiveButton).performClick();
        // Logout is complete only when the server answers 403 for the old token; the checked
        // exception is wrapped so the lambda compiles.
        AppRun.waitUntil("the token to end", () -> {
            try {
                return AppRun.get("/login/isToken?token=" + wxToken).getJSONObject("meta").getIntValue("code") == 403;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // The header, logged out, opens LoginActivity: Weibo there.
        settings.get().findViewById(R.id.header_container).performClick();
        Intent loginIntent = shadowOf(settings.get()).getNextStartedActivity();
        // Settings is stopped while LoginActivity is in front and restarted afterwards, so it
        // shows the new nickname on return.
        settings.pause().stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        login.findViewById(R.id.wb_btn).performClick();
        // LoginActivity finishes itself once the Weibo login succeeds.
        AppRun.waitUntil("the login screen to close", login::isFinishing);
        settings.restart().start().resume();
        AppRun.waitUntil("the Weibo nickname", () -> AppRun.texts(screen).contains("SinaWeibo user"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String wbToken = PrefsUtil.getString("TOKEN", null);
        JSONObject wb = AppRun.get("/login/isToken?token=" + wbToken);
        assertEquals(200, wb.getJSONObject("meta").getIntValue("code"));
        // A u_id different from the WeChat one shows Weibo made a second user, and the stored UID
        // must be that new one.
        assertNotEquals(wxUid, wb.getJSONObject("data").getIntValue("u_id"));
        assertEquals(wb.getJSONObject("data").getIntValue("u_id"), PrefsUtil.getInt("UID", 0));
        // The timeline page still shows its signed-in list after the account change.
        assertNotNull(HomeFragment.instance.getView().findViewById(R.id.swipe_target));
    }
}
