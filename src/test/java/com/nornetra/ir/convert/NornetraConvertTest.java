/*
 * Checks the plug-in's text conversion end to end through the same loading path as
 * ConvertTextExample. Helpers run one action and return the single result it sends. The tests
 * cover letter forms chosen from neighbouring letters, lam-alef ligatures, tags passing through,
 * the treatment of other characters, concurrent requests, a missing argument and an unknown
 * action.
 */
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

    /**
     * Each call loads a new plug-in, so no state carries over between tests.
     */
    private static PluginResult execute(String action, JSONArray args) throws Exception {
        CordovaPlugin plugin = ConvertTextExample.plugin();
        ConvertTextExample.Callback callback = new ConvertTextExample.Callback(plugin.webView);
        assertTrue(plugin.execute(action, args, callback));
        return callback.next();
    }

    /**
     * Fails the test unless the status is OK, so callers get only successful text.
     */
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
    public void requestsAtOnceEachAnswerTheirOwnText() throws Exception {
        CordovaPlugin plugin = ConvertTextExample.plugin();
        // Each word ends in a space, so after repeat(500) the copies stay separate words that are
        // shaped alone. All eight requests are sent before any answer is read.
        String[] texts = {"سلام ", "بابا "}, shaped = {"\uFEB3\uFEFC\uFEE1 ", "\uFE91\uFE8E\uFE91\uFE8E "};
        ConvertTextExample.Callback[] callbacks = new ConvertTextExample.Callback[8];
        for (int i = 0; i < callbacks.length; i++) {
            callbacks[i] = new ConvertTextExample.Callback(plugin.webView);
            plugin.execute("ConvertText", new JSONArray().put(texts[i % 2].repeat(500)), callbacks[i]);
        }
        // Each callback has its own queue, so answers swapped between requests would fail the
        // matching by index.
        for (int i = 0; i < callbacks.length; i++)
            assertEquals(shaped[i % 2].repeat(500), callbacks[i].next().getStrMessage());
    }

    @Test
    public void convertTextWithoutTextAnswersTheError() throws Exception {
        PluginResult result = execute("ConvertText", new JSONArray());
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Only the first and last lines of the message are pinned; whatever lies between them is
        // not checked.
        String message = "Index 0 out of range [0..0)";
        assertTrue(result.getStrMessage().startsWith("org.json.JSONException: " + message + "\n"));
        assertTrue(result.getStrMessage().endsWith("\n" + message));
    }

    @Test
    public void otherActionIsInvalid() throws Exception {
        CordovaPlugin plugin = ConvertTextExample.plugin();
        ConvertTextExample.Callback callback = new ConvertTextExample.Callback(plugin.webView);
        assertFalse(plugin.execute("Convert", new JSONArray().put("سلام"), callback));
        // Polls the queue directly with a one-second limit instead of next(), which would wait ten
        // seconds.
        assertNull(callback.results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void lettersTakeTheirFormFromTheirNeighbours() throws Exception {
        // initial, medial, final; isolated; alef joins only backward, so the next ب starts a run
        assertEquals("\uFE91\uFE98\uFE90 \uFE8F \uFE91\uFE8E\uFE91\uFE8E", convert("بتب ب بابا"));
    }

    @Test
    public void lamAndAlefBecomeALigature() throws Exception {
        // Each lam followed by one of the four alef forms yields a single character. The result
        // differs depending on whether the pair stands alone or follows ب.
        assertEquals("\uFEFB \uFE91\uFEFC \uFEF7 \uFE91\uFEF8 \uFEF9 \uFE91\uFEFA \uFEF5 \uFE91\uFEF6",
                convert("لا بلا لأ بلأ لإ بلإ لآ بلآ"));
    }

    @Test
    public void tagsAreCopiedAsTheyAreAfterALigature() throws Exception {
        // The four letters of the first word give three characters because of the lam-alef
        // ligature. The space and both tags come out unchanged, and only the letters between the
        // tags are shaped.
        assertEquals("\uFEB3\uFEFC\uFEE1 <b>\uFEA9\uFEE7\uFBFF\uFE8E</b>", convert("سلام <b>دنیا</b>"));
    }

    @Test
    public void otherCharactersAreConvertedKeptWrappedOrDropped() throws Exception {
        assertEquals("\u061F\u060C\u061B\u066A \u06F1\u06F2 <span>a</span><span>\u0663</span>",
                convert("?,;% ۱۲ a\u0663\n\u00E9"));
    }

    @Test
    public void marksCommaHamzaAndTehMarbutaChangeTheForms() throws Exception {
        // marks are stepped over both ways; the Arabic comma breaks the join; before hamza and for
        // ة the final form stands in for the medial, and after ة a run starts again
        assertEquals("\uFEA9<span>\u064E</span>\uFE8F \uFE8F<span>\u064E</span> \uFE8F<span>\u060C</span>\uFE8F"
                        + " \uFE91\uFE96\uFE80 \uFE91\uFE94\uFE91\uFE90",
                convert("د\u064Eب ب\u064E ب\u060Cب بتء بةبب"));
    }
}
