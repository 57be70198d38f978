/*
 * Lists explore sections in a RecyclerView, one row per element of items, each with a title, an
 * intro and a four-column grid backed by a FollowAdapter, followed by one footer row. Tapping a
 * section opens ColumnAllActivity with that section's pcid, name and intro. The footer opens
 * EmailActivity when the user is logged in and LoginActivity otherwise. A static dataChanged flag
 * lets the next bind reuse a holder's existing inner adapter with a new list instead of building a
 * new one.
 */
package com.elnerel.blogapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.ColumnAllActivity;
import com.elnerel.blogapp.activity.EmailActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.ThemeManager;

public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private JSONArray items;
    private View rootView;
    /**
     * Set by getItemViewType and read by onCreateViewHolder to decide whether the holder being
     * created is the footer.
     */
    private int currentPosition;
    /**
     * Static, so it is shared by every instance of this adapter; it is cleared after the first
     * item bind that uses it.
     */
    private static boolean dataChanged = false;

    public static void setDataChanged(boolean serverUpdate) {
        ExploreAdapter.dataChanged = serverUpdate;
    }

    public ExploreAdapter(Context context, JSONArray items, View rootView) {
        this.context = context;
        this.items = items;
        this.rootView = rootView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The footer is created when the most recent getItemViewType call was for position
        // items.size(), the last row.
        if (currentPosition == items.size()) {
            View footView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_foot, parent, false);
            holder = new FootViewHolder(footView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore, parent, false);
            holder = new ItemViewHolder(itemView);
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer row has no data to bind; with 3 items, position 3 is skipped here.
        if (items.size() != position) {
            final JSONObject item = items.getJSONObject(position);
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).titleView.setText(item.getString("name"));
                ((ItemViewHolder) holder).descriptionView.setText(item.getString("intro"));
                ((ItemViewHolder) holder).moduleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ColumnAllActivity receives the section's pcid, name and intro as extras.
                        Intent intent = new Intent(context, ColumnAllActivity.class);
                        intent.putExtra("pcid", item.getString("pcid"));
                        intent.putExtra("appname", item.getString("name"));
                        intent.putExtra("intro", item.getString("intro"));
                        ((Activity)context).startActivity(intent);
                    }
                });
                final JSONArray columnItems = item.getJSONArray("items");
                // When dataChanged is set, the holder's existing innerAdapter gets the new list,
                // and the flag is cleared right away, so only this one bind takes this path.
                if (dataChanged) {
                    ((ItemViewHolder) holder).innerAdapter.setList(columnItems);
                    ((ItemViewHolder) holder).innerAdapter.notifyDataSetChanged();
                    setDataChanged(false);
                } else {
                    ((ItemViewHolder) holder).innerAdapter =
                            new FollowAdapter(context, columnItems, rootView);
                    GridLayoutManager layoutGrid = new GridLayoutManager(context, 4);
                    ((ItemViewHolder) holder).itemList.setLayoutManager(layoutGrid);
                    ((ItemViewHolder) holder).itemList.setAdapter(((ItemViewHolder) holder).innerAdapter);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the position itself, so each row has its own view type.
        currentPosition = position;

        return position;
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty items array still shows the footer.
        return items.size() + 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only applies when the list uses a GridLayoutManager.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Since the view type equals the position, only position 0 spans all columns;
                    // with a span count of 2, position 0 gets 2 and every other row gets 1.
                    return getItemViewType(position) == 0 ? gridManager.getSpanCount() : 1;
                }
            });
        }


    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the change to show.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    /**
     * Holds one section row; innerAdapter stays on the holder so a later bind with dataChanged set
     * can reuse it.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        FollowAdapter innerAdapter;
        CustomFontTextView titleView;
        CustomFontTextView descriptionView;
        RecyclerView itemList;
        LinearLayout moduleLayout;
        TextView headLineView;
        TextView footLineView;
        View dividerView;
        CustomFontTextView readAllView;

        public ItemViewHolder(View view) {
            super(view);
            titleView = (CustomFontTextView) view.findViewById(R.id.title);
            descriptionView = (CustomFontTextView) view.findViewById(R.id.description);
            itemList = (RecyclerView) view.findViewById(R.id.itemlist);
            moduleLayout = (LinearLayout) view.findViewById(R.id.app_modeal);
            headLineView = (TextView) view.findViewById(R.id.head_line);
            footLineView = (TextView) view.findViewById(R.id.foot_line);
            dividerView = view.findViewById(R.id.divider);
            readAllView = (CustomFontTextView) view.findViewById(R.id.read_all);
            // Text and line colours are fixed once per holder from the current theme, which
            // requires context to be an Activity.
            if (ThemeManager.isDayMode()) {
                readAllView.setTextColor(((Activity) context).getResources().getColor(R.color.text_title));
            } else {
                readAllView.setTextColor(((Activity) context).getResources().getColor(R.color.white_80_transparency));
            }
            titleView.setTextColor(ContextCompat.getColor(context,
                    ThemeManager.resolveNightResource(context, R.color.text_headline)));
            descriptionView.setTextColor(((Activity) context).getResources()
                    .getColor(ThemeManager.resolveNightResource(
                            ((Activity) context), R.color.text_body3)));


            dividerView.setBackground(new ColorDrawable(((Activity) context).getResources()
                    .getColor(ThemeManager.resolveNightResource(
                                    ((Activity) context), R.color.divider))
                    ));
            headLineView.setBackground(new ColorDrawable(((Activity) context).getResources()
                    .getColor(ThemeManager.resolveNightResource(
                                    ((Activity) context), R.color.grey_96))
                    ));
            footLineView.setBackground(new ColorDrawable(((Activity) context).getResources()
                    .getColor(ThemeManager.resolveNightResource(
                                    ((Activity) context), R.color.grey_93))
                    ));
        }
    }

    /**
     * The footer's sub title starts the login or email screen; its title colour follows the theme.
     */
    class FootViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView subTitleView;
        CustomFontTextView titleFootView;

        public FootViewHolder(View view) {
            super(view);
            subTitleView = (CustomFontTextView) view.findViewById(R.id.sub_title);
            subTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login check and startActivity call run on the shared pool thread, not
                    // the UI thread.
                    RippleApplication.fixedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Logged-in users go to EmailActivity; everyone else goes to
                            // LoginActivity first.
                            if(AccountHelper.isLoggedIn()){
                                Intent i = new Intent(context, EmailActivity.class);
                               ((Activity)context).startActivity(i);
                            }else{
                                Intent i = new Intent(context, LoginActivity.class);
                                ((Activity)context).startActivity(i);
                            }

                        }
                    });

                }
            });
            titleFootView = (CustomFontTextView) view.findViewById(R.id.title_foot);
            titleFootView.setTextColor(((Activity) context).getResources()
                    .getColor(ThemeManager.resolveNightResource(
                            context, R.color.text_headline)));
        }
    }


}
