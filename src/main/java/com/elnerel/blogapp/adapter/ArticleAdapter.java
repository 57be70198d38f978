/*
 * Shows a list of article JSON objects as RecyclerView rows in one of three layouts, picked from
 * each article's "template_style", and lets the user open an article or mark it as a favorite.
 * Binding fills in the text, a Glide-loaded cover and the favorite button from the article. It
 * also stores on the button the status last bound or uploaded and clears any pending Timer. A
 * favorite tap, when PrefsState reports a saved state, flips the button and count at once, writes
 * both back into the article, and restarts a one-second Timer for that button. When the Timer
 * fires, the change is saved to the local CollectionId table and an upload task goes to the shared
 * thread pool, which calls CollectionApi only if the status differs from the stored one. Opening
 * an article passes its "aid" and every "aid" of the category list held by DetailActivity.
 */
package com.elnerel.blogapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.ArticleDetailActivity;
import com.elnerel.blogapp.activity.DetailActivity;
import com.elnerel.blogapp.config.PrefsState;
import com.elnerel.blogapp.model.CollectionId;
import com.elnerel.blogapp.api.CollectionApi;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.view.CheckableImageView;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.LoginTipWindow;
import com.elnerel.blogapp.view.ThemeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

/**
 * The holders are inner classes and read this adapter's context. The context must be an Activity,
 * since onCreateViewHolder casts it to one to resolve the divider colour.
 */
