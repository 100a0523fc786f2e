package unnamed;

/**
 * A player as the server describes it (login, score lists, friends, challenge standings).
 */
public class UserInfo {
    /**
     * Fields not set stay null, and rank and score stay 0.
     */
    public String uid;
    public String ub;
    public String name;
    public String feint;
    public String profilePictureUrl;
    public String province;
    public String city;
    public String mood;
    public String completeDate;
    public String achievementNum;
    public int rank;
    public int score;
}
