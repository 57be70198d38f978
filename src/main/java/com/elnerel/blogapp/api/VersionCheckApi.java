/*
 * Assembles a d from the upgrade endpoint address, c.GET and a b_2 that carries the running app's
 * version name under the key "version", then returns it to the caller.
 */
package com.elnerel.blogapp.api;

import com.allenliu.versionchecklib.c;
import com.allenliu.versionchecklib.d;
import com.b.a.h.b_2;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.util.DeviceInfo;

public class VersionCheckApi {

    public static d getUpgradeRequest(){
        String version = DeviceInfo.getVersionName(RippleApplication.getContext());

        b_2 httpParams = new b_2();
        httpParams.a("version", version);

        return new d().a("http://sr.service.example/api/app/upgrade")
                .a(c.GET)
                .a(httpParams);
    }
}
