package unnamed;

final class ServerLoginThread extends Thread {
   private LoginForm context;

   ServerLoginThread(LoginForm context) {
      this.context = context;
   }

   public final void run() {
	   String user;
	      // Empty or missing fields are sent as empty strings, and surrounding spaces are trimmed.
	      if((user = this.context.userField.text) != null) {
	         user = user.trim();
	      } else {
	         user = "";
	      }

	      String password;
	      if((password = this.context.passwordField.text) != null) {
	         password = password.trim();
	      } else {
	         password = "";
	      }

	      PageType53.login(user, password);
	      // The screen moves to state 53 whatever login does, and then rendering resumes.
	      GameCenter.instance.nextState = 53;
	      
	      GameCenter.resumeRendering();
   }
}
