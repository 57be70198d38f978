/*
 * Walks the sign-in path as a user would, driving each Activity's lifecycle by hand, because
 * Robolectric builds the next activity only when the test asks for it. Home is paused while
 * Settings and then Login are on top, and it is resumed once they are done. The expected timeline
 * title is fetched from the server with the token and UID that the login stored, so the check
 * holds whatever the seed contains.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.activity.SettingsActivity;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.view.ThemeManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Signing in from Settings' header builds home's timeline page again with the user's list;
 * the night switch in Settings then works; logging out there brings the login layout back.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountChangeTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void signInAndOutFromSettingsRebuildsTheTimeline() throws Exception {
        ActivityController<HomeActivity> homeRun = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeRun.get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        // After switching to page 1, waits for HomeFragment's logged-out layout, recognised by its
        // wx_btn.
        AppRun.waitUntil("the login layout", () -> HomeFragment.instance.getView() != null
                && HomeFragment.instance.getView().findViewById(R.id.wx_btn) != null);

        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        // Home leaves the foreground as Settings opens over it.
        homeRun.pause().stop();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.header_container).performClick();
        Intent loginIntent = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause().stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        login.findViewById(R.id.wx_btn).performClick();
        AppRun.waitUntil("the login screen to close", login::isFinishing);
        // Settings returns to the front after Login closes and is then left again, so home gets
        // the callbacks of a real return through both screens.
        settings.restart().start().resume().pause().stop();
        // The next wait expects home's timeline page to be rebuilt with the user's list once home
        // resumes after the login.
        homeRun.restart().start().resume();

        String token = PrefsUtil.getString("TOKEN", null);
        // Takes the first title of the first timeline item, that is items[0].list[0].title.
        String firstTitle = AppRun.get("/api/user/" + PrefsUtil.getInt("UID", 0) + "/timeline?token=" + token)
                .getJSONObject("data").getJSONArray("items").getJSONObject(0).getJSONArray("list")
                .getJSONObject(0).getString("title");
        AppRun.waitUntil("the user's timeline", () -> AppRun.texts(HomeFragment.instance.getView()).contains(firstTitle));

        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        again.findViewById(R.id.night).performClick();
        // Each click on the night switch flips the mode, so two clicks bring day mode back.
        assertFalse(ThemeManager.isDayMode());
        again.findViewById(R.id.night).performClick();
        assertTrue(ThemeManager.isDayMode());

        again.findViewById(R.id.logout).performClick();
        // Logout first asks for confirmation, and only its positive button completes it; after
        // that HomeFragment shows wx_btn again.
        ShadowDialog.getLatestDialog().findViewById(R.id.phoenix_alert_dialog_positiveButton).performClick();
        assertNotNull(HomeFragment.instance.getView().findViewById(R.id.wx_btn));
    }
}
