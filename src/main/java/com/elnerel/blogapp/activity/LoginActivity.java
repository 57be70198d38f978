/*
 * Signs the user in through WeChat or Weibo with ShareSDK. LoginFragment posts 1 or 2 to
 * loginHandler, and authorize asks that platform for its user. The listener callbacks turn the
 * outcome into a message whose arg1 is a result code and send it through UIHandler to
 * handleMessage on the main thread. On success, handleMessage passes the platform's user id, name,
 * icon, a source name and, for WeChat only, the unionid to AccountHelper.login. Failure and cancel
 * dismiss the loading dialog.
 */
package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.elnerel.blogapp.R;
import com.elnerel.blogapp.fragment.LoginFragment;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.AppLog;
import com.elnerel.blogapp.util.LoadingDialog;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

/**
 * Login screen: LoginFragment's buttons send 1 (WeChat) or 2 (Weibo); the platform's user is
 * fetched and logged in through AccountHelper with loginSource 2.
 */
public class LoginActivity extends AppCompatActivity implements Handler.Callback, PlatformActionListener {

    /**
     * Set in onCreate, so other classes can reach the newest login screen for dismissLoading or
     * closeActivity.
     */
    public static LoginActivity instance;

    /**
     * Gets the button choice from LoginFragment in msg.what; any value other than 1 or 2 does
     * nothing.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    authorize(ShareSDK.getPlatform(Wechat.NAME));
                    break;
                case 2:
                    authorize(ShareSDK.getPlatform(SinaWeibo.NAME));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, LoginFragment.newInstance(loginHandler)).commit();
    }

    /**
     * Drops a stored authorization first so showUser fetches the user again, as HomeFragment does.
     */
    private void authorize(Platform platform) {
        if (platform.isAuthValid()) {
            platform.removeAccount(true);
        }
        platform.SSOSetting(true);
        // Must be set before showUser, so the results reach onComplete, onError and onCancel
        // below.
        platform.setPlatformActionListener(this);
        // The result of this call arrives in one of the listener callbacks, not as a return value.
        platform.showUser(null);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        Message msg = new Message();
        // arg1 carries the result code that handleMessage switches on; what is left at 0.
        msg.arg1 = 1;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        Message msg = new Message();
        msg.arg1 = 3;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        Message msg = new Message();
        msg.arg1 = 2;
        // Only the message text is kept, and it may be null; handleMessage logs it as text under
        // case 2.
        msg.obj = throwable.getMessage();
        UIHandler.sendMessage(msg, this);
    }

    /**
     * On the main thread: arg1 1 = authorized, 2 = failed, 3 = cancelled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.arg1) {
            case 1:
                Platform plat = (Platform) msg.obj;
                // Chooses by platform name: "Wechat" sends the unionid from the platform's stored
                // data, and any other platform (here Weibo) sends an empty string in its place.
                if (plat.getName().equals("Wechat")) {
                    AccountHelper.login(this, plat.getDb().getUserId(), plat.getDb().getUserName(),
                            plat.getDb().getUserIcon(), "weixinweb", plat.getDb().get("unionid"), 2);
                } else {
                    AccountHelper.login(this, plat.getDb().getUserId(), plat.getDb().getUserName(),
                            plat.getDb().getUserIcon(), "weibo", "", 2);
                }
                break;
            case 2:
                dismissLoading();
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                AppLog.logError("wx_auth", String.valueOf(msg.obj));
                break;
            case 3:
                dismissLoading();
                break;
        }
        // false is the Handler.Callback answer that this callback did not consume the message.
        return false;
    }

    /**
     * Dismisses the login progress.
     */
    public void dismissLoading() {
        LoadingDialog.dismiss();
    }

    /**
     * Lets other classes end this screen through instance.
     */
    public void closeActivity() {
        finish();
    }
}
