/*
 * Background job for ChallengeHubScreen: it refetches applications, replaces both lists in items
 * with a rebuilt applicationList, focuses and resets it, then calls GameCenter.resumeRendering.
 */
package unnamed;

final class ChallengeRefreshThread extends Thread {

	private ChallengeHubScreen screen;

	ChallengeRefreshThread(ChallengeHubScreen screen) {
		this.screen = screen;
	}

	public void run() {
		ChallengeHubScreen.reloadApplications(this.screen);
		screen.items.removeElement(screen.friendList);
		screen.items.removeElement(screen.applicationList);
		screen.buildApplicationList();
		screen.addItem(screen.applicationList);
		screen.applicationList.active = true;
		if (screen.friendList != null) {
			screen.friendList.active = false;
		}
		screen.applicationList.reset();
		GameCenter.resumeRendering();
	}
}
