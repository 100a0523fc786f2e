/*
 * Answers each request from one shared in-memory State: serve holds the lock on that State for the
 * whole of answer, so requests see and change it one at a time, adds an XML declaration to the
 * body, and maps a null body to 404 and a runtime exception to 500. answer picks the caller, cuts
 * a /op/games/<id>/ prefix so game endpoints match by their tail, and passes friend and challenger
 * paths to their own methods. Writes such as befriending, sending messages and uploading scores or
 * challenge results change the users, boards and challenges that later reads list, and those lists
 * are cut into pages by Page and built by Xml.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game-center server (the game's server, not part of this project). It listens on
 * 127.0.0.1 and answers every endpoint unnamed.GameCenter calls under /cmgcenter with the XML its
 * parsers read (Content-Type application/octet-stream, a status and, for writes, a message shown
 * as a tip), from a small in-memory state that the write calls change. Signatures and app keys are
 * not checked. The caller is the user named by the UID header, else the default user 10001 (the
 * one auto_reg returns). Any *.png path is answered with a plain generated image.
 *
 * Start: java -cp target/classes server.GameCenterServer [port]   (default port 8765)
 */
public class GameCenterServer {
    static final String DEFAULT_UID = "10001";
    static final String BOARD = "1";
    static final String IMAGE_HOST = "http://gamecenter.example";

