/*
 * Stand-in for CheckVersionLib's request method enum, under the shrunk name
 * com.allenliu.versionchecklib.c the app uses (written from this app's callers: VersionCheckApi).
 */
package com.allenliu.versionchecklib;

public enum c {
    GET,
    POST
}
