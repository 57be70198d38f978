/*
 * Starts the server by hand, shows the home grid, then sends home to the background and signs in.
 * An article is favourited in its own ArticleDetailActivity, and home is brought back with restart
 * and resume. The test passes if home shows the grid again after resuming with a timeline that
 * never built a list.
 */
package com.elnerel.blogapp;

import android.content.Intent;
import android.view.View;

import com.elnerel.blogapp.activity.ArticleDetailActivity;
import com.elnerel.blogapp.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Home comes back after a favourite made elsewhere while its timeline holds no list yet (signed in
 * from LoginActivity, which leaves the timeline page as it was).
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineResumeTest {
    @After
    public void tearDown() {
        // With no server rule here, the test starts the server itself and this stops it after each
        // test.
        AppRun.stopServer();
    }

    @Test
    public void homeResumesAfterFavouriteElsewhere() throws Exception {
        AppRun.startServer();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        AppRun.waitUntil("the home grid", () -> AppRun.texts(home.get().getWindow().getDecorView()).contains("极客日报"));
        // Pause and stop put home in the background, so the sign-in and the favourite happen while
        // it is not visible.
        home.pause().stop();
        AppRun.login(R.id.wx_btn);

        String title = AppRun.get("/api/p/1001").getJSONObject("data").getJSONObject("detail").getString("title");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
        intent.putExtra("id", "1001");
        // The detail activity needs both extras; an id array with only this id gives the pager a
        // single page.
        intent.putExtra("idarray", new String[]{"1001"});
        View article = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get().getWindow().getDecorView();
        AppRun.waitUntil("the article", () -> AppRun.texts(article).contains(title));
        article.findViewById(R.id.favorite_operation).performClick();

        // Restart and resume replay what Android does when home comes back, which runs its resume
        // path with the timeline still holding no list.
        home.restart().resume();
        AppRun.waitUntil("home again", () -> AppRun.texts(home.get().getWindow().getDecorView()).contains("极客日报"));
    }
}
