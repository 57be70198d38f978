package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnerel.blogapp.fragment.HomeAppsFragment;
import com.elnerel.blogapp.network.core.HttpApi;
import com.elnerel.blogapp.util.WebViewUtil;

/**
 * The launcher: hosts HomeAppsFragment (the grid and timeline pages).
 */
public class HomeActivity extends AppCompatActivity {

    public static HomeActivity instance;
    /**
     * Request code of the LoginActivity that the timeline page starts.
     */
    public static int loginRequestCode = 1;
    /**
     * Runs the offline pre-fetch requests of the timeline.
     */
    public static HttpApi networkController = new HttpApi();
    /**
     * Never shown: offline articles are loaded into it so that its cache holds them.
     */
    public static WebView webView;

    private HomeAppsFragment homeAppsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        webView = new WebView(this);
        WebViewUtil.configure(webView, new WebViewClient());
        homeAppsFragment = HomeAppsFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, homeAppsFragment).commit();
    }

    /**
     * After a sign-in or sign-out, from whichever screen: the pages are built again, so the
     * timeline shows the list of the signed-in user, or the login layout.
     */
    public void onAccountChanged() {
        homeAppsFragment.refreshPages();
    }

    @Override
    public void onBackPressed() {
        if (!homeAppsFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
