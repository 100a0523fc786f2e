package unnamed;

/**
 * An achievement of this game and whether the player has unlocked it.
 */
public class AchievementInfo {
    public String title;
    public String description;
    public String unlockDate;
    public int feint;
    public boolean unlocked;
}
