/*
 * The library's log output: one tag, written to android.util.Log.
 */
package ee.talteza.capacitor_updater;

import android.util.Log;

/** Writes log lines under the tag given at creation. */
public final class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    void info(String message) {
        Log.i(tag, message);
    }
}
