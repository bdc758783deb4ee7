package com.obvatec.outback365;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.bramevel.offersserver.OffersServer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches MainActivity under Robolectric, starts the offers server's stand-in,
 * and sends each action of -Dactions="action [jsonArgs]; ..." through Cordova's bridge as the
 * page's cordova.exec does, printing each answer. Run it with -Dtest=AppRun (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /** The app's settings asset, which Koupon reads. */
    public static Properties settings(Context context) throws Exception {
        Properties settings = new Properties();
        // A missing asset throws. try-with-resources closes the stream either way.
        try (InputStream in = context.getAssets().open("properties/kouponconfiguration.properties")) {
            settings.load(in);
        }
        return settings;
    }

    /** Starts the offers server's stand-in with the given settings. */
    public static OffersServer startServer(Properties settings) throws Exception {
        OffersServer server = new OffersServer(settings);
        server.start();
        return server;
    }

    public static OffersServer startServer(Context context) throws Exception {
        return startServer(settings(context));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Returns the condition's final value, so the caller asserts it instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep lets background threads progress. idle then runs what they posted to the
            // main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** The running app's Cordova bridge, driven the way cordova.js drives it in bridge mode 0. */
    public static class Bridge {
        public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        private final ExposedJsApi api;
        private final int secret;
        private final Map<String, String> answers = new HashMap<String, String>();
        private int callbackId;

        public Bridge() {
            SystemWebView webView = find(activity.getWindow().getDecorView());
            api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
            // The prompt result is only read, so confirming it does nothing.
            JsPromptResult result = new JsPromptResult(done -> { });
            // The "gap_init:0" prompt sets bridge mode 0 and returns the bridge secret, which
            // every call below must pass.
            webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
            secret = Integer.parseInt(result.getStringResult());
        }

        private static SystemWebView find(View view) {
            if (view instanceof SystemWebView) {
                return (SystemWebView) view;
            }
            // Depth-first search. The first SystemWebView found is used.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                SystemWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /**
         * Sends one action and waits for its answer, returned as Cordova encodes it after the
         * callback id: "S01 s<text>" for a success, "F08 s<text>" for an error, and so on.
         */
        public String exec(String action, String argsJson) throws Exception {
            // Callback ids are unique per Bridge, so answers cannot mix.
            String id = "Koupon" + (++callbackId);
            // exec may return queued messages at once, so they are read before polling.
            read(api.exec(secret, "Koupon", action, id, argsJson));
            idleUntil(() -> {
                try {
                    read(api.retrieveJsMessages(secret, false));
                } catch (IllegalAccessException e) {
                    // BooleanSupplier cannot throw checked exceptions.
                    throw new IllegalStateException(e);
                }
                return answers.containsKey(id);
            });
            // Gives null if no answer came within ten seconds.
            return answers.remove(id);
        }

        /** Splits packed messages, "LENGTH MESSAGE" each, into the answers by callback id. */
        private void read(String packed) {
            // For example, "15 S01 Koupon1 sok" stores answers["Koupon1"] = "S01 sok". Reading
            // also stops at a '*'.
            for (int at = 0; packed != null && at < packed.length() && packed.charAt(at) != '*'; ) {
                int space = packed.indexOf(' ', at);
                int end = space + 1 + Integer.parseInt(packed.substring(at, space));
                String[] message = packed.substring(space + 1, end).split(" ", 3);
                // Messages without three space-separated parts are skipped.
                if (message.length == 3) {
                    answers.put(message[1], message[0] + " " + message[2]);
                }
                at = end;
            }
        }
    }

    @Test
    public void run() throws Exception {
        Bridge bridge = new Bridge();
        OffersServer server = startServer(bridge.activity);
        try {
            // Entries are separated by ';'. Empty entries are skipped, and a missing argument list
            // becomes "[]".
            for (String call : System.getProperty("actions", "").split(";")) {
                // The limit of 2 keeps any spaces inside the JSON arguments.
                String[] parts = call.trim().split(" ", 2);
                if (!parts[0].isEmpty()) {
                    System.out.println(parts[0] + " -> " + bridge.exec(parts[0], parts.length > 1 ? parts[1] : "[]"));
                }
            }
        } finally {
            server.stop();
        }
    }
}
