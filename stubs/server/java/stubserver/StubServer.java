// Stand-in for the app's server: a small in-memory HTTP/JSON server answering the calls the app
// makes (login by SMS code, profile, reminders and their day lists, voice files, app info).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StubServer {

    public static final int DEFAULT_PORT = 18630;

    private static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private static final int SCAN_DAYS = 731; // how far /notify/lists looks ahead (about two years)

    /** A failed call: answered as {"code": code, "msg": message}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class User {
        int id;
        String username;
        String avatar;
        int group;
        String email;
        String mobile;
        String name;
        int countryCode;
        int gender;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path voiceDir;
    private final Properties settings = new Properties();
    private final Set<LocalDate> holidays = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    // All state below is guarded by "this".
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<Integer, Reminder> reminders = new LinkedHashMap<>();
    private final Set<String> voices = new HashSet<>();
    private int nextUserId = 1;
    private int nextReminderId = 1;

    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        loadSettings();
        voiceDir = Files.createTempDirectory("stubserver-voice");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port, see {@link #port()}). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (var files = Files.list(voiceDir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.deleteIfExists(p);
            }
            Files.deleteIfExists(voiceDir);
        } catch (IOException ignored) {
            // a temp dir left behind is harmless
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** For example http://127.0.0.1:18630 */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The last SMS code made for that mobile (still returned after it was used), or null. */
    public String lastCode(String mobile) {
        return mobile == null ? null : lastCodes.get(mobile);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stub server listening on " + server.baseUrl());
    }

    // ---------------------------------------------------------------- settings

    private void loadSettings() throws IOException {
        Path file = Path.of(System.getProperty("stubserver.settings", "stubs/server/settings.properties"));
        if (!Files.isRegularFile(file)) {
            throw new IOException("settings file not found: " + file.toAbsolutePath()
                    + " (run from the project root or set -Dstubserver.settings)");
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            settings.load(r);
        }
        for (String day : settings.getProperty("holidays", "").split(",")) {
            if (!day.isBlank()) {
                holidays.add(LocalDate.parse(day.trim()));
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/voice/")) {
                serveVoice(ex, path.substring("/voice/".length()));
                return;
            }
            Form form = Form.read(ex);
            JSONObject body = new JSONObject(true);
            int status = 200;
            try {
                Object data;
                synchronized (this) {
                    data = route(path, ex, form);
                }
                body.put("code", 0);
                body.put("msg", "");
                body.put("data", data);
            } catch (Fail f) {
                if (f.code == 404) {
                    status = 404;
                }
                body.put("code", f.code);
                body.put("msg", f.getMessage());
                body.put("data", null);
            }
            send(ex, status, "application/json; charset=utf-8",
                    JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            String error = "{\"code\":1,\"msg\":\"服务器错误\",\"data\":null}";
            send(ex, 200, "application/json; charset=utf-8", error.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String path, HttpExchange ex, Form f) throws IOException {
        return switch (path) {
            case "/captcha" -> captcha(f);
            case "/login" -> login(f);
            case "/init" -> init();
            case "/bind" -> bind(user(ex), f);
            case "/contact" -> contactJson(user(ex));
            case "/profile" -> profile(user(ex));
            case "/profile/save" -> saveProfile(user(ex), f);
            case "/user/data" -> monthlyData(user(ex));
            case "/notify/lists" -> lists(user(ex), f);
            case "/notify/create" -> create(user(ex), f, ex);
            case "/notify/delete" -> delete(user(ex), f);
            case "/notify/delete/many" -> deleteMany(user(ex), f);
            case "/notify/create/birthday" -> birthday(user(ex), f);
            case "/notify/create/clock" -> clock(user(ex), f);
            case "/notify/create/credit_card" -> creditCard(user(ex), f);
            default -> throw new Fail(404, "接口不存在");
        };
    }

    private User user(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("token");
        Integer id = token == null ? null : tokens.get(token);
        User u = id == null ? null : users.get(id);
        if (u == null) {
            throw new Fail(401, "请先登录");
        }
        return u;
    }

    private static Fail fail(String message) {
        return new Fail(1, message);
    }

    private static int intParam(Form f, String name, int fallback, String message) {
        String v = f.get(name);
        if (v == null || v.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw fail(message);
        }
    }

    // ---------------------------------------------------------------- login and profile

    private Object captcha(Form f) {
        String mobile = mobileParam(f);
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingCodes.put(mobile, code);
        lastCodes.put(mobile, code);
        System.out.println("SMS code for " + mobile + ": " + code);
        return new JSONObject();
    }

    private static String mobileParam(Form f) {
        String mobile = f.get("mobile");
        if (mobile == null || mobile.isBlank()) {
            throw fail("请输入手机号");
        }
        mobile = mobile.trim();
        if (!mobile.matches("\\d{5,15}")) {
            throw fail("手机号格式错误");
        }
        return mobile;
    }

    /** Checks and uses up the SMS code sent to that mobile. */
    private void useCode(String mobile, Form f) {
        String given = f.get("captcha");
        String expected = pendingCodes.get(mobile);
        if (expected == null || given == null || !expected.equals(given.trim())) {
            throw fail("验证码错误");
        }
        pendingCodes.remove(mobile);
    }

    private User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    private Object login(Form f) {
        String mobile = mobileParam(f);
        int countryCode = intParam(f, "countryCode", 86, "国家代码错误");
        useCode(mobile, f);
        User u = userByMobile(mobile);
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.username = "用户" + mobile.substring(mobile.length() - 4);
            u.mobile = mobile;
            u.countryCode = countryCode;
            users.put(u.id, u);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        JSONObject data = new JSONObject(true);
        data.put("token", token);
        data.put("userId", u.id);
        return data;
    }

    private Object bind(User u, Form f) {
        String mobile = mobileParam(f);
        int countryCode = intParam(f, "countryCode", 86, "国家代码错误");
        User holder = userByMobile(mobile);
        if (holder != null && holder != u) {
            throw fail("该手机号已绑定其他账号");
        }
        useCode(mobile, f);
        u.mobile = mobile;
        u.countryCode = countryCode;
        return contactJson(u);
    }

    private static JSONObject userJson(User u) {
        JSONObject o = new JSONObject(true);
        o.put("id", u.id);
        o.put("username", u.username);
        o.put("avatar", u.avatar);
        o.put("group", u.group);
        return o;
    }

    /** Each user has one contact, with the same id. */
    private static JSONObject contactJson(User u) {
        JSONObject o = new JSONObject(true);
        o.put("id", u.id);
        o.put("email", u.email);
        o.put("mobile", u.mobile);
        o.put("name", u.name);
        o.put("countryCode", u.countryCode);
        o.put("gender", u.gender);
        o.put("userId", u.id);
        return o;
    }

    private Object profile(User u) {
        JSONObject o = new JSONObject(true);
        o.put("user", userJson(u));
        o.put("contact", contactJson(u));
        return o;
    }

    private Object saveProfile(User u, Form f) {
        String name = f.get("username");
        name = name == null ? "" : name.trim();
        if (name.isEmpty()) {
            throw fail("用户名不能为空");
        }
        u.username = name;
        return userJson(u);
    }

    private Object init() {
        JSONObject o = new JSONObject(true);
        o.put("version", settings.getProperty("version", ""));
        o.put("versionCode", Integer.parseInt(settings.getProperty("versionCode", "0").trim()));
        o.put("description", settings.getProperty("description", ""));
        o.put("service", settings.getProperty("service", ""));
        return o;
    }

    // ---------------------------------------------------------------- reminder lists

    private List<Reminder> remindersOf(User u) {
        List<Reminder> list = new ArrayList<>();
        for (Reminder r : reminders.values()) {
            if (r.userId == u.id) {
                list.add(r);
            }
        }
        list.sort(Comparator.comparing((Reminder r) -> r.noticeTime).thenComparingInt(r -> r.id));
        return list;
    }

    private Object lists(User u, Form f) {
        LocalDate day;
        String start = f.get("start_date");
        try {
            day = start == null || start.isBlank() ? LocalDate.now() : LocalDate.parse(start.trim());
        } catch (DateTimeParseException e) {
            throw fail("日期格式错误");
        }
        int size = intParam(f, "size", 10, "参数错误");
        if (size < 1) {
            size = 10;
        }
        List<Reminder> mine = remindersOf(u);
        JSONArray result = new JSONArray();
        for (int i = 0; i < SCAN_DAYS && result.size() < size && !mine.isEmpty(); i++, day = day.plusDays(1)) {
            JSONArray notifyList = new JSONArray();
            for (Reminder r : mine) {
                if (r.fallsOn(day, holidays)) {
                    notifyList.add(r.toJson(day.toString()));
                }
            }
            if (!notifyList.isEmpty()) {
                JSONObject o = new JSONObject(true);
                o.put("dateStr", day.getMonthValue() + "月" + day.getDayOfMonth() + "日");
                o.put("week", WEEK[day.getDayOfWeek().getValue() - 1]);
                o.put("date", day.toString());
                o.put("notifyList", notifyList);
                result.add(o);
            }
        }
        return result;
    }

    private Object monthlyData(User u) {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        int sms = 0;
        int call = 0;
        List<Reminder> mine = remindersOf(u);
        for (LocalDate day = first; day.getMonth() == first.getMonth(); day = day.plusDays(1)) {
            for (Reminder r : mine) {
                if (r.fallsOn(day, holidays)) {
                    sms += r.sms ? 1 : 0;
                    call += r.call ? 1 : 0;
                }
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("call", call);
        o.put("sms", sms);
        return o;
    }

    /** The first day from "from" on (within the scan range) the reminder falls on, or null. */
    private String nextDay(Reminder r, LocalDate from) {
        LocalDate day = from;
        for (int i = 0; i < SCAN_DAYS; i++, day = day.plusDays(1)) {
            if (r.fallsOn(day, holidays)) {
                return day.toString();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- creating and deleting

    private Reminder own(User u, String idText) {
        try {
            Reminder r = reminders.get(Integer.parseInt(idText.trim()));
            if (r != null && r.userId == u.id) {
                return r;
            }
        } catch (NumberFormatException ignored) {
            // falls through to the failure below
        }
        throw fail("提醒不存在");
    }

    private static void setTime(Reminder r, String time) {
        try {
            r.setTime(time);
        } catch (IllegalArgumentException e) {
            throw fail("提醒时间格式错误");
        }
    }

    private Reminder newReminder(User u, Form f) {
        Reminder r = new Reminder();
        r.userId = u.id;
        r.sms = "1".equals(f.get("sms"));
        r.call = "1".equals(f.get("call"));
        String mobile = f.get("mobile");
        r.mobile = mobile == null || mobile.isBlank() ? u.mobile : mobile.trim();
        return r;
    }

    private JSONObject store(Reminder r, String date) {
        if (r.id == 0) {
            r.id = nextReminderId++;
        }
        reminders.put(r.id, r);
        return r.toJson(date);
    }

    private Object create(User u, Form f, HttpExchange ex) throws IOException {
        String idText = f.get("id");
        Reminder old = idText == null || idText.isBlank() ? null : own(u, idText);
        Reminder r = newReminder(u, f);
        setTime(r, f.get("time"));
        r.level = intParam(f, "level", 0, "提醒级别错误");
        r.holiday = "1".equals(f.get("holiday"));
        String message = f.get("message");
        r.message = message == null ? "" : message;

        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) {
            host = "127.0.0.1:" + port();
        }
        Form.Upload upload = f.file("voiceFile");
        String voiceName = f.get("voice");
        if (voiceName != null) {
            voiceName = voiceName.substring(voiceName.lastIndexOf('/') + 1).trim();
            if (voiceName.equals("null")) {
                voiceName = "";
            }
        }
        if (upload != null) {
            voiceName = UUID.randomUUID().toString().replace("-", "") + extension(upload.filename());
            Files.write(voiceDir.resolve(voiceName), upload.bytes());
            voices.add(voiceName);
        } else if (voiceName != null && !voiceName.isEmpty() && !voices.contains(voiceName)) {
            throw fail("语音文件不存在");
        }
        if (voiceName != null && !voiceName.isEmpty()) {
            r.voiceFile = voiceName;
            r.voice = "http://" + host + "/voice/" + voiceName;
            r.voiceLength = intParam(f, "voice_length", 0, "语音时长错误");
        }

        if (old != null) {
            r.id = old.id;
            r.status = old.status;
        }
        String date = f.get("date");
        String shown = null;
        if (r.type == Reminder.ONCE) {
            shown = r.noticeDate;
        } else {
            try {
                if (date != null && r.fallsOn(LocalDate.parse(date.trim()), holidays)) {
                    shown = date.trim();
                }
            } catch (DateTimeParseException ignored) {
                // an unreadable date is replaced by the next day below
            }
            if (shown == null) {
                shown = nextDay(r, LocalDate.now());
            }
        }
        return store(r, shown);
    }

    private static String extension(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        if (dot >= 0 && filename.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            return filename.substring(dot).toLowerCase();
        }
        return ".amr";
    }

    private void serveVoice(HttpExchange ex, String name) throws IOException {
        boolean known;
        synchronized (this) {
            known = voices.contains(name);
        }
        if (!known) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "audio/amr", Files.readAllBytes(voiceDir.resolve(name)));
    }

    private Object delete(User u, Form f) {
        String idText = f.get("id");
        Reminder r = own(u, idText == null ? "" : idText);
        reminders.remove(r.id);
        JSONObject o = new JSONObject();
        o.put("id", r.id);
        return o;
    }

    private Object deleteMany(User u, Form f) {
        String ids = f.get("id");
        List<Integer> wanted = new ArrayList<>();
        for (String part : (ids == null ? "" : ids).split(",")) {
            if (part.isBlank()) {
                continue;
            }
            try {
                wanted.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                throw fail("参数错误");
            }
        }
        int deleted = 0;
        for (int id : wanted) {
            Reminder r = reminders.get(id);
            if (r != null && r.userId == u.id) {
                reminders.remove(id);
                deleted++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("deleted", deleted);
        return o;
    }

    private Object birthday(User u, Form f) {
        String name = f.get("name");
        name = name == null ? "" : name.trim();
        int month = intParam(f, "month", 0, "生日日期错误");
        int dayOfMonth = intParam(f, "day", 0, "生日日期错误");
        int advance = intParam(f, "advance", 0, "提前天数错误");
        if (advance < 0 || advance > 365) {
            throw fail("提前天数错误");
        }
        LocalDate birthday;
        try {
            // a leap base year only for 02-29, so e.g. 03-01 one day early is 02-28
            birthday = LocalDate.of(month == 2 && dayOfMonth == 29 ? 2000 : 2001, month, dayOfMonth);
        } catch (DateTimeException e) {
            throw fail("生日日期错误");
        }
        LocalDate notice = birthday.minusDays(advance);
        Reminder r = newReminder(u, f);
        setTime(r, String.format("Y%02d-%02dT09:00", notice.getMonthValue(), notice.getDayOfMonth()));
        r.message = name + "的生日" + (advance > 0 ? "还有" + advance + "天" : "");
        return store(r, nextDay(r, LocalDate.now()));
    }

    private Object clock(User u, Form f) {
        String time = f.get("time");
        String days = "1".equals(f.get("weekend")) ? "1,2,3,4,5" : "0,1,2,3,4,5,6";
        Reminder r = newReminder(u, f);
        if (time == null || !time.trim().matches("\\d{1,2}:\\d{1,2}")) {
            throw fail("提醒时间格式错误");
        }
        setTime(r, "W" + days + "T" + time.trim());
        r.message = "闹钟";
        r.sms = true;
        r.call = false;
        return store(r, nextDay(r, LocalDate.now()));
    }

    private Object creditCard(User u, Form f) {
        String name = f.get("name");
        name = name == null ? "" : name.trim();
        int day = intParam(f, "day", 0, "还款日错误");
        if (day < 1 || day > 31) {
            throw fail("还款日错误");
        }
        Reminder r = newReminder(u, f);
        setTime(r, "M" + day + "T09:00");
        r.message = name + "信用卡还款日";
        return store(r, nextDay(r, LocalDate.now()));
    }
}
