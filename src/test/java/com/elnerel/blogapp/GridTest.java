/*
 * Robolectric tests of the followed-apps grid on home's first page, against fixed server data in
 * which a new device follows apps 1 and 2. The class has no server rule: setUp starts the server
 * and tearDown destroys the activity and then stops it. start records the controller so tearDown
 * can close it, and square reads the server's list of apps for this device. post (an outside form
 * POST) and pullDown (a finger pull) are also used by ExploreTest.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.elnerel.blogapp.activity.DetailActivity;
import com.elnerel.blogapp.activity.ExploreAppsActivity;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.adapter.FollowAppAdapter;
import com.elnerel.blogapp.fragment.HomeAppsFragment;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The followed-apps grid (page 0 of home). A new device follows apps 1 and 2. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
    /**
     * Null when a test never builds the activity; tearDown checks it.
     */
    private ActivityController<HomeActivity> controller;
    private String deviceId;

    @Before
    public void setUp() {
        AppRun.startServer();
        // The id the app sends, so square() asks the server about this same device.
        deviceId = DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Destroyed before the server stops, so the screen is torn down while its server is still
        // up.
        if (controller != null) controller.pause().stop().destroy();
        AppRun.stopServer();
    }

    /** Both tiles; opening one clears its mark on the server; unfollowing one in edit mode. */
    @Test
    public void followedAppsGrid() throws Exception {
        // On a fresh device the first app starts with its mark at "y".
        assertEquals("y", square().getJSONObject(0).getString("is_standardred"));
        HomeActivity home = start();
        View root = home.getWindow().getDecorView();
        AppRun.waitUntil("both followed apps", () -> AppRun.texts(root).containsAll(Arrays.asList("极客日报", "咖啡与代码")));
        RecyclerView grid = home.findViewById(R.id.swipe_target);
        // Two followed apps plus the add tile make three items.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.unread).getVisibility());

        grid.getChildAt(0).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The id extra is the tapped tile's position (0), and idarray lists the followed apps'
        // pids in grid order.
        assertEquals(0, detail.getIntExtra("id", -1));
        assertArrayEquals(new String[]{"1", "2"}, detail.getStringArrayExtra("idarray"));
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.unread).getVisibility());
        AppRun.waitUntil("the mark cleared on the server", () -> "n".equals(square().getJSONObject(0).getString("is_standardred")));

        // long press selects 极客日报; tapping it again drops it, tapping 咖啡与代码 selects that
        grid.getChildAt(0).performLongClick();
        // With edit mode on, a tap toggles selection: this second tap on 极客日报 deselects it.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        AppRun.waitUntil("one app selected", () -> AppRun.texts(root).contains("已选择 1 个应用"));
        // The confirm action on the design library's snackbar sends the unfollow.
        root.findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppRun.waitUntil("the unfollow on the server", () -> square().size() == 1);
        assertEquals(1, square().getJSONObject(0).getIntValue("pid"));
        assertTrue(AppRun.texts(root).contains("极客日报"));
        assertFalse(AppRun.texts(root).contains("咖啡与代码"));
        // One app plus the add tile.
        assertEquals(2, grid.getAdapter().getItemCount());
        // The unfollowed pid is left in preferences under delAppID.
        assertEquals("2", PrefsUtil.getString("delAppID", null));
        // the add tile, now on 咖啡与代码's tile, starts no edit mode on a long press
        grid.getChildAt(1).performLongClick();
        assertFalse(((FollowAppAdapter) grid.getAdapter()).isEditMode());
    }

    /** A device that follows nothing sees just the add tile, which opens ExploreAppsActivity. */
    @Test
    public void emptyFollowList() throws Exception {
        // Posting both pids to the device's square path removes them, so the grid starts empty.
        post("/api/square/" + deviceId, "pids", "1,2");
        HomeActivity home = start();
        RecyclerView grid = home.findViewById(R.id.swipe_target);
        // The adapter is null until the first load, so it is checked before the child count.
        AppRun.waitUntil("the grid", () -> grid.getAdapter() != null && grid.getChildCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
        ImageView icon = grid.getChildAt(0).findViewById(R.id.icon);
        // The icon's drawable must have been created from the add_app resource.
        assertEquals(R.drawable.add_app, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The add tile carries no text.
        assertTrue(AppRun.texts(grid).isEmpty());
        grid.getChildAt(0).performClick();
        assertEquals(ExploreAppsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** A pull to refresh that the server fails keeps the tiles and shows the snackbar; retry reloads. */
    @Test
    public void serverErrorOnRefresh() throws Exception {
        HomeActivity home = start();
        View root = home.getWindow().getDecorView();
        AppRun.waitUntil("both followed apps", () -> AppRun.texts(root).containsAll(Arrays.asList("极客日报", "咖啡与代码")));
        View page = HomeAppsFragment.pages[0].getView();
        View bar = page.findViewById(R.id.snackbar_layout);
        TextView message = bar.findViewById(R.id.rip_snackbar_text);

        AppRun.stopServer();
        // The pull starts a refresh that cannot reach the stopped server.
        pullDown(page.findViewById(R.id.swipeToLoadLayout));
        AppRun.waitUntil("the server error snackbar",
                () -> bar.isShown() && home.getString(R.string.server_error).equals(message.getText().toString()));
        // The failed refresh kept the tiles already shown.
        assertTrue(AppRun.texts(root).containsAll(Arrays.asList("极客日报", "咖啡与代码")));

        AppRun.restartServer();
        // Unfollowing pid 2 before the retry makes the reload visible as 咖啡与代码 disappearing.
        post("/api/square/" + deviceId, "pids", "2");
        bar.findViewById(R.id.rip_snackbar_action).performClick();
        AppRun.waitUntil("the grid reloaded", () -> !AppRun.texts(root).contains("咖啡与代码"));
        assertTrue(AppRun.texts(root).contains("极客日报"));
        // The snackbar hides once the retry's load succeeds.
        assertFalse(bar.isShown());
    }

    private HomeActivity start() {
        // The controller is kept for tearDown.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        return controller.get();
    }

    /** The apps the server lists for this device. */
    private JSONArray square() {
        try {
            // data.items in the server's order; an IOException is rethrown unchecked for use
            // inside wait lambdas.
            return AppRun.get("/api/square?deviceid=" + deviceId).getJSONObject("data").getJSONArray("items");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A form POST on the server, as a client other than the app. */
    static void post(String path, String key, String value) throws IOException {
        // AppRun.base is prefixed to the path, and the body is a single form field.
        Request request = new Request.Builder().url(AppRun.base + path)
                .post(new FormBody.Builder().add(key, value).build()).build();
        // A fresh client, so the request does not go through the app; execute is synchronous and
        // close releases the response.
        new OkHttpClient().newCall(request).execute().close();
    }

    /** A finger pulling the list down from its top. */
    static void pullDown(View layout) {
        // All four events share down time t and are 20 ms apart; the finger stays at x 100 and
        // moves from y 10 to 400, a 390 px pull.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 60, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 400, 0));
    }
}
