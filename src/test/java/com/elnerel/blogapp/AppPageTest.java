/*
 * Follows a user from home's search button to explore, then through the tile of pid 3 to that
 * app's page. It checks the page's header, paging, refresh and follow against the server
 * replacement, which is first seeded with extra articles. titles reads only rows that have been
 * laid out, which is why the screen height is raised. page finds the pid's view through nested
 * fragment managers.
 */
package com.elnerel.blogapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.activity.DetailActivity;
import com.elnerel.blogapp.activity.ExploreAppsActivity;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.fragment.HomeAppsFragment;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.view.CheckableImageView;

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
 * One app's page, opened from an app tile of explore: the about header and the first
 * page of articles, load more, refresh after a new article, following from the header. A tall
 * screen, so that every row is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h8000dp")
public class AppPageTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void pagesRefreshesAndFollows() throws Exception {
        // 城市漫步 (pid 3) has 5 articles in the seed; 8 more make 13, more than a page of 10
        for (int n = 1; n <= 8; n++) AppRun.server.addArticle(3, "漫步新文 " + n);
        // Logging in first gives the app a token, which the square query below also sends.
        AppRun.login(R.id.wx_btn);
        ActivityController<HomeActivity> homeRun = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeRun.get();
        home.findViewById(R.id.home_search_btn).performClick();
        ExploreAppsActivity explore = Robolectric.buildActivity(ExploreAppsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Home is paused while explore is on top, and it is resumed at the end to show the follow.
        homeRun.pause().stop();
        View list = explore.findViewById(R.id.swipe_target);
        AppRun.waitUntil("the categories", () -> AppRun.texts(list).contains("城市漫步"));
        View tile = AppRun.findText(list, "城市漫步");
        while (tile.getId() != R.id.app_modeal) tile = (View) tile.getParent();
        tile.performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(explore).getNextStartedActivity()).setup().get();

        AppRun.waitUntil("the first page", () -> page(detail, "3") != null
                && titles(page(detail, "3")).contains("漫步新文 8"));
        View page = page(detail, "3");
        // The first four texts are the header, which comes before any article row.
        assertEquals(asList("城市漫步", "本周热门", "慢慢走，发现身边的好去处。", "来自 周末去哪 栏目"),
                AppRun.texts(page).subList(0, 4));
        // The first page holds 10 of the 13 articles, newest first: the 8 that were added, then
        // the 2 newest of the seed's 5.
        assertEquals(asList("漫步新文 8", "漫步新文 7", "漫步新文 6", "漫步新文 5", "漫步新文 4", "漫步新文 3",
                "漫步新文 2", "漫步新文 1", "沿着老城墙走一圈：半日步行路线", "巷子深处的手冲咖啡馆"), titles(page));

        SwipeToLoadLayout swipe = page.findViewById(R.id.swipeToLoadLayout);
        swipe.setLoadingMore(true);
        AppRun.waitUntil("the next page", () -> !swipe.isLoadingMore());
        // Load more appends the remaining 3 seed articles, so 10 + 3 = 13.
        assertEquals(asList("漫步新文 8", "漫步新文 7", "漫步新文 6", "漫步新文 5", "漫步新文 4", "漫步新文 3",
                "漫步新文 2", "漫步新文 1", "沿着老城墙走一圈：半日步行路线", "巷子深处的手冲咖啡馆",
                "一家只卖三种面包的小店", "城郊湿地公园观鸟指南", "雨天也能逛的五个室内去处"), titles(page));

        AppRun.server.addArticle(3, "刚发布的漫步文章");
        swipe.setRefreshing(true);
        AppRun.waitUntil("the refresh", () -> !swipe.isRefreshing());
        // After the refresh, the new article comes right after the header, with the "刚刚" time text
        // just above its title.
        assertEquals(asList("城市漫步", "本周热门", "慢慢走，发现身边的好去处。", "来自 周末去哪 栏目", "刚刚",
                "刚发布的漫步文章"), AppRun.texts(page).subList(0, 6));
        // The 13 earlier titles plus the new one: the refresh keeps every loaded row rather than
        // cutting back to one page.
        assertEquals(14, titles(page).size());

        CheckableImageView follow = page.findViewById(R.id.follow);
        assertFalse(follow.isChecked());
        follow.performClick();
        // The button is checked right after the click, without waiting for the server.
        assertTrue(follow.isChecked());
        // The square listing is requested with the same device id and token the app uses, so it
        // shows this user's follows.
        String square = "/api/square?deviceid=" + DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication())
                + "&token=" + PrefsUtil.getString("TOKEN", "");
        AppRun.waitUntil("the follow on the server", () -> {
            try {
                return AppRun.get(square).getJSONObject("data").getJSONArray("items").toString().contains("城市漫步");
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        // the app marks the home grid for reload only once its follow call has returned (after the server holds it)
        ThreadPoolExecutor pool = (ThreadPoolExecutor) RippleApplication.fixedThreadPool;
        AppRun.waitUntil("the app's follow call to return", () -> pool.getActiveCount() == 0);
        homeRun.restart().resume();
        // Page 0 of home's app pages is where the followed app must appear once home resumes.
        View grid = HomeAppsFragment.pages[0].getView();
        AppRun.waitUntil("城市漫步 on the home grid", () -> AppRun.texts(grid).contains("城市漫步"));
    }

    /** The page of app pid (DetailFragment2's view) in the activity's pager, or null. */
    private static View page(DetailActivity activity, String pid) {
        // The top-level fragments hold the pager, and each page is a child fragment whose "aid"
        // argument carries the pid.
        for (Fragment pager : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment page : pager.getChildFragmentManager().getFragments()) {
                if (pid.equals(page.getArguments().getString("aid"))) return page.getView();
            }
        }
        return null;
    }

    /** The article titles shown, in order (the rows of the column lists). */
    private static List<String> titles(View view) {
        List<String> out = new ArrayList<>();
        // Only rows of channel_list lists are read, each by its R.id.title view, and every other
        // group is searched recursively. A row that is not a child of its list is therefore not
        // counted.
        if (view instanceof RecyclerView && view.getId() == R.id.channel_list) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.add(((TextView) ((ViewGroup) view).getChildAt(i).findViewById(R.id.title)).getText().toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(titles(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
