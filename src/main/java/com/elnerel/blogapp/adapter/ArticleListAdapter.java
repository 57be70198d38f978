/*
 * Shows one feed's articles in a RecyclerView. The data is a JSON object whose "desc" describes
 * the feed and whose "list" holds the articles, and each item's template_style picks one of five
 * holder layouts. Binding fills in the title, summary, cover and favourite state. For rows without
 * a cached body, binding also queues a GET whose reply fills RippleApplication.dataCache and saves
 * an Offline row. Taps open ArticleDetailActivity with the ids of every loaded feed. Favourite
 * taps edit the item JSON at once; a one-second Timer per button then writes CollectionId and
 * hands a CollectionApi call to the shared thread pool.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.ArticleDetailActivity;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.OfflineActivity;
import com.elnerel.blogapp.api.CollectionApi;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.fragment.OfflineListFragment;
import com.elnerel.blogapp.network.core.HttpApi;
import com.elnerel.blogapp.json.JsonRequest;
import com.elnerel.blogapp.model.CollectionId;
import com.elnerel.blogapp.model.Offline;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.WebViewUtil;
import com.elnerel.blogapp.view.CheckableImageView;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.OfflineStatusView;
import com.elnerel.blogapp.view.ThemeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

/**
 * Two view tags carry per-view state across rebinds. R.id.imageid on a cover holds the URL that
 * cover was last loaded from. R.id.fav_timer on a favourite button holds that button's pending
 * Timer, if any.
 */
