package unnamed;

final class SecondPageThread extends Thread
{
	private GameCenter manager2;

	SecondPageThread(GameCenter manager2) {
		this.manager2 = manager2;
	}

	/**
	 * Same login-then-build order as the main page thread, but without loading modules.
	 */
	public final void run() {
		if (GameCenter.currentUser == null) {
			GameCenter.login();
		}
		if (GameCenter.currentUser != null) {
			manager2.secondaryPage = new SecondPage();
		} else
			GameCenter.resumeRendering();
	}
}
