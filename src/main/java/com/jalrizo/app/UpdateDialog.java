/*
 * Bottom-sheet dialog that shows a version check and guides the user through downloading and
 * installing a newer APK. It either renders a supplied Update.Info or fetches one on a background
 * thread. render then picks one of three layouts: failed, up to date, or newer available. The
 * primary button normally routes to onPrimary, which branches on info and on state: 0 starts
 * Update.download, 1 ignores taps while the ticker Runnable polls progress on the main Handler,
 * and 2 hands off to finishInstall. finishInstall opens the unknown-sources settings page when
 * needed and resumes through permTicker polling or onStart after the user returns; dismiss cancels
 * both pending Runnables.
 */
package com.jalrizo.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 版本更新弹窗（底部 sheet）。
 *
 * 两种构造：
 *  1. 已拿到版本信息：直接渲染；
 *  2. 还没有信息：先显示加载，拉到接口再渲染；没新版也提示“已是最新”。
 *
 * 三个状态：
 *  - 未开始下载：显示「立即更新」+「稍后再说」；
 *  - 下载中：进度提示，主按钮不再触发新下载；可关闭弹窗（后台继续下）；
 *  - 下载完成：调起系统安装页；
 *             未授权“安装未知应用”时先跳系统开关，用户授权回来后自动装。
 * 有新版时用户点了“稍后再说”，把 code 回调给调用方。
 */
public class UpdateDialog extends SheetDialog {

    /** 用户点“稍后再说”时回传远端版本号 code。 */
    public interface OnLater {
        /**
         * Receives info.code of the version the user put off.
         */
        void onLater(int lastSeenCode);
    }

    private final Activity act;
    private final OnLater later;
    /**
     * Main-looper Handler, so ticker, permTicker and the delayed dismiss run on the UI thread and
     * can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 状态机：0 未开始 / 1 下载中 / 2 下载完成待安装
    private int state = 0;
    /**
     * Stays -1 until Update.download succeeds; ticker and finishInstall treat any value <= 0 as no
     * download.
     */
    private long downloadId = -1L;
    /**
     * Null with the second constructor until fetch delivers a result; onPrimary does nothing while
     * it is null.
     */
    private Update.Info info;

    // 视图
    private TextView title;
    private TextView subtitle;
    private LinearLayout body;
    private TextView primary;
    private TextView secondary;

    /**
     * With info given, onCreate renders at once and no request is made.
     */
    public UpdateDialog(Activity act, Update.Info info, OnLater later) {
        super(act, android.R.style.Theme_Material_Light_NoActionBar);
        this.act = act;
        this.info = info;
        this.later = later;
    }

    /** 手动入口：先不知信息，显示加载，拉到接口再渲染。 */
    public UpdateDialog(Activity act, OnLater later) {
        // info stays null, which makes onCreate call fetch.
        super(act, android.R.style.Theme_Material_Light_NoActionBar);
        this.act = act;
        this.later = later;
    }

