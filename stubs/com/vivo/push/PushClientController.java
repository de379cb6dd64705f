// Stand-in for the vendor push SDK's PushClientController, which no registry serves: it keeps
// calls at least MIN_CALL_INTERVAL_MS apart.
package com.vivo.push;

import android.os.SystemClock;

public class PushClientController {
    public static final long MIN_CALL_INTERVAL_MS = 2000L;
    private static final PushClientController INSTANCE = new PushClientController();

    public static PushClientController getInstance() {
        return INSTANCE;
    }

    public boolean isCallIntervalValid(long lastCallTime) {
        return SystemClock.elapsedRealtime() - lastCallTime >= MIN_CALL_INTERVAL_MS;
    }
}
