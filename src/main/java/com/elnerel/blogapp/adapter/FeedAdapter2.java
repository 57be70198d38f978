/*
 * Binds a JSON array of feed entries to rows showing each entry's "desc" name, update time, column
 * and icon, plus a nested vertical list built by ArticleListAdapter from the whole entry. A click
 * on a row's provider area opens DetailActivity with the row's adapter position and the appid of
 * every entry, in list order. Each holder registers with ThemeManager and recolors its text,
 * dividers, icon alpha and triangle images when the theme changes. The context is cast to Activity
 * in several places, so it must be an Activity.
 */
package com.elnerel.blogapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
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
import com.elnerel.blogapp.activity.DetailActivity;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.ThemeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class FeedAdapter2 extends RecyclerView.Adapter {

    /**
     * Every element needs a "desc" object carrying appid, name, update_time, column and icon,
     * because getAppIds and bindItemViewHolder read these fields directly.
     */
    private JSONArray items;
    /**
     * The activity of this adapter; its holders read it too and cast it to Activity.
     */
    private Context context;

    public FeedAdapter2(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
        // Together with getItemId, the stable id is the row index, not anything tied to the entry.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType arrives as createItemViewHolder's position parameter, which that method does
        // not read.
        return createItemViewHolder(parent, viewType);
    }

    public class FeedViewHolder extends RecyclerView.ViewHolder implements ThemeManager.ThemeListener{
        CustomFontTextView publishTime, title, channel;
        ImageView icon,listTriangle,listTriangleBottom;
        View feedProvider,divider,dividerHead;
        RecyclerView channelList;

        public FeedViewHolder(View itemView) {
            super(itemView);
            // Registration in the constructor means every created holder hears later theme
            // changes.
            ThemeManager.addListener(this);
            publishTime = (CustomFontTextView) itemView.findViewById(R.id.publish_time);
            title = (CustomFontTextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            channel = (CustomFontTextView) itemView.findViewById(R.id.channel);
            channelList = (RecyclerView) itemView.findViewById(R.id.channel_list);
            feedProvider = itemView.findViewById(R.id.rip_feed_provider);
            divider = itemView.findViewById(R.id.divider);
            dividerHead = itemView.findViewById(R.id.divider_head);
            listTriangle = (ImageView) itemView.findViewById(R.id.list_triangle);
            listTriangleBottom = (ImageView) itemView.findViewById(R.id.list_triangle_bottom);
            // The colors and alpha set here are set again by the onThemeChanged call at the end of
            // the constructor, which also picks the triangle images.
            divider.setBackground(new ColorDrawable(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.divider))));
            dividerHead.setBackground(new ColorDrawable(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.divider))));
            publishTime.setTextColor(ContextCompat.getColor(context,ThemeManager.resolveNightResource(context,R.color.text_caption2)));
            title.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_color_black)));
            channel.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_caption2)));
            if (ThemeManager.isDayMode()) {
                icon.setAlpha(1.0f);
            } else {
                icon.setAlpha(0.6f);
            }
            onThemeChanged();
        }

        @Override
        public void onThemeChanged() {
            // Day mode keeps the icon and bottom triangle fully opaque; night mode dims both to
            // 0.6 and swaps in the night triangle drawables, while colors come through
            // resolveNightResource.
            if (ThemeManager.isDayMode()) {
                icon.setAlpha(1f);
                listTriangle.setImageResource(R.drawable.list_triangle);
                listTriangleBottom.setImageResource(R.drawable.list_triangle_bottom);
                listTriangleBottom.setAlpha(1f);
            } else {
                icon.setAlpha(0.6f);
                listTriangle.setImageResource(R.drawable.night_list_triangle);
                listTriangleBottom.setImageResource(R.drawable.night_list_triangle_bottom);
                listTriangleBottom.setAlpha(0.6f);
            }
            publishTime.setTextColor(ContextCompat.getColor(context,ThemeManager.resolveNightResource(context,R.color.text_caption2)));
            title.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_color_black)));
            channel.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_caption2)));
            divider.setBackground(new ColorDrawable(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.divider))));
            dividerHead.setBackground(new ColorDrawable(context.getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.divider))));
        }

    }

    public FeedViewHolder createItemViewHolder(ViewGroup parent, int position) {
        final FeedViewHolder viewHolder = new FeedViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home_list, parent, false));
        // Attached once per holder; the position is read at click time, so it follows whatever row
        // the holder was last bound to.
        viewHolder.feedProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("id", viewHolder.getAdapterPosition());
                // Built when clicked, from the current items, so a list swapped in by setItems is
                // what DetailActivity receives.
                intent.putExtra("idarray", getAppIds());
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.sb__bottom_in, 0);
            }
        });
        return viewHolder;
    }

    private String[] getAppIds() {
        // Indexes match adapter positions, so the "id" extra points into this array; entries with
        // appids 5 and 9 give {"5","9"}.
        String[] ids = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ids[i] = String.valueOf(items.getJSONObject(i).getJSONObject("desc").getInteger("appid"));
        }
        return ids;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((FeedViewHolder) holder, position);
    }

    public void bindItemViewHolder(final FeedViewHolder holder, int position) {
        final JSONObject item = items.getJSONObject(position);
        JSONObject desc = item.getJSONObject("desc");
        holder.title.setText(desc.getString("name"));
        holder.publishTime.setText(desc.getString("update_time"));
        holder.channel.setText(desc.getString("column"));
        // The icon URL is cached in the view tag, so rebinding the same URL to the same holder
        // skips Glide; a recycled holder with another URL reloads, reading from disk but not from
        // the memory cache.
        if (holder.icon.getTag(R.id.imageid) == null || !desc.getString("icon").equals(holder.icon.getTag(R.id.imageid))) {
            holder.icon.setTag(R.id.imageid, desc.getString("icon"));
            Glide.with(RippleApplication.getContext()).load(desc.getString("icon")).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(holder.icon);
        }

        // A new adapter and layout manager are set on every bind, so the nested list always
        // reflects this entry.
        ArticleListAdapter articleAdapter = new ArticleListAdapter(context, item);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        holder.channelList.setLayoutManager(manager);
        holder.channelList.setAdapter(articleAdapter);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(JSONArray items) {
        // Swaps the reference only and sends no notification; callers must notify the adapter for
        // rows to redraw.
        this.items = items;
    }

    public JSONArray getItems() {
        return this.items;
    }


}
