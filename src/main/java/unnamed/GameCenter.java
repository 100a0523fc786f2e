/*
 * Runs a game-center overlay inside a MIDlet and talks to its server. start2 or startWithoutScene
 * resets the shared canvas statics, builds a GameCanvas and a GameCenter, starts the canvas thread
 * and puts the canvas on screen; stop puts the earlier Displayable back. Each server call goes
 * through requestWithRetry and httpGet, which send a signed GET through proxyHost and return the
 * raw XML bytes. The parse methods turn those bytes into info objects or Vectors and also set the
 * shared paging fields totalPages and currentPage. update and paint drive two screen layers: the
 * current page, and a tip panel that showTip puts on top. applicationId, the two keys and
 * currentUser are shared by every request, so requests made before setAppCredentials use id 0 and
 * empty keys, and requests made before login carry no UB or UID headers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏中心 为子网游提供了接口
 */
public final class GameCenter extends GameCanvasBase implements ActionListener {

    /**
     * Sent unchanged as the X-OF-Key header on every httpGet request; only setAppCredentials
     * changes it.
     */
    private static String appKey = "";
    /**
     * Secret part of the request signature: buildSignature puts it between the path and the sorted
     * parameters before hashing.
     */
    private static String encodeKey = "";

    /**
     * Filled by login and null when the last login attempt failed; httpGet reads its ub and uid
     * fields to add the UB and UID headers to every request.
     */
    public static UserInfo currentUser;
    /**
     * Inserted into most request paths, for example "/op/games/" + applicationId + "/auto_reg";
     * stays 0 until setAppCredentials runs.
     */
    private static int applicationId = 0;

    /**
     * Sent as the x-up-calling-line-id header only when it is neither null nor empty.
     */
    public static String callingLineId = "";
    // host:port of the proxy every request goes through; the app property GameCenter-Proxy sets it
    public static String proxyHost = "10.0.0.172:80";
    /**
     * Canvas built by each start method; it runs on its own thread and this GameCenter is attached
     * to it.
     */
    static GameCanvas gameCanvas;
    public static MIDlet midlet;
    /**
     * Displayable that was showing when a start method ran; stop shows it again when the overlay
     * closes.
     */
    private static Displayable previousDisplayable;

    //游戏回调接口
    public static GameCallback gameCallback;
    /**
     * While false, showTip does nothing. Start methods set it to true and stop sets it to false.
     */
    public static boolean running = false;

    /**
     * "-1" means no challenge is chosen; isChallengeSelected tests for this value, and
     * uploadChallengeResult sends the value as challenger_id.
     */
    public static String selectedChallengeId = "-1";
    /**
     * Sent as leaderboard_id by uploadChallengeResult; uploadScore and getLeaderboardScores take
     * their own parameter of the same name, which hides this field.
     */
    public static String leaderboardId = "";
    /**
     * One flag per module, eight in all. The constructor and loadModules set every flag to true,
     * and parseModules then switches flags off from the server's answer.
     */
    public static boolean[] modulesEnabled;
    public static boolean busy = false;
    /**
     * Set by loadLeaderboardTypes: true when the server returned a list of leaderboards, false
     * when it returned one leaderboard's records directly.
     */
    public static boolean leaderboardMode = true;
    /**
     * true after start2 and false after startWithoutScene.
     */
    public static boolean embeddedMode = true;
    public static boolean started = false;

    /**
     * update polls this field in state 99 and moves to state 0 once it is non-null; switchScreen
     * case 0 shows it again.
     */
    MainPage mainPage;
    /**
     * update polls this field in state 100 and moves to state 7 once it is non-null.
     */
    SecondPage secondPage;
    /**
     * Most recent GameCenter; the constructor sets it. stop, loadLeaderboardTypes and getTextInput
     * use it, so a start method must have run before they are called.
     */
    public static GameCenter instance;
    /**
     * Two layers: index 0 holds the current page and index 1 holds the tip panel from showTip.
     * paint draws them in index order, and update sends input only to the highest visible one.
     */
    public static Screen[] screens;

    /**
     * Position of the loading square, 0 to 4; paint moves it on one place every second paint and
     * wraps it back to 0.
     */
    private int loadingStep;
    /**
     * Counts paints while the loading square is shown, so the square moves only on even counts.
     */
    private int loadingTick;
    /**
     * While true, paint draws the loading square over the screens and update skips screen updates
     * and pointer handling.
     */
    private static boolean renderingPaused;

    /**
     * Paging values from the last list response. parseResponseList and parseMessages reset both to
     * 1 and then copy the pagecount and currentPage attributes when a list element has at least
     * two attributes.
     */
    public static int totalPages = 1;
    public static int currentPage = 1;
    /**
     * Path, data and time of the last request that went out. httpGet uses them to drop a repeat of
     * the same request made within minRequestInterval milliseconds.
     */
    private static String lastUrl = "";
    private static String lastData = "";
    private static long lastRequestTime = 0L;
    private static long minRequestInterval = 1000L;

    /**
     * Created on first use by getTextInput and then reused for every text entry.
     */
    private static InputScreen textInput;
    private static Image spriteSheet;
    public static final Image frameLarge;
    public static final Image arrowIcon;
    public static final Image banner;
    public static final Image avatarFrame;
    public static Image checkIcon = null;
    public static Image cancelIcon = null;
    public static Image closeIcon = null;
    public static Image menuIcon = null;

    static {
        // The sheet is loaded once, when the class is initialised, before any start method can
        // run; every icon below is cut from this one image with crop.
        spriteSheet = ListLayouter.loadResource("/res/p.png");
        frameLarge = ListLayouter.crop(spriteSheet, 1, 1, 32, 32);
        avatarFrame = ListLayouter.crop(spriteSheet, 70, 1, 32, 32);
        arrowIcon = ListLayouter.crop(spriteSheet, 81, 37, 11, 8);
        banner = ListLayouter.crop(spriteSheet, 1, 55, 100, 50);
        checkIcon = ListLayouter.crop(spriteSheet, 103, 17, 15, 15);
        cancelIcon = ListLayouter.crop(spriteSheet, 103, 1, 15, 15);
        closeIcon = ListLayouter.crop(spriteSheet, 34, 1, 35, 35);
        menuIcon = ListLayouter.crop(spriteSheet, 1, 37, 80, 17);
    }

    public static void start2(MIDlet aMidlet, GameCallback callback) {
        embeddedMode = true;

        gameCallback = callback;
        // Runs before running is set, so canvas statics left by an earlier session (stop flag,
        // pending message, timers) do not leak into this one.
        resetState();
        running = true;
        midlet = aMidlet;
        // Must run before any request, because httpGet builds each URL from proxyHost.
        readProxy(aMidlet);
        started = true;

        // Clears lists cached by screens in an earlier session so they are fetched again;
        // System.gc then tries to free the dropped data on small heaps.
        LeaderboardScreen.records = null;
        PageType2.achievementRanking = null;
        PageType2.achievements = null;
        PageType2.lastTab = null;
        MessageScreen.systemMsgList = null;
        MessageScreen.systemMsgHistory = null;
        System.gc();
        GameCenter.selectedChallengeId = "-1";
        gameCanvas = new GameCanvas();
        instance = new GameCenter();
        // The canvas thread starts before attach, so the first frames may run before this instance
        // is hooked in.
        new Thread(gameCanvas).start();
        GameCanvas.attach(instance);
        // The current Displayable is saved before the canvas replaces it, which is what lets stop
        // restore it.
        previousDisplayable = Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(gameCanvas);
    }

    /**
     * Starts the overlay with no game callback, and keeps the lists cached by screens. Setting
     * nextState to 100 replaces the constructor's 99, so update loads the second page and moves to
     * state 7 instead of showing the main page.
     */
    public static void startWithoutScene(MIDlet aMidlet) {
        embeddedMode = false;
        resetState();
        running = true;
        midlet = aMidlet;
        readProxy(aMidlet);
        started = true;
        gameCanvas = new GameCanvas();
        instance = new GameCenter();
        instance.nextState = 100;
        new Thread(gameCanvas).start();
        GameCanvas.attach(instance);
        previousDisplayable = Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(gameCanvas);
    }

