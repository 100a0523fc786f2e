package unnamed;

final class ChallengeRefreshThread extends Thread {

	private ChallengeHubScreen screen;

	ChallengeRefreshThread(ChallengeHubScreen screen) {
		this.screen = screen;
	}

	/**
	 * Fetches off the UI thread, swaps the rebuilt list into items, gives it focus, then resumes
	 * the rendering paused before start.
	 */
	public void run() {
		ChallengeHubScreen.reloadSentList(this.screen);
		screen.items.removeElement(screen.receivedList);
		screen.items.removeElement(screen.sentList);
		screen.buildLists();
		screen.addItem(screen.sentList);
		screen.sentList.active = true;
		if (screen.receivedList != null) {
			screen.receivedList.active = false;
		}
		screen.sentList.reset();
		GameCenter.resumeRendering();
	}
}
