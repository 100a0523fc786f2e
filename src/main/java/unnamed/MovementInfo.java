package unnamed;

/**
 * One line of the activity feed.
 */
public class MovementInfo {
    /**
     * The text of the line as shown; an entry keeps nothing else.
     */
    public String message;
}