    /**
     * Reads the GameCenter-Proxy application property. If the property is absent, proxyHost keeps
     * its current value, which may be one read in an earlier session.
     */
    public static void readProxy(MIDlet aMidlet) {
        String proxy = aMidlet.getAppProperty("GameCenter-Proxy");
        if (proxy != null) {
            proxyHost = proxy;
        }
    }

    /**
     * Ends the overlay: nextState -1 stops the state machine, the saved Displayable goes back on
     * screen, and stopRequested is raised last for the canvas thread. instance must already be
     * set, so a start method has to run first.
     */
    public static void stop() {
        running = false;
        instance.nextState = -1;
        Display.getDisplay(midlet).setCurrent(previousDisplayable);
        GameCanvas.stopRequested = true;
    }

    /**
     * Clears the shared canvas counters and flags. tickCount and frameDelay are inherited statics,
     * and frameDelay goes back to 10.
     */
    private static void resetState() {
        gameCanvas = null;
        previousDisplayable = null;
        tickCount = 0;
        frameDelay = 10;
        GameCanvas.active = false;
        GameCanvas.stopRequested = false;
        GameCanvas.pendingMessage = null;
        GameCanvas.startTime = 0L;
        GameCanvas.pauseTime = 0L;
        GameCanvas.frameCount = 0;
    }

    /**
     * Each construction replaces the shared screens array and the module flags. nextState 99 makes
     * the first update load the main page unless a caller overwrites it, as startWithoutScene
     * does.
     */
    public GameCenter() {
        instance = this;
        screens = new Screen[2];
        modulesEnabled = new boolean[8];
        for (int i = 0; i < modulesEnabled.length; i++) {
            modulesEnabled[i] = true;
        }
        nextState = 99;
    }

    public static void pauseRendering() {
        renderingPaused = true;
    }

    public static void resumeRendering() {
        renderingPaused = false;
    }

