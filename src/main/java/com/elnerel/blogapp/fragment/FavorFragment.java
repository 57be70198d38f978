/*
 * Lists the signed-in user's collected articles by paging local CollectionId rows from the LitePal
 * database, ten at a time, and fetching each page's details from the server. loadFavors picks rows
 * by loadMode and joins their aids, requestFavors hands FavorLoadTask to the shared pool, and the
 * task posts to handler, which merges the page into the static favors array behind the adapter.
 * onRefresh and onLoadMore set loadMode before calling loadFavors, because the task reads
 * loadMode, aids and currentPage later on its own thread. onResume also replays collect and
 * uncollect toggles recorded in RippleApplication.sMap onto rows already shown.
 */
package com.elnerel.blogapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.FavorActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.adapter.DividerItemDecoration;
import com.elnerel.blogapp.adapter.FeedAdapter;
import com.elnerel.blogapp.api.CollectionApi;
import com.elnerel.blogapp.config.PrefsState;
import com.elnerel.blogapp.framework.BaseFragment;
import com.elnerel.blogapp.model.CollectionId;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.NetworkUtil;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarView;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.LoadingLayout;
import com.elnerel.blogapp.view.ThemeManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

public class FavorFragment extends BaseFragment
    implements View.OnClickListener, OnLoadMoreListener, OnRefreshListener {

  private View rootView;
  private CustomFontTextView titleText;
  private RelativeLayout searchBar;
  private View toolbarDeco;
  private View favBar;

  private LinearLayout noDataLayout;
  private LoadingLayout loadingLayout;
  private SwipeToLoadLayout swipeLayout;
  private RecyclerView recyclerView;

  /**
   * Static, so it outlives the view. While true, onViewCreated skips loading and onResume loads
   * instead; a successful fetch sets it back to false.
   */
  private static boolean needReload = false;
  private FrameLayout loginTip;
  /**
   * Static, like favors, so both survive a new view. onResume edits adapter rows in place, while a
   * fresh first page replaces the adapter.
   */
  private static FeedAdapter adapter;
  /**
   * Written by FavorLoadTask on the pool thread and read by handler once the message arrives.
   */
  private static JSONArray newFavors;
  /**
   * currentPage is the last page read from the database, pageResult is the latest query result,
   * and allItems holds every row loaded so far, newest first. The two ends of allItems set the
   * bounds for the refresh and load-more queries.
   */
  List<CollectionId> currentPage;
  List<CollectionId> pageResult;
  List<CollectionId> allItems;

  /**
   * The aids of currentPage joined with commas, for example "a1,a2,a3", sent with the request. It
   * is set to null after a successful fetch.
   */
  private String aids;

  private final int MODE_INIT = 0;
  private final int MODE_REFRESH = 1;
  private final int MODE_LOAD_MORE = 2;
  /**
   * Read by FavorLoadTask when it builds the message, so the handler knows whether to replace,
   * prepend or append.
   */
  private int loadMode = MODE_INIT;

  private static Context context;
  private SnackbarView tipBar;

  /**
   * Every article shown, newest first. It stays null until a first page arrives, and several
   * branches treat null as "nothing shown yet".
   */
  public static JSONArray favors;
  /**
   * Set from outside. onResume checks and clears it before applying RippleApplication.sMap.
   */
  public static boolean collectionChanged = false;

  public static FavorFragment newInstance() {
    return new FavorFragment();
  }

  @Override
  public boolean isHomeTab() {
    return false;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    rootView = layoutInflater.inflate(R.layout.fragment_favor, viewGroup, false);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    context = getContext();

    // The inherited toolbar drops its insets and navigation icon and shows the favorites bar
    // instead.
    toolbar.setContentInsetsAbsolute(0, 0);
    favBar =
        LayoutInflater.from(getContext()).inflate(R.layout.rip_fav_bar, null);
    toolbar.addView(favBar);
    toolbar.setNavigationIcon(null);

    loginTip = (FrameLayout) view.findViewById(R.id.tip_to_login);
    CustomFontTextView registerView = (CustomFontTextView) view.findViewById(R.id.register);
    noDataLayout = (LinearLayout) view.findViewById(R.id.no_data);
    ImageView backLayout = (ImageView) view.findViewById(R.id.back);

    backLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getActivity().finish();
      }
    });

    loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
    swipeLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);
    recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);

    swipeLayout.setOnRefreshListener(this);
    swipeLayout.setOnLoadMoreListener(this);

    LinearLayoutManager llManager = new LinearLayoutManager(getContext());
    llManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(llManager);
    recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.HORIZONTAL,
        getResources().getDimensionPixelSize(R.dimen.detail_summary_line_space),
        ContextCompat.getColor(getContext(), ThemeManager.resolveNightResource(getActivity(), R.color.list_background))));
    recyclerView.setBackgroundColor(ContextCompat.getColor(context,
        ThemeManager.resolveNightResource(context, R.color.bg_default)));

    // With a saved login, loading happens here unless needReload is set; in that case onResume,
    // which runs after this, does the load. Without a saved login only the login tip shows and
    // nothing loads.
    if (PrefsState.hasSavedState()) {
      if (!needReload) {
        loadFavors();
      }
    } else {
      loginTip.setVisibility(View.VISIBLE);
      registerView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Intent loginIntent = new Intent(getContext(), LoginActivity.class);
          startActivity(loginIntent);
        }
      });
    }

    titleText = (CustomFontTextView) view.findViewById(R.id.mafav);
    toolbarDeco = view.findViewById(R.id.toolbar_deco);
    searchBar = (RelativeLayout) view.findViewById(R.id.search_bar);
    applyTheme();
  }

  private void applyTheme() {
    titleText.setTextColor(ContextCompat.getColor(context,
        ThemeManager.resolveNightResource(getActivity(), R.color.text_title)));
    toolbarDeco.setBackgroundColor(
        getResources().getColor(
            ThemeManager.resolveNightResource(getActivity(), R.color.divider)));
    searchBar.setBackgroundColor(
        getResources().getColor(
            ThemeManager.resolveNightResource(getActivity(), R.color.bg_default)));
  }

  @Override
  public void onResume() {
    super.onResume();
    MobclickAgent.onPageStart("收藏列表");
    if (PrefsState.hasSavedState() && needReload) {
      loginTip.setVisibility(View.GONE);
      loadFavors();
    }

    // For each shown row, the first sMap key equal to its aid decides the change. "normal" adds
    // one to collection_num and marks the row collected; any other value subtracts one and marks
    // it "cancel". Clearing sMap afterwards keeps a toggle from being applied twice.
    if(collectionChanged) {
      collectionChanged = false;
      if(RippleApplication.sMap != null && adapter != null) {
        for (int i = 0; i < adapter.getData().size(); i ++) {
          JSONObject detail = adapter.getData().getJSONObject(i);
          if(detail == null) {
            continue;
          }

          for (int k = 0; k < RippleApplication.sMap.size(); k++) {
            String key = RippleApplication.sMap.keyAt(k);
            if(detail != null && detail.getString("aid").equals(key)) {
              if("normal".equals(RippleApplication.sMap.valueAt(k))) {
                detail.put("collection_num", detail.getIntValue("collection_num") + 1);
                detail.put("is_collection", "normal");
              } else {
                detail.put("collection_num", detail.getIntValue("collection_num") - 1);
                detail.put("is_collection", "cancel");
              }
              break;
            }
          }
          // Called for every row, whether or not a key matched.
          adapter.notifyItemChanged(i);
        }

        RippleApplication.sMap.clear();
      }
    }
  }

  /**
   * Picks the next page of local rows, ordered by id descending and at most 10 per query.
   * MODE_INIT takes the newest 10. MODE_REFRESH takes rows with an id above allItems' first row.
   * MODE_LOAD_MORE takes rows with an id below allItems' last row, so with ids 30..21 loaded
   * it queries id < 21.
   */
  private void loadFavors() {
    // Lets the join put no comma before the first aid.
    boolean first = true;
    if (loadMode == MODE_INIT) {
      pageResult = DataSupport.limit(10).order("id desc").
          find(CollectionId.class);
    } else if (loadMode == MODE_REFRESH) {
      // Refresh and load more query only after a first page exists, taking the bound from the
      // newest or oldest row of allItems.
      if(currentPage != null && currentPage.size() > 0) {
        String id = String.valueOf(allItems.get(0).getId());
        pageResult = DataSupport.limit(10).where("id > ?", id)
            .order("id desc").
                find(CollectionId.class);
      }
    } else if (loadMode == MODE_LOAD_MORE) {
      if(currentPage != null && currentPage.size() > 0) {
        String id = String.valueOf(allItems.get(allItems.size() - 1).getId());
        pageResult = DataSupport.where("id < ?", id).order("id desc").limit(10)
            .find(CollectionId.class);
      }
    }

    if (pageResult != null && pageResult.size() > 0) {
      if (loadMode == MODE_INIT) {
        currentPage = pageResult;
        // After MODE_INIT, allItems is the same list object as pageResult, and later pages are
        // added to that object: refreshed (newer) rows in front, older rows at the end.
        allItems = pageResult;
      } else {
        // Refreshed rows go to index 0 and older ones to the end. With allItems holding ids
        // 30..21, a refresh returning 32 and 31 gives 32..21.
        allItems.addAll(loadMode == MODE_REFRESH ? 0 : allItems.size(), pageResult);
        currentPage = pageResult;
      }

      // Joins the page's aids in order, so aids a, b, c become "a,b,c". FavorLoadTask later pairs
      // returned items with currentPage by this same index.
      String aid = "";
      Iterator iterator = currentPage.iterator();
      while(iterator.hasNext()) {
        CollectionId item = (CollectionId) iterator.next();
        if (first) {
          first = false;
          aid = item.getAid();
        } else {
          aid = aid + "," + item.getAid();
        }
      }

      aids = aid;
      requestFavors();
    } else {
      // Nothing new: with rows already listed the spinners just stop; with none at all the empty
      // layout shows.
      if(allItems != null && allItems.size() > 0) {
        pageResult = null;
      } else {
        noDataLayout.setVisibility(View.VISIBLE);
      }

      swipeLayout.setRefreshing(false);
      swipeLayout.setLoadingMore(false);
      loadingLayout.setStatus(LoadingLayout.Success);
    }
  }

  @Override public void onClick(View view) {
  }

  @Override public void onLoadMore() {
    loadMode = MODE_LOAD_MORE;
    loadFavors();
  }

  @Override public void onRefresh() {
    loadMode = MODE_REFRESH;
    loadFavors();
  }

  /**
   * Online, the fetch runs on the shared pool. Offline, refreshing and loading more stop and a red
   * snackbar offers a retry that calls loadFavors with the current loadMode. tipBar is created
   * once and reused afterwards.
   */
  private void requestFavors() {
    if (NetworkUtil.isNetworkConnected(context)) {
      if (tipBar != null) tipBar.hide();

      // The task reads aids, loadMode and currentPage on the pool thread after this method
      // returns.
      RippleApplication.fixedThreadPool.execute(new FavorLoadTask());
    } else {
      // The loading state is cleared here only while favors is null.
      if (favors == null) {
        loadingLayout.setStatus(LoadingLayout.Success);
      }
      // The page not fetched leaves allItems again, so a retry or the next pull asks for it anew.
      // A first page is fetched anew by the retry anyway.
      if (allItems != currentPage) allItems.removeAll(currentPage);

      swipeLayout.setRefreshing(false);
      swipeLayout.setLoadingMore(false);

      // A snackbar from an earlier failure is reused with the new message.
      if (tipBar != null) {
        tipBar.setMessage(R.string.network_connection_error);
        tipBar.show();
      } else {
        tipBar = new SnackbarView(context, rootView);
        tipBar.setMessage(R.string.network_connection_error);
        tipBar.setBackgroundColor(R.color.warning_red);
        tipBar.setActionListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            if (favors == null) {
              loadingLayout.setStatus(LoadingLayout.Loading);
            }
            loadFavors();
          }
        });
        tipBar.show();
      }
    }
  }

  public static void setNeedReload(boolean need) {
    needReload = need;
  }

  @Override public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("收藏列表");
  }

  /**
   * Bound to the looper of the thread that builds the fragment. Every message has what 100.
   * Failure is arg1 1 with the error code in arg2; success is arg1 2 with the load mode in arg2.
   */
  public Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      loadingLayout.setStatus(LoadingLayout.Success);
      super.handleMessage(msg);

      switch (msg.what) {
        case 100:
          swipeLayout.setRefreshing(false);
          swipeLayout.setLoadingMore(false);
          if (msg.arg1 == 1) {
            // As when offline: the failed page leaves allItems again.
            if (allItems != currentPage) allItems.removeAll(currentPage);
            String tipText = null;
            // Codes 400, 500, 1002 and 1003 show the server error text and 1004 shows the no-data
            // text. Any other code leaves tipText null.
            if (msg.arg2 == 400
                || msg.arg2 == 1003
                || msg.arg2 == 500
                || msg.arg2 == 1002) {
              tipText = context.getResources().getString(R.string.server_error);
            }

            if (msg.arg2 == 1004) {
              tipText = context.getResources().getString(R.string.noData);
            }

            if (tipBar != null) {
              tipBar.setMessage(tipText);
              tipBar.show();
            } else {
              tipBar = new SnackbarView(context, rootView);
              tipBar.setMessage(tipText);
              tipBar.setBackgroundColor(R.color.warning_red);
              tipBar.setActionListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                  if (favors == null) {
                    loadingLayout.setStatus(LoadingLayout.Loading);
                  }
                  loadFavors();
                }
              });
              tipBar.show();
            }
          } else {
            if (newFavors != null && newFavors.size() > 0) {
              // A first page gets a new adapter over favors. A refresh prepends and rebinds the
              // whole list. Load more appends and announces only the new range: with 10 shown and
              // 10 new, items 10 to 19 are inserted.
              if (msg.arg2 == MODE_INIT) {
                favors = newFavors;
                adapter = new FeedAdapter(FavorActivity.instance, favors);
                recyclerView.setAdapter(adapter);
              } else if (msg.arg2 == MODE_REFRESH) {
                favors.addAll(0, newFavors);
                adapter.setData(favors);
                adapter.notifyDataSetChanged();
              } else {
                favors.addAll(newFavors);
                adapter.notifyItemRangeInserted(favors.size() - newFavors.size(), newFavors.size());
              }
            } else {
              // An empty first page shows the empty layout. An empty later page warns only when
              // nothing is listed.
              if (msg.arg2 == MODE_INIT) {
                noDataLayout.setVisibility(View.VISIBLE);
              } else {
                if (favors == null || favors.size() == 0) {
                  String tipText = context.getResources().getString(R.string.noData);

                  if (tipBar != null) {
                    tipBar.setMessage(tipText);
                    tipBar.show();
                  } else {
                    tipBar = new SnackbarView(context, rootView);
                    tipBar.setMessage(tipText);
                    tipBar.setBackgroundColor(R.color.warning_red);
                    tipBar.setActionListener(new View.OnClickListener() {
                      @Override public void onClick(View v) {
                        if (favors == null) {
                          loadingLayout.setStatus(LoadingLayout.Loading);
                        }
                        loadFavors();
                      }
                    });
                    tipBar.show();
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
   * Runs on the pool thread and sends the token, when one is saved, along with the current aids.
   */
  class FavorLoadTask implements Runnable {
    @Override public void run() {
      String token = PrefsUtil.getString(AccountHelper.tokenKey, null);

      ArrayMap<String, String> params = new ArrayMap<>();
      if (token != null) params.put("token", PrefsUtil.getString(AccountHelper.tokenKey, ""));
      if (aids != null) params.put("aids", aids);

      ArrayMap<String, Object> result = CollectionApi.getUserCollections(params);
      // The result must carry an Integer under "code", or the unboxing fails.
      int code = (Integer) result.get("code");

      Message message = Message.obtain();

      if (code == 200) {
        message.what = 100;
        message.arg1 = 2;
        message.arg2 = loadMode;
        // Clears needReload so onResume does not fetch again.
        setNeedReload(false);
        newFavors = (JSONArray) result.get("favList");

        // Gives the i-th returned item the save time of the i-th row of currentPage. This requires
        // the response to list items in the order of currentPage and no more of them.
        for(int i = 0; i < newFavors.size(); i ++) {
          newFavors.getJSONObject(i).put("fav_time", currentPage.get(i).getTime());
        }

        // The next loadFavors rebuilds aids before any later request.
        aids = null;
      } else {
        message.what = 100;
        message.arg1 = 1;
        message.arg2 = code;
      }

      handler.sendMessage(message);
    }
  }

}
