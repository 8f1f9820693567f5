// Stand-in for the maker's logger (com.pelveren.android.base.logger.Logger), not served by any registry;
// hands on to android.util.Log, formatting the message with String.format when there are arguments.
package com.pelveren.android.base.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static Printer t(String tag) {
        return new Printer(tag);
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    public static class Printer {
        private final String tag;

        Printer(String tag) {
            this.tag = tag;
        }

        public void d(String message, Object... args) {
            Log.d(tag, format(message, args));
        }

        public void e(String message, Object... args) {
            Log.e(tag, format(message, args));
        }

        public void e(Throwable throwable, String message, Object... args) {
            Log.e(tag, format(message, args), throwable);
        }
    }
}
