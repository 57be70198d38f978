/*
 * Stand-in for ShareSDK's Platform (written from this app's callers: HomeFragment signs in with
 * showUser, SharePopupWindow shares). Nothing leaves the device: showUser and share complete at
 * once through the listener. showUser fills the PlatformDb with a user that is fixed per platform
 * name (so two platforms give two users; WeChat's also has a "unionid") and makes the platform authorized until removeAccount.
 * The user's icon is an image on the server replacement when the system property blogapp.server is set.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

    private static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean authorized;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isClientValid() {
        return true;
    }

    public boolean isAuthValid() {
        return authorized;
    }

    public void removeAccount(boolean removeCookie) {
        authorized = false;
    }

    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Signs in as this platform's user and reports it, with the user's values, to the listener. */
    public void showUser(String account) {
        String key = name.toLowerCase();
        db.put("userID", key + "-user-1");
        db.put("nickname", name + " user");
        String server = System.getProperty("blogapp.server");
        db.put("icon", (server != null && !server.isEmpty() ? server : "http://sr.service.example") + "/img/avatar/" + key + ".png");
        if ("Wechat".equals(name)) {
            db.put("unionid", key + "-union-1");
        }
        authorized = true;
        HashMap<String, Object> res = new HashMap<>();
        res.put("id", db.getUserId());
        res.put("nickname", db.getUserName());
        res.put("icon", db.getUserIcon());
        if (listener != null) {
            listener.onComplete(this, ACTION_USER_INFOR, res);
        }
    }

    public void share(ShareParams params) {
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /** What is shared. */
    public static class ShareParams {
        private int shareType;
        private String title;
        private String text;
        private String url;
        private String imageUrl;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getUrl() {
            return url;
        }
    }
}
