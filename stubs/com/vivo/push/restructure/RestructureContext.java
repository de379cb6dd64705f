// Stand-in for the vendor push SDK's RestructureContext, which no registry serves. On a phone
// its answers come from the phone maker's push service on the device, which no machine here
// has: this plain stand-in enables the notification guide feature and blocks no activity.
package com.vivo.push.restructure;

import android.app.Activity;

public class RestructureContext {
    public static final int FEATURE_NOTIFY_GUIDE = 16384;
    private static final RestructureContext INSTANCE = new RestructureContext();

    public interface FeatureChecker {
        boolean isFeatureEnabled(int feature);
    }

    public interface ActivityChecker {
        boolean isBlocked(Activity activity);
    }

    public static RestructureContext getInstance() {
        return INSTANCE;
    }

    public FeatureChecker getFeatureChecker() {
        return feature -> feature == FEATURE_NOTIFY_GUIDE;
    }

    public ActivityChecker getActivityChecker() {
        return activity -> false;
    }
}
