/*
 * Runs the stub server as a python3 child process shared by every test in the JVM and copies each
 * line it prints into log. start must come first, since base stays null until then and call builds
 * every URL from it. register chains four calls, and await pumps the main looper for replies made
 * on other threads.
 */
package com.jalrizo.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Starts stubs/server.py once per test JVM, points Api at it and keeps its log lines. */
final class TestBackend {
    /**
     * Written by the reader thread and scanned by mailedCode on the test thread, so a
     * copy-on-write list lets both run at once.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();
    private static String base;

    static synchronized String start() throws Exception {
        if (base == null) {
            // stderr is merged into stdout so one reader drains both and error lines also reach
            // log.
            Process p = new ProcessBuilder("python3", "stubs/server.py", "--port", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            // The first printed line must be "listening on " followed by the base URL.
            base = out.readLine().replace("listening on ", "");
            Thread t = new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) log.add(l); } catch (Exception ignored) {} });
            t.setDaemon(true);
            t.start();
        }
        System.setProperty("metro.api", base);
        return base;
    }

    /** Registers a user the way the sign-up sheet does (captcha, mailed code) and returns the token. */
    static String register(String email, String password) throws Exception {
        JSONObject c = call("/api/auth/captcha", new JSONObject(), null);
        // Sends the captcha's own target as x; the verify reply carries the ticket that send-code
        // needs.
        JSONObject t = call("/api/auth/captcha/verify", new JSONObject().put("captchaId", c.getString("captchaId")).put("x", c.getDouble("target")), null);
        call("/api/auth/send-code", new JSONObject().put("email", email).put("ticket", t.getString("ticket")), null);
        JSONObject u = call("/api/auth/register", new JSONObject().put("email", email).put("password", password)
                .put("password2", password).put("code", mailedCode(email)), null);
        return u.getString("token");
    }

    static String mailedCode(String email) throws InterruptedException {
        String code = null;
        // Polls up to 100 times, 20 ms apart (about 2 s), and returns null if no code line
        // appears.
        for (int i = 0; i < 100 && code == null; i++, Thread.sleep(20)) {
            // Takes the text after the last space of a line starting with CODE, the email and a
            // space; a later match overwrites an earlier one.
            for (String l : log) if (l.startsWith("CODE " + email + " ")) code = l.substring(l.lastIndexOf(' ') + 1);
        }
        return code;
    }

    static JSONObject call(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // With output enabled HttpURLConnection sends a POST, so every call carries a JSON body,
        // even an empty one.
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        // A status of 400 or above makes getInputStream throw, failing the test.
        String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(text).getJSONObject("data");
    }

    /** Runs the main looper until the condition holds (requests answer on worker threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms (about 10 s); a timeout returns without failing, so callers
        // assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
