/*
 * Builds one screen on its own thread, picked by a page type code. Creating the object is enough:
 * the constructor pauses rendering and starts the thread. run() installs the new screen. If
 * building it throws, run() shows a retry tip instead, and rendering resumes either way. An
 * unlisted code, such as 4, installs nothing but still resumes rendering.
 */
package unnamed;

final class PageLoadThread extends Thread
{
	private GameCenter manager;
	private byte pageType;

	public PageLoadThread(GameCenter manager, byte pageType) {
		this.manager = manager;
		this.pageType = pageType;
		GameCenter.pauseRendering();
		start();
	}

	public final void run() {
		try {
			switch (pageType) {
				case 0:
					GameCenter.setScreen(new MainPage());
					break;
				case 1:
					GameCenter.setScreen(new GameListScreen());
					break;
				case 2:
					GameCenter.setScreen(new PageType2());
					break;
				case 3:
					GameCenter.setScreen(new ArenaChallengeScreen());
					break;
				case 5:
					GameCenter.setScreen(new ChallengeHubScreen());
					break;
                case 6:
					GameCenter.setScreen(new MessageScreen());
					break;
                case 7:
					GameCenter.setScreen(new SecondPage());
					break;
				case 8:
					GameCenter.setScreen(new PageType8());
					break;
				case 11:
					GameCenter.setScreen(new PageType11());
					break;
				case 12:
					GameCenter.setScreen(new LeaderboardScreen());
					break;
				case 32:
					GameCenter.setScreen(new PageType32());
					break;
				case 53:
					GameCenter.setScreen(new PageType53());
					break;
				case 111:
					GameCenter.setScreen(new PageType111());
					break;
				case 112:
					GameCenter.setScreen(new ScoreScreen());
					break;
			}
		} catch (Exception e) {
			GameCenter.showTip("页面加载失败,请重试");
			e.printStackTrace();
		}
		// Outside the try, so rendering resumes after a loaded page, a caught failure or an
		// unmatched code.
		GameCenter.resumeRendering();
	}
}
