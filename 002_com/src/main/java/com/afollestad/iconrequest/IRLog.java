/*
 * Writes debug log lines, using a default tag when the tag is null and applying String.format
 * unless the argument array is null.
 */
package com.afollestad.iconrequest;

import android.util.Log;

class IRLog {

    private IRLog() {
    }

    public static void log(String tag, String message, Object... args) {
        if (tag == null) {
            tag = "IconRequest";
        }
        Log.d(tag, args != null ? String.format(message, args) : message);
    }
}
