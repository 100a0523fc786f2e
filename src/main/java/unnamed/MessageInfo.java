package unnamed;

/**
 * A personal or system message; status 1 marks a new one.
 */
public class MessageInfo {
    public String id;
    public String fromId;
    public String sender;
    public String content;
    public String time;
    /**
     * The value 1 marks a new message.
     */
    public int status;
}
