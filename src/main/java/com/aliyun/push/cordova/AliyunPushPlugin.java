/*
 * Bridges the Cordova JavaScript layer to the cloud push SDK on Android. execute maps each action
 * name to a private method, and most of those methods hand their work to Cordova's thread pool.
 * They answer the JS callback later, from inside the SDK's callbacks. init prepares a privacy file
 * and notification channels, reads credentials from Cordova preferences and registers with the
 * SDK; then it registers the vendor channels and opens the push channel, retrying that last step
 * up to three times. Static fields hold the WebView, device ID, init flag and one pending
 * notification string, so the static helpers work without a plugin instance.
 */
package com.aliyun.push.cordova;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云移动推送 Cordova 插件。
 */
public class AliyunPushPlugin extends CordovaPlugin {
    private static final String TAG = "AliyunPushPlugin";

    // 配置项名称
    public static final String ANDROID_APPKEY = "android_appkey";
    /**
     * Each of these keys is read from the Cordova preferences with an empty-string default, and an
     * empty result is treated as not configured.
     */
    public static final String ANDROID_APPSECRET = "android_appsecret";
    public static final String XIAOMI_ID = "xiaomi_id";
    public static final String XIAOMI_KEY = "xiaomi_key";
    public static final String OPPO_KEY = "oppo_key";
    public static final String OPPO_SECRET = "oppo_secret";
    public static final String MEIZU_ID = "meizu_id";
    public static final String MEIZU_KEY = "meizu_key";
    public static final String FCM_SENDER_ID = "fcm_sender_id";
    public static final String FCM_APPLICATION_ID = "fcm_application_id";
    /**
     * Holds the name of a drawable resource, not a resource ID; configurePushService turns the
     * name into an ID at init time.
     */
    public static final String NOTIFICATION_ICON = "notification_icon";

    /**
     * Static, so it is shared by every plugin instance in the process. It becomes true only in the
     * register success callback, and nothing here resets it, so later init calls in the same
     * process return early.
     */
    private static boolean isInitialized = false;
    // 静态CordovaWebView引用，用于从静态上下文中执行JavaScript
    private static CordovaWebView webView = null;
    // 保存当前设备ID
    private static String deviceId = null;
    // 用于存储处理中的离线推送数据
    private static String pendingEventData = null;

