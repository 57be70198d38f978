/*
 * Lets the user type feedback and send it as an email. The send button reads the text, stamps the
 * local time, clears the field and hides the keyboard. Input of up to three characters gets a
 * warning snackbar. Otherwise buildFeedbackMail makes a MailConfig that is sent on the shared
 * thread pool, and sendHandler shows success (what 100) or failure (what 200) on the main thread.
 * Theme colors are applied once when the view is created, and page start and end are reported to
 * analytics in onResume and onPause.
 */
package com.elnerel.blogapp.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.EmailActivity;
import com.elnerel.blogapp.framework.BaseFragment;
import com.elnerel.blogapp.model.MailConfig;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.MailSender;
import com.elnerel.blogapp.util.PrefsUtil;
import com.elnerel.blogapp.util.SnackbarView;
import com.elnerel.blogapp.view.CustomFontTextView;
import com.elnerel.blogapp.view.ThemeManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EmailFeedbackFragment extends BaseFragment implements
        OnRefreshListener, ThemeManager.ThemeListener {
    private View rootView;
    private SnackbarView tipView;
    private FrameLayout themeLayout;
    private View toolbarDivider;

    public static EmailFeedbackFragment newInstance() {
        return new EmailFeedbackFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_email, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThemeManager.addListener(this);
        // Unlike the list screen, this sets the shared context to the application context; it is
        // used here to get the input method service.
        RippleApplication.mContext=getActivity().getApplicationContext();
        toolbar.setBackground(new ColorDrawable(
                getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));
        themeLayout = (FrameLayout)view.findViewById(R.id.theme_mode_night);
        toolbarDivider = view.findViewById(R.id.toolbar_deco);
        CustomFontTextView cancel = (CustomFontTextView) view.findViewById(R.id.cancl);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closes the host through EmailActivity's static instance.
                EmailActivity.instance.finish();
            }
        });
        CustomFontTextView sendMailBut=(CustomFontTextView)view.findViewById(R.id.sendEmail);
        final EditText emailContent = (EditText) view.findViewById(R.id.EmailContent);


        sendMailBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fixed recipient, passed to buildFeedbackMail as the To address.
                String fankuiEmail="support@mailhost.example";
                String content=emailContent.getText().toString();
                String userName = PrefsUtil.getString(AccountHelper.nameKey, "");
                String nickName = PrefsUtil.getString(AccountHelper.nicknameKey, "");

                Date date = new Date();
                // Local device time in 24-hour form, added to the mail body.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final String  submitTime= simpleDateFormat.format(date);
                // The field is cleared and the keyboard hidden before validation, so rejected text
                // is gone as well.
                emailContent.setText("");
                InputMethodManager imm= (InputMethodManager) RippleApplication.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm. hideSoftInputFromWindow(emailContent.getWindowToken(),0);
                // toString never returns null, so the length check decides: "abc" (3) is rejected,
                // "abcd" (4) is sent.
                if(content==null||"".equals(content)||content.length()<=3){
                    // Both branches build a new SnackbarView and replace tipView; its action only
                    // hides it.
                    if (tipView != null) {
                        tipView = new SnackbarView(getContext(),rootView);
                        tipView.setMessage("请至少输入三个字");
                        tipView.setBackgroundColor(R.color.warning_red);
                        tipView.setActionListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipView.hide();
                            }
                        });
                        tipView.show();
                    } else {
                        tipView = new SnackbarView(getContext(), rootView);
                        tipView.setMessage("请至少输入三个字");
                        tipView.setBackgroundColor(R.color.warning_red);
                        tipView.setActionListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipView.hide();
                            }
                        });
                        tipView.show();
                    }
                }else {
                    // Body joins text, nickname, username and time with HTML line breaks; the
                    // nickname also goes into the subject.
                    final MailConfig mailConfig=buildFeedbackMail(fankuiEmail,nickName,
                            "邮件正文:"+content+"<br>用户昵称:"+nickName+"<br>用户名:"
                    +userName+"<br>提交时间:"+submitTime);
                    // The blocking send runs on the shared pool, and its boolean result becomes
                    // message what 100 or 200 for sendHandler.
                    final MailSender mailSender=new MailSender();
                    RippleApplication.fixedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean isSuccess=mailSender.send(mailConfig);
                            Message message=Message.obtain();
                            if (isSuccess){
                                message.what=100;

                            }else {
                                message.what=200;
                            }

                            sendHandler.sendMessage(message);
                        }
                    });
                }


            }
        });
        applyThemeColors();



    }

    private void applyThemeColors() {
        if (isAdded()) {
            themeLayout.setBackground(new ColorDrawable(
                    getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));

            toolbarDivider.setBackground(new ColorDrawable(
                    getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider))));
        }
    }

    /**
     * Runs on the main thread; what 100 shows the success snackbar, any other value shows the
     * failure one.
     */
    Handler sendHandler=new Handler(){


        @Override
        public void handleMessage(Message msg) {
            // The answer can come after the screen was left; then there is no screen to show it on.
            if (!isAdded()) {
                return;
            }

            if(msg.what==100){
                // A reused tipView may still show the warning, so it gets the success color too.
                if (tipView != null) {
                    tipView.setMessage("发送成功");
                    tipView.setBackgroundColor(R.color.explore_video_color_normal);
                    tipView.setActionListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipView.hide();
                        }
                    });
                    tipView.show();
                } else {
                    tipView = new SnackbarView(getContext(), rootView);
                    tipView.setMessage("发送成功");
                    tipView.setBackgroundColor(R.color.explore_video_color_normal);
                    tipView.setActionListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipView.hide();
                        }
                    });
                    tipView.show();
                }
            }else {
                // Failure also gets the warning color explicitly, since a reused snackbar may
                // still carry the success color.
                if(tipView!=null){
                    tipView.setMessage("发送失败");
                    tipView.setBackgroundColor(R.color.warning_red);
                    tipView.setActionListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipView.hide();
                        }
                    });
                    tipView.show();
                }else {
                    tipView=new SnackbarView(getContext(),rootView);
                    tipView.setMessage("发送失败");
                    tipView.setBackgroundColor(R.color.warning_red);
                    tipView.setActionListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipView.hide();
                        }
                    });
                    tipView.show();
                }
            }
        }
    };

    /**
     * Left empty, so a theme change while this screen is open does not recolor it.
     */
    @Override
    public void onThemeChanged() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public boolean isLoadMoreEnabled() {
        return false;
    }

    @NonNull
    private static MailConfig buildFeedbackMail(String emailName,String nickname,String body){
        MailConfig mailConfig =new MailConfig();
        mailConfig.setHost("smtp.mailhost.example");
        mailConfig .setPort("25");
        mailConfig.setAuthRequired(true);
        mailConfig.setUsername("support@mailhost.example");
        mailConfig.setPassword("YOUR_SMTP_PASSWORD");
        mailConfig.setFrom("support@mailhost.example");
        mailConfig.setTo(emailName);
        mailConfig.setSubject("智慧阅读--"+nickname+"提交的内容");
        mailConfig.setContent(body);
        return  mailConfig;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so analytics times the visible period of this page.
        MobclickAgent.onPageStart("邮件反馈页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("邮件反馈页面");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onViewCreated, so a destroyed view is no longer notified.
        ThemeManager.removeListener(this);
    }
}
