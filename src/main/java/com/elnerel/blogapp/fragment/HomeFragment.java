/*
 * Shows either a subscription feed or a social login screen, chosen by PrefsState.hasSavedState()
 * each time the view is built. In the feed case, loadData runs FetchTask on a pool thread.
 * FetchTask builds time cursors from items according to loadMode, calls SquareApi.getUserTimeline,
 * stores the page in pendingList and posts message 100 to dataHandler. On the main thread,
 * dataHandler then replaces, prepends or appends the page, or shows a retry tip. In the login
 * case, the buttons post to loginHandler, which starts ShareSDK authorization; SDK callbacks come
 * back through UIHandler to handleMessage, which logs in with AccountHelper. onResume applies
 * collection changes kept in RippleApplication.sMap to the loaded feeds.
 */
package com.elnerel.blogapp.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.adapter.DividerItemDecoration;
import com.elnerel.blogapp.adapter.FeedAdapter2;
import com.elnerel.blogapp.api.SquareApi;
import com.elnerel.blogapp.config.PrefsState;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.AppLog;
import com.elnerel.blogapp.util.LoadingDialog;
import com.elnerel.blogapp.util.NetworkUtil;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarView;
import com.elnerel.blogapp.view.LoadingLayout;
import com.elnerel.blogapp.view.ThemeManager;
import com.mob.tools.utils.UIHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Home feed screen. When PrefsState.hasSavedState() is true it shows the subscription feed list;
 * otherwise it shows the login layout with Weibo and WeChat buttons. Views, items and the fetch
 * state are static, so all instances share them, and the static dataHandler reaches them without a
 * fragment reference (it asks instance only whether the screen is still there).
 */
