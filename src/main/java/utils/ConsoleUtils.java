package utils;

import android.content.Context;

public class ConsoleUtils {

    /**
     * Text size in sp: larger on tablets (600dp wide or more).
     */
    public static float getConsoleTextSize(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 16 : 13;
    }

    /**
     * Drops the oldest lines of the text, up to and including its n-th newline.
     */
    public static StringBuilder trimLines(StringBuilder text, int n) {
        int end = -1;
        for (int i = 0; i < n; i++) {
            int next = text.indexOf("\n", end + 1);
            if (next < 0) {
                return text.delete(0, text.length());
            }
            end = next;
        }
        return text.delete(0, end + 1);
    }
}
