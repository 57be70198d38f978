/*
 * Robolectric tests of the explore screen's failure paths, with the server controlled through
 * AppRun. One test taps follow while signed out and checks the popup tip, the unchecked button and
 * the server's list for this device, then checks that both the tip's login button and the feedback
 * entry start LoginActivity. Another builds explore with the server stopped, checks the snackbar's
 * text and colour, then starts the server and taps retry. The last builds explore and
 * ColumnAllActivity inside AppRun.slowly and tears them down with the server stopped; it has no
 * asserts, so it passes unless something throws.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnerel.blogapp.activity.ColumnAllActivity;
import com.elnerel.blogapp.activity.ExploreAppsActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.view.CheckableImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Explore's error paths: signed out, and the server down. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ExploreErrorTest {
    /**
     * JUnit runs this ExternalResource's before and after around each test method.
     */
    @Rule
    public final ExternalResource server = AppRun.server();

    /** Signed out, follow answers 403: the login tip "登录后才能关注" (its login opens LoginActivity), the button back unchecked. */
    @Test
    public void followSignedOutShowsLoginTip() throws Exception {
        // setup() runs the activity through create, start, resume and visible; no intent is given,
        // so explore opens as from nowhere.
        ExploreAppsActivity explore = Robolectric.buildActivity(ExploreAppsActivity.class).setup().get();
        View list = explore.findViewById(R.id.swipe_target);
        // The categories arrive asynchronously, and ExploreTest.tile only finds text that is
        // already in the list, so the test waits for the tile's title first.
        AppRun.waitUntil("the categories", () -> AppRun.texts(list).contains("城市漫步"));
        // tile climbs from the title's view to the nearest ancestor that holds a follow button.
        CheckableImageView follow = ExploreTest.tile(list, "城市漫步").findViewById(R.id.follow);
        follow.performClick();
        // The popup is read from the application's shadow, and it can be null until one is shown,
        // so the null check comes before isShowing.
        AppRun.waitUntil("the login tip", () -> latestPopup() != null && latestPopup().isShowing());
        assertEquals("登录后才能关注",
                ((TextView) latestPopup().getContentView().findViewById(R.id.title)).getText().toString());
        assertFalse(follow.isChecked());
        String deviceId = DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication());
        // The square is queried with the device id and no token, the same request a signed-out
        // client makes; the name's absence shows the refused follow left nothing on the server.
        assertFalse(AppRun.get("/api/square?deviceid=" + deviceId).toString().contains("城市漫步"));
        // the tip's login button opens the login screen
        latestPopup().getContentView().findViewById(R.id.login).performClick();
        // getNextStartedActivity removes the intent it returns, so the feedback check below sees
        // only the intent that its own tap started.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(explore).getNextStartedActivity().getComponent().getClassName());

        // the feedback entry, signed out: LoginActivity
        explore.findViewById(R.id.sub_title).performClick();
        // peek leaves the intent queued, so the get on the next line still returns it.
        AppRun.waitUntil("the login screen", () -> shadowOf(explore).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
    }

    /** The server down: the red snackbar with the server error; once it is back, retry loads. */
    @Test
    public void serverDownShowsRedSnackbarAndRetryLoads() {
        // Stopped before the activity is built, so explore's first load is the one that fails.
        AppRun.stopServer();
        ExploreAppsActivity explore = Robolectric.buildActivity(ExploreAppsActivity.class).setup().get();
        View bar = explore.findViewById(R.id.snackbar_layout);
        AppRun.waitUntil("the snackbar", () -> bar.getVisibility() == View.VISIBLE);
        assertEquals(explore.getString(R.string.server_error),
                ((TextView) explore.findViewById(R.id.rip_snackbar_text)).getText().toString());
        // The cast requires the bar's background to be a plain ColorDrawable; its colour int is
        // compared with the resource colour.
        assertEquals(ContextCompat.getColor(explore, R.color.warning_red),
                ((ColorDrawable) bar.getBackground()).getColor());

        // Started before the tap, so the retry's request reaches a live server.
        AppRun.startServer();
        explore.findViewById(R.id.rip_snackbar_action).performClick();
        View list = explore.findViewById(R.id.swipe_target);
        AppRun.waitUntil("the categories", () -> AppRun.texts(list).contains("读书笔记"));
        assertTrue(AppRun.texts(list).containsAll(Arrays.asList("科技数码", "生活美学", "财经阅读")));
        // The bar is gone only after the retried load succeeds.
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Explore and a category's "see all" left while their loads are on their way, the server down: the failures arrive after, no crash. */
    @Test
    public void leftWhileLoadingThenServerDown() throws Exception {
        // The category extras that ColumnAllActivity is given, so its own load starts on setup.
        Intent seeAll = new Intent(RuntimeEnvironment.getApplication(), ColumnAllActivity.class)
                .putExtra("pcid", "2").putExtra("appname", "生活美学").putExtra("intro", "城市、咖啡与好设计");
        // Holds both controllers so the second runnable can tear down the screens that the first
        // one built.
        List<ActivityController<?>> screens = new ArrayList<>();
        // AppRun.slowly runs the two runnables, the first building both screens and the second
        // destroying them and stopping the server.
        AppRun.slowly(() -> {
            screens.add(Robolectric.buildActivity(ExploreAppsActivity.class).setup());
            screens.add(Robolectric.buildActivity(ColumnAllActivity.class, seeAll).setup());
        }, () -> {
            // Lifecycle order: pause, then stop, then destroy.
            for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
            AppRun.stopServer();
        });
    }

    /**
     * Re-read on each call, so callers see whichever popup was shown most recently, or null before
     * any.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
