package unnamed;

/**
 * Account login form read by ServerLoginThread. No line opens it.
 */
final class LoginForm {
   TextLabel userField = new TextLabel();
   TextLabel passwordField = new TextLabel();
}
