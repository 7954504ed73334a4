package events;

/**
 * One piece of ping output that PingService posts on EventBus for MainActivity's console.
 */
public class PingData {
    private final String message;
    private final boolean newLine;

    public PingData(String message, boolean newLine) {
        this.message = message;
        this.newLine = newLine;
    }

    public String getMessage() {
        return message;
    }

    public boolean isNewLine() {
        return newLine;
    }
}