    private final HttpServer http;
    private final State state = new State();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        GameCenterServer server = new GameCenterServer(port);
        System.out.println("Game-center stand-in listening on 127.0.0.1:" + server.getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public GameCenterServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.endsWith(".png")) {
                send(exchange, 200, "image/png", image(path.indexOf("/avatar/") != -1 ? 32 : 48));
                return;
            }
            String body = null;
            if (path.startsWith("/cmgcenter/")) {
                Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                String uid = exchange.getRequestHeaders().getFirst("UID");
                synchronized (state) {
                    body = state.answer(path.substring("/cmgcenter".length()), params, uid);
                }
            }
            if (body == null) {
                send(exchange, 404, "text/plain", "unknown endpoint".getBytes("UTF-8"));
                return;
            }
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body;
            send(exchange, 200, "application/octet-stream", xml.getBytes("UTF-8"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /**
     * The client percent-encodes each whole "name=value" pair (so '=' arrives as %3D): split on
     * '&', decode, then split at the first '='.
     */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null || rawQuery.length() == 0) {
            return params;
        }
        for (String part : rawQuery.split("&")) {
            String pair;
            try {
                pair = URLDecoder.decode(part, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            int eq = pair.indexOf('=');
            if (eq == -1) {
                params.put(pair, "");
            } else {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    private static byte[] image(int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x6688aa));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- state

    static class User {
        String uid;
        String name;
        String tel;
        String province = "\u5e7f\u4e1c";
        String city = "\u5e7f\u5dde";
        String mood = "\u4eca\u5929\u4e5f\u8981\u52a0\u6cb9";
        Set<String> friends = new HashSet<String>();
        // uids that asked this user to be friends, in order
        List<String> applyFrom = new ArrayList<String>();
        List<Message> inbox = new ArrayList<Message>();
        Set<String> seenSystem = new HashSet<String>();
        Map<String, String> config = new LinkedHashMap<String, String>();
        int victories;
        int failures;
        int honorPoints = 10;

        User(String uid, String name) {
            this.uid = uid;
            this.name = name;
            this.tel = "1380000" + uid.substring(1);
            config.put("1", "1");
            config.put("2", "1");
        }
    }

    static class Message {
        String id;
        String fromId;
        String from;
        String content;
        String date;
        int status = 1;
    }

    static class Challenge {
        String id;
        String name;
        String creator;
        String opponent;
        int type;
        String board;
        Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
    }

    static class Movement {
        String uid;
        String message;
    }

    static class State {
        final Map<String, User> users = new LinkedHashMap<String, User>();
        // board id -> uid -> best score
        final Map<String, Map<String, Integer>> boards = new HashMap<String, Map<String, Integer>>();
        final List<Challenge> challenges = new ArrayList<Challenge>();
        final List<Message> systemMessages = new ArrayList<Message>();
        // newest first
        final List<Movement> movements = new ArrayList<Movement>();
        int nextId = 200;

        State() {
            User me = addUser(DEFAULT_UID, "\u65b0\u624b\u73a9\u5bb6");
            User ming = addUser("10002", "\u5251\u5723\u963f\u660e");
            User hong = addUser("10003", "\u6cd5\u5e08\u5c0f\u7ea2");
            addUser("10004", "\u9a91\u58eb\u8001\u738b");
            me.friends.add(ming.uid);
            ming.friends.add(me.uid);
            me.applyFrom.add(hong.uid);

            Map<String, Integer> board = board(BOARD);
            board.put("10002", 1200);
            board.put("10003", 800);
            board.put("10004", 500);

            Message m = message(ming, "\u6b22\u8fce\u6765\u5230\u6e38\u620f\u4e2d\u5fc3,\u4e00\u8d77\u6765\u6bd4\u8d5b\u5427!");
            me.inbox.add(m);
            systemMessages.add(systemMessage("s1", "\u6e38\u620f\u4e2d\u5fc3\u5f00\u653e\u4e86,\u6b22\u8fce\u5927\u5bb6!"));
            systemMessages.add(systemMessage("s2", "\u64c2\u53f0\u8d5b\u201c\u91d1\u5e01\u4e89\u9738\u201d\u5df2\u5f00\u59cb\u3002"));

            Challenge arena = new Challenge();
            arena.id = "101";
            arena.name = "\u64c2\u53f0\u8d5b:\u91d1\u5e01\u4e89\u9738";
            arena.creator = ming.uid;
            arena.type = 5;
            arena.board = BOARD;
            arena.scores.put("10002", 900);
            arena.scores.put("10003", 600);
            challenges.add(arena);
            Challenge duel = new Challenge();
            duel.id = "102";
            duel.name = ming.name + " \u5411\u4f60\u53d1\u8d77\u6311\u6218";
            duel.creator = ming.uid;
            duel.opponent = me.uid;
            duel.type = 0;
            duel.board = BOARD;
            duel.scores.put("10002", 700);
            challenges.add(duel);

            movement(ming, ming.name + " \u5728\u91d1\u5e01\u6392\u884c\u4e2d\u5f97\u5230 1200 \u5206");
            movement(hong, hong.name + " \u52a0\u5165\u4e86\u6e38\u620f\u4e2d\u5fc3");
        }

        User addUser(String uid, String name) {
            User u = new User(uid, name);
            users.put(uid, u);
            return u;
        }

        Map<String, Integer> board(String id) {
            Map<String, Integer> board = boards.get(id);
            if (board == null) {
                board = new HashMap<String, Integer>();
                boards.put(id, board);
            }
            return board;
        }

        Message message(User from, String content) {
            Message m = new Message();
            m.id = String.valueOf(nextId++);
            m.fromId = from.uid;
            m.from = from.name;
            m.content = content;
            m.date = now();
            return m;
        }

        Message systemMessage(String id, String content) {
            Message m = new Message();
            m.id = id;
            m.fromId = "0";
            m.from = "\u7cfb\u7edf";
            m.content = content;
            m.date = now();
            return m;
        }

        void movement(User user, String text) {
            Movement m = new Movement();
            m.uid = user.uid;
            m.message = text;
            movements.add(0, m);
        }

        Challenge challenge(String id) {
            for (Challenge c : challenges) {
                if (c.id.equals(id)) {
                    return c;
                }
            }
            return null;
        }

        /** The XML body for an endpoint path (without /cmgcenter), or null when there is none. */
        String answer(String path, Map<String, String> p, String uidHeader) {
            User me = uidHeader != null && users.containsKey(uidHeader) ? users.get(uidHeader) : users.get(DEFAULT_UID);
            String op = path;
            if (path.startsWith("/op/games/")) {
                int slash = path.indexOf('/', "/op/games/".length());
                op = slash == -1 ? "" : path.substring(slash + 1);
            }
            if (op.equals("auto_reg")) {
                Xml x = new Xml("autoRegResponse").status(0, "\u767b\u5f55\u6210\u529f");
                x.open("user");
                userFields(x, me, ranked(board(BOARD)).indexOf(me.uid) + 1, totalScore(me.uid));
                x.el("ub", "ub" + me.uid);
                x.close("user");
                return x.end();
            }
            if (op.equals("up_nick_name")) {
                String name = p.get("name");
                if (name == null || name.trim().length() == 0) {
                    return reply(1, "\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
                }
                me.name = name;
                movement(me, me.name + " \u4fee\u6539\u4e86\u6635\u79f0");
                return reply(0, "\u6635\u79f0\u4fee\u6539\u6210\u529f");
            }
            if (path.equals("/op/message/send_message")) {
                User to = users.get(p.get("friendId"));
                String content = p.get("message");
                if (to == null) {
                    return reply(1, "\u7528\u6237\u4e0d\u5b58\u5728");
                }
                if (content == null || content.length() == 0) {
                    return reply(1, "\u6d88\u606f\u4e0d\u80fd\u4e3a\u7a7a");
                }
                to.inbox.add(0, message(me, content));
                return reply(0, "\u6d88\u606f\u53d1\u9001\u6210\u529f");
            }
            if (path.equals("/op/message/delete_message")) {
                String id = p.get("msgid");
                for (int i = 0; i < me.inbox.size(); i++) {
                    if (me.inbox.get(i).id.equals(id)) {
                        me.inbox.remove(i);
                        return reply(0, "\u6d88\u606f\u5df2\u5220\u9664");
                    }
                }
                return reply(1, "\u6d88\u606f\u4e0d\u5b58\u5728");
            }
            if (path.equals("/op/message/receive_messages")) {
                return messages(me.inbox, p, true);
            }
            if (path.equals("/op/message/user_sys_msgList")) {
                if ("1".equals(p.get("all_flag"))) {
                    return messages(systemMessages, p, false);
                }
                List<Message> fresh = new ArrayList<Message>();
                for (Message m : systemMessages) {
                    if (me.seenSystem.add(m.id)) {
                        fresh.add(m);
                    }
                }
                return messages(fresh, p, false);
            }
            if (path.startsWith("/op/friend_requests/")) {
                return friends(path.substring("/op/friend_requests/".length()), p, me);
            }
            if (path.equals("/op/user/update_userCfg")) {
                String id = p.get("config_id");
                if (id == null || !me.config.containsKey(id)) {
                    return reply(1, "\u8bbe\u7f6e\u9879\u4e0d\u5b58\u5728");
                }
                me.config.put(id, p.get("config_value"));
                return reply(0, "\u8bbe\u7f6e\u5df2\u4fdd\u5b58");
            }
            if (path.equals("/op/user/user_cfgDetails_list")) {
                Xml x = new Xml("cfgDetailsListResponse").status(0, null);
                String[] names = {"\u5141\u8bb8\u964c\u751f\u4eba\u52a0\u6211\u4e3a\u597d\u53cb", "\u63a5\u6536\u6311\u6218\u901a\u77e5"};
                for (Map.Entry<String, String> e : me.config.entrySet()) {
                    x.open("cfgDetails");
                    x.el("configId", e.getKey());
                    x.el("configName", names[Integer.parseInt(e.getKey()) - 1]);
                    x.el("configValue", e.getValue());
                    x.close("cfgDetails");
                }
                return x.end();
            }
            if (op.startsWith("challenger/")) {
                return challenger(op.substring("challenger/".length()), p, me);
            }
            if (op.equals("leaderboards/")) {
                int score;
                try {
                    score = Integer.parseInt(p.get("score"));
                } catch (NumberFormatException e) {
                    return reply(1, "\u5206\u6570\u4e0d\u6b63\u786e");
                }
                String id = p.get("leaderboard_id");
                Map<String, Integer> board = board(id == null || id.length() == 0 ? BOARD : id);
                Integer best = board.get(me.uid);
                if (best == null || score > best) {
                    board.put(me.uid, score);
                }
                movement(me, me.name + " \u4e0a\u4f20\u4e86\u6210\u7ee9 " + score + " \u5206");
                return reply(0, "\u4e0a\u4f20\u6210\u7ee9\u6210\u529f,\u672c\u6b21\u5f97\u5206 " + score);
            }
            if (op.equals("leaderboards/high_scores") || op.equals("leaderboards/friends_scores")) {
                String id = p.get("leaderboard_id");
                Map<String, Integer> board = board(id == null || id.length() == 0 ? BOARD : id);
                List<String> ranked = ranked(board);
                if (op.endsWith("friends_scores")) {
                    List<String> mine = new ArrayList<String>();
                    for (String uid : ranked) {
                        if (uid.equals(me.uid) || me.friends.contains(uid)) {
                            mine.add(uid);
                        }
                    }
                    ranked = mine;
                }
                Xml x = new Xml("highScoresResponse").status(0, null);
                Page page = new Page(p, ranked.size());
                x.open("highScores", page);
                for (int i = page.from; i < page.to; i++) {
                    User u = users.get(ranked.get(i));
                    x.open("highScore");
                    userFields(x, u, i + 1, board.get(u.uid));
                    x.close("highScore");
                }
                x.close("highScores");
                return x.end();
            }
            if (op.equals("leaderboards/game_type_leaderboard_list")) {
                Xml x = new Xml("gameLeaderboardListResponse").status(0, null);
                x.raw("<leaderboard leaderboardId=\"" + BOARD + "\" parent=\"0\">");
                x.el("title", "\u91d1\u5e01\u6392\u884c");
                x.el("type", "1");
                x.close("leaderboard");
                return x.end();
            }
            if (op.equals("leaderboards/game_levels")) {
                Xml x = new Xml("gameLevelsResponse").status(0, null);
                x.open("levels");
                x.el("title", "\u91d1\u5e01\u6392\u884c");
                x.el("leaderboardId", BOARD);
                x.close("levels");
                return x.end();
            }
            if (op.equals("game_movement") || op.equals("friend_movement") || op.equals("user_movement")) {
                List<Movement> list = new ArrayList<Movement>();
                for (Movement m : movements) {
                    if (op.equals("game_movement")
                            || (op.equals("friend_movement") && me.friends.contains(m.uid))
                            || (op.equals("user_movement") && m.uid.equals(p.get("uid")))) {
                        list.add(m);
                    }
                }
                Xml x = new Xml("movementsResponse").status(0, null);
                Page page = new Page(p, list.size());
                x.open("movements", page);
                for (int i = page.from; i < page.to; i++) {
                    Movement m = list.get(i);
                    User u = users.get(m.uid);
                    x.open("movement");
                    x.el("uid", u.uid);
                    x.el("name", u.name);
                    x.el("profilePictureUrl", avatarUrl(u));
                    x.el("message", m.message);
                    x.close("movement");
                }
                x.close("movements");
                return x.end();
            }
            if (op.equals("user_game_list")) {
                Xml x = new Xml("userGameListResponse").status(0, null);
                Page page = new Page(p, 1);
                x.open("gameList", page);
                if (page.from < page.to) {
                    game(x, "userGame", "1", "\u672c\u6e38\u620f");
                }
                x.close("gameList");
                return x.end();
            }
            if (op.equals("gameStore/recommended_game_list")) {
                String[] names = {"\u4e09\u56fd\u7fa4\u82f1", "\u6c34\u6d52\u5916\u4f20", "\u897f\u6e38\u964d\u9b54"};
                Xml x = new Xml("recommendedGameListResponse").status(0, null);
                Page page = new Page(p, names.length);
                x.open("gameList", page);
                for (int i = page.from; i < page.to; i++) {
                    game(x, "gameInfo", String.valueOf(i + 2), names[i]);
                }
                x.close("gameList");
                return x.end();
            }
            if (op.equals("achievements")) {
                boolean scored = false;
                for (Map<String, Integer> board : boards.values()) {
                    scored |= board.containsKey(me.uid);
                }
                Xml x = new Xml("achievementsResponse").status(0, null);
                achievement(x, "\u521d\u5165\u6e38\u620f\u4e2d\u5fc3", "\u767b\u5f55\u6e38\u620f\u4e2d\u5fc3", 10, true);
                achievement(x, "\u699c\u4e0a\u6709\u540d", "\u4e0a\u4f20\u4e00\u6b21\u6210\u7ee9", 20, scored);
                achievement(x, "\u64c2\u4e3b", "\u5728\u64c2\u53f0\u8d5b\u4e2d\u83b7\u80dc", 50, me.victories > 0);
                return x.end();
            }
            if (op.equals("achievement/achievement_leaderboard")) {
                List<User> list = new ArrayList<User>();
                for (User u : users.values()) {
                    if (!"1".equals(p.get("friend_flag")) || u == me || me.friends.contains(u.uid)) {
                        list.add(u);
                    }
                }
                Xml x = new Xml("achievementLeaderboardResponse").status(0, null);
                Page page = new Page(p, list.size());
                x.open("users", page);
                for (int i = page.from; i < page.to; i++) {
                    User u = list.get(i);
                    x.open("user");
                    userFields(x, u, i + 1, totalScore(u.uid));
                    x.close("user");
                }
                x.close("users");
                return x.end();
            }
            if (op.equals("product_module_list")) {
                Xml x = new Xml("productModuleListResponse").status(0, null);
                String[] modules = {"leaderboard", "achievement", "challenger", "friend", "message", "stroll", "userAccount"};
                for (String m : modules) {
                    x.el(m, "true");
                }
                return x.end();
            }
            return null;
        }

        private String friends(String op, Map<String, String> p, User me) {
            if (op.equals("friend_list") || op.equals("friend_applyList") || op.equals("friend_query")) {
                List<User> list = new ArrayList<User>();
                if (op.equals("friend_list")) {
                    for (String uid : me.friends) {
                        list.add(users.get(uid));
                    }
                } else if (op.equals("friend_applyList")) {
                    for (String uid : me.applyFrom) {
                        list.add(users.get(uid));
                    }
                } else {
                    String name = p.get("name");
                    String tel = p.get("tel");
                    for (User u : users.values()) {
                        if (u != me && (name == null || u.name.indexOf(name) != -1)
                                && (tel == null || u.tel.equals(tel))) {
                            list.add(u);
                        }
                    }
                }
                String wrapper = op.equals("friend_applyList") ? "applyList" : "users";
                Xml x = new Xml("friendsResponse").status(0, null);
                Page page = new Page(p, list.size());
                x.open(wrapper, page);
                for (int i = page.from; i < page.to; i++) {
                    User u = list.get(i);
                    x.open("user");
                    userFields(x, u, i + 1, totalScore(u.uid));
                    x.close("user");
                }
                x.close(wrapper);
                return x.end();
            }
            User other = users.get(p.get("friendId"));
            if (other == null || other == me) {
                return reply(1, "\u7528\u6237\u4e0d\u5b58\u5728");
            }
            if (op.equals("friend_add")) {
                if (me.friends.contains(other.uid)) {
                    return reply(1, "\u4f60\u4eec\u5df2\u7ecf\u662f\u597d\u53cb\u4e86");
                }
                if (me.applyFrom.contains(other.uid)) {
                    return befriend(me, other);
                }
                if (!other.applyFrom.contains(me.uid)) {
                    other.applyFrom.add(me.uid);
                }
                return reply(0, "\u597d\u53cb\u8bf7\u6c42\u5df2\u53d1\u9001");
            }
            if (op.equals("friend_accept")) {
                if (!me.applyFrom.contains(other.uid)) {
                    return reply(1, "\u6ca1\u6709\u8fd9\u4e2a\u597d\u53cb\u8bf7\u6c42");
                }
                return befriend(me, other);
            }
            if (op.equals("friend_ignore")) {
                if (!me.applyFrom.remove(other.uid)) {
                    return reply(1, "\u6ca1\u6709\u8fd9\u4e2a\u597d\u53cb\u8bf7\u6c42");
                }
                return reply(0, "\u5df2\u5ffd\u7565\u597d\u53cb\u8bf7\u6c42");
            }
            if (op.equals("friend_delete")) {
                if (!me.friends.remove(other.uid)) {
                    return reply(1, "\u4f60\u4eec\u8fd8\u4e0d\u662f\u597d\u53cb");
                }
                other.friends.remove(me.uid);
                return reply(0, "\u5df2\u5220\u9664\u597d\u53cb");
            }
            return null;
        }

        private String befriend(User me, User other) {
            me.applyFrom.remove(other.uid);
            other.applyFrom.remove(me.uid);
            me.friends.add(other.uid);
            other.friends.add(me.uid);
            movement(me, me.name + " \u548c " + other.name + " \u6210\u4e3a\u4e86\u597d\u53cb");
            return reply(0, "\u5df2\u6dfb\u52a0\u4e3a\u597d\u53cb");
        }

        private String challenger(String op, Map<String, String> p, User me) {
            if (op.equals("user_challenger")) {
                int played = me.victories + me.failures;
                Xml x = new Xml("userChallengerResponse").status(0, null);
                x.el("victoryNum", String.valueOf(me.victories));
                x.el("failureNum", String.valueOf(me.failures));
                x.el("ratio", (played == 0 ? 0 : me.victories * 100 / played) + "%");
                x.el("honorPoints", String.valueOf(me.honorPoints));
                return x.end();
            }
            if (op.equals("my_challenge_list") || op.equals("my_challenge_exp")) {
                boolean results = op.equals("my_challenge_exp");
                List<Challenge> list = new ArrayList<Challenge>();
                for (Challenge c : challenges) {
                    boolean played = c.scores.containsKey(me.uid);
                    boolean mine = c.type == 5 || me.uid.equals(c.creator) || me.uid.equals(c.opponent);
                    if (mine && (results ? played : (c.type == 5 || !played))) {
                        list.add(c);
                    }
                }
                Xml x = new Xml("challengerListResponse").status(0, null);
                Page page = new Page(p, list.size());
                x.open("challengers", page);
                for (int i = page.from; i < page.to; i++) {
                    challengeFields(x, list.get(i));
                }
                x.close("challengers");
                return x.end();
            }
            if (op.equals("challenge_situation")) {
                Challenge c = challenge(p.get("challenger_id"));
                List<String> ranked = c == null ? new ArrayList<String>() : ranked(c.scores);
                Xml x = new Xml("challengeSituationResponse").status(0, null);
                Page page = new Page(p, ranked.size());
                x.open("users", page);
                for (int i = page.from; i < page.to; i++) {
                    User u = users.get(ranked.get(i));
                    x.open("challengeUser");
                    x.el("name", u.name);
                    x.el("uid", u.uid);
                    x.el("challengeScore", String.valueOf(c.scores.get(u.uid)));
                    x.el("challengeRank", String.valueOf(i + 1));
                    x.close("challengeUser");
                }
                x.close("users");
                return x.end();
            }
            if (op.equals("delete_challenger")) {
                Challenge c = challenge(p.get("challengerId"));
                if (c == null) {
                    return reply(1, "\u6311\u6218\u4e0d\u5b58\u5728");
                }
                challenges.remove(c);
                return reply(0, "\u6311\u6218\u5df2\u5220\u9664");
            }
            if (op.equals("user_sponsor_challenge")) {
                User other = users.get(p.get("by_challenger_uid"));
                if (other == null || other == me) {
                    return reply(1, "\u88ab\u6311\u6218\u7684\u7528\u6237\u4e0d\u5b58\u5728");
                }
                Challenge c = new Challenge();
                c.id = String.valueOf(nextId++);
                c.name = me.name + " \u5411 " + other.name + " \u53d1\u8d77\u6311\u6218";
                c.creator = me.uid;
                c.opponent = other.uid;
                c.type = 0;
                String board = p.get("g_leaderboard_id");
                c.board = board == null || board.length() == 0 ? BOARD : board;
                challenges.add(0, c);
                Xml x = new Xml("sponsorChallengeResponse").status(0, "\u521b\u5efa\u6311\u6218\u6210\u529f");
                challengeFields(x, c);
                return x.end();
            }
            if (op.equals("upload_challenge_score")) {
                Challenge c = challenge(p.get("challenger_id"));
                int score;
                try {
                    score = Integer.parseInt(p.get("challenge_score"));
                } catch (NumberFormatException e) {
                    return reply(1, "\u5206\u6570\u4e0d\u6b63\u786e");
                }
                if (c == null) {
                    return reply(1, "\u6311\u6218\u4e0d\u5b58\u5728");
                }
                Integer before = c.scores.get(me.uid);
                if (before == null || score > before) {
                    c.scores.put(me.uid, score);
                }
                if (c.type == 0) {
                    String otherUid = me.uid.equals(c.creator) ? c.opponent : c.creator;
                    Integer otherScore = c.scores.get(otherUid);
                    User other = users.get(otherUid);
                    if (otherScore != null && before == null && other != null) {
                        if (score > otherScore) {
                            me.victories++;
                            me.honorPoints += 5;
                            other.failures++;
                        } else {
                            me.failures++;
                            other.victories++;
                        }
                    }
                }
                List<String> ranked = ranked(c.scores);
                Xml x = new Xml("uploadChallengeScoreResponse").status(0, "\u4e0a\u4f20\u6311\u6218\u6210\u7ee9\u6210\u529f");
                x.open("user");
                x.el("challengeScore", String.valueOf(c.scores.get(me.uid)));
                x.el("challengeRank", String.valueOf(ranked.indexOf(me.uid) + 1));
                x.close("user");
                return x.end();
            }
            return null;
        }

        // status 1 marks a new arrival; with delivered set, a message says so only on its first delivery
        private String messages(List<Message> list, Map<String, String> p, boolean delivered) {
            Xml x = new Xml("messagesResponse").status(0, null);
            Page page = new Page(p, list.size());
            x.open("messages", page);
            for (int i = page.from; i < page.to; i++) {
                Message m = list.get(i);
                x.open("message");
                x.el("msgid", m.id);
                x.el("msgfromid", m.fromId);
                x.el("msgfrom", m.from);
                x.el("content", m.content);
                x.el("dateline", m.date);
                x.el("status", String.valueOf(m.status));
                x.close("message");
                if (delivered) {
                    m.status = 0;
                }
            }
            x.close("messages");
            return x.end();
        }

        private void userFields(Xml x, User u, int rank, Integer score) {
            x.el("uid", u.uid);
            x.el("nickName", u.name);
            x.el("rank", String.valueOf(rank));
            x.el("score", String.valueOf(score == null ? 0 : score));
            x.el("gameFeint", String.valueOf(u.honorPoints));
            x.el("profilePictureUrl", avatarUrl(u));
            x.el("province", u.province);
            x.el("city", u.city);
            x.el("mood", u.mood);
            x.el("achievementNum", String.valueOf(1 + (totalScore(u.uid) > 0 ? 1 : 0) + (u.victories > 0 ? 1 : 0)));
        }

        private void challengeFields(Xml x, Challenge c) {
            x.open("challenger");
            x.el("challengerId", c.id);
            x.el("content", c.name);
            x.el("challengerUid", c.creator);
            x.el("challengerType", String.valueOf(c.type));
            x.el("participantNum", String.valueOf(c.scores.size()));
            x.el("leaderboardId", c.board);
            x.close("challenger");
        }

        private void game(Xml x, String tag, String id, String name) {
            x.open(tag);
            x.el("productName", name);
            x.el("productId", id);
            x.el("gameImgUrl", IMAGE_HOST + "/img/game/" + id + ".png");
            x.el("userNum", String.valueOf(users.size() * 100 + Integer.parseInt(id)));
            x.el("gameDetailsUrl", IMAGE_HOST + "/cmgcenter/games/" + id);
            x.close(tag);
        }

        private void achievement(Xml x, String title, String description, int feint, boolean unlocked) {
            x.open("achievement");
            x.el("title", title);
            x.el("description", description);
            x.el("feint", String.valueOf(feint));
            x.el("isUnlocked", String.valueOf(unlocked));
            if (unlocked) {
                x.el("unlockDate", now().substring(0, 10));
            }
            x.close("achievement");
        }

        private String avatarUrl(User u) {
            return IMAGE_HOST + "/img/avatar/" + u.uid + ".png";
        }

        private int totalScore(String uid) {
            Integer s = board(BOARD).get(uid);
            return s == null ? 0 : s;
        }

        private static List<String> ranked(final Map<String, Integer> scores) {
            List<String> list = new ArrayList<String>(scores.keySet());
            Collections.sort(list, new Comparator<String>() {
                public int compare(String a, String b) {
                    return scores.get(b).compareTo(scores.get(a));
                }
            });
            return list;
        }

        private static String reply(int status, String message) {
            return new Xml("response").status(status, message).end();
        }

        private static String now() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
    }

    /** pageNo (from 1) and pageSize of a list request, and the slice they select. */
    static class Page {
        int count;
        int current;
        int from;
        int to;

        Page(Map<String, String> p, int total) {
            int size = number(p.get("pageSize"), 10);
            if (size < 1) {
                size = 10;
            }
            count = Math.max(1, (total + size - 1) / size);
            current = Math.min(Math.max(1, number(p.get("pageNo"), 1)), count);
            from = Math.min(total, (current - 1) * size);
            to = Math.min(total, from + size);
        }

        private static int number(String text, int otherwise) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /** Builds a reply; elements with an empty value are left out (the client's parsers need a text). */
    static class Xml {
        private final StringBuilder sb = new StringBuilder();
        private final String root;

        Xml(String root) {
            this.root = root;
            sb.append('<').append(root).append('>');
        }

        Xml status(int status, String message) {
            el("status", String.valueOf(status));
            el("message", message);
            return this;
        }

        void open(String tag) {
            sb.append('<').append(tag).append('>');
        }

        void open(String tag, Page page) {
            sb.append('<').append(tag).append(" pagecount=\"").append(page.count)
                    .append("\" currentPage=\"").append(page.current).append("\">");
        }

        void close(String tag) {
            sb.append("</").append(tag).append('>');
        }

        void raw(String text) {
            sb.append(text);
        }

        void el(String tag, String value) {
            if (value == null || value.length() == 0) {
                return;
            }
            sb.append('<').append(tag).append('>');
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '<') {
                    sb.append("&lt;");
                } else if (c == '>') {
                    sb.append("&gt;");
                } else if (c == '&') {
                    sb.append("&amp;");
                } else {
                    sb.append(c);
                }
            }
            sb.append("</").append(tag).append('>');
        }

        String end() {
            close(root);
            return sb.toString();
        }
    }
}
