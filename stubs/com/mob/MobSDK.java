/*
 * Stand-in for MobSDK's entry point (written from this app's callers: RippleApplication calls
 * init(context, appKey, appSecret)). The sign-in and share stand-in needs no set-up, so init does
 * nothing.
 */
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context, String appKey, String appSecret) {
    }
}
