/*
 * Shows one article in a fragment. It loads the article's detail JSON from an in-memory cache or,
 * on a pool thread, from the server, then hands the result to the main thread through the handler
 * field, which binds the title, author line, counters, icons, HTML body and an optional horizontal
 * list of related articles. The HTML body is rendered in a WebView that reports its height back
 * through a JavaScript bridge, so the view can be sized inside the scroll view. Favorite taps
 * update both counter pairs at once and save the change one second later, first in the local
 * LitePal table and then on the server. Instances must come from newInstance, which stores the aid
 * argument and fills the static image loader and context that every instance shares.
 */
package com.elnerel.blogapp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.ArticleDetailActivity;
import com.elnerel.blogapp.activity.DetailActivity;
import com.elnerel.blogapp.api.ArticleDetailApi;
import com.elnerel.blogapp.api.CollectionApi;
import com.elnerel.blogapp.config.PrefsState;
import com.elnerel.blogapp.framework.BaseFragment;
import com.elnerel.blogapp.model.Article;
import com.elnerel.blogapp.model.CollectionId;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.FeatureFlags;
import com.elnerel.blogapp.util.NetworkUtil;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarView;
import com.elnerel.blogapp.util.WebViewUtil;
import com.elnerel.blogapp.view.CheckableImageView;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.LoadingLayout;
import com.elnerel.blogapp.view.LoginTipWindow;
import com.elnerel.blogapp.view.SharePopupWindow;
import com.elnerel.blogapp.view.ThemeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mob.tools.utils.UIHandler;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

/**
 * Plays four listener roles. Scroll changes toggle the floating icon bar and swipe-back, clicks
 * are dispatched by view id, and ShareSDK results are funnelled into handleMessage as a
 * Handler.Callback.
 */
public class ShareHolder extends BaseFragment implements Handler.Callback, NestedScrollView.OnScrollChangeListener, View.OnClickListener, PlatformActionListener {
    /**
     * Static, so the most recent newInstance call sets the Glide manager and the context used by
     * every instance of this fragment.
     */
    private static RequestManager requestManager;
    private static Context appContext;
    private View rootView;
    /**
     * Built at the end of bindData from the detail JSON; stays null until that step runs without
     * an exception.
     */
    public Article article;
    /**
     * Share counter in the toolbar; scrollShareNumberView is its copy inside the scroll view, and
     * bindData sets both from share_nums.
     */
    public CustomFontTextView shareNumberView;
    public CustomFontTextView scrollShareNumberView;
    private RelativeLayout parentLayout;
    /**
     * Holds "normal" (favorited) or "cancel" after a favorite tap. originalStatus starts as the
     * server's collection_status and is the baseline this is compared against to decide whether
     * anything must be saved.
     */
    private String pendingAction;
    private String originalStatus;
    private String articleId;
    /**
     * Delays the save of a favorite change by one second; replaced on each toggle that differs
     * from originalStatus.
     */
    private Timer saveTimer;
    private AlertDialog alertDialog = null;
    private SnackbarView snackbar;
    private SharePopupWindow sharePopup;

    //views
    private ImageView closeView;
    private ImageView shareView;
    private CheckableImageView favoriteView;
    private CustomFontTextView favNumberView;
    private ImageView openAppView;
    private LoadingLayout loadingLayout;
    private Toolbar actionBar;
    private RelativeLayout toolbarLayout;
    private WebView webView;
    private ImageView fakeProviderIcon;
    private FrameLayout fakeIconContainer;
    private ImageView providerIcon;
    private CheckableImageView scrollFavoriteView;
    private CustomFontTextView scrollFavNumberView;
    private ImageView scrollShareView;
    private CustomFontTextView titleView;
    private CustomFontTextView authorView;
    private CustomFontTextView summaryView;
    private NestedScrollView scrollView;
    private RecyclerView moreList;
    protected SystemBarTintManager statusBarManager;
    private LinearLayout moreContentView;
    private CustomFontTextView footTitleView;
    private CustomFontTextView footSummaryView;
    private ImageView footIconView;
    /**
     * Detail object and related-article array. They are written either from the cache in loadData
     * or from ArticleLoadTask on a pool thread, and read by bindData and the adapter.
     */
    private JSONObject detail;
    private JSONArray moreItems;
    /**
     * Pixels of content left below the visible area, recomputed on every scroll; zero means the
     * bottom has been reached.
     */
    private int scrollOffset;

