/*
 * Drives SettingsActivity against the test server in three tests: a signed-in user opens settings
 * from the home toolbar, clears the cache and confirms logout; the update button starts
 * VersionService, which is run by hand against a newer version and then against none; and a logout
 * dialog is declined. Each test checks the screen through AppRun.texts of a decor view and the
 * server through AppRun.get. The token read from PrefsUtil after login links the two, since the
 * server's isToken answer for it is what proves logout did or did not happen.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.SettingsActivity;
import com.elnerel.blogapp.model.Offline;
import com.elnerel.blogapp.service.VersionService;
import com.elnerel.blogapp.util.PrefsUtil;
import com.allenliu.versionchecklib.core.VersionDialogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: profile, clear cache and logout; the version check; a cancelled logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The ExternalResource's before and after wrap every test in this class, so each test runs
     * against the server AppRun supplies.
     */
    @Rule
    public final ExternalResource server = AppRun.server();

    @Test
    public void profileClearCacheAndLogout() throws Exception {
        // The article is added before login so the timeline shows it. Its returned id is used
        // after clearing the cache to check that its "article" + id entry is gone.
        int aid = AppRun.server.addArticle(1, "设置页测试：新文章");
        AppRun.login(R.id.wx_btn);
        String token = PrefsUtil.getString("TOKEN", null);
        // The count of apps the server says this token follows is the number the profile must
        // print in "已关注 N 个应用".
        int followed = AppRun.get("/api/square?token=" + token).getJSONObject("data").getJSONArray("items").size();

        // Logged in, the app opens on the timeline, whose articles are fetched for offline reading.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waiting for both the title and "已离线" makes sure something is saved for offline reading
        // before settings opens. The cache size must not be 0B yet, and the Offline count must be
        // above zero.
        AppRun.waitUntil("the new article, offline", () -> AppRun.texts(home.getWindow().getDecorView())
                .containsAll(java.util.Arrays.asList("设置页测试：新文章", "已离线")));
        assertTrue(DataSupport.count(Offline.class) > 0);

        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        // Settings is built from the intent that the toolbar item started, so it opens the way the
        // menu opens it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        View screen = settings.getWindow().getDecorView();
        AppRun.waitUntil("the profile", () -> AppRun.texts(screen).contains("Wechat user"));
        assertTrue(AppRun.texts(screen).contains("已关注 " + followed + " 个应用"));
        ImageView avatar = settings.findViewById(R.id.avatar);
        AppRun.waitUntil("the avatar", () -> avatar.getDrawable() != null);
        assertTrue(followed > 1);
        // This non-zero size is what lets the 0B check after the click show that the click changed
        // it.
        assertFalse(AppRun.texts(screen).contains("缓存大小：0B"));

        // One click must reset the shown size, raise the toast, delete every Offline row and drop
        // the article's JSON from RippleApplication.dataCache.
        settings.findViewById(R.id.cache).performClick();
        assertTrue(AppRun.texts(screen).contains("缓存大小：0B"));
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DataSupport.count(Offline.class));
        assertNull(RippleApplication.dataCache.getJson("article" + aid));

        settings.findViewById(R.id.logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(confirm.getWindow().getDecorView()).contains("确定要退出登录吗？"));
        // Logout only happens after the dialog's positive button; the screen then falls back to
        // "点击登录".
        confirm.findViewById(R.id.phoenix_alert_dialog_positiveButton).performClick();
        assertTrue(AppRun.texts(screen).contains("点击登录"));
        assertFalse(AppRun.texts(screen).contains("Wechat user"));
        // The old token is polled until the server answers 403. The cancelled-logout test expects
        // 200 for a token that is still live.
        AppRun.waitUntil("the server to refuse the old token", () -> tokenCode(token) == 403);
    }

    @Test
    public void versionCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // A newer version on the server must lead the service to start VersionDialogActivity. That
        // dialog is built here and its title and message are checked against the values set.
        AppRun.server.setLatestVersion("2.0.1", "1. 新的阅读模式\n2. 修复若干问题", "https://downloads.example/blogapp-2.0.1.apk");
        runVersionService(settings);
        // The dialog activity is started from the application context, so it is looked for on the
        // application's shadow, not on the settings activity's.
        AppRun.waitUntil("the version dialog", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(VersionDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        Robolectric.buildActivity(VersionDialogActivity.class, dialogIntent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本 2.0.1", shadowOf(dialog).getTitle().toString());
        assertEquals("1. 新的阅读模式\n2. 修复若干问题", shadowOf(dialog).getMessage().toString());

        // With no version on the server the service only toasts. Because the dialog intent was
        // already taken off the queue, a null next activity shows that no second dialog was
        // started.
        AppRun.server.setLatestVersion(null, null, null);
        runVersionService(settings);
        AppRun.waitUntil("the up-to-date toast", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelledLogoutKeepsTheUser() throws Exception {
        AppRun.login(R.id.wx_btn);
        String token = PrefsUtil.getString("TOKEN", null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        AppRun.waitUntil("the profile", () -> AppRun.texts(screen).contains("Wechat user"));

        settings.findViewById(R.id.logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The negative button must close the dialog and leave the profile, the logout button, the
        // stored token and the server's 200 for it as they were.
        confirm.findViewById(R.id.phoenix_alert_dialog_negativeButton).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(AppRun.texts(screen).containsAll(java.util.Arrays.asList("Wechat user", "退出登录")));
        assertEquals(token, PrefsUtil.getString("TOKEN", null));
        assertEquals(200, tokenCode(token));

        // Opened again, settings still finds the user logged in on the server.
        View again = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        // A new settings activity fetches the profile again, which shows the user is still signed
        // in from the server's side.
        AppRun.waitUntil("the profile again", () -> AppRun.texts(again).contains("Wechat user"));
    }

    /** Taps "check update" and runs the service it starts, as Android would. */
    private static void runVersionService(SettingsActivity settings) {
        Application app = RuntimeEnvironment.getApplication();
        settings.findViewById(R.id.update).performClick();
        // peekNextStartedService leaves the intent queued, and getNextStartedService then takes
        // that same intent off to build the service.
        AppRun.waitUntil("the version service to start", () -> shadowOf(app).peekNextStartedService() != null);
        // Robolectric records started services without running them, so the service is created and
        // given one start command here, with flags 0 and start id 1.
        Robolectric.buildService(VersionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static int tokenCode(String token) {
        try {
            // The code is read from the response's meta object. The IOException is wrapped so the
            // helper can be used inside waitUntil lambdas.
            return AppRun.get("/login/isToken?token=" + token).getJSONObject("meta").getIntValue("code");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
