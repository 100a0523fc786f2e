package unnamed;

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
		ArenaChallengeScreen.reloadSentList(this.screen);
		screen.items.removeElement(screen.receivedList);
		screen.items.removeElement(screen.sentList);
		screen.buildSentList();
		screen.addItem(screen.sentList);
		screen.sentList.active = true;
		if (screen.receivedList != null) {
			screen.receivedList.active = false;
		}
		screen.sentList.reset();
		GameCenter.resumeRendering();
	}
}
