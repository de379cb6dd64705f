// Stand-in for the vendor push SDK's LogUtil, which no registry serves: logs to android.util.Log.
package com.vivo.push.util;

import android.util.Log;

public class LogUtil {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
