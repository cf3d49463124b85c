/*
 * Stand-in for the forum's server, for running and testing the app. It is not part of the app: a
 * small HTTP server (the JDK's HttpServer and Gson) on 127.0.0.1 that answers every api.ApiService
 * call from in-memory state, seeded from /seed.json (stubs/resources/seed.json).
 * Ranges (from, to) are 1-based and inclusive. A signed call (userid + token) whose token is not
 * that user's current one gets HTTP 400. Every user is unpaid; only setVip(...) changes that. failNext(...)
 * makes the next call to one path fail, as a test asks.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ForumServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long DAY = 24L * 3600 * 1000;

    static class User { int id; String name, password, mobile, email, level, about, img = "", token, at; long joined, vipEnd; boolean vip; }
    static class Category { int id; String title, content; }
    /** A question (parent 0) or a reply (parent = its question); both share one id space. */
    static class Item {
        int id, parent, catid, userid, views, closed, best;
        String title, content, tags = "", at;
        long created, changed;
        Map<Integer, Integer> votes = new LinkedHashMap<>();
        List<Item> replies;
    }
    static class Message { int id, from, to; String content, at; long date; }
    static class Seed { List<Category> categories; List<User> users; List<Item> posts; List<Message> messages; Map<String, Object> version; }
    static class Req { Map<String, String> p = new HashMap<>(); byte[] file; }
    static class Refused extends RuntimeException { final int code; Refused(int code, String m) { super(m); this.code = code; } }

    private final HttpServer http;
    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<Integer, Category> categories = new TreeMap<>();
    private final Map<Integer, Item> items = new TreeMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private Map<String, Object> version;
    private int nextId = 1;
    private final SecureRandom random = new SecureRandom();

    private ForumServer(HttpServer http) { this.http = http; }

    public static ForumServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ForumServer s = new ForumServer(http);
            s.seed();
            http.createContext("/", s::handle);
            http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    /** A test's own call: the only way a user becomes paid (for 30 days) or unpaid again. */
    public synchronized void setVip(String userid, boolean vip) {
        User u = users.get(Integer.parseInt(userid));
        u.vip = vip;
        u.vipEnd = vip ? System.currentTimeMillis() + 30 * DAY : 0;
    }

    /** A test's own call: publishes another version info. */
    public synchronized void setVersion(float versionCode, String fileName) {
        version.put("version_code", versionCode);
        version.put("file_name", fileName);
    }

    /** A test's own call: the next call to this path (such as "/api/reply") gets this HTTP status and a body of the wrong shape. */
    public synchronized void failNext(String path, int code) {
        failures.put(path, code);
    }

    /** A snapshot of one table: users, categories, posts, replies, messages, feedback or images. */
    public synchronized List<Map<String, Object>> rows(String table) {
        switch (table) {
            case "users": return users.values().stream().map(u -> row("id", u.id, "name", u.name, "password", u.password,
                    "mobile", u.mobile, "email", u.email, "token", u.token, "img", u.img, "vip", isVip(u))).collect(Collectors.toList());
            case "categories": return categories.values().stream().map(c -> row("id", c.id, "title", c.title)).collect(Collectors.toList());
            case "posts": return questions(q -> true).stream().map(q -> {
                Map<String, Object> m = postJson(q);
                m.put("catid", q.catid);
                m.put("tags", q.tags);
                return m;
            }).collect(Collectors.toList());
            case "replies": return items.values().stream().filter(i -> i.parent != 0).map(r -> row("id", r.id, "parent", r.parent,
                    "userid", r.userid, "content", r.content, "likes", count(r, 1), "dislikes", count(r, -1))).collect(Collectors.toList());
            case "messages": return messages.stream().map(m -> row("id", m.id, "from", m.from, "to", m.to, "content", m.content)).collect(Collectors.toList());
            case "feedback": return new ArrayList<>(feedback);
            case "images": return images.entrySet().stream().map(e -> row("name", e.getKey(), "size", e.getValue().length)).collect(Collectors.toList());
            default: throw new IllegalArgumentException(table);
        }
    }

    // ---- seed ----

    private void seed() throws IOException {
        try (InputStream in = ForumServer.class.getResourceAsStream("/seed.json")) {
            Seed s = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            for (Category c : s.categories) categories.put(c.id, c);
            for (User u : s.users) { u.joined = time(u.at); users.put(u.id, u); }
            for (Item q : s.posts) {
                add(q, 0);
                if (q.replies != null) for (Item r : q.replies) { add(r, q.id); q.changed = Math.max(q.changed, r.created); }
                q.replies = null;
            }
            for (Message m : s.messages) { m.date = time(m.at); messages.add(m); }
            for (Integer id : items.keySet()) nextId = Math.max(nextId, id + 1);
            for (Integer id : users.keySet()) nextId = Math.max(nextId, id + 1);
            for (Message m : messages) nextId = Math.max(nextId, m.id + 1);
            version = s.version;
        }
    }

    private void add(Item i, int parent) {
        i.parent = parent;
        i.created = i.changed = time(i.at);
        items.put(i.id, i);
    }

    private static long time(String at) {
        try { return at == null ? System.currentTimeMillis() : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(at).getTime(); }
        catch (ParseException e) { throw new IllegalArgumentException(at); }
    }

    private static String date(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(t)); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        String type = "application/json; charset=utf-8";
        byte[] out = null;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                synchronized (this) { out = images.get(path.substring(9)); }
                if (out == null) throw new Refused(404, "not found");
                type = imageType(out);
                body = null;
            } else {
                Req r = read(ex);
                synchronized (this) {
                    Integer failure = failures.remove(path);
                    if (failure != null) code = failure;
                    body = failure != null ? "failed" : route(path, r);
                }
            }
        } catch (Refused e) {
            code = e.code;
            body = row("message", e.getMessage());
        } catch (IllegalArgumentException e) {
            code = 400;
            body = row("message", "bad request: " + e);
        } catch (RuntimeException e) {
            code = 500;
            body = row("message", String.valueOf(e));
        }
        if (out == null) out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.startsWith("multipart/") && b.find()) multipart(body, b.group(1), r);
        else form(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
            if (head.contains("filename=")) r.file = data;
            else if (name.find()) r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- the API ----

    private Object route(String path, Req r) {
        switch (path) {
            case "/api/updated": return list(questions(q -> true), Comparator.comparingLong((Item q) -> -q.changed), 1, 20);
            case "/api/posts": return list(questions(q -> true), null, num(r, "from"), num(r, "to"));
            case "/api/mostviewed": return list(questions(q -> true), Comparator.comparingInt((Item q) -> -q.views), num(r, "from"), num(r, "to"));
            case "/api/mostliked": return list(questions(q -> true), Comparator.comparingInt((Item q) -> count(q, -1) - count(q, 1)), num(r, "from"), num(r, "to"));
            case "/api/mostreplied": return list(questions(q -> true), Comparator.comparingInt((Item q) -> -replies(q).size()), num(r, "from"), num(r, "to"));
            case "/api/userposts": { int u = num(r, "userid"); return list(questions(q -> q.userid == u), null, num(r, "from"), num(r, "to")); }
            case "/api/userreplies": {
                int u = num(r, "userid");
                return list(questions(q -> replies(q).stream().anyMatch(a -> a.userid == u)), Comparator.comparingLong((Item q) ->
                        -replies(q).stream().filter(a -> a.userid == u).mapToLong(a -> a.created).max().orElse(0)), num(r, "from"), num(r, "to"));
            }
            case "/api/catposts": { int c = num(r, "catid"); return list(questions(q -> q.catid == c), null, num(r, "from"), num(r, "to")); }
            case "/api/search": {
                String t = str(r, "q").trim().toLowerCase(Locale.ROOT);
                if (t.isEmpty()) return new ArrayList<>();
                return list(questions(q -> (q.title + " " + q.content + " " + q.tags).toLowerCase(Locale.ROOT).contains(t)), null, 1, Integer.MAX_VALUE);
            }
            case "/api/categories": return categories.values().stream().map(c -> row("id", c.id, "title", c.title, "content", c.content,
                    "qcount", String.valueOf(questions(q -> q.catid == c.id).size()))).collect(Collectors.toList());
            case "/api/post": { Item q = item(num(r, "id"), true); q.views++; return postJson(q); }
            case "/api/replies": return replyList(item(num(r, "id"), true), users.get(num(r, "userid")));
            case "/api/getpost": {
                Item i = item(num(r, "id"), null);
                Item q = i.parent == 0 ? i : items.get(i.parent);
                return row("id", q.id, "postid", i.id, "closed", q.closed, "title", q.title, "content", i.content, "tags", i == q ? q.tags : "");
            }
            case "/api/userinfo": return userInfo(user(num(r, "userid")));
            case "/api/version": return version;
            case "/api/register": return register(str(r, "username").trim(), str(r, "mobile"), str(r, "email"), str(r, "password"));
            case "/api/login": return login(str(r, "username").trim(), str(r, "password"));
            case "/api/feedback": {
                if (str(r, "content").trim().isEmpty()) return row("message", "متن پیام خالی است");
                feedback.add(row("name", str(r, "name"), "email", str(r, "email"), "content", str(r, "content"), "date", date(System.currentTimeMillis())));
                return row("message", "پیام شما دریافت شد. سپاس از شما");
            }
            case "/api/newpost": return newPost(signed(r), r);
            case "/api/editpost": {
                User u = signed(r);
                Item q = item(num(r, "id"), true);
                if (q.userid != u.id) return status(1, "شما فقط پست های خود را می توانید ویرایش کنید");
                if (str(r, "title").trim().isEmpty() || str(r, "content").trim().isEmpty()) return status(1, "عنوان و متن پست نباید خالی باشد");
                q.title = str(r, "title"); q.content = html(r); q.tags = str(r, "tags");
                q.changed = System.currentTimeMillis();
                return status(0, "پست ویرایش شد");
            }
            case "/api/deletepost": {
                User u = signed(r);
                Item q = item(num(r, "id"), true);
                if (q.userid != u.id) return status(1, "شما فقط پست های خود را می توانید حذف کنید");
                for (Item a : replies(q)) items.remove(a.id);
                items.remove(q.id);
                return status(0, "پست حذف شد");
            }
            case "/api/reply": {
                User u = signed(r);
                Item q = item(num(r, "id"), true);
                if (q.closed == 1) return row("error", 1, "message", "این پرسش بسته شده است");
                if (str(r, "content").trim().isEmpty()) return row("error", 1, "message", "متن پاسخ خالی است");
                Item a = new Item();
                a.id = nextId++; a.parent = q.id; a.userid = u.id; a.content = html(r);
                a.created = a.changed = q.changed = System.currentTimeMillis();
                items.put(a.id, a);
                return row("error", 0, "message", "پاسخ شما ثبت شد");
            }
            case "/api/editreply": {
                User u = signed(r);
                Item a = item(num(r, "id"), false);
                if (a.userid != u.id) return status(1, "شما فقط پاسخ های خود را می توانید ویرایش کنید");
                if (str(r, "content").trim().isEmpty()) return status(1, "متن پاسخ خالی است");
                a.content = html(r);
                a.changed = items.get(a.parent).changed = System.currentTimeMillis();
                return status(0, "پاسخ ویرایش شد");
            }
            case "/api/deletereply": {
                User u = signed(r);
                Item a = item(num(r, "id"), false);
                if (a.userid != u.id) return status(1, "شما فقط پاسخ های خود را می توانید حذف کنید");
                items.remove(a.id);
                Item q = items.get(a.parent);
                if (q.best == a.id) q.best = 0;
                return status(0, "پاسخ حذف شد");
            }
            case "/api/votepost": return vote(signed(r), item(num(r, "id"), true), num(r, "vote"));
            case "/api/votereply": return vote(signed(r), item(num(r, "id"), false), num(r, "vote"));
            case "/api/sendmessage": {
                User u = signed(r);
                User to = users.get(num(r, "touserid"));
                if (to == null) return status(1, "گیرنده پیدا نشد");
                if (str(r, "message").trim().isEmpty()) return status(1, "متن پیام خالی است");
                Message m = new Message();
                m.id = nextId++; m.from = u.id; m.to = to.id; m.content = str(r, "message"); m.date = System.currentTimeMillis();
                messages.add(m);
                return status(0, "پیام ارسال شد");
            }
            case "/api/inbox": return messageList(signed(r), true, num(r, "from"), num(r, "to"));
            case "/api/sent": return messageList(signed(r), false, num(r, "from"), num(r, "to"));
            case "/api/upload": return upload(user(num(r, "userid")), r.file, false);
            case "/api/avatar": return upload(signed(r), r.file, true);
            default: throw new Refused(404, "no such call: " + path);
        }
    }

    private Object register(String name, String mobile, String email, String password) {
        if (name.length() < 3) return row("success", false, "message", "نام کاربری باید دست کم ۳ حرف باشد");
        if (password.length() < 8) return row("success", false, "message", "رمز عبور باید دست کم ۸ حرف باشد");
        if (users.values().stream().anyMatch(u -> u.name.equalsIgnoreCase(name)))
            return row("success", false, "message", "این نام کاربری قبلا ثبت شده است");
        User u = new User();
        u.id = nextId++; u.name = name; u.mobile = mobile; u.email = email; u.password = password;
        u.level = "کاربر"; u.about = ""; u.joined = System.currentTimeMillis();
        users.put(u.id, u);
        return row("success", true, "message", "ثبت نام با موفقیت انجام شد. اکنون وارد شوید");
    }

    private Object login(String name, String password) {
        User u = users.values().stream().filter(x -> x.name.equalsIgnoreCase(name)).findFirst().orElse(null);
        if (u == null || !u.password.equals(password)) return row("success", false, "message", "نام کاربری یا رمز عبور اشتباه است");
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 34; i++) t.append(abc.charAt(random.nextInt(abc.length())));
        u.token = t.toString();
        return row("success", true, "message", "خوش آمدید " + u.name, "userid", String.valueOf(u.id), "handle", u.name, "token", u.token, "img", url(u.img));
    }

    private Object newPost(User u, Req r) {
        if (!categories.containsKey(num(r, "catid"))) return status(1, "دسته بندی را انتخاب کنید");
        if (str(r, "title").trim().isEmpty() || str(r, "content").trim().isEmpty()) return status(1, "عنوان و متن پرسش نباید خالی باشد");
        Item q = new Item();
        q.id = nextId++; q.catid = num(r, "catid"); q.userid = u.id;
        q.title = str(r, "title"); q.content = html(r); q.tags = str(r, "tags");
        q.created = q.changed = System.currentTimeMillis();
        items.put(q.id, q);
        return status(0, "پرسش شما ثبت شد");
    }

    private Object vote(User u, Item i, int v) {
        if (v != 1 && v != -1) return row("status", "0", "message", "رای نامعتبر است");
        if (i.votes.containsKey(u.id)) return row("status", "0", "message", "شما قبلا به این پست رای داده اید");
        i.votes.put(u.id, v);
        return row("status", "1", "message", "رای شما ثبت شد");
    }

    private Object upload(User u, byte[] img, boolean avatar) {
        if (img == null || imageType(img) == null) return row("error", 1, "message", "فایل انتخاب شده تصویر نیست");
        if (img.length > 2 * 1024 * 1024) return row("error", 1, "message", "حجم تصویر بیش از حد مجاز است");
        String name = "img" + (nextId++) + "." + imageType(img).substring(6).replace("jpeg", "jpg");
        images.put(name, img);
        if (avatar) u.img = name;
        return row("error", 0, "message", avatar ? "تصویر پروفایل تغییر کرد" : "تصویر آپلود شد", "url", url(name));
    }

    private Object userInfo(User u) {
        List<Item> mine = items.values().stream().filter(i -> i.userid == u.id).collect(Collectors.toList());
        int qposts = (int) mine.stream().filter(i -> i.parent == 0).count(), aposts = mine.size() - qposts;
        int best = (int) mine.stream().filter(i -> i.parent != 0 && items.get(i.parent).best == i.id).count();
        int upvoteds = mine.stream().mapToInt(i -> count(i, 1)).sum(), downvoteds = mine.stream().mapToInt(i -> count(i, -1)).sum();
        int upvotes = (int) items.values().stream().filter(i -> Integer.valueOf(1).equals(i.votes.get(u.id))).count();
        int downvotes = (int) items.values().stream().filter(i -> Integer.valueOf(-1).equals(i.votes.get(u.id))).count();
        // points: 2 a question, 4 a reply, 10 an up-vote received, -5 a down-vote received, 15 a best reply
        int points = 2 * qposts + 4 * aposts + 10 * upvoteds - 5 * downvoteds + 15 * best;
        return row("username", u.name, "date", date(u.joined), "img", url(u.img), "level", u.level, "about", u.about,
                "points", s(points), "qposts", s(qposts), "aposts", s(aposts), "upvotes", s(upvotes), "downvotes", s(downvotes),
                "upvoteds", s(upvoteds), "downvoteds", s(downvoteds), "is_vip", isVip(u) ? 1 : 0, "end_date", isVip(u) ? date(u.vipEnd) : null);
    }

    private List<Map<String, Object>> replyList(Item q, User viewer) {
        boolean vip = viewer != null && isVip(viewer);
        return replies(q).stream().map(a -> {
            User w = users.get(a.userid);
            return row("id", a.id, "userid", a.userid, "likes", s(count(a, 1)), "dislikes", s(count(a, -1)), "username", w.name,
                    "date", date(a.created), "avatar", url(w.img), "content", a.content, "best", q.best == a.id ? 1 : 0,
                    "is_vip", vip ? 1 : 0, "vip_date", vip ? date(viewer.vipEnd) : null);
        }).collect(Collectors.toList());
    }

    private List<Map<String, Object>> messageList(User u, boolean inbox, int from, int to) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int k = messages.size() - 1; k >= 0; k--) {
            Message m = messages.get(k);
            if ((inbox ? m.to : m.from) != u.id) continue;
            User other = users.get(inbox ? m.from : m.to);
            out.add(row("content", m.content, "username", other.name, "date", date(m.date), "image", url(other.img),
                    "current_userid", u.id, "to_userid", m.to, "from_userid", m.from));
        }
        return range(out, from, to);
    }

    // ---- helpers ----

    private Map<String, Object> postJson(Item q) {
        User u = users.get(q.userid);
        return row("id", q.id, "title", q.title, "userdate", u.name + " - " + date(q.created), "date", date(q.created),
                "views", s(q.views), "likes", s(count(q, 1)), "dislikes", s(count(q, -1)), "replies", s(replies(q).size()),
                "image", url(u.img), "userid", q.userid, "username", u.name, "closed", q.closed, "best", q.best != 0 ? 1 : 0,
                "content", q.content);
    }

    /** Sorts (by the given order, then newest first) and cuts the range from..to. */
    private List<Map<String, Object>> list(List<Item> qs, Comparator<Item> order, int from, int to) {
        Comparator<Item> newest = Comparator.comparingLong((Item q) -> -q.created).thenComparingInt(q -> -q.id);
        qs.sort(order == null ? newest : order.thenComparing(newest));
        return range(qs, from, to).stream().map(this::postJson).collect(Collectors.toList());
    }

    /** The 1-based inclusive range from..to of a list, empty where it holds none. */
    private static <T> List<T> range(List<T> all, int from, int to) {
        int a = Math.max(from, 1) - 1, b = Math.min(to, all.size());
        return a >= b ? new ArrayList<>() : all.subList(a, b);
    }

    private List<Item> questions(Predicate<Item> f) {
        return items.values().stream().filter(i -> i.parent == 0).filter(f).collect(Collectors.toList());
    }

    private List<Item> replies(Item q) {
        return items.values().stream().filter(i -> i.parent == q.id).sorted(Comparator.comparingLong(i -> i.created)).collect(Collectors.toList());
    }

    /** question: true for a question, false for a reply, null for either. */
    private Item item(int id, Boolean question) {
        Item i = items.get(id);
        if (i == null || (question != null && question != (i.parent == 0))) throw new Refused(404, "no such post: " + id);
        return i;
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Refused(404, "no such user: " + id);
        return u;
    }

    private User signed(Req r) {
        User u = users.get(num(r, "userid"));
        if (u == null || u.token == null || !u.token.equals(str(r, "token"))) throw new Refused(400, "invalid session");
        return u;
    }

    private boolean isVip(User u) { return u.vip && u.vipEnd > System.currentTimeMillis(); }

    private static int count(Item i, int v) { return (int) i.votes.values().stream().filter(x -> x == v).count(); }

    private String url(String img) { return img == null || img.isEmpty() ? "" : baseUrl() + "uploads/" + img; }

    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') return "image/webp";
        return null;
    }

    private static int num(Req r, String k) {
        String v = r.p.get(k);
        if (v == null) throw new Refused(400, "missing " + k);
        return Integer.parseInt(v.trim());
    }

    private static String str(Req r, String k) { return r.p.getOrDefault(k, ""); }

    /** Submitted content as the app's HTML views show it: the app sends plain text, so its line breaks become <br>. */
    private static String html(Req r) { return str(r, "content").replaceAll("\r?\n", "<br>"); }

    private static String s(int n) { return String.valueOf(n); }

    private static Map<String, Object> status(int status, String message) { return row("status", status, "message", message); }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