    /**
     * The static WebView reference is replaced on every initialize. sendEventToJs can only deliver
     * events after this has run at least once.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // 保存webView的静态引用，用于回调JS
        AliyunPushPlugin.webView = webView;
    }

    /**
     * Runs the whole startup sequence on a worker thread: prepareInitEnvironment, credential
     * check, configurePushService, then registerPushService. The JS callback is answered later,
     * from the SDK callbacks, not when the runnable ends.
     */
    private void init(CallbackContext callbackContext) {
        // 防止重复初始化
        if (isInitialized) {
            Log.d(TAG, "推送服务已初始化，跳过重复初始化");
            // Answers with the cached device ID when registration already stored one. Because the
            // flag is set only in the register success callback, a second call made while the
            // first is still registering passes this check and starts another registration.
            callbackContext.success(deviceId != null ? deviceId : "Push service already initialized");
            return;
        }
        
        // 获取线程池来处理初始化，避免阻塞主线程
        cordova.getThreadPool().execute(() -> {
            // Any exception thrown while preparing or registering ends up as an error callback to
            // JS. Errors raised later inside SDK callbacks are handled by those callbacks instead.
            try {
                // 获取应用上下文
                Context context = cordova.getActivity().getApplicationContext();
                
                // 创建隐私协议文件和通知渠道
                prepareInitEnvironment(context);
                
                // 获取配置参数
                String appKey = preferences.getString(ANDROID_APPKEY, "");
                // Both values are required. If either is missing, init stops before touching the
                // SDK, and isInitialized stays false, so a later init can try again once they are
                // configured.
                String appSecret = preferences.getString(ANDROID_APPSECRET, "");
                
                // 检查必要参数
                if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                    Log.e(TAG, "AppKey 或 AppSecret 未配置");
                    // The return ends the runnable after the error callback. No event is sent to
                    // JS for this case.
                    callbackContext.error("AppKey 或 AppSecret 未配置");
                    return;
                }
                
                // 检查网络状态
                if (!isNetworkAvailable(context)) {
                    // A missing network only produces a warning; registration is still attempted,
                    // and its outcome arrives through the SDK callbacks.
                    Log.w(TAG, "网络不可用，推送服务可能无法正常工作");
                }
                
                // 获取阿里云推送服务实例
                CloudPushService pushService = PushServiceFactory.getCloudPushService();
                
                // 配置推送服务
                configurePushService(pushService, context);
                
                // 注册推送服务
                registerPushService(pushService, context, callbackContext);
            } catch (Exception e) {
                // The exception message is passed to JS; a null message shows up as the text
                // "null".
                Log.e(TAG, "初始化推送服务失败", e);
                callbackContext.error("Failed to initialize push service: " + e.getMessage());
            }
        });
    }
    
    /**
     * 准备初始化环境，包括创建必要文件和通知通道
     */
    private void prepareInitEnvironment(Context context) {
        // 创建隐私协议文件
        File alicloudDir = new File(context.getFilesDir(), "alicloud");
        // The file is only written when absent, so an existing file and its contents are left as
        // they are.
        File privacyFile = new File(alicloudDir, "alicloud_privacy.json");
        if (!privacyFile.exists()) {
            createPrivacyFile(context);
        } else {
            Log.d(TAG, "隐私协议文件已存在");
        }
        
        // 创建通知渠道
        createNotificationChannel();
    }
    
    /**
     * 配置推送服务
     */
    private void configurePushService(CloudPushService pushService, Context context) {
        // 设置通知小图标
        String packageName = context.getPackageName();
        // getIdentifier returns 0 for an empty or unknown name, and the SDK keeps its own icon in
        // that case. For example, "ic_push" resolves to the ID of res/drawable/ic_push.
        String iconName = preferences.getString(NOTIFICATION_ICON, "");
        int iconResId = context.getResources().getIdentifier(iconName, "drawable", packageName);
        if (iconResId != 0) {
            pushService.setNotificationSmallIcon(iconResId);
        }
    }
    
    /**
     * 注册推送服务
     */
    private void registerPushService(CloudPushService pushService, Context context, CallbackContext callbackContext) {
        // 使用Application Context注册
        pushService.register(context, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                // The success path runs in order: set the flag, cache the device ID, register
                // vendor channels, then open the push channel. The channel open is the step that
                // answers the JS callback.
                Log.d(TAG, "注册推送服务成功: " + response);
                // The flag is set here, before the channel is opened, so a later init returns
                // early even when the channel open below fails and this init reported an error.
                isInitialized = true;
                
                // 保存并获取设备ID
                deviceId = pushService.getDeviceId();
                // The cached ID is what the early return in init and the success event in
                // openPushChannel report.
                Log.d(TAG, "获取到设备ID: " + deviceId);
                
                // 注册厂商通道
                registerVendorChannel();
                
                // 打开推送通道
                openPushChannel(pushService, callbackContext);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                // On failure the flag stays false and deviceId is left unchanged. JS receives both
                // an "aliyunpush.init" event and an error callback.
                Log.e(TAG, "注册推送服务失败: " + errorCode + " - " + errorMessage);
                // The SDK's code and message are quoted, so the event stays valid JSON whatever they hold.
                sendEventToJs("aliyunpush.init", "{\"success\":false,\"errorCode\":" + JSONObject.quote(errorCode) + ",\"errorMessage\":" + JSONObject.quote(errorMessage) + "}");
                callbackContext.error("Failed to initialize push service: " + errorMessage);
            }
        });
    }
    
    /**
     * 打开推送通道
     */
    private void openPushChannel(CloudPushService pushService, CallbackContext callbackContext) {
        // Completes init. Success sends the init event with the cached device ID and resolves the
        // callback with that ID; failure answers with an error and starts background retries.
        pushService.turnOnPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "打开推送通道成功");
                // 通知JS端初始化成功
                sendEventToJs("aliyunpush.init", "{\"success\":true, \"deviceId\":\"" + deviceId + "\"}");
                // A null deviceId here resolves the callback with a null result. The event above
                // then carries the text "null" in its JSON.
                callbackContext.success(deviceId);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                // The JS callback gets its error right away, while retryTurnOnPushChannel keeps
                // trying in the background. A later success or final failure is reported only
                // through "aliyunpush.init" events.
                Log.e(TAG, "打开推送通道失败: " + errorCode + " - " + errorMessage);
                // 尝试重新打开推送通道
                retryTurnOnPushChannel(pushService, 0);
                callbackContext.error("Failed to turn on push channel: " + errorMessage);
            }
        });
    }
    
    /**
     * 创建隐私协议文件
     */
    private void createPrivacyFile(Context context) {
        // Writes a JSON file under filesDir/alicloud that marks the privacy prompt as shown and
        // accepted. Any IOException is only logged, and init carries on.
        try {
            File alicloudDir = new File(context.getFilesDir(), "alicloud");
            if (!alicloudDir.exists()) {
                // The result of mkdirs is ignored. If the directory cannot be made, opening the
                // stream below throws an IOException (FileNotFoundException), which the catch
                // logs.
                alicloudDir.mkdirs();
            }
            File privacyFile = new File(alicloudDir, "alicloud_privacy.json");
            if (!privacyFile.exists()) {
                FileOutputStream fos = new FileOutputStream(privacyFile);
                // 预设已同意隐私协议
                String privacyContent = "{\"hasShow\":true,\"state\":true}";
                // getBytes uses the platform default charset; the content is plain ASCII, so the
                // bytes are the same under any common default.
                fos.write(privacyContent.getBytes());
                fos.close();
                Log.d(TAG, "创建隐私协议文件成功");
            } else {
                Log.d(TAG, "隐私协议文件已存在");
            }
        } catch (IOException e) {
            // The failure is only logged, so registration still goes ahead without the file.
            Log.e(TAG, "创建隐私协议文件失败", e);
        }
    }
    
    /**
     * 检查网络是否可用
     */
    private boolean isNetworkAvailable(Context context) {
        // Uses the legacy NetworkInfo API: true only when there is an active network that reports
        // connected.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, which gives false here.
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "检查网络状态失败", e);
            return true; // 出错时默认为网络可用
        }
    }
    
    /**
     * 重试打开推送通道
     * 最多重试3次
     */
    private void retryTurnOnPushChannel(final CloudPushService pushService, final int retryCount) {
        // A worked trace: the first call comes with 0 and schedules attempt 1; each failure calls
        // back with count+1. After attempts with counts 0, 1 and 2 fail, the call with 3 gives up,
        // so there are three retries spaced at least 5 seconds apart.
        if (retryCount >= 3) {
            Log.e(TAG, "打开推送通道失败，已重试3次，放弃重试");
            // This event is the only report of the final failure, because the JS callback was
            // already answered with an error when the first open failed.
            sendEventToJs("aliyunpush.init", "{\"success\":false,\"errorCode\":\"RETRY_FAILED\",\"errorMessage\":\"打开推送通道失败，已重试3次\"}");
            return;
        }
        
        // 延迟5秒后重试
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The retry runs on the main looper after the delay; the SDK call itself is
                // asynchronous, and its result comes back through the CommonCallback below.
                Log.d(TAG, "尝试重新打开推送通道，第" + (retryCount + 1) + "次重试");
                pushService.turnOnPushChannel(new CommonCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "重试打开推送通道成功");
                        // Unlike the first success event, this one carries no deviceId, and no
                        // callback is resolved because it was already answered.
                        sendEventToJs("aliyunpush.init", "{\"success\":true}");
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMessage) {
                        Log.e(TAG, "重试打开推送通道失败: " + errorCode + " - " + errorMessage);
                        // 递归重试
                        retryTurnOnPushChannel(pushService, retryCount + 1);
                    }
                });
            }
        }, 5000); // 5秒后重试
    }
    
    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        // 通知渠道从 Android 8.0 (API 26) 开始才有
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before API 26 the channel classes do not exist, so nothing is created and
            // notifications use the pre-channel behaviour.
            return;
        }
        // Uses the Activity's NotificationManager; the channels are app-wide, so the result is the
        // same as with the application context.
        NotificationManager notificationManager = (NotificationManager) 
            cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            
        // 默认通知通道
        NotificationChannel channel = new NotificationChannel(
            "push_oplus_category_content",
            "默认通知",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        // Android keeps the user's settings for an existing channel ID; calling create again on a
        // later init only updates the name and description, not the importance, lights or
        // vibration.
        channel.setDescription("应用默认通知");
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        // Android reads the array as alternating off and on durations in milliseconds, starting
        // with a delay before the first vibration.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(channel);
        
        // 重要消息通道
        NotificationChannel importantChannel = new NotificationChannel(
            "important_channel",
            "重要通知",
            NotificationManager.IMPORTANCE_HIGH
        );
        // Same settings as the default channel, but with high importance, so notifications posted
        // to it can appear as heads-up alerts.
        importantChannel.setDescription("应用重要通知");
        importantChannel.enableLights(true);
        importantChannel.setLightColor(Color.RED);
        importantChannel.enableVibration(true);
        importantChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(importantChannel);
    }

    /**
     * 注册各厂商推送通道
     */
    private void registerVendorChannel() {
        // The application context is used so the vendor SDKs keep no reference to the Activity.
        Context context = cordova.getActivity().getApplicationContext();
        
        try {
            // 注册小米推送通道
            String xiaomiId = preferences.getString(XIAOMI_ID, "");
            String xiaomiKey = preferences.getString(XIAOMI_KEY, "");
            
            // 配置值只取等号后的部分
            String realXiaomiId = "";
            String realXiaomiKey = "";
            
            if (xiaomiId.contains("=")) {
                // Only the second '=' segment is used. For example, "id=123" gives "123" and
                // "a=b=c" gives "b". A value without '=', or ending in '=' (such as "id="),
                // leaves the ID empty, so Xiaomi is skipped and the other vendors still register.
                realXiaomiId = xiaomiId.split("=", -1)[1];
            }
            // The key is parsed with the same rule as the ID, taking the segment after the first
            // "=".
            if (xiaomiKey.contains("=")) {
                realXiaomiKey = xiaomiKey.split("=", -1)[1];
            }
            
            // Xiaomi registers only when both parsed values are non-empty; otherwise it is skipped
            // without a log line.
            if (!TextUtils.isEmpty(realXiaomiId) && !TextUtils.isEmpty(realXiaomiKey)) {
                try {
                    MiPushRegister.register(context, realXiaomiId, realXiaomiKey);
                    Log.d(TAG, "注册小米推送通道成功");
                } catch (Exception e) {
                    Log.e(TAG, "注册小米推送通道失败", e);
                }
            }
            
            // 注册华为推送通道
            try {
                // Huawei and vivo are registered whenever init succeeds, with no configuration
                // check. Huawei receives the Application object rather than a Context.
                HuaWeiRegister.register(cordova.getActivity().getApplication());
                Log.d(TAG, "注册华为推送通道成功");
            } catch (Exception e) {
                Log.e(TAG, "注册华为推送通道失败", e);
            }
            
            // 注册VIVO推送通道
            try {
                // Any exception from the vivo registration is caught here, so it does not stop the
                // OPPO registration below.
                VivoRegister.register(context);
                Log.d(TAG, "注册VIVO推送通道成功");
            } catch (Exception e) {
                Log.e(TAG, "注册VIVO推送通道失败", e);
            }
            
            // 注册OPPO推送通道
            String oppoKey = preferences.getString(OPPO_KEY, "");
            String oppoSecret = preferences.getString(OPPO_SECRET, "");
            
            // OPPO values are used as configured, with no "=" parsing as done for Xiaomi.
            if (!TextUtils.isEmpty(oppoKey) && !TextUtils.isEmpty(oppoSecret)) {
                try {
                    OppoRegister.register(context, oppoKey, oppoSecret);
                    Log.d(TAG, "注册OPPO推送通道成功");
                } catch (Exception e) {
                    Log.e(TAG, "注册OPPO推送通道失败", e);
                }
            }
            
            // 魅族推送通道：未启用，仅记录日志
            String meizuId = preferences.getString(MEIZU_ID, "");
            String meizuKey = preferences.getString(MEIZU_KEY, "");
            
            // The Meizu path only writes a log line when both values are set; no SDK call is made.
            if (!TextUtils.isEmpty(meizuId) && !TextUtils.isEmpty(meizuKey)) {
                try {
                    Log.d(TAG, "魅族推送通道注册已跳过，如需使用请添加相应依赖");
                } catch (Exception e) {
                    Log.e(TAG, "注册魅族推送通道失败", e);
                }
            }
            
            // FCM推送通道：未启用，仅记录日志
            String senderId = preferences.getString(FCM_SENDER_ID, "");
            String applicationId = preferences.getString(FCM_APPLICATION_ID, "");
            
            // The FCM path only logs as well; the sender and application IDs are read but not
            // passed on.
            if (!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(applicationId)) {
                try {
                    Log.d(TAG, "FCM推送通道注册已跳过，如需使用请添加相应依赖");
                } catch (Exception e) {
                    Log.e(TAG, "注册FCM推送通道失败", e);
                }
            }
        } catch (Exception e) {
            // Catches failures outside the per-vendor blocks, such as preference reads. Vendor
            // registration never changes the init result already under way.
            Log.e(TAG, "注册厂商通道时发生异常", e);
        }
    }
    
    /**
     * 将事件发送到JavaScript层
     * 
     * @param eventName 事件名称
     * @param data 事件数据
     */
    public static void sendEventToJs(String eventName, String data) {
        // Static, so other components can fire document events. When the plugin has not been
        // initialized yet the event is dropped with a log line, not queued.
        if (webView == null) {
            Log.e(TAG, "WebView 未初始化，无法发送事件: " + eventName);
            return;
        }
        
        try {
            // 确保数据是有效的JSON格式
            if (data == null || data.isEmpty()) {
                // Null or empty data becomes an empty object, so the JS listener always receives
                // an object.
                data = "{}";
            }
            
            // 验证JSON格式是否有效
            try {
                // This parse only validates the data; the text that is sent is the original
                // string. Invalid JSON is logged and dropped, so JS receives nothing.
                new JSONObject(data);
            } catch (JSONException e) {
                Log.e(TAG, "JSON 数据格式不正确: " + data, e);
                return;
            }
            
            // 使用Cordova的方式触发事件
            final String jsCommand = String.format(
                    "if(typeof cordova !== 'undefined' && cordova.fireDocumentEvent) { " +
                    "cordova.fireDocumentEvent('%s', JSON.parse('%s')); " +
                    "} else { console.error('Cordova 未初始化或 fireDocumentEvent 不可用'); }",
                    escapeJs(eventName),
                    escapeJs(data)
            );
            
            // 确保在UI线程中执行
            new Handler(Looper.getMainLooper()).post(() -> {
                // WebView calls must run on the UI thread, and callers reach this method from
                // worker or SDK threads. For example, the data {"a":"it's"} is embedded as
                // {\"a\":\"it\'s\"} inside the single-quoted JS literal, decodes back to the
                // original text and then goes through JSON.parse.
                Log.d(TAG, "执行 JS 代码: " + jsCommand);
                webView.getEngine().evaluateJavascript(jsCommand, result -> {
                    // evaluateJavascript reports the value of the last expression as a JSON
                    // string, so "null" and "undefined" results are skipped in the log.
                    if (result != null && !result.equals("null") && !result.equals("undefined")) {
                        Log.d(TAG, "JavaScript 执行结果: " + result);
                    }
                });
            });
            
            // This logs when the script was posted, not when it ran; errors inside the script show
            // up only in the WebView console.
            Log.d(TAG, "事件已发送: " + eventName + ", 数据: " + data);
        } catch (Exception e) {
            Log.e(TAG, "发送事件到JS时出错: " + e.getMessage(), e);
        }
    }
    
    /**
     * 对要在JavaScript中使用的字符串进行转义
     * 
     * @param input 输入字符串
     * @return 转义后的字符串
     */
    private static String escapeJs(String input) {
        // Null becomes an empty string. For event data this cannot happen, because sendEventToJs
        // has already replaced null with "{}".
        if (input == null) return "";
        // Backslashes are doubled first so that the escapes added by the later replacements are
        // not doubled again. For example, a\'b becomes a\\\'b, which a single-quoted JS literal
        // reads back as a\'b.
        return input.replace("\\", "\\\\")
                   .replace("'", "\\'")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r");
    }
    
    /**
     * 保存离线推送数据
     * 
     * @param notificationData JSON格式的通知数据
     */
    public static void savePendingNotification(String notificationData) {
        // Holds only one notification: each call overwrites the previous value. getOfflineMessages
        // returns whatever is stored here.
        pendingEventData = notificationData;
        Log.d(TAG, "保存待处理通知数据: " + notificationData);
    }
    
    /**
     * 检查设备是否支持华为的 HMS 服务
     *
     * @param context 应用上下文
     * @return 是否支持 HMS 服务
     */
    private boolean isHmsAvailable(Context context) {
        // HMS counts as available only when the availability check returns SUCCESS; any exception,
        // such as the HMS library being absent at runtime, gives false.
        try {
            HuaweiApiAvailability availability = HuaweiApiAvailability.getInstance();
            int result = availability.isHuaweiMobileServicesAvailable(context);
            // 0 表示 HMS 可用
            return result == HuaweiApiAvailability.SUCCESS;
        } catch (Exception e) {
            Log.e(TAG, "检查华为 HMS 可用性时出错", e);
            return false;
        }
    }
    
    /**
     * 检查指定包名的应用是否已安装
     * @param packageName 包名
     * @return 是否已安装
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // gives false; any other exception also gives false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public void onDestroy() {
        // None of the static fields are cleared here, so the WebView reference, device ID and init
        // flag outlive this instance.
        super.onDestroy();
        Log.d(TAG, "插件销毁");
    }

    /**
     * Tries one badge mechanism after another and stops at the first one that does not throw. JS
     * gets a success callback either way, with a message saying which case applied, and an error
     * only when reading the argument or another unexpected step fails.
     */
    private void setBadgeNumber(final CallbackContext callbackContext, final JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Throws JSONException when index 0 is missing or not a number; the outer
                    // catch turns that into an error callback.
                    int number = args.getInt(0);
                    Context context = cordova.getActivity().getApplicationContext();
                    boolean success = false;
                    
                    // 尝试针对各品牌设置角标
                    
                    // 小米
                    try {
                        // On a device without this class, Class.forName throws, and the chain
                        // moves on to the next mechanism.
                        Class<?> miuiBadgeClass = Class.forName("android.app.MiuiNotification");
                        Object miuiBadge = miuiBadgeClass.newInstance();
                        Field field = miuiBadgeClass.getDeclaredField("messageCount");
                        field.setAccessible(true);
                        // Success is marked as soon as the field assignment completes without an
                        // exception.
                        field.set(miuiBadge, number);
                        success = true;
                    } catch (Exception e) {
                        // 忽略错误，尝试其他方式
                    }
                    
                    // 华为
                    if (!success) {
                        try {
                            // The bundle carries the package name, the Activity class name and the
                            // count, in the keys this launcher call reads.
                            Bundle bundle = new Bundle();
                            bundle.putString("package", context.getPackageName());
                            bundle.putString("class", cordova.getActivity().getClass().getName());
                            bundle.putInt("badgenumber", number);
                            
                            // ContentResolver.call throws IllegalArgumentException when no
                            // provider answers this URI, which moves on to the OPPO broadcast.
                            context.getContentResolver().call(
                                Uri.parse("content://com.huawei.android.launcher.settings/badge/"), 
                                "change_badge", 
                                null, 
                                bundle
                            );
                            success = true;
                        } catch (Exception e) {
                            // 忽略错误，尝试其他方式
                        }
                    }
                    
                    // OPPO
                    if (!success) {
                        try {
                            Intent intent = new Intent("com.oppo.unsettledevent");
                            intent.putExtra("pakeageName", context.getPackageName());
                            intent.putExtra("number", number);
                            intent.putExtra("upgradeNumber", number);
                            // sendBroadcast does not throw just because no receiver listens, so
                            // once this step is reached it normally marks success, and the final
                            // launcher broadcast is skipped.
                            context.sendBroadcast(intent);
                            success = true;
                        } catch (Exception e) {
                            // 忽略错误，尝试其他方式
                        }
                    }
                    
                    // 启动器角标广播
                    if (!success) {
                        try {
                            Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
                            intent.putExtra("packageName", context.getPackageName());
                            intent.putExtra("className", cordova.getActivity().getClass().getName());
                            intent.putExtra("notificationNum", number);
                            context.sendBroadcast(intent);
                            success = true;
                        } catch (Exception e) {
                            // 忽略错误
                        }
                    }
                    
                    if (success) {
                        callbackContext.success("Badge set successfully");
                    } else {
                        // Still a success callback, so JS tells the two outcomes apart only by the
                        // message text.
                        callbackContext.success("Badge setting not supported on this device");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "设置角标失败", e);
                    callbackContext.error("Failed to set badge: " + e.getMessage());
                }
            }
        });
    }

    private void getBadgeNumber(CallbackContext callbackContext) {
        try {
            // 不支持获取角标数，返回-1
            callbackContext.success("-1");
        } catch (Exception e) {
            Log.e(TAG, "获取角标失败", e);
            callbackContext.error("BadgeNumberException: " + e.getMessage());
        }
    }

    private void clearBadge(CallbackContext callbackContext) {
        try {
            JSONArray args = new JSONArray();
            // Clearing is setting the badge to 0. setBadgeNumber answers the callback from its
            // worker thread, so this method does not answer it.
            args.put(0);  // 设置角标为0相当于清除
            setBadgeNumber(callbackContext, args);
        } catch (Exception e) {
            Log.e(TAG, "清除角标失败", e);
            callbackContext.error("Failed to clear badge: " + e.getMessage());
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returns true for every known action, even though most results arrive later through the
        // callback; false together with an error callback marks an unknown action.
        Log.d(TAG, "执行操作: " + action);
        
        if ("init".equals(action)) {
            this.init(callbackContext);
            return true;
        } else if ("getDeviceId".equals(action)) {
            this.getDeviceId(callbackContext);
            return true;
        } else if ("bindAccount".equals(action)) {
            this.bindAccount(callbackContext, args);
            return true;
        } else if ("unbindAccount".equals(action)) {
            this.unbindAccount(callbackContext);
            return true;
        } else if ("bindTag".equals(action)) {
            this.bindTag(callbackContext, args);
            return true;
        } else if ("unbindTag".equals(action)) {
            this.unbindTag(callbackContext, args);
            return true;
        } else if ("listTags".equals(action)) {
            this.listTags(callbackContext);
            return true;
        } else if ("addAlias".equals(action)) {
            this.addAlias(callbackContext, args);
            return true;
        } else if ("removeAlias".equals(action)) {
            this.removeAlias(callbackContext, args);
            return true;
        } else if ("listAliases".equals(action)) {
            this.listAliases(callbackContext);
            return true;
        } else if ("setBadgeNumber".equals(action)) {
            this.setBadgeNumber(callbackContext, args);
            return true;
        } else if ("getBadgeNumber".equals(action)) {
            this.getBadgeNumber(callbackContext);
            return true;
        } else if ("clearBadge".equals(action)) {
            this.clearBadge(callbackContext);
            return true;
        } else if ("getOfflineMsgs".equals(action)) {
            this.getOfflineMessages(callbackContext);
            return true;
        }
        
        // Cordova also reports a false return as an invalid action, and the error callback sent
        // here carries the action name.
        callbackContext.error("未知操作: " + action);
        return false;
    }
    
    /**
     * 获取离线消息
     */
    private void getOfflineMessages(final CallbackContext callbackContext) {
        // Returns the saved notification string, or an empty string when there is none, as a
        // success in both cases.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 返回已保存的离线推送数据（如果有）
                    if (pendingEventData != null) {
                        Log.d(TAG, "获取到离线推送数据: " + pendingEventData);
                        // Nothing here clears the stored data after it is read, so every call
                        // returns the same notification until savePendingNotification replaces it.
                        callbackContext.success(pendingEventData);
                    } else {
                        Log.d(TAG, "没有离线消息");
                        callbackContext.success("");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取离线消息失败", e);
                    callbackContext.error("获取离线消息失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 获取设备ID
     */
    private void getDeviceId(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the ID from the SDK rather than the cached static field, so it can be
                    // present even when this plugin's init did not run.
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    String deviceId = pushService.getDeviceId();
                    
                    // An empty ID, for example before registration has finished, is reported as an
                    // error and not as a success carrying an empty value.
                    if (TextUtils.isEmpty(deviceId)) {
                        callbackContext.error("设备ID为空，可能推送服务尚未初始化完成");
                    } else {
                        callbackContext.success(deviceId);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取设备ID失败", e);
                    callbackContext.error("获取设备ID失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 绑定账号
     */
    private void bindAccount(final CallbackContext callbackContext, final JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getString throws JSONException when index 0 is missing, and the catch below
                    // turns that into an error callback.
                    String account = args.getString(0);
                    
                    if (TextUtils.isEmpty(account)) {
                        callbackContext.error("账号不能为空");
                        return;
                    }
                    
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    // The SDK answers asynchronously, and the callback is resolved from its
                    // onSuccess or onFailed.
                    pushService.bindAccount(account, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "绑定账号成功: " + response);
                            callbackContext.success(response);
                        }
                        
                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            Log.e(TAG, "绑定账号失败: " + errorCode + " - " + errorMessage);
                            callbackContext.error("绑定账号失败: " + errorMessage);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "绑定账号失败", e);
                    callbackContext.error("绑定账号失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 解绑账号
     */
    private void unbindAccount(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    // Takes no argument; the SDK removes whatever account is bound to this device.
                    pushService.unbindAccount(new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "解绑账号成功: " + response);
                            callbackContext.success(response);
                        }
                        
                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            Log.e(TAG, "解绑账号失败: " + errorCode + " - " + errorMessage);
                            callbackContext.error("解绑账号失败: " + errorMessage);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "解绑账号失败", e);
                    callbackContext.error("解绑账号失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 绑定标签
     */
    private void bindTag(final CallbackContext callbackContext, final JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tagStr = args.getString(0);
                    // A missing or non-numeric second argument throws before the tag check, so it
                    // is reported through the catch and not as the empty-tag error.
                    int target = args.getInt(1);
                    
                    if (TextUtils.isEmpty(tagStr)) {
                        callbackContext.error("标签不能为空");
                        return;
                    }
                    
                    // split keeps inner empty entries and spaces but drops trailing empties:
                    // "a,,b" gives ["a","","b"], "a, b" gives ["a"," b"] and "a,b," gives
                    // ["a","b"].
                    String[] tags = tagStr.split(",");
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    // The third argument is passed as null, and target is passed through unchanged
                    // from the JS call.
                    pushService.bindTag(target, tags, null, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "绑定标签成功: " + response);
                            callbackContext.success(response);
                        }
                        
                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            Log.e(TAG, "绑定标签失败: " + errorCode + " - " + errorMessage);
                            callbackContext.error("绑定标签失败: " + errorMessage);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "绑定标签失败", e);
                    callbackContext.error("绑定标签失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 解绑标签
     */
    private void unbindTag(final CallbackContext callbackContext, final JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tagStr = args.getString(0);
                    int target = args.getInt(1);
                    
                    if (TextUtils.isEmpty(tagStr)) {
                        callbackContext.error("标签不能为空");
                        return;
                    }
                    
                    // Tags are split with the same rule as in bindTag: trailing empties dropped,
                    // inner empties and spaces kept.
                    String[] tags = tagStr.split(",");
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    pushService.unbindTag(target, tags, null, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "解绑标签成功: " + response);
                            callbackContext.success(response);
                        }
                        
                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            Log.e(TAG, "解绑标签失败: " + errorCode + " - " + errorMessage);
                            callbackContext.error("解绑标签失败: " + errorMessage);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "解绑标签失败", e);
                    callbackContext.error("解绑标签失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 列出已绑定的标签
     */
    private void listTags(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    // Takes no arguments from JS; the SDK's response string is passed to JS
                    // unchanged.
                    pushService.listTags(0, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "查询标签成功: " + response);
                            callbackContext.success(response);
                        }
                        
                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            Log.e(TAG, "查询标签失败: " + errorCode + " - " + errorMessage);
                            callbackContext.error("查询标签失败: " + errorMessage);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "查询标签失败", e);
                    callbackContext.error("查询标签失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 添加别名
     */
    private void addAlias(final CallbackContext callbackContext, final JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getString throws when index 0 is missing, and an empty alias is rejected
                    // before the SDK is called.
                    String alias = args.getString(0);
                    
                    if (TextUtils.isEmpty(alias)) {
                        callbackContext.error("别名不能为空");
                        return;
                    }
                    
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    pushService.addAlias(alias, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "添加别名成功: " + response);
                            callbackContext.success(response);
                        }
                        
                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            Log.e(TAG, "添加别名失败: " + errorCode + " - " + errorMessage);
                            callbackContext.error("添加别名失败: " + errorMessage);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "添加别名失败", e);
                    callbackContext.error("添加别名失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 移除别名
     */
    private void removeAlias(final CallbackContext callbackContext, final JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same argument rules as addAlias apply: a missing index throws, and an
                    // empty alias is rejected.
                    String alias = args.getString(0);
                    
                    if (TextUtils.isEmpty(alias)) {
                        callbackContext.error("别名不能为空");
                        return;
                    }
                    
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    pushService.removeAlias(alias, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "移除别名成功: " + response);
                            callbackContext.success(response);
                        }
                        
                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            Log.e(TAG, "移除别名失败: " + errorCode + " - " + errorMessage);
                            callbackContext.error("移除别名失败: " + errorMessage);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "移除别名失败", e);
                    callbackContext.error("移除别名失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 列出已添加的别名
     */
    private void listAliases(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CloudPushService pushService = PushServiceFactory.getCloudPushService();
                    // The SDK's response string is passed back to JS unchanged; no parsing happens
                    // here.
                    pushService.listAliases(new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "查询别名成功: " + response);
                            callbackContext.success(response);
                        }
                        
                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            Log.e(TAG, "查询别名失败: " + errorCode + " - " + errorMessage);
                            callbackContext.error("查询别名失败: " + errorMessage);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "查询别名失败", e);
                    callbackContext.error("查询别名失败: " + e.getMessage());
                }
            }
        });
    }
}
