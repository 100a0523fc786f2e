package unnamed;

/**
 * A challenge: type 0 is one against one, type 5 an arena. resultCode and resultMessage carry the
 * server's answer when a challenge is sponsored.
 */
public class ChallengeInfo {
    public String challengeId;
    public String name;
    public String challengerUid;
    public String levelId;
    public String resultCode;
    public String resultMessage;
    public int type;
}
