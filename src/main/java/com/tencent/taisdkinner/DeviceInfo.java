/*
 * Reads facts about the device from Android: the OS release, ANDROID_ID, the model and the active
 * network's type.
 */
package com.tencent.taisdkinner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

class DeviceInfo {
    static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * On Android 8 and later, ANDROID_ID differs between apps signed with different keys.
     */
    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getDeviceType() {
        return Build.MODEL;
    }

    // The active network's ConnectivityManager type, or -1 when there is none
    static int getNetworkType(Context context) {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
