package com.elnerel.blogapp;

import static org.junit.Assert.assertFalse;

import com.elnerel.blogapp.activity.EmailActivity;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Feedback by mail (reached as in MailTest) with the SMTP server down. A class (so a JVM) of its own: MailSender takes
 * javax.mail's default Session, which keeps the server of the process's first send.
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
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("blogapp.smtp", "127.0.0.1:" + closedPort);
        AppRun.login(R.id.wx_btn);

        EmailActivity email = MailTest.openFeedback();
        MailTest.send(email, "服务器停了也要反馈");
        AppRun.waitUntil("发送失败", () -> AppRun.texts(email.getWindow().getDecorView()).contains("发送失败"));
        assertFalse(AppRun.texts(email.getWindow().getDecorView()).contains("发送成功"));
    }
}
