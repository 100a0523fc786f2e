package unnamed;

/**
 * Page of state 53, the account login result that ServerLoginThread moves to. No line opens the
 * login form, and the server has no account-login endpoint, so login does nothing.
 */
public final class PageType53 extends BaseScreen {
   /**
    * Empty body: user and password are not used.
    */
   static void login(String user, String password) {
   }
}
