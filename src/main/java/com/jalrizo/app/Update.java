/*
 * Checks a backend endpoint for the latest app release, then downloads and installs the APK
 * through the system DownloadManager. fetch turns the JSON response into an Info, with Item
 * entries for the history timeline, and resolves a relative download path against Api.base();
 * Info.isNewer compares the result with currentCode. download enqueues the file and returns an id,
 * which progress polls and install later resolves to a content Uri for the package installer. On
 * Android 8.0+, canInstall and openInstallSettings handle the unknown-sources permission that
 * install needs. Most methods catch exceptions and return a neutral value (0, "", -1 or false)
 * instead of throwing.
 */
package com.jalrizo.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** App 版本更新：
 * 从后端（/api/app/version）拿当前最新版本信息，对比本机 versionCode 后决定要不要更新。
 *  - 字段：versionCode（整数，靠它比较谁是最新版）、version（展示用版本号）、releasedAt、
 *    url/path（下载地址）、size（字节）、force（是否强制更新）、notes（更新内容）、history（历史版本）。
 *  - 接口失败时 error 非空，不影响正常使用。
 *
 * 下载走系统 DownloadManager（带通知 + 进度查询），完成后用下载器给出的 Uri
 * 拉起安装页。第一次安装要在系统里“允许本应用安装未知来源应用”，由 UpdateDialog 引导。
 * 下载过程中的异常都吞掉，返回 -1，不导致异常退出。
 */
public final class Update {
    /** 版本接口路径，对应后端 GET /api/app/version。 */
    public static final String PATH = "/api/app/version";

    /**
     * Only static members; the private constructor prevents instances.
     */
    private Update() {}

