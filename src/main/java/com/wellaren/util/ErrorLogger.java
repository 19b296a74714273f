/*
 * Logs an exception with its stack trace under the tag Forum, and String.valueOf turns a null
 * message into the text null.
 */
package com.wellaren.util;

import android.util.Log;

public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(final Exception ex) {
        Log.e("Forum", String.valueOf(ex.getMessage()), ex);
    }
}
