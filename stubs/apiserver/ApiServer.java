/*
 * Stand-in for the app's API server, which can't be had; written from the app's calls (shared/API.md).
 * It answers every call from an in-memory store seeded from seed.json beside it (files/ holds the seed
 * images, a web page, a video placeholder and the update package) and changes the store on every POST.
 * Uploads go to a temp dir and are served under /files/ too. WeChat Pay is a billing service: orders are
 * created unpaid and nothing here ever marks one paid. SMS codes are printed to System.out.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer implements HttpHandler {

    private static final Map<Integer, ApiServer> RUNNING = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final String SECURITY_CODE = md5("YOUR_APP_KEY");
    private static final int PAGE_SIZE = 10;
    private static final int HOME_SIZE = 5;
    private static final JsonPrimitive TRUE = new JsonPrimitive(true);
    private static final Map<String, String> LISTS = new HashMap<>();

    static {
        LISTS.put("/home/help/event-list", "event");
        LISTS.put("/home/help/question-list", "question");
        LISTS.put("/home/help/law-list", "law");
        LISTS.put("/home/help/fund-list", "fund");
        LISTS.put("/home/movie/taker-list", "taker");
        LISTS.put("/home/movie/film-list", "film");
        LISTS.put("/home/exchange/swap-list", "swap");
        LISTS.put("/home/exchange/store-list", "store");
        LISTS.put("/home/exchange/barter-list", "barter");
        LISTS.put("/home/disclose/list", "disclose");
    }

    private final int port;
    private final HttpServer http;
    private final ExecutorService pool;
    private final File filesDir;
    private final File uploadDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<JsonObject>> store = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>();
    private JsonObject setting, version, terms, wechat;
    private int uploads, splashShows;

    private ApiServer(int port) throws IOException {
        this.port = port;
        File seed = new File(System.getProperty("apiserver.seed", "stubs/apiserver/seed.json"));
        filesDir = new File(seed.getAbsoluteFile().getParentFile(), "files");
        load(JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
        uploadDir = Files.createTempDirectory("apiserver-uploads").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port, or returns the one this JVM already runs there. */
    public static synchronized ApiServer start(int port) {
        ApiServer server = RUNNING.get(port);
        if (server == null) {
            try {
                server = new ApiServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            RUNNING.put(port, server);
        }
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (ApiServer.class) {
            RUNNING.remove(port);
        }
        File[] files = uploadDir.listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
        uploadDir.delete();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("API server: http://127.0.0.1:" + port + "/v1");
    }

    /** The last SMS code sent to this mobile. */
    public synchronized String smsCode(String mobile) {
        return codes.get(mobile);
    }

    public synchronized void setVersion(int code) {
        version.addProperty("code", code);
    }

    /** Sets the splash image that /common names ("/files/..."), or none with null. */
    public synchronized void setSplash(String splash) {
        setting.addProperty("splash", splash);
    }

    /** How many splash impressions the app has reported. */
    public synchronized int splashShows() {
        return splashShows;
    }

    // ---- seed ----

    private void load(JsonObject seed) {
        setting = seed.getAsJsonObject("setting");
        version = seed.getAsJsonObject("version");
        terms = seed.getAsJsonObject("terms");
        wechat = seed.getAsJsonObject("wechat");
        for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
            if (!entry.getValue().isJsonArray()) continue;
            List<JsonObject> list = coll(entry.getKey());
            for (JsonElement e : entry.getValue().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                int repeat = o.has("repeat") ? o.remove("repeat").getAsInt() : 0;
                if (repeat == 0) list.add(o);
                // "repeat": n adds n copies, each with %d in its texts replaced by its number.
                for (int i = 1; i <= repeat; i++) {
                    JsonObject copy = new JsonObject();
                    for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                        JsonElement v = f.getValue();
                        boolean text = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
                        copy.add(f.getKey(), text ? new JsonPrimitive(v.getAsString().replace("%d", String.valueOf(i))) : v.deepCopy());
                    }
                    list.add(copy);
                }
            }
            int next = Integer.parseInt(nextId(entry.getKey()));
            long now = System.currentTimeMillis();
            for (int i = 0; i < list.size(); i++) {
                JsonObject o = list.get(i);
                if (!o.has("id")) o.addProperty("id", String.valueOf(next++));
                // Seed entries without a date are dated an hour apart, newest first as listed.
                if (!o.has("created")) o.addProperty("created", format(new Date(now - i * 3600000L)));
            }
        }
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/v1/")) {
                Req r = parse(ex);
                JsonObject answer = new JsonObject();
                try {
                    JsonElement data;
                    synchronized (this) {
                        data = api(ex.getRequestHeaders(), r);
                    }
                    answer.addProperty("success", true);
                    answer.addProperty("msg", "成功");
                    answer.add("data", absolute(data, "http://" + r.host));
                } catch (Refusal e) {
                    answer.addProperty("success", false);
                    answer.addProperty("msg", e.getMessage());
                    answer.add("data", JsonNull.INSTANCE);
                }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonElement api(Headers headers, Req r) {
        if (!SECURITY_CODE.equals(headers.getFirst("x-security-code"))) throw new Refusal("非法请求");
        String token = headers.getFirst("x-auth-token");
        r.user = token == null || token.isEmpty() ? null : first(where("users", "token", token));
        String path = r.path.substring("/v1".length());
        if (r.user == null && forUser(path)) throw new Refusal("请先登录");
        JsonObject item;
        switch (path) {
            case "/common":
                return obj("setting", setting);
            case "/android/check-version":
                return version;
            case "/notify/ads/splash/show":
                splashShows++;
                return TRUE;
            case "/auth/login":
                return login(r);
            case "/auth/register/sendcode":
                return sendCode(r, true);
            case "/auth/forgot/sendcode":
                return sendCode(r, false);
            case "/auth/register":
                return checkCode(r, true);
            case "/auth/forgot":
                return checkCode(r, false);
            case "/auth/register/info":
                return registerInfo(r);
            case "/auth/forgot/reset":
                item = checkPending(r, "forgot");
                item.addProperty("password", password(r));
                pending.remove("forgot" + s(item, "mobile"));
                return userOut(item, true);
            case "/my/profile/name":
                String name = r.need("name", "请输入昵称");
                if (name.length() > 20) throw new Refusal("昵称长度为3-20个字符");
                item = first(where("users", "name", name));
                if (item != null && item != r.user) throw new Refusal("该昵称已被使用");
                r.user.addProperty("name", name);
                return userOut(r.user, true);
            case "/my/profile/gender":
                r.user.addProperty("gender", r.need("gender", "请选择性别"));
                return userOut(r.user, true);
            case "/my/profile/avatar":
                Part avatar = r.file("avatar");
                if (avatar == null) throw new Refusal("请选择头像");
                r.user.addProperty("avatar", save(avatar));
                return userOut(r.user, true);
            case "/my/vip":
                return obj("ads", ads(), "packages", arr(coll("packages"), o -> o));
            case "/my/vip/prepay":
                item = find("packages", r.need("id", "请选择套餐"));
                if (item == null) throw new Refusal("套餐不存在");
                return prepay(r, "vip", s(item, "name"), s(item, "price"), "package_id", s(item, "id"));
            case "/my/vip/order":
                List<JsonObject> orders = new ArrayList<>();
                for (JsonObject o : where("orders", "user_id", s(r.user, "id"))) if ("vip".equals(s(o, "kind"))) orders.add(o);
                return obj("orders", arr(orders, this::orderOut));
            case "/my/vip/term":
                return terms.get("vip");
            case "/donate/prepay":
                return donate(r);
            case "/donate/term":
                return obj("term", terms.get("donate"));
            case "/home/recomm":
                List<JsonObject> socials = new ArrayList<>(), others = new ArrayList<>();
                for (JsonObject m : where("medias", "recomm", "true")) ("social".equals(s(m, "cat")) ? socials : others).add(m);
                return obj("ads", ads(), "topics", arr(coll("topics"), this::topicOut),
                        "socials", medias(socials, HOME_SIZE), "others", medias(others, HOME_SIZE));
            case "/home/social":
                return obj("ads", ads(), "domestics", medias(cat("social", "6"), HOME_SIZE), "regions", medias(cat("social", "7"), HOME_SIZE));
            case "/home/social/list":
                return page(r, "medias", cat("social", r.need("id", "请选择栏目")), this::mediaOut);
            case "/home/special":
                return obj("ads", ads(), "specials", medias(cat("social", "10"), HOME_SIZE));
            case "/home/help":
                return obj("ads", ads(), "events", medias(cat("event", null), HOME_SIZE), "questions", medias(cat("question", null), HOME_SIZE),
                        "laws", medias(cat("law", null), HOME_SIZE), "funds", medias(cat("fund", null), HOME_SIZE));
            case "/home/help/fund-detail":
                item = r.p("id") != null ? find("medias", r.p("id")) : first(where("medias", "current", "true"));
                return detail(item != null ? item : first(cat("fund", null)));
            case "/home/help/question-save":
                newMedia(r, "question", null);
                return TRUE;
            case "/home/help/law-save":
                newMedia(r, "law", null);
                return TRUE;
            case "/home/movie":
                return obj("ads", ads(), "takers", medias(cat("taker", null), HOME_SIZE), "films", medias(cat("film", null), HOME_SIZE));
            case "/home/movie/taker-save":
                newMedia(r, "taker", uploaded(r, "请上传图片或视频"));
                return TRUE;
            case "/home/movie/film-save":
                newMedia(r, "film", uploaded(r, "请选择视频"));
                return TRUE;
            case "/upload/extend":
                JsonArray ids = new JsonArray();
                for (JsonObject attach : attachs(r, 1, 6, "请选择文件")) ids.add(Integer.parseInt(s(attach, "id")));
                return obj("attachs", ids);
            case "/home/exchange":
                return obj("ads", ads(), "swaps", medias(cat("swap", null), HOME_SIZE), "stores", medias(cat("store", null), HOME_SIZE),
                        "barters", medias(cat("barter", null), HOME_SIZE));
            case "/home/exchange/swap-save":
                newMedia(r, "swap", attachs(r, 1, 6, "您至少要选择1张照片"));
                return TRUE;
            case "/home/disclose":
                return obj("ads", ads(), "discloses", medias(cat("disclose", null), HOME_SIZE));
            case "/home/disclose/save":
                newMedia(r, "disclose", attachs(r, 0, 4, null));
                return TRUE;
            case "/home/subject":
                return obj("subjects", arr(coll("subjects"), this::subjectOut));
            case "/home/subject/detail":
                item = need("subjects", r, "话题不存在");
                return obj("questions", arr(where("questions", "subject_id", s(item, "id")), this::questionOut));
            case "/home/subject/post":
                item = need("subjects", r, "话题不存在");
                if ("1".equals(s(item, "closed"))) throw new Refusal("该话题已结束");
                JsonObject question = new JsonObject();
                question.addProperty("subject_id", s(item, "id"));
                question.addProperty("user_id", s(r.user, "id"));
                question.addProperty("question", r.need("content", "请输入问题内容"));
                question.addProperty("answer", "");
                question.addProperty("verified", "0");
                return questionOut(add("questions", question));
            case "/home/subject/reply":
                item = need("questions", r, "问题不存在");
                item.addProperty("answer", r.need("content", "请输入回复内容"));
                item.addProperty("verified", "1");
                return questionOut(item);
            case "/video/detail":
                return detail(need("medias", r, "内容不存在"));
            case "/video/comment-save":
            case "/media/comment-save":
                return commentOut(comment(r, "media", "medias"));
            case "/video/reply-save":
                return reply(r, "media");
            case "/emcee/index":
                return obj("emcees", arr(coll("emcees"), this::emceeOut));
            case "/emcee/detail":
                return obj("comments", comments("emcee", need("emcees", r, "主持人不存在")));
            case "/emcee/comment-save":
                return commentOut(comment(r, "emcee", "emcees"));
            case "/emcee/reply-save":
                return reply(r, "emcee");
            case "/live/detail":
                return obj("comments", comments("live", need("lives", r, "直播不存在")));
            case "/live/comment-save":
                comment(r, "live", "lives");
                return TRUE;
            case "/live/reply-save":
                return reply(r, "live");
            case "/yue/index":
                return obj("ads", ads(), "modules", arr(coll("yue_modules"), o -> o), "yues", arr(first(coll("yues"), PAGE_SIZE), y -> yueOut(y, r)));
            case "/yue/list":
                return page(r, "yues", where("yues", "module_id", r.need("id", "请选择分类")), y -> yueOut(y, r));
            case "/yue/detail":
                item = need("yues", r, "活动不存在");
                return obj("yue", yueOut(item, r), "comments", comments("yue", item));
            case "/yue/comment-save":
                comment(r, "yue", "yues");
                return TRUE;
            case "/yue/reply-save":
                return reply(r, "yue");
            case "/yue/enroll":
                return enroll(r);
            case "/yue/enroll-list":
                item = need("yues", r, "活动不存在");
                return obj("enrolls", arr(where("enrolls", "yue_id", s(item, "id")), e -> {
                    JsonObject o = e.deepCopy();
                    o.add("user", userOut(find("users", s(e, "user_id")), false));
                    return o;
                }));
            case "/yue/post":
                return newYue(r);
            default:
                if (LISTS.containsKey(path)) return page(r, "medias", cat(LISTS.get(path), null), this::mediaOut);
                throw new Refusal("接口不存在");
        }
    }

    private static boolean forUser(String path) {
        return path.startsWith("/my/") && !path.equals("/my/vip/term") || path.endsWith("save") || path.equals("/donate/prepay")
                || path.equals("/upload/extend") || path.equals("/home/subject/post") || path.equals("/home/subject/reply")
                || path.equals("/yue/enroll") || path.equals("/yue/post");
    }

    // ---- account ----

    private JsonElement login(Req r) {
        String username = r.need("username", "请输入手机号或昵称");
        String password = r.need("password", "请输入密码");
        JsonObject user = first(where("users", "mobile", username));
        if (user == null) user = first(where("users", "name", username));
        if (user == null || !password.equals(s(user, "password"))) throw new Refusal("用户名或密码错误");
        if (s(user, "token") == null) user.addProperty("token", token());
        return userOut(user, true);
    }

    private JsonElement sendCode(Req r, boolean register) {
        String mobile = mobile(r.p("mobile"));
        boolean known = first(where("users", "mobile", mobile)) != null;
        if (register && known) throw new Refusal("该手机号已注册");
        if (!register && !known) throw new Refusal("该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("SMS " + mobile + ": " + code);
        return TRUE;
    }

    private JsonElement checkCode(Req r, boolean register) {
        String mobile = mobile(r.p("mobile"));
        String code = r.need("code", "请输入短信验证码");
        if (!code.equals(codes.get(mobile))) throw new Refusal("短信验证码错误");
        String token = token();
        pending.put((register ? "register" : "forgot") + mobile, token);
        return new JsonPrimitive(token);
    }

    private JsonElement registerInfo(Req r) {
        String mobile = mobile(r.p("mobile"));
        String token = r.p("token");
        if (token == null || !token.equals(pending.get("register" + mobile))) throw new Refusal("验证已失效，请重新获取短信验证码");
        if (first(where("users", "mobile", mobile)) != null) throw new Refusal("该手机号已注册");
        String name = r.need("name", "请输入昵称");
        if (first(where("users", "name", name)) != null) throw new Refusal("该昵称已被使用");
        JsonObject user = new JsonObject();
        user.addProperty("name", name);
        user.addProperty("mobile", mobile);
        user.addProperty("password", password(r));
        user.addProperty("token", token());
        user.addProperty("isVip", false);
        user.addProperty("avatar", "");
        pending.remove("register" + mobile);
        return userOut(add("users", user), true);
    }

    private JsonObject checkPending(Req r, String kind) {
        String mobile = mobile(r.p("mobile"));
        String token = r.p("token");
        JsonObject user = first(where("users", "mobile", mobile));
        if (token == null || !token.equals(pending.get(kind + mobile)) || user == null) throw new Refusal("验证已失效，请重新获取短信验证码");
        return user;
    }

    private static String mobile(String mobile) {
        if (mobile == null || !mobile.trim().matches("1\\d{10}")) throw new Refusal("请输入正确的手机号");
        return mobile.trim();
    }

    private static String password(Req r) {
        String password = r.need("password", "请输入密码");
        if (password.length() < 6 || password.length() > 32) throw new Refusal("密码长度为6-32个字符");
        return password;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    // ---- posts, comments, meet-ups, orders ----

    private void newMedia(Req r, String cat, List<JsonObject> attachs) {
        JsonObject m = new JsonObject();
        m.addProperty("cat", cat);
        m.addProperty("user_id", s(r.user, "id"));
        m.addProperty("title", r.need("title", "请输入标题"));
        m.addProperty("content", r.need("content", "请输入内容"));
        m.addProperty("type", "image");
        if (attachs != null && !attachs.isEmpty()) {
            JsonArray list = new JsonArray();
            boolean images = false, videos = false;
            for (JsonObject a : attachs) {
                list.add(a);
                boolean video = "video".equals(s(a, "type"));
                if (video && !videos) m.addProperty("file", s(a, "file"));
                if (!video && !images || !m.has("image")) m.addProperty("image", s(a, "image"));
                images |= !video;
                videos |= video;
            }
            m.add("attachs", list);
            m.addProperty("type", images && videos ? "mix" : videos ? "video" : "image");
        }
        add("medias", m);
    }

    /** The uploads named by attachs[] (from /upload/extend), which must be the caller's. */
    private List<JsonObject> uploaded(Req r, String none) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : r.all("attachs[]")) {
            JsonObject a = find("extends", id);
            if (a == null || !s(r.user, "id").equals(s(a, "user_id"))) throw new Refusal("附件不存在");
            list.add(a);
        }
        if (list.isEmpty()) throw new Refusal(none);
        return list;
    }

    /** Stores the request's file[] parts as attachments. */
    private List<JsonObject> attachs(Req r, int min, int max, String tooFew) {
        List<Part> parts = new ArrayList<>();
        for (Part p : r.files) if (p.name.equals("file[]")) parts.add(p);
        if (parts.size() < min) throw new Refusal(tooFew);
        if (parts.size() > max) throw new Refusal("最多只能选择" + max + "个文件");
        List<JsonObject> list = new ArrayList<>();
        for (Part p : parts) {
            String name = p.filename.toLowerCase();
            boolean video = p.type.startsWith("video/") || name.matches(".*\\.(mp4|3gp|mov|avi|mkv|webm)");
            JsonObject a = new JsonObject();
            a.addProperty("user_id", s(r.user, "id"));
            a.addProperty("type", video ? "video" : "image");
            a.addProperty("file", save(p));
            a.addProperty("image", video ? "/files/video.png" : s(a, "file"));
            list.add(add("extends", a));
        }
        return list;
    }

    private String save(Part p) {
        Matcher m = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(p.filename);
        String name = "upload-" + (++uploads) + "." + (m.find() ? m.group(1).toLowerCase() : "bin");
        try {
            Files.write(new File(uploadDir, name).toPath(), p.bytes);
        } catch (IOException e) {
            throw new Refusal("文件保存失败");
        }
        return "/files/" + name;
    }

    private JsonObject comment(Req r, String target, String coll) {
        JsonObject on = need(coll, r, "内容不存在");
        JsonObject c = new JsonObject();
        c.addProperty("target", target);
        c.addProperty("tid", s(on, "id"));
        c.addProperty("user_id", s(r.user, "id"));
        c.addProperty("content", r.need("content", "请输入内容"));
        return add("comments", c);
    }

    private JsonElement reply(Req r, String target) {
        JsonObject c = find("comments", r.p("id"));
        if (c == null || !target.equals(s(c, "target"))) throw new Refusal("评论不存在");
        JsonObject reply = new JsonObject();
        reply.addProperty("comment_id", s(c, "id"));
        reply.addProperty("user_id", s(r.user, "id"));
        reply.addProperty("content", r.need("content", "请输入回复内容"));
        add("replies", reply);
        return TRUE;
    }

    private JsonElement enroll(Req r) {
        JsonObject yue = need("yues", r, "活动不存在");
        String name = r.need("name", "请输入姓名");
        String telephone = mobile(r.p("telephone"));
        List<JsonObject> enrolls = where("enrolls", "yue_id", s(yue, "id"));
        for (JsonObject e : enrolls) if (s(r.user, "id").equals(s(e, "user_id"))) throw new Refusal("您已经报名了");
        int count = yue.get("count").getAsInt();
        if (count > 0 && enrolls.size() >= count) throw new Refusal("报名人数已满");
        JsonObject e = new JsonObject();
        e.addProperty("yue_id", s(yue, "id"));
        e.addProperty("user_id", s(r.user, "id"));
        e.addProperty("name", name);
        e.addProperty("telephone", telephone);
        e.addProperty("amount", s(yue, "amount"));
        e.addProperty("paid", "0");
        add("enrolls", e);
        return TRUE;
    }

    private JsonElement newYue(Req r) {
        JsonObject module = find("yue_modules", r.need("module_id", "请选择分类"));
        if (module == null) throw new Refusal("请选择分类");
        JsonObject y = new JsonObject();
        y.addProperty("module_id", s(module, "id"));
        y.addProperty("user_id", s(r.user, "id"));
        y.addProperty("startTime", r.need("start_time", "请选择日期"));
        String count = r.p("count") == null ? "" : r.p("count").trim();
        if (!count.matches("\\d{0,6}")) throw new Refusal("请输入正确的人数");
        y.addProperty("count", count.isEmpty() ? 0 : Integer.parseInt(count));
        y.addProperty("address", r.need("address", "请输入地址"));
        y.addProperty("title", r.need("title", "请输入标题"));
        y.addProperty("content", r.need("content", "请输入内容"));
        y.addProperty("amount", "0");
        y.addProperty("type", "1");
        add("yues", y);
        return TRUE;
    }

    private JsonElement donate(Req r) {
        JsonObject media = need("medias", r, "内容不存在");
        if (!media.has("donate")) throw new Refusal("该内容不接受捐款");
        String amount = r.p("amount") == null ? "" : r.p("amount").trim();
        if (!amount.matches("\\d{1,7}") || Integer.parseInt(amount) < 1) throw new Refusal("请输入正确的金额,金额最小为1元");
        return prepay(r, "donate", "捐款：" + s(media, "title"), amount, "media_id", s(media, "id"), "message", r.p("message"));
    }

    /** Creates an unpaid order and the WeChat pay request for it. */
    private JsonElement prepay(Req r, String kind, String name, String amount, String... extra) {
        JsonObject order = new JsonObject();
        order.addProperty("kind", kind);
        order.addProperty("user_id", s(r.user, "id"));
        order.addProperty("name", name);
        order.addProperty("amount", amount);
        order.addProperty("paid", "0");
        for (int i = 0; i < extra.length; i += 2) order.addProperty(extra[i], extra[i + 1]);
        add("orders", order);
        order.addProperty("order_no", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", Integer.parseInt(s(order, "id"))));
        JsonObject pay = new JsonObject();
        pay.addProperty("appId", s(wechat, "appId"));
        pay.addProperty("partnerId", s(wechat, "partnerId"));
        // The prepay id is built here from the local order number. In WeChat Pay, the prepay id is
        // issued by WeChat's own unified-order call, so WeChat does not know this order.
        pay.addProperty("prepayId", "wx" + s(order, "order_no"));
        pay.addProperty("nonceStr", token());
        pay.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.addProperty("packageValue", s(wechat, "packageValue"));
        // The sign is the upper-case MD5 of the app-pay fields in sorted key order. Unlike WeChat
        // Pay's signing, the string carries no merchant API key (WeChat appends it as a trailing
        // key field before hashing), so WeChat itself would not accept this sign.
        pay.addProperty("sign", md5("appid=" + s(pay, "appId") + "&noncestr=" + s(pay, "nonceStr") + "&package=" + s(pay, "packageValue")
                + "&partnerid=" + s(pay, "partnerId") + "&prepayid=" + s(pay, "prepayId") + "&timestamp=" + s(pay, "timeStamp")).toUpperCase());
        return obj("wechat", pay, "order", orderOut(order));
    }

    // ---- answers ----

    private JsonObject detail(JsonObject media) {
        if (media == null) throw new Refusal("内容不存在");
        media.addProperty("click_number", String.valueOf(Integer.parseInt(media.has("click_number") ? s(media, "click_number") : "0") + 1));
        List<JsonObject> relates = new ArrayList<>();
        for (JsonObject m : cat(s(media, "cat"), null)) if (m != media && "video".equals(s(m, "type")) && relates.size() < HOME_SIZE) relates.add(m);
        return obj("media", mediaOut(media), "relates", medias(relates, HOME_SIZE), "comments", comments("media", media));
    }

    private JsonObject page(Req r, String key, List<JsonObject> items, Function<JsonObject, JsonObject> out) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(r.p("page")));
        } catch (NumberFormatException e) {
            // no page: the first one
        }
        int from = (int) Math.min(items.size(), (page - 1L) * PAGE_SIZE);
        return obj("page", new JsonPrimitive(page), key, arr(items.subList(from, Math.min(items.size(), from + PAGE_SIZE)), out));
    }

    private JsonArray medias(List<JsonObject> items, int max) {
        return arr(first(items, max), this::mediaOut);
    }

    private JsonArray ads() {
        return arr(coll("ads"), a -> {
            JsonObject o = a.deepCopy();
            JsonObject live = find("lives", s(a, "live_id"));
            if (live != null) o.add("live", live);
            return o;
        });
    }

    private JsonObject userOut(JsonObject u, boolean self) {
        if (u == null) return null;
        JsonObject o = new JsonObject();
        for (String k : self ? new String[]{"id", "uuid", "name", "mobile", "token", "vip_end", "gender", "birthday", "status", "created"}
                : new String[]{"id", "uuid", "name", "gender", "created"}) {
            if (u.has(k)) o.add(k, u.get(k));
        }
        o.addProperty("avatar", s(u, "avatar") == null ? "" : s(u, "avatar"));
        boolean vip = u.has("isVip") && u.get("isVip").getAsBoolean();
        long days = vip && s(u, "vip_end") != null ? ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(s(u, "vip_end").substring(0, 10))) : 0;
        o.addProperty("isVip", vip);
        o.addProperty("expired", days < 0);
        o.addProperty("expiredon", (int) Math.max(0, days));
        return o;
    }

    private JsonObject mediaOut(JsonObject m) {
        JsonObject o = m.deepCopy();
        if (s(m, "user_id") != null) o.add("user", userOut(find("users", s(m, "user_id")), false));
        JsonObject module = find("modules", s(m, "module_id"));
        if (module != null) o.add("module", module);
        String content = s(m, "content");
        String summary = s(m, "summary") != null ? s(m, "summary") : content == null ? "" : content.length() > 40 ? content.substring(0, 40) + "…" : content;
        o.addProperty("summary", summary);
        o.addProperty("overflow", content != null && !content.equals(summary));
        o.addProperty("comment_total", String.valueOf(where("comments", "tid", s(m, "id"), "target", "media").size()));
        if (!m.has("click_number")) o.addProperty("click_number", "0");
        if (!m.has("url")) o.addProperty("url", "/files/page.html");
        return o;
    }

    private JsonObject topicOut(JsonObject t) {
        JsonObject o = t.deepCopy();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : t.getAsJsonArray("media_ids")) list.add(find("medias", id.getAsString()));
        o.add("medias", arr(list, this::mediaOut));
        return o;
    }

    private JsonObject subjectOut(JsonObject subject) {
        JsonObject o = subject.deepCopy();
        o.addProperty("question_total", String.valueOf(where("questions", "subject_id", s(subject, "id")).size()));
        if (!subject.has("closed")) o.addProperty("closed", "0");
        return o;
    }

    private JsonObject questionOut(JsonObject q) {
        JsonObject o = q.deepCopy();
        o.add("user", userOut(find("users", s(q, "user_id")), false));
        return o;
    }

    private JsonObject emceeOut(JsonObject emcee) {
        JsonObject o = emcee.deepCopy();
        o.addProperty("comment_total", String.valueOf(where("comments", "tid", s(emcee, "id"), "target", "emcee").size()));
        return o;
    }

    private JsonArray comments(String target, JsonObject on) {
        return arr(where("comments", "tid", s(on, "id"), "target", target), this::commentOut);
    }

    private JsonObject commentOut(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s(c, "id"));
        String target = s(c, "target");
        String key = target.equals("media") ? "mediaId" : target.equals("live") ? "live_id" : target.equals("yue") ? "yueId" : null;
        if (key != null) o.addProperty(key, s(c, "tid"));
        o.add("user", userOut(find("users", s(c, "user_id")), false));
        o.addProperty("content", s(c, "content"));
        o.addProperty("created", s(c, "created"));
        int replies = where("replies", "comment_id", s(c, "id")).size();
        o.addProperty("replies", replies == 0 ? "" : String.valueOf(replies));
        return o;
    }

    private JsonObject yueOut(JsonObject y, Req r) {
        JsonObject o = y.deepCopy();
        String me = r.user == null ? null : s(r.user, "id");
        List<JsonObject> enrolls = where("enrolls", "yue_id", s(y, "id"));
        boolean enrolled = false;
        for (JsonObject e : enrolls) enrolled |= s(e, "user_id").equals(me);
        o.add("user", userOut(find("users", s(y, "user_id")), false));
        o.addProperty("enrollTotal", String.valueOf(enrolls.size()));
        o.addProperty("enrolled", enrolled);
        o.addProperty("isOwner", s(y, "user_id").equals(me));
        o.addProperty("commentTotal", String.valueOf(where("comments", "tid", s(y, "id"), "target", "yue").size()));
        return o;
    }

    private JsonObject orderOut(JsonObject order) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "amount", "order_no", "created", "paid"}) o.add(k, order.get(k));
        return o;
    }

    /** Every /files/... value made absolute for the host the request went to. */
    private static JsonElement absolute(JsonElement e, String base) {
        if (e == null) return JsonNull.INSTANCE;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/files/")) {
            return new JsonPrimitive(base + e.getAsString());
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(absolute(x, base));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), absolute(x.getValue(), base));
            return o;
        }
        return e;
    }

    // ---- store ----

    private List<JsonObject> coll(String name) {
        return store.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private JsonObject find(String coll, String id) {
        return id == null ? null : first(where(coll, "id", id));
    }

    private JsonObject need(String coll, Req r, String missing) {
        JsonObject o = find(coll, r.p("id"));
        if (o == null) throw new Refusal(missing);
        return o;
    }

    /** The items whose keys hold the given values (key, value, key, value...), in store order. */
    private List<JsonObject> where(String coll, String... kv) {
        List<JsonObject> list = new ArrayList<>();
        outer:
        for (JsonObject o : coll(coll)) {
            for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(s(o, kv[i]))) continue outer;
            list.add(o);
        }
        return list;
    }

    private List<JsonObject> cat(String cat, String module) {
        return module == null ? where("medias", "cat", cat) : where("medias", "cat", cat, "module_id", module);
    }

    /** Adds a new item first in its collection, with the next id and the current time. */
    private JsonObject add(String coll, JsonObject o) {
        o.addProperty("id", nextId(coll));
        o.addProperty("created", format(new Date()));
        coll(coll).add(0, o);
        return o;
    }

    private String nextId(String coll) {
        int max = 0;
        for (JsonObject o : coll(coll)) {
            String id = s(o, "id");
            if (id != null && id.matches("\\d{1,9}")) max = Math.max(max, Integer.parseInt(id));
        }
        return String.valueOf(max + 1);
    }

    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static <T> List<T> first(List<T> list, int max) {
        return list.subList(0, Math.min(max, list.size()));
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], (JsonElement) kv[i + 1]);
        return o;
    }

    private static JsonArray arr(List<JsonObject> items, Function<JsonObject, JsonObject> out) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(out.apply(o));
        return a;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // ---- requests ----

    private static class Refusal extends RuntimeException {
        Refusal(String msg) {
            super(msg);
        }
    }

    private static class Part {
        String name, filename, type;
        byte[] bytes;
    }

    private static class Req {
        String path, host;
        JsonObject user;
        final Map<String, List<String>> params = new HashMap<>();
        final List<Part> files = new ArrayList<>();

        String p(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) {
            List<String> v = params.get(key);
            return v == null ? new ArrayList<>() : v;
        }

        String need(String key, String msg) {
            String v = p(key);
            if (v == null || v.trim().isEmpty()) throw new Refusal(msg);
            return v.trim();
        }

        Part file(String name) {
            for (Part p : files) if (p.name.equals(name)) return p;
            return null;
        }

        void put(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        void form(String text) {
            if (text == null) return;
            for (String pair : text.split("[&?]")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null || host.isEmpty() ? "127.0.0.1:" + port : host;
        r.form(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
            multipart(body, boundary.group(1), r);
        } else if (body.length > 0) {
            r.form(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + blank.length, next - 2);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
            if (name.find()) {
                if (filename.find()) {
                    Part p = new Part();
                    p.name = name.group(1);
                    p.filename = filename.group(1);
                    p.type = type.find() ? type.group(1).trim().toLowerCase() : "";
                    p.bytes = content;
                    r.files.add(p);
                } else {
                    r.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File f = null;
        if (name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            f = new File(uploadDir, name);
            if (!f.isFile()) f = new File(filesDir, name);
        }
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : ext.equals("gif") ? "image/gif"
                : ext.equals("mp4") ? "video/mp4" : ext.equals("html") ? "text/html; charset=utf-8"
                : ext.equals("apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
