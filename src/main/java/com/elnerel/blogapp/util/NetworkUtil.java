/*
 * Answers two connectivity questions from ConnectivityManager: whether any network is connected,
 * and what kind the active network is.
 */
package com.elnerel.blogapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * True if any known network, active or not, is in the CONNECTED state; false when the service
     * or the list is missing or empty.
     */
    public static boolean isNetworkConnected(Context iContext) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) iContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(mConnectivityManager!=null){
            NetworkInfo[] allNetworkInfos = mConnectivityManager.getAllNetworkInfo();
            if(allNetworkInfos!=null && allNetworkInfos.length>0){
                for(int i=0;i<allNetworkInfos.length;i++){
                    if(allNetworkInfos[i].getState()== NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static NetworkInfo getActiveNetwork(Context iContext) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) iContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return mNetworkInfo;
    }


    /**
     * 1 . wifi 2 . 移动网络 -1 . 无可用网络或其他类型
     */
    public static int getNetworkType(Context iContext) {
        int type = 1;
        try {
            NetworkInfo mNetworkInfo = getActiveNetwork(iContext);
            // No active network, or one that is not available, gives -1 before the type is read.
            if (mNetworkInfo == null || !mNetworkInfo.isAvailable())
                return -1;
            type = mNetworkInfo.getType();
            // Platform type constants are mapped to this class's codes, so callers never see the
            // raw ConnectivityManager values.
            if (type == ConnectivityManager.TYPE_WIFI) {
                type = 1;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                type = 2;
            } else {
                type = -1;
            }
        } catch (Exception e) {
            return -1;
        }

        return type;
    }
}
