// Stand-in for the cloud push SDK's vivo channel register, which no registry serves. The
// phone maker's push server is not here: it logs the registration it was given.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class VivoRegister {
    public static void register(Context context) {
        Log.i("VivoRegister", "register " + context.getPackageName());
    }
}
