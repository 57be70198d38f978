package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.activity.ArticleDetailActivity;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.OfflineActivity;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.model.CollectionId;
import com.elnerel.blogapp.model.Offline;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.PrefsUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The timeline (HomeFragment, FeedAdapter2, ArticleListAdapter): from the home screen the user
 * goes to the timeline page and signs in there; the followed apps (1 and 2, more articles than a
 * page) show grouped newest first, load more adds older groups below, rows become offlined and a
 * favourite reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    /** From the home screen: the timeline page, signed in with its WeChat button; its list once shown. */
    static RecyclerView signInOnTimeline() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        AppRun.waitUntil("the timeline's login layout",
                () -> HomeFragment.instance.getView().findViewById(R.id.wx_btn) != null);
        HomeFragment.instance.getView().findViewById(R.id.wx_btn).performClick();
        AppRun.waitUntil("the timeline list", () -> list() != null && list().getAdapter() != null);
        return list();
    }

    static RecyclerView list() {
        return HomeFragment.instance.getView().findViewById(R.id.swipe_target);
    }

    /** The texts of each group of the list, scrolling to each as the user does. */
    static List<List<String>> groups(RecyclerView list) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int position = i;
            list.scrollToPosition(position);
            AppRun.waitUntil("group " + i, () -> list.findViewHolderForAdapterPosition(position) != null);
            out.add(AppRun.texts(list.findViewHolderForAdapterPosition(position).itemView));
        }
        return out;
    }

    /** Each group's app, column and time. */
    static List<String> headers(List<List<String>> groups) {
        List<String> out = new ArrayList<>();
        for (List<String> group : groups) out.add(String.join(" ", group.subList(0, 3)));
        return out;
    }

    @Test
    public void timeline() throws Exception {
        RecyclerView list = signInOnTimeline();
        List<List<String>> page1 = groups(list);
        assertEquals(Arrays.asList("极客日报 头条 15分钟前", "咖啡与代码 Android 1小时前", "极客日报 评测 3小时前",
                "咖啡与代码 后端 5小时前", "极客日报 头条 6小时前"), headers(page1));
        assertTrue(page1.get(0).containsAll(Arrays.asList("折叠屏手机第三代：铰链终于不再是短板",
                "开源大模型本地部署指南：8GB 显存能做什么", "浏览器扩展新规上线，老插件何去何从")));

        // load more (pulling up at the end of the list): the older groups come below
        ((SwipeToLoadLayout) HomeFragment.instance.getView().findViewById(R.id.swipeToLoadLayout)).setLoadingMore(true);
        AppRun.waitUntil("the next page", () -> list.getAdapter().getItemCount() > 5);
        groups(list);
        AppRun.waitUntil("every shown row kept offline", () -> DataSupport.count(Offline.class) >= 20);
        List<List<String>> both = groups(list);
        assertEquals(11, both.size());
        assertEquals(headers(page1), headers(both.subList(0, 5)));
        assertEquals(Arrays.asList("极客日报 头条 6小时前", "极客日报 评测 1天前", "咖啡与代码 Android 1天前",
                "极客日报 头条 2天前", "咖啡与代码 后端 2天前", "极客日报 评测 3天前"), headers(both.subList(5, 11)));
        assertTrue(both.get(5).contains("USB-C 统一之后，充电器还能怎么选"));

        // every row shows offlined, with its Offline row and its article in FileDataCache
        int offlined = 0;
        for (List<String> group : both) offlined += Collections.frequency(group, "已离线");
        assertEquals(20, offlined);
        assertEquals(20, DataSupport.count(Offline.class));
        assertEquals(1, DataSupport.where("aid = ? and appName = ?", "2007", "咖啡与代码").count(Offline.class));
        assertEquals("智能手表续航测试：七天是真是假",
                RippleApplication.dataCache.getJson("article1013").getJSONObject("detail").getString("title"));

        // the offline page opened from the home menu and closed: the timeline keeps its own activity
        ((Toolbar) HomeActivity.instance.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.offline_only, 0);
        ActivityController<OfflineActivity> offline = Robolectric.buildActivity(OfflineActivity.class,
                shadowOf(HomeActivity.instance).getNextStartedActivity()).setup();
        RecyclerView offlineList = offline.get().findViewById(R.id.swipe_target);
        AppRun.waitUntil("the offline list", () -> offlineList.findViewHolderForAdapterPosition(0) != null);
        offline.pause().stop().destroy();

        // favourite the second row of the first group: 30 becomes 31, and after 1 s the server holds it
        list.scrollToPosition(0);
        AppRun.waitUntil("the first group", () -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView rows = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channel_list);
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(AppRun.texts(row).contains("30"));
        row.findViewById(R.id.favorite_operation).performClick();
        assertTrue(AppRun.texts(row).contains("31"));
        String token = PrefsUtil.getString(AccountHelper.tokenKey, null);
        AppRun.waitUntil("the favourite on the server", () -> collected(token).contains("\"1002\""));
        assertEquals(1, DataSupport.where("aid = ?", "1002").count(CollectionId.class));

        // tapping the row opens that article, with the timeline's ids to page through
        row.findViewById(R.id.container).performClick();
        Intent detail = shadowOf(HomeActivity.instance).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("id"));
        assertEquals(20, detail.getStringArrayExtra("idarray").length);
        assertEquals("1001", detail.getStringArrayExtra("idarray")[0]);
    }

    private static String collected(String token) {
        try {
            return AppRun.get("/api/user/collected?token=" + token).getJSONObject("data").toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
