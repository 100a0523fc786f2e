package unnamed;

/**
 * A game in the recommended list or in a player's game list.
 */
public class GameInfo {
    public String productName;
    public String imageUrl;
    public String userCount;
    public String detailsUrl;
}
