/*
 * Command that moves its ChallengeHubScreen to pendingState when the action is 1; other actions do
 * nothing.
 */
package unnamed;

final class ConfirmCommand extends CommandBase {
	private ChallengeHubScreen screen;

	ConfirmCommand(ChallengeHubScreen screen) {
		this.screen = screen;
	}

	public void onActivate() {
		if (this.action == 1) {
			ChallengeHubScreen.setState(this.screen, ChallengeHubScreen.pendingState);
		}
	}
}
