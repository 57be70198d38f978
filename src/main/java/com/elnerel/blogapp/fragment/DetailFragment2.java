/*
 * Shows the article list for one numeric id, loaded in pages, with a toolbar that slides away
 * while scrolling. loadData checks the connection and runs DetailLoader on the shared thread pool.
 * The loader reads loadMode and detailList to choose a full replace, a prepend keyed on the first
 * item's add_time or an append keyed on the last item's add_time. It then calls the list API and
 * posts a code-100 message whose arg2 holds the mode on success or the status code on failure.
 * handleMessage stops both swipe indicators, merges newItems into detailList, updates the adapter
 * with a header offset of one and passes the list to DetailActivity.instance.putList. onResume
 * applies favourite changes collected in RippleApplication.sMap when needReload is set.
 */
package com.elnerel.blogapp.fragment;

import android.content.Context;
import android.os.Build;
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.DetailActivity;
import com.elnerel.blogapp.adapter.DetailAdapter;
import com.elnerel.blogapp.adapter.DividerItemDecoration;
import com.elnerel.blogapp.api.AppListApi;
import com.elnerel.blogapp.listener.ScrollListener;
import com.elnerel.blogapp.framework.BaseFragment;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.util.NetworkUtil;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarView;
import com.elnerel.blogapp.view.LoadingLayout;
import com.elnerel.blogapp.view.ThemeManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Article list for one id with pull-to-refresh and load-more. This fragment is registered as both
 * listeners in initViews. onRefresh() fetches items to prepend and onLoadMore() fetches items to append.
 */
