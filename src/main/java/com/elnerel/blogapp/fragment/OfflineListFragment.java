/*
 * Shows the offline articles stored in a local LitePal table as a pull-to-refresh, load-more list.
 * Each load runs on a pool thread as LoadDataTask, which queries up to 20 rows newest first and
 * groups adjacent rows into JSON blocks. It then sends a message to a static handler, which sets
 * up the adapter or extends the items it holds. Nearly all state is static, so the task, the
 * handler and every instance share the mode, the paging offset and the views. Depending on login
 * state and row count, the fragment shows a login tip, an empty tip or the list, and onResume also
 * applies pending collection changes.
 */
package com.elnerel.blogapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.elnerel.blogapp.config.PrefsState;
import com.elnerel.blogapp.framework.BaseFragment;
import com.elnerel.blogapp.model.Offline;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.LoadingLayout;
import com.elnerel.blogapp.view.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Acts as the swipe layout's refresh and load-more listener and as a theme listener. Its static
 * fields outlive any one instance until onDestroy resets the paging state.
 */
public class OfflineListFragment extends BaseFragment
        implements OnLoadMoreListener,
        OnRefreshListener, ThemeManager.ThemeListener
{

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * 主实例
     */
    public static OfflineListFragment newInstance()
    {
        // The arguments bundle is left empty, and nothing in this class reads it.
        OfflineListFragment fragment = new OfflineListFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 列表数据
     */
    private static JSONArray loadedData;
    private static SwipeToLoadLayout swipeLayout;
    private static RecyclerView recyclerView;
    /**
     * Grouped JSON bound to the adapter. A first-page load replaces it, a refresh prepends to it,
     * load more appends to it, and onDestroy sets it to null.
     */
    public static JSONArray items;// 满足界面数据
    private static FeedAdapter2 adapter;

    /**
     * Captured in onCreate so the static handler can build the adapter without an instance.
     */
    private static Context context;
    private static View rootView;// xml view
    /**
     * Rows from the latest query, written by the task and read again in the same run to build
     * loadedData.
     */
    private static List<Offline> queryResult;
    private static View listView;
    private static View emptyTipView;

    private static LoadingLayout loadingLayout;// loading框架

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The inflated view is also stored statically; the list and tip views are looked up from
        // the view given to onViewCreated.
        rootView = inflater.inflate(R.layout.rip_recycler_view_with_toolbar,
                container, false);
        return rootView;
    }

    /**
     * Kept so that onThemeChanged can remove the old divider before it adds one in the new color.
     */
    private DividerItemDecoration itemDecoration;
    /**
     * Row count of the offline table, read again in onViewCreated and onResume to choose which
     * view to show.
     */
    private int offlineCount = 0;
    private static View loginTipView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and removed in onDestroyView, so theme changes only reach a fragment
        // whose views exist.
        ThemeManager.addListener(this);

        listView = view.findViewById(R.id.rip_recycler);
        emptyTipView = view.findViewById(R.id.rip_view_empty_tip);
        loginTipView = view.findViewById(R.id.rip_view_tip_to_login);

        // The list container is also the loading layout, and the handler sets its status to
        // Success whenever a result arrives.
        loadingLayout = (LoadingLayout) listView;
        swipeLayout = (SwipeToLoadLayout) listView
                .findViewById(R.id.swipeToLoadLayout);
        // This fragment receives both gestures, and each one sets loadMode before it starts a
        // load.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
        swipeLayout.setBackground(
                new ColorDrawable(getResources().getColor(
                        ThemeManager.resolveNightResource(getActivity(),
                                R.color.bg_default))));

        recyclerView = (RecyclerView) listView
                .findViewById(R.id.swipe_target);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // The divider color is resolved through the night-mode theme, the same way onThemeChanged
        // resolves it later.
        itemDecoration = new DividerItemDecoration(getContext(),
                LinearLayoutManager.HORIZONTAL,
                getResources().getDimensionPixelSize(
                        R.dimen.detail_summary_line_space),
                ContextCompat.getColor(getContext(),
                        ThemeManager.resolveNightResource(getActivity(),
                                R.color.list_background)));
        recyclerView.addItemDecoration(itemDecoration);

        toolbar.setTitle(R.string.offline_content);
        toolbar.setTitleTextColor(
                ContextCompat.getColor(RippleApplication.mContext,
                        ThemeManager.resolveNightResource(getActivity(),
                                R.color.text_title)));
        view.findViewById(R.id.toolbar_deco)
                .setBackground(
                        new ColorDrawable(getResources().getColor(
                                ThemeManager.resolveNightResource(
                                        getActivity(), R.color.divider))));

        // 空列表提示
        emptyTitle = (CustomFontTextView) emptyTipView
                .findViewById(R.id.title);
        emptyTitle.setText(R.string.empty_title);
        emptySubTitle = (CustomFontTextView) emptyTipView
                .findViewById(R.id.sub_title);
        emptySubTitle.setText(R.string.empty_sub_title);

        // 未登录，点击注册逻辑
        loginTitle = (CustomFontTextView) loginTipView.findViewById(R.id.title);
        loginTitle.setText(R.string.empty_title_to_login_offline);

        // The register button opens LoginActivity; after returning, visibility is checked again
        // only if a reload has been requested.
        loginTipView.findViewById(R.id.register)
                .setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getContext(),
                                LoginActivity.class);
                        startActivity(intent);
                    }
                });

        // Only one of the three views is ever visible: the login tip without saved state, the
        // empty tip when there are no rows, and the list otherwise. This new view already shows
        // the current state, so a reload asked for before it existed is dropped and onResume does
        // not load the first page a second time.
        needReload = false;
        // Counting rows first means an empty table shows the empty tip without queuing a query.
        offlineCount = DataSupport.count(Offline.class);
        if (PrefsState.hasSavedState())
        {
            if (offlineCount > 0)
            {
                // The load uses the current static loadMode, which onDestroy resets to 0, so a
                // fresh visit normally gets a first-page load.
                listView.setVisibility(View.VISIBLE);
                emptyTipView.setVisibility(View.GONE);
                loginTipView.setVisibility(View.GONE);

                /* 数据加载 */
                loadOfflineData();
            }
            else
            {
                emptyTipView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                loginTipView.setVisibility(View.GONE);
            }
        }
        else
        {
            loginTipView.setVisibility(View.VISIBLE);
            emptyTipView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        updateToolbarBackground();
    }

    /**
     * Paints the toolbar with the theme's default background, and does nothing while the fragment
     * is detached or the toolbar is null.
     */
    private void updateToolbarBackground()
    {
        // getResources and getActivity need an attached fragment. toolbar may also not exist yet.
        if (isAdded() && toolbar != null)
        {
            toolbar.setBackground(
                    new ColorDrawable(getResources().getColor(
                            ThemeManager.resolveNightResource(getActivity(),
                                    R.color.bg_default))));
        }
    }

    // 刷新和加载更多
    private static int loadMode = 0; // 默认0，刷新时1，加载更多为2
    /**
     * Public so other code can set it. onResume then applies the changes held in
     * RippleApplication.sMap to the adapter's items and clears the flag.
     */
    public static boolean collectionChanged = false;
    /**
     * Start position of the next load-more page. It is reset on a first-page load and in
     * onDestroy.
     */
    private static int offset = 0;
    private CustomFontTextView loginTitle;
    private CustomFontTextView emptyTitle;
    private CustomFontTextView emptySubTitle;
    /**
     * Holds every row loaded since the last first-page load. A refresh uses its first entry as the
     * newest add_time already shown.
     */
    private static List<Offline> offlineList = new ArrayList<>();

    // 加载更多
    @Override
    public void onLoadMore()
    {
        // Mode 2 makes LoadDataTask page from offset and makes the handler append the result.
        loadMode = 2;
        loadOfflineData();
    }

    // 刷新
    @Override
    public void onRefresh()
    {
        // Cancels whatever HomeActivity's network controller is waiting for before the local
        // reload starts.
        loadMode = 1;
        HomeActivity.networkController.cancelWaiting();
        loadOfflineData();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the refresh and load-more indicators when the fragment pauses; a result still
        // queued is delivered to the handler later.
        if (swipeLayout != null)
        {
            if (swipeLayout.isRefreshing())
            {
                swipeLayout.setRefreshing(false);
            }
            if (swipeLayout.isLoadingMore())
            {
                swipeLayout.setLoadingMore(false);
            }
        }
    }

    /**
     * Runs the query on the application's fixed thread pool. The result comes back only through
     * the static handler's message.
     */
    private static void loadOfflineData()
    {
        RippleApplication.fixedThreadPool.execute(new LoadDataTask());
    }

    /**
     * Mode 0 loads the first page, mode 1 loads rows newer than those held, and mode 2 loads the
     * next page. Each run then regroups only this run's rows.
     */
    static class LoadDataTask implements Runnable
    {
        @Override
        public void run()
        {
            if (loadMode == 1) // 下拉刷新
            {
                // A refresh fetches only rows newer than the first row held and puts them at the
                // front. For example, if the first row has add_time 500, rows with 600 and 550
                // come back in that order and are prepended.
                if (offlineList.size() > 0)
                {
                    queryResult = DataSupport.where("add_time > ?",
                            String.valueOf(offlineList.get(0).getAdd_time()))
                            .offset(0).limit(20).order("add_time desc")
                            .find(Offline.class);
                    offlineList.addAll(0, queryResult);
                }
                else
                {
                    // With nothing loaded yet, a refresh becomes a first-page load. Mode 0 makes
                    // the handler replace items instead of prepending to them.
                    loadMode = 0;
                    queryResult = DataSupport.where("1=1").offset(0).limit(20)
                            .order("add_time desc").find(Offline.class);
                    offlineList.addAll(queryResult);
                }
            }
            else if (loadMode == 2) // 加载更多
            {
                int queryOffset;
                // With no items to extend, paging restarts at 0 and the mode drops to 0, so the
                // handler sets up a new adapter.
                if (items != null && items.size() > 0)
                {
                    queryOffset = offset;
                }
                else
                {
                    loadMode = 0;
                    queryOffset = 0;
                }
                // The condition 1=1 matches every row, so only offset, limit and order shape the
                // page.
                queryResult = DataSupport.where("1=1").offset(queryOffset).limit(20)
                        .order("add_time desc").find(Offline.class);
                offlineList.addAll(queryResult);
            }
            else
            {
                // A first-page load replaces the list, so paging starts again from it.
                offlineList.clear();
                offset = 0;
                queryResult = DataSupport.where("1=1").offset(0).limit(20)
                        .order("add_time desc").find(Offline.class);
                offlineList.addAll(queryResult);
            }
            // This is a running total of rows fetched since the first page. For example, pages of
            // 20, 20 and 7 leave offset at 47. Refresh rows are added to it too.
            offset += queryResult.size();

            Message message = Message.obtain();

            // Code 100 selects the handler's load case. arg2 carries the mode after any fallback
            // above, and the handler in this class does not read arg1.
            message.what = 100;
            message.arg1 = 2;
            message.arg2 = loadMode;
            String appName = "";
            String column = "";
            // Rebuilt on each run, so it holds only this page's groups and never the whole list.
            loadedData = new JSONArray();
            JSONObject sourceJson = new JSONObject();
            JSONArray articleJsonArray = new JSONArray();
            // Only adjacent rows with the same app name and column merge. For example, rows from
            // apps A, A, B, A give three groups: A with two articles, B with one and A with one.
            for (int i = 0; i < queryResult.size(); i++)
            {
                Offline offline = queryResult.get(i);
                if (appName.equals(offline.getAppName())
                        && column.equals(offline.getColumn()))
                {
                    JSONObject articleJson = new JSONObject();
                    articleJson.put("aid", offline.getAid());
                    articleJson.put("title", offline.getTitle());
                    articleJson.put("summary", offline.getSummary());
                    articleJson.put("add_time", offline.getAdd_time());
                    articleJson.put("collection_num",
                            offline.getCollection_num());
                    articleJson.put("is_collection", offline.getIs_collection());
                    articleJson.put("template_style",
                            offline.getTemplate_style());
                    JSONObject article_img = new JSONObject();
                    article_img.put("url", offline.getImgUrl());
                    articleJson.put("article_img", article_img);
                    articleJsonArray.add(articleJson);
                    // The last row closes its group here, since no later row will trigger the
                    // close.
                    if (i == queryResult.size() - 1)
                    {
                        sourceJson.put("list", articleJsonArray);
                        loadedData.add(sourceJson);
                    }
                }
                else
                {
                    appName = offline.getAppName();
                    column = offline.getColumn();
                    // When i is above 0, the group built from earlier rows is complete, so it is
                    // added before a new one starts.
                    if (i != 0)
                    {
                        sourceJson.put("list", articleJsonArray);
                        loadedData.add(sourceJson);
                    }
                    sourceJson = new JSONObject();
                    JSONObject descJson = new JSONObject();
                    descJson.put("appid", offline.getAppID());
                    descJson.put("name", offline.getAppName());
                    descJson.put("column", offline.getColumn());
                    descJson.put("icon", offline.getIcon());
                    // The header always gets an empty update_time, because the offline row
                    // supplies none.
                    descJson.put("update_time", "");
                    sourceJson.put("desc", descJson);
                    articleJsonArray = new JSONArray();
                    JSONObject articleJson = new JSONObject();
                    articleJson.put("aid", offline.getAid());
                    articleJson.put("title", offline.getTitle());
                    articleJson.put("summary", offline.getSummary());
                    articleJson.put("add_time", offline.getAdd_time());
                    articleJson.put("collection_num",
                            offline.getCollection_num());
                    articleJson.put("is_collection", offline.getIs_collection());
                    articleJson.put("template_style",
                            offline.getTemplate_style());
                    JSONObject article_img = new JSONObject();
                    article_img.put("url", offline.getImgUrl());
                    articleJson.put("article_img", article_img);
                    articleJsonArray.add(articleJson);
                    // 最后一条开启新分组时也要加入结果
                    if (i == queryResult.size() - 1)
                    {
                        sourceJson.put("list", articleJsonArray);
                        loadedData.add(sourceJson);
                    }
                }
            }
            // Sent only after loadedData is complete. The handler reads loadedData and items from
            // the static fields, not from the message.
            handler.sendMessage(message);
        }
    }

    @Override
    public void onThemeChanged()
    {
        // Only acts while attached and logged in. Removing the old decoration first keeps two
        // dividers from being drawn.
        if (isAdded() && PrefsState.hasSavedState())
        {
            recyclerView.removeItemDecoration(itemDecoration);
            itemDecoration = new DividerItemDecoration(getContext(),
                    LinearLayoutManager.HORIZONTAL,
                    getResources().getDimensionPixelSize(
                            R.dimen.detail_summary_line_space),
                    ContextCompat.getColor(getContext(),
                            ThemeManager.resolveNightResource(getActivity(),
                                    R.color.list_background)));
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering here matches the registration in onViewCreated, so ThemeManager stops
        // calling into views that are gone.
        ThemeManager.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Clearing items and the static paging state makes the next visit start from the first
        // page.
        items = null;
        // With the mode at 0 and the offset at 0, the next visit's first load replaces the list
        // from the top.
        loadMode = 0;
        offset = 0;
        offlineList.clear();
        if (loadingLayout != null)
        {
            loadingLayout.setStatus(LoadingLayout.Success);
        }
        // Because the handler is static, this drops every pending message on it, not only those
        // from this instance.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Static handler shared by all instances. For every message it resets the loading status and
     * both swipe indicators before the switch.
     */
    public static Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            loadingLayout.setStatus(LoadingLayout.Success);
            swipeLayout.setRefreshing(false);
            swipeLayout.setLoadingMore(false);
            super.handleMessage(msg);
            switch (msg.what)
            {
            // loadArticle
            case 100:
                // A page with no groups leaves items and the adapter unchanged.
                if (loadedData != null && loadedData.size() > 0)
                {

                    // Mode 0 binds a new adapter to loadedData, which replaces whatever the list
                    // showed before.
                    if (msg.arg2 == 0)
                    { // 加载内容
                        items = loadedData;
                        adapter = new FeedAdapter2(context, items);
                        recyclerView.setAdapter(adapter);
                    }
                    else if (msg.arg2 == 1)
                    { // 下拉刷新
                        // Refreshed rows are the newest, so their groups go in front and the whole
                        // list is redrawn.
                        items.addAll(0, loadedData);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    { // 加载更多
                        items.addAll(loadedData);
                        // Only the new tail is announced. For example, 3 existing groups plus 2
                        // loaded gives size 5, so the range starts at 3 with a count of 2.
                        adapter.notifyItemRangeInserted(items.size() - loadedData.size(),
                                loadedData.size());
                    }
                }
                else if (items != null && items.size() == 0)
                {
                }
                break;
            default:
                break;
            }
        };
    };

    /**
     * Static so that setNeedReload works without an instance. onViewCreated clears it because a
     * new view already reflects the current state.
     */
    private static boolean needReload = false;

    @Override
    public void onResume()
    {
        super.onResume();

        // needReload is static, so another screen can set it before this fragment resumes. The
        // rows are then counted again and the visibility is evaluated once more.
        if (needReload)
        {
            needReload = false;
            offlineCount = DataSupport.count(Offline.class);
            if (PrefsState.hasSavedState())
            {
                if (offlineCount > 0)
                {
                    listView.setVisibility(View.VISIBLE);
                    emptyTipView.setVisibility(View.GONE);
                    loginTipView.setVisibility(View.GONE);

                    // Mode 0 makes the reload replace the list from the first page, whatever mode
                    // was left from earlier gestures.
                    loadMode = 0;
                    loadOfflineData();
                }
                else
                {
                    emptyTipView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    loginTipView.setVisibility(View.GONE);
                }
            }
            else
            {
                loginTipView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                emptyTipView.setVisibility(View.GONE);
            }
        }

        if (collectionChanged)
        {
            collectionChanged = false;
            if (RippleApplication.sMap != null && adapter != null)
            {
                // For each group, every article whose aid is a key in sMap is updated. The value
                // normal adds one to collection_num and sets is_collection to normal, and any
                // other value subtracts one and sets cancel. For example, a count of 4 with the
                // value normal becomes 5.
                for (int index = 0; index < adapter.getItems()
                        .size(); index++)
                {
                    JSONObject item = adapter.getItems().getJSONObject(index);
                    if (item != null)
                    {
                        JSONArray list = item.getJSONArray("list");
                        for (int listIndex = 0; listIndex < list.size(); listIndex++)
                        {
                            JSONObject articleItem = list.getJSONObject(listIndex);
                            for (int keyIndex = 0; keyIndex < RippleApplication.sMap
                                    .size(); keyIndex++)
                            {
                                String key = RippleApplication.sMap
                                        .keyAt(keyIndex);
                                if (articleItem != null && articleItem
                                        .getString("aid").equals(key))
                                {
                                    if ("normal".equals(
                                            RippleApplication.sMap.valueAt(
                                                    keyIndex)))
                                    {
                                        articleItem.put("collection_num",
                                                articleItem.getIntValue(
                                                        "collection_num")
                                                        + 1);
                                        articleItem.put("is_collection",
                                                "normal");
                                    }
                                    else
                                    {
                                        articleItem.put("collection_num",
                                                articleItem.getIntValue(
                                                        "collection_num")
                                                        - 1);
                                        articleItem.put("is_collection",
                                                "cancel");
                                    }
                                    // Stops at the first key that matches this article, so each
                                    // article changes at most once per resume.
                                    break;
                                }
                            }
                        }
                        // Each group is redrawn at its index, whether or not one of its articles
                        // changed.
                        adapter.notifyItemChanged(index);
                    }
                }
                // Clearing the map keeps the same change from being applied again on the next
                // resume.
                RippleApplication.sMap.clear();
            }
        }
    }

    /**
     * Lets other code ask for a row recount and reload the next time this fragment resumes.
     */
    public static void setNeedReload(boolean needReload)
    {
        OfflineListFragment.needReload = needReload;
    }
}
