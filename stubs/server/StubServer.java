/*
 * StubServer: a stand-in for the app's own project server (https://<code>.project-host.example/api/...),
 * which can't be had here. Written from the calls the app makes (src/main/java/gr/dorrafen), for tests
 * and the local start; it is not the real server and knows only what the app sends and reads.
 *
 * Run from /work/main:  java stubs/server/StubServer.java [port] [data-file]   (defaults: 443, stubs/data.json)
 * On port 443 it speaks HTTPS with the certificate stubs/server/host.p12 (for *.project-host.example,
 * password "projecthost"), which the tests trust through stubs/video/trust.p12; on any other port, plain HTTP.
 * Point the app's host at it with -Djdk.net.hosts.file=stubs/hosts. It listens on 127.0.0.1 only (or the address given as a third argument).
 *
 * All state is loaded from the data file at start and kept in memory: every answer is computed from
 * it and every call reads or changes it. Nothing is written back, so a restart resets the state.
 * Images: the data file's "images" are drawn here as solid-colour PNGs (/images/<name>.png); uploaded
 * pictures (user_assets/save, user_assets/avatar) are kept and served, scaled, as JPEGs
 * (/user_assets/<id>/<size>.jpg). Errors use the form the app reads: {"status":"error","errors":[text]}.
 * Data-file dates are relative to today: calendars' "from_day"/"to_day", entries' "day", posts'
 * "minutes_ago".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public class StubServer {

    static final int PAGE = 20;
    static final String DOMAIN = ".project-host.example";
    static final DateTimeFormatter CREATED_AT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'").withZone(ZoneOffset.UTC);
    static final Map<String, Integer> SIZES = Map.of("small", 240, "thumb", 160, "large", 640);

    // ---- state (loaded from the data file) ----
    static Map<String, Object> project;
    static List<Map<String, Object>> users, groups, topics, labs, calendars, polls, news, messages, taskTexts, posts, entries,
            badgeCategories, profileAttributes;
    static final Map<Long, Map<String, Object>> assets = new LinkedHashMap<>();
    static final Set<List<Long>> follows = new HashSet<>();          // [follower, followee]
    static final Map<String, Boolean> permissions = new HashMap<>();  // "user:Type:id" -> accepted
    static long nextPost, nextAsset, nextEntry, nextAnswer = 1;
    static final Map<String, byte[]> drawn = new HashMap<>();
    static boolean secure;                                            // HTTPS, so its own addresses are https too

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String dataFile = args.length > 1 ? args[1] : "stubs/data.json";
        String address = args.length > 2 ? args[2] : "127.0.0.1";
        load((Map<String, Object>) Json.parse(Files.readString(Path.of(dataFile))));
        secure = port == 443;
        HttpServer server = secure ? HttpsServer.create(new InetSocketAddress(address, port), 0) : HttpServer.create(new InetSocketAddress(address, port), 0);
        if (secure) {
            char[] password = "projecthost".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("stubs/server/host.p12")) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
        }
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("StubServer listening on " + address + ":" + port + " with " + dataFile);
    }

    // ================================================================ loading

    static void load(Map<String, Object> d) {
        project = map(d.get("project"));
        users = maps(d.get("members"));
        groups = maps(d.get("groups"));
        topics = maps(d.get("topics"));
        labs = maps(d.get("labs"));
        calendars = maps(d.get("calendars"));
        polls = maps(d.get("polls"));
        news = maps(d.get("news"));
        messages = maps(d.get("messages"));
        taskTexts = maps(d.get("task_texts"));
        badgeCategories = maps(d.get("badge_categories"));
        profileAttributes = maps(d.get("profile_attributes"));
        for (Map<String, Object> image : maps(d.get("images"))) assets.put(num(image.get("id")), image);
        nextAsset = assets.keySet().stream().mapToLong(x -> x).max().orElse(0) + 1;
        for (Object pair : list(d.get("follows"))) follows.add(List.of(num(list(pair).get(0)), num(list(pair).get(1))));

        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        for (Map<String, Object> u : users) {
            // The key follows from the member's login and password, so a saved session outlives a restart.
            byte[] hash;
            try {
                hash = MessageDigest.getInstance("SHA-256").digest((str(u.get("login")) + ":" + str(u.get("password"))).getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 24; i++) key.append(alphabet.charAt((hash[i] & 0xff) % alphabet.length()));
            u.put("api_key", key.toString());
            Map<String, Object> answers = new HashMap<>();   // profile attribute id -> answers
            map(u.get("profile")).forEach((attr, value) -> answers.put(attr, value instanceof List
                    ? list(value).stream().map(o -> answer(num(o), "")).toList()
                    : List.of(answer(0, String.valueOf(value)))));
            u.put("profile", answers);
        }

        long now = System.currentTimeMillis();
        posts = maps(d.get("posts"));
        for (Map<String, Object> p : posts) {   // parents come before their comments in the file
            p.put("created", now - num(p.get("minutes_ago")) * 60_000L);
            p.put("likers", new ArrayList<>(list(p.get("likers"))));
            p.put("assets", new ArrayList<>(list(p.get("assets"))));
            if (p.containsKey("parent")) {
                Map<String, Object> parent = find(posts, num(p.get("parent")));
                p.put("kind", parent.get("kind"));
                p.put("place", parent.get("place"));
            } else {
                p.put("parent", 0L);
                p.put("kind", p.containsKey("topic") ? "topic" : p.containsKey("lab") ? "lab" : "social");
                p.put("place", p.containsKey("topic") ? num(p.get("topic")) : p.containsKey("lab") ? num(p.get("lab")) : 0L);
            }
        }
        nextPost = posts.stream().mapToLong(p -> num(p.get("id"))).max().orElse(0) + 1;

        LocalDate today = LocalDate.now();
        for (Map<String, Object> c : calendars) {
            c.put("from", today.plusDays(num(c.get("from_day"))) + "T00:00:00+00:00");
            c.put("to", today.plusDays(num(c.get("to_day"))) + "T23:59:59+00:00");
        }
        entries = maps(d.get("calendar_entries"));
        for (Map<String, Object> e : entries) {
            e.put("cdate", today.plusDays(num(e.get("day"))).toString());
            e.put("utctime", "2000-01-01 " + str(e.get("time")) + ":00");
            e.putIfAbsent("via", "Android");
            e.put("assets", new ArrayList<>(list(e.get("assets"))));
            Map<String, Object> answers = new HashMap<>();   // question id -> answers
            map(e.get("answers")).forEach((q, value) -> answers.put(q, value instanceof List
                    ? list(value).stream().map(o -> answer(num(o), "")).toList()
                    : List.of(answer(0, String.valueOf(value)))));
            e.put("answers", answers);
            e.put("extra_questions", maps(e.get("extra_questions")));
        }
        nextEntry = entries.stream().mapToLong(e -> num(e.get("id"))).max().orElse(0) + 1;

        for (Map<String, Object> p : polls) {
            Map<String, Object> votes = new HashMap<>();   // user id -> option id
            map(p.get("votes")).forEach((user, option) -> votes.put(user, num(option)));
            p.put("votes", votes);
        }
    }

    /** A stored answer: option 0 means a text answer. */
    static Map<String, Object> answer(long option, String title) {
        return obj("id", nextAnswer++, "option", option, "title", title);
    }

    // ================================================================ HTTP

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** One request: query, JSON body, the signed-in member and the address the images are handed out under. */
    static final class Req {
        Map<String, String> query = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        Map<String, Object> user;
        String base;
        long id(String key) { return query.containsKey(key) ? num(query.get(key)) : -1; }
    }

    static void handle(HttpExchange ex) {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            int status = 200;
            String type = "application/json";
            byte[] out;
            try {
                synchronized (StubServer.class) {
                    String path = ex.getRequestURI().getRawPath();
                    if (path.startsWith("/images/") || path.startsWith("/user_assets/")) {
                        type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                        out = image(path);
                    } else {
                        out = Json.write(api(ex, path, raw)).getBytes(StandardCharsets.UTF_8);
                    }
                }
            } catch (RuntimeException e) {
                Fail f = e instanceof Fail ? (Fail) e : new Fail(500, "Server fault: " + e);
                if (f != e) e.printStackTrace();
                status = f.status;
                type = "application/json";
                out = Json.write(obj("status", "error", "errors", List.of(f.getMessage()))).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (IOException e) {
            // the app cancels requests in flight; a closed connection is not an error here
        } finally {
            ex.close();
        }
    }

    static Object api(HttpExchange ex, String path, byte[] raw) {
        if (!path.startsWith("/api/")) throw new Fail(404, "Not found");
        Req q = new Req();
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("");
        String hostName = host.replaceFirst(":\\d+$", "");
        if (hostName.endsWith(DOMAIN) && !hostName.equals(str(project.get("code")) + DOMAIN))
            throw new Fail(404, "Project not found");
        q.base = (secure ? "https://" : "http://") + (host.isEmpty() ? str(project.get("code")) + DOMAIN : host);
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.query.putIfAbsent(part.substring(0, eq), part.substring(eq + 1));
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (!text.isEmpty()) {
            try {
                if (Json.parse(text) instanceof Map<?, ?> m) q.body = (Map<String, Object>) m;
            } catch (RuntimeException e) {
                throw new Fail(400, "The request could not be read");
            }
        }
        String p = path.substring(5);
        if (p.equals("user_sessions/save")) return login(q);

        String key = q.query.containsKey("api_key") ? q.query.get("api_key") : str(q.body.get("api_key"));
        q.user = users.stream().filter(u -> u.get("api_key").equals(key)).findFirst()
                .orElseThrow(() -> new Fail(401, "Please sign in again"));
        long n = p.matches(".*\\d.*") ? num(p.replaceFirst("^\\D*", "")) : -1;
        return switch (p.replaceAll("\\d+", "#")) {
            case "users/#.json" -> profile(q, n);
            case "users/change" -> changeProfile(q);
            case "friendships/new" -> follow(q, true);
            case "friendships/remove" -> follow(q, false);
            case "users/following_users/#.json" -> following(q, n);
            case "users/photos/#.json" -> photos(q, n);
            case "users/badges/#.json" -> badges(q, n);
            case "user_assets/save" -> upload(q, false);
            case "user_assets/avatar" -> upload(q, true);
            case "notifications.json" -> notifications(q);
            case "user_permissions/change.json" -> changePermission(q);
            case "groups.json" -> infoList(q, "groups", "group", "Group", groups);
            case "groups/topics/#", "groups/topics/#.json" -> topicList(q, n);
            case "groups/whiteboard.json" -> whiteboard(q);
            case "groups/#", "groups/#.json" -> postList(q, "topic", topicIn(q, n));
            case "topic_answers/save" -> q.body.containsKey("parent")
                    ? saveComment(q, "topic", num(q.body.get("parent")), "topic_answer", "topic_answer")
                    : savePost(q, "topic", num(q.body.get("topic_id")), "topic_answer");
            case "topic_answers/like.json" -> like(q, "topic");
            case "topic_answers/#.json" -> comments(q, "topic", n);
            case "labs.json" -> infoList(q, "labs", "lab", "Lab", labs);
            case "labs/#", "labs/#li", "labs/#.json", "labs/#/#", "labs/#li/#" -> postList(q, "lab", n);
            case "lab_answers/save" -> savePost(q, "lab", num(q.body.get("lab_id")), "lab_answer");
            case "lab_answers/comment" -> saveComment(q, "lab", num(q.body.get("lab_answer_id")), "comment", "comment");
            case "lab_answers/#.json" -> comments(q, "lab", n);
            case "social_comments.json" -> postList(q, "social", 0);
            case "social_comments/save" -> q.body.containsKey("parent")
                    ? saveComment(q, "social", num(q.body.get("parent")), "social_comment", "social_comment")
                    : savePost(q, "social", 0, "social_comment");
            case "social_comments/like.json" -> like(q, "social");
            case "social_comments/#.json" -> comments(q, "social", n);
            case "calendars.json" -> infoList(q, "calendars", "calendar", "Calendar", calendars);
            case "calendars/#.json" -> calendar(q, n);
            case "calendar_entries/#.json" -> obj("calendar_entry", entryJson(q, myEntry(q, n), true));
            case "calendar_entries/save" -> saveEntry(q, false);
            case "calendar_entries/change" -> saveEntry(q, true);
            case "polls.json" -> infoList(q, "polls", "poll", "Poll", polls);
            case "polls/show/#.json" -> poll(q, n);
            case "poll_answers/save" -> vote(q);
            default -> throw new Fail(404, "Unknown call: " + p);
        };
    }

    // ================================================================ session and members

    static Object login(Req q) {
        String login = str(q.body.get("login")), password = str(q.body.get("password"));
        Map<String, Object> u = users.stream()
                .filter(x -> x.get("login").equals(login) && x.get("password").equals(password))
                .findFirst().orElseThrow(() -> new Fail(401, "Wrong user name or password"));
        Map<String, Object> json = userJson(q, u);
        json.put("api_key", u.get("api_key"));
        json.put("logo", imageUrl(q, project.get("logo")));
        json.put("view_other_members", project.get("view_other_members"));
        json.put("follow_members", project.get("follow_members"));
        json.put("utype", num(u.get("utype")));
        json.put("language", u.containsKey("language") ? u.get("language") : project.get("language"));
        return obj("user", json);
    }

    static Map<String, Object> userJson(Req q, Map<String, Object> u) {
        Map<String, Object> avatar = u.get("avatar") == null ? null : assets.get(num(u.get("avatar")));
        return obj("id", num(u.get("id")), "screen_name", u.get("screen_name"), "admin", false,
                "user_asset", avatar == null ? null : assetJson(q, avatar));
    }

    static Map<String, Object> member(long id) {
        return users.stream().filter(u -> num(u.get("id")) == id).findFirst()
                .orElseThrow(() -> new Fail(404, "No such member"));
    }

    static String monthYear(Map<String, Object> u) {
        LocalDate joined = LocalDate.parse(str(u.get("joined")));
        return joined.getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH) + " " + joined.getYear();
    }

    static Object profile(Req q, long id) {
        Map<String, Object> u = member(id);
        Map<String, Object> json = userJson(q, u);
        json.put("since", "Member since " + monthYear(u));
        json.put("is_following", follows.contains(List.of(num(q.user.get("id")), id)));
        List<Object> attributes = new ArrayList<>(), questions = new ArrayList<>();
        if (u == q.user) {   // only the member's own profile carries the account details
            attributes.add(obj("user_attribute", obj("title", "E-mail", "field_type", "email", "answer", u.get("email"), "name", "email")));
            attributes.add(obj("user_attribute", obj("title", "Screen name", "field_type", "text",
                    "answer", u.get("screen_name"), "name", "screen_name")));
        }
        Map<String, Object> mine = map(u.get("profile"));   // the answers show on every profile (read-only on another's)
        for (Map<String, Object> a : profileAttributes) {
            Map<String, Object> question = obj("id", num(a.get("id")), "title", a.get("title"), "ptype", num(a.get("ptype")));
            if (a.containsKey("options")) question.put("profile_options", maps(a.get("options")).stream()
                    .map(o -> obj("profile_option", obj("id", num(o.get("id")), "title", o.get("title")))).toList());
            question.put("profile_answers", maps(mine.get(str(a.get("id")))).stream().map(ans -> {
                Map<String, Object> j = obj("id", ans.get("id"), "title", ans.get("title"));
                if (num(ans.get("option")) > 0) j.put("profile_option_id", ans.get("option"));
                return obj("profile_answer", j);
            }).toList());
            questions.add(obj("profile_attribute", question));
        }
        json.put("user_attributes", attributes);
        json.put("personal_details", obj("profile_attributes", questions));
        return obj("user", json);
    }

    static Object changeProfile(Req q) {
        Map<String, Object> u = q.user;
        if (num(q.body.get("user_id")) != num(u.get("id"))) throw new Fail(403, "You can change only your own profile");
        Map<String, Object> attributes = map(q.body.get("user"));
        if (attributes.get("email") != null) u.put("email", str(attributes.get("email")).trim());
        if (!str(attributes.get("screen_name")).isBlank()) u.put("screen_name", str(attributes.get("screen_name")).trim());
        Map<String, Object> mine = map(u.get("profile"));
        for (Object value : map(q.body.get("profile_answers_attributes")).values()) {
            Map<String, Object> v = map(value);
            Map<String, Object> attribute = find(profileAttributes, num(v.get("profile_attribute_id")));
            String attrId = str(attribute.get("id"));
            List<Map<String, Object>> old = maps(mine.get(attrId)), now = new ArrayList<>();
            if (v.containsKey("profile_option_id")) {
                for (Object o : list(v.get("profile_option_id"))) {
                    long option = num(find(maps(attribute.get("options")), num(o)).get("id"));
                    now.add(old.stream().filter(a -> num(a.get("option")) == option).findFirst().orElseGet(() -> answer(option, "")));
                }
            } else if (!str(v.get("title")).isBlank()) {
                Map<String, Object> a = old.isEmpty() ? answer(0, "") : old.get(0);
                a.put("title", str(v.get("title")).trim());
                now.add(a);
            }
            mine.put(attrId, now);
        }
        return obj("status", "ok", "user", userJson(q, u));
    }

    static Object follow(Req q, boolean start) {
        long me = num(q.user.get("id")), other = num(member(num(q.body.get("user_id"))).get("id"));
        if (me == other) throw new Fail(422, "You cannot follow yourself");
        if (start) follows.add(List.of(me, other)); else follows.remove(List.of(me, other));
        return obj("status", "ok", "user_id", other, "is_following", start);
    }

    /** The paging envelope of the profile grids. */
    static Object paged(Req q, String key, String itemKey, List<Map<String, Object>> items) {
        long page = Math.max(1, q.id("page"));
        List<?> slice = items.stream().skip((page - 1) * PAGE).limit(PAGE)
                .map(i -> obj(itemKey, i)).toList();
        return obj("current_page", page, "per_page", PAGE, "total_pages", (items.size() + PAGE - 1) / PAGE,
                "total_size", items.size(), key, slice);
    }

    static Object following(Req q, long id) {
        member(id);
        List<Map<String, Object>> list = users.stream().filter(u -> follows.contains(List.of(id, num(u.get("id"))))).map(u -> {
            Map<String, Object> j = userJson(q, u);
            j.put("joined", monthYear(u));
            j.put("followers_counter", follows.stream().filter(f -> f.get(1) == num(u.get("id"))).count());
            return j;
        }).toList();
        return paged(q, "following_users", "following_user", list);
    }

    static Object photos(Req q, long id) {
        member(id);
        List<Map<String, Object>> list = assets.values().stream()
                .filter(a -> a.containsKey("jpeg") && num(a.get("owner")) == id)
                .sorted(Comparator.comparing((Map<String, Object> a) -> num(a.get("id"))).reversed())
                .map(a -> { Map<String, Object> j = assetJson(q, a); return obj("original", j.get("original"), "polaroid", j.get("thumb")); })
                .toList();
        return paged(q, "photos", "photo", list);
    }

    static Object badges(Req q, long id) {
        List<Object> earned = list(member(id).get("badges"));
        return obj("badge_categories", badgeCategories.stream().map(c -> obj("badge_category", obj("title", c.get("title"),
                "badges", maps(c.get("badges")).stream().filter(b -> earned.contains(b.get("id")))
                        .map(b -> obj("badge", obj("badge_title", b.get("title"), "badge_image", imageUrl(q, b.get("image")))))
                        .toList()))).toList());
    }

    // ================================================================ images

    static Object upload(Req q, boolean avatar) {
        String data = str(map(q.body.get("user_asset")).get("photo_data")).replaceAll("\\s", "");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data);
            if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) throw new IOException();
        } catch (IOException | IllegalArgumentException e) {
            throw new Fail(422, "The picture could not be read");
        }
        long id = nextAsset++;
        Map<String, Object> asset = obj("id", id, "owner", q.user.get("id"), "jpeg", bytes);
        assets.put(id, asset);
        if (avatar) q.user.put("avatar", id);
        return obj("user_asset", assetJson(q, asset));
    }

    static Map<String, Object> assetJson(Req q, Map<String, Object> a) {
        long id = num(a.get("id"));
        if (a.containsKey("jpeg")) {
            String at = q.base + "/user_assets/" + id + "/";
            return obj("id", id, "video_id", "", "content_type", "image/jpeg", "small", at + "small.jpg",
                    "large", at + "large.jpg", "original", at + "original.jpg", "thumb", at + "thumb.jpg");
        }
        String video = str(a.get("video_id"));
        String url = q.base + "/images/" + (video.isEmpty() ? a.get("name") : "video") + ".png";
        return obj("id", id, "video_id", video, "content_type", video.isEmpty() ? "image/png" : "video/mp4",
                "small", url, "large", url, "original", url, "thumb", url);
    }

    static List<Object> assetList(Req q, Object ids) {
        return list(ids).stream().map(a -> (Object) obj("user_asset", assetJson(q, assets.get(num(a))))).toList();
    }

    static Object imageAsset(Req q, Object imageId) {
        return imageId == null || !assets.containsKey(num(imageId)) ? null : assetJson(q, assets.get(num(imageId)));
    }

    static String imageUrl(Req q, Object imageId) {
        Map<String, Object> a = (Map<String, Object>) imageAsset(q, imageId);
        return a == null ? "" : str(a.get("original"));
    }

    /** GET /images/<name>.png (drawn from the data file's colour) or /user_assets/<id>/<size>.jpg (uploaded). */
    static byte[] image(String path) throws IOException {
        String[] part = path.split("/");
        if (part[1].equals("images") && part.length == 3) {
            String name = part[2].replaceFirst("\\.png$", "");
            Map<String, Object> spec = assets.values().stream().filter(a -> name.equals(a.get("name"))).findFirst()
                    .orElseThrow(() -> new Fail(404, "No such image"));
            if (!drawn.containsKey(name)) {
                BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.decode(str(spec.get("color"))));
                g.fillRect(0, 0, 96, 96);
                g.dispose();
                drawn.put(name, encode(img, "png"));
            }
            return drawn.get(name);
        }
        Map<String, Object> a = part.length == 4 && part[2].matches("\\d+") ? assets.get(Long.parseLong(part[2])) : null;
        String size = part.length == 4 ? part[3].replaceFirst("\\.jpg$", "") : "";
        if (a == null || !a.containsKey("jpeg") || !(size.equals("original") || SIZES.containsKey(size)))
            throw new Fail(404, "No such image");
        byte[] original = (byte[]) a.get("jpeg");
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(original));
        int max = SIZES.getOrDefault(size, Integer.MAX_VALUE);
        double scale = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
        if (size.equals("original") || scale == 1.0) return original;
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return encode(out, "jpg");
    }

    static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    // ================================================================ items, acceptance, home feed

    static String permissionKey(Req q, String type, Map<String, Object> item) {
        return q.user.get("id") + ":" + type + ":" + num(item.get("id"));
    }

    /** true when the item is open to the member, null while it waits for acceptance. */
    static Object accepted(Req q, String type, Map<String, Object> item) {
        if (str(item.get("acceptance")).isEmpty()) return true;
        return Boolean.TRUE.equals(permissions.get(permissionKey(q, type, item))) ? true : null;
    }

    static boolean rejected(Req q, String type, Map<String, Object> item) {
        return Boolean.FALSE.equals(permissions.get(permissionKey(q, type, item)));
    }

    static void mustBeOpen(Req q, String type, Map<String, Object> item) {
        if (rejected(q, type, item) || accepted(q, type, item) == null)
            throw new Fail(403, "Please accept \"" + item.get("title") + "\" first");
    }

    static boolean postedIn(Req q, String kind, Collection<Long> places) {
        return posts.stream().anyMatch(p -> p.get("kind").equals(kind) && num(p.get("parent")) == 0
                && places.contains(num(p.get("place"))) && num(p.get("user")) == num(q.user.get("id")));
    }

    static boolean completed(Req q, String type, Map<String, Object> item) {
        long id = num(item.get("id"));
        return switch (type) {
            case "Group" -> postedIn(q, "topic", topicsOf(id).stream().map(t -> num(t.get("id"))).toList());
            case "Lab" -> postedIn(q, "lab", List.of(id));
            case "Calendar" -> entries.stream().anyMatch(e -> num(e.get("calendar")) == id
                    && num(e.get("user")) == num(q.user.get("id")) && LocalDate.now().toString().equals(e.get("cdate")));
            // observers only look at the results
            case "Poll" -> num(q.user.get("utype")) == 1 || map(item.get("votes")).containsKey(str(q.user.get("id")));
            default -> true;
        };
    }

    /** The list item ("Info") of a group, lab, calendar or poll, as this member sees it. */
    static Map<String, Object> info(Req q, String type, Map<String, Object> item) {
        Map<String, Object> j = obj("id", num(item.get("id")), "title", item.get("title"), "description", str(item.get("description")),
                "body", type.equals("Poll") ? item.get("title") : str(item.get("body")), "asset", imageAsset(q, item.get("image")),
                "accepted", accepted(q, type, item), "completed", completed(q, type, item));
        if (!str(item.get("acceptance")).isEmpty()) j.put("acceptance", item.get("acceptance"));
        switch (type) {
            case "Group" -> {
                List<Map<String, Object>> list = topicsOf(num(item.get("id")));
                j.put("whiteboard", Boolean.TRUE.equals(item.get("whiteboard")));
                j.put("topics_count", list.size());
                j.put("topics", list.stream().map(t -> obj("topic", topicJson(q, t))).toList());
            }
            case "Calendar" -> { j.put("from", item.get("from")); j.put("to", item.get("to")); }
            default -> { }
        }
        return j;
    }

    static Object infoList(Req q, String plural, String singular, String type, List<Map<String, Object>> items) {
        List<?> list = items.stream().filter(i -> !rejected(q, type, i))
                .map(i -> obj(singular, info(q, type, i))).toList();
        // the app keeps its "nothing yet" row only when the list key is absent
        return list.isEmpty() ? obj("empty_task_title", project.get("empty_task_title")) : obj(plural, list, "empty_task_title", "");
    }

    static Object notifications(Req q) {
        List<Object> list = new ArrayList<>();
        int tasks = 0;
        Map<String, Object> mission = map(project.get("mission"));
        Map<String, Object> page = obj("id", 90000, "notifier_type", "Page");
        if (project.get("mission") != null)   // a project without a mission sends its page bare, with no notifier
            page.put("notifier", obj("title", mission.get("title"), "body", mission.get("body"),
                    "mission_asset", imageUrl(q, mission.get("image")), "accepted", true, "completed", true));
        list.add(obj("notification", page));
        Object[][] kinds = {{"Group", groups, 10000}, {"Lab", labs, 20000}, {"Calendar", calendars, 30000}, {"Poll", polls, 40000}};
        for (Object[] kind : kinds) {
            String type = (String) kind[0];
            for (Map<String, Object> item : (List<Map<String, Object>>) kind[1]) {
                if (rejected(q, type, item)) continue;
                Map<String, Object> notifier = info(q, type, item);
                if (!Boolean.TRUE.equals(notifier.get("completed"))) tasks++;
                long id = num(item.get("id"));
                Map<String, Object> n = obj("id", (int) kind[2] + id, "notifier_type", type, "notifier_id", id,
                        "title", notifier.get("title"), "description", notifier.get("description"), "accepted", notifier.get("accepted"),
                        "completed", notifier.get("completed"), "notifier", notifier);
                if (notifier.containsKey("acceptance")) n.put("acceptance", notifier.get("acceptance"));
                list.add(obj("notification", n));
            }
        }
        for (Map<String, Object> e : entries) {
            if (num(e.get("user")) != num(q.user.get("id"))) continue;
            Optional<Map<String, Object>> open = maps(e.get("extra_questions")).stream().filter(x -> x.get("answer") == null).findFirst();
            if (open.isEmpty()) continue;
            tasks++;
            list.add(obj("notification", obj("id", 60000 + num(e.get("id")), "notifier_type", "CalendarEntryQuestion",
                    "title", open.get().get("body"), "description", find(calendars, num(e.get("calendar"))).get("title"),
                    "accepted", true, "completed", false, "notifier", obj("calendar_entry_id", num(e.get("id")),
                            "calendar_id", num(e.get("calendar")), "via", e.get("via"), "cdate", e.get("cdate"), "utctime", e.get("utctime")))));
        }
        for (Map<String, Object> item : taskTexts) {   // text tasks: read and done outside the app, so always open
            tasks++;
            list.add(obj("notification", obj("id", 70000 + num(item.get("id")), "notifier_type", "TaskText", "notifier", obj("title",
                    item.get("title"), "description", str(item.get("description")), "body", str(item.get("body")),
                    "asset", imageAsset(q, item.get("image")), "accepted", true, "completed", false))));
        }
        for (Map<String, Object> item : news)
            list.add(obj("notification", obj("id", 50000 + num(item.get("id")), "notifier_type", "NewsItem", "notifier", obj("title",
                    item.get("title"), "description", str(item.get("description")), "body", str(item.get("body")),
                    "asset", imageAsset(q, item.get("image")), "accepted", true, "completed", true))));
        int newsCount = news.size();
        for (Map<String, Object> m : messages) {   // an Email or a PM to one member: read from the outer fields
            if (num(m.get("to")) != num(q.user.get("id"))) continue;
            newsCount++;
            list.add(obj("notification", obj("id", 80000 + num(m.get("id")), "notifier_type", m.get("kind"), "title", m.get("title"),
                    "description", str(m.get("description")), "body", str(m.get("body")), "accepted", true, "completed", true)));
        }
        return obj("tasks_count", tasks, "news_count", newsCount, "social", Boolean.TRUE.equals(project.get("social_wall")),
                "social_info", str(project.get("social_info")), "empty_task_title", project.get("empty_task_title"),
                "empty_news_title", project.get("empty_news_title"), "notifications", list);
    }

    static Object changePermission(Req q) {
        String type = str(q.body.get("item_type"));
        List<Map<String, Object>> items = switch (type) {
            case "Group" -> groups;
            case "Lab" -> labs;
            case "Calendar" -> calendars;
            case "Poll" -> polls;
            default -> throw new Fail(422, "Unknown item type " + type);
        };
        Map<String, Object> item = find(items, num(q.body.get("item_id")));
        boolean accept = str(q.body.get("accepted")).equals("1") || Boolean.TRUE.equals(q.body.get("accepted"));
        permissions.put(permissionKey(q, type, item), accept);
        return obj("status", "ok", "item_type", type, "item_id", num(item.get("id")), "accepted", accept);
    }

    // ================================================================ groups and topics

    static List<Map<String, Object>> topicsOf(long group) {
        return topics.stream().filter(t -> num(t.get("group")) == group).toList();
    }

    static Object topicList(Req q, long group) {
        mustBeOpen(q, "Group", find(groups, group));
        return obj("group", obj("id", group, "topics", topicsOf(group).stream()
                .map(t -> obj("topic", topicJson(q, t))).toList()));
    }

    static Map<String, Object> topicJson(Req q, Map<String, Object> t) {
        return obj("id", num(t.get("id")), "title", t.get("title"), "description", str(t.get("description")), "body", str(t.get("body")),
                "asset", imageAsset(q, t.get("image")), "accepted", true, "completed", postedIn(q, "topic", List.of(num(t.get("id")))),
                "show_topic", !Boolean.TRUE.equals(t.get("hidden")));
    }

    /** The topic named by topic_id, which must be a plain number. */
    static long topicIn(Req q, long group) {
        if (!q.query.getOrDefault("topic_id", "").matches("\\d+")) throw new Fail(400, "The topic could not be read");
        Map<String, Object> t = find(topics, q.id("topic_id"));
        if (num(t.get("group")) != group) throw new Fail(404, "That topic is not in this room");
        return num(t.get("id"));
    }

    static Object whiteboard(Req q) {
        Map<String, Object> t = find(topics, q.id("topic_id")), board = map(t.get("whiteboard"));
        mustBeOpen(q, "Group", find(groups, num(t.get("group"))));
        return obj("whiteboard", obj("body", list(board.get("body")), "whiteboard_assets", list(board.get("images")).stream().map(id -> {
            Map<String, Object> a = assetJson(q, assets.get(num(id)));
            return obj("whiteboard_asset", obj("asset", obj("id", a.get("id"), "video_id", a.get("video_id"),
                    "content_type", a.get("content_type"), "original", a.get("original"), "mission", a.get("thumb"))));
        }).toList()));
    }

    // ================================================================ posts (topic answers, lab answers, social wall)

    static String entriesKey(String kind) {
        return switch (kind) { case "topic" -> "topic_answers"; case "lab" -> "lab_answers"; default -> "social_comments"; };
    }

    static String entryKey(String kind) {
        return switch (kind) { case "topic" -> "topic_answer"; case "lab" -> "lab_answer"; default -> "social_comment"; };
    }

    /** Checks the place a post goes to or is read from: a visible topic, an accepted lab, or the wall. */
    static void checkPlace(Req q, String kind, long place, boolean writing) {
        if (kind.equals("topic")) {
            Map<String, Object> t = find(topics, place);
            mustBeOpen(q, "Group", find(groups, num(t.get("group"))));
            if (writing && Boolean.TRUE.equals(t.get("hidden"))) throw new Fail(403, "This topic is closed");
        } else if (kind.equals("lab")) {
            mustBeOpen(q, "Lab", find(labs, place));
        } else if (!Boolean.TRUE.equals(project.get("social_wall"))) {
            throw new Fail(404, "This project has no social wall");
        }
    }

    /** The top-level posts of one place, newest first. */
    static List<Map<String, Object>> postsIn(String kind, long place) {
        return posts.stream().filter(p -> p.get("kind").equals(kind) && num(p.get("place")) == place && num(p.get("parent")) == 0)
                .sorted(Comparator.comparing((Map<String, Object> p) -> num(p.get("id"))).reversed()).toList();
    }

    static List<Map<String, Object>> commentsOf(long post) {
        return posts.stream().filter(p -> num(p.get("parent")) == post)
                .sorted(Comparator.comparing(p -> num(p.get("id")))).toList();
    }

    static Map<String, Object> postJson(Req q, Map<String, Object> p, boolean asEntry) {
        Map<String, Object> j = obj("id", num(p.get("id")), "created_at", CREATED_AT.format(Instant.ofEpochMilli(num(p.get("created")))),
                "body", str(p.get("body")), "video_id", str(p.get("video_id")));
        if (asEntry) {
            j.put("likes_counter", list(p.get("likers")).size());
            j.put("liked", list(p.get("likers")).contains(q.user.get("id")) ? 1 : 0);
            j.put("comments_counter", commentsOf(num(p.get("id"))).size());
        }
        j.put("user", userJson(q, member(num(p.get("user")))));
        j.put("user_assets", assetList(q, p.get("assets")));
        location(p, j);
        if (p.get("kind").equals("lab")) j.put("lab_id", num(p.get("place")));
        return j;
    }

    /** The posts-list envelope: one page of entries plus the ids and counters of the whole list. */
    static Object postList(Req q, String kind, long place) {
        checkPlace(q, kind, place, false);
        List<Map<String, Object>> all = postsIn(kind, place), page;
        long biggest = q.id("biggest"), smallest = q.id("smallest");
        if (biggest >= 0) page = all.stream().filter(p -> num(p.get("id")) > biggest).toList();
        else if (smallest >= 0) page = all.stream().filter(p -> num(p.get("id")) < smallest).limit(PAGE).toList();
        else page = all.stream().limit(PAGE).toList();
        return obj(entriesKey(kind), page.stream().map(p -> obj(entryKey(kind), postJson(q, p, true))).toList(),
                "first", all.isEmpty() ? 0 : num(all.get(all.size() - 1).get("id")),
                "all_ids", all.stream().map(p -> p.get("id")).toList(),
                "all_replies_counters", all.stream().map(p -> commentsOf(num(p.get("id"))).size()).toList(),
                "all_likes", all.stream().map(p -> list(p.get("likers")).size()).toList(),
                "likes_allowed", !kind.equals("lab"), "replies_allowed", true, "forget_cache", false);
    }

    /** Builds a post or comment from a save body; ints in user_assets are uploaded assets, strings are video ids. */
    static Map<String, Object> newPost(Req q, String kind, long place, long parent, Map<String, Object> inner) {
        List<Object> attached = new ArrayList<>();
        for (Object a : list(q.body.get("user_assets"))) {
            if (a instanceof Number) {
                Map<String, Object> asset = assets.get(num(a));
                if (asset == null || !q.user.get("id").equals(asset.get("owner"))) throw new Fail(422, "Unknown attachment " + a);
                attached.add(num(a));
            } else if (!str(a).isEmpty()) {
                long id = nextAsset++;
                assets.put(id, obj("id", id, "owner", q.user.get("id"), "video_id", str(a)));
                attached.add(id);
            }
        }
        String body = str(inner.get("body")).trim();
        if (body.isEmpty() && attached.isEmpty() && str(inner.get("video_id")).isEmpty())
            throw new Fail(422, "Please write something first");
        Map<String, Object> p = obj("id", nextPost++, "kind", kind, "place", place, "parent", parent, "user", q.user.get("id"),
                "body", body, "video_id", str(inner.get("video_id")), "created", System.currentTimeMillis(),
                "likers", new ArrayList<>(), "assets", attached);
        location(inner, p);
        posts.add(p);
        return p;
    }

    static Object savePost(Req q, String kind, long place, String key) {
        checkPlace(q, kind, place, true);
        Map<String, Object> p = newPost(q, kind, place, 0, map(q.body.get(key)));
        // "biggest" is the newest id the app holds (-1: none, so it gets the latest page)
        long biggest = q.body.containsKey("biggest") ? num(q.body.get("biggest")) : Long.MAX_VALUE;
        List<Map<String, Object>> all = postsIn(kind, place);
        return obj(key, obj("id", p.get("id"), entriesKey(kind), all.stream().filter(x -> biggest < 0 || num(x.get("id")) > biggest)
                        .limit(biggest < 0 ? PAGE : Long.MAX_VALUE).map(x -> obj(key, postJson(q, x, true))).toList(),
                "first", num(all.get(all.size() - 1).get("id")), "forget_cache", false));
    }

    static Object saveComment(Req q, String kind, long parentId, String bodyKey, String replyKey) {
        Map<String, Object> parent = find(posts, parentId);
        if (!parent.get("kind").equals(kind) || num(parent.get("parent")) != 0) throw new Fail(404, "No such post");
        checkPlace(q, kind, num(parent.get("place")), true);
        Map<String, Object> c = newPost(q, kind, num(parent.get("place")), parentId, map(q.body.get(bodyKey)));
        return obj(replyKey, obj("id", c.get("id")));
    }

    static Object like(Req q, String kind) {
        Map<String, Object> p = find(posts, num(q.body.get("id")));
        if (!p.get("kind").equals(kind) || num(p.get("parent")) != 0) throw new Fail(404, "No such post");
        checkPlace(q, kind, num(p.get("place")), false);
        List<Object> likers = list(p.get("likers"));
        if (!likers.contains(q.user.get("id"))) likers.add(q.user.get("id"));
        return obj(entryKey(kind), obj("id", p.get("id"), "likes_counter", likers.size(), "liked", 1));
    }

    static Object comments(Req q, String kind, long id) {
        Map<String, Object> p = find(posts, id);
        if (!p.get("kind").equals(kind) || num(p.get("parent")) != 0) throw new Fail(404, "No such post");
        checkPlace(q, kind, num(p.get("place")), false);
        String listKey = kind.equals("topic") ? "topic_answers" : "comments", itemKey = kind.equals("topic") ? "topic_answer" : "comment";
        return obj(entryKey(kind), obj("id", id, listKey, commentsOf(id).stream()
                .map(c -> obj(itemKey, postJson(q, c, false))).toList()));
    }

    // ================================================================ calendars (diaries)

    static Object calendar(Req q, long id) {
        Map<String, Object> c = find(calendars, id);
        mustBeOpen(q, "Calendar", c);
        Map<String, Object> j = info(q, "Calendar", c);
        j.put("calendar_questions", maps(c.get("questions")).stream().map(x -> obj("calendar_question", questionJson(x, null))).toList());
        j.put("calendar_entries", entries.stream().filter(e -> num(e.get("calendar")) == id && num(e.get("user")) == num(q.user.get("id")))
                .map(e -> obj("calendar_entry", entryJson(q, e, false))).toList());
        return obj("calendar", j);
    }

    static Map<String, Object> questionJson(Map<String, Object> x, Map<String, Object> answers) {
        Map<String, Object> j = obj("id", num(x.get("id")), "title", x.get("title"), "value", "", "qtype", num(x.get("qtype")),
                "required", Boolean.TRUE.equals(x.get("required")), "show_list", true, "randomize", false,
                "calendar_options", maps(x.get("options")).stream().map(o -> obj("calendar_option", obj("id", num(o.get("id")),
                        "title", o.get("title"), "value", o.get("value"), "other", Boolean.TRUE.equals(o.get("other"))))).toList());
        Map<String, Object> shownIf = map(x.get("shown_if"));
        j.put("calendar_question_conditions", shownIf.isEmpty() ? List.of() : List.of(obj("calendar_question_condition",
                obj("conditioner_id", str(shownIf.get("question")), "conditioner_value", str(shownIf.get("values"))))));
        if (answers != null) j.put("calendar_answers", maps(answers.get(str(x.get("id")))).stream().map(a -> {
            Map<String, Object> aj = obj("id", a.get("id"), "title", a.get("title"));
            if (num(a.get("option")) > 0) aj.put("calendar_option_id", a.get("option"));
            return obj("calendar_answer", aj);
        }).toList());
        return j;
    }

    static Map<String, Object> myEntry(Req q, long id) {
        Map<String, Object> e = find(entries, id);
        if (num(e.get("user")) != num(q.user.get("id"))) throw new Fail(404, "No such entry");
        return e;
    }

    static Map<String, Object> entryJson(Req q, Map<String, Object> e, boolean full) {
        List<Map<String, Object>> extra = maps(e.get("extra_questions"));
        Map<String, Object> j = obj("id", num(e.get("id")), "cdate", e.get("cdate"), "utctime", e.get("utctime"), "via", e.get("via"),
                "new_calendar_entry_questions", extra.stream().anyMatch(x -> x.get("answer") == null));
        location(e, j);
        if (full) {
            Map<String, Object> answers = map(e.get("answers"));
            j.put("video_id", str(e.get("video_id")));
            j.put("user_assets", assetList(q, e.get("assets")));
            j.put("calendar_questions", maps(find(calendars, num(e.get("calendar"))).get("questions")).stream()
                    .map(x -> obj("calendar_question", questionJson(x, answers))).toList());
            j.put("calendar_entry_questions", extra.stream().map(x -> {
                Map<String, Object> xj = obj("id", num(x.get("id")), "body", x.get("body"));
                if (x.get("answer") != null) xj.put("calendar_entry_answer", x.get("answer"));
                return obj("calendar_entry_question", xj);
            }).toList());
        }
        return j;
    }

    static Object saveEntry(Req q, boolean change) {
        Map<String, Object> c = find(calendars, num(q.body.get("calendar_id")));
        mustBeOpen(q, "Calendar", c);
        Map<String, Object> fields = map(q.body.get("calendar_entry"));
        String cdate = str(fields.get("cdate")), ctime = str(fields.get("ctime"));
        if (!cdate.matches("\\d{4}-\\d{2}-\\d{2}") || !ctime.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*"))
            throw new Fail(422, "The entry's date or time could not be read");
        if (cdate.compareTo(str(c.get("from")).substring(0, 10)) < 0 || cdate.compareTo(str(c.get("to")).substring(0, 10)) > 0)
            throw new Fail(422, "That day is outside the diary's period");
        Map<String, Object> e;
        if (change) {
            e = myEntry(q, num(q.body.get("id")));
            if (num(e.get("calendar")) != num(c.get("id"))) throw new Fail(422, "The entry belongs to another diary");
        } else {
            e = obj("id", nextEntry++, "calendar", c.get("id"), "user", q.user.get("id"), "via", "Android",
                    "assets", new ArrayList<>(), "answers", new HashMap<>(), "extra_questions", new ArrayList<>());
            entries.add(e);
        }
        e.put("cdate", cdate);
        e.put("utctime", "2000-01-01 " + ctime.substring(11, 16) + ":00");
        e.put("video_id", str(fields.get("video_id")));
        location(fields, e);
        List<Object> attached = list(e.get("assets"));
        for (Object a : list(q.body.get("user_assets"))) {   // a change sends only the newly attached ones; strings are video ids
            if (a instanceof Number && assets.containsKey(num(a)) && !attached.contains(num(a))) attached.add(num(a));
            else if (!(a instanceof Number) && !str(a).isEmpty()) {
                long id = nextAsset++;
                assets.put(id, obj("id", id, "owner", q.user.get("id"), "video_id", str(a)));
                attached.add(id);
            }
        }

        Map<String, Object> answers = map(e.get("answers"));
        List<Map<String, Object>> questions = maps(c.get("questions"));
        for (Object value : map(q.body.get("calendar_answers_attributes")).values()) {
            Map<String, Object> v = map(value);
            Map<String, Object> question = find(questions, num(v.get("calendar_question_id")));
            String qid = str(question.get("id"));
            List<Map<String, Object>> old = maps(answers.get(qid)), now = new ArrayList<>();
            if (v.containsKey("calendar_option_id")) {
                for (Object o : list(v.get("calendar_option_id"))) {
                    Map<String, Object> option = find(maps(question.get("options")), num(o));
                    long optionId = num(option.get("id"));
                    Map<String, Object> a = old.stream().filter(x -> num(x.get("option")) == optionId).findFirst()
                            .orElseGet(() -> answer(optionId, ""));
                    a.put("title", Boolean.TRUE.equals(option.get("other")) ? str(map(v.get(str(optionId))).get("other")).trim() : "");
                    now.add(a);
                }
            } else if (!str(v.get("title")).isBlank()) {
                Map<String, Object> a = old.isEmpty() ? answer(0, "") : old.get(0);
                a.put("title", str(v.get("title")).trim());
                now.add(a);
            }
            answers.put(qid, now);
        }
        for (Object value : map(q.body.get("calendar_entry_answers_attributes")).values()) {
            Map<String, Object> v = map(value);
            Map<String, Object> x = find(maps(e.get("extra_questions")), num(v.get("calendar_entry_question_id")));
            String body = str(v.get("body")).trim();
            if (body.isEmpty()) continue;
            Map<String, Object> a = x.get("answer") == null ? obj("id", nextAnswer++) : map(x.get("answer"));
            a.put("body", body);
            x.put("answer", a);
        }
        return obj("calendar_entry", entryJson(q, e, false));
    }

    // ================================================================ polls

    static Object poll(Req q, long id) {
        Map<String, Object> p = find(polls, id);
        mustBeOpen(q, "Poll", p);
        Map<String, Object> votes = map(p.get("votes"));
        Map<String, Object> j = obj("id", id, "total_answers", votes.size(), "header_image", imageUrl(q, p.get("image")));
        String me = str(q.user.get("id"));
        if (votes.containsKey(me)) j.put("poll_answer", obj("poll_option_id", votes.get(me)));   // present only once voted
        else if (Boolean.TRUE.equals(p.get("null_answer"))) j.put("poll_answer", null);   // a poll marked so sends an unanswered poll's answer as null
        j.put("poll_options", pollOptions(p));
        return obj("poll", j);
    }

    static List<Object> pollOptions(Map<String, Object> p) {
        Collection<Object> votes = map(p.get("votes")).values();
        return maps(p.get("options")).stream().map(o -> {
            long count = votes.stream().filter(v -> num(v) == num(o.get("id"))).count();
            return (Object) obj("poll_option", obj("id", num(o.get("id")), "title", o.get("title"),
                    "percentage", votes.isEmpty() ? 0.0 : Math.round(count * 1000.0 / votes.size()) / 10.0,
                    "color", o.get("color"), "poll_answers_count", count));
        }).toList();
    }

    static Object vote(Req q) {
        Map<String, Object> p = find(polls, num(q.body.get("poll_id")));
        mustBeOpen(q, "Poll", p);
        if (num(q.user.get("utype")) == 1) throw new Fail(403, "Observers cannot vote");
        Map<String, Object> option = find(maps(p.get("options")), num(map(q.body.get("poll_answer")).get("poll_option_id")));
        Map<String, Object> votes = map(p.get("votes"));
        votes.put(str(q.user.get("id")), num(option.get("id")));   // a second vote replaces the first
        return obj("poll_answer", obj("poll_id", num(p.get("id")), "poll_option_id", num(option.get("id")),
                "total_answers", votes.size(), "poll_options", pollOptions(p)));
    }

    // ================================================================ small helpers

    /** Copies the device location ("lat", "lon") a saved post, comment or diary entry carried, when it carried one. */
    static void location(Map<String, Object> from, Map<String, Object> to) {
        for (String key : List.of("lat", "lon")) if (from.get(key) != null) to.put(key, from.get(key));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static List<Map<String, Object>> maps(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    /** A number, or the leading integer of a text: "131li" -> 131, "57/7" -> 57, "7http://..." -> 7. */
    static long num(Object o) {
        if (o instanceof Number n) return n.longValue();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(-?\\d+)").matcher(str(o));
        if (!m.find()) throw new Fail(422, "A number was expected, not \"" + str(o) + "\"");
        return Long.parseLong(m.group(1));
    }

    static Map<String, Object> find(List<Map<String, Object>> items, long id) {
        return items.stream().filter(i -> num(i.get("id")) == id).findFirst().orElseThrow(() -> new Fail(404, "Not found: " + id));
    }

    /** A small JSON reader (objects become LinkedHashMap, arrays ArrayList, integers Long) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != text.length()) throw j.error();
            return v;
        }

        private RuntimeException error() { return new IllegalArgumentException("Bad JSON at " + i); }

        private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        /** After a member: true at the closing bracket, false at a comma. */
        private boolean end(char close) {
            space();
            if (i >= s.length()) throw error();
            char c = s.charAt(i++);
            if (c != close && c != ',') throw error();
            return c == close;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.startsWith("}", i)) { i++; return m; }
                while (true) {
                    space();
                    if (i >= s.length() || s.charAt(i) != '"') throw error();
                    String k = string();
                    space();
                    if (!s.startsWith(":", i)) throw error();
                    i++;
                    m.put(k, value());
                    if (end('}')) return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.startsWith("]", i)) { i++; return l; }
                while (true) {
                    l.add(value());
                    if (end(']')) return l;
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error();
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw error();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> b.append(e);   // \" \\ \/
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map<?, ?> m) {
                b.append('{');
                int n = 0;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (n++ > 0) b.append(',');
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection<?> c) {
                b.append('[');
                int n = 0;
                for (Object o : c) {
                    if (n++ > 0) b.append(',');
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof String str) {
                quote(b, str);
            } else {
                b.append(v);   // null, Boolean, Long, Integer, Double
            }
        }

        private static void quote(StringBuilder b, String str) {
            b.append('"');
            for (char c : str.toCharArray()) {
                switch (c) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> {
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
                    }
                }
            }
            b.append('"');
        }
    }
}
