package com.torlalix.aitixing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/**
 * Test helpers: the server stand-in on the port the app's server_url setting names, a fresh user
 * per test, and waiting for the app's background HTTP callbacks while the main looper runs.
 */
public final class TestSupport {
    private static StubServer server;
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));
    private static final OkHttpClient HTTP = new OkHttpClient();

    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(StubServer.DEFAULT_PORT);
        }
        return server;
    }

    /** A mobile number no other test has used in this run. */
    public static String newMobile() {
        return String.format("139%08d", SEQ.incrementAndGet());
    }

    /** Logs in on the server as a new user, as LoginActivity does, and caches the token. */
    public static String login(String mobile) {
        call(null, "/captcha", "mobile", mobile);
        JSONObject data = call(null, "/login", "countryCode", "86", "mobile", mobile,
                "captcha", server().lastCode(mobile));
        String token = data.getString("token");
        App.getCache().put("api_token", token);
        return token;
    }

    /** Posts a form to the server with the cached token and gives the answer's data. */
    public static JSONObject api(String path, String... params) {
        return call(App.getCache().getAsString("api_token"), path, params);
    }

    private static JSONObject call(String token, String path, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        Request.Builder request = new Request.Builder()
                .url("http://127.0.0.1:" + server().port() + path).post(form.build());
        if (token != null) {
            request.header("token", token);
        }
        try (okhttp3.Response response = HTTP.newCall(request.build()).execute()) {
            JSONObject body = JSON.parseObject(response.body().string());
            if (body.getIntValue("code") != 0) {
                throw new AssertionError(path + ": " + body);
            }
            return body.getJSONObject("data");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock moving on) until the condition holds, or fails. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    private TestSupport() {
    }
}
