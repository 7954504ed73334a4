package utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrarex.pingtool.PingService;

public class AppUtils {
    private static final String TAG = "PingTool";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * PingService stops itself when started without an action, so the intent carries one that
     * its command switch passes through.
     */
    public static void startPingService(Context context) {
        Intent intent = new Intent(context, PingService.class);
        intent.setAction("START_SERVICE");
        context.startService(intent);
    }
}
