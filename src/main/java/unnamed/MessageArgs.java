package unnamed;

/**
 * The message the detail page (state 16) shows; mode 0 is a personal message, 1 a system message.
 */
public class MessageArgs {
    public static MessageInfo message;
    /**
     * 0 is personal, 1 is system. Both fields are static, so only one message is held at a time.
     */
    public static int mode;
}
