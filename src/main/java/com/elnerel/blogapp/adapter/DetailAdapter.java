/*
 * Shows one item's detail screen in a RecyclerView: a header row built from the data object,
 * followed by one row per entry of items, each row holding its own nested article list. The
 * header's follow button starts a FollowTask on the shared thread pool. The task calls the add or
 * remove API, updates the stored app count and marks three fragments for refresh. It then posts a
 * message to handler, which on failure shows a snackbar whose action repeats the last requested
 * action, read from subscribed.
 */
package com.elnerel.blogapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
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

public class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Each element is a channel object with a "desc" object ("cloumn", "pretty_time") and a "list"
     * array; row n of the list shows element n - 1.
     */
    public JSONArray items;
    /**
     * Header source, read for "name", "intro", "rank", "image" and "is_subscrible".
     */
    private JSONObject data;
    /**
     * Number of rows placed before items; getItemViewType, getItemCount and the position - 1
     * offset in onBindViewHolder all assume it is 1.
     */
    private int headerCount = 1;
    /**
     * Sent as "pid" when following and as "pids" when unfollowing, and passed to every nested
     * ArticleAdapter.
     */
    private int id;

    /**
     * rootView is kept only to anchor the failure snackbar created in handler.
     */
    public DetailAdapter(Context context, JSONArray items, JSONObject data,int id,View rootView) {
        this.rootView = rootView;
        this.context = context;
        this.items = items;
        this.data = data;
        this.id = id;
    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Only the header position reports view type 0; every channel row reports 1.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rip_app_detail_meta,parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_detail_list, parent, false);
            ChannelViewHolder channelViewHolder = new ChannelViewHolder(view);
            // The divider colour is resolved once, when the holder is created, and the cast
            // requires context to be an Activity.
            channelViewHolder.dividerView.setBackground(new ColorDrawable(((Activity) context)
                            .getResources().getColor(ThemeManager.resolveNightResource(
                                            ((Activity) context), R.color.divider))
                    ));
            holder = channelViewHolder;
        }



        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).titleView.setText(data.getString("name"));
            ((HeaderViewHolder) holder).summaryView.setText(data.getString("intro"));
            String rank = data.getString("rank");
            // The rank label is only made visible here when rank is non-empty; this bind never
            // hides it.
            if (!"".equals(rank) && null != rank) {
                ((HeaderViewHolder) holder).honorView.setText(rank);
                ((HeaderViewHolder) holder).honorView.setVisibility(View.VISIBLE);
            }

            // skipMemoryCache(true) makes Glide skip its in-memory cache, so the icon is not
            // served from it on a rebind.
            Glide.with(context).load(data.getString("image")).skipMemoryCache(true).centerCrop().into(((HeaderViewHolder) holder).iconView);
            ((HeaderViewHolder) holder).backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            });
            // Only the exact string "y" counts as followed; any other value, null included, leaves
            // the button unchecked.
            if ("y".equals(data.getString("is_subscrible"))) {
                ((HeaderViewHolder) holder).followButton.setChecked(true);
            } else {
                ((HeaderViewHolder) holder).followButton.setChecked(false);
            }
            ((HeaderViewHolder) holder).followButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ((HeaderViewHolder) holder).followButton.toggle();
                    if (((HeaderViewHolder) holder).followButton.isChecked()) {
                        // Keeps the intended state so a snackbar retry resends the same action.
                        subscribed = true;
                        RippleApplication.fixedThreadPool.execute(new FollowTask("add"));
                    } else {
                        subscribed = false;
                        RippleApplication.fixedThreadPool.execute(new FollowTask("delete"));
                    }
                }
            });

        } else {
           // Shifts past the header: with 3 items there are 4 rows, and row 2 reads items[1].
           final JSONObject item = items.getJSONObject(position - 1);
            JSONObject desc = item.getJSONObject("desc");
            // Fills the from_app_channels format string with the channel's "cloumn" value.
            String programName = String.format(context.getResources().getString(R.string.from_app_channels), desc.getString("cloumn"));
            ((ChannelViewHolder) holder).programView.setText(programName);
            ((ChannelViewHolder) holder).publishTimeView.setText(desc.getString("pretty_time"));
            // A new ArticleAdapter and layout manager are built on every bind of this row, over
            // the row's own "list" array.
            ArticleAdapter adapter = new ArticleAdapter(context, item.getJSONArray("list"),id);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            ((ChannelViewHolder) holder).channelList.setLayoutManager(linearLayoutManager);
            ((ChannelViewHolder) holder).channelList.setAdapter(adapter);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With headerCount 1, position 0 gives type 0 and every later position gives 1.
        return headerCount != 0 && position < headerCount ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // One header row plus one row per channel, so an empty items array still shows the header.
        return headerCount + items.size();
    }

    /**
     * Looks up the header views once and sets their colours and triangle images for the current
     * day or night theme.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleView;
        CustomFontTextView summaryView;
        CustomFontTextView honorView;
        CheckableImageView followButton;
        ImageView iconView;
        ImageView backButton;
        ImageView triangleView;
        ImageView triangleBottomView;

        public HeaderViewHolder(View view) {
            super(view);
            backButton = (ImageView) view.findViewById(R.id.top_back);
            followButton = (CheckableImageView) view.findViewById(R.id.follow);
            titleView = (CustomFontTextView) view.findViewById(R.id.title);
            iconView = (ImageView) view.findViewById(R.id.icon);
            summaryView = (CustomFontTextView) view.findViewById(R.id.summary);
            honorView = (CustomFontTextView) view.findViewById(R.id.honor);
            triangleView = (ImageView) view.findViewById(R.id.triangle);
            triangleBottomView = (ImageView) view.findViewById(R.id.triangle_bottom);

            // The triangle drawables are picked from ThemeManager.isDayMode() when the holder is
            // created.
            if (ThemeManager.isDayMode()) {
                triangleView.setImageResource(R.drawable.detail_triangle);
                triangleBottomView.setImageResource(R.drawable.detail_triangle_bottom);
            } else {
                triangleView.setImageResource(R.drawable.night_detail_triangle);
                triangleBottomView.setImageResource(R.drawable.night_detail_triangle_bottom);
            }
            titleView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_display)));
            summaryView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_body3)));
        }


    }
    /**
     * Runs on the shared pool, off the UI thread, and reports back through handler. It builds its
     * own parameters for its action: the device id, and the token only when logged in.
     */
    class FollowTask implements Runnable {
        /**
         * Either "add" or "delete"; only "add" is compared, so any other value takes the remove
         * branch.
         */
        private final String action;

        FollowTask(String action) {
            this.action = action;
        }

        @Override
        public void run() {
            ArrayMap<String, String> requestParams = new ArrayMap<>();
                requestParams.put("deviceid", DeviceInfo.getDeviceId(context));
                if (AccountHelper.isLoggedIn()) {
                    requestParams.put("token", PrefsUtil.getString("TOKEN", ""));
                }
                ArrayMap<String, Object> resultMap;
                // Follow and unfollow use different APIs and different parameter names for the
                // same id.
                if ("add".equals(action)) {
                    //add
                    requestParams.put("pid", String.valueOf(id));
                    resultMap = PlatformAddApi.addPlatform(requestParams);
                } else {
                    //remove
                    requestParams.put("pids", String.valueOf(id));
                    resultMap = SquareApi.postSquare(requestParams);
                }
                // The result map must carry "code" as an Integer; only 200 counts as success.
                int code = (Integer) resultMap.get("code");
                Message message = Message.obtain();
                // On success arg1 is 2, which handleMessage does not act on, so nothing is shown.
                if (code == 200) {
                    message.what = 100;
                    message.arg1 = 2;
                    if("add".equals(action)){
                        // The stored app count moves with the action: a count of 5 becomes 6 after
                        // "add" and 4 after "delete".
                        int count = PrefsUtil.getInt(AccountHelper.appCountKey,0);
                        PrefsUtil.putInt(AccountHelper.appCountKey,count+1);
                    }else{
                        int count = PrefsUtil.getInt(AccountHelper.appCountKey,0);
                        PrefsUtil.putInt(AccountHelper.appCountKey,count-1);
                    }
                    // These static flags make the home grid, app list and column screens reload
                    // the next time they resume or start.
                    HomeGridFragment.setRefreshOnResume(true);
                    AppListFragment.setNeedReload(true);
                    ColumnAllFragment.setRefreshOnStart(true);
                } else {
                    // On failure arg1 is 1 and arg2 carries the server code, which handleMessage
                    // turns into the snackbar text.
                    message.what = 100;
                    message.arg1 = 1;
                    message.arg2 = code;
                }
                handler.sendMessage(message);
        }
    }
    /**
     * Created lazily on the first failure, then reused.
     */
    private SnackbarView snackbar;
    /**
     * Holds the last follow state requested from the button; the snackbar retry reads it when
     * clicked.
     */
    private boolean subscribed;
    private View rootView;

    /**
     * A Handler built with no looper argument binds to the thread that creates the adapter, so
     * messages sent from pool threads are handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 100: //订阅失败的提示
                    if (msg.arg1 == 1) {
                        String message = context.getResources().getString(R.string.server_error);
                        // Codes 400, 500, 1002 and 1003 map to the server error text, and 1004
                        // maps to no data. Any other code keeps the server error text.
                        if (msg.arg2 == 400
                                || msg.arg2 == 1003
                                || msg.arg2 == 500
                                || msg.arg2 == 1002) {
                            message = context.getResources().getString(R.string.server_error);
                        }
                        if (msg.arg2 == 1004) {
                            message = context.getResources().getString(R.string.noData);
                        }
                        // Later failures reuse the same snackbar and only replace its text.
                        if (snackbar != null) {
                            snackbar.setMessage(message);
                            snackbar.show();
                        } else {
                            snackbar = new SnackbarView(context, rootView);
                            snackbar.setMessage(message);
                            // Colour and retry action are set only on creation.
                            snackbar.setBackgroundColor(R.color.warning_red);
                            snackbar.setActionListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retries whichever action was last requested on this screen,
                                    // as recorded in subscribed.
                                    if (subscribed) {
                                        RippleApplication.fixedThreadPool.execute(new FollowTask("add"));
                                    } else {
                                        RippleApplication.fixedThreadPool.execute(new FollowTask("delete"));
                                    }
                                }
                            });
                            snackbar.show();
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Holds one channel row: its source label, publish time, nested article list and divider.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView programView;
        CustomFontTextView publishTimeView;
        RecyclerView channelList;
        View dividerView;
        public ChannelViewHolder(View view) {
            super(view);
            publishTimeView = (CustomFontTextView) view.findViewById(R.id.publish_time);
            programView = (CustomFontTextView) view.findViewById(R.id.programa);
            channelList = (RecyclerView) view.findViewById(R.id.channel_list);
            dividerView = view.findViewById(R.id.divider);

        }
    }


    /**
     * Returns the same array the adapter displays, so changes to it affect the shown rows.
     */
    public JSONArray getItems(){
        return items;
    }
}
