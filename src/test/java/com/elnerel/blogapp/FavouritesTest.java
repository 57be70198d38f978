/*
 * Robolectric tests of the favourites screen, opened through HomeActivity's toolbar menu and
 * checked against both the views and the server. favourite makes a favourite the way a user does,
 * on an ArticleDetailActivity page, then waits for /api/user/collected to list it. collected gives
 * the server's aids, titles the shown order of chosen titles, and list the adapter's row count.
 * The tests cover newest-first order with an unfavourite, a recycled row holder, the empty and
 * signed-out states, and a load-more page that failed while the server was down.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.activity.ArticleDetailActivity;
import com.elnerel.blogapp.activity.FavorActivity;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.adapter.FeedAdapter;
import com.elnerel.blogapp.fragment.DetailFragment;
import com.elnerel.blogapp.fragment.ShareHolder;
import com.elnerel.blogapp.model.CollectionId;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.view.LoadingLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites: the home menu's FavorActivity → FavorFragment → FeedAdapter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FavouritesTest {
    /**
     * JUnit runs this ExternalResource's before and after around each test.
     */
    @Rule
    public final ExternalResource server = AppRun.server();

    /**
     * The server's favourite aids in its order, read with the stored token; any exception is
     * rethrown unchecked so the method can be used inside wait lambdas.
     */
    private static List<String> collected() {
        try {
            JSONArray items = AppRun.get("/api/user/collected?token=" + PrefsUtil.getString(AccountHelper.tokenKey, ""))
                    .getJSONObject("data").getJSONArray("items");
            List<String> aids = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) aids.add(items.getJSONObject(i).getString("aid"));
            return aids;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Favourites aid on its article page (opened as the app's lists open it) and waits for the server. */
    private static void favourite(String aid) {
        // The extras a list passes: the article's id and an id array holding just that one aid.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
        intent.putExtra("id", aid);
        intent.putExtra("idarray", new String[]{aid});
        AppCompatActivity activity = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        // A one-element array, because the wait lambda cannot assign a local variable.
        View[] page = new View[1];
        AppRun.waitUntil("the article " + aid, () -> {
            // The article page is the view of a ShareHolder child fragment inside a
            // DetailFragment; it counts as loaded once it shows the article's title.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof DetailFragment)) continue;
                for (Fragment p : f.getChildFragmentManager().getFragments()) {
                    if (p instanceof ShareHolder && p.getView() != null) page[0] = p.getView();
                }
            }
            return page[0] != null && AppRun.texts(page[0]).contains(ArticleTest.detail(aid).getString("title"));
        });
        // Tapped only after the page shows the title, so the favourite applies to this article.
        page[0].findViewById(R.id.favorite_operation).performClick();
        AppRun.waitUntil("the favourite of " + aid + " on the server", () -> collected().contains(aid));
        // Finished only after the server lists the aid, so the request is not cut short.
        activity.finish();
    }

    /** Opens FavorActivity from the home screen's menu, as a user does. */
    private static FavorActivity openFavourites(HomeActivity home) {
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // Runs the menu item's action with no flags, as a tap on it would.
        toolbar.getMenu().performIdentifierAction(R.id.favor, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        // Checked before building, so a wrong target fails here rather than later in setup.
        assertEquals(FavorActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FavorActivity.class, next).setup().get();
    }

    /** The shown titles of the favourites list, top to bottom. */
    private static List<String> titles(FavorActivity favor, String... candidates) {
        // retainAll keeps the shown order and drops every other text: shown [A, x, C, B] with
        // candidates A, B, C gives [A, C, B].
        List<String> shown = new ArrayList<>(AppRun.texts(favor.getWindow().getDecorView()));
        shown.retainAll(Arrays.asList(candidates));
        return shown;
    }

    private static String title(String aid) {
        return ArticleTest.detail(aid).getString("title");
    }

    @Test
    public void favouritesNewestFirstAndUnfavourite() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRun.login(R.id.wx_btn);
        // Favourited in this order, so newest first is 3001, 1004, 2003, as built on the next
        // line.
        for (String aid : new String[]{"2003", "1004", "3001"}) favourite(aid);
        String[] titles = {title("3001"), title("1004"), title("2003")};

        FavorActivity favor = openFavourites(home);
        AppRun.waitUntil("the three favourites, newest first", () -> titles(favor, titles).equals(Arrays.asList(titles)));
        // The row for 1004 shows that article's collection_nums value.
        assertTrue(AppRun.texts(favor.getWindow().getDecorView()).contains(ArticleTest.detail("1004").getString("collection_nums")));

        // Unfavourite the middle one: after 1 s its row and the server's favourite are gone.
        RecyclerView list = (RecyclerView) favor.findViewById(R.id.swipe_target);
        // Adapter position 1 is the middle row, 1004.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.favorite_operation).performClick();
        AppRun.waitUntil("the unfavourite on the server", () -> collected().equals(Arrays.asList("2003", "3001")));
        // The local LitePal CollectionId row for 1004 is removed as well as the server's.
        assertEquals(0, DataSupport.where("aid = ?", "1004").count(CollectionId.class));

        // The list loaded again (the screen opened anew from the menu) no longer has it.
        favor.finish();
        FavorActivity again = openFavourites(home);
        // titles[0] and titles[2] are 3001 and 2003, with 1004 gone.
        AppRun.waitUntil("the two favourites left", () -> titles(again, titles).equals(Arrays.asList(titles[0], titles[2])));
    }

    /** A row's holder, scrolled on to another favourite of a short screen, unfavourites that one too. */
    @Test
    @Config(qualifiers = "h360dp")
    public void unfavouriteOnARowBoundAgain() {
        // A 360 dp screen shows only a few rows, so scrolling makes the list reuse holders.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRun.login(R.id.wx_btn);
        for (String aid : new String[]{"1003", "1006", "1008", "1011", "1013", "2002"}) favourite(aid);
        FavorActivity favor = openFavourites(home);
        RecyclerView list = (RecyclerView) favor.findViewById(R.id.swipe_target);
        AppRun.waitUntil("the favourites", () -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        first.itemView.findViewById(R.id.favorite_operation).performClick();
        AppRun.waitUntil("the first unfavourite on the server", () -> !collected().contains("2002"));

        // Up to 200 scrolls of 20 px, at most 4000 px, until the holder is bound to a later row;
        // "<= 0" also covers NO_POSITION (-1) while it is detached.
        for (int i = 0; i < 200 && first.getAdapterPosition() <= 0; i++) list.scrollBy(0, 20);
        assertTrue("the first row's holder on a later row", first.getAdapterPosition() > 0);
        // The aid that the holder now shows, read from the adapter's data at its current position.
        String aid = ((FeedAdapter) list.getAdapter()).getData().getJSONObject(first.getAdapterPosition()).getString("aid");
        // The same holder's button must now act on the new aid, not on 2002.
        first.itemView.findViewById(R.id.favorite_operation).performClick();
        AppRun.waitUntil("the unfavourite of " + aid + " on the server", () -> !collected().contains(aid));
    }

    @Test
    public void noFavouritesShowsEmptyState() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRun.login(R.id.wx_btn);
        FavorActivity favor = openFavourites(home);
        // Waits for no_data to be shown, then checks the loading layout ended in Success rather
        // than an error state.
        AppRun.waitUntil("the empty state", () -> favor.findViewById(R.id.no_data).isShown());
        assertEquals(LoadingLayout.Success, ((LoadingLayout) favor.findViewById(R.id.loading_layout)).getStatus());
        assertEquals(0, list(favor));
        assertFalse(favor.findViewById(R.id.tip_to_login).isShown());
    }

    @Test
    public void loggedOutShowsLoginTip() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FavorActivity favor = openFavourites(home);
        // Signed out, so no server wait is needed; idling the main looper runs the screen's posted
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(favor.findViewById(R.id.tip_to_login).isShown());
        assertEquals(0, list(favor));
        // The signed-out tip's register button opens LoginActivity.
        favor.findViewById(R.id.register).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(favor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadMoreFailedWhileServerDownIsFetchedAgain() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRun.login(R.id.wx_btn);
        // Twelve favourites, 1001 to 1012, made on the server directly with the account's token,
        // not through the app.
        for (int aid = 1001; aid <= 1012; aid++) {
            AppRun.get("/api/collection?status=normal&aid=" + aid + "&token=" + PrefsUtil.getString(AccountHelper.tokenKey, ""));
        }
        AppRun.login(R.id.wx_btn); // the device takes the account's twelve favourites
        // Twelve local CollectionId rows show the device has taken all the account's favourites.
        AppRun.waitUntil("the favourites on the device", () -> DataSupport.count(CollectionId.class) == 12);
        FavorActivity favor = openFavourites(home);
        // The first page holds 10 rows, so the last two need a second page.
        AppRun.waitUntil("the first page", () -> list(favor) == 10);

        // Load more fails while the server is down; once it is back, loading more brings the last two.
        SwipeToLoadLayout swipe = (SwipeToLoadLayout) favor.findViewById(R.id.swipeToLoadLayout);
        AppRun.stopServer();
        // Starting load more runs the list's load with the server down; the wait ends when that
        // load stops.
        swipe.setLoadingMore(true);
        AppRun.waitUntil("the failed load", () -> !swipe.isLoadingMore());
        AppRun.restartServer();
        // The same load-more trigger again, now with the server up; 10 + 2 gives 12 rows.
        swipe.setLoadingMore(true);
        AppRun.waitUntil("the last two favourites", () -> list(favor) == 12);
    }

    /** Rows in the favourites list. */
    private static int list(FavorActivity favor) {
        // Before the first load there is no adapter, which counts as 0 rows.
        RecyclerView list = (RecyclerView) favor.findViewById(R.id.swipe_target);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}
