/*
 * Two error paths on a signed-in timeline. A pull to refresh, with nothing newer on the server,
 * must leave the five groups exactly as they were and show no noData tip. With the default network
 * made inactive, a pull up must stop within the call and show the network error text.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.model.Offline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Error paths of the timeline: a pull to refresh with nothing newer on the server keeps the list;
 * offline, a pull up stops at once.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineRefreshTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void refreshWithNothingNewKeepsTheList() {
        RecyclerView list = TimelineTest.signInOnTimeline();
        // The first pass scrolls through every group so each row gets bound, before waiting for
        // ten Offline rows. The second pass takes the snapshot to compare against.
        TimelineTest.groups(list);
        AppRun.waitUntil("the rows kept offline", () -> DataSupport.count(Offline.class) >= 10);
        List<List<String>> before = TimelineTest.groups(list);
        assertEquals(5, before.size());

        SwipeToLoadLayout swipe = HomeFragment.instance.getView().findViewById(R.id.swipeToLoadLayout);
        // setRefreshing(true) starts the refresh as a pull would; the test waits until the layout
        // reports it has ended.
        swipe.setRefreshing(true);
        AppRun.waitUntil("the refresh to end", () -> !swipe.isRefreshing());

        assertEquals(before, TimelineTest.groups(list));
        assertFalse(AppRun.texts(HomeFragment.instance.getView()).contains("没有更多内容了"));

        // offline, a pull up ends at once with the network error tip
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        swipe.setLoadingMore(true);
        // No wait comes before this check, so loading must already have stopped inside the
        // setLoadingMore call when the network is down.
        assertFalse(swipe.isLoadingMore());
        assertTrue(AppRun.texts(HomeFragment.instance.getView()).contains("网络连接失败，请检查网络"));
    }
}
