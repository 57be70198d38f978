/*
 * Sends feedback mail end to end: AppRun's server for sign-in and navigation, and a GreenMail SMTP
 * server that GreenMailOutside loads by reflection. setUp puts that server's port in the
 * blogapp.smtp property before any test sends, and tearDown stops both servers. Received mails are
 * read back through the same reflective call helper, since GreenMail's classes come from another
 * loader. openFeedback and send are also used by MailDownTest.
 */
package com.elnerel.blogapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.elnerel.blogapp.activity.EmailActivity;
import com.elnerel.blogapp.activity.ExploreAppsActivity;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.PrefsUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Feedback by mail: signed in, home → explore → the explore list's feedback entry → EmailActivity,
 * sending through GreenMail (blogapp.smtp) with the account EmailFeedbackFragment logs in with.
 */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Created for each test in setUp and stopped in tearDown.
     */
    private GreenMailOutside greenMail;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        greenMail = new GreenMailOutside();
        System.setProperty("blogapp.smtp", "127.0.0.1:" + greenMail.port);
    }

    @After
    public void tearDown() throws Exception {
        greenMail.stop();
        AppRun.stopServer();
    }

    @Test
    public void twoFeedbackMailsArriveAndCancelCloses() throws Exception {
        AppRun.login(R.id.wx_btn);
        // The nickname stored at sign-in; each mail body must carry it.
        String nickname = PrefsUtil.getString(AccountHelper.nicknameKey, "");
        assertFalse(nickname.isEmpty());
        EmailActivity email = openFeedback();

        send(email, "第一封反馈：列表加载很快");
        // Waiting for the first success before the second send makes the two mails arrive in the
        // order the checks below read them.
        AppRun.waitUntil("发送成功", () -> AppRun.texts(email.getWindow().getDecorView()).contains("发送成功"));
        send(email, "第二封反馈：希望加入夜间模式");
        assertTrue(greenMail.waitFor(2, 10000));
        Object[] mails = greenMail.received();
        assertEquals(2, mails.length);
        String first = (String) greenMail.call(mails[0], "getContent");
        String second = (String) greenMail.call(mails[1], "getContent");
        // The body puts each field as label:value followed by <br>: the message text first, then
        // the nickname.
        assertTrue(first, first.contains("邮件正文:第一封反馈：列表加载很快<br>用户昵称:" + nickname + "<br>"));
        assertTrue(second, second.contains("邮件正文:第二封反馈：希望加入夜间模式<br>用户昵称:" + nickname + "<br>"));
        assertEquals("support@mailhost.example", greenMail.call(mails[1], "getHeader", "To", ","));

        // The cancl button closes the screen at once.
        email.findViewById(R.id.cancl).performClick();
        assertTrue(email.isFinishing());
    }

    @Test
    public void threeCharactersOrFewerAreNotSent() throws Exception {
        AppRun.login(R.id.wx_btn);
        EmailActivity email = openFeedback();
        send(email, "abc");
        assertTrue(AppRun.texts(email.getWindow().getDecorView()).contains("请至少输入三个字"));
        // Three characters are refused on screen, and the server gets no mail within two seconds.
        assertFalse(greenMail.waitFor(1, 2000));
    }

    /** Signed in: home's search button opens explore, whose feedback entry (list footer) opens EmailActivity. */
    static EmailActivity openFeedback() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_search_btn).performClick();
        Intent toExplore = shadowOf(home).getNextStartedActivity();
        assertEquals(ExploreAppsActivity.class.getName(), toExplore.getComponent().getClassName());
        ExploreAppsActivity explore = Robolectric.buildActivity(ExploreAppsActivity.class, toExplore).setup().get();
        RecyclerView list = explore.findViewById(R.id.swipe_target);
        // More than one item means the footer follows the content; scrolling to the last position
        // lets the list bind it, so sub_title exists.
        AppRun.waitUntil("the explore list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.waitUntil("the feedback entry", () -> explore.findViewById(R.id.sub_title) != null);
        explore.findViewById(R.id.sub_title).performClick();
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] toEmail = new Intent[1];
        AppRun.waitUntil("EmailActivity to start",
                () -> (toEmail[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(EmailActivity.class.getName(), toEmail[0].getComponent().getClassName());
        return Robolectric.buildActivity(EmailActivity.class, toEmail[0]).setup().get();
    }

    static void send(Activity email, String text) {
        ((EditText) email.findViewById(R.id.EmailContent)).setText(text);
        email.findViewById(R.id.sendEmail).performClick();
        // The condition is already true, so this call only gives the click's queued work the
        // waiting step.
        AppRun.waitUntil("the click to settle", () -> true);
    }

    /**
     * GreenMail (SMTP, the account EmailFeedbackFragment logs in with) in a class loader of its own,
     * so its javax.mail, whose default Session it parses each mail with, is apart from the app's, as on
     * a device, where the SMTP server is another machine.
     */
    private static final class GreenMailOutside {
        /**
         * Loader holding the four jars apart from the test's own classes.
         */
        final ClassLoader loader;
        final Object greenMail;
        final int port;

        GreenMailOutside() throws Exception {
            // One class from each needed jar; its resource URL has the form jar:file:...!/path,
            // and the part between "jar:" and "!/" is the jar's own URL.
            String[] classes = {"com/icegreen/greenmail/util/GreenMail.class", "javax/mail/Session.class",
                    "javax/activation/DataHandler.class", "org/slf4j/LoggerFactory.class"};
            URL[] jars = new URL[classes.length];
            for (int i = 0; i < classes.length; i++) {
                String url = ClassLoader.getSystemResource(classes[i]).toString();
                jars[i] = new URL(url.substring("jar:".length(), url.indexOf("!/")));
            }
            // With the platform loader as parent, every class outside the JDK comes from these
            // four jars, not the app's class path.
            loader = new URLClassLoader(jars, ClassLoader.getPlatformClassLoader());
            Class<?> setupClass = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
            Object setup = setupClass.getConstructor(int.class, String.class, String.class).newInstance(0, "127.0.0.1", "smtp");
            greenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail")
                    .getConstructor(setupClass).newInstance(call(setup, "dynamicPort"));
            // The account the app's mail login uses.
            call(greenMail, "setUser", "support@mailhost.example", "support@mailhost.example", "YOUR_SMTP_PASSWORD");
            call(greenMail, "start");
            // The real port is only known once the server has started.
            port = (Integer) call(call(greenMail, "getSmtp"), "getPort");
        }

        boolean waitFor(int count, long millis) throws Exception {
            // Arguments go as timeout, then count; a timed-out wait returns false instead of
            // throwing.
            return (Boolean) call(greenMail, "waitForIncomingEmail", millis, count);
        }

        Object[] received() throws Exception {
            return (Object[]) call(greenMail, "getReceivedMessages");
        }

        void stop() throws Exception {
            call(greenMail, "stop");
        }

        /** Calls a public method of a GreenMail object by name and number of arguments. */
        Object call(Object target, String name, Object... args) throws Exception {
            Thread thread = Thread.currentThread();
            ClassLoader before = thread.getContextClassLoader();
            thread.setContextClassLoader(loader); // GreenMail's threads and javax.activation look up classes here
            try {
                // Methods are matched only by name and argument count, so the first match found is
                // called; invoke unboxes arguments such as the long timeout.
                for (Method method : target.getClass().getMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                        return method.invoke(target, args);
                    }
                }
                throw new NoSuchMethodException(name);
            } finally {
                // The caller's context loader comes back even when the call throws.
                thread.setContextClassLoader(before);
            }
        }
    }
}
