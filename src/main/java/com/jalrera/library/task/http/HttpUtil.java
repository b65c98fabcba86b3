/*
 * Sends HTTP requests for HttpTaskData and turns their JSON replies into Answer objects. open
 * applies applyApiBase, builds the query and writes any body. request reads the whole reply and
 * hands it to parse, whose toData converts "data" with Gson into the callback's type. download
 * streams the reply into a file instead. Network, HTTP and parse failures come back as error
 * Answers rather than exceptions, and callers judge every Answer with isSuccess.
 */
package com.jalrera.library.task.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalrera.library.json.JsonVoid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * HTTP over HttpURLConnection. An answer is {"code": int, "info": string, "data": ...}; code 200
 * is success.
 */
public final class HttpUtil {
    /**
     * Gson instances are thread-safe, so one shared instance serves every parse.
     */
    private static final Gson GSON = new Gson();
    /**
     * Expected in the reply's "code" field; it is checked separately from the HTTP status, which
     * must be 200 as well.
     */
    private static final int CODE_SUCCESS = 200;

    private HttpUtil() {
    }

    public static <T> HttpTaskData createHttpTaskData(Context context, String url, HttpParams params,
                                                      HttpCallBack<T> callBack) {
        // A cached JSON request with no load layout and no download file.
        return new HttpTaskData(context, url, params, callBack, true, null, null);
    }

    /**
     * With the system property api.base set (e.g. http://127.0.0.1:39123/), its scheme, host and
     * port (and path prefix) replace those of url; path and query are kept.
     */
    public static String applyApiBase(String url) {
        String base = System.getProperty("api.base");
        // Without a base, for a null URL, or for one with no "://", the URL is returned unchanged.
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        int end = start + 3;
        // Skips scheme and host up to the first '/', '?' or '#'; everything from there on is kept.
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String rest = url.substring(end);
        // When the host is followed directly by a query, rest "?x=1" becomes "/?x=1".
        if (!rest.startsWith("/")) {
            rest = "/" + rest;
        }
        // A trailing slash on the base is dropped so base and rest join with a single '/'.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + rest;
    }

    static class Answer {
        int status;
        int code;
        String info;
        Object data;
        Throwable exception;
        String body;

        boolean isSuccess() {
            return status == HttpURLConnection.HTTP_OK && code == CODE_SUCCESS && exception == null;
        }

        /**
         * Leaves code at 0 and data and body null, so isSuccess is false and the worker caches
         * nothing.
         */
        static Answer error(int status, String info, Throwable exception) {
            Answer answer = new Answer();
            answer.status = status;
            answer.info = info;
            answer.exception = exception;
            return answer;
        }
    }

    static Answer parse(String body, Type type, String listKey) {
        // A body that is not a JSON object throws a runtime exception here; request catches it,
        // and the cache preview skips it.
        JsonObject root = new JsonParser().parse(body).getAsJsonObject();
        Answer answer = new Answer();
        // parse only receives a body that arrived with HTTP 200 or was stored after such an
        // answer, so the status is set to OK.
        answer.status = HttpURLConnection.HTTP_OK;
        answer.body = body;
        JsonElement code = root.get("code");
        // A missing or JSON-null code becomes 0, which isSuccess treats as failure.
        answer.code = code == null || code.isJsonNull() ? 0 : code.getAsInt();
        JsonElement info = root.get("info");
        answer.info = info == null || info.isJsonNull() ? null : info.getAsString();
        answer.data = toData(root.get("data"), type, listKey);
        return answer;
    }

    private static Object toData(JsonElement data, Type type, String listKey) {
        // A JsonVoid result type ignores data entirely.
        if (type == JsonVoid.class) {
            return new JsonVoid();
        }
        // For a List type with a listKey, object data is unwrapped first: data
        // {"list":[...],"total":5} with listKey "list" parses only the array.
        if (data != null && data.isJsonObject() && listKey != null
                && List.class.isAssignableFrom(TypeToken.get(type).getRawType())) {
            data = data.getAsJsonObject().get(listKey);
        }
        if (data == null || data.isJsonNull()) {
            return null;
        }
        return GSON.fromJson(data, type);
    }

    static Answer request(String url, HttpParams params, Type type, String listKey) {
        HttpURLConnection connection = null;
        int status = 0;
        try {
            connection = open(url, params);
            // status stays 0 when the connection fails before a response code arrives.
            status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                String info = "HTTP " + status + " " + connection.getResponseMessage();
                return Answer.error(status, info, new IOException(info));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is read into memory and decoded as UTF-8 before parsing.
            copy(connection.getInputStream(), out);
            return parse(out.toString("UTF-8"), type, listKey);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a malformed URL or malformed JSON ends as an
            // error Answer; a null message falls back to the exception's toString.
            return Answer.error(status, e.getMessage() != null ? e.getMessage() : e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static Answer download(String url, HttpParams params, File file) {
        Answer answer = new Answer();
        answer.status = HttpURLConnection.HTTP_OK;
        answer.code = CODE_SUCCESS;
        answer.data = file;
        // An existing file counts as a finished download, and no request is made.
        if (file.exists()) {
            return answer;
        }
        HttpURLConnection connection = null;
        int status = 0;
        try {
            connection = open(url, params);
            status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                String info = "HTTP " + status + " " + connection.getResponseMessage();
                return Answer.error(status, info, new IOException(info));
            }
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Writing into a ".part" file and renaming it at the end means the target name only
            // appears once the body is complete, which the exists check above relies on.
            File temp = new File(file.getPath() + ".part");
            copy(connection.getInputStream(), new FileOutputStream(temp));
            // A failed rename removes the partial file, and the thrown IOException is turned into
            // an error Answer by the catch below.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("cannot write " + file);
            }
            return answer;
        } catch (IOException | RuntimeException e) {
            return Answer.error(status, e.getMessage() != null ? e.getMessage() : e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** GET parameters go into the query; a JSON body or the form of the others makes it a POST. */
    private static HttpURLConnection open(String url, HttpParams params) throws IOException {
        // With a JSON body every parameter lands in the query and the form is empty.
        String query = params.encode(true);
        String form = params.encode(false);
        String json = params.getBodyJson();
        String target = applyApiBase(url);
        if (!query.isEmpty()) {
            target += (target.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        // 15 s to connect, 30 s for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        byte[] body = null;
        // A JSON body wins over the form; with neither, nothing is written and the connection
        // keeps its default GET method.
        if (json != null) {
            body = json.getBytes("UTF-8");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        } else if (!form.isEmpty()) {
            body = form.getBytes("UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        }
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length streaming sends the body without buffering it all first; the body is
            // written here, before request or download ask for the response code.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even on failure, so callers hand over the streams they pass in.
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
