package com.aliyun.push.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.util.Xml;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part of a Cordova app, run under Robolectric: the app's config.xml parsed by
 * Cordova's ConfigXmlParser, the real CordovaInterfaceImpl and CordovaWebViewImpl with the
 * SystemWebViewEngine, and each call delivered through PluginManager.exec as cordova.exec does.
 *
 * Start: mvn test -Dtest=CordovaHost -Dcalls=examples/calls.txt [-Dconfig=examples/config.xml]
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
    public static final String SERVICE = "AliyunPush";

    /** An AppCompatActivity that Robolectric can attach without appcompat's R classes. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void attachBaseContext(Context base) {
            ReflectionHelpers.setField(ContextWrapper.class, this, "mBase", base);
        }
    }

    /** What came back for each callback ID: the status and the message. */
    public final Map<String, String> results = new ConcurrentHashMap<>();
    /** Each script evaluated in the WebView, in order. */
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    public HostActivity activity;
    private PluginManager pluginManager;
    private int callbackIds;

    public void start(Reader configXml) throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(configXml);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        activity = Robolectric.buildActivity(HostActivity.class).get();
        SystemWebView view = new SystemWebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
                super.evaluateJavascript(script, resultCallback);
            }
        };
        CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(view, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
        pluginManager = webView.getPluginManager();
    }

    /** Calls the action with its JSON argument array as cordova.exec does; returns what came back. */
    public String exec(String action, String rawArgs) throws InterruptedException {
        return await(send(action, rawArgs));
    }

    /** Calls the action as cordova.exec does; returns its callback ID. */
    public String send(String action, String rawArgs) {
        String callbackId = SERVICE + (++callbackIds);
        pluginManager.exec(SERVICE, action, callbackId, rawArgs);
        return callbackId;
    }

    /** Runs the main thread until the call's result comes back; returns it. */
    public String await(String callbackId) throws InterruptedException {
        for (int i = 0; i < 2000 && !results.containsKey(callbackId); i++) {
            Thread.sleep(5);
            idle();
        }
        idle();
        return results.getOrDefault(callbackId, "no result");
    }

    /** Runs what is due on the main thread: server answers, events for the WebView. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        try (Reader config = new FileReader(System.getProperty("config", "examples/config.xml"))) {
            start(config);
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] call = line.trim().split("\\s+", 2);
            String args = call.length > 1 ? call[1] : "[]";
            int seen = scripts.size();
            System.out.println("> " + line);
            System.out.println("  " + call(call[0], args));
            for (String script : scripts.subList(seen, scripts.size())) {
                System.out.println("  event: " + script);
            }
        }
    }

    /** The plugin's actions go through PluginManager.exec; the app's native code calls the public methods. */
    private String call(String action, String args) throws Exception {
        JSONArray values = new JSONArray(args);
        if ("savePendingNotification".equals(action)) {
            AliyunPushPlugin.savePendingNotification(values.getString(0));
        } else if ("sendEventToJs".equals(action)) {
            AliyunPushPlugin.sendEventToJs(values.getString(0), values.getString(1));
        } else {
            return exec(action, args);
        }
        idle();
        return "called " + action;
    }
}
