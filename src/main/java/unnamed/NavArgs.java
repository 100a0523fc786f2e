package unnamed;

/**
 * Where the edit page (state 17) was opened for and from which state.
 */
public class NavArgs {
    public static int target;
    /**
     * The state to return to. Both fields are static, so only one edit page is tracked.
     */
    public static int source;
}
