/*
 * Stand-in for ShareSDK's WeChat platform (written from this app's callers, which use its NAME).
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME);
    }
}
