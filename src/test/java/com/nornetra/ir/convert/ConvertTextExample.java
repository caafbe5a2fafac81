/*
 * Loads the NornetraConvert plug-in the way a Cordova app does, from config.xml inside a
 * Robolectric activity. It calls execute with an action and a JSON argument array, then waits for
 * the answer. plugin() builds a fresh WebView stack on every call. Callback queues each
 * PluginResult, so it must be handed to execute before next() is called.
 */
package com.nornetra.ir.convert;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for a Cordova app's WebView and its JS bridge, which cannot run here: it loads the
 * plug-in as Cordova does, from the app's config.xml, and calls it as cordova.exec would.
 * Run as: mvn -q test -Dtest=ConvertTextExample -Dtext='...' [-Daction=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTextExample {

    /** Receives what the plug-in sends back, printing the status and the message. */
    static class Callback extends CallbackContext {
        /**
         * A blocking queue lets next() wait for a result sent from any thread, and keeps results
         * in arrival order.
         */
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Callback(CordovaWebView webView) {
            super("ConvertTextExample", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            System.out.println(PluginResult.Status.values()[result.getStatus()] + ": " + result.getStrMessage());
            results.add(result);
        }

        /**
         * Returns null if nothing arrives within ten seconds.
         */
        PluginResult next() throws InterruptedException {
            return results.poll(10, TimeUnit.SECONDS);
        }
    }

    /** The plug-in that the app's config.xml registers as NornetraConvert, from Cordova's PluginManager. */
    static CordovaPlugin plugin() {
        // setup() drives the activity through its lifecycle, so the parser can read config.xml
        // from its resources.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(
                CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
        // init registers the parsed plugin entries, which makes getPlugin below find the plug-in
        // by its service name.
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        return webView.getPluginManager().getPlugin("NornetraConvert");
    }

    @Test
    public void run() throws Exception {
        String text = System.getProperty("text");
        // Without -Dtext the array is empty, so the plug-in answers with an error rather than a
        // conversion.
        JSONArray args = text == null ? new JSONArray() : new JSONArray().put(text);
        CordovaPlugin plugin = plugin();
        Callback callback = new Callback(plugin.webView);
        // A false return means the action is unknown and no answer will come, so the code does not
        // wait.
        if (plugin.execute(System.getProperty("action", "ConvertText"), args, callback))
            callback.next();
        else
            System.out.println("INVALID_ACTION");
    }
}