public class DetailFragment2 extends BaseFragment implements OnLoadMoreListener,
		OnRefreshListener {

	/**
	 * Parsed from the aid argument in onCreate; sent as pid and used as the key for the list
	 * handed to DetailActivity.
	 */
	private int articleId;
	private SwipeToLoadLayout swipeLayout;

	private final int MODE_REPLACE = 0;

	private final int MODE_PREPEND = 1;
	private final int MODE_APPEND = 2;
	/**
	 * Set on the main thread by onRefresh and onLoadMore, read and possibly reset to MODE_REPLACE
	 * by DetailLoader on the pool thread, then carried back to handler in arg2.
	 */
	private int loadMode = MODE_REPLACE;

	/**
	 * Groups of articles, each a JSON object whose list array holds items with an add_time; the
	 * adapter has a header at position 0, so group i sits at adapter position i + 1.
	 */
	public JSONArray detailList;
	private DetailAdapter adapter;
	private View rootView;
	/**
	 * The about object of the latest successful response; a non-null value alone counts as data in
	 * handler.
	 */
	private JSONObject aboutInfo;
	/**
	 * The addList of the latest successful response, written on the pool thread and read by
	 * handler.
	 */
	private JSONArray newItems;
	protected SystemBarTintManager statusBarManager;
	private LoadingLayout loadingLayout;
	/**
	 * Static and shared by every page; when true, onResume applies the changes in
	 * RippleApplication.sMap, and both onCreate and that onResume reset it.
	 */
	public static boolean needReload = false;


	private RecyclerView recyclerView;


	/**
	 * Used instead of getContext() for views, resources and the device id, so it holds the context
	 * of whichever page set it last.
	 */
	private static Context appContext;
	private SnackbarView tipView;
	private LinearLayout toolbarContainer;
	private int statusBarHeight;

	/**
	 * The context goes into a static field shared by every page, which onCreate sets again, so a
	 * page the system re-creates through the empty constructor has it too. The id travels in the
	 * arguments, so it is still there when the fragment is re-created.
	 */
	public static DetailFragment2 newInstance(String id, Context context) {
		appContext = context; //获取上下文
		DetailFragment2 fragment2 = new DetailFragment2();
		Bundle bundle = new Bundle();
		bundle.putString("aid", id); //把id传递过去
		fragment2.setArguments(bundle); //把id传递进fragment中
		return fragment2;
	}

	public DetailFragment2() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getContext();
		//得到文章的id。绑定到成员变量。
		articleId = Integer.parseInt(getArguments().getString("aid"));
		// The status bar is tinted only when the host package is this app's own and the system is
		// KitKat or newer.
		if (isAppPackage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			statusBarManager = new SystemBarTintManager(getActivity());  //创建状态栏对象
			statusBarManager.setStatusBarTintEnabled(true);
			statusBarManager.setStatusBarTintColor(ContextCompat.getColor(getContext(), ThemeManager.resolveNightResource(getActivity(), R.color.status_bar_background)));  //设置颜色

		}
		needReload = false;
	}

	protected boolean isAppPackage() { //是否是本应用下的包名。
		// Compares ignoring case, so a package name that differs only in letter case still
		// matches.
		return "com.elnerel.blogapp".equalsIgnoreCase(getActivity().getPackageName());
	}

	@Override
	public boolean needsLazyLoad() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_detail, container, false);
		return rootView; //得到rootView ,
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		statusBarHeight = new SystemBarTintManager(getActivity()).getConfig().getStatusBarHeight();

		initViews(view); //初始化文章页面的views

		// On a first view loadMode is still MODE_REPLACE, so this loads the whole list.
		loadData(); //加载数据

	}

	private void initViews(View view) {
		recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
		recyclerView.setPadding(0, statusBarHeight, 0, 0);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(appContext);//一列的recycleview,
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(linearLayoutManager);//recycleview的显示
		//recycleview的间距显示
		recyclerView.addItemDecoration(new DividerItemDecoration(
				appContext, LinearLayoutManager.HORIZONTAL, getResources().getDimensionPixelSize(R.dimen.detail_summary_line_space),
				ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(getActivity(), R.color.list_background))));
		//recycleview的用户滚动事件的监听。
		recyclerView.addOnScrollListener(new ScrollListener() {
			@Override
			public void onScrollDown() {

				hideToolbar();
			}

			@Override
			public void onScrollUp() {

				showToolbar();
			}

			@Override
			public void onScrollEnd() {

				hideToolbar();
			}
		});
		//文章recycleview的刷新和layout的初始化
		swipeLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);
		// This fragment answers both gestures, and each one only sets loadMode before calling
		// loadData.
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setOnLoadMoreListener(this);


		//toolbarcontainer
		toolbarContainer = (LinearLayout) view.findViewById(R.id.toolbar_container);
		toolbarContainer.setPadding(0,statusBarHeight,0,0);
		toolbarContainer.setBackgroundColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.bg_default)));
		//toolbar下面的线的颜色
		View toolbarDeco = view.findViewById(R.id.toolbar_deco);
		toolbarDeco.setBackgroundColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.divider)));
		//加载的layout初始化
		loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
		//返回按钮的监听
		ImageView detailBack = (ImageView) view.findViewById(R.id.back_frist);
		detailBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		//回到顶部
		TextView goBack = (TextView) view.findViewById(R.id.goback);
		goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recyclerView.scrollToPosition(0);
			}
		});
	}

	private void hideToolbar() {
		// Slides the toolbar up by its own measured height with an accelerating curve; it stays
		// VISIBLE and is only moved out of view.
		toolbarContainer.animate().translationY(-toolbarContainer.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();

	}

	private void showToolbar() {
		toolbarContainer.setVisibility(View.VISIBLE);
		// Moves the toolbar back to translation 0 with a decelerating curve.
		toolbarContainer.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
	}

	@Override
	public void onRefresh() {
		loadMode = MODE_PREPEND;
		loadData();
	}

	@Override
	public void onLoadMore() {
		loadMode = MODE_APPEND;
		loadData();
	}

	private void loadData() { //私有方法
		if (NetworkUtil.isNetworkConnected(appContext)) {  //判断网络链接是否正常

			// The full-page loading state appears only while no list exists; refresh and load-more
			// rely on the swipe layout instead.
			if (detailList == null && loadingLayout.getStatus() != LoadingLayout.Loading) {

				loadingLayout.setStatus(LoadingLayout.Loading); //加载数据
			}

			if (tipView != null) {
				tipView.hide();
			}
			// 开始加载数据不要占用主线程
			RippleApplication.fixedThreadPool.execute(new DetailLoader());

		} else {
			if (detailList == null) {
				loadingLayout.setStatus(LoadingLayout.Success);
			}
			// No request is sent here, so both indicators are stopped now or they would keep
			// spinning.
			swipeLayout.setRefreshing(false); //结束下拉刷新状态
			swipeLayout.setLoadingMore(false);
			if (tipView != null) {
				tipView.setMessage(R.string.network_connection_error);
				tipView.show();
			} else {
				// Built once per page with a retry action; later failures reuse it and only change
				// the message.
				tipView = new SnackbarView(appContext, rootView);
				tipView.setMessage(R.string.network_connection_error);
				tipView.setBackgroundColor(R.color.warning_red);
				tipView.setActionListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (detailList == null) {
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
	 * Bound to the looper of the thread that creates the fragment; DetailLoader posts its result
	 * here from the pool thread.
	 */
	Handler handler = new Handler() { //处理请求数据后的事件，请求成功后，绘制页面，加载数据
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A result that arrives after the page was destroyed is dropped: its list is gone.
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
				case 100: // 返回
					// Both indicators stop for every result, whichever gesture started the load.
					swipeLayout.setRefreshing(false); //停止下拉刷新
					swipeLayout.setLoadingMore(false); //停止上拉加载
					// On failure arg2 is the status code: 400, 1003, 500 and 1002 give the server
					// error text, 1004 the no-data text, and other codes leave errorText null.
					if (msg.arg1 == 1) {       //异常
						String errorText = null;
						if (msg.arg2 == 400 || msg.arg2 == 1003
								|| msg.arg2 == 500 || msg.arg2 == 1002) {
							errorText = appContext.getResources().getString(R.string.server_error);

						}
						if (msg.arg2 == 1004) {
							errorText = appContext.getResources().getString(R.string.noData);
						}

						if (tipView != null) {
							tipView.setMessage(errorText);
							tipView.show();
						} else {
							tipView = new SnackbarView(appContext, rootView);
							tipView.setMessage(errorText);
							tipView.setBackgroundColor(R.color.warning_red);
							tipView.setActionListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (detailList == null) {
										loadingLayout.setStatus(LoadingLayout.Loading);
									}
									loadData();
								}
							});
							tipView.show();
						}
					} else if (newItems != null && newItems.size() > 0 || aboutInfo != null) { //有数据
						if (msg.arg2 == MODE_REPLACE) { //替换
							detailList = newItems;
							// A replace always builds a new adapter with the about object,
							// dropping any earlier list.
							adapter = new DetailAdapter(
									appContext, detailList, aboutInfo, articleId, rootView); //创建适配器。使用的是addList的数据
							recyclerView.setAdapter(adapter);
							// The list is passed to the host activity under the article id after
							// every change.
							DetailActivity.instance.putList(String.valueOf(articleId), detailList);
						} else if (msg.arg2 == MODE_PREPEND) {
							// New items go in just below the header at position 0, and the view
							// scrolls back to the top to show them.
							detailList.addAll(0, newItems);
							adapter.notifyItemRangeInserted(1, newItems.size());
							recyclerView.smoothScrollToPosition(0);
							DetailActivity.instance.putList(String.valueOf(articleId), detailList);
						} else { // APPEND
							detailList.addAll(newItems);
							// The new groups go in at the end, below the header at position 0.
							adapter.notifyItemRangeInserted(detailList.size() - newItems.size() + 1, newItems.size());  //更新界面
							DetailActivity.instance.putList(String.valueOf(articleId), detailList);
						}

					} else if (detailList == null || detailList.size() == 0) {
						String errorText = appContext.getResources().getString(R.string.noData);
						if (tipView != null) {
							tipView.setMessage(errorText);
							tipView.show();
						} else {
							tipView = new SnackbarView(appContext, rootView);
							tipView.setMessage(errorText);
							tipView.setBackgroundColor(R.color.warning_red);
							tipView.setActionListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (detailList == null) {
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
			// Reached for every message handled while added, so the full-page loading state ends
			// on failure too.
			loadingLayout.setStatus(LoadingLayout.Success);
		}
	};

	@Override
	public void onDestroy() {
		// Drops the list and closes the loading state; removing pending messages keeps a result
		// posted before destruction from reaching handleMessage, and the isAdded check there
		// covers one posted later.
		detailList = null;
		if (loadingLayout != null) {
			loadingLayout.setStatus(LoadingLayout.Success);
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	class DetailLoader implements Runnable {
		@Override
		public void run() {
			ArrayMap<String, String> params = new ArrayMap<String, String>();
			// A prepend is keyed on the add_time of the first item in the first group; with no
			// list yet it falls back to a full replace.
			if (loadMode == MODE_PREPEND) {
				if (detailList != null && detailList.size() > 0) {
					params.put("first_time", detailList.getJSONObject(0).getJSONArray("list").getJSONObject(0).getString("add_time"));
				} else {
					loadMode = MODE_REPLACE;
				}
			} else if (loadMode == MODE_APPEND) {
				if (detailList != null && detailList.size() > 0) {

					// An append is keyed on the add_time of the last item in the last group: with
					// groups [A, B] and B's list [x, y], last_time is y's add_time.
					JSONArray lastList = detailList.getJSONObject(detailList.size() - 1).getJSONArray("list");
					params.put("last_time", lastList.getJSONObject(lastList.size() - 1).getString("add_time"));

				} else {
					loadMode = MODE_REPLACE;
				}
			}
			params.put("pid", String.valueOf(articleId));
			if (AccountHelper.isLoggedIn()) {
				params.put("token", PrefsUtil.getString("TOKEN", ""));
			}
			params.put("deviceid", DeviceInfo.getDeviceId(appContext));
			ArrayMap<String, Object> resultMap = AppListApi.getAppList(params);
			int statusCode = (Integer) resultMap.get("code");
			Message message = Message.obtain();
			if (statusCode == 200) {
				message.what = 100; // 成功
				message.arg1 = 2;
				// The mode sent back is the one left after any fallback above, so handler replaces
				// the list when there was nothing to prepend to or append to.
				message.arg2 = loadMode;
				newItems = (JSONArray) resultMap.get("addList");
				aboutInfo = (JSONObject) resultMap.get("about");
			} else {
				message.what = 100; // 异常
				message.arg1 = 1;
				message.arg2 = statusCode; // STATUS CODE
			}
			handler.sendMessage(message);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needReload && adapter != null) {
			needReload = false;
			if (RippleApplication.sMap != null) {
				// In each group, every item whose aid is a key in sMap has its count moved: +1 and
				// is_collection normal for the value normal, -1 and cancel for any other value, so
				// collection_num 3 with normal becomes 4; the first matching key ends the search
				// for that item.
				for (int i = 0; i < adapter.getItems().size(); i++) {
					JSONObject headerJson = adapter.getItems().getJSONObject(i);
					if (headerJson != null) {
						JSONArray listArray = headerJson.getJSONArray("list");
						for (int j = 0; j < listArray.size(); j++) {
							JSONObject listObject = listArray.getJSONObject(j);
							for (int k = 0; k < RippleApplication.sMap.size(); k++) {
								String key = RippleApplication.sMap.keyAt(k);
								if (listObject != null && listObject.getString("aid").equals(key)) {
									if ("normal".equals(RippleApplication.sMap.valueAt(k))) {
										listObject.put("collection_num", listObject.getIntValue("collection_num") + 1);
										listObject.put("is_collection", "normal");
									} else {
										listObject.put("collection_num", listObject.getIntValue("collection_num") - 1);
										listObject.put("is_collection", "cancel");
									}
									break;
								}
							}
						}
						// Group i is at adapter position i + 1 because of the header; the row is
						// redrawn for every non-null group, changed or not.
						adapter.notifyItemChanged(i + 1);
					}
				}
				// Clearing the map, with needReload reset above, means the changes are applied
				// once, by the first page with an adapter that resumes while the flag is set.
				RippleApplication.sMap.clear();
			}
		}
	}
}
