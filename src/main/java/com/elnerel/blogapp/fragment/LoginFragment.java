/*
 * Shows the login layout with its alert text hidden. A Weibo or WeChat tap shows a loading dialog
 * and sends message 2 or 1 to the Handler given to newInstance, which carries out the
 * authorization. Page start and end are reported to MobclickAgent in onResume and onPause.
 */
package com.elnerel.blogapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnerel.blogapp.R;
import com.elnerel.blogapp.util.LoadingDialog;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.umeng.analytics.MobclickAgent;

public class LoginFragment extends Fragment {

    /**
     * Static, so the most recent newInstance call decides which handler every instance posts to,
     * including instances the system recreates.
     */
    private static Handler handler;

    public static LoginFragment newInstance(Handler mHandler) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putInt("login_type", 0);
        fragment.setArguments(args);
        // The Handler is kept in a static field, not in the arguments Bundle.
        handler = mHandler;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_login, container, false);
    }

    private View wbButton;
    private View wxButton;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CustomFontTextView loginAlert = (CustomFontTextView) view.findViewById(R.id.login_alert);
        loginAlert.setVisibility(View.INVISIBLE);
        wbButton = view.findViewById(R.id.wb_btn);
        wxButton = view.findViewById(R.id.wx_btn);
        wbButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.show(getContext(),
                        R.string.account_sdk_netop_submitting_login);
                // Code 2 means Weibo and code 1 means WeChat, the same codes
                // HomeFragment.loginHandler uses.
                handler.sendEmptyMessage(2);
            }
        });
        wxButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.show(getContext(),
                        R.string.account_sdk_netop_submitting_login);
                handler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("登录页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("登录页面");
    }
}
