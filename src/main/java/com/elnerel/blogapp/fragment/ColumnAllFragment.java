/*
 * Shows a three-column grid of the entries for one category whose parameters arrive through
 * newInstance. onViewCreated sets up the views and calls loadData. When there is a connection,
 * loadData runs ColumnLoader on the shared thread pool. The loader calls the platform API with the
 * device id, an optional token and the pcid, stores the list in loadedList and posts a code-100
 * message to handler. If the fragment is still added, handleMessage runs on the handler's thread,
 * fills or updates the adapter or shows a red retry tip, then sets the loading layout to Success.
 * columns, loadingLayout, pageParams, appContext and refreshOnStart are static, so every instance
 * shares them, and the static showLoginTip and setRefreshOnStart use them.
 */
package com.elnerel.blogapp.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.ColumnAllActivity;
import com.elnerel.blogapp.adapter.AppListAdapter;
import com.elnerel.blogapp.api.PlatformApi;
import com.elnerel.blogapp.framework.BaseFragment;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.util.NetworkUtil;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarView;
import com.elnerel.blogapp.view.LoadingLayout;
import com.elnerel.blogapp.view.LoginTipWindow;
import com.elnerel.blogapp.view.ThemeManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class ColumnAllFragment extends BaseFragment {
	private View rootView;
 
	private RecyclerView recyclerView;
	private FrameLayout themeNightLayout;
	/**
	 * Static so the static showLoginTip can anchor its popup here; it holds the layout from the
	 * view created most recently.
	 */
	private static LoadingLayout loadingLayout;
	private SnackbarView tipView;
	private AppListAdapter adapter;
	/**
	 * Set only from a non-empty successful result and cleared in onDestroy; null means nothing has
	 * been shown yet, which decides whether the full loading state and the no-data tip appear.
	 */
	private static JSONArray columns;//页面的内容
	/**
	 * When true, onStart loads again; a successful non-empty load clears it.
	 */
	private static boolean refreshOnStart = false;
	/**
	 * Its pcid value is sent with every request, so newInstance must have run before any load.
	 */
	private static JSONObject pageParams;
	/**
	 * Set in onViewCreated; the loader reads the device id through it and showLoginTip builds its
	 * popup with it.
	 */
	private static Context appContext;
	/**
	 * Written by ColumnLoader on a pool thread and read by handler once the message arrives.
	 */
	private JSONArray loadedList;

	public ColumnAllFragment() {
	}

	public static ColumnAllFragment newInstance(JSONObject params) { //创建该fragment，并保存分类的信息
		ColumnAllFragment fragment = new ColumnAllFragment();
	    // Registers the new fragment under the key columnall in the application-wide fragments
	    // collection.
	    RippleApplication.fragments.put("columnall", fragment);
		// The static field is overwritten on every call, so all instances read the params of the
		// latest one.
		pageParams = params;
		return fragment;
	}

	@Override
	public boolean needsLazyLoad() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_column_all, container, false);//一般在此方法的重写中加载布局。
		return rootView;
	}
