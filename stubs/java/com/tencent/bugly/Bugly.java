/*
 * Plain stand-in for the Bugly crash-report service (not rebuilt here); written for this project.
 * It only remembers that it was set up.
 */
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {

    public static String appId;

    /**
     * Unlike Bugly, this reports no crashes and only stores appId.
     */
    public static void init(Context context, String appId, boolean isDebug) {
        Bugly.appId = appId;
        Log.i("Bugly", "crash reports are not sent by this stand-in (" + appId + ")");
    }
}
