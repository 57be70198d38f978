/*
 * Drives HomeActivity under Robolectric against the server that AppRun starts and stops. It checks
 * the followed-apps grid, the toolbar menu and search entries, switching between night and day,
 * and the back key in edit mode. Each test builds the activity into the shared controller field,
 * so tearDown can take it through pause, stop and destroy before stopping the server. FOLLOWED
 * holds the names the grid must show once loaded. The helper opens checks a started Intent and
 * builds the screen it names, and followedPids reads the server's follow list back to prove an
 * unfollow.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.elnerel.blogapp.activity.ExploreAppsActivity;
import com.elnerel.blogapp.activity.FavorActivity;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.OfflineActivity;
import com.elnerel.blogapp.activity.SettingsActivity;
import com.elnerel.blogapp.fragment.HomeAppsFragment;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.view.ThemeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The start and the home screen (toolbar menu, search, night mode, back). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * App names the loaded grid must contain; each test that works on the grid waits for all of
     * them, so later child indexes point at real tiles.
     */
    private static final List<String> FOLLOWED = Arrays.asList("极客日报", "咖啡与代码");
    /**
     * Set by every test here; it stays null if a test fails before building the activity, which is
     * why tearDown checks it.
     */
    private ActivityController<HomeActivity> controller;

    @After
    public void tearDown() {
        // The activity is destroyed before the server stops, so no screen of this test is left
        // running against a dead server.
        if (controller != null) controller.pause().stop().destroy();
        AppRun.stopServer();
    }

    /** The launcher shows the followed apps; menu and search open their screens; night and day; back. */
    @Test
    public void homeScreen() {
        // The server is up before setup, because building the activity already starts the grid's
        // first load (serverDown relies on the same timing to get its error).
        AppRun.startServer();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        View root = home.getWindow().getDecorView();
        // The grid fills only after setup returns, so the test waits for the followed names rather
        // than reading children at once.
        AppRun.waitUntil("the followed apps on the grid", () -> AppRun.texts(root).containsAll(FOLLOWED));

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // getNextStartedActivity removes each intent it returns, so these four checks consume the
        // starts in order; a stray extra start would shift every later check.
        opens(home, () -> toolbar.getMenu().performIdentifierAction(R.id.favor, 0), FavorActivity.class);
        opens(home, () -> toolbar.getMenu().performIdentifierAction(R.id.offline_only, 0), OfflineActivity.class);
        opens(home, () -> toolbar.getMenu().performIdentifierAction(R.id.settings, 0), SettingsActivity.class);
        opens(home, () -> home.findViewById(R.id.home_search_btn).performClick(), ExploreAppsActivity.class);

        // night mode, with those screens still open, then day again
        TabLayout tabs = home.findViewById(R.id.tab);
        // theme_mode_night acts as a toggle: this call switches to night, and the same call below
        // returns to day while the four screens opened above still exist.
        toolbar.getMenu().performIdentifierAction(R.id.theme_mode_night, 0);
        assertFalse(ThemeManager.isDayMode());
        assertTrue(toolbar.getMenu().findItem(R.id.theme_mode_night).isChecked());
        // getCreatedFromResId gives the drawable resource a tab icon was loaded from, proving the
        // icons were replaced by their night variants.
        assertEquals(R.drawable.CT_Night_selector_ic_apps_home, shadowOf(tabs.getTabAt(0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.CT_Night_selector_ic_timeline, shadowOf(tabs.getTabAt(1).getIcon()).getCreatedFromResId());
        // The cast assumes the toolbar background is a ColorDrawable; its colour must equal the
        // night background colour resource.
        assertEquals(ContextCompat.getColor(home, R.color.CT_Night_bg_default), ((ColorDrawable) toolbar.getBackground()).getColor());
        toolbar.getMenu().performIdentifierAction(R.id.theme_mode_night, 0);
        assertTrue(ThemeManager.isDayMode());
        assertFalse(toolbar.getMenu().findItem(R.id.theme_mode_night).isChecked());
        assertEquals(R.drawable.selector_ic_apps_home, shadowOf(tabs.getTabAt(0).getIcon()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(home, R.color.bg_default), ((ColorDrawable) toolbar.getBackground()).getColor());

        // back on the grid in edit mode leaves edit mode first (dropping the selection), then leaves the app
        RecyclerView grid = home.findViewById(R.id.swipe_target);
        // A long press on the first tile enters edit mode with that tile selected, which the "已选择
        // 1 个应用" count confirms.
        grid.getChildAt(0).performLongClick();
        AppRun.waitUntil("the selection count", () -> AppRun.texts(root).contains("已选择 1 个应用"));
        // The first back press only leaves edit mode: the "15分钟前" text returns, the snackbar
        // action goes away and the activity does not finish.
        home.onBackPressed();
        AppRun.waitUntil("the grid out of edit mode", () -> AppRun.texts(root).contains("15分钟前")
                && root.findViewById(android.support.design.R.id.snackbar_action) == null);
        assertFalse(home.isFinishing());
        // The first tile's choice panel is GONE, so leaving edit mode also dropped its selection.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.panel_choice).getVisibility());
        // Entering edit mode again from the second tile brings the snackbar's delete action back.
        grid.getChildAt(1).performLongClick();
        AppRun.waitUntil("the delete action", () -> root.findViewById(android.support.design.R.id.snackbar_action) != null);
        // out of edit mode and in once more: 极客日报, shown unselected, is selected by a tap and dropped by the next
        home.onBackPressed();
        AppRun.waitUntil("the grid out of edit mode", () -> root.findViewById(android.support.design.R.id.snackbar_action) == null);
        grid.getChildAt(1).performLongClick();
        AppRun.waitUntil("the delete action", () -> root.findViewById(android.support.design.R.id.snackbar_action) != null);
        // Taps in edit mode toggle a tile: the first tap adds the first tile (count 1 to 2) and
        // the second removes it (2 to 1), leaving only the second tile selected.
        grid.getChildAt(0).performClick();
        AppRun.waitUntil("two apps selected", () -> AppRun.texts(root).contains("已选择 2 个应用"));
        grid.getChildAt(0).performClick();
        AppRun.waitUntil("one app selected", () -> AppRun.texts(root).contains("已选择 1 个应用"));
        // The delete action unfollows only what is selected; the server list becoming "[1]" shows
        // the deselected first tile was kept and the second was removed.
        root.findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppRun.waitUntil("the unfollow of 咖啡与代码 alone", () -> "[1]".equals(followedPids()));
        // Edit mode ended with the delete, so this back press finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Nothing listening at the server address: the red server_error snackbar; its retry loads the
     * grid, also when tapped twice and both loads answer before the first is handled.
     */
    @Test
    public void serverDown() {
        // Starting and then stopping the server leaves nothing listening, so the load made during
        // setup fails.
        AppRun.startServer();
        AppRun.stopServer();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // HomeAppsFragment.pages is static; page 0 holds the snackbar that carries the error text
        // and the retry action.
        View bar = HomeAppsFragment.pages[0].getView().findViewById(R.id.snackbar_layout);
        TextView message = bar.findViewById(R.id.rip_snackbar_text);
        AppRun.waitUntil("the server error snackbar",
                () -> bar.isShown() && home.getString(R.string.server_error).equals(message.getText().toString()));
        assertEquals(ContextCompat.getColor(home, R.color.warning_red), ((ColorDrawable) bar.getBackground()).getColor());
        // None of the followed names rendered, because the failed load put nothing on the grid.
        assertFalse(AppRun.texts(home.getWindow().getDecorView()).contains("极客日报"));

        // The server is back before retry, so the retried loads can succeed.
        AppRun.restartServer();
        // The app's fixed pool runs the loads; its completed count, taken before the taps, lets
        // the loop below wait until both retried loads have answered before either answer is
        // handled.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) RippleApplication.fixedThreadPool;
        long done = pool.getCompletedTaskCount();
        // Two taps start two loads that finish close together; the grid must still appear and the
        // bar hide.
        bar.findViewById(R.id.rip_snackbar_action).performClick();
        bar.findViewById(R.id.rip_snackbar_action).performClick();
        while (pool.getCompletedTaskCount() < done + 2) Thread.yield();
        AppRun.waitUntil("the grid after retry", () -> AppRun.texts(home.getWindow().getDecorView()).containsAll(FOLLOWED));
        assertFalse(bar.isShown());
    }

    /** Home built again (as on a rotation), then night mode: the screens of before are gone, no crash. */
    @Test
    public void recreatedThenNight() {
        AppRun.startServer();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        AppRun.waitUntil("the grid", () -> AppRun.texts(controller.get().getWindow().getDecorView()).containsAll(FOLLOWED));
        // recreate rebuilds the activity as a configuration change would; controller.get then
        // returns the new instance, so home and root are read only after it.
        controller.recreate();
        HomeActivity home = controller.get();
        View root = home.getWindow().getDecorView();
        AppRun.waitUntil("the grid again", () -> AppRun.texts(root).containsAll(FOLLOWED));
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.theme_mode_night, 0);
        // The switch to night after the rebuild must leave out the destroyed screens; reaching
        // this line without an exception, with night mode set, is the check.
        assertFalse(ThemeManager.isDayMode());
    }

    /** The pids the server lists for this device, e.g. "[1,2]". */
    private static String followedPids() {
        // Asks the square endpoint for this device's list and keeps each item's pid in the order
        // the server gives.
        try {
            JSONArray items = AppRun.get("/api/square?deviceid=" + DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication()))
                    .getJSONObject("data").getJSONArray("items");
            List<Integer> pids = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) pids.add(items.getJSONObject(i).getIntValue("pid"));
            // List.toString yields "[1, 2]"; dropping the spaces gives "[1,2]", the form compared
            // against, for example "[1]" after one unfollow.
            return pids.toString().replace(" ", "");
        } catch (IOException e) {
            // IOException is rethrown unchecked so the helper can be called inside the waitUntil
            // lambda.
            throw new RuntimeException(e);
        }
    }

    /** Runs action on home and checks it starts target, which then opens and shows its texts. */
    private static void opens(HomeActivity home, Runnable action, Class<? extends Activity> target) {
        action.run();
        // The next recorded start is removed and returned; if the action started nothing it is
        // null and the next line throws.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(target.getName(), started.getComponent().getClassName());
        // Building the screen from that same intent checks it carries enough for setup; any text
        // on the screen shows something was rendered.
        Activity screen = Robolectric.buildActivity(target, started).setup().get();
        assertFalse(AppRun.texts(screen.getWindow().getDecorView()).isEmpty());
    }
}
