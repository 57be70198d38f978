/*
 * Drives ArticleDetailActivity from an intent, as the app's lists do, and compares the page with
 * the article as the server replacement returns it. Every expected value is read fresh from the
 * server. Favourites and shares are checked three ways: the count on the page at once, the count
 * on the server after the app's request, and for favourites a CollectionId row in the device
 * database. The other two tests cover an article that cannot be loaded and a favourite tapped
 * while logged out.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.activity.ArticleDetailActivity;
import com.elnerel.blogapp.fragment.DetailFragment;
import com.elnerel.blogapp.fragment.ShareHolder;
import com.elnerel.blogapp.model.CollectionId;
import com.elnerel.blogapp.view.LoadingLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Reading an article: ArticleDetailActivity → DetailFragment → CategoryPagerAdapter → ShareHolder. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    @Rule
    public final ExternalResource server = AppRun.server();

    /** Opens aid among ids, as the app's lists do (extras "id" and "idarray"), and returns the aid's page view. */
    private View open(String aid, String... ids) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
        intent.putExtra("id", aid);
        intent.putExtra("idarray", ids);
        AppCompatActivity activity = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        // The page exists only once the pager has built it and given it a view, so open waits
        // until page finds it.
        AppRun.waitUntil("the page of " + aid, () -> page(activity, aid) != null);
        return page(activity, aid);
    }

    private static View page(AppCompatActivity activity, String aid) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only DetailFragment hosts article pages. Among its children, it returns the view of
            // the ShareHolder whose "aid" argument matches and whose view has been created.
            if (!(f instanceof DetailFragment)) continue;
            for (Fragment p : f.getChildFragmentManager().getFragments()) {
                if (p instanceof ShareHolder && aid.equals(p.getArguments().getString("aid")) && p.getView() != null) return p.getView();
            }
        }
        return null;
    }

    /** The article as the server holds it. */
    static JSONObject detail(String aid) {
        try {
            // Checked exceptions are rethrown as RuntimeException so that detail can be called
            // inside waitUntil conditions.
            return AppRun.get("/api/p/" + aid).getJSONObject("data").getJSONObject("detail");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps an icon of the share popup that the page's share button opened. */
    private static void shareWith(View page, int icon) {
        page.findViewById(R.id.share_operation).performClick();
        // The popup opened by the share button is taken as the latest PopupWindow, and it must be
        // showing before an icon in it is tapped.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(icon).performClick();
    }

    @Test
    public void readFavouriteCopyLinkShare() throws Exception {
        AppRun.login(R.id.wx_btn);
        // The server's values before any action are the baseline for every count below.
        JSONObject before = detail("1002");
        View page = open("1002", "1001", "1002", "1003");
        AppRun.waitUntil("the article's texts", () -> AppRun.texts(page).contains(before.getString("title")));
        List<String> texts = AppRun.texts(page);
        // The meta line joins p_name and pretty_time with " · ", so a name N and a time T give "N
        // · T".
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(before.getString("summary"),
                before.getString("p_name") + " · " + before.getString("pretty_time"),
                before.getString("share_nums"), before.getString("collection_nums"), before.getString("p_intro"))));
        // The article body goes to the WebView as HTML through loadDataWithBaseURL, and it must
        // contain the content and reference index.css.
        String html = shadowOf((WebView) page.findViewById(R.id.detail_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(before.getString("content")) && html.contains("index.css"));

        // Favourite: after 1 s the server counts it and the device keeps a CollectionId row.
        int favs = before.getIntValue("collection_nums");
        page.findViewById(R.id.favorite_operation).performClick();
        // The page shows favs + 1 at once; the server count and the database row arrive later and
        // are waited for.
        assertTrue(AppRun.texts(page).contains(String.valueOf(favs + 1)));
        AppRun.waitUntil("the favourite on the server", () -> detail("1002").getIntValue("collection_nums") == favs + 1);
        AppRun.waitUntil("the CollectionId row", () -> DataSupport.where("aid = ?", "1002").count(CollectionId.class) == 1);

        // Copy link puts the weblink on the clipboard; each share adds one on the server.
        int shares = before.getIntValue("share_nums");
        shareWith(page, R.id.link);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(before.getString("weblink"), clipboard.getText().toString());
        // Copying the link counts as a share on the server, giving shares + 1, and the WeChat
        // session share below gives shares + 2.
        AppRun.waitUntil("the copy counted", () -> detail("1002").getIntValue("share_nums") == shares + 1);
        shareWith(page, R.id.wechat_session);
        AppRun.waitUntil("the share counted", () -> detail("1002").getIntValue("share_nums") == shares + 2);
        // The shown share count follows the server's, so 5 shares before gives "7".
        assertTrue(AppRun.texts(page).contains(String.valueOf(shares + 2)));
    }

    @Test
    public void unknownArticleShowsErrorPageWithRetry() throws Exception {
        // The server answers this aid with meta code 404, and the page has to treat that as an
        // error.
        assertEquals(404, AppRun.get("/api/p/999999").getJSONObject("meta").getIntValue("code"));
        View page = open("999999", "1001", "999999");
        LoadingLayout loading = (LoadingLayout) page.findViewById(R.id.loading_layout);
        View snackbar = page.findViewById(R.id.snackbar_layout);
        String serverError = RuntimeEnvironment.getApplication().getString(R.string.server_error);
        // 5 is LoadingLayout's private error status, so the number is compared directly.
        AppRun.waitUntil("the error page", () -> loading.getStatus() == 5);
        assertEquals(View.VISIBLE, snackbar.getVisibility());
        assertTrue(AppRun.texts(page).contains(serverError));

        // The snackbar's retry loads again and lands on the error page again.
        page.findViewById(R.id.rip_snackbar_action).performClick();
        // Retry switches to Loading at once, without idling the looper.
        assertEquals(LoadingLayout.Loading, loading.getStatus());
        AppRun.waitUntil("the error page again", () -> loading.getStatus() == 5 && snackbar.getVisibility() == View.VISIBLE);
    }

    @Test
    public void loggedOutFavouriteShowsLoginTip() throws Exception {
        JSONObject before = detail("1002");
        View page = open("1002", "1001", "1002", "1003");
        AppRun.waitUntil("the article", () -> AppRun.texts(page).contains(before.getString("title")));
        page.findViewById(R.id.favorite_operation).performClick();
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        assertTrue(AppRun.texts(tip.getContentView()).contains(RuntimeEnvironment.getApplication().getString(R.string.login_to_favor)));

        // longer than the favourite's 1 s delay: nothing is saved or sent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(500);
        assertTrue(AppRun.texts(page).contains(before.getString("collection_nums")));
        assertEquals(before.getIntValue("collection_nums"), detail("1002").getIntValue("collection_nums"));
        // Zero CollectionId rows means nothing was saved for any article.
        assertEquals(0, DataSupport.count(CollectionId.class));
    }
}