public class ArticleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The feed's "desc" object. It is read only when an Offline row is saved, for its appid, name,
     * column and icon.
     */
    private JSONObject descriptor;
    /**
     * The feed's "list" array. Adapter positions index straight into it, and the click handlers
     * and bind callbacks all read their item from here.
     */
    private JSONArray articleList;

    /**
     * The activity of this adapter; its holders read it too. The holders cast it to Activity, so
     * it must be an Activity.
     */
    private Context appContext;

    /**
     * The ordinals of these constants are the view-type ints: getItemViewType returns them and
     * onCreateViewHolder compares against them. ITEM1 to ITEM5 map in order to the filter-text,
     * text-image, text, single-picture and video holders.
     */
    public enum ItemType {
        ITEM1, ITEM2, ITEM3, ITEM4, ITEM5
    }

    /**
     * feedsKindJson must carry both "desc" and "list", because the bind and click code reads from
     * both.
     */
    public ArticleListAdapter(Context context, JSONObject feedsKindJson) {
        appContext = context;
        descriptor = feedsKindJson.getJSONObject("desc");
        articleList = feedsKindJson.getJSONArray("list");
        // Stable ids must be switched on before the adapter is registered with a RecyclerView,
        // which throws otherwise. getItemId supplies the position as the id.
        setHasStableIds(true);
    }

    /**
     * Needs Lollipop because two of the holder constructors carry that requirement. Each click
     * listener is set once per holder and reads getAdapterPosition at tap time. A recycled holder
     * therefore acts on the row it currently shows, not the one it was created for.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == ItemType.ITEM1.ordinal()) {
            // ITEM1 rows use the filter-text layout, where both the text container and the
            // favourite button are tappable.
            final FilterTextViewHolder filterHolder = new FilterTextViewHolder(LayoutInflater.from(appContext).inflate(R.layout.rip_feed_filter_text, parent, false));
            holder = filterHolder;

            filterHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = filterHolder.getAdapterPosition();
                    openArticle(position);
                }
            });

            filterHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = filterHolder.getAdapterPosition();
                    // The item JSON goes to toggleFavorite so it can update collection_num and
                    // is_collection on the row's own entry.
                    JSONObject itemJson = articleList.getJSONObject(position);
                    toggleFavorite(filterHolder.favNumberView, filterHolder.favoriteView, itemJson);
                }
            });

        } else if (viewType == ItemType.ITEM2.ordinal()) {
            // ITEM2 and ITEM3 inflate the same rip_feed_text layout. They differ only in binding,
            // where the text-only holder hides its cover.
            final TextImageViewHolder textImageHolder = new TextImageViewHolder(LayoutInflater.from(appContext).inflate(R.layout.rip_feed_text, parent, false));
            holder = textImageHolder;

            textImageHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = textImageHolder.getAdapterPosition();
                    openArticle(position);
                }
            });

            textImageHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = textImageHolder.getAdapterPosition();
                    JSONObject itemJson = articleList.getJSONObject(position);
                    toggleFavorite(textImageHolder.favNumberView, textImageHolder.favoriteView, itemJson);
                }
            });

        } else if (viewType == ItemType.ITEM3.ordinal()) {
            final TextViewHolder textHolder = new TextViewHolder(LayoutInflater.from(appContext).inflate(R.layout.rip_feed_text, parent, false));
            holder = textHolder;

            textHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = textHolder.getAdapterPosition();
                    openArticle(position);
                }
            });

            textHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = textHolder.getAdapterPosition();
                    JSONObject itemJson = articleList.getJSONObject(position);
                    toggleFavorite(textHolder.favNumberView, textHolder.favoriteView, itemJson);
                }
            });
        } else if (viewType == ItemType.ITEM4.ordinal()) {
            final SinglePicViewHolder singlePicHolder = new SinglePicViewHolder(LayoutInflater.from(appContext).inflate(R.layout.rip_feed_single_pic, parent, false));
            holder = singlePicHolder;

            // Single-picture rows respond only to taps on the whole root view and have no
            // favourite button wired.
            singlePicHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = singlePicHolder.getAdapterPosition();
                    openArticle(position);
                }
            });
        } else {
            // Every view type not matched above falls to the video layout. Since getItemViewType
            // returns ITEM5 for any unknown template_style, such items land here too.
            final VideoViewHolder videoHolder = new VideoViewHolder(LayoutInflater.from(appContext).inflate(R.layout.rip_feed_video, parent, false));
            holder = videoHolder;

            videoHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = videoHolder.getAdapterPosition();
                    openArticle(position);
                }
            });
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // position is captured final so the network callbacks below can compare it with the
        // holder's current adapter position. Only the three text-based holders get per-item
        // binding here.
        final JSONObject item = articleList.getJSONObject(position);
        if (holder instanceof FilterTextViewHolder) {
            ((FilterTextViewHolder) holder).titleView.setText(item.getString("title"));
            ((FilterTextViewHolder) holder).snippetView.setText(item.getString("summary"));
            // imageJson is final because the offline callback derives the cover URL from it again
            // after the response arrives.
            final JSONObject imageJson = item.getJSONObject("article_img");
            String url = imageJson.getString("url");
            // GIF covers are loaded from the URL without its "!" suffix
            String urlStrs = url.split("!")[0];
            // For a cover url "a/b.gif!x", the part before "!" is "a/b.gif", type is "gif", and
            // "a/b.gif" is loaded. For "a/b.jpg!x", type is "jpg" and the full url is kept. With
            // no "." present, lastIndexOf gives -1, so type is the whole prefix.
            String type = urlStrs.substring(urlStrs.lastIndexOf(".") + 1);
            String coverUrl = "gif".equals(type) ? urlStrs : url;
            // The cover is reloaded only when its tag differs from coverUrl. Rebinding the same
            // row therefore leaves the shown image alone instead of flashing the loading
            // background.
            if (((FilterTextViewHolder) holder).coverView.getTag(R.id.imageid) == null || !coverUrl.equals(((FilterTextViewHolder) holder).coverView.getTag(R.id.imageid))) {
                ((FilterTextViewHolder) holder).coverView.setTag(R.id.imageid, coverUrl);
                ((FilterTextViewHolder) holder).coverView.setBackgroundColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.bg_image_loading)));

                // Glide is bound to the application context, so the load is not tied to the
                // activity lifecycle. The memory cache is skipped and the source data is kept in
                // the disk cache.
                Glide.with(RippleApplication.getContext())
                        .load(coverUrl)
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(((FilterTextViewHolder) holder).coverView);
            }
            ((FilterTextViewHolder) holder).favNumberView.setText(item.getString("collection_num"));

            // Only the exact string "normal" counts as favourited; any other is_collection value
            // shows the button unchecked.
            if ("normal".equals(item.getString("is_collection"))) {
                ((FilterTextViewHolder) holder).favoriteView.setChecked(true);
            } else {
                ((FilterTextViewHolder) holder).favoriteView.setChecked(false);
            }
            // A timer still pending on the button belongs to the row bound before. It runs on, and
            // a tap on this row starts this row's own.
            ((FilterTextViewHolder) holder).favoriteView.setTag(R.id.fav_timer, null);


            // The cache key is "article" plus the aid. A hit means the body was fetched before, so
            // the row shows ready and no request is sent.
            if (RippleApplication.dataCache.getJson("article" + item.getString("aid")) != null) {
                ((FilterTextViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_READY);
                // The ready state also recolors the status label to text_body3 for the current
                // theme. The other two text holders do not touch this label.
                CustomFontTextView customFontTextView = (CustomFontTextView) ((FilterTextViewHolder) holder).offlineStatusView.findViewById(R.id.offline_status_text);
                customFontTextView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));
            } else {
                ((FilterTextViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_NONE);

                // On a cache miss, each bind builds and queues a fresh request, so a row bound
                // again before its reply arrives sends another one. The saved token is appended as
                // a query parameter.
                String requestAddress = String.format("https://feeds.example/api/p/%1$s", item.getString("aid"));
                String token = PrefsUtil.getString(AccountHelper.tokenKey, "");
                requestAddress += "?token=" + token;

                JsonRequest request = new JsonRequest(HttpApi.HttpMethod.GET, requestAddress, new HttpApi.ResponseCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // The status is shown only while this holder is still bound to this row.
                        if (holder.getAdapterPosition() == position) {
                            ((FilterTextViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_IN_PROGRESS);
                        }
                    }

                    @Override
                    public void onResponse(int statusCode, JSONObject data, String errorMsg) {
                        // Any HTTP 200 marks the item downloaded (on the row, while this holder
                        // still shows it). The cache entry and Offline row are written only when
                        // meta code is also 200 and a data entry is present. Any other status
                        // leaves the view in the downloading state.
                        if (statusCode == 200) {
                            if (holder.getAdapterPosition() == position) {
                                ((FilterTextViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_READY);
                            }
                            // meta.code is checked separately from the HTTP status. getIntValue
                            // yields 0 when code is absent, which fails the 200 test below.
                            JSONObject metaJsonObject = data.getJSONObject("meta");
                            int code = metaJsonObject.getIntValue("code");
                            if (code == 200 && data.get("data") != null) {
                                JSONObject jsonObject = data.getJSONObject("data");
                                // The body is cached under the same key the bind checks, so later
                                // binds of this aid show ready without a request.
                                RippleApplication.dataCache.putJson("article" + item.getString("aid"), jsonObject);
                                JSONObject detailJsonObject = jsonObject.getJSONObject("detail");
                                // The article content is also loaded into the web view held
                                // statically by HomeActivity.
                                WebViewUtil.loadArticle(HomeActivity.webView, detailJsonObject.getString("content"));
                                // The Offline row combines feed-level fields from descriptor with
                                // the fields of the item captured when this bind ran.
                                Offline offline = new Offline();
                                offline.setAppID(descriptor.getIntValue("appid"));
                                offline.setAppName(descriptor.getString("name"));
                                offline.setColumn(descriptor.getString("column"));
                                offline.setIcon(descriptor.getString("icon"));
                                offline.setAdd_time(item.getLong("add_time"));
                                offline.setAid(item.getLong("aid"));
                                offline.setTitle(item.getString("title"));
                                offline.setSummary(item.getString("summary"));
                                offline.setCollection_num(item.getIntValue("collection_num"));
                                offline.setIs_collection(item.getString("is_collection"));
                                offline.setTemplate_style(item.getIntValue("template_style"));

                                // The cover URL is derived again exactly as in the bind above, so
                                // the saved imgUrl matches what Glide loaded.
                                String url = imageJson.getString("url");
                                String urlStrs = url.split("!")[0];
                                String type = urlStrs.substring(urlStrs.lastIndexOf(".") + 1);
                                String coverUrl = "gif".equals(type) ? urlStrs : url;
                                offline.setImgUrl(coverUrl);
                                offline.save();
                            }
                        }
                    }
                });
                // The request is queued on the controller held statically by HomeActivity, and the
                // adapter keeps no handle to it.
                HomeActivity.networkController.add(request);
            }
        } else if (holder instanceof TextImageViewHolder) {
            ((TextImageViewHolder) holder).titleView.setText(item.getString("title"));
            ((TextImageViewHolder) holder).snippetView.setText(item.getString("summary"));

            // Same flow as the filter-text branch, except the cover is loaded without centerCrop
            // and the offline status label is not recolored.
            final JSONObject imageJson = item.getJSONObject("article_img");
            String url = imageJson.getString("url");
            String urlStrs = url.split("!")[0];
            String type = urlStrs.substring(urlStrs.lastIndexOf(".") + 1);
            String coverUrl = "gif".equals(type) ? urlStrs : url;
            if (((TextImageViewHolder) holder).coverView.getTag(R.id.imageid) == null || !coverUrl.equals(((TextImageViewHolder) holder).coverView.getTag(R.id.imageid))) {
                ((TextImageViewHolder) holder).coverView.setTag(R.id.imageid, coverUrl);
                ((TextImageViewHolder) holder).coverView.setBackgroundColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.bg_image_loading)));

                Glide.with(RippleApplication.getContext())
                        .load(coverUrl)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(((TextImageViewHolder) holder).coverView);
            }
            ((TextImageViewHolder) holder).favNumberView.setText(item.getString("collection_num"));

            if ("normal".equals(item.getString("is_collection"))) {
                ((TextImageViewHolder) holder).favoriteView.setChecked(true);
            } else {
                ((TextImageViewHolder) holder).favoriteView.setChecked(false);
            }
            ((TextImageViewHolder) holder).favoriteView.setTag(R.id.fav_timer, null);

            if (RippleApplication.dataCache.getJson("article" + item.getString("aid")) != null) {
                ((TextImageViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_READY);
            } else {
                ((TextImageViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_NONE);
                String requestAddress = String.format("https://feeds.example/api/p/%1$s", item.getString("aid"));
                String token = PrefsUtil.getString(AccountHelper.tokenKey, "");
                requestAddress += "?token=" + token;

                JsonRequest request = new JsonRequest(HttpApi.HttpMethod.GET, requestAddress, new HttpApi.ResponseCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        if (holder.getAdapterPosition() == position) {
                            ((TextImageViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_IN_PROGRESS);
                        }
                    }

                    @Override
                    public void onResponse(int statusCode, JSONObject data, String errorMsg) {
                        // Same rules as the filter-text callback: HTTP 200 marks the row ready,
                        // and a meta code of 200 with a data entry writes the cache and the
                        // Offline row.
                        if (statusCode == 200) {
                            if (holder.getAdapterPosition() == position) {
                                ((TextImageViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_READY);
                            }
                            JSONObject metaJsonObject = data.getJSONObject("meta");
                            int code = metaJsonObject.getIntValue("code");
                            if (code == 200 && data.get("data") != null) {
                                JSONObject jsonObject = data.getJSONObject("data");
                                RippleApplication.dataCache.putJson("article" + item.getString("aid"), jsonObject);
                                JSONObject detailJsonObject = jsonObject.getJSONObject("detail");
                                WebViewUtil.loadArticle(HomeActivity.webView, detailJsonObject.getString("content"));
                                Offline offline = new Offline();
                                offline.setAppID(descriptor.getIntValue("appid"));
                                offline.setAppName(descriptor.getString("name"));
                                offline.setColumn(descriptor.getString("column"));
                                offline.setIcon(descriptor.getString("icon"));
                                offline.setAdd_time(item.getLong("add_time"));
                                offline.setAid(item.getLong("aid"));
                                offline.setTitle(item.getString("title"));
                                offline.setSummary(item.getString("summary"));
                                offline.setCollection_num(item.getIntValue("collection_num"));
                                offline.setIs_collection(item.getString("is_collection"));
                                offline.setTemplate_style(item.getIntValue("template_style"));

                                String url = imageJson.getString("url");
                                String urlStrs = url.split("!")[0];
                                String type = urlStrs.substring(urlStrs.lastIndexOf(".") + 1);
                                String coverUrl = "gif".equals(type) ? urlStrs : url;
                                offline.setImgUrl(coverUrl);
                                offline.save();
                            }
                        }
                    }
                });
                HomeActivity.networkController.add(request);
            }
        } else if (holder instanceof TextViewHolder) {
            ((TextViewHolder) holder).titleView.setText(item.getString("title"));
            ((TextViewHolder) holder).snippetView.setText(item.getString("summary"));
            ((TextViewHolder) holder).coverView.setVisibility(View.GONE);

            ((TextViewHolder) holder).favNumberView.setText(item.getString("collection_num"));

            if ("normal".equals(item.getString("is_collection"))) {
                ((TextViewHolder) holder).favoriteView.setChecked(true);
            } else {
                ((TextViewHolder) holder).favoriteView.setChecked(false);
            }
            ((TextViewHolder) holder).favoriteView.setTag(R.id.fav_timer, null);

            if (RippleApplication.dataCache.getJson("article" + item.getString("aid")) != null) {
                ((TextViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_READY);
            } else {
                ((TextViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_NONE);
                String requestAddress = String.format("https://feeds.example/api/p/%1$s", item.getString("aid"));
                String token = PrefsUtil.getString(AccountHelper.tokenKey, "");
                requestAddress += "?token=" + token;

                JsonRequest request = new JsonRequest(HttpApi.HttpMethod.GET, requestAddress, new HttpApi.ResponseCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        if (holder.getAdapterPosition() == position) {
                            ((TextViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_IN_PROGRESS);
                        }
                    }

                    @Override
                    public void onResponse(int statusCode, JSONObject data, String errorMsg) {
                        if (statusCode == 200) {
                            if (holder.getAdapterPosition() == position) {
                                ((TextViewHolder) holder).offlineStatusView.setStatus(OfflineStatusView.STATUS_READY);
                            }
                            JSONObject metaJsonObject = data.getJSONObject("meta");
                            int code = metaJsonObject.getIntValue("code");
                            if (code == 200 && data.get("data") != null) {
                                JSONObject jsonObject = data.getJSONObject("data");
                                RippleApplication.dataCache.putJson("article" + item.getString("aid"), jsonObject);
                                JSONObject articleJsonObject = jsonObject.getJSONObject("detail");
                                WebViewUtil.loadArticle(HomeActivity.webView, articleJsonObject.getString("content"));

                                Offline offline = new Offline();
                                offline.setAppID(descriptor.getIntValue("appid"));
                                offline.setAppName(descriptor.getString("name"));
                                offline.setColumn(descriptor.getString("column"));
                                offline.setIcon(descriptor.getString("icon"));
                                offline.setAdd_time(item.getLong("add_time"));
                                offline.setAid(item.getLong("aid"));
                                offline.setTitle(item.getString("title"));
                                offline.setSummary(item.getString("summary"));
                                offline.setCollection_num(item.getIntValue("collection_num"));
                                offline.setIs_collection(item.getString("is_collection"));
                                offline.setTemplate_style(item.getIntValue("template_style"));
                                // Text-only rows read no article_img, so an empty image URL is
                                // stored.
                                offline.setImgUrl("");

                                offline.save();
                            }
                        }
                    }
                });
                HomeActivity.networkController.add(request);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Maps template_style to a view type: 2 gives ITEM1, 1 gives ITEM2, 3 gives ITEM3, 4 gives
        // ITEM4, and any other value gives ITEM5. For example, an item with template_style 3
        // yields ITEM3.ordinal(), which is 2.
        JSONObject item = articleList.getJSONObject(position);
        return item.getInteger("template_style") == 2 ?
                ItemType.ITEM1.ordinal() : item.getInteger("template_style") == 1 ?
                ItemType.ITEM2.ordinal() : item.getInteger("template_style") == 3 ?
                ItemType.ITEM3.ordinal() : item.getInteger("template_style") == 4 ?
                ItemType.ITEM4.ordinal() : ItemType.ITEM5.ordinal();
    }


    @Override
    public int getItemCount() {
        // The count is read live from articleList, so changes to the array reach the RecyclerView
        // only through a notify call.
        return articleList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself. With stable ids on, a row's id therefore changes when
        // items are inserted or removed before it.
        return position;
    }

    /**
     * Holder for ITEM1 rows. Registering with ThemeManager in the constructor lets onThemeChanged
     * restyle holders that already exist. The constructor applies the same styling once, for the
     * theme in force at creation.
     */
    public class FilterTextViewHolder extends RecyclerView.ViewHolder implements ThemeManager.ThemeListener {
        CustomFontTextView titleView;
        CustomFontTextView snippetView;

        ImageView coverView;
        CustomFontTextView favNumberView;
        /**
         * favoriteView also carries the R.id.fav_timer tag between taps, and coverView carries the
         * R.id.imageid tag between binds.
         */
        CheckableImageView favoriteView;
        FrameLayout rootView;
        LinearLayout container;
        OfflineStatusView offlineStatusView;

        View dividerView;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public FilterTextViewHolder(View itemView) {
            super(itemView);
            ThemeManager.addListener(this);
            titleView = (CustomFontTextView) itemView.findViewById(R.id.title);
            snippetView = (CustomFontTextView) itemView.findViewById(R.id.snippet);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
            favoriteView = (CheckableImageView) itemView.findViewById(R.id.favorite_operation);
            favNumberView = (CustomFontTextView) itemView.findViewById(R.id.fav_number);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            offlineStatusView = (OfflineStatusView) itemView.findViewById(R.id.offline_status);

            dividerView = itemView.findViewById(R.id.divider);
            dividerView.setBackground(new ColorDrawable(((Activity) appContext).getResources().getColor(ThemeManager.resolveNightResource((Activity) appContext, R.color.divider))));

            titleView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));

            // Day mode raises the cover with a translation Z of 10 and shows it opaque; night mode
            // flattens it and dims it to 60 percent alpha. The inner SDK checks repeat the
            // Lollipop requirement declared on the constructor.
            if (ThemeManager.isDayMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(10);
                }
                coverView.setAlpha(1f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(0);
                }
                coverView.setAlpha(0.6f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav_detail));
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onThemeChanged() {
            if (ThemeManager.isDayMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(10);
                }
                coverView.setAlpha(1f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(0);
                }
                coverView.setAlpha(0.6f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav_detail));
            }

            dividerView.setBackground(new ColorDrawable(((Activity) appContext).getResources().getColor(ThemeManager.resolveNightResource((Activity) appContext, R.color.divider))));
            titleView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));
        }
    }

    /**
     * Holder for ITEM2 rows. It has the same fields and theme handling as FilterTextViewHolder;
     * only the order of steps in onThemeChanged differs.
     */
    public class TextImageViewHolder extends RecyclerView.ViewHolder implements ThemeManager.ThemeListener {
        CustomFontTextView titleView;
        CustomFontTextView snippetView;

        ImageView coverView;
        CustomFontTextView favNumberView;
        CheckableImageView favoriteView;
        FrameLayout rootView;
        LinearLayout container;
        OfflineStatusView offlineStatusView;

        View dividerView;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public TextImageViewHolder(View itemView) {
            super(itemView);
            ThemeManager.addListener(this);
            titleView = (CustomFontTextView) itemView.findViewById(R.id.title);
            snippetView = (CustomFontTextView) itemView.findViewById(R.id.snippet);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
            favoriteView = (CheckableImageView) itemView.findViewById(R.id.favorite_operation);
            favNumberView = (CustomFontTextView) itemView.findViewById(R.id.fav_number);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            offlineStatusView = (OfflineStatusView) itemView.findViewById(R.id.offline_status);

            dividerView = itemView.findViewById(R.id.divider);
            dividerView.setBackground(new ColorDrawable(((Activity) appContext).getResources().getColor(ThemeManager.resolveNightResource((Activity) appContext, R.color.divider))));

            titleView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));

            if (ThemeManager.isDayMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(10);
                }
                coverView.setAlpha(1f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(0);
                }
                coverView.setAlpha(0.6f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav_detail));
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onThemeChanged() {
            titleView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));
            dividerView.setBackground(new ColorDrawable(((Activity) appContext).getResources().getColor(ThemeManager.resolveNightResource((Activity) appContext, R.color.divider))));
            if (ThemeManager.isDayMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(10);
                }
                coverView.setAlpha(1f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    coverView.setTranslationZ(0);
                }
                coverView.setAlpha(0.6f);
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav_detail));
            }
        }
    }

    /**
     * Holder for ITEM3 rows, built on the same layout as TextImageViewHolder. It applies no cover
     * styling because binding hides the cover, and it carries no Lollipop annotation.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder implements ThemeManager.ThemeListener {
        CustomFontTextView titleView;
        CustomFontTextView snippetView;

        ImageView coverView;
        CustomFontTextView favNumberView;
        CheckableImageView favoriteView;
        FrameLayout rootView;
        LinearLayout container;
        OfflineStatusView offlineStatusView;

        View dividerView;

        public TextViewHolder(View itemView) {
            super(itemView);
            ThemeManager.addListener(this);
            titleView = (CustomFontTextView) itemView.findViewById(R.id.title);
            snippetView = (CustomFontTextView) itemView.findViewById(R.id.snippet);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
            favoriteView = (CheckableImageView) itemView.findViewById(R.id.favorite_operation);
            favNumberView = (CustomFontTextView) itemView.findViewById(R.id.fav_number);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            offlineStatusView = (OfflineStatusView) itemView.findViewById(R.id.offline_status);

            dividerView = itemView.findViewById(R.id.divider);
            dividerView.setBackground(new ColorDrawable(((Activity) appContext).getResources().getColor(ThemeManager.resolveNightResource((Activity) appContext, R.color.divider))));

            titleView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));

            if (ThemeManager.isDayMode()) {
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav));
            } else {
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav_detail));
            }
        }

        /**
         * Swaps the favourite drawable and recolors the text and divider, leaving the hidden cover
         * untouched.
         */
        @Override
        public void onThemeChanged() {
            if (ThemeManager.isDayMode()) {
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav));
            } else {
                favoriteView.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.toggle_fav_detail));
            }
            titleView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_title)));
            snippetView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(appContext, R.color.text_body3)));
            dividerView.setBackground(new ColorDrawable(((Activity) appContext).getResources().getColor(ThemeManager.resolveNightResource((Activity) appContext, R.color.divider))));
        }
    }

    /**
     * Holder for ITEM4 rows, keeping only the root view for the tap listener. Being static, it
     * cannot reach appContext and does not follow theme changes.
     */
    public static class SinglePicViewHolder extends RecyclerView.ViewHolder {

        FrameLayout rootView;

        public SinglePicViewHolder(View itemView) {
            super(itemView);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
        }

    }

    /**
     * Holder for ITEM5 rows, with the same shape as SinglePicViewHolder: root view only and no
     * theme listener.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        FrameLayout rootView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            rootView = (FrameLayout) itemView.findViewById(R.id.root);
        }

    }

    /**
     * Starts the detail screen with the tapped article's aid as "id" and the ids of every loaded
     * feed as "idarray". position comes from getAdapterPosition at tap time, so it indexes the
     * current articleList.
     */
    private void openArticle(int position) {
        JSONObject article = articleList.getJSONObject(position);
        String aid = article.getString("aid");
        Intent intent = new Intent(appContext, ArticleDetailActivity.class);
        intent.putExtra("id", aid);
        intent.putExtra("idarray", getArticleIds());
        // startActivity is called on appContext, which is an Activity here, so the intent needs no
        // new-task flag.
        appContext.startActivity(intent);
    }

    /**
     * This collects ids from every feed's "list" of the shown list (OfflineListFragment.items in
     * OfflineActivity, else HomeFragment.items), in feed order, not just this adapter's list.
     * Feeds of 2 and 3 items give 5 ids. Duplicates are kept.
     */
    private String[] getArticleIds() {
        List<String> ids = new ArrayList<String>();
        // Both sources are static arrays of feed objects, each with its own "list"; which one is
        // read depends only on the hosting activity's class.
        JSONArray feeds = appContext instanceof OfflineActivity ? OfflineListFragment.items : HomeFragment.items;
        for (int i = 0; i < feeds.size(); i++) {
            JSONArray articles = feeds.getJSONObject(i).getJSONArray("list");
            for (int j = 0; j < articles.size(); j++) {
                ids.add(articles.getJSONObject(j).getString("aid"));
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Flips one row's favourite state right away and defers persistence. If the label shows 3 and
     * the button is checked, status becomes "cancel", the label drops to 2 and collection_num is
     * decremented. Tapping again sets "normal", shows 3 and increments it.
     */
    private void toggleFavorite(CustomFontTextView favoriteNumView, CheckableImageView favoriteView, JSONObject itemJson) {
        String status;
        String aid = itemJson.getString("aid");
        // The starting count is parsed from the label, not from the JSON. Integer.parseInt throws
        // if the label is not a plain integer.
        int number = Integer.parseInt(favoriteNumView.getText().toString());
        if (favoriteView.isChecked()) {
            status = "cancel";
            // The label is kept at 0 or above, while collection_num in the JSON is decremented
            // without a floor.
            if (number > 0) {
                number--;
                favoriteNumView.setText(String.valueOf(number));
            }
            // Writing the new count and state into itemJson, the entry taken from articleList,
            // lets a later rebind of this row read them back.
            itemJson.put("collection_num", itemJson.getIntValue("collection_num") - 1);
            itemJson.put("is_collection", "cancel");
        } else {
            number += 1;
            favoriteNumView.setText(String.valueOf(number));
            status = "normal";
            itemJson.put("collection_num", itemJson.getIntValue("collection_num") + 1);
            itemJson.put("is_collection", "normal");
        }
        // toggle() runs after the checked-state test above, so status records the state being
        // switched to, not the old one.
        favoriteView.toggle();

        // Only the last toggle within one second is saved and synced
        Timer timer = (Timer) favoriteView.getTag(R.id.fav_timer);
        // Suppose taps land at 0 ms and 400 ms on the same button. The second tap cancels the
        // first timer, so only one task runs, at about 1400 ms, carrying the second tap's status.
        if (timer != null) {
            timer.cancel();
        }
        // Each schedule needs a new Timer because a cancelled Timer rejects new tasks. The tag
        // keeps the timer reachable for the next tap on this button.
        timer = new Timer();
        favoriteView.setTag(R.id.fav_timer, timer);
        timer.schedule(new FavoriteDelayTask(aid, status, favoriteView, timer), 1000);
    }

    /**
     * Runs on the Timer thread. "cancel" deletes every CollectionId row for the aid. Any other
     * status inserts a row only when none exists, so repeated favouriting keeps a single row. The
     * stored time is today's date as yyyy-MM-dd in the default time zone.
     */
    private void saveFavorite(String aid, String status) {
        if ("cancel".equals(status)) {
            DataSupport.deleteAll(CollectionId.class, "aid = ?", aid);
        } else {
            if (DataSupport.where("aid = ?", aid).count(CollectionId.class) == 0) {
                CollectionId collectionId = new CollectionId();
                collectionId.setAid(aid);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String time = formatter.format(new Date());
                collectionId.setTime(time);
                collectionId.save();
            }
        }
    }

    /**
     * Carries one debounced toggle from toggleFavorite to the database and then the network. It
     * holds its own Timer so run() can cancel it once done.
     */
    class FavoriteDelayTask extends TimerTask {

        String aid;
        CheckableImageView favoriteView;
        String status;
        Timer timer;

        public FavoriteDelayTask(String aid, String status, CheckableImageView favoriteView, Timer timer) {
            this.aid = aid;
            this.status = status;
            this.favoriteView = favoriteView;
            this.timer = timer;
        }

        /**
         * This runs on the Timer's own thread, so the database write stays off the main thread.
         * The network call is handed on to the shared pool afterwards, and the timer, whose only
         * task this is, is cancelled so its thread ends.
         */
        @Override
        public void run() {
            saveFavorite(aid, status);
            RippleApplication.fixedThreadPool.execute(new FavoriteSyncTask(aid, status, favoriteView));
            timer.cancel();
        }
    }

    /**
     * Sends one favourite change to CollectionApi from a pool thread, passing aid, the saved token
     * and status as parameters.
     */
    class FavoriteSyncTask implements Runnable {

        String aid;
        String status;
        CheckableImageView favoriteView;

        public FavoriteSyncTask(String aid, String status, CheckableImageView favoriteView) {
            this.aid = aid;
            this.status = status;
            this.favoriteView = favoriteView;
        }

        @Override
        public void run() {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("aid", aid);
            String token = PrefsUtil.getString(AccountHelper.tokenKey, "");
            params.put("token", token);
            // A null status is sent as "cancel". toggleFavorite itself only ever passes "cancel"
            // or "normal".
            if (status != null) {
                params.put("status", status);
            } else {
                params.put("status", "cancel");
            }
            CollectionApi.addCollection(params);
        }
    }
}