    /** 当前安装包的 versionCode（用来和服务器的 versionCode 比大小）。 */
    public static int currentCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // Compared by Info.isNewer with a strict greater-than.
            return pi.versionCode;
        } catch (Exception e) {
            // Falling back to 0 means any positive remote versionCode counts as newer.
            return 0;
        }
    }

    /** 当前版本名，展示用。 */
    public static String currentVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // versionName can be null; returning "" keeps concatenated subtitles from showing
            // "null".
            return pi.versionName != null ? pi.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** 拉取版本信息。同步请求，要在后台线程里调用；
     *  永远返回一个对象，网络问题靠 error 表达，调用方不必判 null。 */
    public static Info fetch(Context c) {
        // Info starts with empty strings and empty lists, so even the failure return has non-null
        // fields for the dialog to read.
        Info r = new Info();
        Api.Res res = Api.get(c, PATH);
        if (!res.ok || res.data == null) {
            // The server's own message is preferred and the fixed text is used only when it is
            // missing or empty; either way error ends up non-empty, which is how callers detect
            // failure.
            r.error = (res.error != null && res.error.length() > 0) ? res.error : "检查更新失败，请稍后再试";
            return r;
        }
        JSONObject d = res.data;
        // Missing keys fall back to 0, "" or false; a missing versionCode gives 0, so it never
        // beats an installed code of 0 or more.
        r.code = d.optInt("versionCode", 0);
        r.version = d.optString("version", "");
        r.date = d.optString("releasedAt", "");
        r.size = d.optLong("size", 0);
        r.force = d.optBoolean("force", false);
        readNotes(d.optJSONArray("notes"), r.notes);

        String u = d.optString("url", "");
        // "url" wins; "path" is read only when "url" is absent or empty.
        if (u.length() == 0) u = d.optString("path", "");
        // 相对路径补上当前 API 域名
        if (u.length() > 0 && !u.startsWith("http")) {
            // If Api.base() returns B, both "files/a.apk" and "/files/a.apk" become B +
            // "/files/a.apk", with no doubled slash; values starting with "http" (which includes
            // "https") are kept as is.
            u = Api.base() + (u.startsWith("/") ? u : "/" + u);
        }
        r.url = u;

        // 解析更新时间线。缺省/非法条目都跳过。
        JSONArray h = d.optJSONArray("history");
        if (h != null) {
            for (int i = 0; i < h.length(); i++) {
                JSONObject o = h.optJSONObject(i);
                // optJSONObject yields null for non-object entries, so those are dropped instead
                // of producing empty Items.
                if (o == null) continue;
                Item it = new Item();
                it.version = o.optString("version", "");
                it.date = o.optString("date", "");
                it.code = o.optInt("versionCode", 0);
                readNotes(o.optJSONArray("notes"), it.notes);
                r.history.add(it);
            }
        }
        return r;
    }

    /**
     * Appends to out instead of replacing it, and leaves it untouched when arr is null; empty
     * strings are skipped so no blank bullet is shown.
     */
    private static void readNotes(JSONArray arr, List<String> out) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            String t = arr.optString(i, "");
            if (t != null && t.length() > 0) out.add(t);
        }
    }

    /* ===================== 系统 DownloadManager 下载 ===================== */

    /** 用系统下载器开始下载新版 APK（带通知，进度在通知栏也能看见）。
     *  成功返回下载任务 id（>0），失败/没有下载链接返回 -1。 */
    public static long download(Context c, Info info) {
        // Without a URL, no request is built and the caller gets the same -1 as for a failure.
        if (info == null || info.url.length() == 0) return -1;
        try {
            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return -1;
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(info.url));
            req.setTitle("地铁惠算 " + info.version);
            req.setDescription("正在下载新版本，完成后会提示安装");
            // The APK MIME type is also what install later passes with the Uri to the package
            // installer.
            req.setMimeType("application/vnd.android.package-archive");
            // 通知一直可见，下载中可见进度；完成后通知仍保留
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // 存到公共下载目录
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "metro-ticket-" + (info.version.length() > 0 ? info.version : "new") + ".apk");
            // The returned id is what progress and install take; UpdateDialog treats any value <=
            // 0 as failure.
            return dm.enqueue(req);
        } catch (Exception e) {
            // Failures here include the Request constructor rejecting a non-HTTP(S) URI; they are
            // logged and reported as -1.
            Log.e("MetroUpdate", "下载失败: " + e, e);
            return -1;
        }
    }

    /** 查下载进度：返回 [status, percent]。查不到任务时 status=STATUS_PENDING。
     *  percent 取不到总大小时为 0。 */
    public static int[] progress(Context c, long downloadId) {
        // This default is also returned for an unknown id, a missing service or any exception, so
        // a polling caller simply keeps waiting.
        int[] out = new int[]{DownloadManager.STATUS_PENDING, 0};
        try {
            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return out;
            Cursor cur = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cur != null) {
                if (cur.moveToFirst()) {
                    out[0] = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    long got = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Total size is -1 or 0 while unknown, which leaves percent at 0; the product
                    // is taken in long before dividing, e.g. got 3,000,000 of 12,000,000 gives 25,
                    // and min caps the result at 100.
                    if (total > 0) out[1] = (int) Math.min(100, got * 100 / total);
                }
                cur.close();
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** 下载完成后拉起安装页。返回 true 表示已经交给系统安装（点了“安装”后才能真装上）。 */
    public static boolean install(Activity a, long downloadId) {
        try {
            DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return false;
            // DownloadManager returns null here unless this id finished successfully, which shows
            // up as false.
            Uri apk = dm.getUriForDownloadedFile(downloadId);
            if (apk == null) return false;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(apk, "application/vnd.android.package-archive");
            // 授权给安装程序读取下载好的安装包
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Returning true only means the installer screen was launched; the user still has to
            // confirm.
            a.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 装新版前要不要用户开“允许安装未知应用”。8.0 以下恒 true；8.0+ 问系统。 */
    public static boolean canInstall(Activity a) {
        // Below 8.0 there is no per-app permission to ask about, so installation is assumed
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            return a.getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            // On error, the flow goes on to try the install instead of blocking.
            return true;
        }
    }

    /** 跳到“安装未知应用”系统页，让用户给本应用开白名单（8.0+）。 */
    public static void openInstallSettings(Activity a) {
        // The "package:" URI makes each settings page open this app's entry.
        Uri pkg = Uri.parse("package:" + a.getPackageName());
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkg);
        try {
            // The resolveActivity check skips startActivity on devices without this page, avoiding
            // ActivityNotFoundException, and falls through to the details page.
            if (i.resolveActivity(a.getPackageManager()) != null) {
                a.startActivity(i);
                return;
            }
        } catch (Exception ignored) {}
        // 没这页就退到应用详情页，再不行就打开系统设置
        try {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
        } catch (Exception e) {
            try {
                a.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception ignored) {}
        }
    }

    /** 更新信息（一次接口拿到的全部字段）。 */
    public static class Info {
        /**
         * Only this field decides whether an update exists.
         */
        public int code;            // 远端 versionCode
        public String version = "";  // 展示版本
        public String date = "";     // 发布日期
        public String url = "";      // 下载地址
        /**
         * Size in bytes; 0 when the server sends none, which makes sizeText return "".
         */
        public long size;           // 字节
        public boolean force;       // 是否强制更新
        /**
         * "" on success; any non-empty text marks the whole object as a failed check.
         */
        public String error = "";    // 拉取失败的提示语（error 非空表失败）
        public final List<String> notes = new ArrayList<>();
        public final List<Item> history = new ArrayList<>();

        /** 该信息是否比当前安装版本新。 */
        public boolean isNewer(int currentCode) {
            // Equal codes are not newer, e.g. 12 vs 12 shows "up to date".
            return code > currentCode;
        }

        /** 体积文案，如 "35.8 MB"。 */
        public String sizeText() {
            if (size <= 0) return "";
            // Below 1 MiB, whole KB rounded down but at least 1: 500 bytes gives "1 KB", 512,000
            // gives "500 KB".
            if (size < 1024 * 1024) return Math.max(1, size / 1024) + " KB";
            // For example 37,538,611 bytes / 1,048,576 gives "35.8 MB".
            return String.format(Locale.CHINA, "%.1f MB", size / (1024.0 * 1024.0));
        }
    }

    /** 历史版本里的一条：版本号、发布日期、本版更新内容。 */
    public static class Item {
        public String version = "";
        public String date = "";
        /**
         * Read from the entry's "versionCode"; 0 when missing.
         */
        public int code;
        public final List<String> notes = new ArrayList<>();
    }
}
