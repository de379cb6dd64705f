/*
 * Drives AliyunPushPlugin through CordovaHost, which parses an inline config.xml mapping the
 * AliyunPush feature to the plugin class. Each test checks the callback result of the actions it
 * runs, the scripts sent to the WebView, and side effects such as files, notification channels and
 * channel logs. The push service answers later on the main thread, so results are read through
 * host.exec, which idles the main looper until the callback ID has a result. Before each test,
 * process-wide state is reset so that no registration carries over from one test to the next.
 */
package com.aliyun.push.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AliyunPushPluginTest {
    /**
     * These are the two preferences that init needs, and most tests start with them; without the
     * app key, init fails.
     */
    private static final String KEYS = pref("android_appkey", "333456789") + pref("android_appsecret", "secret");
    private final CordovaHost host = new CordovaHost();

    @Before
    public void newProcess() {
        // The plugin's state and the push service live as long as the process: each test is a new app.
        ReflectionHelpers.setStaticField(AliyunPushPlugin.class, "isInitialized", false);
        ReflectionHelpers.setStaticField(AliyunPushPlugin.class, "deviceId", null);
        ReflectionHelpers.setStaticField(AliyunPushPlugin.class, "webView", null);
        ReflectionHelpers.setStaticField(AliyunPushPlugin.class, "pendingEventData", null);
        // Clearing the factory's service makes the next getCloudPushService create a new one with
        // an empty device ID, so each test has to register again.
        ReflectionHelpers.setStaticField(PushServiceFactory.class, "service", null);
    }

    private static String pref(String name, String value) {
        return "<preference name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * The given preference elements are appended verbatim after the content entry and the feature
     * entry.
     */
    private void start(String preferences) throws Exception {
        host.start(new StringReader("<widget xmlns=\"http://www.w3.org/ns/widgets\"><content src=\"index.html\"/>"
                + "<feature name=\"AliyunPush\"><param name=\"android-package\""
                + " value=\"com.aliyun.push.cordova.AliyunPushPlugin\"/></feature>" + preferences + "</widget>"));
    }

    private void startAndInit() throws Exception {
        start(KEYS);
        // Only the status is checked, because the device ID is a random UUID for each new service.
        assertTrue(host.exec("init", "[]").startsWith("OK"));
    }

    /**
     * CloudPushService checks the active network before each call; going online reuses the first
     * network Robolectric reports.
     */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? manager.getAllNetworkInfo()[0] : null);
    }

    @Test
    public void initRegistersAndAnswersWithTheDeviceId() throws Exception {
        start(KEYS + pref("xiaomi_id", "id=2882") + pref("xiaomi_key", "key=5342"));
        String result = host.exec("init", "[]");

        // The ID is read only after init, because the service creates it during register.
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        assertEquals("OK \"" + deviceId + "\"", result);
        assertEquals(1, host.scripts.size());
        assertTrue(host.scripts.get(0).contains("fireDocumentEvent('aliyunpush.init', JSON.parse("
                + "'{\\\"success\\\":true, \\\"deviceId\\\":\\\"" + deviceId + "\\\"}'))"));
        File privacy = new File(host.activity.getFilesDir(), "alicloud/alicloud_privacy.json");
        assertEquals("{\"hasShow\":true,\"state\":true}", new String(Files.readAllBytes(privacy.toPath())));
        NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("push_oplus_category_content"));
        assertNotNull(notifications.getNotificationChannel("important_channel"));
        // The Xiaomi preferences carry an "id=" and "key=" prefix, and only the part after the '='
        // is registered, so "id=2882" gives appId=2882.
        assertTrue(ShadowLog.getLogsForTag("MiPushRegister").get(0).msg.endsWith("appId=2882 appKey=5342"));

        // A repeated init, and getDeviceId, both answer with the same OK and device ID as the
        // first init.
        assertEquals(result, host.exec("init", "[]"));
        assertEquals(result, host.exec("getDeviceId", "[]"));
    }

    @Test
    public void initBeforeAndroid8CreatesNoChannels() throws Exception {
        start(KEYS);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 25 only for the init and restored in finally, because
        // Build.VERSION is shared by the whole process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            assertTrue(host.exec("init", "[]").startsWith("OK"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(host.activity.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
    }

    @Test
    public void xiaomiValueEndingInEqualsSkipsOnlyXiaomi() throws Exception {
        // "id=" leaves nothing after the prefix, so the Xiaomi register is skipped while OPPO,
        // with plain values, still registers.
        start(KEYS + pref("xiaomi_id", "id=") + pref("xiaomi_key", "key=5342")
                + pref("oppo_key", "oppo-key") + pref("oppo_secret", "oppo-secret"));
        assertTrue(host.exec("init", "[]").startsWith("OK"));
        assertTrue(ShadowLog.getLogsForTag("MiPushRegister").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("OppoRegister").get(0).msg.endsWith("appKey=oppo-key appSecret=oppo-secret"));
    }

    @Test
    public void initWithoutAppKeyLeavesTheDeviceUnregistered() throws Exception {
        start(pref("android_appsecret", "secret"));
        // With no app key, nothing registers, so getDeviceId finds an empty ID and bindAccount
        // gets the service's refusal message for an unregistered device.
        assertEquals("Error \"AppKey 或 AppSecret 未配置\"", host.exec("init", "[]"));
        assertEquals("Error \"设备ID为空，可能推送服务尚未初始化完成\"", host.exec("getDeviceId", "[]"));
        assertEquals("Error \"绑定账号失败: device has not registered\"", host.exec("bindAccount", "[\"user-1\"]"));
    }

    @Test
    public void failedRegistrationFiresAFailedInitEvent() throws Exception {
        start(KEYS);
        // Going offline before init makes register fail. The plugin answers with the error and
        // also fires an aliyunpush.init event carrying success false and the service's error code.
        setOnline(false);
        assertEquals("Error \"Failed to initialize push service: no active network\"", host.exec("init", "[]"));
        assertTrue(host.scripts.get(0).contains("{\\\"success\\\":false,\\\"errorCode\\\":\\\"NETWORK_UNAVAILABLE\\\""));
    }

    @Test
    public void pushChannelIsRetriedThreeTimesFiveSecondsApart() throws Exception {
        start(KEYS);
        // Draining the looper first keeps anything already queued from passing for the
        // registration's answer in the loop below.
        host.idle();
        String callbackId = host.send("init", "[]");
        // Real time passes until register has posted its answer to the looper. Going offline after
        // that lets registration succeed but makes the following turnOnPushChannel fail.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5); // until the registration's answer is on its way
        }
        setOnline(false);
        assertEquals("Error \"Failed to turn on push channel: no active network\"", host.await(callbackId));

        // Retries run on the looper's fake clock, 5 s apart. The test expects no event after two
        // intervals (10 s) and a single RETRY_FAILED event after the third (15 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(host.scripts.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, host.scripts.size());
        assertTrue(host.scripts.get(0).contains("RETRY_FAILED"));
    }

    @Test
    public void accountIsBoundAndUnbound() throws Exception {
        startAndInit();
        // bindAccount answers with the account it bound, unbindAccount with the account it
        // removed, and an empty account is rejected.
        assertEquals("OK \"user-1\"", host.exec("bindAccount", "[\"user-1\"]"));
        assertEquals("OK \"user-1\"", host.exec("unbindAccount", "[]"));
        assertEquals("Error \"账号不能为空\"", host.exec("bindAccount", "[\"\"]"));
    }

    @Test
    public void tagsAreBoundUnboundAndListed() throws Exception {
        startAndInit();
        // The tag string is comma-separated and the target is 0. Each answer lists every tag now
        // bound to that target in binding order, so unbinding "sport" leaves "news".
        assertEquals("OK \"news,sport\"", host.exec("bindTag", "[\"news,sport\", 0]"));
        assertEquals("OK \"news\"", host.exec("unbindTag", "[\"sport\", 0]"));
        assertEquals("OK \"news\"", host.exec("listTags", "[]"));
        assertEquals("Error \"标签不能为空\"", host.exec("bindTag", "[\"\", 0]"));
    }

    @Test
    public void aliasesAreAddedRemovedAndListed() throws Exception {
        startAndInit();
        assertEquals("OK \"alice\"", host.exec("addAlias", "[\"alice\"]"));
        assertEquals("OK \"alice\"", host.exec("listAliases", "[]"));
        // The answer is the remaining aliases joined by commas, so removing the only alias gives
        // an empty string.
        assertEquals("OK \"\"", host.exec("removeAlias", "[\"alice\"]"));
        assertEquals("Error \"别名不能为空\"", host.exec("removeAlias", "[\"\"]"));
    }

    @Test
    public void badgeIsSetClearedAndReadAsMinusOne() throws Exception {
        // Badge actions work without init, and getBadgeNumber answers "-1" even after a set and a
        // clear.
        start(KEYS);
        assertEquals("OK \"Badge set successfully\"", host.exec("setBadgeNumber", "[5]"));
        assertEquals("OK \"Badge set successfully\"", host.exec("clearBadge", "[]"));
        assertEquals("OK \"-1\"", host.exec("getBadgeNumber", "[]"));
    }

    @Test
    public void offlineMessagesAreWhatWasSaved() throws Exception {
        start(KEYS);
        // Before anything is saved the answer is an empty string; after savePendingNotification it
        // is the saved JSON text, quoted as a JSON string.
        assertEquals("OK \"\"", host.exec("getOfflineMsgs", "[]"));
        AliyunPushPlugin.savePendingNotification("{\"title\":\"Hello\"}");
        assertEquals("OK \"{\\\"title\\\":\\\"Hello\\\"}\"", host.exec("getOfflineMsgs", "[]"));
    }

    @Test
    public void sendEventToJsFiresValidJsonAndDropsTheRest() throws Exception {
        start(KEYS);
        // Cordova creates a plugin on its first exec, so this call makes sure a plugin instance
        // exists before events are sent.
        host.exec("getBadgeNumber", "[]");
        AliyunPushPlugin.sendEventToJs("aliyunpush.message", "not json");
        AliyunPushPlugin.sendEventToJs("aliyunpush.message", "{\"title\":\"it's\"}");
        host.idle();
        assertEquals(1, host.scripts.size());
        // Text that is not valid JSON is dropped without a script. Valid JSON is fired with its
        // apostrophe escaped, so it survives inside the single-quoted JSON.parse argument.
        assertTrue(host.scripts.get(0).contains(
                "cordova.fireDocumentEvent('aliyunpush.message', JSON.parse('{\\\"title\\\":\\\"it\\'s\\\"}'));"));
    }

    @Test
    public void unknownActionIsAnError() throws Exception {
        start(KEYS);
        // An unknown action answers with an error that names the action.
        assertEquals("Error \"未知操作: fly\"", host.exec("fly", "[]"));
    }
}
