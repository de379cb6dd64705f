// Stand-in for the cloud push SDK's Xiaomi channel register, which no registry serves. The
// phone maker's push server is not here: it logs the registration it was given.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
        Log.i("MiPushRegister", "register " + context.getPackageName() + " appId=" + appId + " appKey=" + appKey);
    }
}
