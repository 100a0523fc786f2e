package unnamed;

/**
 * Rebuilds a challenge screen's result list on its own thread; see run for what the caller must do
 * first.
 */
final class SentRefreshThread extends Thread {

	private ArenaChallengeScreen screen;

	SentRefreshThread(ArenaChallengeScreen screen) {
		this.screen = screen;
	}

	/**
	 * Swaps the refetched result list in with focus and resumes rendering; the caller must have
	 * paused it.
	 */
	public void run() {
		ArenaChallengeScreen.reloadResults(this.screen);
		// Both lists are removed before the rebuild so neither one is added twice.
		screen.items.removeElement(screen.receivedList);
		screen.items.removeElement(screen.resultList);
		screen.buildResultList();
		screen.addItem(screen.resultList);
		screen.resultList.active = true;
		if (screen.receivedList != null) {
			screen.receivedList.active = false;
		}
		screen.resultList.reset();
		GameCenter.resumeRendering();
	}
}
