/*
 * Reads the login form's user and password text on its own thread, trims each (a null field
 * becomes an empty string), calls PageType53.login, then sets GameCenter's next state and resumes
 * rendering.
 */
package unnamed;

final class ServerLoginThread extends Thread {
   private LoginForm form;

   ServerLoginThread(LoginForm form) {
      this.form = form;
   }

   public final void run() {
	   String user;
	      if((user = this.form.userField.text) != null) {
	         user = user.trim();
	      } else {
	         user = "";
	      }

	      String password;
	      if((password = this.form.passwordField.text) != null) {
	         password = password.trim();
	      } else {
	         password = "";
	      }

	      PageType53.login(user, password);
	      GameCenter.instance.nextState = 53;
	      
	      GameCenter.resumeRendering();
   }
}
