/*
 * Checks that a refused sign-in leaves the app signed out: the server's login switch is turned
 * off, and the WeChat button on HomeActivity's timeline page and then the Weibo button of
 * LoginActivity are tried in turn. Toasts add up over the test, so the first attempt waits for a
 * count of one and the second for two. Each attempt must end with "登录失败", the latest dialog closed
 * and no token stored.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.util.PrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, error path: the server refuses every login, from either entry. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {
    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void refusedLoginShowsLoginFailed() {
        AppRun.startServer();
        // From here on the server refuses every login call.
        AppRun.server.setLoginOpen(false);

        // The WeChat button of the logged-out timeline page.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        // HomeFragment.instance is static, and its view exists only after pager page 1 has been
        // created.
        AppRun.waitUntil("the timeline page", () -> HomeFragment.instance.getView() != null);
        HomeFragment.instance.getView().findViewById(R.id.wx_btn).performClick();
        AppRun.waitUntil("a toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        // The dialog shown during the attempt has been closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View timeline = HomeFragment.instance.getView();
        assertEquals("微信登录", ((android.widget.TextView) timeline.findViewById(R.id.wx_btn)).getText().toString());
        // The page stays logged out: the button keeps its text and no timeline list was added.
        assertNull(timeline.findViewById(R.id.swipe_target));

        // The Weibo button of LoginActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.wb_btn).performClick();
        AppRun.waitUntil("a second toast", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // LoginActivity stays open on failure, and no TOKEN reached the preferences.
        assertFalse(login.isFinishing());
        assertNull(PrefsUtil.getString("TOKEN", null));
    }
}
