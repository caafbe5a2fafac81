/*
 * Reshapes Arabic-script text into presentation-form characters for a Cordova "ConvertText" call,
 * replacing each letter with its solo, initial, middle or final form according to its neighbours.
 * execute hands the first argument to a thread-pool task, which runs parsePersian and returns the
 * shaped string, or an error text, through the callback. parsePersian stores the working string
 * and the special-character set in instance fields, then walks the string: text between '<' and
 * '>' is copied unchanged and every other character goes through getCharState. getCharState maps
 * punctuation and digits directly and sends letters to setChar, which picks a form with
 * validateArabicChar and charSkippingMarks and may fold lam plus an alef form into one ligature,
 * shortening the working string.
 */
package com.nornetra.ir.convert;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NornetraConvert extends CordovaPlugin {
    /**
     * Rebuilt at the start of every parsePersian call. A character in this set never joins to the
     * letter after it, so setChar gives that next letter its initial or solo form instead of
     * middle or final. getCharState, setChar and validateArabicChar read these fields, so they
     * only give meaningful results while parsePersian is running.
     */
    String specialChars ;
    String chars;
    String arabicPunctuation;

    /**
     * Only "ConvertText" is handled; it returns true at once while the work finishes on another
     * thread, and any other action returns false without touching the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        boolean result = false;
        if ("ConvertText".equals(action)) {
            convertText(args, callbackContext);
            result = true;
        }
        return result;
    }

    private void convertText(final JSONArray args, final CallbackContext callbackContext) {

        // The callback is completed from the pool thread, so execute never waits for the
        // conversion.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                convertTextSync(args, callbackContext);
            }
        });

    }

    private void convertTextSync(final JSONArray args, final CallbackContext callbackContext) {
        try {
            // args.getString(0) throws if the array has no first element; that exception, like any
            // thrown inside parsePersian, lands in the catch below.
            callbackContext.success(parsePersian(args.getString(0)));
        } catch (Exception e) {
            // The error text is the full stack trace followed by the message; a null message is
            // appended as the text "null".
            callbackContext.error(Log.getStackTraceString(e) + e.getMessage());
        }
    }

    /**
     * Synchronized because it writes the chars and specialChars fields that the helpers read; two
     * pool threads running at once would otherwise overwrite each other's working string in the
     * middle of the loop.
     */
    private synchronized String parsePersian(String persianString) {

        specialChars = "\u0627\u0623\u0625\u0622\u062F\u0630\u0631\u0632\u0698\u0648\u0624\u0621";
        // The eight escapes appended here are the same ligature escapes setChar emits, so a letter
        // after a lam-alef ligature is treated as following a non-joining character.
        specialChars = specialChars + "\uFEFC" + "\uFEFB" + "\uFEF8" + "\uFEF7" + "\uFEFA" + "\uFEF9" + "\uFEF6" + "\uFEF5";
        arabicPunctuation = "\u0609\u060A\u061B\u061E\u061F\u060C\u060D\u066A\u066B\u066C\u066D\u06D4";
        // chars is a working copy that setChar shortens whenever it forms a lam-alef ligature, so
        // the loop and its tag tests read chars.
        chars = persianString;
        String rslt = "";
        Boolean isTag = false;

        // After a ligature, the index simply moves on to the character that followed the alef.
        for (int i = 0; i < chars.length(); i++) {
            // The flag is cleared on the character after '>', so '>' itself is still copied
            // verbatim. Example: "<b>X" copies '<', 'b' and '>' unchanged, then shapes X.
            if (i > 0 && chars.charAt(i - 1) == '>') {
                isTag = false;
            }
            // A '<' with no later '>' leaves the flag set, so the rest of the string is copied
            // unchanged.
            if (chars.charAt(i) == '<') {
                isTag = true;
            }
            if (isTag) {
                rslt = rslt + (chars.charAt(i));
            } else {
                rslt = rslt + (getCharState(i));
            }
        }

        return rslt;
    }


    /**
     * Returns the output for chars at i: fixed replacements for space, four ASCII punctuation
     * marks, the listed digits and 'ء', setChar's contextual form for the listed letters, or the
     * default handling below.
     */
    private String getCharState(int i) {

        String rslt = "";

        switch (chars.charAt(i)) {
            case ' ':
                rslt = " ";
                break;
            // The ASCII marks '?', ',', ';' and '%' are swapped for the escaped characters shown,
            // without any context shaping.
            case '?':
                rslt = "\u061F";
                break;
            case ',':
                rslt = "\u060C";
                break;
            case ';':
                rslt = "\u061B";
                break;
            case '%':
                rslt = "\u066A";
                break;

            // Each digit returns one escaped character on its own, so digits are neither shaped
            // nor wrapped in a span.
            case '۰':
                rslt = "\u06F0";
                break;
            case '۱':
                rslt = "\u06F1";
                break;
            case '۲':
                rslt = "\u06F2";
                break;
            case '۳':
                rslt = "\u06F3";
                break;
            case '۴':
                rslt = "\u06F4";
                break;
            case '۵':
                rslt = "\u06F5";
                break;
            case '۶':
                rslt = "\u06F6";
                break;
            case '۷':
                rslt = "\u06F7";
                break;
            case '۸':
                rslt = "\u06F8";
                break;
            case '۹':
                rslt = "\u06F9";
                break;

            // setChar takes solo, initial, middle and final forms in that order. Letters that
            // never join forward pass the solo form as initial and the final form as middle, so
            // whichever branch setChar takes they show only two shapes.
            case 'آ':
                rslt = setChar(i, "\uFE81", "\uFE81", "\uFE82", "\uFE82");
                break;
            case 'ا':
                rslt = setChar(i, "\uFE8D", "\uFE8D", "\uFE8E", "\uFE8E");
                break;
            case 'أ':
                rslt = setChar(i, "\uFE83", "\uFE83", "\uFE84", "\uFE84");
                break;
            case 'إ':
                rslt = setChar(i, "\uFE87", "\uFE87", "\uFE88", "\uFE88");
                break;
            case 'ب':
                rslt = setChar(i, "\uFE8F", "\uFE91", "\uFE92", "\uFE90");
                break;
            case 'پ':
                rslt = setChar(i, "\uFB56", "\uFB58", "\uFB59", "\uFB57");
                break;
            case 'ت':
                rslt = setChar(i, "\uFE95", "\uFE97", "\uFE98", "\uFE96");
                break;
            case 'ث':
                rslt = setChar(i, "\uFE99", "\uFE9B", "\uFE9C", "\uFE9A");
                break;
            case 'ج':
                rslt = setChar(i, "\uFE9D", "\uFE9F", "\uFEA0", "\uFE9E");
                break;
            case 'چ':
                rslt = setChar(i, "\uFB7A", "\uFB7C", "\uFB7D", "\uFB7B");
                break;
            case 'ح':
                rslt = setChar(i, "\uFEA1", "\uFEA3", "\uFEA4", "\uFEA2");
                break;
            case 'خ':
                rslt = setChar(i, "\uFEA5", "\uFEA7", "\uFEA8", "\uFEA6");
                break;
            case 'د':
                rslt = setChar(i, "\uFEA9", "\uFEA9", "\uFEAA", "\uFEAA");
                break;
            case 'ذ':
                rslt = setChar(i, "\uFEAB", "\uFEAB", "\uFEAC", "\uFEAC");
                break;
            case 'ر':
                rslt = setChar(i, "\uFEAD", "\uFEAD", "\uFEAE", "\uFEAE");
                break;
            case 'ز':
                rslt = setChar(i, "\uFEAF", "\uFEAF", "\uFEB0", "\uFEB0");
                break;
            case 'ژ':
                rslt = setChar(i, "\uFB8A", "\uFB8A", "\uFB8B", "\uFB8B");
                break;
            case 'س':
                rslt = setChar(i, "\uFEB1", "\uFEB3", "\uFEB4", "\uFEB2");
                break;
            case 'ش':
                rslt = setChar(i, "\uFEB5", "\uFEB7", "\uFEB8", "\uFEB6");
                break;
            case 'ص':
                rslt = setChar(i, "\uFEB9", "\uFEBB", "\uFEBC", "\uFEBA");
                break;
            case 'ض':
                rslt = setChar(i, "\uFEBD", "\uFEBF", "\uFEC0", "\uFEBE");
                break;
            case 'ط':
                rslt = setChar(i, "\uFEC1", "\uFEC3", "\uFEC4", "\uFEC2");
                break;
            case 'ظ':
                rslt = setChar(i, "\uFEC5", "\uFEC7", "\uFEC8", "\uFEC6");
                break;
            case 'ع':
                rslt = setChar(i, "\uFEC9", "\uFECB", "\uFECC", "\uFECA");
                break;
            case 'غ':
                rslt = setChar(i, "\uFECD", "\uFECF", "\uFED0", "\uFECE");
                break;
            case 'ف':
                rslt = setChar(i, "\uFED1", "\uFED3", "\uFED4", "\uFED2");
                break;
            case 'ق':
                rslt = setChar(i, "\uFED5", "\uFED7", "\uFED8", "\uFED6");
                break;
            case 'ک':
                rslt = setChar(i, "\uFB8E", "\uFB90", "\uFB91", "\uFB8F");
                break;
            case 'ك':
                rslt = setChar(i, "\uFED9", "\uFEDB", "\uFEDC", "\uFEDA");
                break;
            case 'گ':
                rslt = setChar(i, "\uFB92", "\uFB94", "\uFB95", "\uFB93");
                break;
            case 'ل':
                rslt = setChar(i, "\uFEDD", "\uFEDF", "\uFEE0", "\uFEDE");
                break;
            case 'م':
                rslt = setChar(i, "\uFEE1", "\uFEE3", "\uFEE4", "\uFEE2");
                break;
            case 'ن':
                rslt = setChar(i, "\uFEE5", "\uFEE7", "\uFEE8", "\uFEE6");
                break;
            case 'ه':
                rslt = setChar(i, "\uFEE9", "\uFEEB", "\uFEEC", "\uFEEA");
                break;
            case 'و':
                rslt = setChar(i, "\uFEED", "\uFEED", "\uFEEE", "\uFEEE");
                break;
            case 'ؤ':
                rslt = setChar(i, "\uFE85", "\uFE85", "\uFE86", "\uFE86");
                break;
            case 'ى':
                rslt = setChar(i, "\uFEEF", "\uFEEF", "\uFEF0", "\uFEF0");
                break;
            case 'ئ':
                rslt = setChar(i, "\uFE89", "\uFE8B", "\uFE8C", "\uFE8A");
                break;
            case 'ي':
                rslt = setChar(i, "\uFEF1", "\uFEF3", "\uFEF4", "\uFEF2");
                break;
            case 'ی':
                rslt = setChar(i, "\uFBFC", "\uFBFE", "\uFBFF", "\uFBFD");
                break;
            case 'ة':
                rslt = setChar(i, "\uFE93", "", "", "\uFE94");
                break;
            // This letter always gets one fixed form and is never passed to setChar, yet
            // validateArabicChar still counts it as an Arabic neighbour for the letters around it.
            case 'ء':
                rslt = "\uFE80";
                break;
            default:
                // Characters outside these ranges that no case above matched leave rslt empty, so
                // they do not appear in the result.
                int code = Character.codePointAt(chars, i);
                if ((code >= 1569 && code <= 1773) || code == 1548
                        || (code >= 0x0020 && code <= 0x007E)) { // other Arabic or printable ASCII: wrap in a span
                    rslt = "<span>" + chars.charAt(i) + "</span>";
                }

        }

        return rslt;
    }

    /**
     * Returns the char at i, but steps over marks in U+0618–U+061A and U+064B–U+0652. It moves to
     * i-1 when backward is true and to i+1 when false, repeating until a non-mark is found.
     * Out-of-range indices give a space.
     */
    private char charSkippingMarks(String str, int i, boolean backward) {


        if (i < 0 || i >= str.length())
            return ' ';

        // skip diacritic marks
        int codePoint = Character.codePointAt(str, i);
        // Recursion depth equals the run of consecutive marks; a run reaching either end of the
        // string returns the space from the bounds check.
        if ((codePoint >= 1560 && codePoint <= 1562) || (codePoint >= 1611 && codePoint <= 1618)) {
            if (backward)
                return charSkippingMarks(str, i - 1, backward);
            else
                return charSkippingMarks(str, i + 1, backward);
        } else
            return str.charAt(i);

    }


    /**
     * Chooses the form for the letter at strIndex from its neighbours, reading past marks, and may
     * rewrite chars. A neighbour counts when validateArabicChar accepts it, and the one before
     * joins only if it is also outside specialChars. Example with three joining letters, none in
     * specialChars: index 0 gets initial, index 1 middle, index 2 fin.
     */
    private String setChar(int strIndex, String solo, String initial, String middle, String fin) {

        String rslt = "";

        // lam followed by an alef form is replaced by the lam-alef ligature
        if (chars.charAt(strIndex) == 'ل' && strIndex + 1 < chars.length() && charSkippingMarks(chars, strIndex + 1, true) == 'ا') {

            // The connected ligature is used only when the character before the lam, past any
            // marks, is Arabic and outside specialChars; at index 0 the bounds check gives the
            // unconnected one.
            if (validateArabicChar(strIndex - 1, true) && specialChars.indexOf(charSkippingMarks(chars, strIndex - 1, true)) == -1)
                rslt = "\uFEFC";
            else
                rslt = "\uFEFB";

            // Two characters become one ligature, so chars shrinks by one. Example: "سلام" at
            // index 1 becomes "س" + U+FEFC + "م" (length 3). The next pass reads م at index 2.
            chars = chars.substring(0, strIndex) + rslt + chars.substring(strIndex + 2, chars.length()) ;

        } else if (chars.charAt(strIndex) == 'ل' && strIndex + 1 < chars.length() && charSkippingMarks(chars, strIndex + 1, true) == 'أ') {

            // Same choice and two-for-one replacement as the branch above, with the ligature pair
            // for 'أ'; the 'إ' and 'آ' branches below follow the same pattern.
            if (validateArabicChar(strIndex - 1, true) && specialChars.indexOf(charSkippingMarks(chars, strIndex - 1, true)) == -1)
                rslt = "\uFEF8";
            else
                rslt = "\uFEF7";

            chars = chars.substring(0, strIndex) + rslt + chars.substring(strIndex + 2, chars.length()) ;

        } else if (chars.charAt(strIndex) == 'ل' && strIndex + 1 < chars.length() && charSkippingMarks(chars, strIndex + 1, true) == 'إ') {

            if (validateArabicChar(strIndex - 1, true) && specialChars.indexOf(charSkippingMarks(chars, strIndex - 1, true)) == -1)
                rslt = "\uFEFA";
            else
                rslt = "\uFEF9";

            chars = chars.substring(0, strIndex) + rslt + chars.substring(strIndex + 2, chars.length()) ;

        } else if (chars.charAt(strIndex) == 'ل' && strIndex + 1 < chars.length() && charSkippingMarks(chars, strIndex + 1, true) == 'آ') {

            if (validateArabicChar(strIndex - 1, true) && specialChars.indexOf(charSkippingMarks(chars, strIndex - 1, true)) == -1)
                rslt = "\uFEF6";
            else
                rslt = "\uFEF5";

            chars = chars.substring(0, strIndex) + rslt + chars.substring(strIndex + 2, chars.length()) ;

        } else {
            // With nothing before, only the letter's own class and the next character, past any
            // marks, decide between initial and solo.
            if (strIndex == 0) {

                if (specialChars.indexOf(chars.charAt(strIndex)) == -1 && validateArabicChar(strIndex + 1, false)) {
                    rslt = initial;
                } else {
                    rslt = solo;
                }

            } else if (strIndex == chars.length() - 1) {

                // Example: after "سلام" is rewritten, م at index 2 is last and the character
                // before it is a lam-alef ligature; both ligature escapes are in specialChars, so
                // م gets its solo form.
                if (specialChars.indexOf(charSkippingMarks(chars, strIndex - 1, true)) == -1 && validateArabicChar(strIndex - 1, true)
                        )
                    rslt = fin;
                else
                    rslt = solo;

            } else if (validateArabicChar(strIndex - 1, true) && validateArabicChar(strIndex + 1, false)) {

                // A non-joining letter before breaks the join, so this letter starts a new run:
                // initial, or solo if it too is in specialChars.
                if (specialChars.indexOf(charSkippingMarks(chars, strIndex - 1, true)) != -1) {
                    if (specialChars.indexOf(chars.charAt(strIndex)) != -1)
                        rslt = solo;
                    else
                        rslt = initial;
                } else {
                    // Middle is used only when the letter joins forward, the character read at
                    // strIndex + 1 is not 'ء' and the letter is not 'ة'; otherwise the letter
                    // closes its run with fin. In both cases a preceding 'ة' turns the choice into
                    // initial.
                    if (specialChars.indexOf(chars.charAt(strIndex)) == -1 && charSkippingMarks(chars, strIndex + 1, true) != 'ء'
                            && chars.charAt(strIndex) != 'ة') {
                        if (charSkippingMarks(chars, strIndex - 1, true) != 'ة')
                            rslt = middle;
                        else
                            rslt = initial;
                    } else {
                        if (charSkippingMarks(chars, strIndex - 1, true) != 'ة')
                            rslt = fin;
                        else
                            rslt = initial;
                    }
                }

            } else if (validateArabicChar(strIndex - 1, true) && !validateArabicChar(strIndex + 1, false)) {
                // Arabic only behind: fin when that neighbour joins forward, otherwise solo.
                if (specialChars.indexOf(charSkippingMarks(chars, strIndex - 1, true)) != -1)
                    rslt = solo;
                else
                    rslt = fin;
            } else if (!validateArabicChar(strIndex - 1, true) && validateArabicChar(strIndex + 1, false)) {
                // Arabic only ahead: initial unless this letter is in specialChars.
                if (specialChars.indexOf(chars.charAt(strIndex)) != -1)
                    rslt = solo;
                else
                    rslt = initial;
            } else if (!validateArabicChar(strIndex - 1, true) && !validateArabicChar(strIndex + 1, false)) {
                // No Arabic neighbour on either side. The four branches cover every combination of
                // the two neighbour tests, so rslt is always set in this part.
                rslt = solo;
            }
        }

        return rslt;
    }


    /**
     * True for the Arabic block and both presentation-form blocks. Marks are skipped backward when
     * backward is true and forward otherwise. Out-of-range indices give false.
     */
    private boolean validateArabicChar(int strIndex, boolean backward) {

        boolean rslt = false;

        if (strIndex < 0 || strIndex >= chars.length())
            return false;

        int codePoint = Character.codePointAt(chars, strIndex);
        // 1548 lies inside 0x0600–0x06FF but is rejected first, so it breaks joining like a
        // non-Arabic neighbour.
        if (codePoint == 1548)
            rslt = false;
        else if ((codePoint >= 1560 && codePoint <= 1562) || (codePoint >= 1611 && codePoint <= 1618)) {
            // Marks are transparent: the answer is that of the nearest non-mark in the given
            // direction, or false if the string ends first.
            if (backward)
                rslt = validateArabicChar(strIndex - 1, backward);
            else
                rslt = validateArabicChar(strIndex + 1, backward);
        } else if (codePoint >= 0x0600 && codePoint <= 0x06FF)
            rslt = true;
        else if ((0xFE70 <= codePoint) && (codePoint <= 0xFEFF))
            rslt = true;
        else if ((0xFB50 <= codePoint) && (codePoint <= 0xFBFF))
            rslt = true;

        return rslt;
    }


}
