/*
 * Bottom popup that shares the current article to WeChat friends, WeChat Moments or Weibo through
 * ShareSDK, copies its link, or opens the system share chooser. The article comes from a
 * ShareHolder stored in a static field, so all instances read the holder of the most recently
 * constructed window. prepareShareParams must run before a platform share or copyLink, since both
 * read shareParams. When a login token is stored, every click first increments the share count
 * shown in the holder and reports it on a background pool, then runs the chosen action.
 */
package com.elnerel.blogapp.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.api.ShareCountApi;
import com.elnerel.blogapp.fragment.ShareHolder;
import com.elnerel.blogapp.model.Article;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.PrefsUtil;

@SuppressWarnings("ALL")
public class SharePopupWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Stays null unless setActionListener is called; then shareTo leaves the platform's existing
     * listener in place.
     */
    private PlatformActionListener actionListener = null;
    /**
     * Null until prepareShareParams finds an article. shareTo edits it in place for Weibo, so the
     * removed image and replaced text carry over to later shares from the same window.
     */
    private Platform.ShareParams shareParams;
    private Context context;
    /**
     * Sent as the "aid" parameter by ShareReportTask.
     */
    private String articleId;
    /**
     * Static, and overwritten by each constructor.
     */
    private static ShareHolder shareHolder;

    public SharePopupWindow(Context ctx, ShareHolder holder, String articleId) {
        super();
        this.context = ctx;
        this.articleId = articleId;
        shareHolder = holder;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.rip_activity_share, null);
        ImageView wechatSessionImageView = (ImageView) view.findViewById(R.id.wechat_session);
        ImageView wechatMomentImageView = (ImageView) view.findViewById(R.id.wechat_moment);
        ImageView weiboImageView = (ImageView) view.findViewById(R.id.weibo);
        ImageView copyLinkImageView = (ImageView) view.findViewById(R.id.link);
        ImageView setupImageView = (ImageView) view.findViewById(R.id.more);
        final LinearLayout actionContainer = (LinearLayout) view.findViewById(R.id.action_container);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.rip_share_pop);

        weiboImageView.setOnClickListener(this);
        wechatMomentImageView.setOnClickListener(this);
        wechatSessionImageView.setOnClickListener(this);
        copyLinkImageView.setOnClickListener(this);
        setupImageView.setOnClickListener(this);
        // Dismisses when a touch lands at or above the top of the action container; returning
        // false keeps the icons clickable.
        actionContainer.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTouchOutside(v, actionContainer, event)) {
                    dismiss();
                }
                return false;
            }
        });
    }

    /**
     * The touch y, relative to the root, is compared with the vertical gap between the root's and
     * the container's screen tops; a gap of 150 dismisses on y 150 or less.
     */
    private boolean isTouchOutside(View rootView, View childView, MotionEvent event) {
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];

        int[] location1 = new int[2];
        childView.getLocationOnScreen(location1);
        int x1 = location1[0];
        int y1 = Math.abs(y - location1[1]);

        float ty = event.getY();
        return ty <= y1;
    }

    public void setActionListener(PlatformActionListener listener) {
        actionListener = listener;
    }

    public void showAt(ViewGroup parent) {
        this.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    @Override
    public void onClick(View view) {
        // 分享，顺便记一下数
        if (PrefsUtil.getString(AccountHelper.tokenKey, null) != null) {
            recordShare();
        }
        // Numbers passed to shareTo are codes resolved by getPlatformName: 0 WeChat, 3 Moments, 2
        // Weibo.
        switch (view.getId()) {
            case R.id.wechat_session:
                // 微信好友
                shareTo(0);
                break;
            case R.id.wechat_moment:
                // 朋友圈
                shareTo(3);
                break;
            case R.id.weibo:
                // 微博
                shareTo(2);
                break;
            case R.id.link:
                // 复制链接
                copyLink();
                break;
            case R.id.more:
                // 更多
                shareByIntent();
                break;

        }
    }

    private void recordShare() {
        // The shown count is parsed and incremented at once without waiting for the server: "12"
        // makes both views show "13". Text that is not a plain integer throws
        // NumberFormatException.
        int shareCount = Integer.valueOf(shareHolder.shareNumberView.getText().toString());
        shareHolder.shareNumberView.setText(String.valueOf(shareCount + 1));
        shareHolder.scrollShareNumberView.setText(String.valueOf(shareCount + 1));
        // The report runs on the shared fixed thread pool, off the UI thread.
        ShareReportTask task = new ShareReportTask();
        RippleApplication.fixedThreadPool.execute(task);
    }

    /**
     * Uses the article directly rather than shareParams, so it works without prepareShareParams;
     * the text reads "# AppName 「author | title」 url".
     */
    private void shareByIntent() {
        Article article = shareHolder.article;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "# " + context.getResources().
                getString(R.string.app_name) + " 「" + article.getAuthor() + " | " + article.getTitle() + "」 " + article.getUrl());
        context.startActivity(Intent.createChooser(intent, "分享"));
    }

    private void shareTo(int platformId) {
        Article article = shareHolder.article;
        Platform platform = ShareSDK.getPlatform(getPlatformName(platformId));
        // Weibo gets hashtag-style text and no image, set before the client check, so the change
        // sticks even when no client is found.
        if (SinaWeibo.NAME.equals(platform.getName())) {
            shareParams.setImageUrl(null);
            shareParams.setText("#" + context.getResources()
                    .getString(R.string.app_name) + "# 「" +
                    article.getAuthor() + " | " + article.getTitle() + "」 " + article.getUrl());
        }
        // Without a usable client only Weibo and WeChat show a toast; other platforms fail
        // silently and nothing is shared.
        if (!platform.isClientValid()) {
            if (SinaWeibo.NAME.equals(platform.getName())) {
                Toast.makeText(context, "没有找到官方Weibo客户端", Toast.LENGTH_SHORT).show();
            } else if (Wechat.NAME.equals(platform.getName()) || WechatMoments.NAME.equals(platform.getName())) {
                Toast.makeText(context, "没有找到官方微信客户端", Toast.LENGTH_SHORT).show();
            }
            // 客户端不可用，
        } else {
            if (actionListener != null) platform.setPlatformActionListener(actionListener);
            platform.share(shareParams);
        }
    }

    /**
     * Builds the web-page parameters from the holder's article. When the article is null, any
     * earlier shareParams is kept unchanged.
     */
    public void prepareShareParams() {
        Article article = shareHolder.article;
        if (article != null) {
            Platform.ShareParams params = new Platform.ShareParams();
            // web page share type
            params.setShareType(4);
            params.setTitle(article.getTitle());
            params.setText(article.getSummary() + " " + article.getUrl());
            params.setUrl(article.getUrl());
            params.setImageUrl(article.getImageUrl());
            shareParams = params;
        }
    }

    /**
     * Maps codes 0 to 4 to ShareSDK platform names; 5 and any unknown code give an empty string.
     */
    private String getPlatformName(int id) {
        String name = "";
        switch (id) {
            case 0:
                //Wechat
                name = Wechat.NAME;
                break;
            case 1:
                // QQ
                name = QQ.NAME;
                break;
            case 2:
                //Weibo
                name = SinaWeibo.NAME;
                break;
            case 3:
                // Wechat Moments
                name = WechatMoments.NAME;
                break;
            case 4:
                //QZone
                name = QZone.NAME;
                break;
            case 5:
                name = "";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Copies the URL from shareParams, so prepareShareParams must have built it.
     */
    public void copyLink() {
        ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        c.setText(shareParams.getUrl());
        Toast.makeText(context, R.string.already_copied_to_clipbord, Toast.LENGTH_LONG).show();
    }

    /**
     * Inner class, so it reads the articleId of the window that created it.
     */
    class ShareReportTask implements Runnable {

        @Override
        public void run() {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("aid", articleId);
            ShareCountApi.incrementShareCount(params);
        }
    }
}
