/*
 * Runs app-wide startup as the delegate that the Tinker loader creates. onBaseContextAttached
 * installs MultiDex and the Bugly Tinker hook before onCreate runs. onCreate then stores the
 * application context and this instance in statics and starts the share, crash-report and database
 * libraries, the prefs objects and the loading layout, the file data cache and analytics. Other
 * classes reach the context, the thread pool, the data cache and the two prefs objects through
 * static members and getInstance, so getInstance, getContext and dataCache return null until
 * onCreate has run.
 */
package com.elnerel.blogapp;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.ArrayMap;

import com.elnerel.blogapp.cache.FileDataCache;
import com.elnerel.blogapp.config.PrefsState;
import com.elnerel.blogapp.prefs.CommonPrefs;
import com.elnerel.blogapp.prefs.UserPrefs;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.view.LoadingLayout;
import com.mob.MobSDK;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.LitePal;

public class RippleApplication extends DefaultApplicationLike {

    public static final String BUGLY = "YOUR_BUGLY_APP_ID";
    public static final String MI_PUSH_APP_ID = "YOUR_MI_PUSH_APP_ID";
    public static final String MI_PUSH_APP_KEY = "YOUR_MI_PUSH_APP_KEY";
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String SURVEY_URL = "http://www.diaochapai.com/survey1456647";

    private static final String WECHAT_API_ID = "YOUR_WECHAT_APP_ID";
    private static final String RIPPLE_PROCESS_NAME = "com.wandoujia";
    private static final String WEBDOWNLOAD_PROCESS_SUFFIX = ":playexp.download";

    private static final String RIPPLE_NAME = "ripple";
    private static final String RIPPLE_IN_PATH = "/data/com.wandoujia.ripple/files/";
    private static final String RIPPLE_EX_PATH = "/ripple/app/";
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static RippleApplication application;


    public static RippleApplication getInstance() {
        return application;
    }

    /**
     * Shared by other classes for background work: at most five tasks run at once, and further
     * tasks wait in the pool's queue.
     */
    public static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);
    public static ArrayMap<String, String> sMap = new ArrayMap<>();
    public static Map<String, Object> fragments = new HashMap<>();
    public static Context mContext;
    public static FileDataCache dataCache;

    private CommonPrefs commonPref;
    private UserPrefs userPref;

    /**
     * Called by the Tinker loader, which names this class in MyApplication; every argument goes
     * unchanged to the superclass.
     */
    public RippleApplication(Application application, int tinkerFlags,
                             boolean tinkerLoadVerifyFlag,
                             long applicationStartElapsedTime,
                             long applicationStartMillisTime,
                             Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag,
                applicationStartElapsedTime, applicationStartMillisTime,
                tinkerResultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context and the instance are stored first because LitePal, PrefsUtil, the data cache
        // and analytics below are all handed mContext, and initMainProcess reads it.
        mContext = getApplication().getApplicationContext();
        application = this;
        MobSDK.init(getApplication(), "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");//启动分享
        Bugly.init(getApplication(), BUGLY, false);
        LitePal.initialize(mContext);

        initMainProcess();

        // The cache is created after initMainProcess, so prefs and the user prefs object exist
        // before it.
        dataCache = FileDataCache.getInstance(mContext, "data");
        UMConfigure.init(mContext, "YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setScenarioType(mContext, MobclickAgent.EScenarioType.E_UM_NORMAL);

        MobclickAgent.openActivityDurationTrack(false);
    }

    /**
     * Forwards to the host Application, since this delegate is not an Application itself.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // load when onCreate uses them.
        MultiDex.install(base);
        Beta.installTinker(this);
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Runs inside onCreate once mContext is set; PrefsUtil.init is called before initUserPref, and
     * the loading layout resource is set app-wide.
     */
    private void initMainProcess() {
        commonPref = new CommonPrefs();
        PrefsUtil.init(mContext);
        initUserPref();
        LoadingLayout.getConfig().setLoadingViewLayout(R.layout.rip_loading);
    }


    /**
     * Both getters return null until onCreate has run initMainProcess.
     */
    public CommonPrefs getCommonPref() {
        return commonPref;
    }

    public UserPrefs getUserPref() {
        return userPref;
    }


    private void initUserPref() {
        // The prefs name ends in a fixed "1" whenever saved state exists and in "null" otherwise,
        // so this method only ever picks one of two stores.
        if (PrefsState.hasSavedState()) {
            userPref = new UserPrefs("blogapp_user_" + "1");
        } else {
            userPref = new UserPrefs("blogapp_user_null");
        }
    }
}
