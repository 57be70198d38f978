/*
 * Shows article HTML in a WebView by wrapping it in a fixed page template. Local assets are
 * resolved from the app's asset folder. configure sets up the WebView's client, JavaScript,
 * caching and layout, and loadArticle loads the rendered page.
 */
package com.elnerel.blogapp.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewUtil {

    /**
     * %1$s is the only format specifier, and it marks where the article goes. The script sets the
     * root font size to the page width divided by 7.5, with the width capped at 750. For example,
     * a width of 360 gives 48px, and a width of 900 is capped, giving 100px.
     */
    private static String pageTemplate = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head lang=\"en\">\n" +
            "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
            "    <meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n" +
            "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge, chrome=1\">\n" +
            "    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,minimum-scale=1,user-scalable=no\">\n" +
            "    <title></title>\n" +
            "    <meta name=\"google-site-verification\" content=\"YOUR_GOOGLE_SITE_VERIFICATION\">\n" +
            "    <meta name=\"baidu-site-verification\" content=\"YOUR_BAIDU_SITE_VERIFICATION\">\n" +
            "    <link rel=\"stylesheet\" href=\"index.css\"/>\n" +
            "    <script>\n" +
            "        var deviceWidth = document.documentElement.clientWidth;\n" +
            "        var dpr = window.devicePixelRatio;\n" +
            "        document.documentElement.setAttribute('data-dpr', dpr);\n" +
            "        if (deviceWidth > 750) deviceWidth = 750;\n" +
            "        document.documentElement.style.fontSize = deviceWidth / 7.5 + 'px';\n" +
            "\n" +
            "    </script>\n" +
            "</head>\n" +
            "<body>\n" +
            "<main class=\"container articles\">\n" +
            "<article>\n" +
            "\n" +
            "%1$s\n" +
            "\n" +
            "\n" +
            "</article>\n" +
            "</main>\n" +
            "</body>\n" +
            "\n" +
            "<script src=\"echo.min.js\"></script>\n" +
            "<script>\n" +
            "\n" +
            "    Echo.init({\n" +
            "        offset: 0,\n" +
            "        throttle: 0\n" +
            "    });\n" +
            "\n" +
            "</script>\n" +
            "</html>\n";

    private static String buildPage(String content){
        // The article is passed as a format argument, so any % signs in it are not read as
        // specifiers. replaceAll then removes every "<br />" from the whole page, the article
        // included.
        return String.format(pageTemplate,content).replaceAll("<br />","");
    }

    public static void loadArticle(WebView webView, String articleHtml){
        // The asset base URL lets the relative index.css and echo.min.js references load from the
        // app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", buildPage(articleHtml), "text/html", "utf-8", null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void configure(WebView webView, WebViewClient webViewClient){

        webView.setWebViewClient(webViewClient);

        // Scroll-container mode is turned off for the WebView.
        webView.setScrollContainer(false);

        WebSettings webSettings = webView.getSettings();

        // Needed for the font-size script and the Echo.init call in the template.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDefaultTextEncodingName("utf-8");

        // Cached copies are used whenever present, even if expired, and the network is used only
        // on a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // TEXT_AUTOSIZING exists only from KitKat on, so older versions fall back to NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The database and app cache share the directory given by CacheUtils.webCacheDir.
        webSettings.setDatabasePath(CacheUtils.webCacheDir);
        webSettings.setAppCachePath(CacheUtils.webCacheDir);
    }


}
