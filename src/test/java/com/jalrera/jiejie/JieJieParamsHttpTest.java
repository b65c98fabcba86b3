/*
 * Exercises JieJieParams end to end through TaskStarter, against an in-process HTTP server on a
 * free local port. The server's handler records each request's query and form as decoded maps in
 * arrival order, and picks a JSON envelope from the c query parameter. The tests then assert both
 * what was sent and what the callbacks received. Answers arrive off the main thread, so each test
 * idles the main looper until the expected number of callback events has been recorded.
 */
package com.jalrera.jiejie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.annotation.Nullable;

import com.jalrera.jiejie.user.UserManager;
import com.jalrera.jiejie.user.data.User;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpCallBack;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** JieJieParams sent by TaskStarter to a small server that answers in the API's envelope. */
@RunWith(RobolectricTestRunner.class)
public class JieJieParamsHttpTest {
    private HttpServer mServer;
    /**
     * One map per request, in arrival order; the size of mForms also serves as the request counter
     * in the search answer.
     */
    private final List<Map<String, String>> mQueries = new ArrayList<>();
    private final List<Map<String, String>> mForms = new ArrayList<>();
    private TaskStarter mStarter;

    public static class Item {
        public String Name;
        public int Count;
    }

    /** Keeps its T in a subclass, as the app's own callbacks do. */
    abstract static class Recorder<T> extends HttpCallBack<T> {
        /**
         * Recording callbacks as strings lets one assertion check both their order and their
         * content.
         */
        final List<String> events = new ArrayList<>();
        T data;

        @Override
        public void previewCache(T resultData) {
            events.add("preview " + text(resultData));
        }

        @Override
        public void success(T resultData, @Nullable String info) {
            data = resultData;
            events.add("success " + info);
        }

        @Override
        public void failed(@Nullable T resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
            data = resultData;
            events.add("failed " + httpStatus + " " + code + " " + info);
        }

