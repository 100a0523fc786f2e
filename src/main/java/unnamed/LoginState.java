package unnamed;

/**
 * Whether the login has a user from the server.
 */
public class LoginState {
    public static boolean isDone() {
        return GameCenter.currentUser != null;
    }
}
