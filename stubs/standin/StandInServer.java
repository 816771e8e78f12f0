// Stand-in for the Art Duel game server, which can't be had. A plain in-memory HTTP server on
// 127.0.0.1 that answers every DrawDuelService endpoint, PingApi's GET /, the VK photo upload
// (/vkupload/) and the pictures it and the VK and Facebook stand-ins name (/avatar/), each answer
// computed from what the app sends. Not a model of any real server.
// Words come from stubs/standin-words.txt (system property artduel.words overrides the path).
// Run from the project root: java -cp target/classes:<gson jar> standin.StandInServer [port [proxyPort]]
// (defaults 18905, or system property artduel.server.port, and 18906 for the proxy).
package standin;

import com.garbevan.artduel.dbClasses.*;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {

    public static class User {
        public int id, coins = 100, rating, weekRating, week, vkId, currentBrush, likes, dislikes, drawed, answered;
        public int loginColor = 0xFF000000, galleryLimit = 30;
        public String login, md5, name, mail = "", avatar = "", vkName = "", colors = "", brushes = "";
        public String refererId = "", messageForUser = "";            // referer_id sent at registration; text for the next login
        public int gift, writerAlerts, censureAlerts;                  // coins given at the next login; complaints received
        public boolean randomGames = true;                             // getRandomGames of the last login
        public boolean advertFree;
        public long lastDate = System.currentTimeMillis();
        public Set<Integer> blackList = new HashSet<>(), rewardsTaken = new HashSet<>();
        public Map<Integer, String> notes = new HashMap<>();     // subject's user id -> note text
    }

    public static class Game {
        public int id, first, second, round = 1, drawer, wordId, wordCoins, notifyCount;
        public String word = "", picture = "";
        public boolean complete;                                  // the last answer guessed the word
        public long lastDate = System.currentTimeMillis();
        public ArrayList<WordClass> words;                        // offered to the player who picks
        public Map<Integer, String> pending = new HashMap<>();    // user id (0 = not joined yet) -> WORDS..WATCH
        public Map<Integer, String> messages = new HashMap<>();   // user id -> message sent with the drawing

        int other(int userId) {
            return userId == first ? second : first;
        }
    }

    public static class Pic {
        public int id, userId, likes, dislikes;
        public String word, picture;
        public boolean gallery, published, banned;
        public String eventDay = "";                              // day of the event it was sent to
        public long date = System.currentTimeMillis();
    }

    static final String WORDS = "words", DRAW = "draw", ANSWER = "answer", WATCH = "watch";
    static final String PROXY_AUTH = "Basic " + Base64.getEncoder().encodeToString("artduel:artduel".getBytes(UTF_8));
    static final long DAY = 24 * 3600 * 1000L;
    // achievements 1-3 count drawings, guesses and likes; each is reached at 10 and gives 20 coins
    static final String[] ACHIV_NAMES = {"Художник", "Знаток", "Любимец публики"};
    static final String[] ACHIV_TEXTS = {"Нарисовать 10 рисунков", "Угадать 10 рисунков", "Получить 10 лайков"};

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final List<WordClass> wordList = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private final Map<Integer, Pic> pics = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final List<byte[]> uploads = new ArrayList<>();
    private final List<HttpServer> listeners = new ArrayList<>();
    private int port, nextGameId = 1, nextPicId = 1;
    public boolean finalEventFinished;                            // the final's voting is over
    public int days;                                              // the event's calendar runs this many days ahead (a new day's word)
    public final Map<String, String> replies = new HashMap<>();   // path -> the reply a test sets in place of the server's ("": 204, no body)

    public static StandInServer start(int port) {
        StandInServer s = new StandInServer();
        s.port = port;
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("artduel.words", "stubs/standin-words.txt")), UTF_8)) {
                WordClass w = new WordClass();
                w.id = s.wordList.size() + 1;
                w.word = line.split("\\|")[0];
                w.descript = line.split("\\|")[1];
                s.wordList.add(w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.listen(port, false);
        return s;
    }

    // A second listener on the same state: the backup route, an HTTP proxy that asks for artduel/artduel.
    public void startProxy(int proxyPort) {
        listen(proxyPort, true);
    }

    public void stop() {
        for (HttpServer h : listeners) h.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("artduel.server.port", 18905));
        s.startProxy(args.length > 1 ? Integer.parseInt(args[1]) : 18906);
        System.out.println("Stand-in server on 127.0.0.1:" + s.port);
        Thread.currentThread().join();
    }

    // ---- what the server holds, for tests

    public synchronized User user(String login) {
        for (User u : users) if (u.login.equals(login)) return u;
        return null;
    }

    public synchronized List<Game> games() {
        return new ArrayList<>(games.values());
    }

    public synchronized List<Pic> pictures() {
        return new ArrayList<>(pics.values());
    }

    public synchronized List<String> log() {          // alerts, messages, word suggestions
        return new ArrayList<>(log);
    }

    public synchronized List<byte[]> uploads() {      // photos posted to /vkupload/
        return new ArrayList<>(uploads);
    }

    // ---- HTTP

    private void listen(int listenPort, final boolean proxy) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", listenPort), 0);
            http.createContext("/", ex -> exchange(ex, proxy));
            http.start();
            listeners.add(http);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Through the proxy the request line holds an absolute URI; getPath() is the same either way.
    private void exchange(HttpExchange ex, boolean proxy) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        int code = 200;
        String reply = "";
        if (proxy && !PROXY_AUTH.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
            ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"artduel\"");
            code = 407;
        } else {
            try {
                // a ping takes a few ms, as over a network: the app's ping race counts only times above 0 ms
                if (ex.getRequestURI().getPath().equals("/")) pause(5);
                reply = answer(ex.getRequestURI().getPath(), body, ex.getRequestHeaders().getFirst("Content-Type"));
                if (reply == null) {
                    code = 404;
                    reply = "";
                } else if (reply.isEmpty()) {
                    code = 204;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
            }
        }
        byte[] out = reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (code == 404 && ex.getRequestURI().getPath().startsWith("/avatar/")) {
            out = avatar(ex.getRequestURI().getPath());
            code = 200;
            ex.getResponseHeaders().set("Content-Type", "image/png");
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // Each endpoint is the method named after its path; one taking a User needs login, md5 and user_id to match.
    private synchronized String answer(String path, byte[] body, String contentType) {
        if (replies.containsKey(path)) return replies.get(path);
        if (path.equals("/")) return gson.toJson(randomWords(1).get(0));
        if (path.equals("/vkupload/")) return upload(body, contentType);
        for (Method m : getClass().getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (!m.getName().equals(path.replace("/", "")) || params.length == 0
                    || params[params.length - 1].getPackage() != SimpleInfo.class.getPackage()) continue;
            try {
                Object req = gson.fromJson(new String(body, UTF_8), params[params.length - 1]);
                Object res;
                if (params.length == 1) {
                    res = m.invoke(this, req);
                } else {
                    User me = user((Integer) get(req, "user_id"));
                    if (me == null || !me.login.equals(get(req, "login")) || !me.md5.equals(get(req, "md5"))) {
                        res = fail(m.getReturnType().getDeclaredConstructor().newInstance(), "Ошибка авторизации, войдите в аккаунт заново");
                    } else {
                        me.lastDate = System.currentTimeMillis();
                        res = m.invoke(this, me, req);
                    }
                }
                fill(res);
                return gson.toJson(res);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    // multipart/form-data with one part, the photo
    private String upload(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String s = new String(body, ISO_8859_1);
        int start = s.indexOf("\r\n\r\n", s.indexOf(boundary)) + 4;
        byte[] photo = Arrays.copyOfRange(body, start, s.indexOf("\r\n" + boundary, start));
        uploads.add(photo);
        JsonObject reply = new JsonObject();
        reply.addProperty("server", port);
        reply.addProperty("photo", String.valueOf(uploads.size()));
        reply.addProperty("hash", md5(photo));
        return reply.toString();
    }

    // the pictures the VK and Facebook stand-ins and the achievements name (/avatar/<name>.png): 100x100, in a colour
    // taken from the name
    private static byte[] avatar(String path) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(100, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) image.setRGB(x, y, path.hashCode());
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- account

    RegisterLoginsSimpleResult registeruser(RegisterInfo r) {
        RegisterLoginsSimpleResult res = new RegisterLoginsSimpleResult();
        if (user(r.login) != null) {
            res.availableLogins = new ArrayList<>();
            for (int i = 1; res.availableLogins.size() < 3; i++) {
                if (user(r.login + i) == null) res.availableLogins.add(r.login + i);
            }
            return fail(res, "Логин " + r.login + " уже занят");
        }
        User u = new User();
        u.id = users.size() + 1;
        u.login = r.login;
        u.md5 = r.md5;
        if (r.referer_id != null) u.refererId = r.referer_id;
        u.name = r.login;
        if (r.mail != null) u.mail = r.mail;
        users.add(u);
        if (r.referer_id != null && r.referer_id.matches("\\d{1,9}") && user(Integer.parseInt(r.referer_id)) != null) {
            gain(user(Integer.parseInt(r.referer_id)), 70);
        }
        return ok(res);
    }

    LoginResult loginuser(LoginInfo r) {
        LoginResult res = new LoginResult();
        User u = user(r.login);
        if (u == null || !u.md5.equals(r.md5)) return fail(res, "Неверный логин или пароль");
        u.lastDate = System.currentTimeMillis();
        res.user_id = u.id;
        res.user_mail = u.mail;
        res.user_name = u.name;
        res.user_brushes = u.brushes;
        res.current_brush = u.currentBrush;
        res.user_coins = u.coins;
        res.user_level = level(u);
        res.user_avatar = u.avatar;
        res.achiv_available = false;
        for (Achivments a : achivments(u)) {
            if (a.reward_taken == 0 && a.achiv_counter >= a.triger_value) res.achiv_available = true;
        }
        res.rating = u.rating;
        res.colors = u.colors;
        res.login_color = String.valueOf(u.loginColor);
        res.galleryCount = gallery(u).size();
        res.galleryLimit = u.galleryLimit;
        res.advert_free = u.advertFree;
        if (r.getRandomGames != null) u.randomGames = r.getRandomGames;
        gain(u, u.gift);
        res.give_gift = u.gift;
        res.user_coins = u.coins;
        res.messageForUser = u.messageForUser;
        u.gift = 0;
        u.messageForUser = "";
        ok(res);
        // complaints: mes1 writes the answer instead of drawing, mes2 obscene drawings, mes3 both
        res.message = u.writerAlerts > 0 ? (u.censureAlerts > 0 ? "mes3" : "mes1") : u.censureAlerts > 0 ? "mes2" : "";
        return res;
    }

    SimpleResult updateaccountinfo(User me, UpdateAccountInfo r) {
        me.md5 = r.new_md5;
        me.name = r.new_name;
        SimpleResult res = ok(new SimpleResult());
        res.message = "Данные аккаунта сохранены";
        return res;
    }

    SimpleResult savevkid(User me, VkSaveInfo r) {
        me.vkId = r.vk_id;
        me.vkName = r.vk_name;
        me.avatar = r.photo;
        return ok(new SimpleResult());
    }

    SimpleResult saveavatar(User me, VkSaveInfo r) {
        me.avatar = r.photo;
        return ok(new SimpleResult());
    }

    SimpleResult disconnectvk(User me, SimpleInfo r) {
        me.vkId = 0;
        me.vkName = "";
        me.avatar = "";
        return ok(new SimpleResult());
    }

    StatisticResult getstatistic(User me, StatisticInfo r) {
        StatisticResult res = new StatisticResult();
        User u = user(r.user_statistic);
        if (u == null) return fail(res, "Игрок не найден");
        res.like_count = u.likes;
        res.dislike_count = u.dislikes;
        res.answered = u.answered;
        res.drawed = u.drawed;
        res.rating = u.rating;
        res.opponent_id = u.id;
        res.username = u.name;
        res.achivments = achivments(u);
        res.user_level = level(u);
        res.user_note = me.notes.get(u.id);
        res.last_date = date(u.lastDate);
        return ok(res);
    }

    SimpleResult saveusernote(User me, UserNoteInfo r) {
        me.notes.put(r.opponent_id, r.note_text);
        return ok(new SimpleResult());
    }

    SearchPeoples searchusers(User me, SearchUserInfo r) {
        SearchPeoples res = new SearchPeoples();
        res.userInfo = new ArrayList<>();
        for (User u : users) {
            if (u.name.toLowerCase().contains(r.searchString.toLowerCase())) res.userInfo.add(info(u.id));
        }
        return ok(res);
    }

    SearchPeoples getvkfriends(User me, GetVKFriendsInfo r) {
        SearchPeoples res = new SearchPeoples();
        res.userInfo = new ArrayList<>();
        for (User u : users) {
            if (u.vkId != 0 && r.vk_ids != null && r.vk_ids.contains(u.vkId)) res.userInfo.add(info(u.id));
        }
        return ok(res);
    }

    SimpleResult removefromblacklist(User me, VkNewGameInfo r) {
        me.blackList.remove(r.friend_id);
        SimpleResult res = ok(new SimpleResult());
        res.message = "Игрок удален из черного списка";
        return res;
    }

    RatingResult getratings(User me, SimpleInfo r) {
        RatingResult res = new RatingResult();
        res.user_places = new ArrayList<>();
        res.user_places_weekly = new ArrayList<>();
        List<User> byRating = new ArrayList<>(users);
        byRating.sort((a, b) -> b.rating - a.rating);
        for (User u : byRating) {
            res.user_places.add(ratingRow(u, u.rating, res.user_places.size() + 1));
            if (u == me) {
                res.myPlace = res.user_places.size();
                res.myRating = u.rating;
            }
        }
        byRating.sort((a, b) -> weekRating(b) - weekRating(a));
        for (User u : byRating) {
            res.user_places_weekly.add(ratingRow(u, weekRating(u), res.user_places_weekly.size() + 1));
            if (u == me) {
                res.myPlaceWeekly = res.user_places_weekly.size();
                res.myRatingWeekly = weekRating(u);
            }
        }
        return ok(res);
    }

    AchivResult getachivments(User me, SimpleInfo r) {
        AchivResult res = new AchivResult();
        res.achivments = achivments(me);
        return ok(res);
    }

    TakeAchivResult takeachivreward(User me, TakeAchivInfo r) {
        TakeAchivResult res = new TakeAchivResult();
        for (Achivments a : achivments(me)) {
            if (a.id == r.achiv_id && a.reward_taken == 0 && a.achiv_counter >= a.triger_value) {
                me.rewardsTaken.add(a.id);
                gain(me, a.reward);
                res.coins = me.coins;
                res.user_level = level(me);
                return ok(res);
            }
        }
        res.coins = me.coins;
        return fail(res, "Награда пока недоступна");
    }

    // ---- coins and purchases; 9999 coins means unlimited

    BuyCoinsResult addcoins(User me, BuyCoinsInfo r) {
        if (r.coins == 9999) me.coins = 9999;
        else gain(me, r.coins);
        BuyCoinsResult res = new BuyCoinsResult();
        res.coins = me.coins;
        return ok(res);
    }

    BuyColorResult buycolor(User me, BuyColorsInfo r) {
        BuyColorResult res = new BuyColorResult();
        boolean paid = pay(me, r.price);
        if (paid) me.colors = me.colors.isEmpty() ? String.valueOf(r.color) : me.colors + "," + r.color;
        res.colors = me.colors;
        res.coins = me.coins;
        return paid ? ok(res) : fail(res, "Недостаточно монет");
    }

    BuyColorResult editcolors(User me, ColorsEditInfo r) {
        me.colors = r.colors;
        BuyColorResult res = new BuyColorResult();
        res.colors = me.colors;
        res.coins = me.coins;
        return ok(res);
    }

    BuyBrushResult buybrush(User me, BuyBrushInfo r) {
        BuyBrushResult res = new BuyBrushResult();
        boolean owned = Arrays.asList(me.brushes.split(",")).contains(String.valueOf(r.brush));
        boolean paid = owned || pay(me, r.price);
        if (paid) {
            if (!owned) me.brushes = me.brushes.isEmpty() ? String.valueOf(r.brush) : me.brushes + "," + r.brush;
            me.currentBrush = r.brush;
        }
        res.brushes = me.brushes;
        res.currentBrush = me.currentBrush;
        res.coins = me.coins;
        return paid ? ok(res) : fail(res, "Недостаточно монет");
    }

    BuyLoginColorResult buylogincolor(User me, BuyLoginColorInfo r) {
        BuyLoginColorResult res = new BuyLoginColorResult();
        boolean paid = pay(me, 99);
        if (paid) me.loginColor = r.color;
        res.color = String.valueOf(me.loginColor);
        res.coins = me.coins;
        return paid ? ok(res) : fail(res, "Недостаточно монет");
    }

    UpdateWordResult getnewwords(User me, SimpleInfo r) {
        UpdateWordResult res = new UpdateWordResult();
        boolean paid = pay(me, 2);
        if (paid) res.words = randomWords(3);
        res.coins = me.coins;
        return paid ? ok(res) : fail(res, "Недостаточно монет");
    }

    UpdateWordResult getnewwordsvideo(User me, SimpleInfo r) {
        UpdateWordResult res = new UpdateWordResult();
        res.words = randomWords(3);
        res.coins = me.coins;
        return ok(res);
    }

    SimpleResult usebombs(User me, SimpleInfo r) {
        return pay(me, 2) ? ok(new SimpleResult()) : fail(new SimpleResult(), "Недостаточно монет");
    }

    BuyCoinsResult useofflineskip(User me, SimpleInfo r) {
        BuyCoinsResult res = new BuyCoinsResult();
        boolean paid = pay(me, 10);
        res.coins = me.coins;
        return paid ? ok(res) : fail(res, "Недостаточно монет");
    }

    SimpleResult sendsimpleinfo(User me, SimpleInfo r) {
        return logged("sendsimpleinfo " + me.id);
    }

    SimpleResult grouppublish(User me, SimpleInfo r) {
        return ok(new SimpleResult());
    }

    // ---- logged only

    SimpleResult messageus(User me, MessageUsInfo r) {
        return logged("messageus " + me.id + " " + r.mail + " " + r.message);
    }

    SimpleResult alertuser(User me, AlertInfo r) {
        User o = user(r.opponent_id);
        if (o != null && r.isWriter) o.writerAlerts++;
        if (o != null && r.isCensure) o.censureAlerts++;
        return logged("alertuser " + me.id + " " + r.opponent_id + " game " + r.gameId + " writer " + r.isWriter
                + " nik " + r.isNik + " censure " + r.isCensure);
    }

    SimpleResult newwordapi(User me, NewWordInfo r) {
        return logged("newwordapi " + me.id + " " + r.newword);
    }

    SimpleResult alertpicture(User me, PictureByIdInfo r) {
        return logged("alertpicture " + me.id + " " + r.pictureId);
    }

    SimpleResult alerteventpicture(User me, PictureByIdInfo r) {
        return logged("alerteventpicture " + me.id + " " + r.pictureId);
    }

    // ---- games

    NextActivities newgameapi(User me, NewGameInfo r) {
        for (Game g : games.values()) {
            if (g.second == 0 && g.first != me.id) {
                g.second = me.id;
                g.lastDate = System.currentTimeMillis();
                if (g.pending.containsKey(0)) g.pending.put(me.id, g.pending.remove(0));
                return nextActivities(me, g);
            }
        }
        return nextActivities(me, newGame(me.id, 0));
    }

    NextActivities startgamebyid(User me, VkNewGameInfo r) {
        if (me.blackList.contains(r.friend_id)) return fail(new NextActivities(), "Игрок находится в вашем черный списке");
        if (user(r.friend_id) == null) return fail(new NextActivities(), "Игрок не найден");
        return nextActivities(me, newGame(me.id, r.friend_id));
    }

    NextActivities nextactivities(User me, NextActivitiesInfo r) {
        Game g = games.get(r.game_id);
        if (g == null || (g.first != me.id && g.second != me.id)) return fail(new NextActivities(), "Игра не найдена");
        if (!g.pending.containsKey(me.id)) return fail(nextActivities(me, g), "Ожидайте хода соперника");
        NextActivities n = nextActivities(me, g);
        if (Boolean.TRUE.equals(n.is_watch)) g.pending.remove(me.id);                  // a result is watched once
        return n;
    }

    NextActivities notifyuser(User me, NextActivitiesInfo r) {
        Game g = games.get(r.game_id);
        if (g == null) return fail(new NextActivities(), "Игра не найдена");
        g.notifyCount++;
        NextActivities n = new NextActivities();
        n.coins = me.coins;
        n.game_id = g.id;
        return ok(n);
    }

    MovesResult getgamesapi(User me, NewGameInfo r) {
        MovesResult res = new MovesResult();
        res.myMoves = new ArrayList<>();
        res.otherMoves = new ArrayList<>();
        res.userInfos = new ArrayList<>();
        List<Game> mine = new ArrayList<>();
        for (Game g : games.values()) if (g.first == me.id || g.second == me.id) mine.add(g);
        mine.sort((a, b) -> Long.compare(b.lastDate, a.lastDate));
        Set<Integer> opponents = new LinkedHashSet<>();
        for (Game g : mine) {
            GameClass c = new GameClass();
            c.game_id = g.id;
            c.first_user_id = g.first;
            c.second_user_id = g.second;
            c.last_date = date(g.lastDate);
            c.notify_count = g.notifyCount;
            (g.pending.containsKey(me.id) ? res.myMoves : res.otherMoves).add(c);
            opponents.add(g.other(me.id));
        }
        for (int id : opponents) res.userInfos.add(info(id));
        res.user_coins = me.coins;
        return ok(res);
    }

    SimpleResult updatewordinfo(User me, WordInfo r) {
        Game g = games.get(r.game_id);
        if (g == null || !WORDS.equals(g.pending.get(me.id))) return fail(new SimpleResult(), "Игра не найдена");
        g.word = r.word;
        g.wordId = r.word_id;
        g.pending.put(me.id, DRAW);
        g.lastDate = System.currentTimeMillis();
        return ok(new SimpleResult());
    }

    // the drawing of a round; false when the opponent left the game
    SimpleResult answeronquestion(User me, SaveGameInfo r) {
        Game g = games.get(r.gameId);
        if (g == null || !DRAW.equals(g.pending.get(me.id))) return fail(new SimpleResult(), "Игра не найдена");
        g.picture = r.imagePicture;
        g.drawer = me.id;
        g.wordCoins = g.word.length();
        g.messages.put(me.id, r.textMessage);
        g.pending.remove(me.id);
        g.pending.put(g.other(me.id), ANSWER);
        g.lastDate = System.currentTimeMillis();
        me.drawed++;
        newPic(me, g.word, r.imagePicture, Boolean.TRUE.equals(r.isSave));
        return ok(new SimpleResult());
    }

    // complete 1: guessed, both players get the word's coins; the drawer then watches, the guesser picks words
    SimpleResult completegame(User me, CompleteInfo r) {
        Game g = games.get(r.game_id);
        if (g == null || !ANSWER.equals(g.pending.get(me.id))) return fail(new SimpleResult(), "Игра не найдена");
        g.complete = r.complete == 1;
        if (g.complete) {
            me.answered++;
            for (User u : Arrays.asList(me, user(g.drawer))) {
                gain(u, g.wordCoins);
                addRating(u, g.wordCoins);
            }
        }
        g.pending.put(g.drawer, WATCH);
        g.pending.put(me.id, WORDS);
        g.words = randomWords(3);
        g.round++;
        g.lastDate = System.currentTimeMillis();
        return ok(new SimpleResult());
    }

    SimpleResult deletegame(User me, DeleteGameInfo r) {
        Game g = games.get(r.game_id);
        if (g == null || (g.first != me.id && g.second != me.id)) return fail(new SimpleResult(), "Игра не найдена");
        games.remove(g.id);
        if (r.is_blacked && g.other(me.id) != 0) me.blackList.add(g.other(me.id));
        return ok(new SimpleResult());
    }

    SimpleResult likedislike(User me, LikeInfo r) {
        User u = user(r.opponent_id);
        if (u == null) return fail(new SimpleResult(), "Игрок не найден");
        u.likes += r.rate_count;
        return ok(new SimpleResult());
    }

    NextActivitiesOffline getofflinegame(User me, NextActivitiesOfflineInfo r) {
        NextActivitiesOffline res = new NextActivitiesOffline();
        res.coins = me.coins;
        List<Pic> others = new ArrayList<>();
        for (Pic p : pics.values()) if (p.userId != me.id) others.add(p);
        if (others.isEmpty()) return fail(res, "Пока нет рисунков для игры, попробуйте позднее");
        Pic p = others.get(random.nextInt(others.size()));
        res.word = p.word;
        res.picture = p.picture;
        res.author = user(p.userId).name;
        return ok(res);
    }

    // ---- gallery, history and the roll

    GalleryResult getgallery(User me, GalleryInfo r) {
        GalleryResult res = new GalleryResult();
        res.savedPictures = new ArrayList<>();
        User owner = user(r.user_statistic);
        if (owner == null) return fail(res, "Игрок не найден");
        for (Pic p : gallery(owner)) if (owner == me || p.published) res.savedPictures.add(saved(p));
        // the drawings the device already holds (own gallery) are left out
        for (SavedPictures s : res.savedPictures) if (owner == me && r.pictures_id != null && r.pictures_id.contains(s.id)) s.picture = null;
        return ok(res);
    }

    // own pictures not in the gallery from the last 24 hours, newest 25
    GalleryResult gethistory(User me, GalleryInfo r) {
        GalleryResult res = new GalleryResult();
        res.savedPictures = new ArrayList<>();
        for (Pic p : newest(pics.values())) {
            if (p.userId == me.id && !p.gallery && p.date > System.currentTimeMillis() - DAY && res.savedPictures.size() < 25) {
                res.savedPictures.add(saved(p));
            }
        }
        return ok(res);
    }

    HistoryResult savehistorypicture(User me, PictureByIdInfo r) {
        HistoryResult res = new HistoryResult();
        Pic p = pics.get(r.pictureId);
        if (p == null || p.userId != me.id) return fail(res, "Рисунок не найден");
        if (gallery(me).size() >= me.galleryLimit) return fail(res, "Галерея заполнена");
        p.gallery = true;
        res.pictureId = p.id;
        return ok(res);
    }

    PublicateResult publicatepicture(User me, PictureByIdInfo r) {
        PublicateResult res = new PublicateResult();
        Pic p = pics.get(r.pictureId);
        if (p == null || p.userId != me.id) return fail(res, "Рисунок не найден");
        p.published = !p.published;
        res.isPublicated = p.published;
        return ok(res);
    }

    // out of the gallery: it then shows in the history
    SimpleResult deletepicture(User me, PictureByIdInfo r) {
        Pic p = pics.get(r.pictureId);
        if (p == null || p.userId != me.id) return fail(new SimpleResult(), "Рисунок не найден");
        p.gallery = false;
        p.published = false;
        p.date = System.currentTimeMillis();
        return ok(new SimpleResult());
    }

    PictureResult getpicturebyid(User me, PictureByIdInfo r) {
        PictureResult res = new PictureResult();
        if (!pics.containsKey(r.pictureId)) return fail(res, "Рисунок не найден");
        res.pictureInfo = saved(pics.get(r.pictureId));
        return ok(res);
    }

    SimpleResult likedislikepicture(User me, LikeGalleryInfo r) {
        Pic p = pics.get(r.pictureId);
        if (p == null) return fail(new SimpleResult(), "Рисунок не найден");
        p.likes++;
        user(p.userId).likes++;
        return ok(new SimpleResult());
    }

    RollResult getrolls(User me, RollsEconomInfo r) {
        RollResult res = new RollResult();
        List<Pic> published = new ArrayList<>();
        for (Pic p : pics.values()) if (p.gallery && p.published && !p.banned) published.add(p);
        res.rollNew = savedList(newest(published));
        List<Pic> week = new ArrayList<>();
        for (Pic p : mostLiked(published)) if (p.date > System.currentTimeMillis() - 7 * DAY) week.add(p);
        res.roll7day = savedList(week);
        res.rollMain = savedList(mostLiked(published));
        res.userNames = authors(published);
        return ok(res);
    }

    RollSearchResult searchroll(User me, SearchUserInfo r) {
        RollSearchResult res = new RollSearchResult();
        List<Pic> found = new ArrayList<>();
        for (Pic p : newest(pics.values())) {
            if (p.gallery && p.published && !p.banned && p.word.contains(r.searchString.toUpperCase())) found.add(p);
        }
        res.roll = savedList(found);
        res.userNames = authors(found);
        return ok(res);
    }

    // ---- the event of the day: draw today's word

    EventResultNew getevent(User me, RollsEconomInfo r) {
        EventResultNew res = new EventResultNew();
        res.word = eventWord().word;
        res.comment = eventWord().descript;
        List<Pic> today = eventPics(today());
        res.pictures = new ArrayList<>();
        for (Pic p : today) {
            if (p.userId == me.id) res.myPicture = saved(p);
            EventPictureInfo e = new EventPictureInfo();
            e.id = p.id;
            e.picture = p.picture;
            res.pictures.add(e);
        }
        res.rollNew = savedList(newest(today));
        res.rollToday = savedList(mostLiked(today));
        res.rollLeaders = savedList(mostLiked(today).subList(0, Math.min(3, today.size())));
        res.userNames = authors(today);
        return ok(res);
    }

    EventMoveResult eventmove(User me, SimpleInfo r) {
        EventMoveResult res = new EventMoveResult();
        for (Pic p : eventPics(today())) {
            if (p.userId == me.id) {
                res.myPicture = new EventPicture();
                res.myPicture.id = p.id;
                res.myPicture.user_id = p.userId;
                res.myPicture.picture = p.picture;
                res.myPicture.word = p.word;
                res.myPicture.like_count = p.likes;
                res.myPicture.dislike_count = p.dislikes;
                res.isAlready = true;
            }
        }
        res.isDraw = res.myPicture == null;
        return ok(res);
    }

    // leaders of all events so far
    FinalEventResult getfinalevent(User me, SimpleInfo r) {
        FinalEventResult res = new FinalEventResult();
        res.word = eventWord().word;
        res.comment = eventWord().descript;
        res.rollLeaders = new ArrayList<>();
        List<Pic> leaders = mostLiked(eventPics(null));
        leaders = leaders.subList(0, Math.min(10, leaders.size()));
        for (Pic p : leaders) {
            SavedFinalEventPictures s = new SavedFinalEventPictures();
            s.id = p.id;
            s.rownum = res.rollLeaders.size() + 1;
            s.user_id = p.userId;
            s.picture = p.picture;
            s.word = p.word;
            s.comment = "";
            s.like_count = p.likes;
            s.dislike_count = p.dislikes;
            res.rollLeaders.add(s);
        }
        res.userNames = authors(leaders);
        res.isFinished = finalEventFinished;
        return ok(res);
    }

    SimpleResult saveeventdrawing(User me, SaveGameInfo r) {
        if (!eventWord().word.equals(r.word)) return fail(new SimpleResult(), "Это не слово события");
        for (Pic p : eventPics(today())) {
            if (p.userId == me.id) {
                p.picture = r.imagePicture;
                p.date = System.currentTimeMillis();
                return ok(new SimpleResult());
            }
        }
        newPic(me, r.word, r.imagePicture, Boolean.TRUE.equals(r.isSave)).eventDay = today();
        me.drawed++;
        return ok(new SimpleResult());
    }

    SimpleResult deleteeventpicture(User me, PictureByIdInfo r) {
        Pic p = pics.get(r.pictureId);
        if (p == null || p.userId != me.id || !p.eventDay.equals(today())) return fail(new SimpleResult(), "Рисунок не найден");
        p.eventDay = "";
        return ok(new SimpleResult());
    }

    // back to the top of the event's newest list
    SimpleResult updatepicture(User me, PictureByIdInfo r) {
        Pic p = pics.get(r.pictureId);
        if (p == null || p.userId != me.id || !p.eventDay.equals(today())) return fail(new SimpleResult(), "Рисунок не найден");
        p.date = System.currentTimeMillis();
        return ok(new SimpleResult());
    }

    SimpleResult likeeventpicture(User me, LikeGalleryInfo r) {
        return likedislikepicture(me, r);
    }

    SimpleResult likefinaleventpicture(User me, LikeGalleryInfo r) {
        return likedislikepicture(me, r);
    }

    // ---- helpers

    private User user(int id) {
        return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
    }

    private UserInfo info(int userId) {
        UserInfo i = new UserInfo();
        User u = user(userId);
        if (u == null) {
            i.name = "Подбор соперника";
            i.loginColor = String.valueOf(0xFF000000);
            return i;
        }
        i.user_id = u.id;
        i.name = u.name;
        i.photo = u.avatar;
        i.user_brush = u.currentBrush;
        i.user_level = level(u);
        i.loginColor = String.valueOf(u.loginColor);
        return i;
    }

    private int level(User u) {
        return 1 + (u.drawed + u.answered) / 10;
    }

    private boolean pay(User u, int price) {
        if (u.coins == 9999) return true;
        if (u.coins < price) return false;
        u.coins -= price;
        return true;
    }

    private void gain(User u, int coins) {
        if (u.coins != 9999) u.coins += coins;
    }

    private int weekRating(User u) {
        return u.week == LocalDate.now().toEpochDay() / 7 ? u.weekRating : 0;
    }

    private void addRating(User u, int points) {
        u.weekRating = weekRating(u) + points;
        u.week = (int) (LocalDate.now().toEpochDay() / 7);
        u.rating += points;
    }

    private UserRatings ratingRow(User u, int rating, int place) {
        UserRatings row = new UserRatings();
        row.user_id = u.id;
        row.name = u.name;
        row.photo = u.avatar;
        row.rating = rating;
        row.place = place;
        return row;
    }

    private ArrayList<Achivments> achivments(User u) {
        ArrayList<Achivments> list = new ArrayList<>();
        int[] counters = {u.drawed, u.answered, u.likes};
        for (int i = 0; i < counters.length; i++) {
            Achivments a = new Achivments();
            a.id = i + 1;
            a.name = ACHIV_NAMES[i];
            a.description = ACHIV_TEXTS[i];
            a.triger_value = 10;
            a.reward = 20;
            a.achiv_counter = counters[i];
            a.reward_taken = u.rewardsTaken.contains(a.id) ? 1 : 0;
            a.pre_image = "http://127.0.0.1:" + port + "/avatar/achiv" + a.id + "pre.png";   // served as the avatars are
            a.active_image = "http://127.0.0.1:" + port + "/avatar/achiv" + a.id + ".png";
            list.add(a);
        }
        return list;
    }

    private Game newGame(int first, int second) {
        Game g = new Game();
        g.id = nextGameId++;
        g.first = first;
        g.second = second;
        g.words = randomWords(3);
        g.pending.put(first, WORDS);
        games.put(g.id, g);
        return g;
    }

    // The caller's view of a game: what it has to do next (all flags false: wait for the opponent).
    private NextActivities nextActivities(User me, Game g) {
        NextActivities n = new NextActivities();
        n.coins = me.coins;
        n.game_id = g.id;
        n.game_round = g.round;
        n.userInfo = info(g.other(me.id));
        String pending = g.pending.get(me.id);
        if (WORDS.equals(pending)) {
            n.is_words = true;
            n.words = g.words;
        } else if (DRAW.equals(pending)) {
            n.is_draw = true;
            n.word = g.word;
        } else if (pending != null) {                          // answer the drawing, or watch how it was answered
            n.is_answering = ANSWER.equals(pending);
            n.is_watch = WATCH.equals(pending);
            n.word = g.word;
            n.picture = g.picture;
            n.word_coins = g.wordCoins;
            n.complete = g.complete;
            n.textMessage = g.messages.get(g.drawer);
            n.myMessage = g.messages.get(me.id);
        }
        return ok(n);
    }

    private Pic newPic(User me, String word, String picture, boolean toGallery) {
        Pic p = new Pic();
        p.id = nextPicId++;
        p.userId = me.id;
        p.word = word;
        p.picture = picture;
        p.gallery = toGallery && gallery(me).size() < me.galleryLimit;
        pics.put(p.id, p);
        return p;
    }

    private List<Pic> gallery(User u) {
        List<Pic> list = new ArrayList<>();
        for (Pic p : newest(pics.values())) if (p.userId == u.id && p.gallery) list.add(p);
        return list;
    }

    private List<Pic> eventPics(String day) {        // null: every event
        List<Pic> list = new ArrayList<>();
        for (Pic p : pics.values()) if (day == null ? !p.eventDay.isEmpty() : p.eventDay.equals(day)) list.add(p);
        return list;
    }

    private WordClass eventWord() {
        return wordList.get((int) (LocalDate.now().plusDays(days).toEpochDay() % wordList.size()));
    }

    private String today() {
        return LocalDate.now().plusDays(days).toString();
    }

    private List<Pic> newest(Collection<Pic> list) {
        List<Pic> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> Long.compare(b.date, a.date));
        return sorted;
    }

    private List<Pic> mostLiked(Collection<Pic> list) {
        List<Pic> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> b.likes - a.likes);
        return sorted;
    }

    private SavedPictures saved(Pic p) {
        SavedPictures s = new SavedPictures();
        s.id = p.id;
        s.user_id = p.userId;
        s.picture = p.picture;
        s.word = p.word;
        s.user_name = user(p.userId).name;
        s.like_count = p.likes;
        s.dislike_count = p.dislikes;
        s.is_publicated = p.published;
        s.is_banned = p.banned;
        return s;
    }

    private ArrayList<SavedPictures> savedList(List<Pic> list) {
        ArrayList<SavedPictures> out = new ArrayList<>();
        for (Pic p : list) {
            SavedPictures s = saved(p);
            s.rownum = out.size() + 1;
            out.add(s);
        }
        return out;
    }

    private ArrayList<UserInfo> authors(List<Pic> list) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Pic p : list) ids.add(p.userId);
        ArrayList<UserInfo> out = new ArrayList<>();
        for (int id : ids) out.add(info(id));
        return out;
    }

    private ArrayList<WordClass> randomWords(int count) {
        List<WordClass> shuffled = new ArrayList<>(wordList);
        Collections.shuffle(shuffled, random);
        return new ArrayList<>(shuffled.subList(0, count));
    }

    private SimpleResult logged(String entry) {
        log.add(entry);
        return ok(new SimpleResult());
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T ok(T result) {
        return put(put(result, "status", true), "message", "");
    }

    private static <T> T fail(T result, String message) {
        return put(put(result, "status", false), "message", message);
    }

    private static <T> T put(T o, String field, Object value) {
        try {
            o.getClass().getField(field).set(o, value);
            return o;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object get(Object o, String field) throws ReflectiveOperationException {
        return o.getClass().getField(field).get(o);
    }

    // Every reply sends every field: null strings become "", null Booleans false, null lists []
    // (but a gallery picture left out stays null: the device fills it from its copy).
    private static void fill(Object o) throws ReflectiveOperationException {
        for (Field f : o.getClass().getFields()) {
            Object v = f.get(o);
            if (o instanceof SavedPictures && f.getName().equals("picture")) continue;
            if (v == null && f.getType() == String.class) f.set(o, "");
            else if (v == null && f.getType() == Boolean.class) f.set(o, false);
            else if (v == null && f.getType() == ArrayList.class) f.set(o, new ArrayList<>());
            else if (v instanceof List) {
                for (Object e : (List<?>) v) if (e.getClass().getPackage() == o.getClass().getPackage()) fill(e);
            } else if (v != null && f.getType().getPackage() == o.getClass().getPackage()) fill(v);
        }
    }
}
