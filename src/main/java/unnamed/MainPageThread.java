/*
 * On a background thread, logs in if no user is set, then loads the modules and builds the main
 * page on the manager. If login still leaves no user, rendering is resumed instead.
 */
package unnamed;

final class MainPageThread extends Thread
{
	private GameCenter manager;

	MainPageThread(GameCenter manager) {
		this.manager = manager;
	}

	public final void run() {
		if (GameCenter.currentUser == null)
			GameCenter.login();
		if (GameCenter.currentUser != null) {
			GameCenter.loadModules();
			System.out.println("before new CM_Base_Main_Page");
			manager.mainPage = new MainPage();
			System.out.println("after new CM_Base_Main_Page");
		} else
			GameCenter.resumeRendering();
	}
}
