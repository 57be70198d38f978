/*
 * Opens DetailActivity straight from an intent that carries one pid in idarray, then checks its
 * single pager page. For a pid the server lacks, the page must show a red snackbar with the
 * server-error text and an empty list. For a known pid, the activity is destroyed while a load
 * more is held back by AppRun.slowly. An exception thrown in the app during either case fails the
 * test.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.activity.DetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** One app's page for a pid the server doesn't know: its error snackbar, no crash. */
@RunWith(RobolectricTestRunner.class)
public class AppPageErrorTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void unknownAppShowsErrorSnackbar() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("id", 0).putExtra("idarray", new String[] {"999"});
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        View page = detail.findViewById(R.id.detailpager); // its one page
        View bar = page.findViewById(R.id.snackbar_layout);
        // The snackbar is checked only after it turns visible, because the failing request runs on
        // the app's network pool and its result reaches the main looper later.
        AppRun.waitUntil("the snackbar", () -> bar.getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.server_error),
                ((TextView) page.findViewById(R.id.rip_snackbar_text)).getText().toString());
        assertEquals(ContextCompat.getColor(detail, R.color.warning_red),
                ((ColorDrawable) bar.getBackground()).getColor());
        // No rows are added for the unknown pid.
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.swipe_target)).getChildCount());
        assertFalse(detail.isFinishing());
    }

    /** An app's page left while its load more is on its way: the older articles arrive after, no crash. */
    @Test
    public void leftDuringLoadMore() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("id", 0).putExtra("idarray", new String[] {"1"});
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        RecyclerView list = detail.get().findViewById(R.id.swipe_target);
        // The list has an adapter only once the first page is shown, so the load more below starts
        // from a loaded list.
        AppRun.waitUntil("the first page", () -> list.getAdapter() != null);
        SwipeToLoadLayout swipe = detail.get().findViewById(R.id.swipeToLoadLayout);
        // The load-more request is held at the front server in AppRun.slowly while the activity is
        // paused, stopped and destroyed. Its result then reaches the main looper after the page is
        // gone, and the test passes if nothing throws.
        AppRun.slowly(() -> swipe.setLoadingMore(true), () -> detail.pause().stop().destroy());
    }
}
