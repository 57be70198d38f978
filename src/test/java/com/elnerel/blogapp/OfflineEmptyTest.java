package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.activity.OfflineActivity;
import com.elnerel.blogapp.model.Offline;
import com.elnerel.blogapp.util.DeviceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Error paths of offline articles: logged out, the offline page shows the login tip; signing in
 * from that tip, following nothing (empty Offline table), shows the empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineEmptyTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void loginTipThenEmptyState() throws Exception {
        // The device follows nothing, so the user's timeline, built on sign-in, keeps nothing offline.
        AppRun.get("/api/square/" + DeviceInfo.getDeviceId2(RuntimeEnvironment.getApplication()) + "?pids=1,2");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.offline_only, 0);
        ActivityController<OfflineActivity> offline =
                Robolectric.buildActivity(OfflineActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        View page = offline.get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rip_view_tip_to_login).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rip_view_empty_tip).getVisibility());
        assertTrue(AppRun.texts(page).contains("登录后可离线阅读更多内容"));

        page.findViewById(R.id.register).performClick();
        Intent login = shadowOf(offline.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        offline.pause().stop();
        AppRun.login(R.id.wx_btn);
        offline.restart().start().resume();

        assertEquals(0, DataSupport.count(Offline.class));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rip_view_empty_tip).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rip_view_tip_to_login).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rip_recycler).getVisibility());
        assertTrue(AppRun.texts(page).contains("还没有离线内容"));
    }
}
