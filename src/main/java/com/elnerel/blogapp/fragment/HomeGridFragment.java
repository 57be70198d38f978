/*
 * Shows the followed items in a two-column grid, fetched from SquareApi with the device id and, if
 * one is saved, the token. Views, data and handler are static, so the static loadGrid,
 * GridLoadTask and handler reach them without a fragment instance. newInstance registers the
 * fragment in RippleApplication.fragments under "homegrid". loadGrid runs GridLoadTask on the
 * shared pool; the task stores the "addList" array in addedItems and posts to handler, which
 * copies it into gridItems and binds the adapter. loadMode 0 means first load and 1 means refresh;
 * onDestroy and resetState reset this shared state.
 */
package com.elnerel.blogapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.adapter.FollowAppAdapter;
import com.elnerel.blogapp.api.SquareApi;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.util.NetworkUtil;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarView;
import com.elnerel.blogapp.view.LoadingLayout;
import com.elnerel.blogapp.view.ThemeManager;
import com.umeng.analytics.MobclickAgent;

public class HomeGridFragment extends Fragment
    implements OnRefreshListener, ThemeManager.ThemeListener {
  /**
   * These static view references point at the views from the latest onViewCreated.
   */
  private static SwipeToLoadLayout swipeLayout;
  private static RecyclerView recyclerView;
  private static FollowAppAdapter adapter;
  private static LoadingLayout loadingLayout;
  private static SnackbarView tipBar;
  private static View rootView;
  private View contentView;
  /**
   * gridItems backs the adapter. addedItems holds the latest server result until handler copies
   * it.
   */
  private static JSONArray gridItems;
  private static JSONArray addedItems;
  private FrameLayout themeLayout;

  /**
   * 0 for a first load, 1 for a refresh. GridLoadTask reads it when it finishes, not when it
   * starts.
   */
  private static int loadMode = 0;

  /**
   * Set from outside to reload in onResume. The handler clears it after any successful response.
   */
  private static boolean refreshOnResume = false;

  public static HomeGridFragment newInstance() {
    HomeGridFragment homeGridFragment = new HomeGridFragment();
    homeGridFragment.setArguments(new Bundle());
    RippleApplication.fragments.put("homegrid", homeGridFragment);
    return homeGridFragment;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    rootView =  inflater.inflate(R.layout.fragment_home_grid, container, false);
    return rootView;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Removed again in onDestroyView.
    ThemeManager.addListener(this);
    contentView = view;
    initViews(view);
    applyTheme();
    // retrieve grid items in parallel
    loadGrid();

  }

  private void initViews(View view) {
    swipeLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);
    recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
    loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
    swipeLayout.setOnRefreshListener(this);
    themeLayout = (FrameLayout) view.findViewById(R.id.theme_mode_night);
  }

  private void applyTheme() {
    themeLayout.setBackgroundColor(getResources().getColor(
            ThemeManager.resolveNightResource(getActivity(), R.color.bg_default)));
  }

  @Override public void onRefresh() {
    loadMode = 1;
    loadGrid();
  }

  /**
   * Offline, the refresh stops and a red snackbar offers a retry. The loading state is cleared
   * only while gridItems is null, and in that case the retry shows it again.
   */
  private static void loadGrid() {
    if (NetworkUtil.isNetworkConnected(RippleApplication.mContext)) {
      if (tipBar != null) tipBar.hide();
      RippleApplication.fixedThreadPool.execute(new GridLoadTask());
    } else {
      if (gridItems == null) {
        loadingLayout.setStatus(LoadingLayout.Success);
      }
      swipeLayout.setRefreshing(false);

      if (tipBar != null) {
        tipBar.setMessage(R.string.network_connection_error);
        tipBar.show();
      } else {
        tipBar = new SnackbarView(RippleApplication.mContext, rootView);
        tipBar.setMessage(R.string.network_connection_error);
        tipBar.setBackgroundColor(R.color.warning_red);
        tipBar.setActionListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            if (gridItems == null) {
              loadingLayout.setStatus(LoadingLayout.Loading);
            }
            loadGrid();
          }
        });
        tipBar.show();
      }
    }
  }

  @Override public void onThemeChanged() {
    applyTheme();
  }

  @Override public void onDestroyView() {
    ThemeManager.removeListener(this);
    super.onDestroyView();
  }

  @Override public void onDestroy() {
    // Drops the static data and adapter so a later instance starts with a first load. It also
    // removes queued handler messages so a late result does not reach this fragment's views.
    loadMode = 0;
    addedItems = null;
    gridItems = null;
    adapter = null;
    tipBar = null;
    if (loadingLayout != null) {
      loadingLayout.setStatus(LoadingLayout.Success);
    }
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override public void onResume() {
    super.onResume();
    if (refreshOnResume) {
      loadMode = 1;
      loadGrid();
    }
    MobclickAgent.onPageStart("订阅列表");
  }

  @Override public void onPause() {
    super.onPause();
    // Stops a refresh indicator that is still spinning and leaves edit mode before the page is
    // hidden.
    if (swipeLayout.isRefreshing()) {
      swipeLayout.setRefreshing(false);
    }

    exitEditMode();
    MobclickAgent.onPageEnd("订阅列表");
  }

  public void exitEditMode() {
    if (adapter != null && adapter.isEditMode()) {
      adapter.setEditMode(false);
    }
  }

  public boolean isEditMode() {
    if (adapter != null) {
      return adapter.isEditMode();
    }
    return false;
  }

  public static void setRefreshOnResume(boolean isRefresh) {
    refreshOnResume = isRefresh;
  }

  /**
   * Static, so it holds no fragment reference. It reads loadMode only after the request returns.
   */
  static class GridLoadTask implements Runnable {
    @Override public void run() {
      ArrayMap<String, String> params = new ArrayMap<>();
      String deviceId = DeviceInfo.getDeviceId(HomeActivity.instance);
      params.put("deviceid", deviceId);
      String token = PrefsUtil.getString(AccountHelper.tokenKey, null);
      if (token != null) params.put("token", PrefsUtil.getString(AccountHelper.tokenKey, ""));
      ArrayMap<String, Object> result = SquareApi.getSquare(params);
      // The result must carry an Integer under "code".
      int code = (Integer) result.get("code");
      Message message = Message.obtain();

      if (code == 200) {
        message.what = 100;
        message.arg1 = 2;
        message.arg2 = loadMode;
        addedItems = (JSONArray) result.get("addList");
      } else {
        message.what = 100;
        message.arg1 = 1;
        message.arg2 = code;
      }
      handler.sendMessage(message);
    }
  }

  /**
   * The same reset as onDestroy, without touching the loading layout or the handler queue.
   */
  public void resetState() {
    loadMode = 0;
    addedItems = null;
    gridItems = null;
    adapter = null;
    tipBar = null;
  }

  /**
   * On failure, only codes 400, 500, 1002 and 1003 show a snackbar; other codes just stop the
   * spinners.
   */
  public static Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      loadingLayout.setStatus(LoadingLayout.Success);
      switch (msg.what) {
        case 100:
          swipeLayout.setRefreshing(false);
          if (msg.arg1 == 1) {
            if (msg.arg2 == 400
                || msg.arg2 == 1003
                || msg.arg2 == 500
                || msg.arg2 == 1002) {
              if (tipBar != null) {
                tipBar.setMessage(R.string.server_error);
                tipBar.show();
              } else {
                tipBar = new SnackbarView(RippleApplication.mContext, rootView);
                tipBar.setMessage(R.string.server_error);
                tipBar.setBackgroundColor(R.color.warning_red);
                tipBar.setActionListener(new View.OnClickListener() {
                  @Override public void onClick(View v) {
                    if (gridItems == null) {
                      loadingLayout.setStatus(LoadingLayout.Loading);
                    }
                    loadGrid();
                  }
                });
                tipBar.show();
              }
            }
          } else {
            if (addedItems != null && addedItems.size() > 0) {
              // Mode 0 always builds a new adapter. Mode 1 reuses an existing one and only
              // notifies it.
              if (msg.arg2 == 0) {
                // An existing gridItems is refilled in place so an adapter already holding it sees
                // the new contents.
                // When two loads answer before the first is handled, it may be addedItems itself.
                if (gridItems != null && gridItems != addedItems) {
                  gridItems.clear();
                  gridItems.addAll(addedItems);
                } else {
                  gridItems = addedItems;
                }

                if (adapter != null) {
                  adapter = null;
                }
                adapter = new FollowAppAdapter(HomeActivity.instance, gridItems);
                recyclerView.setAdapter(adapter);
              } else if (msg.arg2 == 1) {
                if (gridItems != null && gridItems != addedItems) {
                  gridItems.clear();
                  gridItems.addAll(addedItems);
                } else {
                  gridItems = addedItems;
                }

                if (adapter == null) {
                  adapter = new FollowAppAdapter(HomeActivity.instance, addedItems);
                  recyclerView.setAdapter(adapter);
                } else {
                  adapter.notifyDataSetChanged();
                }
              }

            } else {
              // An empty first answer still installs an adapter over an empty array, so gridItems
              // is non-null afterwards.
              if (gridItems == null) {
                gridItems = new JSONArray();
                if (adapter != null) {
                  adapter = null;
                }
                adapter = new FollowAppAdapter(HomeActivity.instance, gridItems);
                recyclerView.setAdapter(adapter);
              } else {
                if (refreshOnResume) {
                  adapter.notifyDataSetChanged();
                  gridItems.clear();
                }
              }
            }
            // Any successful answer clears the resume flag, so each request from onResume reloads
            // once.
            setRefreshOnResume(false);
          }
          break;
      }
    }
  };

}