//    rootview已经代表了全部的页面了，所有的子view都可以从它中查找含有id
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) { //分类的onViewcreated
		super.onViewCreated(view, savedInstanceState);
		appContext = getContext();
		// The status bar height becomes top padding for both the list and the app bar so their
		// content starts below the status bar.
		int statusBarHeight = new SystemBarTintManager(getActivity()).getConfig().getStatusBarHeight();
		loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
		recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
		recyclerView.setPadding(0, statusBarHeight, 0, 0);
		// Three items per row.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);//可以通过布局管理器来布局view
		recyclerView.setLayoutManager(gridLayoutManager);

		AppBarLayout mAppBar = (AppBarLayout) view.findViewById(R.id.toolbar_container);//分类的toolba页面的布局
		mAppBar.setPadding(0, statusBarHeight, 0, 0);
		mAppBar.setBackground(new ColorDrawable(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));//设置背景颜色
		ImageView columnAllBack = (ImageView)view.findViewById(R.id.back_frist);
		columnAllBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the host through the static ColumnAllActivity.instance rather than
				// getActivity(), so it finishes whichever activity that field holds.
				ColumnAllActivity.instance.finish();
			}
		});
		//设置toolbar下面的线的颜色
		View toolbarDeco = view.findViewById(R.id.toolbar_deco);
		toolbarDeco.setBackground(new ColorDrawable(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider))));

		themeNightLayout = (FrameLayout) view.findViewById(R.id.theme_mode_night);
		themeNightLayout.setBackground(new ColorDrawable(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));

		// This first load runs before onStart, so when refreshOnStart is already true, onStart
		// sends a second request.
		loadData();
	}

	@Override
	public void onStart(){
		super.onStart();
		if(refreshOnStart){
			loadData();
		}
	}


	/**
	 * Static so callers without a reference to the fragment can use it; it needs appContext and
	 * loadingLayout from an earlier onViewCreated, and the popup is anchored on the loading
	 * layout.
	 */
	public static void showLoginTip(){//展示
		LoginTipWindow tipWindow = new LoginTipWindow(appContext, R.string.login_to_follow);
		tipWindow.showAt(loadingLayout);
	}
	private void loadData() {
		if (NetworkUtil.isNetworkConnected(getContext())) {//判断网络是否连接
			// The full loading state appears only while no list has been shown, so a reload keeps
			// the grid on screen, and the status check avoids setting Loading twice.
			if (columns == null && loadingLayout.getStatus() != LoadingLayout.Loading) {//columens为内容的数组
				loadingLayout.setStatus(LoadingLayout.Loading);
			}
			// A tip left from an earlier failure is hidden while the new request runs.
			if (tipView != null) {
				tipView.hide();
			}
			// 开始加载数据不要占用主线程
			RippleApplication.fixedThreadPool.execute(new ColumnLoader());
		} else {//网络没有连接上的情况下
			if (columns == null) {
				// With no list and no connection, the loading state is closed so the tip below is
				// what the user sees.
				loadingLayout.setStatus(LoadingLayout.Success);
			}
			// The tip is built once and reused; its action retries loadData and shows the loading
			// state again only if no list has arrived yet.
			if (tipView != null) {                       //每次都显示，网络没有连接上，点击之后则刷新。
				tipView.setMessage(R.string.network_connection_error);
				tipView.show();
			} else {
				tipView = new SnackbarView(getContext(), rootView);
				tipView.setMessage(R.string.network_connection_error);
				tipView.setBackgroundColor(R.color.warning_red);
				tipView.setActionListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (columns == null) {
							loadingLayout.setStatus(LoadingLayout.Loading);
						}
						loadData();
					}
				});
				tipView.show();
			}
		}
	}

	/**
	 * Created in a field initializer with the no-argument constructor, so it is bound to the
	 * looper of the thread that constructs the fragment; ColumnLoader posts to it from the pool
	 * thread, and all view changes happen here.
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
					// arg1 1 marks a failed request, and arg2 then holds the status code: 400,
					// 1003, 500 and 1002 give the server error text, 1004 gives the no-data text,
					// and any other code leaves errorText null, which is passed to setMessage as
					// is.
					if (msg.arg1 == 1) {       //异常
						String errorText = null;
						if (msg.arg2 == 400 || msg.arg2 == 1003
								|| msg.arg2 == 500 || msg.arg2 == 1002) {
							errorText = getContext().getResources().getString(R.string.server_error);
						}
						if (msg.arg2 == 1004) { //没有数据
							errorText = getContext().getResources().getString(R.string.noData);
						}

						if (tipView != null) {
							tipView.setMessage(errorText);
							tipView.show();
						} else {
							tipView = new SnackbarView(getContext(), rootView);
							tipView.setMessage(errorText);
							tipView.setBackgroundColor(R.color.warning_red);
							tipView.setActionListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (columns == null) {
										loadingLayout.setStatus(LoadingLayout.Loading);
									}
									loadData();
								}
							});
							tipView.show();
						}
					} else if (loadedList != null && loadedList.size() > 0) {
						columns = loadedList;   //得到后的内容信息
						if (adapter == null) {
							adapter = new AppListAdapter(getContext(), columns, rootView, pageParams);  //产生对应的adapter 传递的参数
							recyclerView.setAdapter(adapter);
						} else {
							adapter.setDataList(columns);
							adapter.notifyDataSetChanged();
						}
						loadingLayout.setStatus(LoadingLayout.Success);
						// Cleared only after a list was actually shown, so a failed or empty load
						// is tried again on the next onStart.
						refreshOnStart = false;
					} else if (columns == null || columns.size() == 0) {
						String errorText = getContext().getResources().getString(R.string.noData);
						if (tipView != null) {
							tipView.setMessage(errorText);
							tipView.show();
						} else {
							tipView = new SnackbarView(getContext(), rootView);
							tipView.setMessage(errorText);
							tipView.setBackgroundColor(R.color.warning_red);
							tipView.setActionListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (columns == null) {
										loadingLayout.setStatus(LoadingLayout.Loading);
									}
									loadData();
								}
							});
							tipView.show();
						}
					}

					break;
			}
			// Runs after every message handled while the fragment is added, so the loading state
			// closes on success and failure alike.
			loadingLayout.setStatus(LoadingLayout.Success);
		}
	};

	@Override
	public void onDestroy() {
		// The next view creation builds a new tip bound to its own rootView, and the next screen
		// starts without this one's list, so it shows its loading state and its no-data tip.
		tipView = null;
		columns = null;
		super.onDestroy();//这里回收的tipview
	}

	class ColumnLoader implements Runnable {

		@Override
		public void run() {
			ArrayMap<String, String> params = new ArrayMap<String, String>();
			// Built on the pool thread, so the network call stays off the main thread; the token
			// is added only for a logged-in account.
			params.put("deviceid", DeviceInfo.getDeviceId(appContext));
			if (AccountHelper.isLoggedIn()) {
				params.put("token", PrefsUtil.getString("TOKEN", ""));
			}
			params.put("pcid", pageParams.getString("pcid")); //（请求的参数）
			ArrayMap<String, Object> resultMap = PlatformApi.getPlatformList(params);//返回对应的数据，状态和列表对应的内容。
			// The result map carries the status code under code and, on success, the list under
			// appList.
			int statusCode = (Integer) resultMap.get("code");
			Message message = Message.obtain();
			if (statusCode == 200) {
				message.what = 100;
				// arg1 2 marks success; handler then reads the list from loadedList, not from the
				// message.
				message.arg1 = 2;
				loadedList = (JSONArray) resultMap.get("appList");
			} else {
				message.what = 100; // 异常
				message.arg1 = 1;
				message.arg2 = statusCode; // STATUS CODE 异常代码
			}
			handler.sendMessage(message);
		}
	}

	public static void setRefreshOnStart(boolean refreshOnStart) {
		ColumnAllFragment.refreshOnStart = refreshOnStart;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking, paired between onResume and onPause.
		MobclickAgent.onPageStart("所有项目列表");  //统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("所有项目列表");
	}
}
