/*
 * Entry Application that has the Tinker loader run RippleApplication as its delegate, with all
 * Tinker features enabled.
 */
package com.elnerel.blogapp;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

public class MyApplication extends TinkerApplication {
    public MyApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.elnerel.blogapp.RippleApplication",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
