/*
 * Holds a process-wide base URL and bearer token in static fields and sends JSON requests over
 * HttpURLConnection. init resets the base to DEFAULT_BASE, deletes any stored apiBase and loads
 * the token from Store. setToken updates both memory and Store. call sends the request, parses the
 * reply into a Res and never throws: any failure becomes ok=false with an error text, and a 401
 * clears the saved token so loggedIn turns false.
 */
package com.jalrizo.app;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 后端客户端 · 薄封装。
 *  REST JSON + Authorization: Bearer token；
 *  统一响应 {ok:bool, data:{...}, error:str}。
 *  请求同步执行，需在工作线程调用。
 */
public final class Api {

    public static final String DEFAULT_BASE = "https://metro.example";

    private static String base = DEFAULT_BASE;
    /**
     * Empty means logged out; until init runs, requests go out without an Authorization header.
     */
    private static String token = "";

    /** App 启动调一次：用默认地址（系统属性 metro.api 可改，供本机 stubs/ 后端）并清掉旧的 apiBase 设置，从本地存储恢复 token。 */
    public static void init(Context c) {
        base = System.getProperty("metro.api", DEFAULT_BASE);
        Store.remove(c, "apiBase");
        token = Store.get(c, "token", "");
    }

    public static String base() { return base; }

    public static boolean loggedIn() { return token != null && token.length() > 0; }

    public static String token() { return token == null ? "" : token; }

    public static void setToken(Context c, String t) {
        // Null is stored as an empty string, so token() and loggedIn() never see null after this.
        token = t == null ? "" : t;
        Store.set(c, "token", token);
    }

    /** 三个保存的循环设置，默认分别为 0 / 1 / 2。 */
    public static int cycleA(Context c) { return intPref(c, "cycle0", 0); }
    public static int cycleB(Context c) { return intPref(c, "cycle1", 1); }
    public static int cycleC(Context c) { return intPref(c, "cycle2", 2); }

    private static int intPref(Context c, String k, int d) {
        // A missing key yields the default as a string; a non-numeric stored value falls back to
        // the default through the catch.
        try { return Integer.parseInt(Store.get(c, k, String.valueOf(d))); }
        catch (Exception e) { return d; }
    }

    /** 同步调：必须在工作线程调。 */
    public static Res post(Context c, String path, JSONObject body) {
        return call(c, "POST", path, body);
    }

    /** 同步调：GET，必须在工作线程调。 */
    public static Res get(Context c, String path) {
        return call(c, "GET", path, null);
    }

    public static Res call(Context c, String method, String path, JSONObject body) {
        return call(c, method, path, body, token);
    }

    /** 同上，但带给定的 token（退出登录时本地 token 已先清掉，仍要用旧 token 通知服务端）。 */
    public static Res call(Context c, String method, String path, JSONObject body, String auth) {
        Res r = new Res();
        HttpURLConnection conn = null;
        try {
            // The path is appended as is, so it needs its own leading slash: "/x" gives base +
            // "/x".
            URL url = new URL(base + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // Waits up to 15s to connect and 45s for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(45000);
            conn.setRequestProperty("Accept", "application/json");
            if (auth != null && auth.length() > 0) {
                conn.setRequestProperty("Authorization", "Bearer " + auth);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            r.status = conn.getResponseCode();
            // For status 400 or above the error stream may be null; readAll then returns "{}",
            // giving ok=false with an empty error.
            InputStream is = (r.status >= 400) ? conn.getErrorStream() : conn.getInputStream();
            String text = readAll(is);
            // A body that is not a JSON object throws here and ends in the catch, reported with
            // the network-error prefix.
            JSONObject j = new JSONObject(text);
            r.raw = j;
            r.ok = j.optBoolean("ok", false);
            r.error = j.optString("error", "");
            r.data = j.optJSONObject("data");
            // Runs only after a successful parse, so a 401 with a non-JSON body, or a null
            // context, leaves the token in place.
            if (r.status == 401 && c != null) setToken(c, "");   // token 失效→清掉
        } catch (Exception e) {
            r.ok = false;
            r.error = "网络异常：" + e.getMessage();
            Log.e("MetroApi", method + " " + base + path + " 失败: " + e, e);
        } finally {
            // Runs after success and after failure alike, releasing the connection.
            if (conn != null) conn.disconnect();
        }
        return r;
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "{}";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    /** 一次调用结果。 */
    public static class Res {
        public boolean ok;
        public int status;
        public String error = "";
        /**
         * Null when the reply has no "data" key or it is not an object.
         */
        public JSONObject data;    // data 块
        public JSONObject raw;     // 完整 JSON
    }
}
