// Stand-in for the cloud push SDK's Huawei channel register, which no registry serves. The
// phone maker's push server is not here: it logs the registration it was given.
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;
import android.util.Log;

public class HuaWeiRegister {
    public static void register(Application application) {
        Log.i("HuaWeiRegister", "register " + application.getPackageName());
    }
}
