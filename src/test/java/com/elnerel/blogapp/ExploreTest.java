/*
 * Robolectric walk through explore while signed in: from HomeActivity's search button to explore,
 * following apps, a category's "see all" screen, the feedback entry and back to home's grid.
 * Screens are built by hand from the intents each tap starts, and every expected text list is the
 * full, ordered output of AppRun.texts. failTwiceThenRetry is shared by the explore and "see all"
 * steps; it uses RippleApplication.fixedThreadPool's task counters to know when a request has
 * finished. followedNames reads the server's followed names for this device and token, and tile,
 * which ExploreErrorTest also uses, finds an app tile by its title.
 */
package com.elnerel.blogapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.elnerel.blogapp.activity.ColumnAllActivity;
import com.elnerel.blogapp.activity.EmailActivity;
import com.elnerel.blogapp.activity.ExploreAppsActivity;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.fragment.HomeAppsFragment;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.view.CheckableImageView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Explore: from the home screen's search button, the categories with their apps;
 * signed in, following an app from explore; "see all" of a category; the feedback entry; the back
 * arrows. A tall screen, so that every row is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ExploreTest {
    /**
     * JUnit runs this ExternalResource's before and after around the test.
     */
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void followFromExploreThenSeeAll() throws Exception {
        // Signed in first, so the token read from PrefsUtil below exists and follows are accepted.
        AppRun.login(R.id.wx_btn);
        ActivityController<HomeActivity> homeRun = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeRun.get();
        home.findViewById(R.id.home_search_btn).performClick();
        // Robolectric does not launch the started activity, so its intent is taken and explore is
        // built from it.
        Intent toExplore = shadowOf(home).getNextStartedActivity();
        homeRun.pause().stop();
        ExploreAppsActivity explore = Robolectric.buildActivity(ExploreAppsActivity.class, toExplore).setup().get();
        View list = explore.findViewById(R.id.swipe_target);
        AppRun.waitUntil("the categories", () -> AppRun.texts(list).contains("读书笔记"));
        // Each category gives its name, intro and "查看全部", then each app's name and follower count;
        // the footer prompt and its link follow as two texts.
        assertEquals(asList("科技数码", "新品、评测与开发者的日常", "查看全部",
                "极客日报", "1282 人关注", "咖啡与代码", "358 人关注",
                "生活美学", "城市、咖啡与好设计", "查看全部", "城市漫步", "890 人关注", "设计札记", "214 人关注",
                "财经阅读", "读懂钱，也读好书", "查看全部", "财经速览", "1502 人关注", "读书笔记", "433 人关注",
                "没有找到想要的应用？", "推荐给我们"), AppRun.texts(list));

        CheckableImageView follow = tile(list, "城市漫步").findViewById(R.id.follow);
        assertFalse(follow.isChecked());
        follow.performClick();
        assertTrue(follow.isChecked());
        String square = "/api/square?deviceid=" + DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication())
                + "&token=" + PrefsUtil.getString("TOKEN", "");
        // The follow goes to the server asynchronously, so the test polls the square with this
        // device's id and token until the name appears.
        AppRun.waitUntil("the follow on the server", () -> followedNames(square).contains("城市漫步"));
        // A new follow is listed after the two apps that a new device already follows.
        assertEquals(asList("极客日报", "咖啡与代码", "城市漫步"), followedNames(square));
        // following 财经速览, then 读书笔记, fails; retry follows 读书笔记, the last to fail
        failTwiceThenRetry(explore, tile(list, "财经速览"), tile(list, "读书笔记"));
        // 财经速览's failure is not retried: its button stays flipped back.
        assertFalse(((CheckableImageView) tile(list, "财经速览").findViewById(R.id.follow)).isChecked());
        assertTrue(((CheckableImageView) tile(list, "读书笔记").findViewById(R.id.follow)).isChecked());
        assertEquals(asList("极客日报", "咖啡与代码", "城市漫步", "读书笔记"), followedNames(square));

        // "see all" of 生活美学: its apps, 城市漫步 now followed by one more
        View category = AppRun.findText(list, "生活美学");
        while (category.getId() != R.id.app_modeal) category = (View) category.getParent();
        category.performClick();
        // Built from the intent that the category tap started on explore.
        ColumnAllActivity column = Robolectric.buildActivity(ColumnAllActivity.class,
                shadowOf(explore).getNextStartedActivity()).setup().get();
        View columnList = column.findViewById(R.id.swipe_target);
        AppRun.waitUntil("the category's apps", () -> AppRun.texts(columnList).contains("设计札记"));
        // The count is 891 here against 890 on explore: it comes from the server after this
        // device's follow. Here the footer is a single text.
        assertEquals(asList("生活美学", "城市、咖啡与好设计", "城市漫步", "891 人关注", "设计札记", "214 人关注",
                "没有找到想要的应用？推荐给我们"), AppRun.texts(columnList));
        assertTrue(((CheckableImageView) tile(columnList, "城市漫步").findViewById(R.id.follow)).isChecked());
        // unfollowing 城市漫步, then following 设计札记, fails; retry follows 设计札记
        failTwiceThenRetry(column, tile(columnList, "城市漫步"), tile(columnList, "设计札记"));
        // The unfollow failed and its button flipped back, so 城市漫步 is still followed.
        assertTrue(((CheckableImageView) tile(columnList, "城市漫步").findViewById(R.id.follow)).isChecked());
        assertTrue(((CheckableImageView) tile(columnList, "设计札记").findViewById(R.id.follow)).isChecked());
        assertEquals(asList("极客日报", "咖啡与代码", "城市漫步", "读书笔记", "设计札记"), followedNames(square));
        // back_frist finishes the "see all" screen.
        column.findViewById(R.id.back_frist).performClick();
        assertTrue(column.isFinishing());

        // the feedback entry, signed in: EmailActivity
        explore.findViewById(R.id.sub_title).performClick();
        // peek leaves the intent queued for the get on the next line.
        AppRun.waitUntil("the feedback screen", () -> shadowOf(explore).peekNextStartedActivity() != null);
        assertEquals(EmailActivity.class.getName(),
                shadowOf(explore).getNextStartedActivity().getComponent().getClassName());

        explore.findViewById(R.id.back).performClick();
        assertTrue(explore.isFinishing());
        // restart() runs onRestart and onStart, and resume() returns home to the foreground.
        homeRun.restart().resume();
        // Page 0 of the home pager holds the followed-apps grid.
        View grid = HomeAppsFragment.pages[0].getView();
        AppRun.waitUntil("城市漫步 on the home grid", () -> AppRun.texts(grid).contains("城市漫步"));
        // 咖啡与代码 unfollowed elsewhere: a pull to refresh puts 城市漫步, with its rank, on its tile
        GridTest.post("/api/square/" + DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication())
                + "?token=" + PrefsUtil.getString("TOKEN", ""), "pids", "2");
        // A simulated finger pull on the grid's swipe layout.
        GridTest.pullDown(grid.findViewById(R.id.swipeToLoadLayout));
        // Both conditions must hold together: 咖啡与代码 gone and the rank text shown.
        AppRun.waitUntil("城市漫步's rank", () -> !AppRun.texts(grid).contains("咖啡与代码")
                && AppRun.texts(grid).contains("本周热门"));
    }

    /**
     * Once screen's own loads are shown: with the server down, taps follow on the tile first, then
     * on second, each request failing and its button flipping back; with the server back, taps the
     * retry of screen's snackbar.
     */
    private static void failTwiceThenRetry(Activity screen, View first, View second) {
        // The cast exposes the executor's task counters; all the waits below compare completed
        // against submitted tasks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) RippleApplication.fixedThreadPool;
        // Equal counts mean no request is queued or running, so the server stops only after the
        // screen's own loads have finished.
        AppRun.waitUntil("the screen's loads", () -> pool.getCompletedTaskCount() == pool.getTaskCount());
        // Runs main-looper work due within the next 100 ms, so the finished loads are delivered to
        // the views before the server goes down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // AppRun's server field, not this test's rule, is what stops here.
        AppRun.server.stop();
        for (View tile : asList(first, second)) {
            CheckableImageView follow = tile.findViewById(R.id.follow);
            // The state before the tap: the failure is detected as the button returning to this
            // value after one more task has completed.
            boolean was = follow.isChecked();
            long done = pool.getCompletedTaskCount();
            follow.performClick();
            AppRun.waitUntil("the failure", () -> pool.getCompletedTaskCount() > done && follow.isChecked() == was);
        }
        // Drains the main looper, so the failure UI is in place before the server restarts.
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.restartServer();
        // Counted before the tap, so the wait below sees the retry's own task complete.
        long done = pool.getCompletedTaskCount();
        screen.findViewById(R.id.rip_snackbar_action).performClick();
        AppRun.waitUntil("the retry", () -> pool.getCompletedTaskCount() > done);
        // Delivers the retry's result to the views before the caller checks the buttons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Names in the server's order from data.items; an IOException is rethrown unchecked, so the
     * method can be called inside the wait lambdas.
     */
    private static List<String> followedNames(String square) {
        List<String> names = new ArrayList<>();
        try {
            JSONArray items = AppRun.get(square).getJSONObject("data").getJSONArray("items");
            for (int i = 0; i < items.size(); i++) names.add(items.getJSONObject(i).getString("name"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return names;
    }

    /** The app tile (rip_round_follow_app) titled name. */
    static View tile(View root, String name) {
        // findViewById also checks the view itself, so the loop stops at the first ancestor whose
        // subtree holds a follow button.
        View view = AppRun.findText(root, name);
        while (view.findViewById(R.id.follow) == null) view = (View) view.getParent();
        return view;
    }
}