public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The activity of this adapter; its holders read it too.
     */
    private Context context;
    /**
     * Each constant's ordinal is the int view type: getItemViewType returns it, and
     * onCreateViewHolder maps ITEM1 to FilterViewHolder, ITEM2 to TextViewHolder and anything else
     * to PlainViewHolder.
     */
    public enum ViewType {
        ITEM1, ITEM2, ITEM3
    }

    /**
     * Each element needs "aid", "title", "summary", "collection_num", "is_collection" and
     * "template_style". Styles 1 and 2 also need an "article_img" object with a "url".
     * toggleFavorite writes into these same objects.
     */
    private JSONArray articles;
    /**
     * Key, as a string, of the category list read from DetailActivity.instance when an article is
     * opened; this adapter's own array is not filtered by it.
     */
    private int categoryId;

    /**
     * The array reference is kept, not copied, so later changes made by the caller or by
     * toggleFavorite show up at the next bind.
     */
    public ArticleAdapter(Context context, JSONArray jsonArray, int categoryId){
        this.context = context;
        this.articles = jsonArray;
        this.categoryId = categoryId;
    }

    /**
     * Click listeners are attached once per holder and read getAdapterPosition at tap time, so a
     * recycled or moved row acts on the article it currently shows.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ViewType.ITEM1.ordinal()) {
            // Style-2 articles use the rip_feed_filter_text layout, into which bind loads a cover.
            final FilterViewHolder filterHolder = new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.rip_feed_filter_text, parent, false));
            filterHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = filterHolder.getAdapterPosition();
                    openArticle(position);
                }
            });

            filterHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = filterHolder.getAdapterPosition();
                    JSONObject jsonObject = articles.getJSONObject(position);
                    toggleFavorite(filterHolder.favNumberView, filterHolder.favoriteView, jsonObject);
                }
            });

            // The divider colour is resolved for the theme only here; onBindViewHolder never
            // resets it, so a holder keeps the colour of the theme it was created in.
            filterHolder.dividerView.setBackground(new ColorDrawable(((Activity) context).getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.divider))));
            return filterHolder;

        } else if(viewType == ViewType.ITEM2.ordinal()){
            // Style-1 articles use rip_feed_text with a cover.
            final TextViewHolder textViewHolder = new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.rip_feed_text, parent, false));
            textViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = textViewHolder.getAdapterPosition();
                    openArticle(position);
                }
            });

            textViewHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = textViewHolder.getAdapterPosition();
                    JSONObject jsonObject = articles.getJSONObject(position);
                    toggleFavorite(textViewHolder.favNumberView, textViewHolder.favoriteView, jsonObject);
                }
            });

            textViewHolder.dividerView.setBackground(new ColorDrawable(((Activity) context).getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.divider))));
            return textViewHolder;

        } else {
            // Every other style inflates the same layout as style 1; onBindViewHolder hides its
            // cover instead of loading one.
            final PlainViewHolder plainViewHolder = new PlainViewHolder(LayoutInflater.from(context).inflate(R.layout.rip_feed_text, parent, false));
            plainViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = plainViewHolder.getAdapterPosition();
                    openArticle(position);
                }
            });

            plainViewHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = plainViewHolder.getAdapterPosition();
                    JSONObject jsonObject = articles.getJSONObject(position);
                    toggleFavorite(plainViewHolder.favNumberView, plainViewHolder.favoriteView, jsonObject);
                }
            });

            plainViewHolder.dividerView.setBackground(new ColorDrawable(((Activity) context).getResources().getColor(ThemeManager.resolveNightResource((Activity) context, R.color.divider))));
            return plainViewHolder;
        }
    }

    /**
     * The holder's class, fixed by getItemViewType through onCreateViewHolder, picks the branch.
     * jsonImage is read for all three branches, but only the first two use it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JSONObject jsonObject = articles.getJSONObject(position);
        JSONObject jsonImage = jsonObject.getJSONObject("article_img");

        if (holder instanceof FilterViewHolder) {
            ((FilterViewHolder) holder).titleView.setText(jsonObject.getString("title"));
            ((FilterViewHolder) holder).snippetView.setText(jsonObject.getString("summary"));
            // The imageid tag holds the URL last loaded into this ImageView, so rebinding a
            // recycled holder to the same cover skips a new Glide request; a different or missing
            // tag starts a load.
            if (((FilterViewHolder) holder).coverView.getTag(R.id.imageid) == null ||
                    !jsonImage.getString("url").equals(((FilterViewHolder) holder).coverView.getTag(R.id.imageid))) {
                ((FilterViewHolder) holder).coverView.setTag(R.id.imageid, jsonImage.getString("url"));
                String url = jsonImage.getString("url");
                // Text after the first "!" is dropped only for GIFs: "p/a.gif!s" gives cutUrl
                // "p/a.gif", suffix "gif", and loads "p/a.gif", while "p/a.jpg!s" loads the full
                // "p/a.jpg!s". With no "." in cutUrl, lastIndexOf gives -1 and the suffix is the
                // whole string.
                String cutUrl = url.split("!")[0];
                String suffix = cutUrl.substring(cutUrl.lastIndexOf(".") + 1);
                String loadUrl = "gif".equals(suffix) ? cutUrl : url;
                ((FilterViewHolder) holder).coverView.setBackgroundColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.bg_image_loading)));
                // Decoded images are not kept in the memory cache, while the downloaded source is
                // kept on disk, so a row shown again reads from disk rather than from memory.
                Glide.with(context)
                        .load(loadUrl)
                        .skipMemoryCache(true)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(((FilterViewHolder) holder).coverView);
            }

            ((FilterViewHolder) holder).favNumberView.setText(jsonObject.getString("collection_num"));
            // Only the exact string "normal" counts as favorited; "cancel", any other value or a
            // missing key leaves the button unchecked.
            if ("normal".equals(jsonObject.getString("is_collection"))) {
                ((FilterViewHolder) holder).favoriteView.setChecked(true);
            } else {
                ((FilterViewHolder) holder).favoriteView.setChecked(false);
            }

            // yfav is filled on every bind with the bound article's status. Between binds, only
            // FavoriteUploadTask changes it. A timer still pending on the button belongs to the
            // article bound before: it runs on, and a tap here starts this article's own.
            ((FilterViewHolder) holder).favoriteView.setTag(R.id.yfav, jsonObject.getString("is_collection"));
            ((FilterViewHolder) holder).favoriteView.setTag(R.id.fav_timer, null);

        } else if (holder instanceof TextViewHolder) {
            ((TextViewHolder) holder).titleView.setText(jsonObject.getString("title"));
            ((TextViewHolder) holder).snippetView.setText(jsonObject.getString("summary"));
            ((TextViewHolder) holder).favNumberView.setText(jsonObject.getString("collection_num"));
            // Same URL caching and GIF handling as in the filter branch.
            if (((TextViewHolder) holder).coverView.getTag(R.id.imageid) == null ||
                    !jsonImage.getString("url").equals(((TextViewHolder) holder).coverView.getTag(R.id.imageid))) {
                ((TextViewHolder) holder).coverView.setTag(R.id.imageid, jsonImage.getString("url"));
                String url = jsonImage.getString("url");
                String cutUrl = url.split("!")[0];
                String suffix = cutUrl.substring(cutUrl.lastIndexOf(".") + 1);
                String loadUrl = "gif".equals(suffix) ? cutUrl : url;
                ((TextViewHolder) holder).coverView.setBackgroundColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.bg_image_loading)));
                Glide.with(context)
                        .load(loadUrl)
                        .skipMemoryCache(true)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(((TextViewHolder) holder).coverView);
            }

            ((TextViewHolder) holder).favNumberView.setText(jsonObject.getString("collection_num"));

            // The checked state mirrors is_collection; toggleFavorite later reads isChecked to
            // decide which way a tap goes.
            if ("normal".equals(jsonObject.getString("is_collection"))) {
                ((TextViewHolder) holder).favoriteView.setChecked(true);
            } else {
                ((TextViewHolder) holder).favoriteView.setChecked(false);
            }

            ((TextViewHolder) holder).favoriteView.setTag(R.id.yfav, jsonObject.getString("is_collection"));
            ((TextViewHolder) holder).favoriteView.setTag(R.id.fav_timer, null);

        } else {
            ((PlainViewHolder) holder).titleView.setText(jsonObject.getString("title"));
            ((PlainViewHolder) holder).snippetView.setText(jsonObject.getString("summary"));
            ((PlainViewHolder) holder).coverView.setVisibility(View.GONE);
            ((PlainViewHolder) holder).favNumberView.setText(jsonObject.getString("collection_num"));

            // Plain rows do no cover work, but the favorite state and tags are bound exactly as in
            // the other branches.
            if ("normal".equals(jsonObject.getString("is_collection"))) {
                ((PlainViewHolder) holder).favoriteView.setChecked(true);
            } else {
                ((PlainViewHolder) holder).favoriteView.setChecked(false);
            }

            ((PlainViewHolder) holder).favoriteView.setTag(R.id.yfav, jsonObject.getString("is_collection"));
            ((PlainViewHolder) holder).favoriteView.setTag(R.id.fav_timer, null);
        }
    }

    /**
     * One row per array element.
     */
    @Override
    public int getItemCount() {
        return articles.size();
    }

    /**
     * Maps template_style 2 to ITEM1 and 1 to ITEM2; any other number, such as 0 or 3, gives
     * ITEM3. getInteger returns null for a missing key, so each article needs this field.
     */
    @Override
    public int getItemViewType(int position) {
        final JSONObject jsonObject = articles.getJSONObject(position);
        return jsonObject.getInteger("template_style").intValue() == 2 ? ViewType.ITEM1.ordinal() :
                (jsonObject.getInteger("template_style").intValue() == 1 ? ViewType.ITEM2.ordinal() : ViewType.ITEM3.ordinal());
    }

    /**
     * The detail screen gets this article's "aid" plus the ids from getArticleIds, which are built
     * from DetailActivity's list rather than from this adapter's array.
     */
    private void openArticle(int position) {
        String articleId = this.articles.getJSONObject(position).getString("aid");
        Intent intent = new Intent(context, ArticleDetailActivity.class);
        intent.putExtra("id", articleId);
        intent.putExtra("idarray", getArticleIds());
        context.startActivity(intent);
    }

    /**
     * Flattens DetailActivity's list for categoryId: each element is a category whose "list" array
     * holds articles, and their "aid" values are appended in order. Example: categories with lists
     * [a, b] and [c] give ["a", "b", "c"]. DetailActivity.instance must be set, and getList must
     * return an array.
     */
    private String[] getArticleIds() {
        List<String> ids = new ArrayList<>();
        JSONArray jsonArray = DetailActivity.instance.getList(String.valueOf(categoryId));

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject category = jsonArray.getJSONObject(i);
            JSONArray articles = category.getJSONArray("list");
            for (int j = 0; j < articles.size(); j++) {
                JSONObject article = articles.getJSONObject(j);
                ids.add(article.getString("aid"));
            }
        }

        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Called from a click on the main thread. The direction comes from the button's state before
     * the toggle, and the count comes from the text on screen, which must parse as an integer.
     */
    private void toggleFavorite(CustomFontTextView favNumberView, CheckableImageView favoriteView, JSONObject jsonObject) {

        if (PrefsState.hasSavedState()) {
            String aid = jsonObject.getString("aid");

            int count = Integer.parseInt(favNumberView.getText().toString());
            String status;

            // Unfavoriting lowers the count but not below zero: "5" becomes "4", and "0" stays
            // "0". Favoriting raises it, so "0" becomes "1".
            if (favoriteView.isChecked()) { // -
                if (count > 0) {
                    favNumberView.setText(String.valueOf(--count));

                }

                status = "cancel";
            } else { // +
                favNumberView.setText(String.valueOf(++count));
                status = "normal";
            }

            favoriteView.toggle();
            // The article keeps the new state and count, so a row bound to it again shows them.
            jsonObject.put("is_collection", status);
            jsonObject.put("collection_num", count);
            // Restarting the timer folds quick taps into one. A tap at 0 ms schedules a run at
            // 1000 ms; a second tap at 400 ms cancels it and schedules one at 1400 ms with the
            // latest status, so only the last state is saved and sent.
            final Timer oldTimer = (Timer) favoriteView.getTag(R.id.fav_timer);
            if (oldTimer != null) {
                oldTimer.cancel();
            }

            final Timer newTimer = new Timer();
            favoriteView.setTag(R.id.fav_timer, newTimer);
            // The task gets its own timer so it can cancel that timer after running. The tag is
            // set first, so a tap before the task fires finds the timer and cancels it.
            newTimer.schedule(new FavoriteTimerTask(aid, status, favoriteView, newTimer), 1000);

        } else {
            // Without a saved state, nothing changes, and a login tip is shown anchored to the
            // button.
            new LoginTipWindow(context).showAt(favoriteView);
        }
    }

    /**
     * Runs on the Timer thread. "cancel" deletes every CollectionId row with this aid. Any other
     * status inserts a row only when none exists, so repeated favorites keep a single row.
     */
    private void updateCollection(String aid, String status) {
        if ("cancel".equals(status)) {
            DataSupport.deleteAll(CollectionId.class, "aid = ?", aid);

        } else {
            long count = DataSupport.where("aid = ?", aid).count(CollectionId.class);

            if (count == 0) {
                CollectionId collectionsId = new CollectionId();
                collectionsId.setAid(aid);
                // Stores only the day, formatted in the device's default time zone.
                collectionsId.setTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                collectionsId.save();
            }
        }
    }

    /**
     * Text colours, cover shadow, cover alpha and the favorite drawable are chosen for the theme
     * when the holder is built, and bind does not change them. Day mode uses translationZ 10, full
     * alpha and toggle_fav; night mode uses translationZ 0, alpha 0.6 and toggle_fav_detail.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleView;
        CustomFontTextView snippetView;
        ImageView coverView;
        CheckableImageView favoriteView;
        CustomFontTextView favNumberView;
        LinearLayout container;
        View dividerView;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public TextViewHolder(View view) {
            super(view);
            this.titleView = (CustomFontTextView) view.findViewById(R.id.title);
            this.snippetView = (CustomFontTextView) view.findViewById(R.id.snippet);
            this.coverView = (ImageView) view.findViewById(R.id.cover);
            this.favoriteView =(CheckableImageView) view.findViewById(R.id.favorite_operation);
            this.favNumberView = (CustomFontTextView) view.findViewById(R.id.fav_number);
            this.container = (LinearLayout)view.findViewById(R.id.container);
            this.dividerView = view.findViewById(R.id.divider);
            titleView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_body3)));
            if (ThemeManager.isDayMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(10);
                }
                coverView.setAlpha(1.0f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(0);
                }
                coverView.setAlpha(0.6f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav_detail));
            }
        }
    }

    /**
     * Same setup as TextViewHolder; only the layout it is inflated from differs.
     */
    public class FilterViewHolder extends RecyclerView.ViewHolder {

        CustomFontTextView titleView;
        CustomFontTextView snippetView;
        ImageView coverView;
        CheckableImageView favoriteView;
        CustomFontTextView favNumberView;
        LinearLayout container;
        View dividerView;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public FilterViewHolder(View view) {
            super(view);
            this.titleView = (CustomFontTextView) view.findViewById(R.id.title);
            this.snippetView = (CustomFontTextView) view.findViewById(R.id.snippet);
            this.coverView = (ImageView) view.findViewById(R.id.cover);
            this.favoriteView =(CheckableImageView) view.findViewById(R.id.favorite_operation);
            this.favNumberView = (CustomFontTextView) view.findViewById(R.id.fav_number);
            this.container = (LinearLayout)view.findViewById(R.id.container);
            this.dividerView = view.findViewById(R.id.divider);

            titleView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_body3)));
            if (ThemeManager.isDayMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(10);
                }
                coverView.setAlpha(1.0f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(0);
                }
                coverView.setAlpha(0.6f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav_detail));
            }
        }
    }

    /**
     * No cover styling, since bind hides the cover; only the text colours and the favorite
     * drawable follow the theme.
     */
    public class PlainViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleView;
        CustomFontTextView snippetView;
        ImageView coverView;
        CheckableImageView favoriteView;
        CustomFontTextView favNumberView;
        LinearLayout container;
        View dividerView;

        public PlainViewHolder(View view) {
            super(view);
            this.titleView = (CustomFontTextView) view.findViewById(R.id.title);
            this.snippetView = (CustomFontTextView) view.findViewById(R.id.snippet);
            this.coverView = (ImageView) view.findViewById(R.id.cover);
            this.favoriteView =(CheckableImageView) view.findViewById(R.id.favorite_operation);
            this.favNumberView = (CustomFontTextView) view.findViewById(R.id.fav_number);
            this.container = (LinearLayout)view.findViewById(R.id.container);
            this.dividerView = view.findViewById(R.id.divider);

            titleView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_body3)));
            if (ThemeManager.isDayMode()) {
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav));
            } else {
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav_detail));
            }
        }
    }

    /**
     * Runs on a pool thread after FavoriteTimerTask has saved the change locally. The yfav tag
     * holds the status last bound or uploaded for the button, and an upload happens only when the
     * new status differs. Example: bound as "normal", one tap sends "cancel", but two quick taps
     * end at "normal", which equals yfav, so nothing is sent.
     */
    class FavoriteUploadTask implements Runnable {

        String status;
        String aid;
        CheckableImageView favoriteView;

        public FavoriteUploadTask(String aid, String status, CheckableImageView favoriteView) {
            this.status = status;
            this.aid = aid;
            this.favoriteView = favoriteView;
        }

        @Override
        public void run() {
            // String.valueOf turns an unset tag into "null", which differs from "normal" and
            // "cancel", so an unset tag lets the upload go ahead.
            String yfav = String.valueOf(favoriteView.getTag(R.id.yfav));
            if (status != null && !status.equals(yfav)) {
                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                arrayMap.put("aid", aid);
                // The stored token, or an empty string when none is saved.
                arrayMap.put("token", PrefsUtil.getString(AccountHelper.tokenKey, ""));
                arrayMap.put("status", status != null ? status : "cancel");
                CollectionApi.addCollection(arrayMap);
                // Recorded after the call so that the next timer on this button compares against
                // the status just sent.
                favoriteView.setTag(R.id.yfav, status);
            }
        }
    }

    /**
     * Runs on the Timer's own thread after the delay. It saves the change locally first, then
     * hands the upload to the shared thread pool and cancels the timer, whose only task this is,
     * so its thread ends.
     */
    class FavoriteTimerTask extends TimerTask {

        String aid;
        String status;
        CheckableImageView favoriteView;
        /**
         * The Timer that scheduled this task; run cancels it.
         */
        Timer timer;

        public FavoriteTimerTask(String aid, String status, CheckableImageView favoriteView, Timer timer) {
            this.aid = aid;
            this.status = status;
            this.favoriteView = favoriteView;
            this.timer = timer;
        }

        @Override
        public void run() {
            // The local save comes first, on this thread, while the network upload is handed to
            // the pool so the Timer thread can end right after.
            updateCollection(aid, status);
            RippleApplication.fixedThreadPool.execute(new FavoriteUploadTask(aid, status, favoriteView));
            timer.cancel();
        }
    }
}