public class HomeFragment extends Fragment implements Handler.Callback, View.OnClickListener, PlatformActionListener,
        OnLoadMoreListener, OnRefreshListener, ThemeManager.ThemeListener {

    /**
     * Fetch mode: 0 replaces the list, 1 (refresh) prepends newer feeds, 2 (load more) appends
     * older ones. The main thread sets it, and FetchTask may reset it to 0. Its value at fetch
     * time travels in msg.arg2, so the handler applies the mode the request was made with.
     */
    private static int loadMode = 0;
    /**
     * List of groups, each a JSONObject whose "list" array holds feeds carrying "add_time". The
     * first and last feeds give the refresh and load-more cursors. Null means nothing is loaded
     * yet.
     */
    public static JSONArray items;
    /**
     * Page from the last successful fetch. It is written on the pool thread before message 100 is
     * sent, and read by dataHandler.
     */
    private static JSONArray pendingList;

    private static LoadingLayout loadingLayout;
    private static SwipeToLoadLayout swipeLayout;
    private static RecyclerView recyclerView;
    private static FeedAdapter2 adapter;

    private static SnackbarView tipView;
    private DividerItemDecoration itemDecoration;

    /**
     * Lets the static handler resolve string resources without a fragment reference.
     */
    private static Context appContext;
    public static HomeFragment instance;
    private static View rootView;

    /**
     * Set to true to make the next onResume apply the collection changes in
     * RippleApplication.sMap.
     */
    public static boolean needRefresh = false;

    /**
     * The "home_type" argument is not read by any code in this class.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("home_type", 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getContext();
        instance = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // onViewCreated must test the same flag, or it looks up views that belong to the other
        // layout.
        rootView = inflater.inflate(PrefsState.hasSavedState() ? R.layout.fragment_home_list : R.layout
                .account_login, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with removeListener in onDestroyView.
        ThemeManager.addListener(this);
        if (PrefsState.hasSavedState()) {
            loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
            swipeLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);
            recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setOnLoadMoreListener(this);
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);

            // The divider colour is resolved from the theme once, at creation, so onThemeChanged
            // has to rebuild the decoration.
            itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.HORIZONTAL,
                    getResources()
                            .getDimensionPixelSize(R.dimen.detail_summary_line_space),
                    ContextCompat.getColor(getContext(),
                            ThemeManager.resolveNightResource(this.getActivity(), R.color
                                    .list_background)));
            recyclerView.addItemDecoration(itemDecoration);
            // A view built again after an account change starts with a full load, and its tip is
            // bound to this view (items may hold the other account's list).
            items = null;
            tipView = null;
            loadData();
        } else {
            View wbButton = view.findViewById(R.id.wb_btn);
            View wxButton = view.findViewById(R.id.wx_btn);
            wbButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LoadingDialog.show(getContext(),
                            R.string.account_sdk_netop_submitting_login);
                    // Code 2 starts Weibo and code 1 starts WeChat, matching loginHandler. The
                    // loading dialog stays up until a callback dismisses it.
                    loginHandler.sendEmptyMessage(2);
                }
            });
            wxButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LoadingDialog.show(getContext(),
                            R.string.account_sdk_netop_submitting_login);
                    loginHandler.sendEmptyMessage(1);
                }
            });
        }
    }

    public Handler loginHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    authWechat();
                    break;
                case 2:
                    authWeibo();
                    break;
            }
        }
    };

    /**
     * Any valid authorization is removed first, so showUser always goes through a fresh
     * authorization. Its result reaches onComplete, onCancel or onError of this fragment.
     */
    public void authWechat() {
        Platform wx = ShareSDK.getPlatform(Wechat.NAME);
        if (wx.isAuthValid()) {
            wx.removeAccount(true);

        }
        wx.SSOSetting(true);
        wx.setPlatformActionListener(this);
        wx.showUser(null);
    }

    /**
     * Same flow as authWechat, for the Weibo platform.
     */
    public void authWeibo() {
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        if (weibo.isAuthValid()) {
            weibo.removeAccount(true);
        }
        weibo.SSOSetting(true);
        weibo.setPlatformActionListener(this);
        weibo.showUser(null);
    }

    /**
     * Packs the result as what 2, where arg1 is 1 for success, 2 for error and 3 for cancel, and
     * arg2 is the action. UIHandler then delivers it to handleMessage below, where the login
     * happens.
     */
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // The dialog is closed here because the cancel case in handleMessage does nothing.
        dismissLoading();
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        LoadingDialog.dismiss();
        throwable.printStackTrace();
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 2;
        msg.arg2 = action;
        // On error, obj carries the error message text rather than the platform; the failure case
        // logs it.
        msg.obj = throwable.getMessage();
        UIHandler.sendMessage(msg, this);
    }

    /**
     * Handles three message types: what 1 toasts the text in obj, what 2 is an authorization
     * result, and what 3 cancels the notification whose id is in arg1. Only what 2 is sent from
     * this class. It always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                dismissLoading();
                String text = String.valueOf(msg.obj);
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();

            }
            break;
            case 2: {
                // 微信或者新浪授权登陆
                switch (msg.arg1) {
                    case 1: // 成功
                        Platform plat = (Platform) msg.obj;
                        // The platform name chooses the login type. Wechat sends "weixinweb" plus
                        // the unionid from the platform database; any other platform, here Weibo,
                        // sends "weibo" and an empty string.
                        if (plat.getName().equals("Wechat")) {
                            AccountHelper.login(getContext(), plat.getDb().getUserId(),
                                    plat.getDb().getUserName(), plat.getDb().getUserIcon(),
                                    "weixinweb", plat.getDb().get("unionid"), 1);
                        } else {
                            AccountHelper.login(getContext(), plat.getDb().getUserId(),
                                    plat.getDb().getUserName(), plat.getDb().getUserIcon(),
                                    "weibo", "", 1);
                        }

                        break;
                    case 2: // 失败
                        Toast.makeText(getContext(), R.string.login_failed,
                                Toast.LENGTH_SHORT).show();
                        AppLog.logError("wx_auth", String.valueOf(msg.obj));
                        break;
                    case 3: // 取消
                        break;
                }
            }
            break;
            case 3: {
                dismissLoading();
                // arg1 carries the notification id; a null manager skips the cancel.
                final NotificationManager mNotificationManager =
                        (NotificationManager) msg.obj;
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(msg.arg1);
                }
            }
            break;

        }
        return false;
    }

    public void dismissLoading() {
        LoadingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The register and login ids both open LoginActivity for a result under
        // HomeActivity.loginRequestCode.
        switch (v.getId()) {
            case R.id.register: // 注册
                Intent mIntent = new Intent(HomeActivity.instance, LoginActivity.class);
                startActivityForResult(mIntent, HomeActivity.loginRequestCode);
                break;

            case R.id.login: // 登录
                Intent intent = new Intent(HomeActivity.instance, LoginActivity.class);
                startActivityForResult(intent, HomeActivity.loginRequestCode);

                break;
            default:
                break;
        }
    }


    @Override
    public void onLoadMore() {
        // Mode 2 asks for feeds older than the last one shown.
        loadMode = 2;
        loadData();
    }

    @Override
    public void onRefresh() {
        // Mode 1 asks for feeds newer than the first one shown. Waiting work on
        // HomeActivity.networkController is cancelled before the fetch starts.
        loadMode = 1;
        HomeActivity.networkController.cancelWaiting();
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("个人订阅文章列表");
        // Stops the spinners when the screen pauses. A fetch that is still running will still post
        // its result.
        if (swipeLayout != null) {
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
            if (swipeLayout.isLoadingMore()) {
                swipeLayout.setLoadingMore(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("个人订阅文章列表");
        // sMap maps an article "aid" to its new collection state. A value of "normal" adds one to
        // collection_num and marks the feed collected; any other value subtracts one and sets
        // "cancel". For example, a feed with collection_num 5 and an sMap value "normal" ends at
        // 6. sMap is cleared afterwards so each change is counted once.
        if (needRefresh) {
            needRefresh = false;
            if (RippleApplication.sMap != null && adapter != null) {
                for (int i = 0; i < adapter.getItems().size(); i++) {
                    JSONObject group = adapter.getItems().getJSONObject(i);
                    if (group != null) {
                        JSONArray feeds = group.getJSONArray("list");
                        for (int j = 0; j < feeds.size(); j++) {
                            JSONObject feed = feeds.getJSONObject(j);
                            for (int k = 0; k < RippleApplication.sMap.size(); k++) {
                                String key = RippleApplication.sMap.keyAt(k);
                                if (feed != null && feed.getString("aid").equals(key)) {
                                    if ("normal".equals(RippleApplication.sMap.valueAt(k))) {
                                        feed.put("collection_num", feed.getIntValue("collection_num") + 1);
                                        feed.put("is_collection", "normal");
                                    } else {
                                        feed.put("collection_num", feed.getIntValue("collection_num") - 1);
                                        feed.put("is_collection", "cancel");
                                    }
                                    // Only the first matching key is applied to a feed.
                                    break;
                                }

                            }
                        }
                        // The group index i is used as the adapter position. Each group is
                        // notified once all its feeds have been checked.
                        adapter.notifyItemChanged(i);
                    }
                }
                RippleApplication.sMap.clear();
            }
        }
    }

    /**
     * Runs on RippleApplication.fixedThreadPool and reads the static items and loadMode directly.
     */
    static class FetchTask implements Runnable {

        @Override
        public void run() {
            ArrayMap<String, String> args = new ArrayMap<>();
            // Refresh uses the add_time of the first feed of the first group. Load more uses the
            // last feed of the last group: for two groups where the second has three feeds,
            // last_time is that third feed's add_time. With no items, the mode falls back to 0 and
            // no cursor is sent, so the result replaces the list.
            if (loadMode == 1) {
                if (items != null && items.size() > 0) {
                    args.put("first_time", items.getJSONObject(0).getJSONArray("list").getJSONObject(0).getString("add_time"));
                } else {
                    loadMode = 0;
                }
            } else if (loadMode == 2) {
                if (items != null && items.size() > 0) {
                    JSONArray lastList = items.getJSONObject(items.size() - 1).getJSONArray("list");
                    args.put("last_time", lastList.getJSONObject(lastList.size() - 1).getString("add_time"));
                } else {
                    loadMode = 0;
                }
            }
            // Token and uid are sent only when stored; a uid of 0 counts as absent.
            if (PrefsUtil.getString(AccountHelper.tokenKey, null) != null) {
                args.put("token", PrefsUtil.getString(AccountHelper.tokenKey, ""));
            }
            if (PrefsUtil.getInt(AccountHelper.uidKey, 0) != 0) {
                args.put("uid", String.valueOf(PrefsUtil.getInt(AccountHelper.uidKey, 0)));
            }
            ArrayMap<String, Object> result = SquareApi.getUserTimeline(args);
            // The "code" entry is unboxed to an int here.
            int mResponseCode = (int) result.get("code");
            Message msg = Message.obtain();
            // Success sends arg1 2 with the mode in arg2. Any other code sends arg1 1 with the
            // response code in arg2.
            if (mResponseCode == 200) {
                msg.what = 100;
                msg.arg1 = 2;
                msg.arg2 = loadMode;
                pendingList = (JSONArray) result.get("addList");
            } else {
                msg.what = 100;
                msg.arg1 = 1;
                msg.arg2 = mResponseCode;
            }
            dataHandler.sendMessage(msg);
        }
    }

    public static Handler dataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A result that arrives after the screen was left is dropped: its list is gone.
            if (!instance.isAdded()) {
                return;
            }
            String error = null;
            // Any result ends the loading status, so the list or the tip becomes visible.
            loadingLayout.setStatus(LoadingLayout.Success);
            super.handleMessage(msg);
            switch (msg.what) {
                case 100: {
                    // Both spinners are cleared whatever the mode, since only one of them is
                    // active.
                    swipeLayout.setRefreshing(false);
                    swipeLayout.setLoadingMore(false);
                    if (msg.arg1 == 1) {
                        // Codes 400, 500, 1002 and 1003 map to the server error text, and 1004
                        // maps to no data. Any other code leaves error null.
                        if (msg.arg2 == 400 || msg.arg2 == 1003 || msg.arg2 == 500 || msg.arg2 == 1002) {
                            error = appContext.getResources().getString(R.string.server_error);
                        }
                        if (msg.arg2 == 1004) {
                            error = appContext.getResources().getString(R.string.noData);
                        }
                        if (tipView != null) {
                            tipView.setMessage(error);
                            tipView.show();
                        } else {
                            // The tip is created once, attached to rootView. Its action shows the
                            // loading status if nothing is loaded yet, then fetches again with the
                            // current loadMode.
                            tipView = new SnackbarView(RippleApplication.mContext, rootView);
                            tipView.setMessage(error);
                            tipView.setBackgroundColor(R.color.warning_red);
                            tipView.setActionListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (items == null) {
                                        loadingLayout.setStatus(LoadingLayout.Loading);
                                    }
                                    loadData();
                                }
                            });
                            tipView.show();
                        }
                    } else {
                        if (pendingList != null && pendingList.size() > 0) {     //有数据刷新
                            // Mode 0 installs the page as items and builds a new adapter. Mode 1
                            // purges deleted groups, then prepends the page. Mode 2 appends it and
                            // notifies only the new range: with 10 groups and a 4-group page, the
                            // inserted range starts at 10 with length 4.
                            if (msg.arg2 == 0) {
                                items = pendingList;
                                adapter = new FeedAdapter2(HomeActivity.instance, items);
                                recyclerView.setAdapter(adapter);
                            } else if (msg.arg2 == 1) {
                                // "delAppID" holds comma-separated app ids. Their groups are
                                // purged before the new page is prepended.
                                String appId = PrefsUtil.getString("delAppID", null);
                                if (appId != null) {
                                    removeDeletedItems(appId);
                                }
                                items.addAll(0, pendingList);
                                adapter.setItems(items);
                                adapter.notifyDataSetChanged();
                            } else {
                                items.addAll(pendingList);
                                adapter.notifyItemRangeInserted(items.size() - pendingList.size(), pendingList.size());
                            }
                        } else {
                            // An empty refresh page still applies pending deletions.
                            if (msg.arg2 == 1) {
                                String appId = PrefsUtil.getString("delAppID", null);
                                if (appId != null) {
                                    removeDeletedItems(appId);
                                    adapter.setItems(items);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // The no-data tip appears only when nothing is loaded. An empty
                            // load-more page with existing items shows nothing.
                            if (items == null || items.size() == 0) {
                                String noData = appContext.getResources().getString(R.string.noData);
                                if (tipView != null) {
                                    tipView.setMessage(noData);
                                    tipView.show();
                                } else {
                                    tipView = new SnackbarView(RippleApplication.mContext, rootView);
                                    tipView.setMessage(noData);
                                    tipView.setBackgroundColor(R.color.warning_red);
                                    tipView.setActionListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (items == null) {
                                                loadingLayout.setStatus(LoadingLayout.Loading);
                                            }
                                            loadData();
                                        }
                                    });
                                    tipView.show();
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * When online, it hides the tip and runs FetchTask on the shared pool. When offline, it stops
     * the refresh and load-more indicators and shows a network error tip. The tip is created once
     * and reused.
     */
    private static void loadData() {
        // Offline, the loading status is ended when nothing is loaded, so the network tip shows in
        // its place.
        if (NetworkUtil.isNetworkConnected(RippleApplication.mContext)) {
            if (tipView != null)
                tipView.hide();
            RippleApplication.fixedThreadPool.execute(new FetchTask());
        } else {
            if (items == null) {
                loadingLayout.setStatus(LoadingLayout.Success);
            }
            swipeLayout.setRefreshing(false);
            swipeLayout.setLoadingMore(false);
            if (tipView != null) {
                tipView.setMessage(R.string.network_connection_error);
                tipView.show();
            } else {
                tipView = new SnackbarView(RippleApplication.mContext, rootView);
                tipView.setMessage(R.string.network_connection_error);
                tipView.setBackgroundColor(R.color.warning_red);
                tipView.setActionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (items == null) {
                            loadingLayout.setStatus(LoadingLayout.Loading);
                        }
                        loadData();
                    }
                });
                tipView.show();
            }
        }
    }


    @Override
    public void onThemeChanged() {
        // Runs only while attached and showing the list layout. The old decoration is removed
        // first so dividers are not drawn twice.
        if (isAdded() && PrefsState.hasSavedState()) {
            recyclerView.removeItemDecoration(itemDecoration);
            itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.HORIZONTAL,
                    getResources()
                            .getDimensionPixelSize(R.dimen.detail_summary_line_space),
                    ContextCompat.getColor(getContext(),
                            ThemeManager.resolveNightResource(this.getActivity(), R.color
                                    .list_background)));

            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the listener added in onViewCreated before the view goes away.
        ThemeManager.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears the shared list and tip so the next instance starts empty. It also removes every
        // queued dataHandler message, since the handler is shared by all instances.
        items = null;
        tipView = null;
        if (loadingLayout != null) {
            loadingLayout.setStatus(LoadingLayout.Success);
        }
        dataHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Removes every group whose desc.appid exactly matches one of the comma-separated ids; "12,34"
     * removes groups with appid 12 or 34. Walking backwards keeps indexes valid. The preference is
     * deleted afterwards so the same ids are not applied again. items must not be null.
     */
    public static void removeDeletedItems(String appId) {
        List<String> mList = Arrays.asList(appId.split(","));
        // walk backwards so removals do not skip the following item
        for (int i = items.size() - 1; i >= 0; i--) {
            JSONObject itemsObject = items.getJSONObject(i);
            if (mList.indexOf(itemsObject.getJSONObject("desc").getString("appid")) > -1) {
                items.remove(itemsObject);
            }
        }
        PrefsUtil.remove("delAppID");
    }
}
