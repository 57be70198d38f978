package com.elnerel.blogapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.activity.LoginActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import server.BlogServer;

/** Runs the app as Android does under Robolectric, against the server replacement on loopback. */
public class AppRun {
    public static BlogServer server;
    public static String base;

    public static void startServer() {
        server = new BlogServer();
        base = "http://127.0.0.1:" + server.start(0);
        System.setProperty("blogapp.server", base);
    }

    public static void stopServer() {
        if (server != null) server.stop();
    }

    /** Starts the stopped server replacement again on its port, where the app still sends. */
    public static void restartServer() {
        server.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
    }

    /** A rule that starts the server replacement before each test and stops it after. */
    public static ExternalResource server() {
        return new ExternalResource() {
            @Override
            protected void before() {
                startServer();
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
    }

    /**
     * Lets the main looper run until cond holds, its clock moving on with the real time as on a
     * device (the app posts delayed work); the app's network work runs on its own pool.
     */
    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * A slow network: runs start, whose first request then waits in a stand-in before the server
     * replacement while meanwhile runs; then the requests go on (the stand-in redirects them to the
     * server replacement) and their results reach the main looper.
     */
    public static void slowly(Runnable start, Runnable meanwhile) throws IOException {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        front.createContext("/", exchange -> {
            arrived.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Location", base + exchange.getRequestURI());
            exchange.sendResponseHeaders(307, -1);
            exchange.close();
        });
        front.start();
        System.setProperty("blogapp.server", "http://127.0.0.1:" + front.getAddress().getPort());
        try {
            start.run();
            waitUntil("a request on its way", () -> arrived.getCount() == 0);
            meanwhile.run();
        } finally {
            System.setProperty("blogapp.server", base);
            go.countDown();
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) RippleApplication.fixedThreadPool;
        waitUntil("the app's requests done", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        front.stop(0);
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A GET on the server replacement, as a client other than the app. */
    public static JSONObject get(String pathAndQuery) throws IOException {
        Request request = new Request.Builder().url(base + pathAndQuery).build();
        return JSON.parseObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Signs in from LoginActivity with its button R.id.wx_btn (WeChat) or R.id.wb_btn (Weibo), as a user does. */
    public static void login(int button) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(button).performClick();
        waitUntil("the login to finish", login::isFinishing);
    }

    /** The TextView under root that shows text, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
