package com.nornetra.ir.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** Calls the plug-in as the app does: registered by config.xml, taken from Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class NornetraConvertTest {

    private static PluginResult execute(String action, JSONArray args) throws Exception {
        CordovaPlugin plugin = ConvertTextExample.plugin();
        ConvertTextExample.Callback callback = new ConvertTextExample.Callback(plugin.webView);
        assertTrue(plugin.execute(action, args, callback));
        return callback.next();
    }

    private static String convert(String text) throws Exception {
        PluginResult result = execute("ConvertText", new JSONArray().put(text));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    @Test
    public void convertTextAnswersTheShapedText() throws Exception {
        assertEquals("\uFEB3\uFEFC\uFEE1", convert("سلام"));
    }

    @Test
    public void convertTextWithoutTextAnswersTheError() throws Exception {
        PluginResult result = execute("ConvertText", new JSONArray());
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        String message = "Index 0 out of range [0..0)";
        assertTrue(result.getStrMessage().startsWith("org.json.JSONException: " + message + "\n"));
        assertTrue(result.getStrMessage().endsWith("\n" + message));
    }

    @Test
    public void otherActionIsInvalid() throws Exception {
        CordovaPlugin plugin = ConvertTextExample.plugin();
        ConvertTextExample.Callback callback = new ConvertTextExample.Callback(plugin.webView);
        assertFalse(plugin.execute("Convert", new JSONArray().put("سلام"), callback));
        assertNull(callback.results.poll(1, TimeUnit.SECONDS));
    }
}
