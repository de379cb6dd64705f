// Stand-in for the cloud push SDK's CloudPushService and its push server, which no registry
// serves: a small working replacement that keeps this device's registration, account, tags and
// aliases in memory. Like a server, it answers every call later, on the main thread, and
// refuses a call from a device that has not registered, or any call while the device has no
// active network.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudPushService {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Set<String>> tagsByTarget = new HashMap<>();
    private final Set<String> aliases = new LinkedHashSet<>();
    private Context context;
    private String deviceId = "";
    private String account = "";

    public synchronized void register(Context context, CommonCallback callback) {
        this.context = context.getApplicationContext();
        if (!isOnline()) {
            refuse(callback, "NETWORK_UNAVAILABLE", "no active network");
            return;
        }
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        answer(callback, deviceId);
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }

    public void setNotificationSmallIcon(int iconResId) {
        // This stand-in shows no notifications, so it has no use for the icon.
    }

    public synchronized void turnOnPushChannel(CommonCallback callback) {
        if (accepted(callback)) {
            answer(callback, "push channel on");
        }
    }

    public synchronized void bindAccount(String account, CommonCallback callback) {
        if (accepted(callback)) {
            this.account = account;
            answer(callback, account);
        }
    }

    public synchronized void unbindAccount(CommonCallback callback) {
        if (accepted(callback)) {
            String old = account;
            account = "";
            answer(callback, old);
        }
    }

    public synchronized void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (accepted(callback)) {
            Set<String> bound = tagsOf(target);
            bound.addAll(Arrays.asList(tags));
            answer(callback, TextUtils.join(",", bound));
        }
    }

    public synchronized void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (accepted(callback)) {
            Set<String> bound = tagsOf(target);
            bound.removeAll(Arrays.asList(tags));
            answer(callback, TextUtils.join(",", bound));
        }
    }

    public synchronized void listTags(int target, CommonCallback callback) {
        if (accepted(callback)) {
            answer(callback, TextUtils.join(",", tagsOf(target)));
        }
    }

    public synchronized void addAlias(String alias, CommonCallback callback) {
        if (accepted(callback)) {
            aliases.add(alias);
            answer(callback, TextUtils.join(",", aliases));
        }
    }

    public synchronized void removeAlias(String alias, CommonCallback callback) {
        if (accepted(callback)) {
            aliases.remove(alias);
            answer(callback, TextUtils.join(",", aliases));
        }
    }

    public synchronized void listAliases(CommonCallback callback) {
        if (accepted(callback)) {
            answer(callback, TextUtils.join(",", aliases));
        }
    }

    private Set<String> tagsOf(int target) {
        return tagsByTarget.computeIfAbsent(target, t -> new LinkedHashSet<>());
    }

    /** Refuses the call, as the server would, unless this device has registered and is online. */
    private boolean accepted(CommonCallback callback) {
        if (deviceId.isEmpty()) {
            refuse(callback, "DEVICE_NOT_REGISTERED", "device has not registered");
            return false;
        }
        if (!isOnline()) {
            refuse(callback, "NETWORK_UNAVAILABLE", "no active network");
            return false;
        }
        return true;
    }

    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private void answer(CommonCallback callback, String response) {
        mainHandler.post(() -> callback.onSuccess(response));
    }

    private void refuse(CommonCallback callback, String code, String message) {
        mainHandler.post(() -> callback.onFailed(code, message));
    }
}