    @Override
    protected void onCreate(Bundle b) {
        // All views are built here, and render, onPrimary and the Runnables only change their
        // text, listeners and visibility, so none of them may run before onCreate.
        super.onCreate(b);
        final Context c = getContext();

        LinearLayout sheet = Ui.column(c);
        sheet.setBackground(Ui.roundTop(c, Ui.CARD, 20));
        sheet.setPadding(Ui.dp(c, 18), Ui.dp(c, 16), Ui.dp(c, 18), Ui.dp(c, 14));

        // 标题行 + 关闭
        LinearLayout head = Ui.row(c);
        title = Ui.text(c, "检查更新", 16.5f, Ui.INK, true);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView x = Ui.text(c, "✕", 17, Ui.FAINT, false);
        x.setPadding(Ui.dp(c, 10), 0, 0, Ui.dp(c, 6));
        x.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dismiss(); } });
        head.addView(x);
        sheet.addView(head);

        subtitle = Ui.text(c, "正在获取最新版本…", 11, Ui.FAINT, false);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = Ui.dp(c, 4);
        sheet.addView(subtitle, slp);

        // 详情区（拿到信息后填充）：提示文案或更新内容
        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scroll.setLayoutParams(blp);
        body = Ui.column(c);
        body.setPadding(0, Ui.dp(c, 4), 0, 0);
        scroll.addView(body);
        sheet.addView(scroll);

        // 主按钮
        primary = Ui.text(c, "立即更新", 14.5f, Color.WHITE, true);
        primary.setGravity(Gravity.CENTER);
        primary.setBackground(Ui.round(c, Ui.RED, 12));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 44));
        plp.topMargin = Ui.dp(c, 14);
        primary.setLayoutParams(plp);
        primary.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onPrimary(); } });
        // Both buttons stay hidden during loading and render decides what they show.
        primary.setVisibility(View.GONE);
        sheet.addView(primary);

        // 次按钮
        secondary = Ui.text(c, "稍后再说", 12.5f, Ui.FAINT, false);
        secondary.setGravity(Gravity.CENTER);
        secondary.setPadding(0, Ui.dp(c, 12), 0, Ui.dp(c, 2));
        secondary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dismiss(); }
        });
        secondary.setVisibility(View.GONE);
        sheet.addView(secondary);

        FrameLayout root = new FrameLayout(c);
        root.addView(sheet, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        registerSheet(sheet);
        Ui.sheetWindow(getWindow(), sheet,
                Ui.dp(c, 18), Ui.dp(c, 16), Ui.dp(c, 18), Ui.dp(c, 14));

        // The loading subtitle set above remains visible until fetch calls render.
        if (info == null) {
            fetch();
        } else {
            render(info);
        }
    }

    /** 后台拉版本信息（Api 是同步请求，这里用守护线程，不绑到 Activity 生命周期）。 */
    private void fetch() {
        final Context c = getContext();
        // Update.fetch blocks on the network, so it runs off the main thread and its result is
        // sent back with runOnUiThread.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                final Update.Info got = Update.fetch(c);
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A result that arrives after the dialog closed is dropped.
                        if (!isShowing()) return;
                        render(got);
                    }
                });
            }
        });
        // Daemon, so a pending request does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** 拿到信息后渲染三种形态：失败 / 最新 / 有新版。 */
    private void render(Update.Info info) {
        // Kept for onPrimary, the ticker and the "later" callback.
        this.info = info;
        final Context c = getContext();
        int currentCode = Update.currentCode(c);
        String cur = Update.currentVersion(c);

        // 重置版块
        body.removeAllViews();
        // Restores onPrimary routing, because the up-to-date branch and finishInstall replace this
        // listener and a later re-render must undo that.
        primary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPrimary(); }
        });

        // Failure is checked first, because a failed Info still has code 0 and would otherwise
        // look "up to date".
        if (info.error.length() > 0) {
            // 检查失败：允许用户点“重新检查”再试，不扰主流程
            title.setText("检查失败");
            subtitle.setText("当前版本 " + cur);
            TextView err = Ui.text(c, info.error + "\n\n请检查网络后重试；不影响本地票价测算。", 12, Ui.SUB, false);
            err.setLineSpacing(Ui.dp(c, 3), 1.0f);
            body.addView(err);
            primary.setVisibility(View.VISIBLE);
            primary.setText("重新检查");
            secondary.setVisibility(View.VISIBLE);
            secondary.setText("关闭");
            return;
        }

        // For example installed code 12 and remote code 12 land here; so does a remote code of 0
        // from a response without versionCode.
        if (!info.isNewer(currentCode)) {
            title.setText("已是最新版本");
            subtitle.setText("当前 " + cur + " · " + today());
            TextView done = Ui.text(c, "有新版本时会在这里提示，也可以随时回来点「检查更新」。", 12, Ui.SUB, false);
            done.setLineSpacing(Ui.dp(c, 3), 1.0f);
            body.addView(done);
            primary.setVisibility(View.VISIBLE);
            primary.setText("知道了");
            // In this layout the button just closes the sheet instead of going through onPrimary.
            primary.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dismiss(); }
            });
            secondary.setVisibility(View.GONE);
            return;
        }

        // 有新版：概览 + 更新内容
        title.setText("发现新版本 " + info.version);
        StringBuilder overview = new StringBuilder("当前 " + cur);
        // Size and date are appended only when present, so an empty part leaves no stray
        // separator.
        if (info.sizeText().length() > 0) overview.append(" · ").append(info.sizeText());
        if (info.date.length() > 0) overview.append(" · ").append(info.date);
        subtitle.setText(overview.toString());

        body.addView(Ui.text(c, "更新内容", 12.5f, Ui.INK, true));
        for (int i = 0; i < info.notes.size(); i++) {
            TextView n = Ui.text(c, "· " + info.notes.get(i), 12, Ui.SUB, false);
            n.setLineSpacing(Ui.dp(c, 3), 1.0f);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            np.topMargin = Ui.dp(c, 7);
            body.addView(n, np);
        }

        // Resetting to 0 makes a fresh newer result start from the download step.
        state = 0;
        primary.setVisibility(View.VISIBLE);
        primary.setText("立即更新");
        primary.setAlpha(1f);
        secondary.setVisibility(View.VISIBLE);
        secondary.setText("稍后再说");
        secondary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the field instead of the parameter so the callback reports whatever info
                // is current when tapped; with no listener, the tap only closes.
                if (later != null && UpdateDialog.this.info != null) later.onLater(UpdateDialog.this.info.code);
                dismiss();
            }
        });
    }

    private String today() {
        // Current local date, shown in the up-to-date subtitle.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /** 主按钮统一入口：按当前形态和下载状态分流。 */
    private void onPrimary() {
        // Null only while the first fetch is pending.
        if (info == null) return;
        Context c = getContext();

        // 失败态：点“重新检查”再拉一次
        if (info.error.length() > 0) {
            // Back to the loading layout; the new result replaces it through render.
            title.setText("检查更新");
            subtitle.setText("正在获取最新版本…");
            body.removeAllViews();
            primary.setVisibility(View.GONE);
            secondary.setVisibility(View.GONE);
            fetch();
            return;
        }

        // The installed code is re-read on each tap, so an Info that is no longer newer just
        // closes the dialog.
        if (!info.isNewer(Update.currentCode(c))) { dismiss(); return; }

        if (state == 1) return; // 已在下，防重复点
        if (state == 2) {       // 下载完成，去安装
            finishInstall();
            return;
        }
        if (info.url.length() == 0) {
            Toast.makeText(c, "更新地址缺失，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        // Update.download returns -1 both for a missing service and for any exception.
        downloadId = Update.download(c, info);
        if (downloadId <= 0) {
            Toast.makeText(c, "下载启动失败，请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // state moves to 1 before polling starts; ticker first runs after 500 ms, then every 600
        // ms.
        state = 1;
        primary.setAlpha(0.75f);
        primary.setText("下载中 0%");
        secondary.setText("后台下载");
        secondary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dismiss(); } // 关窗不取消下载，通知栏还能看进度
        });
        handler.postDelayed(ticker, 500);
    }

    /**
     * Polls the download while the dialog is visible; once hidden it stops rescheduling, but the
     * system download keeps going.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (downloadId <= 0 || !isShowing()) return;
            int[] p = Update.progress(getContext(), downloadId);
            // Success leads to install; any other status besides FAILED (pending, running, paused)
            // shows the percent and polls again.
            if (p[0] == DownloadManager.STATUS_SUCCESSFUL) {
                onDownloaded();
                return;
            }
            if (p[0] == DownloadManager.STATUS_FAILED) {
                // Back to 0 so the next primary tap enqueues a new download with a new id.
                state = 0;
                primary.setAlpha(1f);
                primary.setText("重新下载");
                subtitle.setText("下载失败，可换个网络再试");
                return;
            }
            primary.setText("下载中 " + p[1] + "%");
            subtitle.setText("正在下载 " + info.version + "… " + p[1] + "%");
            handler.postDelayed(this, 600);
        }
    };

    private void onDownloaded() {
        // state is set to 2 before the permission check so that both the onPrimary branch and
        // onStart can resume the install later.
        state = 2;
        primary.setAlpha(1f);
        // Without permission only the labels change; the button still calls onPrimary, which at
        // state 2 goes to finishInstall.
        if (!Update.canInstall(act)) {
            subtitle.setText("下载完成，需要先允许本应用安装应用");
            primary.setText("去开启安装权限");
            return;
        }
        finishInstall();
    }

    // 已交给系统安装程序，防止重复拉起
    private boolean installing = false;

    /** 调起系统安装页；未授权“安装未知应用”就先跳系统开关，授权回来后自动接上。 */
    private void finishInstall() {
        // Stops a second installer launch when onStart, permTicker and a tap all arrive.
        if (installing) return;
        if (!Update.canInstall(act)) {
            subtitle.setText("需要在系统设置里允许「地铁惠算」安装应用");
            primary.setText("去开启安装权限");
            // While waiting for permission the button reopens the settings page directly instead
            // of going through onPrimary.
            primary.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Update.openInstallSettings(act);
                }
            });
            Update.openInstallSettings(act);
            // Removing first keeps one pending poll even if this branch runs several times.
            handler.removeCallbacks(permTicker);
            handler.postDelayed(permTicker, 1000);
            return;
        }
        if (downloadId <= 0) {
            Toast.makeText(getContext(), "安装包未就绪，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before Update.install so onStart, which may run when the installer screen returns,
        // does not launch it again.
        installing = true;
        primary.setText("正在打开安装程序…");
        boolean ok = Update.install(act, downloadId);
        if (!ok) {
            // Cleared on failure so the button labeled "安装" can retry through onPrimary.
            installing = false;
            primary.setText("安装");
            subtitle.setText("安装程序未能启动，可在「文件管理 · 下载」里手动打开安装包");
            return;
        }
        // 交给系统装后就不用留着弹窗，稍后关掉
        handler.postDelayed(new Runnable() {
            // dismiss also removes any pending ticker or permTicker.
            @Override public void run() { dismiss(); }
        }, 900);
    }

    /** 从系统权限页回来后，如果已允许，无需再点一次“安装”，自动拉起安装页。 */
    @Override
    protected void onStart() {
        // Runs again when the user returns from the settings page; if permission is now granted
        // and nothing is installing, the install continues without another tap.
        super.onStart();
        if (state == 2 && !installing && Update.canInstall(act)) {
            finishInstall();
        }
    }

    private final Runnable permTicker = new Runnable() {
        @Override public void run() {
            // Stops once the dialog is hidden or state has left 2.
            if (!isShowing() || state != 2) return;
            if (Update.canInstall(act)) {
                // 已授权，把主按钮恢复并装上
                primary.setText("安装");
                primary.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { finishInstall(); }
                });
                // If onStart already started the install, the installing flag makes this call
                // return at once.
                finishInstall();
                return;
            }
            // Checks again every second until permission is granted or the dialog closes.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void dismiss() {
        // Both Runnables reschedule themselves, so they are removed before the views go away.
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(permTicker);
        super.dismiss();
    }
}
