/*
 * Small working stand-in for the AndroidUtilCode library's LogUtils; written for this project from
 * its callers. Logs through android.util.Log while the switch is on.
 */
package com.blankj.utilcode.utils;

import android.content.Context;
import android.util.Log;

public class LogUtils {

    private static boolean logSwitch = true;
    private static String defaultTag = "LogUtils";

    public static Builder getBuilder(Context context) {
        return new Builder();
    }

    /**
     * Unlike the library, file logging and logFilter are ignored here.
     */
    public static void init(Context context, boolean logSwitch, boolean log2FileSwitch, char logFilter, String tag) {
        LogUtils.logSwitch = logSwitch;
        LogUtils.defaultTag = tag;
    }

    public static void e(Object msg) {
        e(defaultTag, msg);
    }

    public static void e(String tag, Object msg) {
        if (logSwitch) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static class Builder {
        private boolean logSwitch = true;

        public Builder setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        public Builder create() {
            LogUtils.logSwitch = logSwitch;
            return this;
        }
    }
}
