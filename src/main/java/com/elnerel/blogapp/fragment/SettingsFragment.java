/*
 * Settings screen fragment that shows a profile header, offline and night-mode switches, the cache
 * size with a clear action, an update check and a logout confirmed through a dialog. onViewCreated
 * looks up every view and wires clicks to onClick, which dispatches on view id. onStart then runs
 * ProfileLoader on the shared pool, and it posts header changes back through the Activity stored
 * in the static appContext. The static view fields and loggedIn are shared between the fragment
 * and its static nested runnables, so onViewCreated must run before ProfileLoader. Theme colors
 * are reapplied through a ThemeManager listener registered in onViewCreated and removed in
 * onDestroyView.
 */
package com.elnerel.blogapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.activity.LoginActivity;
import com.elnerel.blogapp.api.UserApi;
import com.elnerel.blogapp.api.VersionCheckApi;
import com.elnerel.blogapp.framework.BaseFragment;
import com.elnerel.blogapp.model.CollectionId;
import com.elnerel.blogapp.model.Offline;
import com.elnerel.blogapp.service.VersionService;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.CacheUtils;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.view.CheckableImageView;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.ThemeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import org.litepal.crud.DataSupport;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, ThemeManager.ThemeListener {

    /**
     * Set in onViewCreated from getContext(). ProfileLoader casts it to Activity to reach
     * runOnUiThread, so it must be the hosting Activity.
     */
    private static Context appContext;

    /**
     * Static so the static ProfileLoader can reach these header views. They are null until
     * onViewCreated assigns them.
     */
    private static CircleImageView avatarView;
    private static CustomFontTextView usernameView;
    private static CustomFontTextView profileSubTitleView;
    private static FrameLayout logoutView;
    /**
     * Only ProfileLoader sets this to true and only performLogout sets it to false. It starts
     * false, so a header tap before the loader has run opens LoginActivity.
     */
    private static boolean loggedIn;
    private View settingBarView;

    private CheckableImageView offlineSwitch;
    private CheckableImageView nightSwitch;

    private CustomFontTextView cacheSizeView;
    private FrameLayout cacheView;

    private LinearLayout headerContainerView;

    private CustomFontTextView title3View;

    private LinearLayout modalView;
    private FrameLayout downloadView;
    private FrameLayout updateView;
    private FrameLayout themeModeNightView;
    private RelativeLayout searchBarView;

    /**
     * A new dialog is built on each showLogoutDialog call. It is kept in a field so the button
     * listeners can dismiss it.
     */
    private AlertDialog logoutDialog = null;

    private CustomFontTextView masetView;
    private CustomFontTextView titleView;
    private CustomFontTextView title1View;
    private CustomFontTextView title2View;
    private CustomFontTextView title4View;
    private CustomFontTextView subTitleView;

    private View divider;
    private View divider1;
    private View divider2;
    private View divider3;
    private View divider4;
    private View toolbarDecoView;


    /**
     * Fills the profile header from stored preferences. It runs on a pool thread, and every view
     * change is posted to the UI thread.
     */
    static class ProfileLoader implements Runnable {

        @Override
        public void run() {

            // The login check runs on the worker thread. Only the UI updates inside the posted
            // runnables touch views.
            if (AccountHelper.isLoggedIn()) {
                loggedIn = true;

                ((Activity) appContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Both values default to an empty string when nothing is stored.
                        String avatar = PrefsUtil.getString("AVATAR", "");
                        String nickname = PrefsUtil.getString("NICKNAME", "");

                        // The memory cache is skipped and DiskCacheStrategy.ALL keeps both the
                        // source and the transformed image on disk.
                        Glide.with(appContext).load(avatar).centerCrop().skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(avatarView);
                        usernameView.setText(nickname);
                        logoutView.setVisibility(View.VISIBLE);
                        // The count is passed to the format as a String. For example, a stored
                        // count of 3 puts "3" into the library_content placeholder.
                        int count = PrefsUtil.getInt(AccountHelper.appCountKey, 0);
                        String libText = String.format(appContext.getResources().getString(R.string.library_content), String.valueOf(count));
                        profileSubTitleView.setText(libText);
                    }
                });

            } else {
                ((Activity) appContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Logged-out header: the nux_addmore drawable, the default title and
                        // subtitle, and a hidden logout row.
                        Glide.with(appContext).load(R.drawable.nux_addmore).centerCrop().skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(avatarView);
                        usernameView.setText(R.string.profile_title);
                        logoutView.setVisibility(View.GONE);
                        profileSubTitleView.setText(R.string.profile_sub_title);
                    }
                });
            }
        }
    }


    public static SettingsFragment newInstance() {

        return new SettingsFragment();
    }


    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false, because the fragment framework adds it to
        // the container itself.
        return inflater.inflate(R.layout.rip_fragment_settings,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = getContext();

        ThemeManager.addListener(this);

        // toolbar comes from BaseFragment. Zero insets let the inflated setting bar span the whole
        // toolbar, and the navigation icon is removed because the back arrow is the R.id.back view
        // wired below.
        toolbar.setContentInsetsAbsolute(0,0);
        settingBarView = LayoutInflater.from(getContext()).inflate(R.layout.rip_setting_bar,null);
        toolbar.addView(settingBarView);
        toolbar.setNavigationIcon(null);
        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(this);

        avatarView = view.findViewById(R.id.avatar);
        usernameView = view.findViewById(R.id.username);
        profileSubTitleView = view.findViewById(R.id.profile_sub_title);
        logoutView = view.findViewById(R.id.logout);
        logoutView.setOnClickListener(this);

        offlineSwitch = view.findViewById(R.id.indicator);
        // The offline switch mirrors the "offline" preference, which defaults to false. onClick
        // writes that same key back.
        boolean isOffLine = PrefsUtil.getBoolean("offline",false);
        if (isOffLine) {
            offlineSwitch.setChecked(true);
        } else {
            offlineSwitch.setChecked(false);
        }

        offlineSwitch.setOnClickListener(this);

        nightSwitch = view.findViewById(R.id.night);
        // A checked night switch means night mode, which is why it is the inverse of isDayMode().
        if (ThemeManager.isDayMode()) {
            nightSwitch.setChecked(false);
        } else {
            nightSwitch.setChecked(true);
        }
        nightSwitch.setOnClickListener(this);

        cacheView = view.findViewById(R.id.cache);
        cacheView.setOnClickListener(this);
        cacheSizeView = view.findViewById(R.id.cache_size);
        // The size string from CacheUtils.getCacheSize fills the cache_size_format placeholder.
        cacheSizeView.setText(String.format(getResources().getString(R.string.cache_size_format), CacheUtils.getCacheSize(getContext())));

        headerContainerView = view.findViewById(R.id.header_container);
        headerContainerView.setOnClickListener(this);
        // applyThemeColors sets this same background again, so both places resolve the same
        // bg_white resource.
        headerContainerView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_white)));

        title3View = view.findViewById(R.id.title3);

        themeModeNightView = view.findViewById(R.id.theme_mode_night);

        modalView = view.findViewById(R.id.modal);
        downloadView = view.findViewById(R.id.download);

        updateView = view.findViewById(R.id.update);
        updateView.setOnClickListener(this);

        divider = view.findViewById(R.id.divider);
        divider1 = view.findViewById(R.id.divider1);
        divider2 = view.findViewById(R.id.divider2);
        divider3 = view.findViewById(R.id.divider3);
        divider4 = view.findViewById(R.id.divider4);
        toolbarDecoView = view.findViewById(R.id.toolbar_deco);

        searchBarView = view.findViewById(R.id.search_bar);

        masetView = view.findViewById(R.id.maset);
        titleView = view.findViewById(R.id.title);
        title1View = view.findViewById(R.id.title1);
        title2View = view.findViewById(R.id.title2);
        title4View = view.findViewById(R.id.title4);
        subTitleView = view.findViewById(R.id.sub_title);

        // This call must stay last, because applyThemeColors uses every view field assigned above
        // and would hit null otherwise.
        applyThemeColors();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The profile loads in onStart rather than onViewCreated, so the header refreshes each
        // time the screen becomes visible, such as on return from LoginActivity.
        loadProfile();
    }

    @Override
    public void onThemeChanged() {
        // The listener can fire while the fragment is detached. getActivity() and getResources()
        // need the fragment attached, so nothing is applied then.
        if (isAdded()) {
            applyThemeColors();
        }
    }

    /**
     * Each color goes through ThemeManager.resolveNightResource with the current Activity, which
     * picks the resource id for the active mode. Views are only recolored here, never re-inflated.
     */
    private void applyThemeColors() {
        usernameView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(getActivity(), R.color.text_link_button)));

        subTitleView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(getActivity(), R.color.text_color_grey)));

        titleView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(getActivity(), R.color.text_title)));
        title1View.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(getActivity(), R.color.text_title)));
        title2View.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(getActivity(), R.color.text_title)));
        title3View.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(getActivity(), R.color.text_title)));
        title4View.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(getActivity(), R.color.text_title)));
        masetView.setTextColor(ContextCompat.getColor(appContext, ThemeManager.resolveNightResource(getActivity(), R.color.text_title)));

        toolbarDecoView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider)));

        divider.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider)));
        divider1.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider)));
        divider2.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider)));
        divider3.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider)));
        divider4.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider)));

        searchBarView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default)));
        logoutView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_white)));
        updateView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_white)));
        cacheView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_white)));
        headerContainerView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_white)));
        modalView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.list_background)));
        themeModeNightView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_white)));
        downloadView.setBackgroundColor(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_white)));
    }

    private void loadProfile() {

        // The profile is read on the shared fixed pool, and ProfileLoader posts the results back
        // to the UI thread.
        RippleApplication.fixedThreadPool.execute(new ProfileLoader());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().finish();
                break;

            case R.id.header_container:
                // Tapping the header only opens login when no account is signed in. Otherwise the
                // tap does nothing.
                if (!loggedIn) {
                    Intent loginIntent = new Intent(getContext(),LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.night:

                // The mode is chosen from the state before the toggle. A checked switch (night)
                // calls setDayMode(true) and then toggles to unchecked, while an unchecked switch
                // calls setDayMode(false) and becomes checked.
                if (nightSwitch.isChecked()) {
                    ThemeManager.setDayMode(true);
                } else {
                    ThemeManager.setDayMode(false);
                }
                nightSwitch.toggle();

                break;

            case R.id.indicator:
                // Unlike the night switch, this one toggles first and then stores the new state.
                // An unchecked switch becomes checked and saves "offline" as true.
                offlineSwitch.toggle();
                if (offlineSwitch.isChecked()) {
                    PrefsUtil.putBoolean("offline",true);
                } else {
                   PrefsUtil.putBoolean("offline",false);
                }
                break;

            case R.id.cache:
                // Clears the file cache, the stored Offline rows and the in-memory dataCache.
                CacheUtils.clearCache(getContext());
                DataSupport.deleteAll(Offline.class);
                RippleApplication.dataCache.clear();
                Toast.makeText(getContext(), R.string.clear_cache_completed, Toast.LENGTH_SHORT).show();
                // The size label is set straight to "0B" rather than recomputed with
                // CacheUtils.getCacheSize.
                cacheSizeView.setText(String.format(getResources().getString(R.string.cache_size_format), "0B"));
                break;

            case R.id.update:
                checkUpdate();
                break;

            case R.id.logout:
                showLogoutDialog();
                break;

            default:
                break;
        }
    }

    // "检查更新"逻辑处理
    class UpdateCheckTask implements Runnable {

        @Override
        public void run() {
            // The request parameters from VersionCheckApi travel to VersionService as the
            // "VERSION_PARAMS_KEY" extra. The service starts with the application context, so the
            // update check does not depend on this fragment staying attached.
            com.allenliu.versionchecklib.d params = VersionCheckApi.getUpgradeRequest();

            Intent versionIntent = new Intent(RippleApplication.getContext(), VersionService.class);
            versionIntent.putExtra("VERSION_PARAMS_KEY", params);
            RippleApplication.getContext().startService(versionIntent);
        }
    }

    /**
     * Building the upgrade request runs on the shared pool, off the UI thread.
     */
    private void checkUpdate() {
        // 检查更新逻辑
        RippleApplication.fixedThreadPool.execute(new UpdateCheckTask());
    }

    private void showLogoutDialog() {

        // show() runs before setContentView because the dialog window's content is replaced only
        // once it is showing. The content panel, custom panel and neutral button are then hidden,
        // leaving the title and the two buttons.
        logoutDialog = new AlertDialog.Builder(getContext()).create();
        logoutDialog.show();
        logoutDialog.getWindow().setContentView(R.layout.rip_alert_dialog);
        logoutDialog.getWindow().setWindowAnimations(R.style.rip_dialog);
        LinearLayout contenPanel = (LinearLayout) logoutDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_contentPanel);
        contenPanel.setVisibility(View.GONE);
        FrameLayout customPanel = (FrameLayout) logoutDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_customPanel);
        customPanel.setVisibility(View.GONE);
        Button neutraButton = (Button) logoutDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_neutraButton);
        neutraButton.setVisibility(View.GONE);

        TextView titleView = (TextView) logoutDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_alertTitle);

        Button negButton = (Button) logoutDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_negativeButton);
        negButton.setText(R.string.cancel);
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
            }
        });

        Button posButton = (Button) logoutDialog.getWindow().findViewById(R.id.phoenix_alert_dialog_positiveButton);
        posButton.setText(R.string.logout);
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Local logout state is cleared before the dialog is dismissed.
                performLogout();
                logoutDialog.dismiss();
            }
        });

        titleView.setText(R.string.confirm_logout);
    }

    /**
     * The header is reset to its logged-out look and loggedIn is cleared at once on the UI thread.
     * Local account data is cleared next, and the server call runs afterwards on the pool.
     */
    private void performLogout() {

        // Unlike ProfileLoader, this load sets no disk cache strategy.
        Glide.with(appContext).load(R.drawable.nux_addmore).centerCrop().skipMemoryCache(true).into(avatarView);
        usernameView.setText(R.string.profile_title);
        profileSubTitleView.setText(R.string.profile_sub_title);
        loggedIn = false;
        logoutView.setVisibility(View.GONE);

        // The token is read before AccountHelper.logout(), so LogoutTask receives the value stored
        // at this point whatever logout does to preferences.
        String token = PrefsUtil.getString("TOKEN","");
        AccountHelper.logout();
        AccountHelper.setFavSynced(true);
        // Stored CollectionId rows are deleted along with the account state, so data from the
        // previous account does not remain.
        DataSupport.deleteAll(CollectionId.class);

        // Other screens are told about the change only if they are registered. The home grid
        // fragment is looked up by "homegrid" in RippleApplication.fragments and is reset, and
        // HomeActivity is notified when its static instance is set.
        if (RippleApplication.fragments.get("homegrid") != null) {
            ((HomeGridFragment)RippleApplication.fragments.get("homegrid")).resetState();
        }
        if (HomeActivity.instance != null) {
            HomeActivity.instance.onAccountChanged();
        }
        // The network logout runs off the UI thread after the local state is already cleared.
        RippleApplication.fixedThreadPool.execute(new LogoutTask(token));
    }

    /**
     * Sends the captured token to UserApi.logout on a pool thread. It is static, so it holds no
     * reference to the fragment.
     */
    static class LogoutTask implements Runnable {

        String token;

        public LogoutTask(String token) {
            this.token = token;
        }

        @Override
        public void run() {
            if (UserApi.logout(token) == 200) {

            }
        }
    }

    @Override
    public void onDestroyView() {
        // Paired with addListener in onViewCreated. Removing it here stops theme callbacks from
        // reaching this fragment once its views are gone.
        ThemeManager.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page start in onResume pairs with the page end in onPause, and both use the same
        // label so they are counted as one page view.
        MobclickAgent.onPageStart("设置页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("设置页面");
    }
}
