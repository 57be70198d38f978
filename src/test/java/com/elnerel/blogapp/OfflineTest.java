package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnerel.blogapp.activity.ArticleDetailActivity;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.OfflineActivity;
import com.elnerel.blogapp.cache.FileDataCache;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.model.Offline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Offline articles (OfflineActivity, OfflineListFragment): the timeline keeps the articles of the
 * two followed apps; then, with the server stopped and the app opened again, the home menu's
 * offline page lists both apps' groups and an article opened there shows from FileDataCache.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void offlineArticlesReadWithoutTheServer() {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        ((ViewPager) first.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        AppRun.waitUntil("the timeline's login layout",
                () -> HomeFragment.instance.getView().findViewById(R.id.wx_btn) != null);
        HomeFragment.instance.getView().findViewById(R.id.wx_btn).performClick();
        AppRun.waitUntil("the timeline list", () -> TimelineTest.list() != null && TimelineTest.list().getAdapter() != null);
        TimelineTest.groups(TimelineTest.list());
        AppRun.waitUntil("the timeline's rows kept offline", () -> DataSupport.count(Offline.class) >= 10);

        AppRun.stopServer();
        first.pause().stop().destroy();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.offline_only, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), intent.getComponent().getClassName());
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, intent).setup().get();
        RecyclerView list = offline.findViewById(R.id.swipe_target);
        AppRun.waitUntil("the offline list", () -> list.getAdapter() != null);
        List<List<String>> groups = TimelineTest.groups(list);
        assertEquals(5, groups.size());
        assertEquals(Arrays.asList("极客日报", "头条", "折叠屏手机第三代：铰链终于不再是短板"), groups.get(0).subList(0, 3));
        assertEquals(Arrays.asList("咖啡与代码", "Android", "RecyclerView 嵌套滚动的那些坑"), groups.get(1).subList(0, 3));
        assertEquals(Arrays.asList("咖啡与代码", "后端", "一次数据库慢查询的排查全过程"), groups.get(3).subList(0, 3));

        // open the second article of the 咖啡与代码 / 后端 group
        RecyclerView rows = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.channel_list);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        Intent open = shadowOf(offline).getNextStartedActivity();
        assertEquals("2004", open.getStringExtra("id"));
        assertEquals(Arrays.asList("1001", "1002", "1003", "2001", "2002", "1004", "1005", "2003", "2004", "1006"),
                Arrays.asList(open.getStringArrayExtra("idarray")));
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, open).setup().get();
        ViewPager pages = detail.findViewById(R.id.detail_pager);
        AppRun.waitUntil("the article page", () -> shownPage(pages, "接口分页：游标比页码好在哪里") != null);
        assertEquals(8, pages.getCurrentItem());
        WebView content = shownPage(pages, "接口分页：游标比页码好在哪里").findViewById(R.id.detail_webview);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("改用上一页最后一条的时间作为游标"));
    }

    /**
     * FileDataCache as the app uses it, with room for 100 bytes: an article looked up before it is
     * kept, one kept twice, another kept; all fits, so all reads back, also JSON holding a date.
     */
    @Test
    public void cachedArticlesThatFitStay() throws Exception {
        FileDataCache cache = FileDataCache.getInstance(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "small"), 100, Integer.MAX_VALUE);
        Thread.sleep(500); // the cache first counts its folder's files on the app's pool
        String forty = "{\"title\":\"" + "x".repeat(28) + "\"}";
        assertNull(cache.get("article1"));
        RippleApplication.fixedThreadPool.submit(() -> { // on the app's pool, as it keeps articles
            cache.put("article2", forty);
            cache.put("article2", forty);
            cache.put("article3", forty);
        }).get(10, TimeUnit.SECONDS);
        assertEquals(forty, cache.get("article2"));
        String dated = "{\"date\":\"2024-05-01 10:00:00\"}";
        cache.put("article3", dated);
        assertEquals(dated, cache.get("article3"));
    }

    /** The pager's page whose title shows title, or null. */
    private static View shownPage(ViewPager pages, String title) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            TextView titleView = pages.getChildAt(i).findViewById(R.id.title);
            if (titleView != null && title.equals(titleView.getText().toString())) return pages.getChildAt(i);
        }
        return null;
    }
}
