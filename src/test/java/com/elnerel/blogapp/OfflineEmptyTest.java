/*
 * Checks OfflineActivity's three states: the login tip when signed out, the empty tip when signed
 * in with no Offline rows, and the list once rows exist. The server rule starts and stops AppRun's
 * server around each test. Both tests first send pids=1,2 to the square endpoint for this device.
 * keepOffline writes the cache entries and LitePal rows the list reads, and kept counts the
 * articles OfflineListFragment's static items hold at that moment.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.activity.OfflineActivity;
import com.elnerel.blogapp.fragment.OfflineListFragment;
import com.elnerel.blogapp.model.Offline;
import com.elnerel.blogapp.util.AccountHelper;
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
 * from that tip, following nothing (empty Offline table), shows the empty state, and with rows
 * kept offline meanwhile, lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineEmptyTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void loginTipThenEmptyState() throws Exception {
        // The device follows nothing, so the user's timeline, built on sign-in, keeps nothing offline.
        AppRun.get("/api/square/" + DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication()) + "?pids=1,2");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.offline_only, 0);
        ActivityController<OfflineActivity> offline =
                Robolectric.buildActivity(OfflineActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        View page = offline.get().getWindow().getDecorView();
        // Signed out, only the login tip shows; the empty tip stays hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.rip_view_tip_to_login).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rip_view_empty_tip).getVisibility());
        assertTrue(AppRun.texts(page).contains("登录后可离线阅读更多内容"));

        page.findViewById(R.id.register).performClick();
        // The tip's register button must start LoginActivity; the test then signs in through
        // AppRun.login instead of that screen.
        Intent login = shadowOf(offline.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The page is stopped during sign-in and restarted after, so it checks the account again
        // on resume.
        offline.pause().stop();
        AppRun.login(R.id.wx_btn);
        offline.restart().start().resume();

        // No rows stored offline means the empty tip is expected, with the list hidden.
        assertEquals(0, DataSupport.count(Offline.class));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rip_view_empty_tip).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rip_view_tip_to_login).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rip_recycler).getVisibility());
        assertTrue(AppRun.texts(page).contains("还没有离线内容"));
    }

    @Test
    public void signInFromLoginTipListsRowsKeptMeanwhileAndPagesOn() throws Exception {
        AccountHelper.logout(); // the preferences outlive a test
        AppRun.get("/api/square/" + DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication()) + "?pids=1,2");
        ActivityController<OfflineActivity> offline = Robolectric.buildActivity(OfflineActivity.class).setup();
        View page = offline.get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rip_view_tip_to_login).getVisibility());
        offline.pause().stop();
        AppRun.login(R.id.wx_btn);
        // The rows are written while the page is stopped; the page must pick them up on resume.
        keepOffline();
        offline.restart().start().resume();
        // Of 22 kept articles the first page holds 20; setLoadingMore then fetches the remaining
        // two.
        AppRun.waitUntil("the first page", () -> kept() == 20);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rip_recycler).getVisibility());
        ((SwipeToLoadLayout) page.findViewById(R.id.swipeToLoadLayout)).setLoadingMore(true);
        AppRun.waitUntil("the last two", () -> kept() == 22);

        // Signed in again, the page opened anew loads its first page once; loading more brings the rest.
        offline.pause().stop().destroy();
        AppRun.login(R.id.wx_btn);
        OfflineActivity again = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        AppRun.waitUntil("the first page again", () -> kept() == 20);
        ((SwipeToLoadLayout) again.findViewById(R.id.swipeToLoadLayout)).setLoadingMore(true);
        AppRun.waitUntil("the last two again", () -> kept() == 22);
    }

    /** Keeps the 22 articles of apps 1 and 2 offline as the timeline does: the page in FileDataCache and an Offline row. */
    private static void keepOffline() throws Exception {
        // aid runs 1001 to 1014, then jumps to 2001 and runs to 2008: 14 + 8 = 22 articles.
        for (int aid = 1001; aid <= 2008; aid = aid == 1014 ? 2001 : aid + 1) {
            JSONObject data = AppRun.get("/api/p/" + aid).getJSONObject("data");
            JSONObject detail = data.getJSONObject("detail");
            // Cached under "article" plus the aid, e.g. "article1001", holding the whole data
            // object.
            RippleApplication.dataCache.putJson("article" + aid, data);
            Offline row = new Offline();
            row.setAppID(detail.getIntValue("platform_id"));
            row.setAppName(detail.getString("p_name"));
            row.setColumn(detail.getString("column"));
            row.setIcon(detail.getString("p_image_small"));
            row.setAdd_time(detail.getLongValue("add_time"));
            row.setAid(aid);
            row.setTitle(detail.getString("title"));
            row.setSummary(detail.getString("summary"));
            row.setCollection_num(detail.getIntValue("collection_nums"));
            row.setIs_collection(detail.getString("collection_status"));
            row.setTemplate_style(1);
            row.setImgUrl(detail.getJSONObject("covers").getString("url"));
            row.save();
        }
    }

    /** Articles in the offline list's groups. */
    private static int kept() {
        int n = 0;
        // items is static and may be null before the first load; each group's "list" array is
        // added to the total.
        for (int i = 0; OfflineListFragment.items != null && i < OfflineListFragment.items.size(); i++) {
            n += OfflineListFragment.items.getJSONObject(i).getJSONArray("list").size();
        }
        return n;
    }
}
