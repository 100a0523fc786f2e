package unnamed;

/**
 * A leaderboard or a game level (a level is named by its leaderboard).
 */
public class LeaderboardInfo {
    public String leaderboardId;
    public String parentId;
    public String title;
    public String type;
}
