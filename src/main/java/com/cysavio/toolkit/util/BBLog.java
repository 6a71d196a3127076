/*
 * Sends messages to Android's Log at debug, error, info, verbose and warn levels, plus two framed
 * variants, all controlled by one process-wide on/off flag. Each level has short overloads that
 * pass a null tag and/or null throwable down to a three-argument form. That form picks a default
 * tag, checks loggingEnabled on the lazily created singleton, and calls the matching Log method
 * with or without the throwable. The flag is changed through instance methods that write to the
 * singleton.
 */
package com.cysavio.toolkit.util;

import android.util.Log;

public class BBLog {

    /**
     * Volatile, so a toggle made on one thread is seen by logging calls on other threads. It
     * starts true, so logging is on until someone disables it.
     */
    public volatile boolean loggingEnabled = true;

    /**
     * The constructor is private, so BBLogHolder creates the only instance.
     */
    private BBLog () {}

    public static BBLog getInstance () {
        return BBLogHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, which makes creation of
     * the singleton both lazy and thread-safe.
     */
    private static class BBLogHolder {
        public static final BBLog INSTANCE = new BBLog();
    }

    public void setLoggingEnabled (boolean is_enabled) {
        // Writes to the singleton rather than to the receiver. Because the constructor is private,
        // any receiver is that same singleton.
        getInstance().loggingEnabled = is_enabled;
    }

    public void setLoggingEnabled () {
        getInstance().loggingEnabled = true;
    }

    public void setLoggingDisabled () {
        getInstance().loggingEnabled = false;
    }

    public static void d (String text) {
        BBLog.d(text, (String) null, (Throwable) null);
    }

    public static void d (String text, Throwable tr) {
        BBLog.d(text, (String) null, tr);
    }

    /**
     * The tag is resolved before the flag check. The throwable branch picks the Log overload, so a
     * stack trace is appended only when the BasicUtil.empty check on tr fails.
     */
    public static void d (String text, String tag, Throwable tr) {
        String tag2 = BasicUtil.empty(tag) ? "BBDEBUG" : tag;
        if (BBLog.getInstance().loggingEnabled) {
            if (BasicUtil.empty(tr)) {
                Log.d(tag2, text);
            } else {
                Log.d(tag2, text, tr);
            }
        }
    }

    public static void e (String text) {
        BBLog.e(text, (String) null, (Throwable) null);
    }

    public static void e (String text, Throwable tr) {
        BBLog.e(text, (String) null, tr);
    }

    public static void e (String text, String tag, Throwable tr) {
        String tag2 = BasicUtil.empty(tag) ? "BBERROR" : tag;
        if (BBLog.getInstance().loggingEnabled) {
            if (BasicUtil.empty(tr)) {
                Log.e(tag2, text);
            } else {
                Log.e(tag2, text, tr);
            }
        }
    }

    public static void i (String text) {
        BBLog.i(text, (String) null, (Throwable) null);
    }

    public static void i (String text, Throwable tr) {
        BBLog.i(text, (String) null, tr);
    }

    public static void i (String text, String tag, Throwable tr) {
        String tag2 = BasicUtil.empty(tag) ? "BBINFO" : tag;
        if (BBLog.getInstance().loggingEnabled) {
            if (BasicUtil.empty(tr)) {
                Log.i(tag2, text);
            } else {
                Log.i(tag2, text, tr);
            }
        }
    }

    public static void v (String text) {
        BBLog.v(text, (String) null, (Throwable) null);
    }

    public static void v (String text, Throwable tr) {
        BBLog.v(text, (String) null, tr);
    }

    public static void v (String text, String tag, Throwable tr) {
        String tag2 = BasicUtil.empty(tag) ? "BBVERBOSE" : tag;
        if (BBLog.getInstance().loggingEnabled) {
            if (BasicUtil.empty(tr)) {
                Log.v(tag2, text);
            } else {
                Log.v(tag2, text, tr);
            }
        }
    }

    public static void w (String text) {
        BBLog.w(text, (String) null, (Throwable) null);
    }

    public static void w (String text, Throwable tr) {
        BBLog.w(text, (String) null, tr);
    }

    public static void w (String text, String tag, Throwable tr) {
        String tag2 = BasicUtil.empty(tag) ? "BBWARN" : tag;
        if (BBLog.getInstance().loggingEnabled) {
            if (BasicUtil.empty(tr)) {
                Log.w(tag2, text);
            } else {
                Log.w(tag2, text, tr);
            }
        }
    }

    public static void wtf (String text) {
        BBLog.wtf(text, (String) null, (Throwable) null);
    }

    public static void wtf (String text, Throwable tr) {
        BBLog.wtf(text, (String) null, tr);
    }

    /**
     * Frames the text with three blank lines and a rule line on both sides and logs it at debug
     * priority. The default tag is BBWTF.
     */
    public static void wtf (String text, String tag, Throwable tr) {
        String tag2 = BasicUtil.empty(tag) ? "BBWTF" : tag;
        String seperator = "\n\n\n===============================================================\n\n\n";
        if (BBLog.getInstance().loggingEnabled) {
            if (BasicUtil.empty(tr)) {
                Log.d(tag2, seperator + text + seperator);
            } else {
                Log.d(tag2, seperator + text + seperator, tr);
            }
        }
    }

    public static void derp (String text) {
        BBLog.derp(text, (String) null);
    }

    /**
     * Has no throwable overload. It uses the same framing as wtf but logs through Log.wtf, with
     * BBDERP as the default tag.
     */
    public static void derp (String text, String tag) {
        String tag2 = BasicUtil.empty(tag) ? "BBDERP" : tag;
        String seperator = "\n\n\n===============================================================\n\n\n";
        if (BBLog.getInstance().loggingEnabled) {
            Log.wtf(tag2, seperator + text + seperator);
        }
    }

}
