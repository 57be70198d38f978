/*
 * Shows a JSON array of favourited feed entries in a RecyclerView, picking one of five row layouts
 * from each entry's template_style. Holders are built once with theme colours and click listeners;
 * binding only fills text, images and the favourite state. A body click opens the article screen
 * and a provider click opens the detail screen, each with an id array built from every row. A
 * favourite tap updates the count and check mark at once, then restarts a one-second Timer kept on
 * the button. When that timer fires, FavoriteDelayTask updates the local CollectionId records and
 * hands FavoriteSyncTask to the shared pool, which sends the status unless the button's tag shows
 * it was already sent.
 */
package com.elnerel.blogapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.ArticleDetailActivity;
import com.elnerel.blogapp.activity.DetailActivity;
import com.elnerel.blogapp.api.CollectionApi;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.model.CollectionId;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.view.CheckableImageView;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.ThemeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

/**
 * Row positions index straight into data, so every lookup here by adapter position reads the entry
 * currently shown in that row.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view holders read it in their constructors to apply theme colours. It is set by the
     * constructor before any holder is built.
     */
    private Context context;

    /**
     * Each entry is a JSONObject read by key: aid, platform_id, template_style, is_collection,
     * collection_num and the display fields. Only the reference is held, so the same array is
     * shared with whoever passed it in.
     */
    private JSONArray data;

    /**
     * Both callbacks return false, which lets Glide go on with its default handling of the target
     * on success and on failure.
     */
    private RequestListener<String, GlideDrawable> imageListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * The context is cast to Activity in the click handlers and theme code, so for the three
     * text-style rows it must be an Activity or those casts throw ClassCastException.
     */
    public FeedAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Only the ordinals are used, as view-type ids 0 to 4. getItemViewType and onCreateViewHolder
     * both go through ordinal(), so reordering the constants changes the ids on both sides
     * together.
     */
    public enum FeedItemType{
        ITEM1, ITEM2, ITEM3, ITEM4, ITEM5
    }

    /**
     * Listeners read getAdapterPosition when clicked rather than capturing a position here, so a
     * recycled holder acts on whichever row it shows at that moment. Theme colours are applied
     * once per holder here, not on each bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Every branch assigns holder, since the final else takes any view type not matched above.
        RecyclerView.ViewHolder holder = null;

        // ITEM1, template_style 2, uses the fav_rip_feed_filter_text layout.
        if(viewType == FeedItemType.ITEM1.ordinal()){
            final ArticleViewHolder articleHolder = new ArticleViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.fav_rip_feed_filter_text, parent, false));
            holder = articleHolder;

            //设置事件响应
            articleHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = articleHolder.getAdapterPosition();
                    // The position is looked up at click time, so it follows any inserts or
                    // removals made since the holder was bound.
                    openArticle(position);
                }
            });

            // Opens the detail screen for the provider strip of this row.
            articleHolder.providerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DetailActivity.class);
                    // The id extra is the row position as an int, not a platform id.
                    intent.putExtra("id", articleHolder.getAdapterPosition());
                    // The idarray holds every row's platform_id in row order, so index position in
                    // it belongs to this row.
                    intent.putExtra("idarray", getPlatformIds());
                    ((Activity)context).startActivity(intent);
                }
            });

            // The aid is read from the current data entry so that a recycled holder toggles the
            // row it now shows.
            articleHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = articleHolder.getAdapterPosition();
                    JSONObject jsonObject = data.getJSONObject(position);
                    String aid = jsonObject.getString("aid");
                    // The count view and the button are passed so toggleFavorite can change both
                    // at once.
                    toggleFavorite(articleHolder.favNumberView, articleHolder.favoriteView, aid);
                }
            });

            //设置主题
            articleHolder.dividerView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.divider))));
            // bg_default is resolved through ThemeManager so night mode gets its own colour. This
            // is done once, so a holder keeps the colours of the theme it was built under.
            articleHolder.providerView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.bg_default))));
            // The root uses the same background as the provider strip.
            articleHolder.rootView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.bg_default))));
            // Both dividers use the divider colour.
            articleHolder.dividerHeadView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.divider))));
        }else if(viewType == FeedItemType.ITEM2.ordinal()){
            // ITEM2, template_style 1, inflates fav_rip_feed_text with a cover image.
            final TextViewHolder textHolder = new TextViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.fav_rip_feed_text, parent, false));
            // Wiring matches ITEM1 but is typed to TextViewHolder.
            holder = textHolder;

            // A body click opens the article for this row.
            textHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = textHolder.getAdapterPosition();
                    openArticle(position);
                }
            });

            // As in ITEM1, the row position goes in id and every platform_id goes in idarray.
            textHolder.providerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The platform_id array is built fresh from data on each click.
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("id", textHolder.getAdapterPosition());
                    intent.putExtra("idarray", getPlatformIds());
                    ((Activity)context).startActivity(intent);
                }
            });

            // The favourite click for ITEM2 rows, resolved by adapter position.
            textHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = textHolder.getAdapterPosition();
                    JSONObject jsonObject = data.getJSONObject(position);
                    String aid = jsonObject.getString("aid");
                    toggleFavorite(textHolder.favNumberView, textHolder.favoriteView, aid);
                }
            });

            //设置主题
            textHolder.dividerView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.divider))));
            // Provider and root get bg_default and the dividers get divider, as in ITEM1.
            textHolder.providerView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.bg_default))));
            textHolder.rootView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.bg_default))));
            textHolder.dividerHeadView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.divider))));
        }else if(viewType == FeedItemType.ITEM3.ordinal()){
            // ITEM3, template_style 3, inflates the same layout as ITEM2. The difference is in
            // onBindViewHolder, which hides the cover.
            final TextNoCoverViewHolder nocoverHolder = new TextNoCoverViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.fav_rip_feed_text, parent, false));
            // Listeners and theme follow the ITEM2 pattern.
            holder = nocoverHolder;

            // A body click opens this row's article.
            nocoverHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = nocoverHolder.getAdapterPosition();
                    openArticle(position);
                }
            });

            // The provider click carries this row's position.
            nocoverHolder.providerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("id", nocoverHolder.getAdapterPosition());
                    intent.putExtra("idarray", getPlatformIds());
                    ((Activity)context).startActivity(intent);
                }
            });

            // The favourite click for rows without a cover.
            nocoverHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = nocoverHolder.getAdapterPosition();
                    JSONObject jsonObject = data.getJSONObject(position);
                    String aid = jsonObject.getString("aid");
                    toggleFavorite(nocoverHolder.favNumberView, nocoverHolder.favoriteView, aid);
                }
            });

            //设置主题
            nocoverHolder.dividerView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.divider))));
            // The theme is applied the same way as for ITEM2.
            nocoverHolder.providerView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.bg_default))));
            // The root background is bg_default.
            nocoverHolder.rootView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.bg_default))));
            // The header divider uses the divider colour.
            nocoverHolder.dividerHeadView.setBackground(new ColorDrawable(
                    ((Activity) context).getResources().getColor(ThemeManager.resolveNightResource(
                            (Activity) context, R.color.divider))));
        }else if(viewType == FeedItemType.ITEM4.ordinal()){
            // ITEM4, template_style 4, gets only a root click: no favourite button and no theme
            // colours.
            final SinglePicViewHolder singlePicViewHolder = new SinglePicViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.fav_rip_feed_single_pic, parent, false));
            // The holder is returned with its root listener only.
            holder = singlePicViewHolder;

            // A click anywhere on the root opens the article.
            singlePicViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = singlePicViewHolder.getAdapterPosition();
                    openArticle(position);
                }
            });
        }else{
            // Any other template_style, or a missing style once unboxed, arrives here as ITEM5
            // with a root click only.
            final VideoViewHolder videoViewHolder = new VideoViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.fav_rip_feed_video, parent, false));
            // The video holder has only its root view.
            holder = videoViewHolder;

            // A root click opens the article.
            videoViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = videoViewHolder.getAdapterPosition();
                    openArticle(position);
                }
            });
        }

        // The holder is never null here, because the else branch covers every remaining view type.
        return holder;
    }

    /**
     * Only the three text-style holder classes have branches here. Each one resets the favourite
     * tags so state left from the row bound before does not carry over.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // position is valid within data.size() because getItemCount returns that size.
        JSONObject jsonObject = data.getJSONObject(position);

        if(holder instanceof ArticleViewHolder){

            ((ArticleViewHolder) holder).headlineView.setText(jsonObject.getString("platform_name"));
            ((ArticleViewHolder) holder).publishTimeView.setText(jsonObject.getString("fav_time"));
            ((ArticleViewHolder) holder).channelView.setText(jsonObject.getString("category"));
            // skipMemoryCache(true) makes Glide skip its memory cache for the icon, so each bind
            // fetches it through the disk cache or network.
            Glide.with(context)
                    .load(jsonObject.getString("platform_icon"))
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(((ArticleViewHolder) holder).iconView);
            ((ArticleViewHolder) holder).titleView.setText(jsonObject.getString("title"));
            ((ArticleViewHolder) holder).snippetView.setText(jsonObject.getString("summary"));
            // The cover URL is trimmed only for GIFs. For example, "a/c.gif!s" splits on "!" to
            // "a/c.gif", and the text after the last dot is "gif", so url becomes "a/c.gif".
            // "a/c.jpg!s" gives "jpg" and url keeps its "!s" part.
            JSONObject image_object = jsonObject.getJSONObject("article_img");
            String url = image_object.getString("url");
            // With no "!" in the URL, split returns the whole string as part[0].
            String[] part = url.split("!");
            String image_url = part[0];
            // With no dot, lastIndexOf gives -1, so pos is 0 and suffix is the whole string, which
            // then does not match "gif".
            int pos = image_url.lastIndexOf(".") + 1;
            String suffix = image_url.substring(pos);

            if("gif".equals(suffix)){
                url = image_url;
            }

            ((ArticleViewHolder) holder).coverView.setBackgroundColor(ContextCompat.getColor(context,
                    ThemeManager.resolveNightResource(context, R.color.bg_image_loading)));
            // The placeholder colour set just above shows until the image arrives.
            // DiskCacheStrategy.SOURCE keeps the original downloaded data on disk while the memory
            // cache is skipped.
            Glide.with(context).load(url).centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(((ArticleViewHolder) holder).coverView);
            ((ArticleViewHolder) holder).favNumberView.setText(jsonObject.getString("collection_num"));

            ((ArticleViewHolder) holder).favoriteView.setChecked(true);
            // "normal" marks a favourited entry. It is the same value toggleFavorite uses when
            // adding a favourite.
            if("normal".equals(jsonObject.getString("is_collection"))){
                ((ArticleViewHolder) holder).favoriteView.setChecked(true);
            }else{
                ((ArticleViewHolder) holder).favoriteView.setChecked(false);
            }
            // The last sent status and a still pending timer on the button belong to the row
            // bound before: that timer runs on, and this row's first change is always sent.
            ((ArticleViewHolder) holder).favoriteView.setTag(R.id.yfav, null);
            ((ArticleViewHolder) holder).favoriteView.setTag(R.id.fav_timer, null);

        }else if(holder instanceof TextViewHolder){
            ((TextViewHolder) holder).headlineView.setText(jsonObject.getString("platform_name"));
            ((TextViewHolder) holder).publishTimeView.setText(jsonObject.getString("fav_time"));
            ((TextViewHolder) holder).channelView.setText(jsonObject.getString("category"));
            // The icon load matches the ITEM1 row.
            Glide.with(context)
                    .load(jsonObject.getString("platform_icon"))
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(((TextViewHolder) holder).iconView);
            ((TextViewHolder) holder).titleView.setText(jsonObject.getString("title"));
            ((TextViewHolder) holder).snippetView.setText(jsonObject.getString("summary"));
            // Cover URL trimming works as in the ITEM1 branch: "!" and what follows are dropped
            // only when the part before it ends in "gif".
            JSONObject image_object = jsonObject.getJSONObject("article_img");
            String url = image_object.getString("url");
            // part[0] is the URL up to the first "!".
            String[] part = url.split("!");
            String image_url = part[0];
            // pos points just past the last dot, or at 0 when there is none.
            int pos = image_url.lastIndexOf(".") + 1;
            String suffix = image_url.substring(pos);

            // Only GIF URLs lose their "!" suffix.
            if("gif".equals(suffix)){
                url = image_url;
            }

            ((TextViewHolder) holder).coverView.setBackgroundColor(ContextCompat.getColor(context,
                    ThemeManager.resolveNightResource(context, R.color.bg_image_loading)));

            // Unlike ITEM1, no centerCrop is applied, so the cover is scaled by the view's own
            // scale type.
            Glide.with(context).load(url).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(((TextViewHolder) holder).coverView);
            ((TextViewHolder) holder).favNumberView.setText(jsonObject.getString("collection_num"));

            ((TextViewHolder) holder).favoriteView.setChecked(true);
            // The checked state follows is_collection, with "normal" meaning checked.
            if("normal".equals(jsonObject.getString("is_collection"))){
                ((TextViewHolder) holder).favoriteView.setChecked(true);
            }else{
                ((TextViewHolder) holder).favoriteView.setChecked(false);
            }
            ((TextViewHolder) holder).favoriteView.setTag(R.id.yfav, null);
            ((TextViewHolder) holder).favoriteView.setTag(R.id.fav_timer, null);

        }else if(holder instanceof TextNoCoverViewHolder){
            ((TextNoCoverViewHolder) holder).headlineView.setText(jsonObject.getString("platform_name"));
            ((TextNoCoverViewHolder) holder).publishTimeView.setText(jsonObject.getString("fav_time"));
            ((TextNoCoverViewHolder) holder).channelView.setText(jsonObject.getString("category"));
            // The icon still loads, though the cover is hidden below.
            Glide.with(context)
                    .load(jsonObject.getString("platform_icon"))
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(((TextNoCoverViewHolder) holder).iconView);
            ((TextNoCoverViewHolder) holder).titleView.setText(jsonObject.getString("title"));
            ((TextNoCoverViewHolder) holder).snippetView.setText(jsonObject.getString("summary"));
            ((TextNoCoverViewHolder) holder).coverView.setVisibility(View.GONE);
            ((TextNoCoverViewHolder) holder).favNumberView.setText(jsonObject.getString("collection_num"));

            // The check mark is set only from is_collection.
            if("normal".equals(jsonObject.getString("is_collection"))){
                ((TextNoCoverViewHolder) holder).favoriteView.setChecked(true);
            }else{
                ((TextNoCoverViewHolder) holder).favoriteView.setChecked(false);
            }
            ((TextNoCoverViewHolder) holder).favoriteView.setTag(R.id.yfav, null);
            ((TextNoCoverViewHolder) holder).favoriteView.setTag(R.id.fav_timer, null);
        }
    }

    /**
     * Maps template_style 2, 1, 3 and 4 to ITEM1 to ITEM4, and any other value, such as 0 or 5, to
     * ITEM5. getInteger returns an Integer that is unboxed for each comparison, so every entry
     * must carry template_style.
     */
    @Override
    public int getItemViewType(int position) {
        JSONObject jsonObject = data.getJSONObject(position);

        // The order of checks does not matter because each tests a different value.
        if(jsonObject.getInteger("template_style") == 2){
            return FeedItemType.ITEM1.ordinal();
        }else if(jsonObject.getInteger("template_style") == 1){
            return FeedItemType.ITEM2.ordinal();
        }else if(jsonObject.getInteger("template_style") == 3){
            return FeedItemType.ITEM3.ordinal();
        }else if(jsonObject.getInteger("template_style") == 4){
            return FeedItemType.ITEM4.ordinal();
        }else{
            return FeedItemType.ITEM5.ordinal();
        }
    }

    /**
     * The size is read live from the current array, so replacing it through setData changes the
     * count.
     */
    @Override
    public int getItemCount() {
        // An empty array gives 0 rows, and no binding or id lookups run.
        return data.size();
    }

    /**
     * Passes the row's aid as a String id, together with every aid in row order, so the article
     * screen gets the whole list. This uses context.startActivity directly, without the Activity
     * cast the provider clicks use.
     */
    private void openArticle(int position) {
        JSONObject jsonObject = data.getJSONObject(position);
        // The aid string is what the article screen receives as id.
        String aid = jsonObject.getString("aid");

        // ArticleDetailActivity is started from the adapter's context.
        Intent intent = new Intent(context, ArticleDetailActivity.class);
        intent.putExtra("id", aid);
        intent.putExtra("idarray", getArticleIds());
        context.startActivity(intent);
    }

    /**
     * One entry per row in data order. Duplicates are kept, so array indexes line up with adapter
     * positions.
     */
    private String[] getPlatformIds() {

        // The list is built fresh from data on each call.
        List<String> list = new ArrayList<String>();

        for (int i = 0; i < data.size(); i++){
            JSONObject jsonObject = data.getJSONObject(i);
            list.add(jsonObject.getString("platform_id"));
        }

        // The array is sized to the list, so it has exactly one slot per row.
        return list.toArray(new String[list.size()]);
    }

    /**
     * Builds aids in row order, one per row, matching the adapter's positions.
     */
    private String[] getArticleIds() {

        // A new list is made each time, so the array matches data at the moment of the click.
        List<String> list = new ArrayList<String>();

        for (int i = 0; i < data.size(); i++){
            JSONObject jsonObject = data.getJSONObject(i);
            list.add(jsonObject.getString("aid"));
        }

        // The array holds exactly one aid per row.
        return list.toArray(new String[list.size()]);
    }

    /**
     * Decides from the button's current checked state and the count shown on screen, not from
     * data. For example, checked with "3" shows "2" and status cancel; unchecked with "3" shows
     * "4" and status normal; checked with "0" stays at "0". The JSON entry itself is left
     * unchanged.
     */
    private void toggleFavorite(CustomFontTextView favNumView, CheckableImageView favView, final String aid) {
        // The count comes from the displayed text, which reflects earlier taps on this row.
        int favNum = Integer.parseInt(favNumView.getText().toString());

        final String status;

        if(favView.isChecked()){
            // The guard keeps the shown count from going below zero.
            if(favNum > 0){
                favNumView.setText(String.valueOf(--favNum));
            }
            status = "cancel";

            // sMap is keyed by aid, so a later tap overwrites the earlier status for the same
            // article.
            RippleApplication.sMap.put(aid, status);
        }else{
            // An unchecked button becomes a favourite, so the count goes up by one.
            favNumView.setText(String.valueOf(++favNum));
            status = "normal";

            RippleApplication.sMap.put(aid, status);
        }

        // The toggle runs after status is chosen, because status is derived from the old checked
        // state.
        favView.toggle();

        // A static flag, set on every toggle whatever the direction.
        HomeFragment.needRefresh = true;

        //联网

        // The pending timer is kept in the favourite view's tag under R.id.fav_timer, so the delay
        // is tied to the view (while it shows this row) rather than to the aid.
        Timer timer = (Timer) favView.getTag(R.id.fav_timer);
        // cancel stops a timer whose task has not started yet. A tap within a second of the last
        // one therefore drops the earlier pending send.
        if(timer != null){
            timer.cancel();
        }
        // Each Timer runs its own thread, so a fresh one is needed after cancel.
        timer = new Timer();
        favView.setTag(R.id.fav_timer, timer);

        // The 1000 ms delay is the window in which further taps replace this one.
        timer.schedule(new FavoriteDelayTask(aid, status, favView, timer), 1000);
    }

    /**
     * The delayed step of a toggle. It runs once per Timer and carries the status chosen at tap
     * time.
     */
    class FavoriteDelayTask extends TimerTask {

        /**
         * The aid and status are captured at tap time and do not change.
         */
        String aid;
        String status;
        /**
         * The button whose tags FavoriteSyncTask reads and writes.
         */
        CheckableImageView toggleView;
        /**
         * Kept so run can cancel the timer that ran it.
         */
        Timer timer;

        /**
         * Takes the timer itself so the task can end that timer once it has finished.
         */
        public FavoriteDelayTask(String aid, String status, CheckableImageView toggleView, Timer timer){
            this.aid = aid;
            this.status = status;
            this.toggleView = toggleView;
            this.timer = timer;
        }

        /**
         * Runs on the Timer's own thread. The local record is updated first, then the network
         * request is handed to the shared pool so it does not hold the timer thread. The timer,
         * whose only task this is, is then cancelled so its thread ends.
         */
        public void run(){
            // The local record is updated before the network call is queued.
            updateCollection(aid, status);

            RippleApplication.fixedThreadPool.execute(new FavoriteSyncTask(aid, status, toggleView));
            timer.cancel();
        }
    }

    /**
     * Runs on the timer thread. For "cancel", every CollectionId row with this aid is deleted. For
     * anything else, a row is added only when none exists, so repeated favourites of one aid leave
     * a single row.
     */
    private void updateCollection(String aid, String status) {
        if("cancel".equals(status)){
            DataSupport.deleteAll(CollectionId.class, "aid = ?", aid);
        }else {
            // The count check keeps a second "normal" from adding a duplicate row.
            long count = DataSupport.where("aid = ?", aid).count(CollectionId.class);
            if(count == 0){
                CollectionId collectionId = new CollectionId();
                collectionId.setAid(aid);
                // The date is formatted as year-month-day in the default time zone and locale.
                collectionId.setTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                collectionId.save();
            }
        }
    }

    //线程
    class FavoriteSyncTask implements Runnable{

        /**
         * Runs on the shared pool. It reads and writes the button's yfav tag to skip sending a
         * status that was already sent for the current row.
         */
        String aid;
        String status;
        CheckableImageView toggleView;

        /**
         * Keeps the tap's status and the button so run can compare them with the yfav tag.
         */
        public FavoriteSyncTask(String aid, String status, CheckableImageView toggleView){
            this.status = status;
            this.aid = aid;
            this.toggleView = toggleView;
        }

        public void run(){

            // R.id.yfav holds the last status this task sent for the view. Before any send since the
            // row was bound the tag is null and String.valueOf gives "null", which never equals
            // "normal" or "cancel", so the first change is always sent.
            String curState = String.valueOf(toggleView.getTag(R.id.yfav));
            if(status != null && !status.equals(curState)){
                ArrayMap<String,String> options = new ArrayMap<>();
                options.put("aid", aid);
                // The token comes from preferences, with an empty string when none is stored.
                options.put("token", PrefsUtil.getString(AccountHelper.tokenKey, ""));
                options.put("status", status == null ? "cancel" : status);
                // The request carries the aid, token and status.
                CollectionApi.addCollection(options);

                // The status is recorded after the call returns, so a later task with the same
                // status for this row is skipped.
                toggleView.setTag(R.id.yfav, status);
            }
        }
    }

    /**
     * An inner class, so its constructor can read the adapter's context. Colours and the favourite
     * drawable are fixed at construction from the current day or night mode.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder{

        FrameLayout rootView;
        LinearLayout containerView;

        CustomFontTextView publishTimeView;
        CustomFontTextView titleView;
        CustomFontTextView headlineView;
        CustomFontTextView snippetView;
        CustomFontTextView channelView;
        RecyclerView channelList;
        RelativeLayout providerView;

        View dividerView;
        View dividerHeadView;

        ImageView iconView;
        ImageView coverView;
        CheckableImageView favoriteView;
        CustomFontTextView favNumberView;

        /**
         * Views are looked up once here and then reused on every bind.
         */
        public ArticleViewHolder(View itemView) {
            super(itemView);
            titleView = (CustomFontTextView) itemView.findViewById(R.id.text_title);
            snippetView = (CustomFontTextView) itemView.findViewById(R.id.snippet);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
            favoriteView = (CheckableImageView) itemView.findViewById(R.id.favorite_operation);
            favNumberView = (CustomFontTextView) itemView.findViewById(R.id.fav_number);
            containerView = (LinearLayout) itemView.findViewById(R.id.container);

            publishTimeView = (CustomFontTextView) itemView.findViewById(R.id.publish_time);
            headlineView = (CustomFontTextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            channelView = (CustomFontTextView) itemView.findViewById(R.id.channel);
            channelList = (RecyclerView) itemView.findViewById(R.id.channel_list);
            providerView = (RelativeLayout) itemView.findViewById(R.id.rip_feed_provider);

            dividerView = itemView.findViewById(R.id.divider);
            dividerHeadView = itemView.findViewById(R.id.divider_head);

            //设置主题
            publishTimeView.setTextColor(ContextCompat.getColor(context,
                    ThemeManager.resolveNightResource(context, R.color.text_caption2)));
            headlineView.setTextColor(ContextCompat.getColor(context,
                    ThemeManager.resolveNightResource(context, R.color.text_color_black)));
            channelView.setTextColor(ContextCompat.getColor(context,
                    ThemeManager.resolveNightResource(context, R.color.text_caption2)));
            titleView.setTextColor(ContextCompat.getColor(context,
                    ThemeManager.resolveNightResource(context, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(context,
                    ThemeManager.resolveNightResource(context, R.color.text_body3)));

            // In night mode the icon and cover are drawn at 0.6 alpha and the button uses
            // toggle_fav_detail.
            if(ThemeManager.isDayMode()) {
                iconView.setAlpha(1f);
                coverView.setAlpha(1f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav));
            }else{
                iconView.setAlpha(0.6f);
                coverView.setAlpha(0.6f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav_detail));
            }
        }
    }

    /**
     * Differs from ArticleViewHolder only in theme handling: night mode dims the cover but leaves
     * the icon at its own alpha.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder{

        FrameLayout rootView;
        LinearLayout containerView;

        CustomFontTextView publishTimeView;
        CustomFontTextView titleView;
        CustomFontTextView headlineView;
        CustomFontTextView snippetView;
        CustomFontTextView channelView;
        RecyclerView channelList;
        RelativeLayout providerView;

        View dividerView;
        View dividerHeadView;

        ImageView iconView;
        ImageView coverView;
        CheckableImageView favoriteView;
        CustomFontTextView favNumberView;

        /**
         * Looks up the same view ids as ArticleViewHolder, since both layouts share them.
         */
        public TextViewHolder(View itemView) {
            super(itemView);
            titleView = (CustomFontTextView) itemView.findViewById(R.id.text_title);
            snippetView = (CustomFontTextView) itemView.findViewById(R.id.snippet);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
            favoriteView = (CheckableImageView) itemView.findViewById(R.id.favorite_operation);
            favNumberView = (CustomFontTextView) itemView.findViewById(R.id.fav_number);
            containerView = (LinearLayout) itemView.findViewById(R.id.container);

            publishTimeView = (CustomFontTextView) itemView.findViewById(R.id.publish_time);
            headlineView = (CustomFontTextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            channelView = (CustomFontTextView) itemView.findViewById(R.id.channel);
            channelList = (RecyclerView) itemView.findViewById(R.id.channel_list);
            providerView = (RelativeLayout) itemView.findViewById(R.id.rip_feed_provider);

            dividerView = itemView.findViewById(R.id.divider);
            dividerHeadView = itemView.findViewById(R.id.divider_head);

            //设置主题
            publishTimeView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_caption2)));
            headlineView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_color_black)));
            channelView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_caption2)));
            titleView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_body3)));
            // Day mode keeps the cover opaque; night mode dims it to 0.6.
            if(ThemeManager.isDayMode()) {
                coverView.setAlpha(1f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav));
            }else{
                coverView.setAlpha(0.6f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav_detail));
            }
        }
    }

    /**
     * Its cover is hidden when bound, so the theme code sets no alpha on the cover or icon.
     */
    public class TextNoCoverViewHolder extends RecyclerView.ViewHolder{

        FrameLayout rootView;
        LinearLayout containerView;

        CustomFontTextView publishTimeView;
        CustomFontTextView titleView;
        CustomFontTextView headlineView;
        CustomFontTextView snippetView;
        CustomFontTextView channelView;
        RecyclerView channelList;
        RelativeLayout providerView;

        View dividerView;
        View dividerHeadView;

        ImageView iconView;
        ImageView coverView;
        CheckableImageView favoriteView;
        CustomFontTextView favNumberView;

        /**
         * Looks up the same view ids as the other text holders, including cover, which binding
         * then hides.
         */
        public TextNoCoverViewHolder(View itemView) {
            super(itemView);
            titleView = (CustomFontTextView) itemView.findViewById(R.id.text_title);
            snippetView = (CustomFontTextView) itemView.findViewById(R.id.snippet);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
            favoriteView = (CheckableImageView) itemView.findViewById(R.id.favorite_operation);
            favNumberView = (CustomFontTextView) itemView.findViewById(R.id.fav_number);
            containerView = (LinearLayout) itemView.findViewById(R.id.container);

            publishTimeView = (CustomFontTextView) itemView.findViewById(R.id.publish_time);
            headlineView = (CustomFontTextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            channelView = (CustomFontTextView) itemView.findViewById(R.id.channel);
            channelList = (RecyclerView) itemView.findViewById(R.id.channel_list);
            providerView = (RelativeLayout) itemView.findViewById(R.id.rip_feed_provider);

            dividerView = itemView.findViewById(R.id.divider);
            dividerHeadView = itemView.findViewById(R.id.divider_head);
            //设置主题
            publishTimeView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_caption2)));
            headlineView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_color_black)));
            channelView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_caption2)));
            titleView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(context, ThemeManager.resolveNightResource(context, R.color.text_body3)));
            // Only the favourite drawable changes with the day or night mode.
            if(ThemeManager.isDayMode()) {
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav));
            }else{
                favoriteView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_fav_detail));
            }
        }
    }

    /**
     * A static holder that needs no adapter state. It only exposes the root view used for the
     * click.
     */
    public static class SinglePicViewHolder extends RecyclerView.ViewHolder{

        FrameLayout rootView;

        /**
         * Only the root is looked up, because that is the only view these rows use.
         */
        public SinglePicViewHolder(View itemView) {
            super(itemView);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
        }
    }

    /**
     * Like SinglePicViewHolder, it holds only the root view used for the click.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder{

        FrameLayout rootView;

        /**
         * Only the root view is looked up here.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
        }
    }

    /**
     * Replaces the array reference only. No notify call is made here, so the RecyclerView shows
     * the new rows only after the caller notifies the adapter.
     */
    public void setData(JSONArray data){
        this.data = data;
    }

    /**
     * Returns the same array the adapter reads, so changes made through it shift what positions
     * refer to.
     */
    public JSONArray getData(){
        return data;
    }
}
