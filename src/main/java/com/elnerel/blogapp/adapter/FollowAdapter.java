/*
 * Shows a JSON array of followable entries as cards, each with a name, a follower count, an icon
 * and a follow toggle. A click on the toggle flips the button and the item's is_follow at once,
 * then queues a FollowRunnable with a fresh parameter map on the shared fixed thread pool. The
 * runnable calls the add endpoint or the other endpoint. On success it updates a stored count; on
 * failure it undoes the toggle on the UI thread and posts a what=100, arg1=1 message. The handler
 * turns that message into a login prompt on 403, or else a snackbar whose action sends the failed
 * request again.
 */
package com.elnerel.blogapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.DetailActivity;
import com.elnerel.blogapp.api.PlatformAddApi;
import com.elnerel.blogapp.api.SquareApi;
import com.elnerel.blogapp.fragment.AppListFragment;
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

import java.util.Map;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowViewHolder> {

    private Context context;
    private JSONArray followList;
    /**
     * Each bind overwrites this with the count of the item being bound, so it only holds the last
     * bound value.
     */
    private int followCount;
    /**
     * View the failure snackbar is attached to, given in the constructor.
     */
    private View rootView;
    private SnackbarView tipBar;
    private FollowRunnable failed; // the last request that failed, sent again by the retry

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that builds the
     * adapter, so handleMessage runs there. Only what=100 with arg1=1 does anything; success
     * messages (arg1=2) go straight to break.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    if (msg.arg1 == 1) {

                        String error = context.getResources().getString(R.string.server_error);
                        // A 403 shows the login prompt of the AppListFragment instance and leaves
                        // before the snackbar code, so failed is not set for that case.
                        if (msg.arg2 == 403) {
                            AppListFragment.instance.showLoginPrompt();
                            break;
                        }

                        if (msg.arg2 == 400 ||
                                msg.arg2 == 1003 ||
                                msg.arg2 == 500 ||
                                msg.arg2 == 1002) {
                            error = context.getResources().getString(R.string.server_error);
                        }

                        // Status codes not listed above (e.g. 404) keep the server error text.
                        if (msg.arg2 == 1004) {
                            error = context.getResources().getString(R.string.noData);
                        }

                        // the message is recycled after dispatch, so keep its request for the retry
                        failed = (FollowRunnable) msg.obj;
                        // The snackbar is created once. Later failures only change its text, and
                        // the retry action sends the request that failed last.
                        if (tipBar != null) {
                            tipBar.setMessage(error);
                            tipBar.show();
                        } else {
                            tipBar = new SnackbarView(context, rootView);
                            tipBar.setMessage(error);
                            tipBar.setBackgroundColor(R.color.warning_red);
                            tipBar.setActionListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // As on a click, the button and is_follow show the asked
                                    // state again before the request goes. FollowRunnable removes
                                    // "type" from its map before sending, so the retry has to put
                                    // it back.
                                    failed.target.toggle();
                                    failed.item.put("is_follow", "add".equals(failed.type) ? "y" : "n");
                                    failed.requestParams.put("type", failed.type);
                                    // The same FollowRunnable object runs again, so run re-adds
                                    // deviceid and token and reads type afresh from the map.
                                    RippleApplication.fixedThreadPool.execute(failed);
                                }
                            });
                            tipBar.show();
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Colours and triangle drawables are picked for day or night mode when the holder is created.
     * This reads the adapter's context, which must be an Activity.
     */
    class FollowViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView triangleTop;
        ImageView triangleBottom;
        CustomFontTextView title;
        CustomFontTextView followCountView;
        CheckableImageView followButton;
        LinearLayout appLayout;

        public FollowViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            title = (CustomFontTextView) view.findViewById(R.id.title);
            followCountView = (CustomFontTextView) view.findViewById(R.id.follow_count);
            followButton = (CheckableImageView) view.findViewById(R.id.follow);
            appLayout = (LinearLayout) view.findViewById(R.id.app_modeal);

            title.setTextColor(((Activity) context).getResources().getColor(
                    ThemeManager.resolveNightResource((Activity) context, R.color.text_title)));
            followCountView.setTextColor(((Activity) context).getResources().getColor(
                    ThemeManager.resolveNightResource((Activity) context, R.color.text_caption3)));

            triangleTop = (ImageView) view.findViewById(R.id.Home_triangle);
            triangleBottom = (ImageView) view.findViewById(R.id.Home_triangle_bottom);
            if (ThemeManager.isDayMode()) {
                triangleBottom.setImageResource(R.drawable.triangle_bottom);
                triangleTop.setImageResource(R.drawable.triangle);
                // Full opacity by day; at night the icon is dimmed to 80%.
                icon.setAlpha(1f);
            } else {
                triangleBottom.setImageResource(R.drawable.night_triangle_bottom);
                triangleTop.setImageResource(R.drawable.night_triangle);
                icon.setAlpha(0.8f);
            }

        }
    }

    public FollowAdapter(Context context, JSONArray followList, View view) {
        this.context = context;
        this.followList = followList;
        rootView = view;
    }

    @Override
    public FollowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FollowViewHolder holder, int pos) {

        bindHolder(holder, pos);
    }

    public FollowViewHolder createHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the item view itself.
        View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rip_round_follow_app, parent, false);

        return new FollowViewHolder(cardView);
    }

    public void bindHolder(final FollowViewHolder holder, final int position) {

        // For a null element nothing below is set, so a recycled holder keeps what it showed
        // before.
        final JSONObject item = followList.getJSONObject(position);

        try {
            if (item != null) {

                holder.title.setText(item.getString("name"));
                // fastjson's getIntValue gives 0 when add_people is absent; e.g. 12 is passed to
                // the follow_count format string as its integer argument.
                followCount = item.getIntValue("add_people");
                String followcount = String.format(context.getResources().getString(R.string.follow_count), followCount);
                holder.followCountView.setText(followcount);

                // The image URL is stored as a tag on the icon, so a rebind with the same URL
                // skips the load. A recycled holder with another URL loads anew.
                // skipMemoryCache(true) keeps Glide from serving the image from its memory cache.
                if (holder.icon.getTag(R.id.imageid) == null || !item.getString("image").equals(holder.icon.getTag(R.id.imageid))) {
                    holder.icon.setTag(R.id.imageid, item.getString("image"));
                    Glide.with(context).load(item.getString("image")).skipMemoryCache(true).centerCrop().into(holder.icon);
                }

                holder.appLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, DetailActivity.class);
                        // The detail screen gets the position captured when this holder was bound
                        // as id, and the pid of every item as idarray.
                        intent.putExtra("id", position);
                        intent.putExtra("idarray", getPids());
                        ((Activity) context).startActivity(intent);
                    }
                });

                // Any is_follow other than "n", including a missing value, shows as followed.
                if ("n".equals(item.getString("is_follow"))) {
                    holder.followButton.setChecked(false);
                } else {
                    holder.followButton.setChecked(true);
                }

                holder.followButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // The button is toggled first, and its new state picks the request.
                        // Checked sends type add with the key pid; unchecked sends type delete
                        // with the key pids.
                        holder.followButton.toggle();

                        if (holder.followButton.isChecked()) {

                            item.put("is_follow", "y");
                            // A fresh map per click, handed to its own FollowRunnable, which adds
                            // device and token entries to it on a pool thread.
                            ArrayMap<String, String> requestParams = new ArrayMap<>();
                            requestParams.put("pid", String.valueOf(item.getLong("pid")));
                            requestParams.put("type", "add");
                            RippleApplication.fixedThreadPool.execute(new FollowRunnable(holder.followButton, item, requestParams));

                        } else {

                            item.put("is_follow", "n");
                            ArrayMap<String, String> requestParams = new ArrayMap<>();
                            requestParams.put("pids", String.valueOf(item.getLong("pid")));
                            requestParams.put("type", "delete");
                            RippleApplication.fixedThreadPool.execute(new FollowRunnable(holder.followButton, item, requestParams));
                        }
                    }
                });

            }

        } catch (JSONException e) {

        }
    }

    @Override
    public int getItemCount() {
        return followList.size();
    }

    /**
     * Lists the pid of every item as a string, in list order; an empty list gives an empty array.
     */
    private String[] getPids() {
        String[] pids = new String[followList.size()];

        for (int i = 0; i < followList.size(); i++) {

            pids[i] = String.valueOf(followList.getJSONObject(i).getLong("pid"));
        }

        return pids;
    }

    /**
     * Only the reference is replaced; no notify call happens here.
     */
    public void setList(JSONArray followList) {

        this.followList = followList;
    }


    /**
     * Runs off the main thread. It sends its own requestParams to the endpoint chosen by "type"
     * and reports the status to handler, with itself as msg.obj.
     */
    class FollowRunnable implements Runnable {

        CheckableImageView target;
        JSONObject item;
        ArrayMap<String, String> requestParams;
        /**
         * Set by run from the map's "type" entry, and read afterwards by the UI-thread undo and by
         * the handler's retry.
         */
        String type;

        public FollowRunnable(CheckableImageView target, JSONObject item, ArrayMap<String, String> requestParams) {
            this.target = target;
            this.item = item;
            this.requestParams = requestParams;
        }

        @Override
        public void run() {

            // ArrayMap.put replaces existing keys, so a retry overwrites deviceid and token with
            // current values. The token is only added while logged in.
            requestParams.put("deviceid", DeviceInfo.getDeviceId(context));
            if (AccountHelper.isLoggedIn()) {
                requestParams.put("token", PrefsUtil.getString("TOKEN", ""));
            }
            // type is taken out of the map before the call, so it is not sent as a parameter; it
            // only picks the endpoint.
            type = requestParams.get("type");
            requestParams.remove("type");

            Map<String, Object> resultMap;

            if ("add".equals(type)) {

                resultMap = PlatformAddApi.addPlatform(requestParams);

            } else {

                resultMap = SquareApi.postSquare(requestParams);
            }


            // The result map is expected to hold an Integer under "code".
            int code = (int) resultMap.get("code");

            // The runnable itself travels in obj, so the handler can keep it for a retry.
            Message msg = Message.obtain();
            msg.obj = this;
            if (code == 200) {

                msg.what = 100;
                msg.arg1 = 2;
                if ("add".equals(type)) {

                    // The count stored under appCountKey goes up by one after an add and down by
                    // one otherwise; e.g. 5 becomes 6 after an add.
                    int count = PrefsUtil.getInt(AccountHelper.appCountKey, 0);
                    PrefsUtil.putInt(AccountHelper.appCountKey, ++count);
                } else {

                    int count = PrefsUtil.getInt(AccountHelper.appCountKey, 0);
                    PrefsUtil.putInt(AccountHelper.appCountKey, --count);
                }

                HomeGridFragment.setRefreshOnResume(true);

            } else {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the toggle and the is_follow change made on click.
                        target.toggle();
                        item.put("is_follow", "add".equals(type) ? "n" : "y");
                    }
                });

                msg.what = 100;
                msg.arg1 = 1;
                // arg2 carries the raw status code, which the handler maps to a message text.
                msg.arg2 = code;
            }

            handler.sendMessage(msg);
        }
    }
}
