/*
 * Stand-in for the app's HTTP servers, which can't be reached here: the API host
 * sr.service.example, the login host bot.service.example:8080 and the article host feeds.example
 * (same /api/p/{aid} as the API host). One JDK HttpServer on 127.0.0.1 serves all their paths; the
 * app sends every request here, same path and query, when the system property blogapp.server is
 * set (e.g. http://127.0.0.1:PORT). Written from the callers in api/, json/JsonRequest, the
 * adapters/fragments that read the answers, and service/VersionService.
 *
 * It starts from the seed data /server/seed.json (categories, apps, articles, the latest app
 * version, the apps a new device follows) and keeps users, tokens, follows, unread marks,
 * favourites and share/favourite counts in memory. Every answer of a known path is HTTP 200 with
 * {"meta":{"code":int,"message":str},"data":...}; meta codes: 200 ok, 400 bad or unknown
 * parameter (pid, pcid, status, cursor), 403 missing or unknown token where one is needed
 * (/api/user/perfect answers 409 instead, which the app takes as "cannot bind" and logs out),
 * 404 unknown article. /img/... answers a small one-colour PNG.
 *
 * Paging (/api/user/{uid}/timeline and /api/app): articles newest first, PAGE_SIZE a page; with
 * last_time the PAGE_SIZE articles just older than it, with first_time the PAGE_SIZE articles
 * just newer than it (the oldest of the newer ones, so repeated refreshes miss none). A page is
 * cut into groups of consecutive articles of one app and one column.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class BlogServer {

    /** Articles per page of /api/user/{uid}/timeline and /api/app. */
    public static final int PAGE_SIZE = 10;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.systemDefault());

    private final Object lock = new Object();
    private final Map<Integer, App> apps = new LinkedHashMap<>();
    private final List<Category> categories = new ArrayList<>();
    private final Map<Integer, Article> articles = new LinkedHashMap<>();
    private final List<Integer> defaultFollows = new ArrayList<>();
    private final Map<String, User> usersByLogin = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    /** Follow lists, keyed "u:" + uid for a user and "d:" + deviceid for a device. */
    private final Map<String, Follower> followers = new HashMap<>();
    private int nextUid = 10001;
    private int nextAid;
    private long lastAddTime;
    private String latestVersion;
    private String latestInfo;
    private String latestUrl;
    private boolean loginOpen = true;

    private HttpServer http;
    private ExecutorService executor;

    static class App {
        int pid;
        String name, intro, rank, image, site;
        int baseFollowers;
    }

    static class Category {
        int pcid;
        String name, intro;
        List<Integer> pids = new ArrayList<>();
    }

    static class Article {
        int aid, pid;
        String column, title, summary, content, author;
        long addTime;
        int style, collectionNum, shareNum;
    }

    static class User {
        int uid;
        String name, nickname, avatar, regFrom, openid, unionid;
        boolean bound;
        /** aid → time it was favourited, in the order favourited. */
        Map<Integer, Long> favourites = new LinkedHashMap<>();
    }

    static class Follower {
        LinkedHashSet<Integer> pids = new LinkedHashSet<>();
        /** pid → add_time of the newest article seen (squareclick); unread when a newer one exists. */
        Map<Integer, Long> seen = new HashMap<>();
    }

    /** A refusal answered as meta code + message. */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Req {
        String path, base;
        Map<String, String> params = new LinkedHashMap<>();

        String get(String key) {
            String value = params.get(key);
            return value == null || value.isEmpty() ? null : value;
        }
    }

    public BlogServer() {
        loadSeed();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) {
        try {
            if (http != null) {
                throw new IllegalStateException("already started");
            }
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "blog-server");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(executor);
            http.createContext("/", this::handle);
            http.start();
            return http.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /**
     * Test hook: publishes a new article of app pid now (newer than every other article), in the
     * column of the app's newest article, and returns its aid.
     */
    public int addArticle(int pid, String title) {
        synchronized (lock) {
            if (!apps.containsKey(pid)) {
                throw new IllegalArgumentException("no app " + pid);
            }
            Article newest = newestOf(pid);
            Article a = new Article();
            a.aid = nextAid++;
            a.pid = pid;
            a.column = newest != null ? newest.column : "最新";
            a.title = title;
            a.summary = title;
            a.content = "<p>" + title.replace("&", "&amp;").replace("<", "&lt;") + "</p>";
            a.author = "";
            a.style = 1;
            a.addTime = Math.max(System.currentTimeMillis(), lastAddTime + 1);
            lastAddTime = a.addTime;
            articles.put(a.aid, a);
            return a.aid;
        }
    }

    /** Test hook: the latest version /api/app/upgrade offers; versionName null = none. */
    public void setLatestVersion(String versionName, String updateInfo, String downloadUrl) {
        synchronized (lock) {
            latestVersion = versionName;
            latestInfo = updateInfo;
            latestUrl = downloadUrl;
        }
    }

    /** Test hook: false makes /login/login refuse every login (meta code 403). */
    public void setLoginOpen(boolean open) {
        synchronized (lock) {
            loginOpen = open;
        }
    }

    /** Runs the stand-in alone: java server.BlogServer [port]. */
    public static void main(String[] args) {
        int port = new BlogServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("BlogServer on http://127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() {
        JSONObject seed;
        try (InputStream in = BlogServer.class.getResourceAsStream("/server/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/server/seed.json is not on the class path");
            }
            seed = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Object o : seed.getJSONArray("apps")) {
            JSONObject j = (JSONObject) o;
            App app = new App();
            app.pid = j.getIntValue("pid");
            app.name = j.getString("name");
            app.intro = j.getString("intro");
            app.rank = j.getString("rank") == null ? "" : j.getString("rank");
            app.image = j.getString("image");
            app.site = j.getString("site");
            app.baseFollowers = j.getIntValue("followers");
            apps.put(app.pid, app);
        }
        for (Object o : seed.getJSONArray("categories")) {
            JSONObject j = (JSONObject) o;
            Category c = new Category();
            c.pcid = j.getIntValue("pcid");
            c.name = j.getString("name");
            c.intro = j.getString("intro");
            c.pids.addAll(j.getJSONArray("apps").toJavaList(Integer.class));
            categories.add(c);
        }
        long now = System.currentTimeMillis();
        for (Object o : seed.getJSONArray("articles")) {
            JSONObject j = (JSONObject) o;
            Article a = new Article();
            a.aid = j.getIntValue("aid");
            a.pid = j.getIntValue("pid");
            a.column = j.getString("column");
            a.title = j.getString("title");
            a.summary = j.getString("summary");
            a.content = j.getString("content");
            a.author = j.getString("author") == null ? "" : j.getString("author");
            a.style = j.getIntValue("template_style");
            a.collectionNum = j.getIntValue("collection_num");
            a.shareNum = j.getIntValue("share_num");
            a.addTime = now - j.getLongValue("age_minutes") * 60_000L - a.aid; // distinct times
            articles.put(a.aid, a);
            nextAid = Math.max(nextAid, a.aid + 1);
            lastAddTime = Math.max(lastAddTime, a.addTime);
        }
        defaultFollows.addAll(seed.getJSONArray("default_follows").toJavaList(Integer.class));
        JSONObject version = seed.getJSONObject("latest_version");
        if (version != null) {
            latestVersion = version.getString("version_name");
            latestInfo = version.getString("update_info");
            latestUrl = version.getString("download_url");
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getPath();
            while (r.path.length() > 1 && r.path.endsWith("/")) {
                r.path = r.path.substring(0, r.path.length() - 1);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
            if (r.path.startsWith("/img/")) {
                boolean cover = r.path.startsWith("/img/cover/");
                int rgb = 0x404040 | (r.path.hashCode() & 0xbfbfbf);
                send(ex, 200, "image/png", Png.solid(cover ? 320 : 96, cover ? 180 : 96, rgb));
                return;
            }
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            }
            JSONObject answer;
            int status = 200;
            synchronized (lock) {
                try {
                    Object data = route(r);
                    if (data == null) {
                        status = 404;
                        answer = envelope(404, "no such path: " + r.path, null);
                    } else {
                        answer = envelope(200, "success", data);
                    }
                } catch (Refusal refusal) {
                    answer = envelope(refusal.code, refusal.getMessage(), null);
                }
            }
            send(ex, status, "application/json; charset=utf-8", JSON.toJSONString(answer,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", JSON.toJSONString(envelope(500,
                    String.valueOf(e), null)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject envelope(int code, String message, Object data) {
        JSONObject meta = new JSONObject(true);
        meta.put("code", code);
        meta.put("message", message);
        JSONObject answer = new JSONObject(true);
        answer.put("meta", meta);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The data of the answer, or null for an unknown path. */
    private Object route(Req r) {
        String path = r.path;
        switch (path) {
            case "/login/login": return login(r);
            case "/login/isToken": return isToken(r);
            case "/login/logout": return logout(r);
            case "/api/user/perfect": return perfect(r);
            case "/api/user/collected": return collected(r);
            case "/api/user/collection": return collectionList(r);
            case "/api/platform/category": return categories(r);
            case "/api/platform": return platformList(r);
            case "/api/square": return square(r);
            case "/api/square/squareclick": return squareClick(r);
            case "/api/app/upgrade": return upgrade(r);
            case "/api/app": return appPage(r);
            case "/api/article/sharenum": return shareNum(r);
            case "/api/collection": return collect(r);
            default:
        }
        String[] segments = path.split("/");
        if (segments.length == 5 && path.startsWith("/api/user/") && "timeline".equals(segments[4])) {
            return timeline(r);
        }
        if (segments.length == 5 && path.startsWith("/api/platform/add/")) {
            return follow(r);
        }
        if (segments.length == 4 && path.startsWith("/api/square/")) {
            return unfollow(r, segments[3]);
        }
        if (segments.length == 4 && path.startsWith("/api/p/")) {
            return article(r, segments[3]);
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    private User user(Req r) {
        String token = r.get("token");
        return token == null ? null : usersByToken.get(token);
    }

    private User needUser(Req r) {
        User u = user(r);
        if (u == null) {
            throw new Refusal(403, r.get("token") == null ? "请先登录" : "token 无效，请重新登录");
        }
        return u;
    }

    private Object login(Req r) {
        if (!loginOpen) {
            throw new Refusal(403, "登录暂不可用");
        }
        String regFrom = r.get("reg_from");
        String openid = r.get("openid");
        if (regFrom == null || openid == null) {
            throw new Refusal(400, "缺少 reg_from 或 openid");
        }
        User u = usersByLogin.get(regFrom + "/" + openid);
        if (u == null) {
            u = new User();
            u.uid = nextUid++;
            u.name = regFrom + "_" + u.uid;
            u.regFrom = regFrom;
            u.openid = openid;
            usersByLogin.put(regFrom + "/" + openid, u);
            follower("u:" + u.uid, false);
        }
        if (r.get("nickname") != null || u.nickname == null) {
            u.nickname = r.get("nickname") != null ? r.get("nickname") : u.name;
        }
        if (r.get("avatar") != null) {
            u.avatar = r.get("avatar");
        }
        if (r.get("unionid") != null) {
            u.unionid = r.get("unionid");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, u);
        JSONObject data = new JSONObject(true);
        data.put("u_id", u.uid);
        data.put("name", u.name);
        data.put("nickname", u.nickname);
        data.put("avatar", u.avatar);
        data.put("reg_from", u.regFrom);
        data.put("token", token);
        return data;
    }

    private Object isToken(Req r) {
        User u = needUser(r);
        JSONObject data = new JSONObject(true);
        data.put("u_id", u.uid);
        return data;
    }

    private Object logout(Req r) {
        User u = needUser(r);
        usersByToken.remove(r.get("token"));
        JSONObject data = new JSONObject(true);
        data.put("u_id", u.uid);
        return data;
    }

    /** Binds the device to the user: on the user's first call the device's follows join the user's. */
    private Object perfect(Req r) {
        User u = user(r);
        if (u == null) {
            throw new Refusal(409, "token 无效，不可绑定");
        }
        Follower mine = follower("u:" + u.uid, false);
        String device = r.get("deviceid");
        if (!u.bound && device != null) {
            Follower dev = follower("d:" + device, true);
            for (int pid : dev.pids) {
                if (mine.pids.add(pid) && dev.seen.containsKey(pid)) {
                    mine.seen.put(pid, dev.seen.get(pid));
                }
            }
            u.bound = true;
        }
        JSONObject data = new JSONObject(true);
        data.put("u_id", u.uid);
        data.put("platform_count", mine.pids.size());
        return data;
    }

    // ---------------------------------------------------------------- follows

    private Follower follower(String key, boolean device) {
        Follower f = followers.get(key);
        if (f == null) {
            f = new Follower();
            if (device) {
                f.pids.addAll(defaultFollows);
            }
            followers.put(key, f);
        }
        return f;
    }

    /** The user of a valid token, else the device (parameter deviceid, else the path's), else null. */
    private Follower followerOf(Req r, String pathDevice) {
        User u = user(r);
        if (u != null) {
            return follower("u:" + u.uid, false);
        }
        String device = r.get("deviceid") != null ? r.get("deviceid") : pathDevice;
        return device == null || device.isEmpty() ? null : follower("d:" + device, true);
    }

    private App app(String pid) {
        App app = null;
        try {
            app = pid == null ? null : apps.get(Integer.valueOf(pid.trim()));
        } catch (NumberFormatException ignored) {
        }
        if (app == null) {
            throw new Refusal(400, "没有这个应用: " + pid);
        }
        return app;
    }

    private int addPeople(int pid) {
        int n = apps.get(pid).baseFollowers;
        for (Follower f : followers.values()) {
            if (f.pids.contains(pid)) {
                n++;
            }
        }
        return n;
    }

    private JSONObject platformItem(App app, Follower f, String base) {
        JSONObject o = new JSONObject(true);
        o.put("pid", app.pid);
        o.put("name", app.name);
        o.put("image", abs(base, app.image));
        o.put("intro", app.intro);
        o.put("rank", app.rank);
        o.put("add_people", addPeople(app.pid));
        o.put("is_follow", f != null && f.pids.contains(app.pid) ? "y" : "n");
        return o;
    }

    private Object categories(Req r) {
        Follower f = followerOf(r, null);
        JSONArray data = new JSONArray();
        for (Category c : categories) {
            JSONObject o = new JSONObject(true);
            o.put("pcid", c.pcid);
            o.put("name", c.name);
            o.put("intro", c.intro);
            JSONArray items = new JSONArray();
            for (int pid : c.pids) {
                items.add(platformItem(apps.get(pid), f, r.base));
            }
            o.put("items", items);
            data.add(o);
        }
        return data;
    }

    private Object platformList(Req r) {
        Category category = null;
        for (Category c : categories) {
            if (String.valueOf(c.pcid).equals(r.get("pcid"))) {
                category = c;
            }
        }
        if (category == null) {
            throw new Refusal(400, "没有这个分类: " + r.get("pcid"));
        }
        Follower f = followerOf(r, null);
        JSONArray items = new JSONArray();
        for (int pid : category.pids) {
            items.add(platformItem(apps.get(pid), f, r.base));
        }
        JSONObject data = new JSONObject(true);
        data.put("pcid", category.pcid);
        data.put("name", category.name);
        data.put("intro", category.intro);
        data.put("items", items);
        return data;
    }

    /** Follows need a signed-in user: without a valid token the answer is 403 (the app's login tip). */
    private Object follow(Req r) {
        User u = needUser(r);
        App app = app(r.get("pid"));
        Follower f = follower("u:" + u.uid, false);
        if (f.pids.add(app.pid)) {
            f.seen.remove(app.pid);
        }
        JSONObject data = new JSONObject(true);
        data.put("platform_count", f.pids.size());
        return data;
    }

    /** POST (or PUT/DELETE) /api/square/{deviceid} with pids (comma list) or pid: unfollows. */
    private Object unfollow(Req r, String pathDevice) {
        Follower f = followerOf(r, pathDevice);
        String pids = r.get("pids") != null ? r.get("pids") : r.get("pid");
        if (f == null || pids == null) {
            throw new Refusal(400, "缺少 deviceid 或 pids");
        }
        for (String pid : pids.split(",")) {
            if (!pid.trim().isEmpty()) {
                App app = app(pid);
                f.pids.remove(app.pid);
                f.seen.remove(app.pid);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("platform_count", f.pids.size());
        return data;
    }

    private Object square(Req r) {
        Follower f = followerOf(r, null);
        if (f == null) {
            throw new Refusal(400, "缺少 deviceid");
        }
        JSONArray items = new JSONArray();
        for (int pid : f.pids) {
            App app = apps.get(pid);
            Article newest = newestOf(pid);
            JSONObject o = new JSONObject(true);
            o.put("pid", pid);
            o.put("name", app.name);
            o.put("image", abs(r.base, app.image));
            o.put("is_standardred", newest != null && newest.addTime > f.seen.getOrDefault(pid, 0L) ? "y" : "n");
            o.put("pretty_time", newest != null ? pretty(newest.addTime) : "");
            o.put("rank", app.rank);
            items.add(o);
        }
        JSONObject data = new JSONObject(true);
        data.put("items", items);
        return data;
    }

    private Object squareClick(Req r) {
        Follower f = followerOf(r, null);
        App app = app(r.get("pid"));
        if (f == null) {
            throw new Refusal(400, "缺少 deviceid");
        }
        Article newest = newestOf(app.pid);
        f.seen.put(app.pid, newest != null ? newest.addTime : 0L);
        JSONObject data = new JSONObject(true);
        data.put("pid", app.pid);
        data.put("is_standardred", "n");
        return data;
    }

    // ---------------------------------------------------------------- articles

    private Article newestOf(int pid) {
        Article newest = null;
        for (Article a : articles.values()) {
            if (a.pid == pid && (newest == null || a.addTime > newest.addTime)) {
                newest = a;
            }
        }
        return newest;
    }

    private List<Article> newestFirst(java.util.function.Predicate<Article> which) {
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values()) {
            if (which.test(a)) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparingLong((Article a) -> a.addTime).reversed());
        return list;
    }

    /** One page of a newest-first list, by the request's first_time or last_time (see the top). */
    private static List<Article> page(List<Article> newestFirst, Req r) {
        String first = r.get("first_time");
        String last = r.get("last_time");
        try {
            if (first != null) {
                long t = Long.parseLong(first.trim());
                List<Article> newer = new ArrayList<>();
                for (Article a : newestFirst) {
                    if (a.addTime > t) {
                        newer.add(a);
                    }
                }
                return newer.subList(Math.max(0, newer.size() - PAGE_SIZE), newer.size());
            }
            if (last != null) {
                long t = Long.parseLong(last.trim());
                List<Article> older = new ArrayList<>();
                for (Article a : newestFirst) {
                    if (a.addTime < t && older.size() < PAGE_SIZE) {
                        older.add(a);
                    }
                }
                return older;
            }
        } catch (NumberFormatException e) {
            throw new Refusal(400, "first_time/last_time 不是时间: " + (first != null ? first : last));
        }
        return newestFirst.subList(0, Math.min(PAGE_SIZE, newestFirst.size()));
    }

    private String cover(Article a, String base) {
        return base + "/img/cover/" + a.aid + ".png";
    }

    private JSONObject articleItem(Article a, User u, String base) {
        JSONObject o = new JSONObject(true);
        o.put("aid", String.valueOf(a.aid));
        o.put("add_time", a.addTime);
        o.put("collection_num", a.collectionNum);
        o.put("title", a.title);
        o.put("summary", a.summary);
        JSONObject img = new JSONObject(true);
        img.put("url", cover(a, base));
        o.put("article_img", img);
        o.put("is_collection", u != null && u.favourites.containsKey(a.aid) ? "normal" : "cancel");
        o.put("template_style", a.style);
        return o;
    }

    /** The followed apps' articles, grouped per app and column; an empty first page gives data "". */
    private Object timeline(Req r) {
        User u = needUser(r);
        Follower f = follower("u:" + u.uid, false);
        List<Article> page = page(newestFirst(a -> f.pids.contains(a.pid)), r);
        if (page.isEmpty() && r.get("first_time") == null && r.get("last_time") == null) {
            return "";
        }
        JSONArray items = groups(page, u, r.base, a -> {
            App app = apps.get(a.pid);
            JSONObject desc = new JSONObject(true);
            desc.put("appid", a.pid);
            desc.put("name", app.name);
            desc.put("update_time", pretty(a.addTime));
            desc.put("column", a.column);
            desc.put("icon", abs(r.base, app.image));
            return desc;
        });
        JSONObject data = new JSONObject(true);
        data.put("items", items);
        return data;
    }

    /** A page cut into groups {desc, list} of consecutive articles of one app and column. */
    private JSONArray groups(List<Article> page, User u, String base, Function<Article, JSONObject> desc) {
        JSONArray items = new JSONArray();
        JSONArray list = null;
        Article prev = null;
        for (Article a : page) {
            if (prev == null || prev.pid != a.pid || !prev.column.equals(a.column)) {
                JSONObject group = new JSONObject(true);
                group.put("desc", desc.apply(a));
                list = new JSONArray();
                group.put("list", list);
                items.add(group);
            }
            list.add(articleItem(a, u, base));
            prev = a;
        }
        return items;
    }

    /** One app: data.about and its articles grouped by column, paged like the timeline. */
    private Object appPage(Req r) {
        App app = app(r.get("pid"));
        User u = user(r);
        Follower f = followerOf(r, null);
        JSONObject about = new JSONObject(true);
        about.put("pid", app.pid);
        about.put("name", app.name);
        about.put("intro", app.intro);
        about.put("rank", app.rank);
        about.put("image", abs(r.base, app.image));
        about.put("add_people", addPeople(app.pid));
        about.put("is_subscrible", f != null && f.pids.contains(app.pid) ? "y" : "n");
        JSONArray items = groups(page(newestFirst(a -> a.pid == app.pid), r), u, r.base, a -> {
            JSONObject desc = new JSONObject(true);
            desc.put("cloumn", a.column);
            desc.put("column", a.column);
            desc.put("pretty_time", pretty(a.addTime));
            return desc;
        });
        JSONObject data = new JSONObject(true);
        data.put("about", about);
        data.put("items", items);
        return data;
    }

    private Article article(String aid) {
        Article a = null;
        try {
            a = aid == null ? null : articles.get(Integer.valueOf(aid.trim()));
        } catch (NumberFormatException ignored) {
        }
        if (a == null) {
            throw new Refusal(404, "没有这篇文章: " + aid);
        }
        return a;
    }

    /** /api/p/{aid}: the article and up to three related ones (same app first). */
    private Object article(Req r, String aid) {
        Article a = article(aid);
        User u = user(r);
        App app = apps.get(a.pid);
        JSONObject detail = new JSONObject(true);
        detail.put("aid", String.valueOf(a.aid));
        detail.put("platform_id", a.pid);
        detail.put("weblink", "https://" + app.site + "/p/" + a.aid);
        detail.put("title", a.title);
        detail.put("webauthor", a.author);
        detail.put("p_name", app.name);
        detail.put("pretty_time", pretty(a.addTime));
        detail.put("add_time", a.addTime);
        detail.put("column", a.column);
        detail.put("summary", a.summary);
        detail.put("p_image_small", abs(r.base, app.image));
        detail.put("p_image_big", abs(r.base, app.image));
        detail.put("p_intro", app.intro);
        detail.put("content", a.content);
        detail.put("share_nums", String.valueOf(a.shareNum));
        detail.put("collection_nums", String.valueOf(a.collectionNum));
        detail.put("collection_status", u != null && u.favourites.containsKey(a.aid) ? "normal" : "cancel");
        JSONObject covers = new JSONObject(true);
        covers.put("url", cover(a, r.base));
        detail.put("covers", covers);

        List<Article> related = newestFirst(o -> o.pid == a.pid && o.aid != a.aid);
        related.addAll(newestFirst(o -> o.pid != a.pid));
        JSONArray items = new JSONArray();
        for (Article o : related.subList(0, Math.min(3, related.size()))) {
            JSONObject item = new JSONObject(true);
            item.put("aid", String.valueOf(o.aid));
            item.put("title", o.title);
            item.put("p_image", abs(r.base, apps.get(o.pid).image));
            item.put("p_name", apps.get(o.pid).name);
            JSONObject c = new JSONObject(true);
            c.put("url", cover(o, r.base));
            item.put("covers", c);
            items.add(item);
        }
        JSONObject data = new JSONObject(true);
        data.put("detail", detail);
        data.put("items", items);
        return data;
    }

    private Object shareNum(Req r) {
        Article a = article(r.get("aid"));
        a.shareNum++;
        JSONObject data = new JSONObject(true);
        data.put("aid", String.valueOf(a.aid));
        data.put("share_nums", String.valueOf(a.shareNum));
        return data;
    }

    // ---------------------------------------------------------------- favourites

    /** status normal adds the favourite, cancel removes it; collection_num moves only on a change. */
    private Object collect(Req r) {
        User u = needUser(r);
        Article a = article(r.get("aid"));
        String status = r.get("status");
        if ("normal".equals(status)) {
            if (!u.favourites.containsKey(a.aid)) {
                u.favourites.put(a.aid, System.currentTimeMillis());
                a.collectionNum++;
            }
        } else if ("cancel".equals(status)) {
            if (u.favourites.remove(a.aid) != null) {
                a.collectionNum = Math.max(0, a.collectionNum - 1);
            }
        } else {
            throw new Refusal(400, "status 只能是 normal 或 cancel");
        }
        JSONObject data = new JSONObject(true);
        data.put("aid", String.valueOf(a.aid));
        data.put("collection_num", a.collectionNum);
        data.put("is_collection", status);
        return data;
    }

    /** The user's favourites, oldest first (the app stores them in this order and lists id desc). */
    private Object collected(Req r) {
        User u = needUser(r);
        JSONArray items = new JSONArray();
        for (Map.Entry<Integer, Long> fav : u.favourites.entrySet()) {
            JSONObject o = new JSONObject(true);
            o.put("aid", String.valueOf(fav.getKey()));
            o.put("time", DAY.format(Instant.ofEpochMilli(fav.getValue())));
            items.add(o);
        }
        JSONObject data = new JSONObject(true);
        data.put("items", items);
        return data;
    }

    /** The articles of aids (comma list), in that order; unknown aids are left out. */
    private Object collectionList(Req r) {
        User u = needUser(r);
        JSONArray items = new JSONArray();
        String aids = r.get("aids");
        for (String aid : aids == null ? new String[0] : aids.split(",")) {
            Article a;
            try {
                a = articles.get(Integer.valueOf(aid.trim()));
            } catch (NumberFormatException e) {
                a = null;
            }
            if (a == null) {
                continue;
            }
            App app = apps.get(a.pid);
            JSONObject o = articleItem(a, u, r.base);
            o.put("platform_id", a.pid);
            o.put("platform_name", app.name);
            o.put("platform_icon", abs(r.base, app.image));
            o.put("category", a.column);
            Long time = u.favourites.get(a.aid);
            o.put("fav_time", time == null ? "" : DAY.format(Instant.ofEpochMilli(time)));
            items.add(o);
        }
        JSONObject data = new JSONObject(true);
        data.put("items", items);
        return data;
    }

    // ---------------------------------------------------------------- version

    /** data {version_name, need_update "y"/"n", update_info, download_url}, read by VersionService. */
    private Object upgrade(Req r) {
        String current = r.get("version") != null ? r.get("version") : "0";
        boolean newer = latestVersion != null && compareVersions(latestVersion, current) > 0;
        JSONObject data = new JSONObject(true);
        data.put("version_name", newer ? latestVersion : current);
        data.put("need_update", newer ? "y" : "n");
        data.put("update_info", newer && latestInfo != null ? latestInfo : "");
        data.put("download_url", newer && latestUrl != null ? latestUrl : "");
        return data;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- text

    private static String abs(String base, String url) {
        return url != null && url.startsWith("/") ? base + url : url;
    }

    static String pretty(long time) {
        long minutes = (System.currentTimeMillis() - time) / 60_000L;
        if (minutes < 1) {
            return "刚刚";
        }
        if (minutes < 60) {
            return minutes + "分钟前";
        }
        if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        }
        if (minutes < 30 * 24 * 60) {
            return minutes / (24 * 60) + "天前";
        }
        return DAY.format(Instant.ofEpochMilli(time));
    }
}
