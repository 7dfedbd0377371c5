/*
 * Each of the four static methods hands its message unchanged to the android.util.Log call of the
 * matching level (debug, info, warning, error), with TAG as the tag.
 */
package dolphin.tools.util;

import android.util.Log;

/**
 * 日志工具，所有日志使用同一个tag输出到android.util.Log
 */
public class LogUtil {
    public static final String TAG = "dolphin.tools";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
