package utils;

public class StringUtils {

    /**
     * The address in ping's header, "PING name (1.2.3.4) 56(84) bytes of data.", or "" when the
     * line has none.
     */
    public static String extractAddress(String header) {
        int start = header.indexOf('(');
        int end = header.indexOf(')', start + 1);
        if (start < 0 || end < 0) {
            return "";
        }
        return header.substring(start + 1, end);
    }
}