        private String text(T t) {
            // An Item is rendered as its name followed by its count, such as "小猫1"; any other
            // value goes through String.valueOf.
            return t instanceof Item ? ((Item) t).Name + ((Item) t).Count : String.valueOf(t);
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building api.base.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
        // The code's placeholder hosts reach this server only through api.base.
        System.setProperty("api.base", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
        mStarter = new TaskStarter(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("api.base");
        mServer.stop(0);
    }

    /**
     * Synchronized so that the two list appends and the size read for the search answer form one
     * step if requests overlap.
     */
    private synchronized void answer(HttpExchange ex) throws IOException {
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        mQueries.add(query);
        mForms.add(form);
        String keyword = form.get("Keyword");
        String json;
        // The answer is chosen by c. "search" returns code 200 with Name echoing the keyword and
        // Count equal to the number of requests so far. "checkMobile" returns code 201 with data.
        // Anything else returns the two string lists.
        switch (query.get("c")) {
            case "search":
                json = "{\"code\":200,\"info\":\"ok\",\"data\":{\"Name\":\"" + keyword + "\",\"Count\":" + mForms.size() + "}}";
                break;
            case "checkMobile":
                json = "{\"code\":201,\"info\":\"registered\",\"data\":{\"Name\":\"" + keyword + "\"}}";
                break;
            default:
                json = "{\"code\":200,\"info\":\"\",\"data\":{\"List\":[\"" + keyword + "\"],\"SuggestList\":[\"s-" + keyword + "\"]}}";
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // A fixed body length is declared before the body is written.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        // Null or empty input gives an empty map. The limit of 2 keeps any later '=' in the value,
        // and a key without '=' maps to an empty string.
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at -1. Read returns 0 only for a zero-length buffer, so testing > 0 has the same
        // effect.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Waits for at least count events, then requires exactly count, so any extra event already
     * recorded by then fails the test.
     */
    private static void await(List<String> events, int count) {
        ApiRule.idleUntil(count + " callbacks", () -> events.size() >= count);
        assertEquals(count, events.size());
    }

    @Test
    public void sendsQueryFormAndCommonParamsAndPreviewsTheCachedAnswer() throws Exception {
        JieJieParams params = new JieJieParams("Game", "search");
        params.put("Keyword", "小猫");
        Recorder<Item> first = new Recorder<Item>() { };
        mStarter.startTask("https://api.gameservice.example/", params, first);
        await(first.events, 1);
        // Nothing is cached yet, so the first request yields success alone, without a preview.
        assertEquals("[success ok]", first.events.toString());
        assertEquals("小猫", first.data.Name);

        Map<String, String> query = mQueries.get(0);
        Map<String, String> form = mForms.get(0);
        // The version and module go in the query string, while the keyword and the common
        // parameters added by JieJieParams go in the form body.
        assertEquals("v1.0.5", query.get("v"));
        assertEquals("Game", query.get("m"));
        assertEquals("小猫", form.get("Keyword"));
        assertEquals("1", form.get("Platform"));
        assertEquals("105", form.get("VersionCode"));
        // No one is logged in yet, so UserId is sent as an empty string.
        assertEquals("", form.get("UserId"));
        assertTrue(form.get("DeviceId").length() > 0);
        // Caller-added parameters appear only in the form, never in the query.
        assertNull(query.get("Keyword"));

        // The same request again previews the last answer before the network one arrives.
        Recorder<Item> second = new Recorder<Item>() { };
        mStarter.startTask("https://api.gameservice.example/", params, second);
        await(second.events, 2);
        // The preview replays the first answer, "小猫1", before the network answer arrives.
        assertEquals("[preview 小猫1, success ok]", second.events.toString());
        // The second request is the server's second recorded one, so its fresh answer carries
        // Count 2.
        assertEquals(2, second.data.Count);

        // refresh() before each send picks up the login; another user's cache is not previewed.
        User user = new User();
        user.UserId = "10001";
        user.Sign = "s1";
        UserManager.setLoginUser(user);
        Recorder<Item> third = new Recorder<Item>() { };
        mStarter.startTask("https://api.gameservice.example/", params, third);
        await(third.events, 1);
        assertEquals("[success ok]", third.events.toString());
        // Index 2 is the third request, sent after the login.
        assertEquals("10001", mForms.get(2).get("UserId"));
        assertEquals("s1", mForms.get(2).get("Sign"));
    }

    @Test
    public void failureCodeKeepsParsedDataAndListsComeFromTheirKey() throws Exception {
        JieJieParams check = new JieJieParams("User", "checkMobile");
        check.put("Keyword", "13800000000");
        Recorder<Item> failed = new Recorder<Item>() { };
        mStarter.startTaskWithDialog("https://api.sample-app.example/", check, failed);
        await(failed.events, 1);
        // HTTP status 200 with envelope code 201 is reported through failed, with the info text
        // passed along.
        assertEquals("[failed 200 201 registered]", failed.events.toString());
        // The data from a failing envelope is still parsed and handed to failed.
        assertEquals("13800000000", failed.data.Name);

        JieJieParams list = new JieJieParams("Game", "autoCompleteKeyword");
        list.put("Keyword", "k");
        Recorder<List<String>> byDefault = new Recorder<List<String>>() { };
        // Reads the list under SuggestList instead of the default key, which in this answer
        // selects the List array.
        Recorder<List<String>> byKey = new Recorder<List<String>>() {
            @Override
            protected String getResultListKey() {
                return "SuggestList";
            }
        };
        // Both requests are sent before either wait, and each wait watches only its own recorder.
        mStarter.startTaskWithDialog("https://api.gameservice.example/", list, byDefault);
        mStarter.startTaskWithDialog("https://api.gameservice.example/", list, byKey);
        await(byDefault.events, 1);
        await(byKey.events, 1);
        // The default key yields the keyword itself, and SuggestList yields it with the "s-"
        // prefix the server adds.
        assertEquals("[k]", byDefault.data.toString());
        assertEquals("[s-k]", byKey.data.toString());
    }
}
