/*
 * Keeps a static log tag and an on/off switch, both set through setConfig; printError prints a
 * throwable's stack trace only while the switch is on.
 */
package com.http.client.utils;

/**
 * 日志管理类
 */
public class LogUtils {

    public static void printError(Throwable e){  if(enabled) e.printStackTrace(); }
    private static boolean enabled = true;  //是否允许输出log

    public static String tag = "OkGo";    //log的标记

    /**
     * 是否开启log输出
     */
    public static void setEnabled(boolean enabled) {
        setConfig(tag, enabled);
    }

    /** 自定义log的标示和是否开启log */
    public static void setConfig(String tag, boolean enabled) {
        LogUtils.tag = tag;
        LogUtils.enabled = enabled;
    }
}
