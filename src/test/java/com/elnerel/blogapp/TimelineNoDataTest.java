/*
 * Signs in on the timeline page from a device whose follows were first emptied on the server. It
 * then expects the page to show the "没有更多内容了" tip and the snackbar layout, and never to set an
 * adapter on its list.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.util.DeviceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Error path of the timeline: this device follows no app when the user signs in, so the server
 * answers the timeline with no data; the page shows the noData tip and no list.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineNoDataTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void timelineWithNoDataShowsNoData() throws Exception {
        String deviceId = DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication());
        // This request sets the device's follows. The next line shows the result: the server then
        // reports zero followed apps for this device id.
        AppRun.get("/api/square/" + deviceId + "?pids=1,2");
        assertEquals(0, AppRun.get("/api/square?deviceid=" + deviceId).getJSONObject("data").getJSONArray("items").size());

        // The timeline is page 1 of the home pager. Its login layout appears only after that
        // page's fragment view exists, hence the wait before the click.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        AppRun.waitUntil("the timeline's login layout",
                () -> HomeFragment.instance.getView().findViewById(R.id.wx_btn) != null);
        HomeFragment.instance.getView().findViewById(R.id.wx_btn).performClick();

        AppRun.waitUntil("the noData tip", () -> AppRun.texts(HomeFragment.instance.getView()).contains("没有更多内容了"));
        RecyclerView list = HomeFragment.instance.getView().findViewById(R.id.swipe_target);
        // A null adapter shows that the empty answer never produced a list, as opposed to an empty
        // one.
        assertNull(list.getAdapter());
        assertEquals(View.VISIBLE, HomeFragment.instance.getView().findViewById(R.id.snackbar_layout).getVisibility());
    }
}
