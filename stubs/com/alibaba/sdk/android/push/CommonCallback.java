// Stand-in for the cloud push SDK's CommonCallback, which no registry serves: how every
// CloudPushService call answers.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
