// The API server's stand-in for tests and the start: an in-memory HTTP server on 127.0.0.1 that answers the
// app's calls (routed on m and c) from state seeded by seed.json, and serves the images, audio and APKs it links to.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * An in-memory HTTP server on a free loopback port. handle serves the image, audio, APK and log
 * paths itself and passes form calls on the root path to dispatch. dispatch records the params,
 * runs call by the m/c route and wraps the result, or a Fail, in a code/info/data envelope. All
 * state is built from seed.json on each start and lives only in memory. The public synchronized
 * methods let a test read or change that state between calls, under the same lock that dispatch
 * holds. Generated media (solid PNGs, sine tones, tiny zips) take the place of real artwork,
 * speech and installable packages.
 */
public class ApiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> WEEKDAYS = Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat", "sun");
    private static final String[] WEEKDAY_LABELS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    private static final String SUFFIX = ".jalrera";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final long DAY = 86400000L;

    static class App { String PackageName, VersionName, UpdateLog; int VersionCode; }
    static class Category { String Id, Name; }
    static class Game {
        String GameId, GameTitle, GamePackageName, VersionName, GameStars, GameSize, GameDesc, Category,
                Manufacturer, UpdateTime;
        int VersionCode, Downloads;
        List<String> Tags = new ArrayList<>();
    }
    static class Topic { String TopicId, Title, Desc; List<String> Games = new ArrayList<>(); }
    static class Ad { int AppAdId; String Title, Desc, AdLink; }
    static class Notice { int NotificationId; String NotificationName; boolean Status; }
    static class Fan { String Openid, Nickname; long Bound; }
    static class Slot { int TimeSettingDataId, UserTimeSettingId; String Weekday, StartTime, EndTime; }
    static class Suggestion { String RecommendTimeSettingId, Title, Description; List<Slot> Slots = new ArrayList<>(); }
    static class Session { String DeviceId, PackageName; int MinutesAgo, Minutes; long Start, End; }
    static class Account {
        String UserId, Mobile, Pwd, ManagePwd, Sign, Registered, LockText;
        int SingleTime = -1, TotalTime = -1, SingleTimeFlag, TotalTimeFlag, DurationFlag;
        long QrIssued, ShowOffWeek;
        List<String> Favorites = new ArrayList<>();
        List<Fan> Fans = new ArrayList<>();
        List<Slot> Slots = new ArrayList<>();
        Map<Integer, Boolean> Notices = new HashMap<>();
    }
    static class Device {
        String DeviceId, DeviceName, UserId, PushToken, LockText;
        Set<String> Installed = new LinkedHashSet<>();
        Map<String, Integer> Forbidden = new HashMap<>();
        Map<String, Long> UnlockedUntil = new HashMap<>();
        Map<String, Long> Playing = new LinkedHashMap<>();
        Set<String> Downloads = new LinkedHashSet<>();
        Map<String, Integer> PushActions = new HashMap<>();
    }
    static class State {
        App App, WeChat;
        String LockText;
        List<String> Tools = new ArrayList<>();
        List<Category> Categories = new ArrayList<>();
        List<Game> Games = new ArrayList<>();
        List<Topic> Topics = new ArrayList<>();
        List<Ad> Ads = new ArrayList<>();
        List<Notice> Notifications = new ArrayList<>();
        List<Suggestion> TimeSuggestions = new ArrayList<>();
        List<Account> Accounts = new ArrayList<>();
        List<Device> Devices = new ArrayList<>();
        List<Session> History = new ArrayList<>();
    }

    /** A failed call: answered with this code, info and data in the envelope. */
    static class Fail extends RuntimeException {
        final int code;
        final Object data;

        Fail(int code, String info, Object data) {
            super(info);
            this.code = code;
            this.data = data;
        }

        Fail(int code, String info) {
            this(code, info, null);
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final State mState;
    private final Random mRandom = new Random();
    private final Map<String, String> mSmsCodes = new HashMap<>();
    private final List<String> mFeedback = new ArrayList<>();
    private final List<String> mUploadedLogs = new ArrayList<>();
    private final List<String> mAudioServed = new ArrayList<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private String mInfo;
    private volatile Semaphore mApkBytes;
    private int mNextId = 1000;
    private final List<Map<String, String>> mRequests = new ArrayList<>();

    private ApiServer(State state) throws IOException {
        mState = state;
        for (Session s : state.History) {
            s.Start = now() - s.MinutesAgo * 60000L;
            s.End = s.Start + s.Minutes * 60000L;
        }
        for (Account a : state.Accounts) {
            a.Slots = expand(a.Slots, ++mNextId);
            state.Notifications.forEach(n -> a.Notices.put(n.NotificationId, n.Status));
            a.Fans.forEach(f -> f.Bound = now());
        }
        state.TimeSuggestions.forEach(s -> s.Slots = expand(s.Slots, 0));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static ApiServer start() {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            return new ApiServer(GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), State.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // ---- What a test reads or pokes (as a phone, a child's device or a WeChat user would see it) ----

    /** Signs the account in as the phone does after a login and gives its {UserId, Sign}. */
    public synchronized String[] session(String mobile) {
        Map<String, Object> user = signIn(accountByMobile(mobile));
        return new String[]{(String) user.get("UserId"), (String) user.get("Sign")};
    }

    /** The last SMS code sent to this mobile, as the phone would receive it; null if none. */
    public synchronized String smsCode(String mobile) { return mSmsCodes.get(mobile); }

    public synchronized boolean isRegistered(String mobile) { return accountByMobile(mobile) != null; }

    public synchronized String managePassword(String mobile) { return accountByMobile(mobile).ManagePwd; }

    /** 1 = allowed, 0 = locked. */
    public synchronized int forbiddenStatus(String deviceId, String pkg) { return status(device(deviceId), pkg); }

    public synchronized String deviceName(String deviceId) { return device(deviceId).DeviceName; }

    /** The user id the device is bound to, or null. */
    public synchronized String deviceOwner(String deviceId) { return device(deviceId).UserId; }

    /** Game ids of the account's favourites. */
    public synchronized List<String> favorites(String mobile) { return new ArrayList<>(accountByMobile(mobile).Favorites); }

    /** The account's time slots as "mon 19:30-20:00". */
    public synchronized List<String> timeSlots(String mobile) {
        return accountByMobile(mobile).Slots.stream().map(s -> s.Weekday + " " + s.StartTime + "-" + s.EndTime)
                .collect(Collectors.toList());
    }

    /** The account's limits and switches as "single 30 total 2 flags 1,0,0" (-1 = no limit). */
    public synchronized String timeConfig(String mobile) {
        Account a = accountByMobile(mobile);
        return "single " + a.SingleTime + " total " + a.TotalTime + " flags " + a.SingleTimeFlag + ","
                + a.TotalTimeFlag + "," + a.DurationFlag;
    }

    /** The account's schedule is cleared elsewhere (as on another phone). */
    public synchronized void clearTimeSlots(String mobile) {
        accountByMobile(mobile).Slots.clear();
        accountByMobile(mobile).DurationFlag = 0;
    }

    public synchronized boolean notificationOn(String mobile, int id) { return accountByMobile(mobile).Notices.get(id); }

    public synchronized List<String> wechatFans(String mobile) {
        return accountByMobile(mobile).Fans.stream().map(f -> f.Nickname).collect(Collectors.toList());
    }

    /** A WeChat user scans the account's QR code and becomes a bound fan. */
    public synchronized void scanQr(String mobile, String nickname) {
        Fan f = new Fan();
        f.Openid = "o-" + (++mNextId);
        f.Nickname = nickname;
        f.Bound = now();
        accountByMobile(mobile).Fans.add(f);
    }

    /** The params of every call to the route ("Class/method") so far, oldest first. */
    public synchronized List<Map<String, String>> requests(String route) {
        return filter(mRequests, p -> route.equals(p.get("m") + "/" + p.get("c")));
    }

    /** The operator publishes count new games in the category, each also put in the topic (a new one if unknown). */
    public synchronized void publish(String category, String topicId, int count) {
        Topic t = mState.Topics.stream().filter(x -> x.TopicId.equals(topicId)).findFirst().orElseGet(() -> {
            Topic n = new Topic();
            n.TopicId = topicId;
            n.Title = "专题" + topicId;
            n.Desc = "新上架的游戏";
            mState.Topics.add(n);
            return n;
        });
        for (int i = 0; i < count; i++) {
            Game g = new Game();
            g.GameId = String.valueOf(++mNextId);
            g.GameTitle = "新游戏" + g.GameId;
            g.GamePackageName = "com.example.game" + g.GameId + SUFFIX;
            g.VersionCode = 1;
            g.VersionName = "1.0.0";
            g.GameStars = "3";
            g.GameSize = "10.0M";
            g.GameDesc = "新上架";
            g.Category = category;
            g.UpdateTime = format("yyyy-MM-dd", now());
            mState.Games.add(g);
            t.Games.add(g.GameId);
        }
    }

    /** Play sessions reported for the device, as "package yyyy-MM-dd HH:mm:ss yyyy-MM-dd HH:mm:ss". */
    public synchronized List<String> history(String deviceId) {
        return mState.History.stream().filter(s -> s.DeviceId.equals(deviceId))
                .map(s -> s.PackageName + " " + format(TIME, s.Start) + " " + format(TIME, s.End)).collect(Collectors.toList());
    }

    /** Feedback received, as "mobile|content". */
    public synchronized List<String> feedback() { return new ArrayList<>(mFeedback); }

    /** How often the game has been downloaded. */
    public synchronized int downloadTimes(String gameId) { return game(gameId).Downloads; }

    /** The packages the server holds as installed on the device. */
    public synchronized Set<String> installed(String deviceId) { return new LinkedHashSet<>(device(deviceId).Installed); }

    /** A slow network: from now on APK bodies flow only as far as allowApkBytes lets them (off: freely again). */
    public void throttleApks(boolean on) {
        // Swapping in a zero-permit semaphore pauses APK bodies that are already being sent as
        // well as new ones. Releasing a large count on the old gate wakes any sender blocked on
        // it, and that sender reads the new gate on its next pass.
        Semaphore old = mApkBytes;
        mApkBytes = on ? new Semaphore(0) : null;
        if (old != null) {
            old.release(Integer.MAX_VALUE / 2);
        }
    }

    /**
     * Needs throttleApks(true) first, since the gate is null otherwise; each permit lets one more
     * byte out.
     */
    public void allowApkBytes(int count) { mApkBytes.release(count); }

    /** Statistics records uploaded to app_log. */
    public synchronized List<String> uploadedLogs() { return new ArrayList<>(mUploadedLogs); }

    /** The push token bound for the device, or null. */
    public synchronized String pushToken(String deviceId) { return device(deviceId).PushToken; }

    /** The last action (1 received, 2 clicked) the device reported for a push, or null. */
    public synchronized Integer pushAction(String deviceId, String pushDataId) { return device(deviceId).PushActions.get(pushDataId); }

    /** The games the device reports as being played now. */
    public synchronized Set<String> playing(String deviceId) { return new LinkedHashSet<>(device(deviceId).Playing.keySet()); }

    /** The texts of the spoken messages whose audio was fetched, in order. */
    public synchronized List<String> audioServed() { return new ArrayList<>(mAudioServed); }

    /** The parent locks (0) or allows (1) a game on the device, as GameControl/control does. */
    public synchronized void setForbidden(String deviceId, String pkg, int status) { device(deviceId).Forbidden.put(pkg, status); }

    /** The game may run on the device for this many more seconds, as after GameControl/unlockAMoment. */
    public synchronized void unlockFor(String deviceId, String pkg, long seconds) {
        device(deviceId).UnlockedUntil.put(pkg, now() + seconds * 1000);
    }

    // ---- HTTP and served files ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[a-z]+$", "");
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", image(name));
            } else if (path.startsWith("/audio/")) {
                String text = new String(Base64.getUrlDecoder().decode(name), StandardCharsets.UTF_8);
                synchronized (this) {
                    mAudioServed.add(text);
                }
                send(ex, 200, "audio/wav", audio(text));
            } else if (path.startsWith("/apk/") && apk(name) != null) {
                sendApk(ex, apk(name));
            } else if (path.equals("/index.php") && "do=wechat".equals(ex.getRequestURI().getQuery())) {
                sendApk(ex, apk(mState.WeChat.PackageName));
            } else if (path.equals("/app_log")) {
                String[] logs = GSON.fromJson(new String(body, StandardCharsets.UTF_8), String[].class);
                synchronized (this) {
                    mUploadedLogs.addAll(Arrays.asList(logs));
                }
                sendJson(ex, map("code", 200, "info", "ok", "data", null));
            } else if (path.equals("/")) {
                Map<String, String> p = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type == null || type.contains("x-www-form-urlencoded")) {
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
                }
                sendJson(ex, dispatch(p));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Map<String, Object> dispatch(Map<String, String> p) {
        mInfo = "操作成功";
        mRequests.add(p);
        try {
            Object data = call(p.get("m") + "/" + p.get("c"), p);
            return map("code", 200, "info", mInfo, "data", data);
        } catch (Fail f) {
            return map("code", f.code, "info", f.getMessage(), "data", f.data);
        }
    }

    private static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0 && !"HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /** An APK, from the offset that a Range header asks for, as fast as throttleApks lets it. */
    private void sendApk(HttpExchange ex, byte[] apk) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Math.min(apk.length, Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")));
        if (from > 0 && from == apk.length) {
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
        try {
            for (int at = from; at < apk.length; ) {
                // Each pass waits for at least one permit, takes all the free ones, writes up to
                // that many bytes and gives back the surplus. With 100 bytes left and 250 permits
                // it writes 100 and returns 150.
                Semaphore gate = mApkBytes;
                int n = apk.length - at;
                if (gate != null) {
                    gate.acquire();
                    int allowed = 1 + gate.drainPermits();
                    n = Math.min(n, allowed);
                    gate.release(allowed - n);
                }
                ex.getResponseBody().write(apk, at, n);
                ex.getResponseBody().flush();
                at += n;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A solid-colour PNG whose colour follows the name; banners and covers are wide. */
    private synchronized byte[] image(String name) throws IOException {
        // Each name gives one PNG, made once and cached, coloured by the low byte of the name's
        // hash. Names starting with ad- or cover- give 320x160, all others 96x96; none is real
        // artwork.
        if (!mImages.containsKey(name)) {
            boolean wide = name.startsWith("ad-") || name.startsWith("cover-");
            BufferedImage img = new BufferedImage(wide ? 320 : 96, wide ? 160 : 96, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            mImages.put(name, out.toByteArray());
        }
        return mImages.get(name);
    }

    /** A WAV tone whose length follows the text (as a spoken message would) and whose pitch follows its hash. */
    private static byte[] audio(String text) {
        int rate = 8000;
        // A tone rather than speech: one second per six characters plus one, capped at five. A
        // 13-character text gives 3 s, that is 24000 one-byte mono samples at 8 kHz after the
        // 44-byte header.
        int samples = rate * Math.min(5, 1 + text.length() / 6);
        double freq = 300 + (text.hashCode() & 0x1ff);
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + (int) (60 * Math.sin(2 * Math.PI * freq * i / rate))));
        }
        return b.array();
    }

    /** A small zip naming the package and the version the server offers for it; null for an unknown package. */
    private synchronized byte[] apk(String pkg) throws IOException {
        Game g = gameByPackage(pkg);
        App app = pkg.equals(mState.App.PackageName) ? mState.App : pkg.equals(mState.WeChat.PackageName) ? mState.WeChat : null;
        if (g == null && app == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip holds only a text entry naming the package and version, so a test can tell which
        // build was fetched. It is not an installable Android package.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry("META-INF/PACKAGE.txt");
            entry.setTime(946684800000L); // a fixed time, so one APK is always the same bytes
            zip.putNextEntry(entry);
            zip.write(("package=" + pkg + "\nversionCode=" + (app != null ? app.VersionCode : g.VersionCode)
                    + "\nversionName=" + (app != null ? app.VersionName : g.VersionName)).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private String url(String path) {
        return baseUrl() + path;
    }

    private String img(String name) {
        return url("img/" + name + ".png");
    }

    private String audioUrl(String text) {
        return url("audio/" + Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + ".wav");
    }

    // ---- The API ----

    private Object call(String route, Map<String, String> p) {
        Device self = device(p.get("DeviceId"));
        Account a = account(p);
        switch (route) {
            case "Index/init":
                return map("ServerTime", format(TIME, now()));
            case "Index/index":
                noteInstalled(self, p.get("PackageName"));
                return index(a, self);
            case "App/checkUpdate":
                if (mState.App.VersionCode <= num(p.get("VersionCode"), 0)) {
                    throw new Fail(202, "已是最新版本");
                }
                return map("VersionName", mState.App.VersionName, "UpdateLog", mState.App.UpdateLog,
                        "ApkUrl", url("apk/" + mState.App.PackageName + ".apk"));

            case "Device/init":
                if (self.DeviceName == null) {
                    self.DeviceName = p.containsKey("Model") ? p.get("Model") : "手机";
                }
                return null;
            case "Device/bindPushToken":
                self.PushToken = required(p, "Token");
                return null;
            case "Device/bindUser":
                self.UserId = login(a).UserId;
                return null;
            case "Device/getDeviceList":
                return map("List", deviceList(login(a), self));
            case "Device/updateDeviceName": {
                String name = required(p, "Name").trim();
                if (name.isEmpty() || name.length() > 10) {
                    throw new Fail(202, "设备名称需为1到10个字");
                }
                targets(p, login(a), self).forEach(d -> d.DeviceName = name);
                return null;
            }
            case "Device/packageChange":
                if ("remove".equals(p.get("Op"))) {
                    self.Installed.remove(required(p, "PackageName"));
                } else {
                    self.Installed.add(required(p, "PackageName"));
                }
                return null;
            case "Device/updatePushTime":
                self.PushActions.put(required(p, "PushDataId"), num(p.get("Action"), 0));
                return null;
            case "Device/scanGame": {
                noteInstalled(self, p.get("PackageName"));
                List<Game> found = replaceable(self);
                return found.isEmpty()
                        ? map("Title", "没有找到可替换的游戏，为你推荐", "ListType", 2, "List", games(popular(self, "", 4), self))
                        : map("Title", "发现" + found.size() + "款游戏有受保护的版本", "ListType", 1, "List", games(found, self));
            }

            case "Game/gameList":
                return gameList();
            case "Game/showOffPic":
                return map("PicUrl", img("showoff-" + login(a).UserId + "-" + weekSeconds(a) / 60));
            case "Game/todayHistory":
                return todayHistory(a, self, p);
            case "Game/history":
                return history(login(a), self, p);
            case "Game/getCategoryAndGames": {
                noteInstalled(self, p.get("PackageName"));
                String id = p.containsKey("CategoryId") ? p.get("CategoryId") : mState.Categories.get(0).Id;
                List<Game> all = filter(mState.Games, g -> g.Category.equals(id));
                return map("GameCount", all.size(), "SelectedCategory", id, "GameList", games(page(all, p), self),
                        "CategoryList", categories());
            }
            case "Game/gameSuggest":
                return map("SuggestList", games(popular(self, "", 6), self));
            case "Game/autoCompleteKeyword":
                return map("List", search(required(p, "Keyword")).stream().map(g -> g.GameTitle).distinct()
                        .collect(Collectors.toList()));
            case "Game/search":
                return map("List", games(search(required(p, "Keyword")), self));
            case "Game/addDownload": {
                Game g = game(required(p, "GameId"));
                g.Downloads++;
                self.Downloads.add(g.GameId);
                return null;
            }
            case "Game/checkUpdate":
                return map("UpdateList", outdated(p).stream().map(g -> gameInfo(g, a, self)).collect(Collectors.toList()),
                        "SuggestList", games(popular(self, "", 4), self));
            case "Game/getUserCollectionGames": {
                List<Game> collected = login(a).Favorites.stream().map(this::game).collect(Collectors.toList());
                List<Game> suggest = filter(popular(self, "", 6), g -> !a.Favorites.contains(g.GameId));
                return map("CollectCount", collected.size(), "CollectList", games(collected, self),
                        "SuggestCount", suggest.size(), "SuggestList", games(suggest, self));
            }
            case "Game/collect": {
                String id = game(required(p, "GameId")).GameId;
                if (!login(a).Favorites.contains(id)) {
                    a.Favorites.add(id);
                }
                mInfo = "收藏成功";
                return null;
            }
            case "Game/removeCollect":
                if (!login(a).Favorites.remove(game(required(p, "GameId")).GameId)) {
                    throw new Fail(202, "未收藏该游戏");
                }
                mInfo = "已取消收藏";
                return null;
            case "Game/info":
                return gameInfo(game(required(p, "GameId")), a, self);
            case "Game/support": {
                Device d = p.containsKey("SelectDeviceId") ? targets(p, login(a), self).get(0) : self;
                List<String> packages = d == self ? split(p.get("PackageName")) : new ArrayList<>(d.Installed);
                return map("SelectedSelf", d == self, "DeviceList", deviceList(login(a), self), "List",
                        packages.stream().map(this::gameByPackage).filter(g -> g != null).map(g -> game(g, d))
                                .collect(Collectors.toList()));
            }
            case "Game/unSupport": {
                List<Object> list = new ArrayList<>();
                for (String pkg : split(p.get("PackageName"))) {
                    Game g = gameByPackage(pkg + SUFFIX);
                    if (g != null) {
                        Map<String, Object> m = game(g, self);
                        m.put("OriginPackageName", pkg);
                        list.add(m);
                    }
                }
                return map("List", list);
            }
            case "Game/checkStatus":
                return checkStatus(a != null ? a : accountById(self.UserId), self, required(p, "PackageName"));
            case "Game/start":
                self.Playing.put(required(p, "PackageName"), now());
                return null;
            case "Game/addHistory": {
                Session s = new Session();
                s.DeviceId = self.DeviceId;
                s.PackageName = required(p, "PackageName");
                s.Start = parse(TIME, required(p, "Start"));
                s.End = parse(TIME, required(p, "End"));
                if (s.End < s.Start) {
                    throw new Fail(202, "结束时间早于开始时间");
                }
                mState.History.add(s);
                self.Playing.remove(s.PackageName);
                return null;
            }

            case "GameTopic/info": {
                Topic t = topic(required(p, "TopicId"));
                return map("Title", t.Title, "Description", t.Desc, "Cover", img("cover-topic-" + t.TopicId),
                        "GameList", games(topicGames(t), self));
            }
            case "GameTopic/getList":
                noteInstalled(self, p.get("PackageName"));
                return map("Count", mState.Topics.size(), "List", page(mState.Topics, p).stream()
                        .map(t -> map("TopicId", t.TopicId, "TopicTitle", t.Title, "Description", t.Desc,
                                "CoverPath", img("cover-topic-" + t.TopicId))).collect(Collectors.toList()));
            case "GameTopic/getDetail": {
                noteInstalled(self, p.get("PackageName"));
                Topic t = topic(required(p, "TopicId"));
                List<Game> all = topicGames(t);
                // the cover (the page's header) comes with the first page only
                String cover = num(p.get("Page"), 1) > 1 ? null : img("cover-topic-" + t.TopicId);
                return map("Count", all.size(), "Game", games(page(all, p), self), "Topic", map("TopicId", t.TopicId,
                        "Title", t.Title, "Desc", t.Desc, "CoverPath", cover));
            }

            case "GameControl/forbiddenAudioConfig": {
                String text = lockText(login(a));
                return map("Text", text, "Audio", audioUrl(text));
            }
            case "GameControl/audition": {
                String text = required(p, "TextContent").trim();
                if (text.isEmpty() || text.length() > 30) {
                    throw new Fail(202, "语音内容需为1到30个字");
                }
                return map("Url", audioUrl(text));
            }
            case "GameControl/control":
                return control(a, self, p);
            case "GameControl/unlockAMoment": {
                if (!required(p, "Pwd").equals(login(a).ManagePwd)) {
                    throw new Fail(202, "管理密码错误");
                }
                long until = now() + num(p.get("Duration"), 10) * 60000L;
                targets(p, a, self).forEach(d -> d.UnlockedUntil.put(required(p, "PackageName"), until));
                return null;
            }

            case "Notification/getConfig": {
                Account user = login(a);
                return map("Count", mState.Notifications.size(), "List", mState.Notifications.stream()
                        .map(n -> map("NotificationId", n.NotificationId, "NotificationName", n.NotificationName,
                                "Status", user.Notices.get(n.NotificationId))).collect(Collectors.toList()));
            }
            case "Notification/setConfig": {
                int id = num(required(p, "NotificationId"), -1);
                int status = num(required(p, "Status"), 0);
                if (!login(a).Notices.containsKey(id) || (status != 1 && status != 2)) {
                    throw new Fail(202, "设置项不存在");
                }
                a.Notices.put(id, status == 1);
                return null;
            }

            case "Me/index":
                return map("UpdateCount", outdated(p).size(), "DownloadCount", self.Downloads.size(),
                        "CollectCount", a == null ? 0 : a.Favorites.size(), "BindCount", a == null ? 0 : a.Fans.size(),
                        "HaveNewVersion", mState.App.VersionCode > num(p.get("VersionCode"), 0));
            case "Me/wechatBindList":
                return map("FansList", login(a).Fans.stream().map(f -> map("Nickname", f.Nickname,
                        "HeadImgUrl", img("head-" + f.Openid), "Openid", f.Openid)).collect(Collectors.toList()));
            case "Me/wechatUnBind":
                if (!login(a).Fans.removeIf(f -> f.Openid.equals(p.get("Openid")))) {
                    throw new Fail(201, "解绑失败");
                }
                mInfo = "解绑成功";
                return null;
            case "Me/getQr":
                login(a).QrIssued = now();
                return map("Url", img("qr-" + a.UserId + "-" + a.QrIssued), "ExpiresIn", 120);
            case "Me/wechatNewBind": {
                List<Fan> fans = filter(login(a).Fans, f -> a.QrIssued > 0 && f.Bound >= a.QrIssued);
                return map("Count", fans.size(), "List", fans.stream().map(f -> map("Headimgurl", img("head-" + f.Openid)))
                        .collect(Collectors.toList()));
            }

            case "User/checkMobile":
                if (accountByMobile(mobile(p)) != null) {
                    throw new Fail(201, "该手机号已注册");
                }
                return null;
            case "User/sendSms": {
                boolean registered = accountByMobile(mobile(p)) != null;
                if ("1".equals(p.get("Type")) == registered) {
                    throw new Fail(202, registered ? "该手机号已注册" : "该手机号未注册");
                }
                // No SMS goes out: the six-digit code is kept per mobile for smsCode to return,
                // and signIn drops it after a successful login or sign-up.
                mSmsCodes.put(mobile(p), String.format(Locale.US, "%06d", mRandom.nextInt(1000000)));
                mInfo = "验证码已发送";
                return null;
            }
            case "User/reg": {
                checkSms(p);
                if (accountByMobile(mobile(p)) != null) {
                    throw new Fail(202, "该手机号已注册");
                }
                Account user = new Account();
                user.UserId = String.valueOf(++mNextId);
                user.Mobile = mobile(p);
                user.Pwd = password(p, "Pwd");
                user.ManagePwd = user.Pwd; // sign-up sends no admin password: it starts as the login password
                user.Registered = format("yyyy-MM-dd", now());
                mState.Notifications.forEach(n -> user.Notices.put(n.NotificationId, n.Status));
                mState.Accounts.add(user);
                self.UserId = user.UserId; // the app sends no Device/bindUser after a sign-up
                return signIn(user);
            }
            case "User/login": {
                Account user = accountByMobile(mobile(p));
                if (user == null || !user.Pwd.equals(p.get("Pwd"))) {
                    throw new Fail(202, "手机号或密码错误");
                }
                return signIn(user);
            }
            case "User/resetPwd": {
                checkSms(p);
                Account user = accountByMobile(mobile(p));
                if (user == null) {
                    throw new Fail(202, "该手机号未注册");
                }
                user.Pwd = password(p, "Pwd");
                user.Sign = null;
                return null;
            }
            case "User/checkManagePwd":
                if (!login(a).ManagePwd.equals(p.get("Pwd"))) {
                    throw new Fail(202, "管理密码错误");
                }
                return null;
            case "User/resetManagePwd":
                if (!login(a).Pwd.equals(p.get("LoginPwd"))) {
                    throw new Fail(202, "登录密码错误");
                }
                a.ManagePwd = password(p, "NewManagePwd");
                return null;

            case "Feedback/add":
                if (required(p, "Content").trim().isEmpty()) {
                    throw new Fail(202, "请填写反馈内容");
                }
                mFeedback.add(p.get("Mobile") + "|" + p.get("Content").trim());
                mInfo = "感谢您的反馈";
                return null;

            case "Time/getTimeConfig":
                return map("TotalTimeFlag", login(a).TotalTimeFlag, "SingleTimeFlag", a.SingleTimeFlag,
                        "TotalTime", a.TotalTime, "SingleTime", a.SingleTime, "DurationFlag", a.DurationFlag,
                        "DurationDataFlag", a.Slots.isEmpty() ? 0 : 1);
            case "Time/setTimeLengthConfig":
                login(a);
                if (p.containsKey("Single")) {
                    a.SingleTime = positive(p, "Single");
                }
                if (p.containsKey("Total")) {
                    a.TotalTime = positive(p, "Total");
                }
                return null;
            case "Time/updateFlag": {
                int flag = num(required(p, "Flag"), 0) == 0 ? 0 : 1;
                String type = required(p, "Type");
                if (type.equals("1")) {
                    login(a).SingleTimeFlag = flag;
                } else if (type.equals("2")) {
                    login(a).TotalTimeFlag = flag;
                } else if (type.equals("3")) {
                    if (flag == 1 && login(a).Slots.isEmpty()) {
                        throw new Fail(202, "请先设置游戏时间段");
                    }
                    login(a).DurationFlag = flag;
                } else {
                    throw new Fail(202, "未知的设置项");
                }
                return null;
            }
            case "Time/alreadySet":
                if (!login(a).Slots.isEmpty()) {
                    throw new Fail(202, "已设置游戏时间段");
                }
                return null;
            case "Time/getConfig":
                return map("EachTimeMinutes", login(a).SingleTime, "TotalTimeHours", a.TotalTime,
                        "List", weekItems(a.Slots, false));
            case "Time/delConfig": {
                int id = num(required(p, "TimeSettingDataId"), -1);
                if (!login(a).Slots.removeIf(s -> s.TimeSettingDataId == id)) {
                    throw new Fail(202, "该时间段不存在");
                }
                a.DurationFlag = a.Slots.isEmpty() ? 0 : a.DurationFlag;
                return null;
            }
            case "Time/getSuggestConfig":
                return map("List", mState.TimeSuggestions.stream().map(s -> map("RecommendTimeSettingId",
                        s.RecommendTimeSettingId, "Title", s.Title, "Description", s.Description,
                        "ConfigContent", weekItems(s.Slots, true))).collect(Collectors.toList()));
            case "Time/selectSuggest": {
                login(a);
                Suggestion s = mState.TimeSuggestions.stream()
                        .filter(x -> x.RecommendTimeSettingId.equals(p.get("RecommendTimeSettingId"))).findFirst()
                        .orElseThrow(() -> new Fail(202, "推荐方案不存在"));
                int group = ++mNextId;
                a.Slots = s.Slots.stream().map(x -> slot(x.Weekday, x.StartTime, x.EndTime, group)).collect(Collectors.toList());
                return null;
            }
            case "Time/addConfig": {
                login(a);
                String start = hhmm(required(p, "Start"));
                String end = hhmm(required(p, "End"));
                if (start.compareTo(end) >= 0) {
                    throw new Fail(202, "结束时间需晚于开始时间");
                }
                List<String> days = split(p.get("Weekday"));
                if (days.isEmpty() || !WEEKDAYS.containsAll(days)) {
                    throw new Fail(202, "请选择星期");
                }
                int group = ++mNextId;
                days.forEach(day -> a.Slots.add(slot(day, start, end, group)));
                return null;
            }
            default:
                throw new Fail(404, "未知的接口 " + route);
        }
    }

    private Map<String, Object> index(Account a, Device self) {
        long locked = self.Forbidden.values().stream().filter(s -> s == 0).count();
        long supported = mState.Games.stream().filter(g -> self.Installed.contains(g.GamePackageName)).count();
        long[] counts = {a == null ? 0 : a.Slots.size(), supported, todaySessions(self).size(), locked};
        List<Object> icons = new ArrayList<>();
        for (int i = 0; i < mState.Tools.size(); i++) {
            icons.add(map("IconUrl", img("tool-" + i), "Title", mState.Tools.get(i),
                    "Count", i < counts.length && counts[i] > 0 ? String.valueOf(counts[i]) : ""));
        }
        int today = weekday();
        boolean own = a != null && !a.Slots.isEmpty();
        List<Slot> slots = own ? a.Slots : mState.TimeSuggestions.get(0).Slots;
        Map<String, Object> showOff = null;
        if (a != null && a.ShowOffWeek != startOfWeek()) {
            a.ShowOffWeek = startOfWeek();
            showOff = showOff(a);
        }
        List<Game> replace = replaceable(self);
        return map("BannerAdList", mState.Ads.stream().map(ad -> map("AppAdId", ad.AppAdId, "ImageUrl", img("ad-" + ad.AppAdId),
                        "AdLink", ad.AdLink)).collect(Collectors.toList()),
                "IconList", icons,
                "Replace", map("LabelTitle", replace.size() + "款游戏可换成受保护的版本", "LabelIconUrl", img("replace"),
                        "GameList", games(replace, self)),
                "SuggestTime", map("LabelTitle", (own ? "今日可玩时段 " : "推荐今日时段 ") + WEEKDAY_LABELS[today],
                        "TimeList", slots.stream().filter(s -> s.Weekday.equals(WEEKDAYS.get(today)))
                                .map(s -> s.StartTime + "-" + s.EndTime).collect(Collectors.toList())),
                "SuggestTopic", mState.Topics.stream().map(t -> map("Title", t.Title, "CoverUrl", img("cover-topic-" + t.TopicId),
                        "GameId", t.Games.get(0), "Desc", t.Desc)).collect(Collectors.toList()),
                "ShowOff", showOff);
    }

    private Map<String, Object> showOff(Account a) {
        long seconds = weekSeconds(a);
        long days = Math.max(1, (now() - parse("yyyy-MM-dd", a.Registered)) / DAY + 1);
        String total = duration(seconds);
        return map("TotalTime", total, "ManagerDays", String.valueOf(days),
                "Title", seconds <= 5 * 3600 ? "自律小达人" : "需要多休息哦",
                "Percent", Math.max(1, 99 - seconds / 3600 * 10) + "%",
                "WxShareTitle", "我家孩子本周游戏" + total, "WxShareDesc", "已安心管理" + days + "天",
                "WxShareUrl", url("share/week?user=" + a.UserId), "WxSharePicUrl", img("showoff-" + a.UserId + "-" + seconds / 60));
    }

    private Map<String, Object> gameList() {
        return map("Category", categories(),
                "Topic", mState.Topics.stream().map(t -> map("Id", t.TopicId, "Title", t.Title, "List",
                        topicGames(t).stream().map(g -> map("GameId", g.GameId, "GameName", g.GameTitle,
                                "GameCover", img("icon-" + g.GameId))).collect(Collectors.toList())))
                        .collect(Collectors.toList()),
                "TopicMain", map("Title", "精选专题", "Icon", img("topic")),
                "AdList", mState.Ads.stream().map(ad -> map("AppAdId", ad.AppAdId, "ImageUrl", img("ad-" + ad.AppAdId),
                        "AdLink", ad.AdLink, "Title", ad.Title, "Desc", ad.Desc)).collect(Collectors.toList()));
    }

    private Map<String, Object> todayHistory(Account a, Device self, Map<String, String> p) {
        Device d = p.containsKey("SelectDeviceId") ? targets(p, a, self).get(0) : self;
        Map<String, Long> perGame = new LinkedHashMap<>();
        todaySessions(d).forEach(s -> perGame.merge(s.PackageName, (s.End - Math.max(s.Start, startOfDay())) / 1000, Long::sum));
        List<Object> playing = new ArrayList<>();
        for (Device dev : a == null ? Collections.singletonList(self) : devicesOf(a, self)) {
            dev.Playing.forEach((pkg, start) -> playing.add(map("IconUrl", icon(pkg), "GameTitle", title(pkg),
                    "DeviceName", dev.DeviceName, "GameId", gameByPackage(pkg) == null ? null : gameByPackage(pkg).GameId,
                    "GamePackageName", pkg, "DeviceId", dev.DeviceId, "ForbiddenStatus", status(dev, pkg),
                    "StartTime", format("HH:mm", start))));
        }
        Map<String, Object> m = map("PlayingGameList", playing, "List", perGame.entrySet().stream()
                        .map(e -> map("Title", title(e.getKey()), "Duration", duration(e.getValue()), "Icon", icon(e.getKey())))
                        .collect(Collectors.toList()),
                "DeviceList", a == null ? Collections.singletonList(deviceJson(self, self)) : deviceList(a, self),
                "SelectDeviceId", d.DeviceId);
        putTotal(m, perGame.values().stream().mapToLong(Long::longValue).sum());
        return m;
    }

    /** Play sessions of the selected device (or all the account's), grouped by day and device, newest first, paged. */
    private Map<String, Object> history(Account a, Device self, Map<String, String> p) {
        List<Device> devices = p.containsKey("SelectDeviceId") ? targets(p, a, self) : devicesOf(a, self);
        Map<String, List<Session>> groups = new TreeMap<>(Collections.reverseOrder());
        long total = 0;
        for (Session s : mState.History) {
            if (devices.contains(device(s.DeviceId))) {
                groups.computeIfAbsent(format("yyyy-MM-dd", s.Start) + "\n" + s.DeviceId, k -> new ArrayList<>()).add(s);
                total += (s.End - s.Start) / 1000;
            }
        }
        Map<String, Object> m = map("Count", groups.size(), "List", page(new ArrayList<>(groups.entrySet()), p).stream()
                .map(e -> map("Date", e.getKey().split("\n")[0], "DeviceName", device(e.getKey().split("\n")[1]).DeviceName,
                        "List", e.getValue().stream().map(s -> map("Duration", duration((s.End - s.Start) / 1000),
                                "StartTime", format("HH:mm", s.Start), "EndTime", format("HH:mm", s.End),
                                "GameTitle", title(s.PackageName))).collect(Collectors.toList())))
                .collect(Collectors.toList()));
        putTotal(m, total);
        return m;
    }

    /** Known games named in the PackageInfo JSON ([{PackageName, VersionCode}]) whose offered version is newer. */
    private List<Game> outdated(Map<String, String> p) {
        List<Map<String, Object>> items = p.get("PackageInfo") == null ? Collections.<Map<String, Object>>emptyList()
                : GSON.fromJson(p.get("PackageInfo"), new TypeToken<List<Map<String, Object>>>() { }.getType());
        List<Game> out = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Game g = gameByPackage(String.valueOf(item.get("PackageName")));
            if (g != null && item.get("VersionCode") instanceof Number && ((Number) item.get("VersionCode")).intValue() < g.VersionCode) {
                out.add(g);
            }
        }
        return out;
    }

    private Map<String, Object> gameInfo(Game g, Account a, Device self) {
        Map<String, Object> m = game(g, self);
        m.put("IsCollect", a != null && a.Favorites.contains(g.GameId));
        m.put("UpdateTime", g.UpdateTime);
        m.put("OtherInfo", "适合年龄：6岁以上  分类：" + mState.Categories.stream().filter(c -> c.Id.equals(g.Category))
                .map(c -> c.Name).findFirst().orElse(""));
        m.put("Manufacturer", g.Manufacturer);
        m.put("CoverList", Arrays.asList(map("Url", img("cover-" + g.GameId + "-1")), map("Url", img("cover-" + g.GameId + "-2"))));
        m.put("SimilarGames", games(filter(mState.Games, o -> o != g && o.Category.equals(g.Category)), self));
        m.put("PopularGames", games(popular(self, g.GameId, 4), self));
        return m;
    }

    /** Answers the game's lock query: success with the seconds left, or a lock code with the text and its audio. */
    private Map<String, Object> checkStatus(Account user, Device self, String pkg) {
        Long until = self.UnlockedUntil.get(pkg);
        String lock = null;
        int code = 202;
        long left = (startOfDay() + DAY - now()) / 1000;
        if (until != null && until > now()) {
            left = (until - now()) / 1000;
        } else if (status(self, pkg) == 0) {
            lock = self.LockText != null ? self.LockText : lockText(user);
        } else if (user != null && user.DurationFlag != 0 && !user.Slots.isEmpty() && !inSlot(user)) {
            lock = "现在不是游戏时间哦";
            code = 203;
        } else if (user != null) {
            if (user.TotalTimeFlag != 0 && user.TotalTime > 0) {
                long played = todaySessions(self).stream().mapToLong(s -> s.End - Math.max(s.Start, startOfDay())).sum()
                        + self.Playing.values().stream().mapToLong(s -> now() - Math.max(s, startOfDay())).sum();
                left = Math.min(left, user.TotalTime * 3600L - played / 1000);
            }
            if (user.SingleTimeFlag != 0 && user.SingleTime > 0) {
                left = Math.min(left, user.SingleTime * 60L - (now() - self.Playing.getOrDefault(pkg, now())) / 1000);
            }
            if (left <= 0) {
                lock = "今天的游戏时间用完啦";
                code = 204;
            }
        }
        if (lock != null) {
            throw new Fail(code, lock, map("LeftTime", 0, "LockDesc", lock, "AudioLock", audioUrl(lock)));
        }
        return map("LeftTime", left, "Audio5", audioUrl("游戏时间还剩5分钟"), "Audio10", audioUrl("游戏时间还剩10分钟"));
    }

    /** OpType "0" locks one package, "1" unlocks one, "2" locks the listed ones, "3" unlocks them. */
    private Object control(Account a, Device self, Map<String, String> p) {
        String op = required(p, "OpType");
        List<String> packages = split(p.get("PackageName"));
        if (!Arrays.asList("0", "1", "2", "3").contains(op)) {
            throw new Fail(202, "未知的操作");
        } else if (packages.isEmpty() || (op.equals("0") || op.equals("1")) && packages.size() != 1) {
            throw new Fail(202, "请选择游戏");
        }
        int status = op.equals("0") || op.equals("2") ? 0 : 1;
        String text = p.get("TextContent") == null ? "" : p.get("TextContent").trim();
        for (Device d : targets(p, a, self)) {
            for (String pkg : packages) {
                d.Forbidden.put(pkg, status);
                d.UnlockedUntil.remove(pkg);
            }
            d.LockText = status == 0 && !text.isEmpty() ? text : d.LockText;
        }
        mInfo = status == 0 ? "已锁定" : "已解锁";
        return null;
    }

    /** One TimeSettingItem per weekday (Label and TimeItems); suggestions leave out the empty days. */
    private static List<Object> weekItems(List<Slot> slots, boolean skipEmpty) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < WEEKDAYS.size(); i++) {
            String day = WEEKDAYS.get(i);
            List<Object> items = slots.stream().filter(s -> s.Weekday.equals(day)).map(s -> map("TimeSettingDataId",
                    s.TimeSettingDataId, "UserTimeSettingId", s.UserTimeSettingId, "StartTime", s.StartTime,
                    "EndTime", s.EndTime)).collect(Collectors.toList());
            if (!skipEmpty || !items.isEmpty()) {
                out.add(map("Label", WEEKDAY_LABELS[i], "List", items));
            }
        }
        return out;
    }

    // ---- State helpers ----

    private Device device(String id) {
        String key = id == null ? "" : id;
        return mState.Devices.stream().filter(d -> d.DeviceId.equals(key)).findFirst().orElseGet(() -> {
            Device d = new Device();
            d.DeviceId = key;
            mState.Devices.add(d);
            return d;
        });
    }

    /** The account whose UserId and Sign the request carries, or null. */
    private Account account(Map<String, String> p) {
        Account a = accountById(p.get("UserId"));
        return a != null && a.Sign != null && a.Sign.equals(p.get("Sign")) ? a : null;
    }

    private Account accountById(String id) {
        return mState.Accounts.stream().filter(a -> a.UserId.equals(id)).findFirst().orElse(null);
    }

    private Account accountByMobile(String mobile) {
        return mState.Accounts.stream().filter(a -> a.Mobile.equals(mobile)).findFirst().orElse(null);
    }

    private static Account login(Account a) {
        if (a == null) {
            throw new Fail(401, "请先登录");
        }
        return a;
    }

    private Map<String, Object> signIn(Account a) {
        if (a.Sign == null) {
            // The sign is random and kept until resetPwd clears it, so every login of an account
            // returns the same sign until then.
            a.Sign = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        }
        mSmsCodes.remove(a.Mobile);
        return map("UserId", a.UserId, "Sign", a.Sign, "Mobile", a.Mobile);
    }

    private void checkSms(Map<String, String> p) {
        if (!required(p, "Sms").equals(mSmsCodes.get(mobile(p)))) {
            throw new Fail(202, "验证码错误");
        }
    }

    /** The devices of the account, this phone first. */
    private List<Device> devicesOf(Account a, Device self) {
        List<Device> out = filter(mState.Devices, d -> d != self && a.UserId.equals(d.UserId));
        out.add(0, self);
        return out;
    }

    private List<Object> deviceList(Account a, Device self) {
        return devicesOf(a, self).stream().map(d -> deviceJson(d, self)).collect(Collectors.toList());
    }

    private static Map<String, Object> deviceJson(Device d, Device self) {
        return map("DeviceId", d.DeviceId, "DeviceName", d.DeviceName == null ? "手机" : d.DeviceName, "IsCurrent", d == self);
    }

    /** The devices named by SelectDeviceId (comma-joined), or this phone; each must be this phone or the account's. */
    private List<Device> targets(Map<String, String> p, Account a, Device self) {
        List<Device> out = split(p.get("SelectDeviceId")).stream().map(this::device).collect(Collectors.toList());
        for (Device d : out) {
            if (d != self && (a == null || !a.UserId.equals(d.UserId))) {
                throw new Fail(202, "设备未绑定");
            }
        }
        return out.isEmpty() ? Collections.singletonList(self) : out;
    }

    private static void noteInstalled(Device d, String packages) {
        if (packages != null) {
            d.Installed = new LinkedHashSet<>(split(packages));
        }
    }

    private static int status(Device d, String pkg) {
        return d.Forbidden.getOrDefault(pkg, 1);
    }

    private String lockText(Account a) {
        return a != null && a.LockText != null ? a.LockText : mState.LockText;
    }

    private Game game(String id) {
        return mState.Games.stream().filter(g -> g.GameId.equals(id)).findFirst().orElseThrow(() -> new Fail(404, "游戏不存在"));
    }

    private Game gameByPackage(String pkg) {
        return mState.Games.stream().filter(g -> g.GamePackageName.equals(pkg)).findFirst().orElse(null);
    }

    private String title(String pkg) {
        return gameByPackage(pkg) == null ? pkg : gameByPackage(pkg).GameTitle;
    }

    private String icon(String pkg) {
        return img("icon-" + (gameByPackage(pkg) == null ? pkg : gameByPackage(pkg).GameId));
    }

    private Topic topic(String id) {
        return mState.Topics.stream().filter(t -> t.TopicId.equals(id)).findFirst().orElseThrow(() -> new Fail(404, "专题不存在"));
    }

    private List<Game> topicGames(Topic t) {
        return t.Games.stream().map(this::game).collect(Collectors.toList());
    }

    private List<Object> categories() {
        return mState.Categories.stream().map(c -> map("Id", c.Id, "Name", c.Name, "Icon", img("cat-" + c.Id)))
                .collect(Collectors.toList());
    }

    /** Games whose original package is on the device while the protected build is not. */
    private List<Game> replaceable(Device d) {
        return filter(mState.Games, g -> d.Installed.contains(g.GamePackageName.replace(SUFFIX, ""))
                && !d.Installed.contains(g.GamePackageName));
    }

    /** The most downloaded games not on the device, leaving out the given game id. */
    private List<Game> popular(Device d, String excludedId, int max) {
        return mState.Games.stream().filter(g -> !d.Installed.contains(g.GamePackageName) && !g.GameId.equals(excludedId))
                .sorted((x, y) -> y.Downloads - x.Downloads).limit(max).collect(Collectors.toList());
    }

    private List<Game> search(String keyword) {
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        return filter(mState.Games, g -> !k.isEmpty() && (g.GameTitle + " " + g.GameDesc + " " + g.Tags).toLowerCase(Locale.ROOT).contains(k));
    }

    private List<Object> games(List<Game> list, Device d) {
        return list.stream().map(g -> game(g, d)).collect(Collectors.toList());
    }

    /** GameData as the app reads it, with the ForbiddenStatus and name of the given device. */
    private Map<String, Object> game(Game g, Device d) {
        return map("GameId", g.GameId, "ApkUrl", url("apk/" + g.GamePackageName + ".apk"),
                "GameIconUrl", img("icon-" + g.GameId), "GameTitle", g.GameTitle, "GamePackageName", g.GamePackageName,
                "VersionCode", g.VersionCode, "VersionName", g.VersionName, "GameStars", g.GameStars,
                "GameSize", g.GameSize, "GameDesc", g.GameDesc, "DeviceName", d.DeviceName,
                "Tags", g.Tags.stream().map(t -> map("TagName", t)).collect(Collectors.toList()),
                "DownloadTimes", g.Downloads + "次下载", "ForbiddenStatus", status(d, g.GamePackageName));
    }

    private List<Session> todaySessions(Device d) {
        return filter(mState.History, s -> s.DeviceId.equals(d.DeviceId) && s.End >= startOfDay());
    }

    private long weekSeconds(Account a) {
        return mState.History.stream().filter(s -> a.UserId.equals(device(s.DeviceId).UserId) && s.End >= startOfWeek())
                .mapToLong(s -> (s.End - Math.max(s.Start, startOfWeek())) / 1000).sum();
    }

    private static boolean inSlot(Account a) {
        String time = format("HH:mm", now());
        return a.Slots.stream().anyMatch(s -> s.Weekday.equals(WEEKDAYS.get(weekday()))
                && s.StartTime.compareTo(time) <= 0 && time.compareTo(s.EndTime) < 0);
    }

    private Slot slot(String weekday, String start, String end, int group) {
        Slot s = new Slot();
        s.TimeSettingDataId = ++mNextId;
        s.UserTimeSettingId = group;
        s.Weekday = weekday;
        s.StartTime = start;
        s.EndTime = end;
        return s;
    }

    /** Seed slots name several weekdays at once ("mon,tue"); one slot per weekday is kept. */
    private List<Slot> expand(List<Slot> seed, int group) {
        List<Slot> out = new ArrayList<>();
        seed.forEach(s -> split(s.Weekday).forEach(day -> out.add(slot(day, s.StartTime, s.EndTime, group))));
        return out;
    }

    // ---- Small helpers ----

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> test) {
        return list.stream().filter(test).collect(Collectors.toList());
    }

    private static List<String> split(String csv) {
        return csv == null ? new ArrayList<>() : Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /** The page named by Page (from 1) and PageSize, as the app's list adapter sends them; without them, the whole list. */
    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int size = Math.max(0, num(p.get("PageSize"), list.size()));
        int start = (int) Math.min(list.size(), (long) Math.max(0, num(p.get("Page"), 1) - 1) * size);
        return list.subList(start, (int) Math.min(list.size(), (long) start + size));
    }

    private static int num(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String required(Map<String, String> p, String key) {
        if (p.get(key) == null) {
            throw new Fail(400, "缺少参数 " + key);
        }
        return p.get(key);
    }

    private static int positive(Map<String, String> p, String key) {
        if (num(p.get(key), 0) <= 0) {
            throw new Fail(400, "参数错误 " + key);
        }
        return num(p.get(key), 0);
    }

    private static String mobile(Map<String, String> p) {
        if (!required(p, "Mobile").trim().matches("1\\d{10}")) {
            throw new Fail(202, "手机号格式不正确");
        }
        return p.get("Mobile").trim();
    }

    private static String password(Map<String, String> p, String key) {
        if (required(p, key).length() < 6 || p.get(key).length() > 20) {
            throw new Fail(202, "密码需为6到20位");
        }
        return p.get(key);
    }

    private static String hhmm(String s) {
        if (!s.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
            throw new Fail(202, "时间格式不正确");
        }
        return s;
    }

    /** TotalTime with TotalTimeUnit 秒, 分 (whole minutes) or 小时. */
    private static void putTotal(Map<String, Object> m, long seconds) {
        m.put("TotalTime", seconds < 60 ? String.valueOf(seconds) : seconds < 3600 ? String.valueOf(seconds / 60)
                : String.format(Locale.US, "%.1f", seconds / 3600.0));
        m.put("TotalTimeUnit", seconds < 60 ? "秒" : seconds < 3600 ? "分" : "小时");
    }

    private static String duration(long seconds) {
        return seconds < 60 ? seconds + "秒" : seconds < 3600 ? seconds / 60 + "分钟"
                : seconds / 3600 + "小时" + seconds % 3600 / 60 + "分钟";
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(time);
    }

    private static long parse(String pattern, String s) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(s).getTime();
        } catch (ParseException e) {
            throw new Fail(202, "时间格式不正确");
        }
    }

    private static long startOfDay() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static long startOfWeek() {
        return LocalDate.now().minusDays(weekday()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Today: 0 = Monday ... 6 = Sunday. */
    private static int weekday() {
        return LocalDate.now().getDayOfWeek().getValue() - 1;
    }
}
