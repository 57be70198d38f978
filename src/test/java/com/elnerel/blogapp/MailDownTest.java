/*
 * Sends feedback from EmailActivity while blogapp.smtp points at ports where no working SMTP
 * server answers. One test uses a port that was bound and released again, so the connection is
 * refused and the screen must show "发送失败" and never "发送成功". The other points at a socket that
 * accepts but never greets, sends, destroys the screen, closes the socket and then waits, so the
 * refused send answers with no screen left.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.elnerel.blogapp.activity.EmailActivity;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Feedback by mail (reached as in MailTest) with the SMTP server down, or not answering until the screen was left.
 */
@RunWith(RobolectricTestRunner.class)
public class MailDownTest {
    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void smtpServerDownShowsSendFailed() throws Exception {
        AppRun.startServer();
        int closedPort;
        // Binding port 0 picks a free port; closing the socket at the end of the block leaves that
        // port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("blogapp.smtp", "127.0.0.1:" + closedPort);
        // Signed in with WeChat first, so openFeedback can go through home as MailTest does.
        AppRun.login(R.id.wx_btn);

        EmailActivity email = MailTest.openFeedback();
        MailTest.send(email, "服务器停了也要反馈");
        AppRun.waitUntil("发送失败", () -> AppRun.texts(email.getWindow().getDecorView()).contains("发送失败"));
        assertFalse(AppRun.texts(email.getWindow().getDecorView()).contains("发送成功"));
    }

    @Test
    public void leavingBeforeTheServerAnswers() throws Exception {
        AppRun.startServer();
        ActivityController<EmailActivity> email;
        try (ServerSocket silent = new ServerSocket(0)) { // connects, never greets; closing it refuses the send
            System.setProperty("blogapp.smtp", "127.0.0.1:" + silent.getLocalPort());
            email = Robolectric.buildActivity(EmailActivity.class).setup();
            ((EditText) email.get().findViewById(R.id.EmailContent)).setText("发出后就离开");
            email.get().findViewById(R.id.sendEmail).performClick();
            // The screen is destroyed while the send still waits for a greeting; closing the
            // socket when the block ends then refuses that send.
            email.pause().stop().destroy();
        }
        // The condition only turns true after two seconds, giving the refused send time to report
        // back to the destroyed screen.
        long end = System.currentTimeMillis() + 2000;
        AppRun.waitUntil("the refused send's answer, with no screen", () -> System.currentTimeMillis() > end);
    }
}