    /**
     * Stores the id and the two keys used by every later request. Requests made before this call
     * use id 0 and empty keys. The id is also printed to the console.
     */
    public static void setAppCredentials(int appId, String key, String encKey) {
        applicationId = appId;
        appKey = key;
        encodeKey = encKey;
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        System.out.println("ApplicationId:" + appId);
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * Stores the device key codes that GameCanvas treats as the left and right soft keys, and
     * prints them.
     */
    public static void setSoftKeys(int leftKey, int rightKey) {
        GameCanvas.leftSoftKeyCode = leftKey;
        GameCanvas.rightSoftKeyCode = rightKey;
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        System.out.println("leftSoftKeyCode:" + leftKey);
        System.out.println("rightSoftKeyCode:" + rightKey);
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * Tries fetchLoginInfo up to three times, waiting one second before the second and third
     * tries, and stops early once LoginState.isDone() reports true. currentUser keeps the result
     * of the last try, which is null if every try failed. httpGet also calls this method when a
     * response has status 1003, so a new login can run on the thread of any request.
     */
    public static void login() {
        int retryCount = 0;
        while (retryCount < 3) {
            if (retryCount != 0) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
            }
            retryCount++;
            currentUser = fetchLoginInfo();
            if (LoginState.isDone()) {
                break;
            }
        }
        System.out.println(currentUser);
    }

    /**
     * Calls the auto_reg path with no parameters. If both attempts in requestWithRetry fail, the
     * null result makes the String constructor throw, so every failure ends in the catch block and
     * returns null.
     */
    private static UserInfo fetchLoginInfo() {
        boolean requestSent = false;
        try {
            String subUrl = "/op/games/" + applicationId + "/auto_reg";
            byte[] responseBytes = requestWithRetry(subUrl, null);
            requestSent = true;
            String response = new String(responseBytes, "UTF-8");
            System.out.println(response);
            ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
            XmlReader parser = openReader(bais);
            // Reads user fields before the status is checked. parseUser reads the whole response
            // until the end of the document, picking up uid, ub, name and the other known tags
            // wherever they appear.
            UserInfo user = parseUser(parser);
            bais.close();
            if (extractStatus(response).equals("0")) {
                return user;
            }
            // A non-zero status returns no user and shows the server's message text as a tip.
            showTip(extractMessage(response));
            return null;
        } catch (Exception e) {
            if (!requestSent) {
                System.out.println("net bad....!!!!!!!!!!");
                showTip("\u8fde\u63a5\u5931\u8d25,\u8bf7\u4fee\u6539\u7f51\u7edc\u8bbe\u7f6e,\u91c7\u7528CMWAP\u8fde\u63a5");
            } else {
                System.out.println("net ok....!!!!!!!!!!");
                showTip("\u7cfb\u7edf\u7ef4\u62a4\u4e2d,\u8bf7\u7a0d\u540e\u767b\u9646");
            }
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the new name unescaped as name=...; encodeParams and signParams split on '&' and '=',
     * so a name containing either would break into extra pairs. Returns true only when the status
     * is "0". A response with no <message> tag makes showServerMessage throw, and the catch
     * returns false.
     */
    private static boolean updateNickName(String newName) {
        try {
            String subUrl = "/op/games/" + applicationId + "/up_nick_name";
            String requestData = "name=" + newName;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("upNickName " + response);
            showServerMessage(response);
            return extractStatus(response).equals("0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same request and response pattern as the friend calls below, but the result is not returned:
     * the server message is shown as a tip and failures are only printed.
     */
    public static void sendMessage(String recipientId, String content) {
        try {
            System.out.println("sending message to.......");
            String subUrl = "/op/message/send_message";
            String requestData = "friendId=" + recipientId + "&message=" + content;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("sendMsgTo " + response);
            showServerMessage(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends friendId to the friend_delete path, shows the server message as a tip and returns true
     * only for status "0". Any exception, including a null response, returns false.
     */
    public static boolean deleteFriend(String friendId) {
        try {
            String subUrl = "/op/friend_requests/friend_delete";
            String requestData = "friendId=" + friendId;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("deleteUserFriend " + response);
            showServerMessage(response);
            return extractStatus(response).equals("0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as deleteFriend, sent to the friend_add path.
     */
    public static boolean addFriend(String friendId) {
        try {
            String subUrl = "/op/friend_requests/friend_add";
            String requestData = "friendId=" + friendId;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("addFriend" + response);
            showServerMessage(response);
            return extractStatus(response).equals("0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as deleteFriend, sent to the friend_accept path.
     */
    public static boolean acceptFriend(String friendId) {
        try {
            String subUrl = "/op/friend_requests/friend_accept";
            String requestData = "friendId=" + friendId;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("addFriend" + response);
            showServerMessage(response);
            return extractStatus(response).equals("0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as deleteFriend, sent to the friend_ignore path.
     */
    public static boolean ignoreFriend(String friendId) {
        try {
            String subUrl = "/op/friend_requests/friend_ignore";
            String requestData = "friendId=" + friendId;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("ignoreFriend" + response);
            showServerMessage(response);
            return extractStatus(response).equals("0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns a two-element array {code, text}. On status "0" it is "0" with the server message.
     * On any other status, and on any Exception, it is "999" with a fixed failure text, so callers
     * get a result instead of an exception.
     */
    public static String[] uploadScore(int score, String leaderboardId) {
        try {
            String subUrl = "/op/games/" + applicationId + "/leaderboards/";
            String requestData = "leaderboard_id=" + leaderboardId + "&score=" + score;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("uploadScore " + response);
            String[] result;
            if (extractStatus(response).equals("0")) {
                result = new String[]{"0", extractMessage(response)};
            } else {
                result = new String[]{"999", "\u4E0A\u4F20\u6210\u7EE9\u5931\u8D25\uFF0C\u8BF7\u7A0D\u540E\u518D\u8BD5"};
            }
            System.out.println("+++++++++=+++++" + result[0] + result[1]);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"999", "\u4E0A\u4F20\u6210\u7EE9\u5931\u8D25\uFF0C\u8BF7\u7A0D\u540E\u518D\u8BD5"};
        }
    }

    public static boolean updateUserSetting(String configId, String configValue) {
        try {
            String subUrl = "/op/user/update_userCfg";
            String requestData = "config_id=" + configId + "&config_value=" + configValue;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("updateUserSetting" + response);
            showServerMessage(response);
            return extractStatus(response).equals("0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True for any id other than the "-1" that means none is chosen.
     */
    public static boolean isChallengeSelected() {
        if (selectedChallengeId.equals("-1")) {
            return false;
        }
        return true;
    }

    public static void clearChallengeSelection() {
        selectedChallengeId = "-1";
    }

    /**
     * Creates a one-person challenge against opponentId; people_num, honor_use and challenger_type
     * are sent as fixed values. There are three outcomes: a parsed ChallengeInfo with resultCode
     * "0" plus a success tip, a bare ChallengeInfo carrying the server's status and message, or
     * null when an exception occurs.
     */
    public static ChallengeInfo sponsorChallenge(int experimentNum, String timeLong, String opponentId, String leaderboardId) {
        try {
            String subUrl = "/op/games/" + applicationId + "/challenger/user_sponsor_challenge";
            String requestData = "experiment_num=" + experimentNum
                    + "&time_long=" + timeLong
                    + "&people_num=1"
                    + "&honor_use=0"
                    + "&challenger_type=0"
                    + "&by_challenger_uid=" + opponentId
                    + "&g_leaderboard_id=" + leaderboardId;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("sponsor_challenger " + response);
            String status = extractStatus(response);
            if ("0".equals(status)) {
                // The success response is parsed a second time from a new stream, because the text
                // was consumed only to read the status.
                ChallengeInfo info = parseChallenger(openReader(new ByteArrayInputStream(responseBytes)));
                info.resultCode = "0";
                showTip("\u521B\u5EFA\u6311\u6218\u6210\u529F");
                return info;
            }
            ChallengeInfo errorInfo = new ChallengeInfo();
            errorInfo.resultCode = status;
            errorInfo.resultMessage = extractMessage(response);
            return errorInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the shared selectedChallengeId and leaderboardId with the score, so a caller must set
     * both first. Returns {code, text} in the same form as uploadScore.
     */
    public static String[] uploadChallengeResult(int score) {
        try {
            String subUrl = "/op/games/" + applicationId + "/challenger/upload_challenge_score";
            String requestData = "challenger_id=" + selectedChallengeId
                    + "&leaderboard_id=" + leaderboardId
                    + "&challenge_score=" + score;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("uploadChallengerResult " + response);
            String[] result;
            if (extractStatus(response).equals("0")) {
                String resultString = "";
                String[] tags = {"<message>", "<challengeScore>", "<challengeRank>"};
                String[] endTags = {"</message>", "</challengeScore>", "</challengeRank>"};
                // When "user" occurs anywhere in the response, the text is made from up to three
                // tagged values, each with its label. For example,
                // <message>ok</message><challengeScore>120</challengeScore> with no rank gives
                // "ok", then the score label, then "120".
                if (response.indexOf("user") != -1) {
                    if (response.indexOf(tags[0]) != -1) {
                        resultString = resultString
                                + response.substring(response.indexOf(tags[0]) + tags[0].length(), response.indexOf(endTags[0]));
                    }
                    if (response.indexOf(tags[1]) != -1) {
                        resultString = resultString + " \u60A8\u7684\u64C2\u53F0\u5206\u6570\u4E3A:";
                        resultString = resultString
                                + response.substring(response.indexOf(tags[1]) + tags[1].length(), response.indexOf(endTags[1]));
                    }
                    if (response.indexOf(tags[2]) != -1) {
                        resultString = resultString + " \u64C2\u53F0\u6392\u540D\u4E3A:";
                        resultString = resultString
                                + response.substring(response.indexOf(tags[2]) + tags[2].length(), response.indexOf(endTags[2]));
                    }
                    result = new String[]{"0", resultString};
                } else {
                    // Without "user" only the message text is returned. If <message> is also
                    // missing, the text is an empty string with code "0".
                    if (response.indexOf(tags[0]) != -1) {
                        resultString = response.substring(response.indexOf(tags[0]) + tags[0].length(), response.indexOf(endTags[0]));
                    }
                    result = new String[]{"0", resultString};
                }
            } else {
                result = new String[]{"999", "\u4E0A\u4F20\u6E38\u620F\u6311\u6218\u6210\u7EE9\u5931\u8D25,\u8BF7\u7A0D\u540E\u518D\u8BD5"};
            }
            System.out.println("++++++++++++++" + result[0] + result[1]);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"999", "\u4E0A\u4F20\u6311\u6218\u6210\u7EE9\u5931\u8D25\uFF0C\u8BF7\u7A0D\u540E\u518D\u8BD5"};
        }
    }

    public static boolean deleteChallenger(String challengeId) {
        try {
            String subUrl = "/op/games/" + applicationId + "/challenger/delete_challenger";
            String requestData = "challengerId=" + challengeId;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("deleteChallenger " + response);
            showServerMessage(response);
            return extractStatus(response).equals("0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns four strings: victories, failures, ratio and honour points, in that order. A tag
     * missing from the response leaves its slot null, and an exception gives an array of four
     * nulls.
     */
    public static String[] getUserChallenger() {
        try {
            String subUrl = "/op/games/" + applicationId + "/challenger/user_challenger";
            byte[] responseBytes = requestWithRetry(subUrl, null);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("getUserChallenger:" + response);
            return parseChallengeStats(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new String[4];
        }
    }

    /**
     * Like every Vector getter below, it returns an empty Vector on any exception and, as a side
     * effect of parseResponseList, updates totalPages and currentPage for the pager.
     */
    public static Vector getFriendsScores(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/leaderboards/friends_scores";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("friends_scores" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Same path as getLeaderboardScores but without a leaderboard id or type; data_span is always
     * sent as 0.
     */
    public static Vector getHighScores(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/leaderboards/high_scores";
            String requestData = "data_span=0&pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("highScoresTop10" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Adds leaderboard_id and leaderboard_type to the high_scores request, so one path serves both
     * the default board and a chosen board.
     */
    public static Vector getLeaderboardScores(String leaderboardId, String leaderboardType, int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/leaderboards/high_scores";
            String requestData = "data_span=0&pageNo=" + pageNo
                    + "&pageSize=" + pageSize
                    + "&leaderboard_id=" + leaderboardId
                    + "&leaderboard_type=" + leaderboardType;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("highScoresTop10" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Shows the text between the first <message> and the first </message> as a tip. For
     * "<status>0</status><message>done</message>" the tip is "done". If either tag is missing the
     * substring call throws, and callers turn that into their failure result.
     */
    private static void showServerMessage(String xmlText) {
        String startTag = "<message>";
        String endTag = "</message>";
        String message = xmlText.substring(xmlText.indexOf(startTag) + startTag.length(), xmlText.indexOf(endTag));
        System.out.println("+++message:" + message);
        showTip(message);
    }

    /**
     * Same slice as showServerMessage, returned instead of shown; it also throws when the tags are
     * missing.
     */
    private static String extractMessage(String xmlText) {
        String startTag = "<message>";
        String endTag = "</message>";
        return xmlText.substring(xmlText.indexOf(startTag) + startTag.length(), xmlText.indexOf(endTag));
    }

    /**
     * Returns the text between the first <status> and </status>, for example "1003" for
     * "<r><status>1003</status></r>". It throws StringIndexOutOfBoundsException when the tags are
     * missing, which httpGet and the callers catch.
     */
    private static String extractStatus(String xmlText) {
        String startTag = "<status>";
        return xmlText.substring(xmlText.indexOf(startTag) + startTag.length(), xmlText.indexOf("</status>"));
    }

    /**
     * Each filter is trimmed and added only when it is non-null and non-empty. For page 1, size 10
     * and name " abc " the data is "pageNo=1&pageSize=10&name=abc". With both filters empty, only
     * the paging parameters are sent.
     */
    public static Vector findPlayers(String name, String phone, int pageNo, int pageSize) {
        try {
            String subUrl = "/op/friend_requests/friend_query";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            if (name != null && !"".equals(name)) {
                requestData = requestData + "&name=" + name.trim();
            }
            if (phone != null && !"".equals(phone)) {
                requestData = requestData + "&tel=" + phone.trim();
            }
            System.out.println("...................." + requestData);
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("findPlayers" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getFriendList(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/friend_requests/friend_list";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getFriendList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getFriendApplyList(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/friend_requests/friend_applyList";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getFriendApplyList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Picks one of two flows from the root element of the response. A leaderboard list goes to
     * GameListScreen. A single leaderboard's records go straight to LeaderboardScreen with the
     * paging just parsed, and state 12 opens that screen. Unlike the other calls, failures are
     * rethrown to the caller unchecked: a null response, or an unknown root that triggers the
     * explicit throw.
     */
    public static void loadLeaderboardTypes() {
        try {
            String subUrl = "/op/games/" + applicationId + "/leaderboards/game_type_leaderboard_list";
            byte[] responseBytes = requestWithRetry(subUrl, null);
            System.out.println("getLeadBoardTypeList" + new String(responseBytes, "UTF-8"));
            ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
            InputStreamReader isr = new InputStreamReader(bais, "UTF-8");
            XmlReader parser = new XmlReader(isr);
            // Two next() calls are expected to leave the reader on the root start tag; if the
            // event there is not a start tag (2), nothing is stored.
            parser.next();
            parser.next();
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("gameLeaderboardListResponse")) {
                        leaderboardMode = true;
                        // The same bytes are parsed again from a new stream, because this reader
                        // has already moved past the root element.
                        GameListScreen.leaderboards = parseResponseList(new ByteArrayInputStream(responseBytes));
                    } else if (parser.getName().equals("leaderboardResponse")) {
                        leaderboardMode = false;
                        renderingPaused = false;
                        LeaderboardScreen.records = parseResponseList(new ByteArrayInputStream(responseBytes));
                        // Copies the paging values that parseResponseList has just set into
                        // LeaderboardScreen, and starts both the rank page and the current page
                        // there.
                        LeaderboardScreen.totalPages = totalPages;
                        LeaderboardScreen.rankPage = currentPage;
                        LeaderboardScreen.currentPage = currentPage;
                        instance.nextState = 12;
                    } else {
                        throw new Exception();
                    }
                default:
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * levels elements become LeaderboardInfo objects with only title and leaderboardId filled in
     * (see parseLevels).
     */
    public static Vector getGameLevels() {
        try {
            String subUrl = "/op/games/" + applicationId + "/leaderboards/game_levels";
            byte[] responseBytes = requestWithRetry(subUrl, null);
            System.out.println("getGameLevels" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getMovementList(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/game_movement";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getMovementList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getFriendMovementList(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/friend_movement";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getFriendMovementList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getUserMovementList(String userId, int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/user_movement";
            String requestData = "uid=" + userId + "&pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getUserMovementList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getUserGameList(String userId, int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/user_game_list";
            String requestData = "uid=" + userId + "&pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getUserGameList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getAchievementList() {
        try {
            String subUrl = "/op/games/" + applicationId + "/achievements";
            byte[] responseBytes = requestWithRetry(subUrl, null);
            System.out.println("getAchievementList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * scope is sent as friend_flag, which picks the ranking scope on the server.
     */
    public static Vector getAchievementRankList(String scope, int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/achievement/achievement_leaderboard";
            String requestData = "friend_flag=" + scope + "&pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getAchievementRankList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Uses parseMessages, which keeps only message elements and the paging attributes of messages.
     */
    public static Vector getMessageList(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/message/receive_messages";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getMessageList" + new String(responseBytes, "UTF-8"));
            return parseMessages(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * With includeAll false no parameters are sent at all, so the server's default paging applies.
     * With true, the paging is sent together with all_flag=1.
     */
    public static Vector getSysMessageList(int pageNo, int pageSize, boolean includeAll) {
        try {
            String subUrl = "/op/message/user_sys_msgList";
            byte[] responseBytes;
            if (includeAll) {
                String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize + "&all_flag=1";
                responseBytes = requestWithRetry(subUrl, requestData);
            } else {
                responseBytes = requestWithRetry(subUrl, null);
            }
            System.out.println("getSysMessageList" + new String(responseBytes, "UTF-8"));
            return parseMessages(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Same pattern as deleteFriend, with the id sent as msgid.
     */
    public static boolean deleteMessage(String messageId) {
        try {
            String subUrl = "/op/message/delete_message";
            String requestData = "msgid=" + messageId;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            String response = new String(responseBytes, "UTF-8");
            System.out.println("deleteMessage " + response);
            showServerMessage(response);
            return extractStatus(response).equals("0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Vector getRecommendedGames(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/gameStore/recommended_game_list";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getMoreGame" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getChallengerArenaList(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/challenger/my_challenge_list";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getChallengerArenaList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getChallengerResultList(int pageNo, int pageSize) {
        try {
            String subUrl = "/op/games/" + applicationId + "/challenger/my_challenge_exp";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getChallengerResultList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getChallengerSituationList(int pageNo, int pageSize, String challengeId) {
        try {
            String subUrl = "/op/games/" + applicationId + "/challenger/challenge_situation";
            String requestData = "pageNo=" + pageNo + "&pageSize=" + pageSize + "&challenger_id=" + challengeId;
            byte[] responseBytes = requestWithRetry(subUrl, requestData);
            System.out.println("getChallengerSituationList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    public static Vector getSettingList() {
        try {
            String subUrl = "/op/user/user_cfgDetails_list";
            byte[] responseBytes = requestWithRetry(subUrl, null);
            System.out.println("getSettingList" + new String(responseBytes, "UTF-8"));
            return parseResponseList(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return new Vector();
        }
    }

    /**
     * Every flag is set to true before the request, so a failed request or missing tags leave
     * those modules enabled; only a tag whose text is not "true" switches a module off. The tip is
     * shown only when every flag ends up false.
     */
    public static void loadModules() {
        modulesEnabled = new boolean[8];
        for (int i = 0; i < modulesEnabled.length; i++) {
            modulesEnabled[i] = true;
        }
        System.out.println("getModulesEnabled");
        try {
            String subUrl = "/op/games/" + applicationId + "/product_module_list";
            byte[] responseBytes = requestWithRetry(subUrl, null);
            System.out.println("getModulesEnabled" + new String(responseBytes, "UTF-8"));
            parseModules(new ByteArrayInputStream(responseBytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean allDisabled = true;
        for (int i = 0; i < modulesEnabled.length; i++) {
            if (modulesEnabled[i]) {
                allDisabled = false;
                break;
            }
        }
        if (allDisabled) {
            showTip("\u5F31\u8054\u7F51\u529F\u80FD\u672A\u5F00\u542F");
        }
    }

    // parser event types: 1 = end of document, 2 = start tag, 3 = end tag
    private static void parseModules(InputStream inputStream) throws IOException {
        // Maps the tags leaderboard, achievement, challenger, friend, message, stroll and
        // userAccount to flags 0, 1, 2, 3, 5, 6 and 7. After each such start tag, next() moves to
        // its text, and the flag is true only when the trimmed text is exactly "true", so "TRUE"
        // or "1" switches the module off. Returns at end of document.
        InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
        XmlReader parser = new XmlReader(isr);
        while (true) {
            if (parser.next() == 1) {
                return;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("leaderboard")) {
                        parser.next();
                        modulesEnabled[0] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("achievement")) {
                        parser.next();
                        modulesEnabled[1] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("challenger")) {
                        parser.next();
                        modulesEnabled[2] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("friend")) {
                        parser.next();
                        modulesEnabled[3] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("message")) {
                        parser.next();
                        modulesEnabled[5] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("stroll")) {
                        parser.next();
                        modulesEnabled[6] = "true".equals(parser.getText().trim());
                    } else if (parser.getName().equals("userAccount")) {
                        parser.next();
                        modulesEnabled[7] = "true".equals(parser.getText().trim());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static Vector parseMessages(InputStream inputStream) throws IOException {
        // The paging values are reset first, so a response without a messages element leaves the
        // pager at page 1 of 1.
        totalPages = 1;
        currentPage = 1;
        InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
        XmlReader parser = new XmlReader(isr);
        Vector result = new Vector();
        while (true) {
            if (parser.next() == 1) {
                return result;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("message")) {
                        // parseMessage reads up to the matching closing tag, so the loop goes on
                        // after the message. A failed item is printed and skipped, but the items
                        // already collected are kept.
                        try {
                            result.addElement(parseMessage(parser));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("messages")) {
                        // Paging is copied only when the element has at least two attributes. A
                        // non-numeric value throws NumberFormatException, which the caller's catch
                        // turns into an empty result.
                        if (parser.getAttributeCount() >= 2) {
                            totalPages = Integer.parseInt(parser.getAttribute("pagecount"));
                            currentPage = Integer.parseInt(parser.getAttribute("currentPage"));
                        }
                    } else if (parser.getName().equals("sysMsgList ")) {
                        try {
                            result.addElement(parseMessage(parser));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    parser.getName().equals("messages");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * General list parser. It dispatches each start tag by name to an item parser and collects the
     * results in document order. An item parser that throws is printed and skipped. An IOException
     * from the reader itself leaves this method, and the caller then returns an empty Vector,
     * losing the items already read.
     */
    private static Vector parseResponseList(InputStream inputStream) throws IOException {
        totalPages = 1;
        currentPage = 1;
        InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
        XmlReader parser = new XmlReader(isr);
        Vector result = new Vector();
        while (true) {
            if (parser.next() == 1) {
                return result;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("status")) {
                        try {
                            // The status text must be exactly "0". Any other value ends parsing
                            // and returns the items collected so far, which is usually none,
                            // because status comes before the list.
                            parser.next();
                            String status = parser.getText();
                            if (!"0".equals(status)) {
                                return result;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("user") || parser.getName().equals("highScore")) {
                        try {
                            result.addElement(parseUser(parser));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("movement")) {
                        try {
                            result.addElement(parseMovement(parser));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("userGame")) {
                        try {
                            result.addElement(parseGame(parser));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("game")) {
                        try {
                            result.addElement(parseGame(parser));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("levels")) {
                        try {
                            result.addElement(parseLevels(parser));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("achievement")) {
                        try {
                            result.addElement(parseAchievement(parser));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (parser.getName().equals("gameInfo")) {
                        try {
                            result.addElement(parseGame(parser));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!parser.getName().equals("users") && !parser.getName().equals("highScores")
                            && !parser.getName().equals("applyList") && !parser.getName().equals("comments")
                            && !parser.getName().equals("challengers") && !parser.getName().equals("movements")
                            && !parser.getName().equals("gameList")) {
                        if (parser.getName().equals("leaderboard")) {
                            try {
                                result.addElement(parseLeaderboard(parser));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("message")) {
                            try {
                                System.out.println("this is praseXMl");
                                result.addElement(parseMessage(parser));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("challenger")) {
                            try {
                                System.out.println("this is praseXMl");
                                result.addElement(parseChallenger(parser));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("challengeUser")) {
                            try {
                                System.out.println("this is praseXMl");
                                result.addElement(parseChallengeUser(parser));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (parser.getName().equals("cfgDetails")) {
                            try {
                                System.out.println("cfgDetails");
                                result.addElement(parseConfig(parser));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (parser.getAttributeCount() >= 2) {
                        totalPages = Integer.parseInt(parser.getAttribute("pagecount"));
                        currentPage = Integer.parseInt(parser.getAttribute("currentPage"));
                    }
                    break;
                case 3:
                    if (!parser.getName().equals("users")) {
                        parser.getName().equals("highScores");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wraps a stream in a UTF-8 reader and an XmlReader; used where the caller reads the parsed
     * result directly.
     */
    private static XmlReader openReader(InputStream inputStream) throws IOException {
        InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
        return new XmlReader(isr);
    }

    /**
     * Fills the four slots from victoryNum, failureNum, ratio and honorPoints, and stops at the
     * closing userChallengerResponse tag or the end of the document. Slots for missing tags stay
     * null.
     */
    private static String[] parseChallengeStats(InputStream inputStream) throws IOException {
        String[] result = new String[4];
        InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
        XmlReader parser = new XmlReader(isr);
        while (true) {
            if (parser.next() == 1) {
                return result;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("victoryNum")) {
                        parser.next();
                        result[0] = parser.getText();
                    } else if (parser.getName().equals("failureNum")) {
                        parser.next();
                        result[1] = parser.getText();
                    } else if (parser.getName().equals("ratio")) {
                        parser.next();
                        result[2] = parser.getText();
                    } else if (parser.getName().equals("honorPoints")) {
                        parser.next();
                        result[3] = parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("userChallengerResponse")) {
                        return result;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Like the item parsers below, it starts on the item's start tag and reads events until the
     * matching closing tag, so the outer loop continues just after the item. The description text
     * is read to move past it, but it is not stored.
     */
    private static ConfigInfo parseConfig(XmlReader parser) throws IOException {
        ConfigInfo info = new ConfigInfo();
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("configId")) {
                        parser.next();
                        info.configId = parser.getText();
                    } else if (parser.getName().equals("configName")) {
                        parser.next();
                        info.configName = parser.getText();
                    } else if (parser.getName().equals("description")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("configValue")) {
                        parser.next();
                        info.configValue = parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("cfgDetails")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the message text is stored in the result; uid, name and profilePictureUrl are read to
     * move past them. Returns at </movement>.
     */
    private static MovementInfo parseMovement(XmlReader parser) throws IOException {
        MovementInfo info = new MovementInfo();
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("uid")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("name")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("profilePictureUrl")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("message")) {
                        parser.next();
                        info.message = parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("movement")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * feint must be an integer, or parseInt throws and the caller drops the item. unlocked is true
     * only for the exact text "true".
     */
    private static AchievementInfo parseAchievement(XmlReader parser) throws IOException {
        AchievementInfo info = new AchievementInfo();
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("iconUrl")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("title")) {
                        parser.next();
                        info.title = parser.getText();
                    } else if (parser.getName().equals("description")) {
                        parser.next();
                        info.description = parser.getText();
                    } else if (parser.getName().equals("feint")) {
                        parser.next();
                        info.feint = Integer.parseInt(parser.getText());
                    } else if (parser.getName().equals("isUnlocked")) {
                        parser.next();
                        info.unlocked = "true".equals(parser.getText());
                    } else if (parser.getName().equals("unlockDate")) {
                        parser.next();
                        info.unlockDate = parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("achievement")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the id, content (stored as name), challenger uid, type and leaderboard id (stored as
     * levelId); the other known tags are read to move past them. A non-numeric challengerType
     * throws, and the caller drops the item.
     */
    private static ChallengeInfo parseChallenger(XmlReader parser) throws IOException {
        ChallengeInfo info = new ChallengeInfo();
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("challengerId")) {
                        parser.next();
                        info.challengeId = parser.getText();
                    } else if (parser.getName().equals("content")) {
                        parser.next();
                        info.name = parser.getText();
                    } else if (parser.getName().equals("challengerUid")) {
                        parser.next();
                        info.challengerUid = parser.getText();
                    } else if (parser.getName().equals("ratio")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("honorPoints")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("challengerType")) {
                        parser.next();
                        info.type = Integer.parseInt(parser.getText());
                    } else if (parser.getName().equals("participantNum")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("score")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("availableTime")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("startTime")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("experimentNum")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("leaderboardId")) {
                        parser.next();
                        info.levelId = parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("challenger")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads a challenge participant into a UserInfo. challengeScore and challengeRank must be
     * integers, or the caller drops the item.
     */
    private static UserInfo parseChallengeUser(XmlReader parser) throws IOException {
        UserInfo info = new UserInfo();
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("name")) {
                        parser.next();
                        info.name = parser.getText();
                    } else if (parser.getName().equals("uid")) {
                        parser.next();
                        info.uid = parser.getText();
                    } else if (parser.getName().equals("challengeScore")) {
                        parser.next();
                        info.score = Integer.parseInt(parser.getText());
                    } else if (parser.getName().equals("challengeRank")) {
                        parser.next();
                        info.rank = Integer.parseInt(parser.getText());
                    }
                    break;
                case 3:
                    if (parser.getName().equals("challengeUser")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores id, sender id, sender name, content, time and an integer status; the other known tags
     * are read and skipped. A non-integer status throws, and the caller drops the message.
     */
    private static MessageInfo parseMessage(XmlReader parser) throws IOException {
        MessageInfo info = new MessageInfo();
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("msgid")) {
                        parser.next();
                        info.id = parser.getText();
                    } else if (parser.getName().equals("msgfromid")) {
                        parser.next();
                        info.fromId = parser.getText();
                    } else if (parser.getName().equals("msgfrom")) {
                        parser.next();
                        info.sender = parser.getText();
                    } else if (parser.getName().equals("content")) {
                        parser.next();
                        info.content = parser.getText();
                    } else if (parser.getName().equals("dateline")) {
                        parser.next();
                        info.time = parser.getText();
                    } else if (parser.getName().equals("status")) {
                        parser.next();
                        info.status = Integer.parseInt(parser.getText());
                    } else if (parser.getName().equals("msgTitle")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("message")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("type")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("createDate")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("subject")) {
                        parser.next();
                        parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("message")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Used both for list items (<user>, <highScore>) and, in fetchLoginInfo, for a whole login
     * response. name and nickName both fill name; gameFeint and feint both fill feint, and the
     * later tag wins. gamerScore, score and rank must be integers.
     */
    private static UserInfo parseUser(XmlReader parser) throws IOException {
        UserInfo info = new UserInfo();
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("uid")) {
                        parser.next();
                        info.uid = parser.getText();
                    } else if (parser.getName().equals("ub")) {
                        parser.next();
                        info.ub = parser.getText();
                    } else if (parser.getName().equals("gameFeint")) {
                        parser.next();
                        info.feint = parser.getText();
                    } else if (parser.getName().equals("rank")) {
                        parser.next();
                        info.rank = Integer.parseInt(parser.getText());
                    } else if (!parser.getName().equals("name") && !parser.getName().equals("nickName")) {
                        if (parser.getName().equals("gamerScore") || parser.getName().equals("score")) {
                            parser.next();
                            info.score = Integer.parseInt(parser.getText());
                        } else if (parser.getName().equals("profilePictureUrl")) {
                            parser.next();
                            info.profilePictureUrl = parser.getText();
                        } else if (parser.getName().equals("province")) {
                            parser.next();
                            info.province = parser.getText();
                        } else if (parser.getName().equals("city")) {
                            parser.next();
                            info.city = parser.getText();
                        } else if (parser.getName().equals("mood")) {
                            parser.next();
                            info.mood = parser.getText();
                        } else if (parser.getName().equals("feint")) {
                            parser.next();
                            info.feint = parser.getText();
                        } else if (parser.getName().equals("completeDate")) {
                            parser.next();
                            info.completeDate = parser.getText();
                        } else if (parser.getName().equals("achievementNum")) {
                            parser.next();
                            info.achievementNum = parser.getText();
                        }
                    } else {
                        parser.next();
                        info.name = parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("user") || parser.getName().equals("highScore")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by userGame, game and gameInfo items. Only the product name, image URL, user count
     * and details URL are stored. Parsing stops at a closing gameInfo or userGame tag, or at the
     * end of the document.
     */
    private static GameInfo parseGame(XmlReader parser) throws IOException {
        GameInfo info = new GameInfo();
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("productName")) {
                        parser.next();
                        info.productName = parser.getText();
                    } else if (parser.getName().equals("productId")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("lastDate")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("typeName")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("gameImgUrl")) {
                        parser.next();
                        info.imageUrl = parser.getText();
                    } else if (parser.getName().equals("userNum")) {
                        parser.next();
                        info.userCount = parser.getText();
                    } else if (parser.getName().equals("sharingNum")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("achievementNum")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("gameFeint")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("highestScore")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("rank")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("gameDetailsUrl")) {
                        parser.next();
                        info.detailsUrl = parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("gameInfo") || parser.getName().equals("userGame")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static LeaderboardInfo parseLeaderboard(XmlReader parser) throws IOException {
        LeaderboardInfo info = new LeaderboardInfo();
        // leaderboardId and parent come from the attributes of the start tag, so this method must
        // be called while the reader is still on <leaderboard>, before any next().
        info.leaderboardId = parser.getAttribute("leaderboardId");
        info.parentId = parser.getAttribute("parent");
        System.out.println("this is parseLeaderBoardFromXml");
        System.out.println(info.parentId);
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("title")) {
                        parser.next();
                        info.title = parser.getText();
                    } else if (parser.getName().equals("type")) {
                        parser.next();
                        info.type = parser.getText();
                    } else if (parser.getName().equals("description")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("startTime")) {
                        parser.next();
                        parser.getText();
                    } else if (parser.getName().equals("endTime")) {
                        parser.next();
                        parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("leaderboard")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlike parseLeaderboard, the id here comes from a child element <leaderboardId>, not from an
     * attribute.
     */
    private static LeaderboardInfo parseLevels(XmlReader parser) throws IOException {
        LeaderboardInfo info = new LeaderboardInfo();
        while (true) {
            if (parser.next() == 1) {
                return info;
            }
            switch (parser.getEventType()) {
                case 2:
                    if (parser.getName().equals("title")) {
                        parser.next();
                        info.title = parser.getText();
                    } else if (parser.getName().equals("leaderboardId")) {
                        parser.next();
                        info.leaderboardId = parser.getText();
                    }
                    break;
                case 3:
                    if (parser.getName().equals("levels")) {
                        return info;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tries once more after one second when httpGet returns null; the result can still be null.
     * The one-second pause matches minRequestInterval, so the repeat request is at least 1000 ms
     * after lastRequestTime and passes the duplicate check.
     */
    private static byte[] requestWithRetry(final String subUrl, final String queryString) {
        byte[] responseBytes = httpGet(subUrl, queryString);
        if (responseBytes == null) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            responseBytes = httpGet(subUrl, queryString);
        }
        return responseBytes;
    }

    private static byte[] httpGet(String baseUrl, String data) {
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            boolean isDuplicate = false;
            // A request within minRequestInterval of the last one, with the same path and the same
            // data (both null, or equal strings), is treated as a duplicate and returns null
            // without connecting. For example, a second getFriendList(1, 10) 300 ms after the
            // first is dropped here, and requestWithRetry sends it again one second later.
            if (System.currentTimeMillis() - lastRequestTime < minRequestInterval) {
                //if time interval is small, we may be making duplicate requests
                if (data == null) {
                    if (lastData == null && baseUrl.equals(lastUrl)) {
                        isDuplicate = true;
                        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                        System.out.println("url:" + baseUrl);
                        System.out.println("url_last:" + lastUrl);
                        System.out.println("data:" + data);
                        System.out.println("data_last:" + lastData);
                        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                    }
                } else if (data.equals(lastData) && baseUrl.equals(lastUrl)) {
                    isDuplicate = true;
                    System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                    System.out.println("url:" + baseUrl);
                    System.out.println("url_last:" + lastUrl);
                    System.out.println("data:" + data);
                    System.out.println("data_last:" + lastData);
                    System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                }
            }
            // Only requests that really go out update the last path, data and time, so a dropped
            // duplicate does not restart the interval.
            if (!isDuplicate) {
                lastUrl = baseUrl;
                lastData = data;
                lastRequestTime = System.currentTimeMillis();
                String url = "http://gamecenter.example/cmgcenter" + baseUrl;
                if (data != null) {
                    url = url + "?" + encodeParams(data);
                }
                HttpConnection httpConn = null;
                // The connection goes to the proxy host, with /cmgcenter and the path appended,
                // plus the URL-encoded query when there is data.
                if (data == null) {
                    System.out.println("http://" + proxyHost + "/" + "cmgcenter" + baseUrl);
                    httpConn = (HttpConnection) Connector.open("http://" + proxyHost + "/" + "cmgcenter" + baseUrl);
                } else {
                    httpConn = (HttpConnection) Connector.open("http://" + proxyHost + "/" + "cmgcenter" + baseUrl + "?" + encodeParams(data));
                }
                connection = httpConn;
                // Tells the gateway which host should receive the request, because the URL itself
                // names the proxy.
                connection.setRequestProperty("X-Online-Host", "gamecenter.example");
                connection.setRequestMethod("GET");
                // The signature hashes the path, encodeKey and the parameters sorted and not
                // URL-encoded, so the server must rebuild it from the decoded query.
                connection.setRequestProperty("X-OF-Signature", buildSignature(baseUrl, signParams(data)));
                System.out.println(" sig  " + buildSignature(baseUrl, data));
                connection.setRequestProperty("X-OF-Key", appKey);
                connection.setRequestProperty("Response-Type", "xml");
                if (callingLineId != null && !callingLineId.equals("")) {
                    connection.setRequestProperty("x-up-calling-line-id", callingLineId);
                }
                // Once login has filled currentUser, every request carries its ub and uid.
                if (currentUser != null && currentUser.ub != null) {
                    connection.setRequestProperty("UB", currentUser.ub);
                }
                if (currentUser != null && currentUser.uid != null) {
                    connection.setRequestProperty("UID", currentUser.uid);
                }

                connection.setRequestProperty("OS_TYPE", "2");
                inputStream = httpConn.openInputStream();
                String contentType = connection.getHeaderField("Content-Type");
                // Only a body whose Content-Type contains application/octet-stream is accepted;
                // any other type gives null. A missing Content-Type header makes indexOf throw,
                // and the catch also returns null.
                if (contentType.indexOf("application/octet-stream") != -1) {
                    byte[] body = readAllBytes(inputStream);
                    boolean isAuthError = "1003".equals(extractStatus(new String(body, "UTF-8")));
                    // Status 1003 starts a new login, but the original body is still returned, so
                    // the caller sees the failed response and has to ask again.
                    if (isAuthError) {
                        login();
                    }
                    return body;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            // Any connection or read failure is reduced to null, and requestWithRetry treats that
            // as a reason to retry.
            return null;
        } finally {
            // The stream and connection are closed only when a connection was opened; a dropped
            // duplicate opens nothing.
            if (connection != null) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    connection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only when the request was dropped as a duplicate.
        return null;
    }

    /**
     * Splits on '&', passes each whole pair to UrlCodec.encode and joins the results with '&',
     * removing the final separator. Null or empty data gives "".
     */
    private static String encodeParams(String data) {
        if (data == null || "".equals(data)) {
            return "";
        }
        String result = "";
        String[] pairs = ListLayouter.split(data, "&");
        for (int i = 0; i < pairs.length; i++) {
            String encoded = UrlCodec.encode(pairs[i], "UTF-8");
            result = result + encoded + "&";
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * Splits the data into name/value pairs on '&' and then on '=', sorts them with SortUtil and
     * NameComparator, and joins them without URL encoding, removing the final '&'. A value
     * containing '=' keeps only its first part. Null or empty data gives "", so buildSignature
     * never receives null from this method.
     */
    private static String signParams(String data) {
        if (data == null || "".equals(data)) {
            return "";
        }
        String result = "";
        String[] pairs = ListLayouter.split(data, "&");
        NameValuePair[] nvPairs = new NameValuePair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            String[] parts = ListLayouter.split(pairs[i], "=");
            NameValuePair nvPair = new NameValuePair();
            nvPair.setName(parts[0]);
            nvPair.setValue(parts[1]);
            nvPairs[i] = nvPair;
        }
        SortUtil.sort(nvPairs, new NameComparator());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nvPairs.length; i++) {
            sb.append(nvPairs[i].getName());
            sb.append("=");
            sb.append(nvPairs[i].getValue());
            sb.append("&");
        }
        result = sb.toString();
        result = result.substring(0, result.length() - 1);
        return result;
    }

    public static Image getImage(String url) {
        return loadImage(url);
    }

    /**
     * ListLayouter.parseImageUrl gives a {host, path} pair, or null, which makes this method
     * return null. The image is fetched through the proxy with X-Online-Host set to the real host,
     * and any failure is printed and returns null.
     */
    private static Image loadImage(String rawUrl) {
        String[] urlPair;
        if ((urlPair = ListLayouter.parseImageUrl(rawUrl)) == null) {
            return null;
        }
        String host = urlPair[0];
        String path = urlPair[1];

        HttpConnection connection = null;
        InputStream inputStream = null;
        Image image = null;
        try {
            System.out.println("get img " + rawUrl);
            System.out.println("http://" + proxyHost + path);
            System.out.println(host);

            HttpConnection httpConn = (HttpConnection) Connector.open("http://" + proxyHost + path);
            connection = httpConn;
            connection.setRequestProperty("X-Online-Host", host);
            connection.setRequestProperty("Accept", "*/*");
            inputStream = httpConn.openInputStream();
            byte[] data = readAllBytes(inputStream);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    connection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return image;
    }

    /**
     * Reads into a 256-byte buffer until read returns -1 and returns all the bytes collected; an
     * empty stream gives an empty array.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int bytesRead = 0;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }

    /**
     * Builds path + "+" + encodeKey + "+GET+" + params, removes the text encodeKey + "&" from it
     * with XmlReader.removeFirst, and returns the MD5 digest from Md5Util. For path
     * "/op/message/delete_message", key K and params "msgid=5", the input is
     * "/op/message/delete_message+K+GET+msgid=5". Both branches add "+GET+", so null params and ""
     * sign the same.
     */
    private static String buildSignature(String baseUrl, String params) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(baseUrl);
        buffer.append("+");
        buffer.append(encodeKey);
        if (params != null) {
            buffer.append("+GET+");
            buffer.append(params);
        } else {
            buffer.append("+GET+");
        }
        String resultString = buffer.toString();
        String rawKey = encodeKey + "&";
        String normalized = XmlReader.removeFirst(resultString, rawKey);
        String digest = Md5Util.md5(normalized);
        return digest;
    }

    /**
     * Replaces the page layer directly, without the loading states that switchScreen uses.
     */
    public static void setScreen(Screen screen) {
        screens[0] = screen;
    }

    /**
     * Maps a screen id to a page. Id 0 shows the cached main page again. Ids 9, 16, 17 and 52
     * build their screen at once, and ids 99 and 100 wait for the canvas first. All other listed
     * ids are handed to a new PageLoadThread, which is not kept here, and unknown ids do nothing.
     */
    public final void switchScreen(int screenId) {
        switch (screenId) {
            case 0:
                renderingPaused = false;
                MainPage mainPage = this.mainPage;
                screens[0] = mainPage;
                return;
            case 1:
                new PageLoadThread(this, (byte) 1);
                return;
            case 2:
                new PageLoadThread(this, (byte) 2);
                return;
            case 3:
                new PageLoadThread(this, (byte) 3);
                return;
            case 5:
                new PageLoadThread(this, (byte) 5);
                return;
            case 6:
                new PageLoadThread(this, (byte) 6);
                return;
            case 7:
                new PageLoadThread(this, (byte) 7);
                return;
            case 8:
                new PageLoadThread(this, (byte) 8);
                return;
            case 9:
                // returnState and type are static, so they are set before this EditScreen is built
                // and remain set until the next edit screen changes them.
                EditScreen.returnState = 5;
                EditScreen.type = 9;
                EditScreen editScreen = new EditScreen();
                screens[0] = editScreen;
                return;
            case 11:
                new PageLoadThread(this, (byte) 11);
                return;
            case 12:
                new PageLoadThread(this, (byte) 12);
                return;
            case 16:
                ChallengeHistoryScreen challengeScreen = new ChallengeHistoryScreen();
                screens[0] = challengeScreen;
                return;
            case 17:
                EditScreen.type = 17;
                EditScreen.returnState = 6;
                EditScreen editScreen2 = new EditScreen();
                screens[0] = editScreen2;
                return;
            case 32:
                new PageLoadThread(this, (byte) 32);
                return;
            case 52:
                ProfileEditScreen profileScreen = new ProfileEditScreen();
                screens[0] = profileScreen;
                return;
            case 53:
                new PageLoadThread(this, (byte) 53);
                return;
            case 99:
                // Blocks the calling thread in 100 ms steps for as long as GameCanvas.loadedCount
                // equals GameCanvas.canvasHeight, and only then installs the plain screen with
                // just a right soft-key label.
                do {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } while (GameCanvas.loadedCount == GameCanvas.canvasHeight);
                BaseScreen loaderScreen = new BaseScreen();
                loaderScreen.softKeyLabels = new String[]{"", "\u8fd4\u56de\u6e38\u620f"};
                screens[0] = loaderScreen;
                return;
            case 100:
                // Same wait as case 99, then installs the download screen with both soft-key
                // labels.
                do {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } while (GameCanvas.loadedCount == GameCanvas.canvasHeight);
                BaseScreen downloadScreen = new DownloadScreen();
                downloadScreen.softKeyLabels[0] = "\u4E0B\u8F7D";
                downloadScreen.softKeyLabels[1] = "\u8FD4\u56DE\u6E38\u620F";
                screens[0] = downloadScreen;
                return;
            case 111:
                new PageLoadThread(this, (byte) 111);
                break;
            case 112:
                new PageLoadThread(this, (byte) 112);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the layers in index order, so a tip in screens[1] appears over the page in screens[0];
     * the clip is reset before each layer because a screen may narrow it. Hidden or null layers
     * are skipped.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < screens.length; i++) {
            Screen screen;
            if ((screen = screens[i]) != null && screen.visible) {
                g.setClip(0, 0, screenWidth, screenHeight);
                screen.paint(g);
                screen.paintChildren(g);
            }
        }
        if (renderingPaused) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int x;
            int color = g.getColor();
            g.setColor(13303664);
            x = 0;
            int centerY = screenHeight >> 1;
            int centerX = screenWidth >> 1;
            // The square sits at one of five places 10 px apart around the centre. With a width of
            // 240, centerX is 120 and steps 0 to 4 give x = 100, 110, 120, 130 and 140. The side
            // grows from 5 to 9 px as the step rises.
            if (loadingStep == 0) {
                x = centerX - 20;
            } else if (loadingStep == 1) {
                x = centerX - 10;
            } else if (loadingStep == 2) {
                x = centerX;
            } else if (loadingStep == 3) {
                x = centerX + 10;
            } else if (loadingStep == 4) {
                x = centerX + 20;
            }
            g.fillRect(x, centerY, 5 + loadingStep, 5 + loadingStep);
            g.setColor(color);
            // The step moves on only when loadingTick is even, so the square moves every second
            // paint and goes back to the left after step 4.
            if (loadingTick % 2 == 0) {
                loadingStep++;
            }
            loadingTick++;
            if (loadingStep >= 5) {
                loadingStep = 0;
            }
        }
    }

    /**
     * Builds a new panel for the message and puts it in screens[1], replacing any tip already
     * shown. Does nothing while the overlay is not running.
     */
    public static void showTip(String message) {
        if (running) {
            BaseFrame msgPanel = new BaseFrame();
            // The text width is the panel width minus 11 px of padding. Each wrapped line takes
            // the font height plus 1 px.
            int contentWidth = msgPanel.width - 5 - 6;
            String[] wrappedLines = ListLayouter.wrapText(message, contentWidth, UiTheme.normal);
            int contentHeight = wrappedLines.length * (UiTheme.normal.getHeight() + 1);
            SelectableList msgList = ListItem.wrap(message, contentWidth, UiTheme.normal);
            msgPanel.addItem(msgList);
            // Short text is laid out in the panel's default area. Longer text grows the panel to
            // the text height plus a 25 px header and centres it, with y kept at 0 or more. For
            // example, 6 lines with a 15 px font give 96 px of text, a 121 px panel, y = (320 -
            // 121) / 2 = 99 on a 320 px canvas, and text starting at y = 124.
            if (contentHeight < msgPanel.contentHeight) {
                msgList.setBounds(msgPanel.x, msgPanel.contentY, msgPanel.width, msgPanel.contentHeight);
            } else {
                msgPanel.height = contentHeight + 25;
                msgPanel.contentHeight = contentHeight;
                msgPanel.y = (GameCanvas.canvasHeight - msgPanel.height) / 2 > 0 ? (GameCanvas.canvasHeight - msgPanel.height) / 2 : 0;
                msgPanel.contentY = msgPanel.y + 25;
                msgList.setBounds(msgPanel.x, msgPanel.contentY, msgPanel.width, contentHeight);
            }
            screens[1] = msgPanel;
        }
    }

    /**
     * Runs the loading states before the screens. In state 99, or 100, the first tick
     * (stateCounter 0) shows the loading square and starts the thread that builds mainPage, or
     * secondPage. Later ticks poll that field and, once it is set, hide the square and move to
     * state 0, or 7.
     */
    public final void update() {
        if (currentState == 99) {
            if (stateCounter == 0) {
                renderingPaused = true;
                new MainPageThread(this).start();
            }
            if (mainPage != null) {
                System.out.println(".........base_Main_Page is not null.........1");
                renderingPaused = false;
                System.out.println(".........base_Main_Page is not null.........2");
                System.out.println(".........base_Main_Page is not null.........3");
                nextState = 0;
                System.out.println(".........base_Main_Page is not null.........4");
            }
        } else if (currentState == 100) {
            if (stateCounter == 0) {
                renderingPaused = true;
                new SecondPageThread(this).start();
            }
            if (secondPage != null) {
                renderingPaused = false;
                nextState = 7;
            }
        }
        if (!renderingPaused) {
            // Only the highest visible layer is updated, so an open tip in screens[1] freezes the
            // page beneath it. BaseScreen lists are refreshed right after that screen's own
            // update.
            int i = screens.length - 1;
            while (i >= 0) {
                Screen screen;
                if ((screen = screens[i]) == null || !screen.visible) {
                    i--;
                    continue;
                }
                screen.update();
                if (screen instanceof BaseScreen) {
                    BaseScreen baseScreen = (BaseScreen) screen;
                    baseScreen.refreshLists();
                }
                break;
            }
            // Pointer events go only to the highest visible layer, and a press is handled before a
            // release in the same tick.
            if (GameCanvas.pointerPressed || GameCanvas.pointerReleased) {
                for (int j = screens.length - 1; j >= 0; j--) {
                    Screen screen;
                    if ((screen = screens[j]) != null && screen.visible) {
                        if (GameCanvas.pointerPressed) {
                            System.out.println("+++++++++++++RuoLianWang pointerPressed");
                            screen.onPointerPressed();
                        } else if (GameCanvas.pointerReleased) {
                            System.out.println("+++++++++++++RuoLianWang pointerReleased");
                            screen.onPointerReleased();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Built once and shared; its command events come back to handleCommand through listener.
     */
    public static InputScreen getTextInput() {
        if (textInput == null) {
            textInput = new InputScreen();
            textInput.listener = instance;
        }
        return textInput;
    }

    /**
     * Acts only on events from the shared text input. Each command id casts screens[0] to the
     * screen type that opened the input, so the id must match the page on screen or a
     * ClassCastException follows.
     */
    public final void handleCommand(Object source, int commandId) {
        if (source == textInput) {
            String text = textInput.getTextField().getString();
            switch (commandId) {
                case 3:
                    ((ProfileEditScreen) screens[0]).nickField.text = text;
                    break;
                case 6:
                    ((ProfileEditScreen) screens[0]).bioField.text = text;
                    break;
                case 4:
                    ((ChallengeHubScreen) screens[0]).search(text);
                    break;
                case 1:
                    // Nickname rules are checked in order: no special characters, then a character
                    // count from 4 to 16 inclusive by ListLayouter.charCount. A failed rule shows
                    // a tip and stops before any request is sent.
                    if (ListLayouter.hasSpecialChar(text)) {
                        showTip("\u542B\u6709\u7279\u6B8A\u5B57\u7B26");
                        return;
                    }
                    if (ListLayouter.charCount(text) > 16 || ListLayouter.charCount(text) < 4) {
                        showTip("\u8F93\u5165\u7684\u6635\u79F0\u957F\u5EA6\u8BF7\u5927\u4E8E4,\u5C0F\u4E8E16");
                        return;
                    } else if (ListLayouter.charCount(text) == 0) {
                        showTip("\u4E0D\u80FD\u4E3A\u7A7A!");
                        return;
                    }
                    // Only after the server accepts the name are currentUser and the main page's
                    // entry updated. The selected item is removed and the page refreshed, so the
                    // item is rebuilt with the new name and selected again.
                    if (updateNickName(text)) {
                        currentUser.name = text;
                        if (screens[0] instanceof MainPage) {
                            MainPage mainPage = (MainPage) screens[0];
                            mainPage.items.removeElement(mainPage.selectedItem);
                            mainPage.refresh();
                            mainPage.select(mainPage.selectedItem);
                            break;
                        }
                    }
                    break;
                case 11:
                    ((EditScreen) screens[0]).input.setText(textInput.getTextBox().getString());
                    break;
                case 13:
                    ((EditScreen) screens[0]).input.setText(textInput.getTextBox().getString());
                    break;
                case 14:
                    ((EditScreen) screens[0]).input.setText(textInput.getTextBox().getString());
                    break;
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type argument is inferred as RuntimeException at the call site, so a checked
        // exception passes the compiler without a throws clause. The method always throws, so
        // "throw sneakyThrow(e)" never completes normally.
        throw (T) thrown;
    }
}
