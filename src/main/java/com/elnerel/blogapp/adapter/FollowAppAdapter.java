/*
 * Shows followed apps as rows followed by one "add app" tile, and offers an edit mode for
 * unfollowing several apps at once. A long press on an app row enters edit mode with that row
 * checked and shows a Snackbar with the selection count, whose action runs deleteSelected; later
 * clicks toggle rows, recorded in selectedItems, the static selectedAppIds and selectedCount.
 * Outside edit mode a row click opens DetailActivity with the bound position and every pid, and
 * the tile opens ExploreAppsActivity. Deletion removes rows locally, saves ids and the app count
 * to preferences, and posts the unfollow on RippleApplication.fixedThreadPool. The static context,
 * cast to Activity, is shared by all holders.
 */
package com.elnerel.blogapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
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
import com.elnerel.blogapp.activity.ExploreAppsActivity;
import com.elnerel.blogapp.api.SquareApi;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.DeviceInfo;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarUtil;
import com.elnerel.blogapp.util.StringUtils;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.ThemeManager;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class FollowAppAdapter extends RecyclerView.Adapter {

    private JSONArray items;
    /**
     * Holds the same JSONObject instances as items, so items.removeAll in deleteSelected drops
     * exactly the selected rows.
     */
    private JSONArray selectedItems;
    private boolean editMode = false;
    /**
     * Static so the static FollowAppViewHolder can read it; each new adapter overwrites it for all
     * instances.
     */
    private static Context context;
    private Snackbar snackbar;
    /**
     * Set to 1 on a long press and moved up or down by updateSelectedCount; it is the number the
     * Snackbar shows.
     */
    private int selectedCount;
    /**
     * Static and shared across instances. deleteSelected hands BatchUnfollowTask a copy and clears
     * it; a long press that enters edit mode starts it afresh.
     */
    private static List<Integer> selectedAppIds = new ArrayList<>();

    public FollowAppAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
        this.selectedItems = new JSONArray();
        setHasStableIds(true);
    }

    public void setEditModeAt(boolean editMode, int position) {
        // The long-pressed row has already set its own check state, and rebinding would reset it
        // to unselected, so that row is skipped; for position 3 the first range refreshes rows 0
        // to 2 and the second starts at row 4.
        this.editMode = editMode;
        // refresh every item except the one at position
        if (position == 0) {
            notifyItemRangeChanged(1, getItemCount());
        } else {
            notifyItemRangeChanged(0,position);
            notifyItemRangeChanged(position+1, getItemCount());
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // A full rebind shows every checkbox unselected again; the selection lists are left alone
        // until the next long press or deleteSelected.
        notifyDataSetChanged();

        if (snackbar != null) {
            // Dropping the reference after dismissing means the next long press builds a fresh
            // Snackbar.
            snackbar.dismiss();
            snackbar = null;
        }

    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Only one layout is inflated, whatever the view type.
     */
    public FollowAppViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rip_choice_follow_app, parent, false);
        return new FollowAppViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the row index, so the tile's id is items.size().
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((FollowAppViewHolder) holder, position);
    }



    public void bindItemViewHolder(final FollowAppViewHolder holder, final int position) {

        // A JSONException while reading an item ends the bind without error, keeping whatever
        // views were already set.
        try {
            final ImageView choicePanel = holder.choicePanel;
            final ImageView unreadDot = holder.unreadDot;
            final LinearLayout normalPanel = holder.normalPanel;
            final ImageView icon = holder.icon;
            // Positions below items.size() are app rows and position items.size() is the tile; an
            // empty list therefore shows the tile alone.
            if (items.size() > 0 && position < items.size()) {

                final JSONObject item = items.getJSONObject(position);
                holder.title.setVisibility(View.VISIBLE);
                if (item != null) {
                    // The image URL is cached in the icon tag to skip repeat loads; checking a row
                    // clears this tag and unchecking restores it, so a checked row reloads its
                    // icon on its next bind.
                    if (icon.getTag(R.id.imageid) == null || !item.getString("image").equals(String.valueOf(icon.getTag(R.id.imageid)))) {
                        icon.setTag(R.id.imageid, item.getString("image"));
                        Glide.with(context).load(item.getString("image")).skipMemoryCache(true).centerCrop().into(holder.icon);
                    }

                    holder.title.setText(item.getString("name"));
                    // The dot is shown only when is_standardred equals "y"; any other value or
                    // null hides it.
                    holder.unreadDot.setVisibility("y".equals(item.getString("is_standardred")) ? View.VISIBLE : View.INVISIBLE);
                    holder.updateTime.setText(item.getString("pretty_time"));
                }
                // Edit mode swaps the normal panel for the checkbox, and the next line sets the
                // checkbox image to match.
                holder.normalPanel.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
                // Every bind shows the checkbox unselected and clears the row's checked tag to
                // match. setEditMode(false) relies on this to clear visible checks.
                choicePanel.setImageResource(R.drawable.checkbox_unselected);
                holder.rootView.setTag(R.id.ischeck, false);
                holder.choicePanel.setVisibility(!isEditMode() ? View.GONE : View.VISIBLE);
                // Created on every bind, capturing this bind's item, position and views.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isEditMode()) {
                            // A missing tag counts as unchecked, so the first click checks the
                            // row.
                            if (view.getTag(R.id.ischeck) == null || !(boolean) view.getTag(R.id.ischeck)) {

                                view.setTag(R.id.ischeck, true);
                                choicePanel.setImageResource(R.drawable.checkbox_selected);
                                updateSelectedCount(1);
                                // Each check adds to both lists together, keeping selectedAppIds
                                // and selectedItems in step.
                                selectedAppIds.add(item.getInteger("pid"));
                                selectedItems.add(item);
                                icon.setTag(R.id.imageid,null);
                            } else {
                                view.setTag(R.id.ischeck, false);
                                choicePanel.setImageResource(R.drawable.checkbox_unselected);
                                updateSelectedCount(0);
                                // getInteger returns an Integer, so this removes the first
                                // matching pid as an object, not by index.
                                selectedAppIds.remove(item.getInteger("pid"));
                                selectedItems.remove(item);
                                icon.setTag(R.id.imageid, item.getString("image"));
                            }
                        } else {
                            unreadDot.setVisibility(View.INVISIBLE);
                            Intent intent = new Intent(context, DetailActivity.class);
                            // This is the position captured at bind time, used as an index into
                            // the pid array below.
                            intent.putExtra("id", position);
                            intent.putExtra("idarray", getPidArray());
                            ((Activity) context).startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.sb__bottom_in, 0);
                            // Rows whose is_standardred is "y" also send the click in the
                            // background through SquareClickTask.
                            if ("y".equals(item.getString("is_standardred"))) {
                                squareClick(item.getIntValue("pid"));
                            }
                        }
                    }
                });
                // The rank label shows only when rank is present and non-empty; otherwise it is
                // removed from layout.
                if (item.get("rank") != null && !"".equals(item.getString("rank"))){
                    holder.peopleTitle.setText(item.getString("rank"));
                    holder.peopleTitle.setVisibility(View.VISIBLE);
                }else {
                    holder.peopleTitle.setVisibility(View.GONE);
                }
                holder.rootView.setVisibility(View.VISIBLE);
                holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (!isEditMode()) {
                            // Marks this row checked before setEditModeAt, which skips rebinding
                            // it, so the tag and selected image stay.
                            view.setTag(R.id.ischeck, true);
                            normalPanel.setVisibility(View.GONE);
                            choicePanel.setVisibility(View.VISIBLE);
                            choicePanel.setImageResource(R.drawable.checkbox_selected);
                            setEditModeAt(true, position);
                            // a selection left by back press (setEditMode(false)) is dropped
                            selectedItems.clear();
                            selectedAppIds.clear();
                            selectedItems.add(item);
                            selectedAppIds.add(item.getInteger("pid"));
                            icon.setTag(R.id.imageid, null);
                            selectedCount = 1;
                            // The select_apps_number format string takes the count, which is 1 at
                            // this point.
                            String msg = String.format(context.getResources().getString(R.string.select_apps_number), selectedCount);
                            // Kept in the field so updateSelectedCount can change its text and
                            // setEditMode can dismiss it.
                            snackbar = SnackbarUtil.make(view, msg, Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.icon_delete, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    deleteSelected();
                                }
                            });
                            snackbar.show();
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also fire for it.
                        return true;
                    }
                });
            } else {
                // trailing "add app" tile
                if (icon.getTag(R.id.imageid) == null || !String.valueOf(R.drawable.add_app).equals(String.valueOf(icon.getTag(R.id.imageid)))) {
                    icon.setTag(R.id.imageid, R.drawable.add_app);
                    icon.setImageResource(R.drawable.add_app);
                }
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ExploreAppsActivity.class);
                        context.startActivity(intent);
                    }
                });
                // drops the long press an app row may have left on a reused holder
                holder.rootView.setOnLongClickListener(null);
                holder.peopleTitle.setText("");
                holder.title.setVisibility(View.GONE);
                holder.normalPanel.setVisibility(View.GONE);
                holder.choicePanel.setVisibility(View.GONE);
                // The tile is hidden while in edit mode and shown otherwise.
                holder.rootView.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
            }

        } catch (JSONException e) {

        }
    }

    private String[] getPidArray() {
        // Same order as the rows, so a row's bound position indexes its own pid; pids 12 and 30
        // give {"12","30"}.
        String[] ids = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ids[i] = String.valueOf(items.getJSONObject(i).getInteger("pid"));
        }
        return ids;
    }

    @Override
    public int getItemCount() {
        // one extra item for the "add app" tile
        return items.size() + 1;
    }


    private void updateSelectedCount(int isSelected) {
        // 0 means one row was unchecked and any other value means one was checked; unchecking at a
        // count of 0 leaves it at 0, and 2 goes to 1.
        if (isSelected == 0) {
            if (selectedCount > 0) {
                selectedCount--;
                String msg = String.format(context.getResources().getString(R.string.select_apps_number), selectedCount);
                SnackbarUtil.setText(snackbar, msg);
            } else {
                String msg = String.format(context.getResources().getString(R.string.select_apps_number), 0);
                SnackbarUtil.setText(snackbar, msg);
            }
        } else {
            selectedCount++;
            String msg = String.format(context.getResources().getString(R.string.select_apps_number), selectedCount);
            SnackbarUtil.setText(snackbar, msg);
        }
    }

    /**
     * Order matters. Ids are saved first, then the selected items are removed from items, and then
     * edit mode ends. The app count is lowered by selectedItems.size() before that list is
     * cleared. The pool task posts a copy of selectedAppIds, which is cleared here.
     */
    private void deleteSelected() {
        // Saved before selectedAppIds is cleared at the end of this method.
        PrefsUtil.putString("delAppID",StringUtils.join(selectedAppIds,","));
        // Removes by equality of the same JSONObject instances, so only the checked rows go.
        items.removeAll(selectedItems);
        setEditMode(false);
        // With 5 stored and 2 selected this saves 3; with 0 stored and 2 selected the result, -2,
        // is saved as 0.
        int appCount = PrefsUtil.getInt(AccountHelper.appCountKey,0) - selectedItems.size();
        PrefsUtil.putInt(AccountHelper.appCountKey,appCount<=-1?0:appCount);
        selectedItems.clear();
        // A copy is passed so clearing selectedAppIds on the next line cannot empty the list
        // before the pool thread runs the task.
        RippleApplication.fixedThreadPool.execute(new BatchUnfollowTask(new ArrayList<>(selectedAppIds)));
        selectedAppIds.clear();

    }

    private void squareClick(int pid) {
        // Runs on the pool thread, off the UI thread, so the click handler returns right away.
        RippleApplication.fixedThreadPool.execute(new SquareClickTask(pid));
    }

    /**
     * Static, so it reaches the outer class only through the static context.
     */
    static class FollowAppViewHolder extends RecyclerView.ViewHolder implements ThemeManager.ThemeListener{
        ImageView icon, unreadDot,choicePanel,homeTriangle,homeTriangleBottom;
        CustomFontTextView title, updateTime,peopleTitle;
        LinearLayout normalPanel;
        View rootView;

        public FollowAppViewHolder(View itemView) {
            super(itemView);
            // Registering here lets every holder hear later theme changes; the call at the end of
            // the constructor applies the current mode at once.
            ThemeManager.addListener(this);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (CustomFontTextView) itemView.findViewById(R.id.title);
            normalPanel = (LinearLayout) itemView.findViewById(R.id.panel_normal);
            unreadDot = (ImageView) itemView.findViewById(R.id.unread);
            updateTime = (CustomFontTextView) itemView.findViewById(R.id.update_time);
            choicePanel = (ImageView) itemView.findViewById(R.id.panel_choice);
            rootView = itemView;
            homeTriangle = (ImageView) itemView.findViewById(R.id.Home_triangle);
            homeTriangleBottom = (ImageView) itemView.findViewById(R.id.Home_triangle_bottom);
            peopleTitle = (CustomFontTextView) itemView.findViewById(R.id.people_title);
            title.setTextColor(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.text_title)));
            peopleTitle.setTextColor(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.text_caption3)));
            updateTime.setTextColor(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.text_caption3)));
            onThemeChanged();
        }

        @Override
        public void onThemeChanged() {
            // Day mode keeps the icon fully opaque; night mode dims it to 0.8 and swaps in the
            // night triangle images.
            if (ThemeManager.isDayMode()) {
                homeTriangleBottom.setImageResource(R.drawable.triangle_bottom);
                homeTriangle.setImageResource(R.drawable.triangle);
                icon.setAlpha(1.0f);
            } else {
                homeTriangleBottom.setImageResource(R.drawable.night_triangle_bottom);
                homeTriangle.setImageResource(R.drawable.night_triangle);
                icon.setAlpha(0.8f);
            }
            title.setTextColor(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.text_title)));
            peopleTitle.setTextColor(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.text_caption3)));
            updateTime.setTextColor(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.text_caption3)));
        }

    }

    /**
     * Posts all pids it was given as one comma-joined value.
     */
    static class BatchUnfollowTask implements Runnable {

        /**
         * The list from deleteSelected is a fresh copy that only this task holds.
         */
        List<Integer> pids;

        public BatchUnfollowTask(List<Integer> pids) {
            this.pids = pids;
        }

        @Override
        public void run() {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("deviceid", DeviceInfo.getDeviceId(RippleApplication.getContext()));
            // The token is sent only when one is stored: a null default detects its absence, then
            // the value is read again.
            if (PrefsUtil.getString(AccountHelper.tokenKey, null) != null) {
                params.put("token", PrefsUtil.getString(AccountHelper.tokenKey, ""));
            }

            params.put("pids", StringUtils.join(pids,","));
            // Runs on the pool thread that deleteSelected submitted this task to.
            SquareApi.postSquare(params);

        }
    }

    static class SquareClickTask implements Runnable {

        int pid;

        public SquareClickTask(int pid) {
            this.pid = pid;
        }

        @Override
        public void run() {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("deviceid", DeviceInfo.getDeviceId(RippleApplication.getContext()));
            if (PrefsUtil.getString(AccountHelper.tokenKey, null) != null) {
                params.put("token", PrefsUtil.getString(AccountHelper.tokenKey, ""));
            }
            // Sends a single pid, unlike BatchUnfollowTask, which sends a joined list.
            params.put("pid", String.valueOf(pid));
            SquareApi.squareClick(params);
        }
    }
}
