/*
 * Shows a list of apps fetched from the platform server in a RecyclerView, with a loading layout,
 * an error snackbar and theme-dependent colors. loadApps checks connectivity and runs
 * LoadAppListTask on the shared thread pool. The task stores a successful result in fetchedApps
 * and posts a what=100 message to handler, which runs on the main thread and either shows an error
 * tip or hands the data to the adapter. The static needReload flag, set through setNeedReload,
 * moves the load from onViewCreated to onStart and makes the handler refill the existing adapter
 * instead of building a new one.
 */
package com.elnerel.blogapp.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.ExploreAppsActivity;
import com.elnerel.blogapp.adapter.ExploreAdapter;
import com.elnerel.blogapp.api.PlatformApi;
import com.elnerel.blogapp.framework.BaseFragment;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.util.NetworkUtil;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarView;
import com.elnerel.blogapp.view.LoadingLayout;
import com.elnerel.blogapp.view.LoginTipWindow;
import com.elnerel.blogapp.view.ThemeManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class AppListFragment extends BaseFragment implements
        OnRefreshListener, ThemeManager.ThemeListener {
    /**
     * Static, so it is shared by every instance and outlives any one fragment; while true,
     * onViewCreated skips its load, onStart loads, and a non-empty result refills the existing
     * adapter and resets the flag.
     */
    private static  boolean needReload=false;
    /**
     * Data currently bound to the adapter; null means nothing has been shown yet, which decides
     * whether loading and retry paths switch the full-screen loading status on.
     */
    private JSONArray appList;
    /**
     * Written by LoadAppListTask on a worker thread and read by handler on the main thread; a
     * failed request leaves the previous value in place.
     */
    private JSONArray fetchedApps;
    private LoadingLayout loadingLayout;
    private SwipeToLoadLayout swipeLayout;
    private RecyclerView recyclerView;
    private SnackbarView tipView;
    private View contentView;
    private RelativeLayout searchBar;
    private ExploreAdapter adapter;
    private FrameLayout themeLayout;
    private View toolbarDivider;
    /**
     * Used as the RecyclerView's top padding so the first row starts below the status bar area.
     */
    private int statusBarHeight;
    private View fakeSearchBar;
    /**
     * Static reference set in onViewCreated to the fragment whose view was created last.
     */
    public static AppListFragment instance;

    /**
     * Each call creates a fragment and stores it in RippleApplication.fragments under the key
     * "explore".
     */
    public static AppListFragment newInstance() {
        AppListFragment fragment = new AppListFragment();
        RippleApplication.fragments.put("explore",fragment);
        return fragment;
    }

    /**
     * Built on the thread that creates the fragment, so handleMessage runs there and may touch
     * views. Only what 100 is handled: arg1 1 is a failure with the server code in arg2, any other
     * arg1 is success.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A result that arrives after the screen was left is dropped: its context is gone.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 100:
                    if (msg.arg1 == 1) {//拉取失败
                        String err = null;
                        // Codes 400, 500, 1002 and 1003 give server_error and 1004 gives noData;
                        // any other code, such as 404, leaves err null and the tip is shown with
                        // that null message.
                        if (msg.arg2 == 400
                                || msg.arg2 == 1003
                                || msg.arg2 == 500
                                || msg.arg2 == 1002) {
                            err = RippleApplication.mContext.getResources().getString(R.string.server_error);
                        }

                        if (msg.arg2 == 1004)//没有数据
                            err = RippleApplication.mContext.getResources().getString(R.string.noData);

                        if (tipView != null) {
                            tipView.setMessage(err);
                            tipView.show();
                        } else {
                            // The snackbar is built once and reused; its action shows full-screen
                            // loading only if no list was ever bound, then retries loadApps.
                            tipView = new SnackbarView(getContext(), contentView);
                            tipView.setMessage(err);
                            tipView.setBackgroundColor(R.color.warning_red);
                            tipView.setActionListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (appList == null)
                                        loadingLayout.setStatus(LoadingLayout.Loading);
                                    loadApps();
                                }
                            });
                            tipView.show();
                        }

                    } else {//拉取成功

                        // A JSONArray size is never negative, so both tests reduce to
                        // null-or-empty; that case shows the noData tip and keeps any list already
                        // on screen.
                        if (fetchedApps == null || fetchedApps.size() <= 0) {
                            if (fetchedApps == null || fetchedApps.size() == 0) {
                                String err = RippleApplication.mContext.getResources().getString(R.string.noData);

                                if (tipView != null) {
                                    tipView.setMessage(err);
                                    tipView.show();
                                } else {
                                    tipView = new SnackbarView(getContext(), contentView);
                                    tipView.setMessage(err);
                                    tipView.setBackgroundColor(R.color.warning_red);
                                    tipView.setActionListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (fetchedApps == null)
                                                loadingLayout.setStatus(LoadingLayout.Loading);
                                            loadApps();
                                        }
                                    });
                                    tipView.show();
                                }
                            }
                        } else {
                            // Reload path: the adapter is kept and only its items change.
                            // needReload is cleared here and nowhere else, so it stays set until a
                            // reload finds an adapter already in place.
                            if(needReload&&adapter!=null){//刷新已有列表
                                ExploreAdapter.setDataChanged(true);
                                appList = fetchedApps;
                                adapter.setItems(appList);
                                adapter.notifyDataSetChanged();
                                AppListFragment.setNeedReload(false);
                            }else{//创建新的适配器
                                // With no adapter yet, or no reload pending, a new ExploreAdapter
                                // is built and attached; needReload is not changed on this path.
                                ExploreAdapter.setDataChanged(false);
                                appList = fetchedApps;
                                adapter = new ExploreAdapter(getContext(), appList, contentView);
                                recyclerView.setAdapter(adapter);
                            }
                        }
                    }
                    break;
            }
            // Reached for every message that passes the isAdded check, failures included, so the
            // loading overlay is dismissed whatever the outcome.
            loadingLayout.setStatus(LoadingLayout.Success);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read before inflation and applied in onViewCreated as the list's top padding.
        statusBarHeight = new SystemBarTintManager(getActivity()).getConfig().getStatusBarHeight();

        contentView = inflater.inflate(R.layout.fragment_explore, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThemeManager.addListener(this);
        // Shared context used by loadApps and LoadAppListTask for connectivity, device id and
        // snackbar creation.
        RippleApplication.mContext = getActivity();
        instance = this;
        // toolbar comes from BaseFragment; insets are zeroed and the navigation icon removed so
        // the fake search bar fills it.
        toolbar.setContentInsetsAbsolute(0, 0);
        fakeSearchBar = getActivity().getLayoutInflater().inflate(R.layout.rip_fake_search_bar, null);
        toolbar.addView(fakeSearchBar);
        toolbar.setNavigationIcon(null);

        loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
        swipeLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setPadding(0,statusBarHeight,0,0);
        swipeLayout.setOnRefreshListener(this);
        themeLayout = (FrameLayout)view.findViewById(R.id.theme_mode_night);
        searchBar = (RelativeLayout) view.findViewById(R.id.search_bar);
        toolbarDivider = view.findViewById(R.id.toolbar_deco);
        ImageView back = (ImageView) view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the host through ExploreAppsActivity's static instance.
                ExploreAppsActivity.instance.finish();
            }
        });
        // When a reload is pending, onStart (which runs after this) does the loading, so skipping
        // here avoids sending two requests for one start.
        if(!needReload){
            loadApps();
        }
        applyThemeColors();

    }

    /**
     * Guarded by isAdded because onThemeChanged can arrive from ThemeManager at any time; each
     * color id goes through resolveNightResource with the activity before lookup.
     */
    private void applyThemeColors() {
        if (isAdded()) {
            themeLayout.setBackground(new ColorDrawable(
                    getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));
            searchBar.setBackground(new ColorDrawable(
                    getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));
            toolbarDivider.setBackground(new ColorDrawable(
                    getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider))));
        }
    }

    /**
     * Pull-to-refresh does not fetch anything; it only stops the refresh indicator after 3000 ms.
     */
    @Override
    public void onRefresh() {
        swipeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
            }
        }, 3000);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Loads only when a reload was requested, for example after setNeedReload(true) was called
        // while this screen was in the background.
        if(needReload){
            loadApps();
        }
    }
    /**
     * Online: shows full-screen loading only if no list is bound and it is not already loading,
     * hides any tip, and submits a new task. Offline: drops the loading overlay if nothing is
     * bound, stops the refresh indicator, and shows a network error tip with a retry action.
     */
    private void loadApps() {
        if (NetworkUtil.isNetworkConnected(RippleApplication.mContext)) {
            if (appList == null)
                if (loadingLayout.getStatus() != LoadingLayout.Loading)
                    loadingLayout.setStatus(LoadingLayout.Loading);
            if (tipView != null) {
                tipView.hide();
            }

            RippleApplication.fixedThreadPool.execute(new LoadAppListTask());
        } else {
            if (appList == null)
                loadingLayout.setStatus(LoadingLayout.Success);
            swipeLayout.setRefreshing(false);
            if (tipView != null) {
                tipView.setMessage(R.string.network_connection_error);
                tipView.show();
            } else {
                // mContext was set to this fragment's activity in onViewCreated, so this matches
                // the getContext() used by the handler's snackbars.
                tipView = new SnackbarView(RippleApplication.mContext, contentView);
                tipView.setMessage(R.string.network_connection_error);
                tipView.setBackgroundColor(R.color.warning_red);
                tipView.setActionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appList == null)
                            loadingLayout.setStatus(LoadingLayout.Loading);
                        loadApps();
                    }
                });
                tipView.show();
            }
        }
    }

    @Override
    public boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    public void onThemeChanged() {
        applyThemeColors();
    }

    /**
     * Anchors a login tip to loadingLayout, so it needs the view to have been created.
     */
    public void showLoginPrompt() {
        LoginTipWindow loginTipWindow = new LoginTipWindow(getContext(), R.string.login_to_follow);
        loginTipWindow.showAt(loadingLayout);
    }

    /**
     * 从服务器获取应用列表
     */
    class LoadAppListTask implements Runnable {

        /**
         * Runs on a pool thread. Sends the device id and the stored TOKEN (empty string if none),
         * then turns the response code into a message: 200 gives arg1 2, anything else gives arg1
         * 1 with the code in arg2.
         */
        @Override
        public void run() {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("deviceid", DeviceInfo.getDeviceId(RippleApplication.mContext));
            params.put("token", PrefsUtil.getString("TOKEN", ""));
            ArrayMap<String, Object> rest = PlatformApi.getPlatformCategories(params);
            int code = (Integer) rest.get("code");
            Message msg = Message.obtain();
            if (code == 200) {
                msg.what = 100;
                msg.arg1 = 2;
                // Assigned before sendMessage, so the handler reads the new list when it processes
                // the message.
                fetchedApps = (JSONArray) rest.get("appList");
            } else {
                msg.what = 100;
                msg.arg1 = 1;
                msg.arg2 = code;
            }
            handler.sendMessage(msg);
        }
    }
    public static void setNeedReload(boolean needReload) {
        AppListFragment.needReload = needReload;
    }
    @Override
    public void onDestroyView() {
        // applyThemeColors touches this view's children, so the listener goes away together with
        // the view.
        ThemeManager.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears state and drops queued messages; a task finishing after this can still post, and
        // the isAdded check in handleMessage discards that result.
        appList=null;
        tipView=null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
