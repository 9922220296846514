// Replacement for the Lumberjack logging library (not served here): the L2 logging calls the app
// makes, handed on to the real Timber, whose planted trees write them.
package com.michaelflisar.lumberjack;

import timber.log.Timber;

public class L2 {
    public static void d(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void e(String tag, String message) {
        Timber.tag(tag).e(message);
    }
}
