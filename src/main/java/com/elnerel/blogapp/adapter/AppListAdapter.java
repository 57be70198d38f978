/*
 * Shows one section in a RecyclerView: a title row built from sectionInfo at position 0, one row
 * per app in dataList, and a see-more row at the end. The count is therefore dataList.size() + 2,
 * and app row p uses dataList entry p - 1. Tapping an app's follow button flips the button and the
 * entry's is_follow at once, and a FollowRunnable then sends the add or delete request on
 * RippleApplication.fixedThreadPool. On failure the runnable reverts both on the UI thread and
 * posts a message to handler, which shows a snackbar whose action resends that runnable. On
 * success it changes the stored followed-app count and sets reload flags on two fragments.
 */
package com.elnerel.blogapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.DetailActivity;
import com.elnerel.blogapp.activity.EmailActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.api.PlatformAddApi;
import com.elnerel.blogapp.api.SquareApi;
import com.elnerel.blogapp.fragment.AppListFragment;
import com.elnerel.blogapp.fragment.ColumnAllFragment;
import com.elnerel.blogapp.fragment.HomeGridFragment;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.DebouncedClickListener;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarView;
import com.elnerel.blogapp.view.CheckableImageView;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.ThemeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Map;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be an Activity: the holders, the click listeners and FollowRunnable all cast it to one.
     */
    private Context context;
    /**
     * Supplies "name" and "intro" for the title row.
     */
    private JSONObject sectionInfo;
    /**
     * Each entry is read for "image", "is_follow", "pid", "name" and "add_people"; is_follow is
     * changed in place when the user follows or unfollows.
     */
    private JSONArray dataList;
    /**
     * Overwritten on every app-row bind and used only to format that row's count.
     */
    private int followCount;
    /**
     * The view the failure snackbar is attached to.
     */
    private View emptyView;
    /**
     * Created on the first failure and reused afterwards, with only its message changed.
     */
    private SnackbarView snackbar;
    private FollowRunnable failed; // the last request that failed, sent again by the retry

    public AppListAdapter(Context context,
                          JSONArray dataList,
                          View emptyView,
                          JSONObject sectionInfo) {
        this.context = context;
        this.sectionInfo = sectionInfo;
        this.dataList = dataList;
        this.emptyView = emptyView;
        // Item ids are the positions returned by getItemId.
        setHasStableIds(true);
    }

    /**
     * Receives the result message of each FollowRunnable on the thread that created the adapter.
     * Only what 100 with arg1 1, a failure, does anything; success messages carry arg1 2 and fall
     * through.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:// 2: success 1 error
                    if (msg.arg1 == 1) { // 获取网络数据失败
                        // The text starts as the server error; a 403 instead shows the login tip
                        // and leaves the switch, so no snackbar appears and failed is not updated.
                        String message = context.getResources().getString(R.string.server_error);
                        // 未登录
                        if (msg.arg2 == 403) {
                            ColumnAllFragment.showLoginTip();
                            break;
                        }

                        // 后台异常
                        if (msg.arg2 == 400 || msg.arg2 == 1003
                                || msg.arg2 == 500 || msg.arg2 == 1002) {
                            message = context.getResources().getString(R.string.server_error);
                        }
                        // Codes not listed here (e.g. 404) keep the server error text set above.
                        if (msg.arg2 == 1004) {
                            // 1004 is the only code that changes the text, to the no-data string.
                            message = context.getResources().getString(R.string.noData);
                        }

                        // Message 在处理完后会被回收，先保存要重试的请求
                        failed = (FollowRunnable) msg.obj;
                        // The action listener is set only when the snackbar is first built. It
                        // still serves later failures because it reads the failed field at click
                        // time rather than a runnable captured earlier.
                        if (snackbar != null) {
                            snackbar.setMessage(message);
                            snackbar.show();
                        } else {
                            snackbar = new SnackbarView(context, emptyView);
                            snackbar.setMessage(message);
                            snackbar.setBackgroundColor(R.color.warning_red);
                            snackbar.setActionListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // As on a click, the button and is_follow show the asked state
                                    // again before the request goes. FollowRunnable removes "type"
                                    // from its map before sending, so a retry has to put it back.
                                    // All other entries from the failed attempt are reused.
                                    failed.followView.toggle();
                                    failed.appInfo.put("is_follow", "add".equals(failed.type) ? "y" : "n");
                                    failed.requestParams.put("type", failed.type);
                                    // Running the same object again replaces deviceid and token in
                                    // its map rather than adding them twice, because put
                                    // overwrites the value of an existing key.
                                    RippleApplication.fixedThreadPool.execute(failed);
                                }
                            });
                            snackbar.show();
                        }

                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types follow getItemViewType: 0 is the title, 2 is see-more, and any other value is
        // an app row.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rip_app_section_title, parent, false);

            return new SectionTitleHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rip_see_more, parent, false);

            return new SeeMoreHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rip_round_follow_app, parent, false);

            return new AppViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof AppViewHolder) {
            // Position 0 is the title row, so app row p reads dataList entry p - 1; for example,
            // position 1 reads entry 0.
            final JSONObject appInfo = dataList.getJSONObject(position - 1);
            if (appInfo == null) return;
            // The image URL is kept as a tag on the icon, and Glide loads only when the tag is
            // unset or differs. A rebind of the same row with the same URL skips the load, while a
            // recycled holder showing another app reloads.
            if (((AppViewHolder) holder).icon.getTag(R.id.imageid) == null || !appInfo.getString("image")
                    .equals(((AppViewHolder) holder).icon.getTag(R.id.imageid))) {
                ((AppViewHolder) holder).icon.setTag(R.id.imageid, appInfo.getString("image"));
                    // Skips the memory cache and keeps only the transformed result in the disk
                    // cache.
                    Glide.with(context)
                            .load(appInfo.getString("image"))
                            .centerCrop()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(((AppViewHolder) holder).icon);
            }

            // Any value other than "n", including a missing one, shows the button as followed.
            if ("n".equals(appInfo.getString("is_follow"))) {
                ((AppViewHolder) holder).followButton.setChecked(false);
            } else {
                ((AppViewHolder) holder).followButton.setChecked(true);
            }
            /**
             * 点击关注按钮
             */
            ((AppViewHolder) holder).followButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ((AppViewHolder) holder).followButton.toggle();
                    // The toggle above has already run, so the new state decides the request: an
                    // unchecked button ("n") becomes checked and sends "add" keyed by "pid", while
                    // a checked one becomes unchecked and sends "delete" keyed by "pids".
                    if (((AppViewHolder) holder).followButton.isChecked()) { // 关注
                        // is_follow changes at once so a rebind shows the same state.
                        appInfo.put("is_follow", "y");
                        // A fresh map is made on every click and handed to its own
                        // FollowRunnable, so a later click cannot change what this one sends.
                        ArrayMap<String, String> requestParams = new ArrayMap<>();
                        requestParams.put("pid", String.valueOf(appInfo.getInteger("pid")));
                        requestParams.put("type", "add");
                        RippleApplication.fixedThreadPool.execute(new FollowRunnable(((AppViewHolder) holder).followButton, appInfo, requestParams));
                    } else { // 取关
                        appInfo.put("is_follow", "n");
                        ArrayMap<String, String> requestParams = new ArrayMap<>();
                        // The delete request names the app under "pids", not "pid"; FollowRunnable
                        // sends it through SquareApi.postSquare.
                        requestParams.put("pids", String.valueOf(appInfo.getInteger("pid")));
                        requestParams.put("type", "delete");
                        RippleApplication.fixedThreadPool.execute(new FollowRunnable(((AppViewHolder) holder).followButton, appInfo, requestParams));

                    }
                }
            });

            ((AppViewHolder) holder).title.setText(appInfo.getString("name"));
            // This is the server's count as loaded, and a follow click does not change it on
            // screen; getIntValue gives 0 when the key is missing.
            followCount = appInfo.getIntValue("add_people");
            String count = String.format(context.getResources().getString(
                    R.string.follow_count), followCount);

            ((AppViewHolder) holder).followCountView.setText(count);
            /**
             * 设置APP点击事件
             */

            ((AppViewHolder) holder).appModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tapped index in dataList and every pid in list order are passed
                    // together, so "id" indexes "idarray"; for example, tapping position 3 sends
                    // id 2, and idarray[2] is that app's pid.
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("id", position - 1);
                    intent.putExtra("idarray", getPidArray());
                    ((Activity) context).startActivity(intent);
                }
            });
        } else if (holder instanceof SectionTitleHolder) {
            ((SectionTitleHolder) holder).title.setText(sectionInfo.getString("name"));
            ((SectionTitleHolder) holder).description.setText(sectionInfo.getString("intro"));
        } else if (holder instanceof SeeMoreHolder) {
            ((SeeMoreHolder) holder).seeMoreView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The login check and the start of the next screen run on the pool:
                            // logged-in users go to EmailActivity and others go to LoginActivity.
                            RippleApplication.fixedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (AccountHelper.isLoggedIn()) {
                                        Intent intent = new Intent(context, EmailActivity.class);
                                        ((Activity) context).startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(context, LoginActivity.class);
                                        ((Activity) context).startActivity(intent);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // With three apps there are five rows: 0 is the title, 1 to 3 are apps and 4 is see-more.
        // With an empty dataList, 0 is the title and 1 is see-more.
        if (position == 0) {
            return 0;
        } else if (position == getItemCount() - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the title and see-more, which are counted even when dataList is
        // empty.
        return dataList.size() + 2;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Span sizes are changed only for a GridLayoutManager; other layout managers are left as
        // they are.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The title and see-more rows take the whole width, and each app takes one
                    // cell; with a span count of 3, apps are laid out three per row.
                    return (getItemViewType(position) == 0 || getItemViewType(position) == 2) ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Text colors, the triangle images and the icon alpha are set once, when the holder is
     * created, from the day or night mode at that moment.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {

        LinearLayout appModel;
        ImageView icon;
        CustomFontTextView title;
        CheckableImageView followButton;
        CustomFontTextView followCountView;
        ImageView triangleTop;
        ImageView triangleBottom;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (CustomFontTextView) itemView.findViewById(R.id.title);
            followCountView = (CustomFontTextView) itemView.findViewById(R.id.follow_count);
            followButton = (CheckableImageView) itemView.findViewById(R.id.follow);
            appModel = (LinearLayout) itemView.findViewById(R.id.app_modeal);

            title.setTextColor(((Activity) context).getResources()
                    .getColor(ThemeManager.resolveNightResource((Activity) context,
                            R.color.text_title)));
            followCountView.setTextColor(((Activity) context).getResources()
                    .getColor(ThemeManager.resolveNightResource((Activity) context,
                            R.color.text_caption3)));
            triangleTop = (ImageView) itemView.findViewById(R.id.Home_triangle);
            triangleBottom = (ImageView) itemView.findViewById(R.id.Home_triangle_bottom);
            if (ThemeManager.isDayMode()) {
                triangleBottom.setImageResource(R.drawable.triangle_bottom);
                triangleTop.setImageResource(R.drawable.triangle);
                icon.setAlpha(1f);
            } else {
                triangleBottom.setImageResource(R.drawable.night_triangle_bottom);
                triangleTop.setImageResource(R.drawable.night_triangle);
                // Night mode also dims the app icon to 80% opacity.
                icon.setAlpha(0.8f);
            }
        }
    }

    /**
     * Applies night-resolved colors to the divider and both texts when the holder is created.
     */
    class SectionTitleHolder extends RecyclerView.ViewHolder {

        CustomFontTextView title;
        CustomFontTextView description;
        View divider;

        public SectionTitleHolder(View itemView) {
            super(itemView);
            title = (CustomFontTextView) itemView.findViewById(R.id.title);
            description = (CustomFontTextView) itemView.findViewById(R.id.description);
            divider = itemView.findViewById(R.id.divider);
            divider.setBackground(new ColorDrawable(((Activity) context).getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.divider))));
            title.setTextColor(((Activity) context).getResources()
                    .getColor(ThemeManager.resolveNightResource((Activity) context,
                            R.color.text_title)));
            description.setTextColor(((Activity) context).getResources()
                    .getColor(ThemeManager.resolveNightResource((Activity) context,
                            R.color.text_caption3)));
        }
    }

    /**
     * Only the sub_title view is found here; onBindViewHolder puts the see-more click on it.
     */
    class SeeMoreHolder extends RecyclerView.ViewHolder {

        CustomFontTextView seeMoreView;

        public SeeMoreHolder(View itemView) {
            super(itemView);
            seeMoreView = (CustomFontTextView) itemView.findViewById(R.id.sub_title);

        }
    }

    /**
     * Runs on the shared pool. It sends one follow or unfollow request built from its own
     * requestParams and reports the result, with itself as msg.obj, through handler.
     */
    class FollowRunnable implements Runnable {
        /**
         * The button whose toggle is undone on failure and redone on retry.
         */
        CheckableImageView followView;
        JSONObject appInfo;
        ArrayMap<String, String> requestParams;
        /**
         * Filled by run from requestParams before that key is removed; the snackbar retry reads it
         * to rebuild the request.
         */
        String type;

        public FollowRunnable(CheckableImageView view, JSONObject appInfo, ArrayMap<String, String> requestParams) {
            followView = view;
            this.appInfo = appInfo;
            this.requestParams = requestParams;
        }

        @Override
        public void run() {
            int code;

            // Added on every run; the token is added only while logged in, read from the "TOKEN"
            // pref with an empty default.
            requestParams.put("deviceid", DeviceInfo.getDeviceId(context));
            if (AccountHelper.isLoggedIn()) { // 登录
                requestParams.put("token", PrefsUtil.getString("TOKEN", ""));
            }
            // "type" is read and then removed so the API call receives only the request fields,
            // which is why a retry must put it back.
            type = requestParams.get("type");
            requestParams.remove("type");

            Map map;
            // "add" goes to PlatformAddApi.addPlatform, and any other type, including "delete",
            // goes to SquareApi.postSquare.
            if ("add".equals(type)) {

                map = PlatformAddApi.addPlatform(requestParams);
            } else { // 取关
                map = SquareApi.postSquare(requestParams);
            }
            // The API result must hold an Integer under "code"; a missing code would fail here on
            // unboxing, before any message is built.
            code = (Integer) map.get("code");

            // msg.obj carries this runnable so the handler can keep it for a retry.
            Message msg = Message.obtain();
            msg.obj = this;
            // Only 200 counts as success; every other code is reported to the handler as a
            // failure.
            if (code == 200) {// 200，成功
                msg.what = 100;
                msg.arg1 = 2;
                if ("add".equals(type)) {
                    // The followed-app count is kept in prefs under AccountHelper.appCountKey with
                    // a default of 0; a stored 4 becomes 5 after a follow and 3 after an unfollow.
                    int follow_count = PrefsUtil
                            .getInt(AccountHelper.appCountKey, 0);
                    PrefsUtil.putInt(AccountHelper.appCountKey,
                            follow_count + 1);
                } else {
                    int follow_count = PrefsUtil
                            .getInt(AccountHelper.appCountKey, 0);
                    PrefsUtil.putInt(AccountHelper.appCountKey,
                            follow_count - 1);
                }
                // Sets reload flags on HomeGridFragment and AppListFragment after the server has
                // accepted the change.
                HomeGridFragment.setRefreshOnResume(true);
                AppListFragment.setNeedReload(true);
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the toggle and the is_follow change made on click. The view
                        // is touched only on the UI thread.
                        followView.toggle();
                        appInfo.put("is_follow", "add".equals(type) ? "n" : "y");
                    }
                });
                // arg2 carries the response code, which the handler uses to choose between the
                // login tip and the snackbar text.
                msg.what = 100;
                msg.arg1 = 1;// 1: 网络访问错误导致数据更新失败
                msg.arg2 = code;
            }

            // Success messages are sent as well, but their arg1 of 2 makes the handler ignore
            // them.
            handler.sendMessage(msg);

        }
    }

    /**
     * Replaces the list, and nothing here refreshes the adapter, so callers must do that
     * themselves.
     */
    public void setDataList(JSONArray dataList) {
        this.dataList = dataList;
    }

    /**
     * 获取pid列表
     */
    private String[] getPidArray() {
        // Entry i holds the pid of dataList entry i, which matches the "id" index that the app-row
        // click sends.
        String[] idArray = new String[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            idArray[i] = String.valueOf(dataList.getJSONObject(i).getInteger("pid"));
        }

        return idArray;
    }


}
