/*
 * Writes error messages to Android's log under one fixed tag.
 */
package unnamed;

public final class Log {
    public static final String TAG = "Fiskalna";

    private Log() {}

    public static void error(String message) { android.util.Log.e(TAG, message); }
}
