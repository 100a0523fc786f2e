/*
 * On its own thread, logs in when needed and builds the second page, or resumes rendering if login
 * fails.
 */
package unnamed;

final class SecondPageThread extends Thread
{
	private GameCenter manager;

	SecondPageThread(GameCenter manager) {
		this.manager = manager;
	}

	public final void run() {
		if (GameCenter.currentUser == null) {
			GameCenter.login();
		}
		if (GameCenter.currentUser != null) {
			manager.secondPage = new SecondPage();
		} else
			GameCenter.resumeRendering();
	}
}
