package utils;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {

    /**
     * True on the SDK's emulator images, whose build values name their generic hardware.
     */
    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MODEL.contains("Emulator")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }
}
