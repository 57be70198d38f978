package com.elnerel.blogapp;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.elnerel.blogapp.activity.HomeActivity;
import com.elnerel.blogapp.util.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric creates the manifest's Application (MyApplication, which brings up
 * RippleApplication) and the launcher activity, against the server replacement. Prints the texts
 * the home screen shows once the followed apps have loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void start() throws Exception {
        AppRun.startServer();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        String deviceId = DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication());
        JSONArray followed = AppRun.get("/api/square?deviceid=" + deviceId).getJSONObject("data").getJSONArray("items");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < followed.size(); i++) names.add(followed.getJSONObject(i).getString("name"));
        assertTrue(names.size() > 1);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRun.waitUntil("the followed apps on the home grid",
                () -> AppRun.texts(home.getWindow().getDecorView()).containsAll(names));
        for (String text : AppRun.texts(home.getWindow().getDecorView())) System.out.println(text);
    }
}
