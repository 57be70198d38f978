/*
 * Signs a user in through a chain of background requests, then stores the resulting account in
 * shared preferences and the local database. login saves the caller's context, avatar and source
 * in static fields and runs LoginTask on the application's thread pool. Each task posts a Message
 * to the static handler, and the handler starts the next task. A successful login (what 1) stores
 * the profile and starts FetchAppCountTask. A successful count (what 2) starts
 * FetchCollectionIdsTask. The last step (what 3) stores the favourites ids and refreshes screens.
 * A failure at login or at the count ends the chain there.
 */
package com.elnerel.blogapp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.api.CollectionApi;
import com.elnerel.blogapp.api.UserApi;
import com.elnerel.blogapp.fragment.AppListFragment;
import com.elnerel.blogapp.fragment.ColumnAllFragment;
import com.elnerel.blogapp.fragment.FavorFragment;
import com.elnerel.blogapp.fragment.HomeFragment;
import com.elnerel.blogapp.fragment.HomeGridFragment;
import com.elnerel.blogapp.fragment.OfflineListFragment;
import com.elnerel.blogapp.model.CollectionId;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class AccountHelper {

    /**
     * Context from the latest login call, used for toasts and for the device id; each later login
     * replaces it.
     */
    private static Context appContext;
    /**
     * Which screen started the login: 2 means LoginActivity shows the loading indicator, and any
     * other value means HomeFragment does.
     */
    private static int loginSource;
    /**
     * Avatar passed to login; after success it is this value, not anything from the server reply,
     * that goes into preferences.
     */
    private static String avatarUrl;
    /**
     * Preference keys for the account; logout removes exactly these six.
     */
    public static String uidKey = "UID";
    public static String nameKey = "NAME";
    public static String nicknameKey = "NICKNAME";
    public static String avatarKey = "AVATAR";
    public static String tokenKey = "TOKEN";
    public static String appCountKey = "APPCOUNT";

    /**
     * Held only in memory, so it reads false again after the process restarts.
     */
    private static boolean favSynced = false;

    /**
     * Returns at once, and the outcome arrives later through handler; only one login's state is
     * kept, since the static fields are overwritten by each call.
     */
    public static void login(Context context, String openid, String nickname, String avatar, String regFrom, String unionid, int loginSource) {
        appContext = context;
        avatarUrl = avatar;
        AccountHelper.loginSource = loginSource;
        RippleApplication.fixedThreadPool.execute(new LoginTask(openid, nickname, avatar, regFrom, unionid));
    }

    private static void fetchAppCount() {
        RippleApplication.fixedThreadPool.execute(new FetchAppCountTask());
    }

    private static void fetchCollectionIds() {
        RippleApplication.fixedThreadPool.execute(new FetchCollectionIdsTask());
    }

    /**
     * Built during class initialisation with the no-argument constructor, so it uses the Looper of
     * the thread that first touches this class; because handleMessage shows toasts and touches
     * views, that must be the main thread. what selects the step, and arg1 is 2 for success and 1
     * for failure.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Login failed: the spinner on whichever screen started it is stopped and no
                    // further task is run.
                    if (msg.arg1 == 1) {
                        if (loginSource == 2) {
                            LoginActivity.instance.dismissLoading();
                        } else {
                            HomeFragment.instance.dismissLoading();
                        }
                        Toast.makeText(appContext, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        // u_id, name, nickname and token are stored before fetchAppCount because
                        // FetchAppCountTask reads the token back from preferences.
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        PrefsUtil.putInt(uidKey, jsonObject.getInteger("u_id").intValue());
                        PrefsUtil.putString(nameKey, jsonObject.getString("name"));
                        PrefsUtil.putString(nicknameKey, jsonObject.getString("nickname"));
                        PrefsUtil.putString(avatarKey, avatarUrl);
                        PrefsUtil.putString(tokenKey, jsonObject.getString("token"));
                        fetchAppCount();
                    }
                    break;
                case 2:
                    // The spinner is dismissed here whatever the outcome, since the last step runs
                    // without it.
                    if (loginSource == 2) {
                        LoginActivity.instance.dismissLoading();
                    } else {
                        HomeFragment.instance.dismissLoading();
                    }
                    if (msg.arg1 == 1) {
                        // Only code 409 has handling: the account just stored is cleared by logout
                        // and a toast says it cannot be bound; any other code ends the chain
                        // quietly.
                        int code = (int) msg.obj;
                        switch (code) {
                            case 409:
                                logout();
                                Toast.makeText(appContext, "不可绑定", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        // String.valueOf then Integer.valueOf accepts a count delivered as a
                        // number or as a numeric string: both 12 and "12" store 12.
                        PrefsUtil.putInt(appCountKey, Integer.valueOf(String.valueOf(msg.obj)));
                        fetchCollectionIds();
                    }
                    break;
                case 3:
                    // arg1 2 means the ids list arrived; each entry's aid and time become a
                    // CollectionId row, all are saved in one batch, and isFav records that they
                    // are stored.
                    if (msg.arg1 == 2) {
                        JSONArray jsonArray = (JSONArray) msg.obj;
                        List<CollectionId> collectionIdList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CollectionId collectionId = new CollectionId();
                            collectionId.setAid(jsonObject.getString("aid"));
                            collectionId.setTime(jsonObject.getString("time"));
                            collectionIdList.add(collectionId);
                        }
                        DataSupport.saveAll(collectionIdList);
                        PrefsUtil.putBoolean("isFav", true);
                    }
                    // Reached on success and on failure alike, so the home grid is reset and the
                    // login screen closed even when the favourites did not load.
                    if (RippleApplication.fragments.get("homegrid") != null) {
                        ((HomeGridFragment) RippleApplication.fragments.get("homegrid")).resetState();
                    }
                    if (loginSource == 2) {
                        // Synced only when the favourites' ids came back and were stored above.
                        setFavSynced(msg.arg1 == 2);
                        LoginActivity.instance.closeActivity();
                        AppListFragment.setNeedReload(true);
                        ColumnAllFragment.setRefreshOnStart(true);
                        FavorFragment.setNeedReload(true);
                        OfflineListFragment.setNeedReload(true);
                    }
                    // Home's pages are built again for the new account, whichever screen signed in.
                    if (HomeActivity.instance != null) {
                        HomeActivity.instance.onAccountChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Third step: sends the stored token to CollectionApi.getUserCollected and posts what 3,
     * carrying the ids list on code 200 or the code itself otherwise.
     */
    static class FetchCollectionIdsTask implements Runnable {
        @Override
        public void run() {
            int code;
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("token", PrefsUtil.getString(tokenKey, ""));
            ArrayMap<String, Object> result = CollectionApi.getUserCollected(params);
            code = (int) result.get("code");
            // The message goes to handler, so the result is handled on the handler's thread rather
            // than on this pool thread.
            Message message = Message.obtain();
            if (code == 200) {
                message.what = 3;
                message.arg1 = 2;
                message.obj = result.get("idsList");
            } else {
                message.what = 3;
                message.arg1 = 1;
                message.obj = code;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Second step: sends the device id and stored token to UserApi.perfectUser; codes 200 and 403
     * both count as success and carry "count", and any other code is posted as the failure
     * payload.
     */
    static class FetchAppCountTask implements Runnable {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            int code;
            ArrayMap<String, Object> result;
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("deviceid", DeviceInfo.getDeviceId(appContext));
            params.put("token", PrefsUtil.getString(tokenKey, ""));
            result = UserApi.perfectUser(params);
            code = (int) result.get("code");
            Message message = Message.obtain();
            if (code == 200 || code == 403) {
                message.what = 2;
                message.arg1 = 2;
                message.obj = result.get("count");
            } else {
                message.what = 2;
                message.arg1 = 1;
                message.obj = code;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * First step; the fields keep the arguments captured by login, because the task runs later on
     * a pool thread.
     */
    static class LoginTask implements Runnable {
        String nickname;
        String openid;
        String avatar;
        String regFrom;
        String unionid;

        LoginTask(String openid, String nickname, String avatar, String regFrom, String unionid) {
            this.openid = openid;
            this.nickname = nickname;
            this.avatar = avatar;
            this.regFrom = regFrom;
            this.unionid = unionid;
        }

        @Override
        public void run() {
            int code;
            ArrayMap<String, String> args;
            ArrayMap<String, Object> result;
            args = new ArrayMap<>();
            args.put("nickname", nickname);
            args.put("reg_from", regFrom);
            args.put("avatar", avatar);
            args.put("openid", openid);
            args.put("ip", "");
            args.put("group_id", "100");
            args.put("is_mainuser", "y");
            args.put("flag", "blogbrowser");
            // For any other regFrom the unionid key is left out of the request altogether.
            if ("weixinweb".equals(regFrom)) {
                args.put("unionid", unionid);
            }
            result = UserApi.login(args);
            code = (int) result.get("code");
            Message message = Message.obtain();
            // A failed login posts no obj, because case 1 reads only arg1 on failure.
            if (code == 200) {
                message.what = 1;
                message.arg1 = 2;
                message.obj = result.get("jsonObject");
            } else {
                message.what = 1;
                message.arg1 = 1;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Removes the six account keys in a single commit and deletes every stored CollectionId row.
     */
    public static void logout() {
        List<String> list = new ArrayList<>();
        list.add(uidKey);
        list.add(nameKey);
        list.add(nicknameKey);
        list.add(avatarKey);
        list.add(tokenKey);
        list.add(appCountKey);
        PrefsUtil.removeAll(list);
        DataSupport.deleteAll(CollectionId.class);
    }

    /**
     * A UID of 0, which is also the default when none is stored, means signed out without asking
     * the server; otherwise the answer comes from UserApi.checkToken. "UID" is the same key as
     * uidKey.
     */
    public static boolean isLoggedIn() {
        int id = PrefsUtil.getInt("UID", 0);
        if (id != 0) {
            return UserApi.checkToken();
        }
        return false;
    }

    /**
     * Set at the end of a login from LoginActivity: true only when the favourites ids were stored.
     */
    public static void setFavSynced(boolean b) {
        favSynced = b;
    }

    public static boolean isFavSynced() {
        return favSynced;
    }
}