    /**
     * Main-thread handler for load results. A message with what 100 and arg1 1 is a failed
     * request; any other arg1 comes from a load that stored detail and moreItems before posting.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 100:
                    if (msg.arg1 == 1) {
                        // Every failure code shows the server error and its retry, so the loading
                        // layout never stays up.
                        loadingLayout.setStatus(5);
                        if (snackbar != null) {
                            snackbar.setMessage(R.string.server_error);
                            snackbar.show();
                        } else {
                            // The snackbar is built once and reused. Its retry action shows the
                            // loading state only while no detail has been bound, then calls
                            // loadData again.
                            snackbar = new SnackbarView(appContext, rootView);
                            snackbar.setMessage(R.string.server_error);
                            snackbar.setBackgroundColor(R.color.warning_red);
                            snackbar.setActionListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (detail == null) {
                                        loadingLayout.setStatus(LoadingLayout.Loading);
                                    }
                                    loadData();
                                }
                            });
                            snackbar.show();
                        }
                    } else {
                        // A success message can still arrive with detail null, when the cached or
                        // server JSON has no detail object, so that case shows the same server
                        // error instead of binding.
                        if (detail != null) {
                            loadingLayout.setStatus(LoadingLayout.Success);
                            // bindData runs 600 ms after the status switch and is posted through
                            // this handler, so removeCallbacksAndMessages in onDestroy also
                            // cancels it.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bindData();
                                }
                            }, 600);
                        } else {
                            loadingLayout.setStatus(5);
                            if (snackbar != null) {
                                snackbar.setMessage(R.string.server_error);
                                snackbar.show();
                            } else {
                                snackbar = new SnackbarView(appContext, rootView);
                                snackbar.setMessage(R.string.server_error);
                                snackbar.setBackgroundColor(R.color.warning_red);
                                snackbar.setActionListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (detail == null) {
                                            loadingLayout.setStatus(LoadingLayout.Loading);
                                        }
                                        loadData();
                                    }
                                });
                                snackbar.show();
                            }
                        }
                    }

                    break;
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
        actionBar = (Toolbar) view.findViewById(R.id.feed_action_bar);
        actionBar.setContentInsetsAbsolute(0, 0);
        toolbarLayout = (RelativeLayout) view.findViewById(R.id.detail_toolbar);
        toolbarLayout.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(appContext, R.color.bg_default)));
        view.findViewById(R.id.toolbar_deco).setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(appContext, R.color.divider)));
        parentLayout = (RelativeLayout) view.findViewById(R.id.detail_parent);
        fakeIconContainer = (FrameLayout) view.findViewById(R.id.fake_icon_container);

        if (ThemeManager.isDayMode()) {
            fakeIconContainer.setBackground(ContextCompat.getDrawable(RippleApplication.mContext, R.drawable.ic_icon_label_new));
        } else {
            fakeIconContainer.setBackground(ContextCompat.getDrawable(RippleApplication.mContext, R.drawable.ic_icon_label_new_night));
        }

        fakeProviderIcon = (ImageView) view.findViewById(R.id.fake_provider_icon);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        closeView = (ImageView) view.findViewById(R.id.close);
        shareView = (ImageView) view.findViewById(R.id.share_operation);
        shareNumberView = (CustomFontTextView) view.findViewById(R.id.share_number);
        favoriteView = (CheckableImageView) view.findViewById(R.id.favorite_operation);
        favNumberView = (CustomFontTextView) view.findViewById(R.id.fav_number);
        openAppView = (ImageView) view.findViewById(R.id.open_app);
        providerIcon = (ImageView) view.findViewById(R.id.provider_icon);
        titleView = (CustomFontTextView) view.findViewById(R.id.title);
        authorView = (CustomFontTextView) view.findViewById(R.id.author);
        summaryView = (CustomFontTextView) view.findViewById(R.id.summary);
        webView = (WebView) view.findViewById(R.id.detail_webview);
        // The WebView is made transparent so the scroll view's themed background shows behind the
        // article HTML.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getBackground().setAlpha(0);
        // Installs the client and the App bridge before bindData loads any content.
        setupWebView();
        scrollView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_white)));
        moreContentView = (LinearLayout) view.findViewById(R.id.more_content);
        moreList = (RecyclerView) view.findViewById(R.id.article_more_viewpager);
        // Related articles scroll horizontally.
        LinearLayoutManager mgr = new LinearLayoutManager(getContext());
        mgr.setOrientation(LinearLayoutManager.HORIZONTAL);
        moreList.setLayoutManager(mgr);
        footIconView = (ImageView) view.findViewById(R.id.article_foot_icon);
        footTitleView = (CustomFontTextView) view.findViewById(R.id.article_foot_title);
        footSummaryView = (CustomFontTextView) view.findViewById(R.id.article_foot_summary);
        footTitleView.setTextColor(ContextCompat.getColor(RippleApplication.mContext, ThemeManager.resolveNightResource(RippleApplication.mContext, R.color.text_title)));
        footSummaryView.setTextColor(ContextCompat.getColor(RippleApplication.mContext, ThemeManager.resolveNightResource(RippleApplication.mContext, R.color.text_body3)));

        // The favorite and share controls exist twice under the same ids. The lookups on view
        // above return the first match found, while these search only inside the scroll view, so
        // toggles and counters must update both copies.
        scrollFavoriteView = (CheckableImageView) scrollView.findViewById(R.id.favorite_operation);
        scrollFavNumberView = (CustomFontTextView) scrollView.findViewById(R.id.fav_number);
        scrollShareView = (ImageView) scrollView.findViewById(R.id.share_operation);
        scrollShareNumberView = (CustomFontTextView) scrollView.findViewById(R.id.share_number);

        // Night mode dims the three provider icons to 60% opacity.
        if (ThemeManager.isDayMode()) {
            providerIcon.setAlpha(1.0f);
            footIconView.setAlpha(1.0f);
            fakeProviderIcon.setAlpha(1.0f);
        } else {
            providerIcon.setAlpha(0.6f);
            footIconView.setAlpha(0.6f);
            fakeProviderIcon.setAlpha(0.6f);
        }

        // Every clickable control, including both copies of favorite and share, goes to onClick.
        // loadData starts the first load once all views exist.
        scrollView.setOnScrollChangeListener(this);
        closeView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        favoriteView.setOnClickListener(this);
        openAppView.setOnClickListener(this);
        fakeIconContainer.setOnClickListener(this);
        scrollShareView.setOnClickListener(this);
        scrollFavoriteView.setOnClickListener(this);
        footIconView.setOnClickListener(this);
        providerIcon.setOnClickListener(this);
        loadData();
    }

    /**
     * Called from page JavaScript as App.resize with the body height in CSS pixels, which is
     * scaled by the display density: 500 at density 3.0 gives a 1500 px tall WebView at full
     * screen width. Bridge calls arrive off the UI thread, hence runOnUiThread.
     */
    @JavascriptInterface
    public void resize(final float height) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) (height * getResources().getDisplayMetrics().density)));
            }
        });
    }

    private void setupWebView() {
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load the page reports its own height to resize, so the WebView
                // grows to fit its content instead of scrolling inside the scroll view.
                webView.loadUrl("javascript:App.resize(document.body.getBoundingClientRect().height)");
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every branch returns true, so the WebView never handles the URL on its own.
                // Links tapped by the user open in an external app, and other navigations are
                // loaded explicitly in this view.
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                if (hitTestResult != null) {
                    int type = hitTestResult.getType(); // 获取当前节点类型
                    if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) { // 点击链接，在外部打开
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        view.loadUrl(url);
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        };
        WebViewUtil.configure(webView, webClient);
        // Registers this fragment under the name App, which is the name the script in
        // onPageFinished calls.
        webView.addJavascriptInterface(this, "App");
    }

    /**
     * Tries three sources in order. Cached JSON under "article" plus the id (article42 for aid 42)
     * posts a success message at once; otherwise a background ArticleLoadTask runs when the
     * network is up; otherwise an offline snackbar is shown whose action retries.
     */
    private void loadData() {
        JSONObject result = RippleApplication.dataCache.getJson("article" + articleId);
        if (result != null) {
            final Message msg = Message.obtain();
            msg.what = 100;
            msg.arg1 = 2;
            // The cached entry keeps the related list under items, while the server result uses
            // list.
            detail = result.getJSONObject("detail");
            moreItems = result.getJSONArray("items");
            handler.sendMessage(msg);

        } else if (NetworkUtil.isNetworkConnected(appContext)) {
            // The loading view is shown only while nothing is bound, so a retry after a successful
            // bind leaves the content visible.
            if (detail == null && loadingLayout.getStatus() != LoadingLayout.Loading) {
                loadingLayout.setStatus(LoadingLayout.Loading);
            }

            if (snackbar != null) {
                snackbar.hide();
            }
            RippleApplication.fixedThreadPool.execute(new ArticleLoadTask());
        } else {
            if (detail == null) {
                loadingLayout.setStatus(5);
            }

            if (snackbar != null) {
                snackbar.setMessage(R.string.network_error);
                snackbar.show();
            } else {
                snackbar = new SnackbarView(appContext, rootView);
                snackbar.setMessage(R.string.network_error);
                snackbar.setBackgroundColor(R.color.warning_red);
                snackbar.setActionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (detail == null) {
                            loadingLayout.setStatus(LoadingLayout.Loading);
                        }
                        loadData();
                    }
                });
                snackbar.show();
            }
        }
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // 图标栏消隐和出现
        if (oldScrollY > scrollY) {
            if (fakeIconContainer.getVisibility() == View.VISIBLE) {
                fakeIconContainer.setVisibility(View.GONE);
                fakeIconContainer.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.slide_out_top));
            }
        } else if (oldScrollY < scrollY) {
            if (fakeIconContainer.getVisibility() == View.GONE) {
                fakeIconContainer.setVisibility(View.VISIBLE);
                fakeIconContainer.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.slide_in_top));
            }
        }

        // Example: last child bottom 3000, view height 1000, scrollY 2000 gives 3000 - 1000 - 2000
        // = 0, so the swipe-back gesture is enabled. At scrollY 1990 the result is 10 and the
        // gesture stays off.
        scrollOffset = v.getChildAt(v.getChildCount() - 1).getBottom();
        scrollOffset = scrollOffset - v.getHeight() - scrollY;

        // 滚动到底部时才允许手势返回
        if (scrollOffset == 0) {
            ArticleDetailActivity.swipeBackLayout.setEnableGesture(true);
        } else {
            ArticleDetailActivity.swipeBackLayout.setEnableGesture(false);
        }

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.sb__bottom_out);
                break;
            case R.id.share_operation:
                showShareDialog();
                break;
            case R.id.favorite_operation:
                toggleFavorite();
                break;
            case R.id.open_app:
                showOpenAppDialog();
                break;
            case R.id.fake_icon_container:
                scrollView.scrollTo(0, 0);
                break;
            case R.id.article_foot_icon:
                openDetailActivity();
                break;
            case R.id.provider_icon:
                openDetailActivity();
                break;
        }
    }

    /**
     * Passes index 0 and a one-element idarray holding this article's platform_id to
     * DetailActivity, then slides it in from the bottom. detail must already be bound, since it is
     * read directly.
     */
    private void openDetailActivity() {
        String[] idarray = {detail.getString("platform_id")};
        Intent intent = new Intent(appContext, DetailActivity.class);
        intent.putExtra("id", 0);
        intent.putExtra("idarray", idarray);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.sb__bottom_in, 0);
    }

    /**
     * Works only when saved login state exists; otherwise a login tip is shown over the parent
     * layout. Example: a counter of 5 while checked becomes 4 in both views with pendingAction
     * "cancel", and unchecked it becomes 6 with "normal". A checked counter at 0 is not lowered.
     */
    private void toggleFavorite() {
        if (PrefsState.hasSavedState()) {
            int fav = Integer.parseInt(favNumberView.getText().toString());

            if (favoriteView.isChecked()) {
                if (fav > 0)
                {
                    favNumberView.setText(String.valueOf(fav - 1));
                    scrollFavNumberView.setText(String.valueOf(fav - 1));
                }
                pendingAction = "cancel";
            } else {
                favNumberView.setText(String.valueOf(fav + 1));
                scrollFavNumberView.setText(String.valueOf(fav + 1));
                pendingAction = "normal";
            }
            favoriteView.toggle();
            scrollFavoriteView.toggle();

            // When the new state differs from the last known server state, the status is recorded
            // in RippleApplication.sMap under the article id, three other fragments get their
            // refresh flags set, and the save is delayed one second. Tapping back to the original
            // state removes the sMap entry instead.
            if (pendingAction != null && !pendingAction.equals(originalStatus)) {
                if ("cancel".equals(pendingAction)) {
                    RippleApplication.sMap.put(articleId, "cancel");
                } else {
                    RippleApplication.sMap.put(articleId, "normal");
                }
                HomeFragment.needRefresh = true;
                DetailFragment2.needReload = true;
                FavorFragment.collectionChanged = true;

                // Cancelling any earlier timer keeps saveTimer holding at most one pending save,
                // for the latest differing state.
                if (saveTimer != null) {
                    saveTimer.cancel();
                }
                saveTimer = new Timer();
                // The local copy lets the task cancel its own timer even after saveTimer has been
                // replaced by a later tap.
                final Timer timer = saveTimer;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the Timer thread. The local database is updated first, then
                        // the server request is queued on the pool; the timer's thread then ends.
                        syncCollection();
                        RippleApplication.fixedThreadPool.execute(new FavoriteSaveTask());
                        timer.cancel();
                    }
                };
                saveTimer.schedule(timerTask, 1000);
            } else {
                RippleApplication.sMap.remove(articleId);
            }
        } else {
            new LoginTipWindow(appContext).showAt(parentLayout);
        }
    }

    /**
     * Mirrors pendingAction in the local CollectionId table. "cancel" deletes every row for the
     * aid. "normal" inserts one row stamped with today's date as yyyy-MM-dd, and only when none
     * exists, so repeated saves never add duplicates.
     */
    private void syncCollection() {
        if ("cancel".equals(pendingAction)) {
            DataSupport.deleteAll(CollectionId.class, "aid = ?", articleId);
        } else {
            if (DataSupport.where("aid = ?", articleId).count(CollectionId.class) == 0) {
                CollectionId collectionId = new CollectionId();
                collectionId.setAid(articleId);
                collectionId.setTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                collectionId.save();
            }
        }
    }

    /**
     * AlertDialog installs its own content when shown, so the custom layout is set after show to
     * replace it. The content, custom and neutral parts are hidden, leaving a title and two
     * buttons, and OK opens the article's weblink through an ACTION_VIEW intent.
     */
    private void showOpenAppDialog() {
        alertDialog = new AlertDialog.Builder(appContext).create();
        alertDialog.show();

        alertDialog.getWindow().setContentView(R.layout.rip_alert_dialog);
        alertDialog.getWindow().setWindowAnimations(R.style.rip_dialog);

        LinearLayout contentPanel = (LinearLayout) alertDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_contentPanel);
        contentPanel.setVisibility(View.GONE);
        FrameLayout customPanel = (FrameLayout) alertDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_customPanel);
        customPanel.setVisibility(View.GONE);
        Button neutralBtn = (Button) alertDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_neutraButton);
        neutralBtn.setVisibility(View.GONE);
        TextView title = (TextView) alertDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_alertTitle);

        Button negativeBtn = (Button) alertDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_negativeButton);
        negativeBtn.setText(R.string.cancel);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Button positiveBtn = (Button) alertDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_positiveButton);
        positiveBtn.setText(R.string.ok);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(detail.getString("weblink")));
                startActivity(i);
                alertDialog.dismiss();
            }
        });

        title.setText(R.string.open_in_browser);

    }

    /**
     * A new popup is made on each tap and gets this fragment as its ShareSDK listener. It is
     * dismissed in onResume or once any share callback reaches handleMessage.
     */
    private void showShareDialog() {
        sharePopup = new SharePopupWindow(appContext, this, articleId);
        sharePopup.setActionListener(this);
        sharePopup.prepareShareParams();
        sharePopup.showAt(parentLayout);
    }

    /**
     * Runs on the main thread from the handler. The author line reads p_name · pretty_time, with
     * webauthor inserted between them when it is present and non-empty. The icons are loaded with
     * memory caching off and the source image kept on disk.
     */
    private void bindData() {
        titleView.setText(detail.getString("title"));
        titleView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_title)));

        if (detail.getString("webauthor") == null || "".equals(detail.getString("webauthor"))) {
            authorView.setText(detail.getString("p_name") + " · " + detail.getString("pretty_time"));
            authorView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));
        } else {
            authorView.setText(detail.getString("p_name") + " · " + detail.getString("webauthor") + " · " + detail.getString("pretty_time"));
            authorView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));
        }
        summaryView.setText(detail.getString("summary"));
        summaryView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));

        requestManager.load(detail.getString("p_image_small"))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(fakeProviderIcon);

        requestManager.load(detail.getString("p_image_small"))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(providerIcon);

        requestManager.load(detail.getString("p_image_big"))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(footIconView);

        // Everything from the HTML body on sits in one try block. A missing or malformed field
        // stops binding at that point and only prints the stack trace, so article is set only if
        // covers and every earlier field were readable.
        try {
            WebViewUtil.loadArticle(webView, detail.getString("content"));
            shareNumberView.setText(detail.getString("share_nums"));
            scrollShareNumberView.setText(detail.getString("share_nums"));
            favNumberView.setText(detail.getString("collection_nums"));
            scrollFavNumberView.setText(detail.getString("collection_nums"));

            // collection_status "normal" means favorited. It becomes originalStatus, the baseline
            // that toggleFavorite compares against.
            originalStatus = detail.getString("collection_status");
            if ("normal".equals(detail.getString("collection_status"))) {
                favoriteView.setChecked(true);
                scrollFavoriteView.setChecked(true);
            } else {
                favoriteView.setChecked(false);
                scrollFavoriteView.setChecked(false);
            }

            footTitleView.setText(detail.getString("p_name"));
            footSummaryView.setText(detail.getString("p_intro"));

            // The related list shows only when the feature flag is on and at least one item came
            // back; otherwise both its container and the list are hidden.
            if (FeatureFlags.isEnabled(appContext) && moreItems != null && moreItems.size() > 0) {
                MoreAdapter moreAdapter = new MoreAdapter();
                moreList.setAdapter(moreAdapter);
            } else {
                moreContentView.setVisibility(View.GONE);
                moreList.setVisibility(View.GONE);
            }

            JSONObject coverObj = detail.getJSONObject("covers");
            article = new Article();
            article.setAuthor(detail.getString("p_name"));
            article.setImageUrl(coverObj.getString("url"));
            article.setSummary(detail.getString("summary"));
            article.setTitle(detail.getString("title"));
            article.setUrl(detail.getString("weblink"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept because every SnackbarView is attached to it.
        rootView = inflater.inflate(R.layout.rip_feed_page, container, false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the aid set by newInstance; a fragment created any other way has no arguments
        // here.
        articleId = getArguments().getString("aid");

        // The status bar is tinted only in the com.elnerel.blogapp package and only on KitKat
        // and later.
        if (isMainApp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarManager = new SystemBarTintManager(getActivity());
            statusBarManager.setStatusBarTintEnabled(true);
            statusBarManager.setStatusBarTintColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.status_bar_background)));
        }
    }

    protected boolean isMainApp() {
        // Compares the running package name case-insensitively.
        return ("com.elnerel.blogapp".equalsIgnoreCase(getActivity().getPackageName()));
    }

    /**
     * Stores the loader and context in static fields shared by all instances, then passes aid
     * through the arguments bundle so it is kept when the fragment is re-created.
     */
    public static ShareHolder newInstance(String aid, RequestManager manager, Context appCtx) {
        requestManager = manager;
        appContext = appCtx;
        ShareHolder fragment = new ShareHolder();
        Bundle bundle = new Bundle();
        bundle.putString("aid", aid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Pending load messages and the delayed bindData runnable are removed first, so nothing
        // touches webView after it is destroyed and cleared.
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a share target resumes this fragment, which closes any share popup still
        // open.
        if (sharePopup != null) {
            sharePopup.dismiss();
        }
    }

    @Override
    public void onCancel(Platform platform, int i) {
        Message msg = new Message();
        msg.what = 0;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = i;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        throwable.printStackTrace();
        Message msg = new Message();
        msg.what = 1;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            Toast.makeText(appContext, "分享失败", Toast.LENGTH_SHORT).show();
        }
        if (sharePopup != null) {
            sharePopup.dismiss();
        }
        return false;
    }

    /**
     * Runs on the shared pool after syncCollection. It first adopts pendingAction as the new
     * originalStatus, then sends aid, the stored token with an empty-string fallback, and the
     * status, using "cancel" when pendingAction is null.
     */
    class FavoriteSaveTask implements Runnable {
        @Override
        public void run() {
            originalStatus = pendingAction;
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("aid", articleId);
            params.put("token", PrefsUtil.getString(AccountHelper.tokenKey, ""));
            params.put("status", pendingAction != null ? pendingAction : "cancel");
            CollectionApi.addCollection(params);
        }
    }

    /**
     * Runs on the pool. Code 200 stores detail and list into the fragment fields before the
     * message is sent, so the handler sees them. Any other code sends arg1 1 with the code in
     * arg2.
     */
    class ArticleLoadTask implements Runnable {
        @Override
        public void run() {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("aid", String.valueOf(articleId));
            params.put("token", PrefsUtil.getString(AccountHelper.tokenKey, ""));
            ArrayMap<String, Object> result = ArticleDetailApi.getArticleDetail(params);
            int errorCode = (Integer) result.get("code");

            Message msg = Message.obtain();
            if (errorCode == 200) {
                msg.what = 100;
                msg.arg1 = 2;
                detail = (JSONObject) result.get("detail");
                moreItems = (JSONArray) result.get("list");
            } else {
                msg.what = 100;
                msg.arg1 = 1;
                msg.arg2 = errorCode;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Adapter over moreItems, one card per related article; bindData attaches it only when
     * moreItems is non-empty.
     */
    class MoreAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MoreViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public MoreViewHolder createItemView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(appContext).inflate(R.layout.rip_feed_rec_sub_item, parent, false);
            final MoreViewHolder holder = new MoreViewHolder(view);
            // The item layout is not attached yet, so getRootView on the cover returns the
            // inflated item view and the whole card takes the click. The position is read at click
            // time, so it follows the holder's current place in the list.
            holder.cover.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String aid = moreItems.getJSONObject(holder.getAdapterPosition()).getString("aid");
                    Intent intent = new Intent(appContext, ArticleDetailActivity.class);
                    // The tapped aid and the ids of all related articles, in list order, go to a
                    // new ArticleDetailActivity.
                    intent.putExtra("id", aid);
                    intent.putExtra("idarray", getAllArticleIds());
                    appContext.startActivity(intent);
                }
            });
            return holder;
        }

        public void bindItem(MoreViewHolder holder, int position) {
            JSONObject item = moreItems.getJSONObject(position);
            JSONObject coverObj = item.getJSONObject("covers");

            Glide.with(appContext).load(coverObj.getString("url")).centerCrop().into(holder.cover);
            holder.title.setText(item.getString("title"));
            Glide.with(appContext).load(item.getString("p_image")).centerCrop().into(holder.providerIcon);
            holder.providerTitle.setText(item.getString("p_name"));

            // The corner view shows only in day mode.
            if (ThemeManager.isDayMode()) {
                holder.corner.setVisibility(View.VISIBLE);
            } else {
                holder.corner.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return moreItems.size();
        }

        class MoreViewHolder extends RecyclerView.ViewHolder {
            ImageView cover;
            CustomFontTextView title;
            ImageView providerIcon;
            CustomFontTextView providerTitle;
            View corner;

            public MoreViewHolder(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover);
                title = (CustomFontTextView) itemView.findViewById(R.id.title);
                providerIcon = (ImageView) itemView.findViewById(R.id.provider_icon);
                providerTitle = (CustomFontTextView) itemView.findViewById(R.id.provider_title);
                corner = itemView.findViewById(R.id.corner);
            }
        }

        /**
         * Collects each item's aid in list order: for three items the array has length 3, and
         * result[0] comes from the first item.
         */
        private String[] getAllArticleIds() {
            String[] result = new String[moreItems.size()];

            for (int i = 0; i < moreItems.size(); i++) {
                result[i] = moreItems.getJSONObject(i).getString("aid");
            }

            return result;
        }

    }
}
