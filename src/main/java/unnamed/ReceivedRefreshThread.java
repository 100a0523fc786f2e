/*
 * Started by refreshReceivedAsync once rendering is paused: it refetches received challenges,
 * swaps a rebuilt receivedList into items, focuses and resets it, then resumes rendering.
 */
package unnamed;

final class ReceivedRefreshThread extends Thread {

	private ArenaChallengeScreen screen;

	ReceivedRefreshThread(ArenaChallengeScreen screen) {
		this.screen = screen;
	}

	public void run() {
		ArenaChallengeScreen.reloadReceivedList(this.screen);
		screen.items.removeElement(screen.receivedList);
		screen.items.removeElement(screen.resultList);
		screen.buildReceivedList();
		screen.addItem(screen.receivedList);
		screen.receivedList.active = true;
		if (screen.resultList != null) {
			screen.resultList.active = false;
		}
		screen.receivedList.reset();
		GameCenter.resumeRendering();
	}
}
