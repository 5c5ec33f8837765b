/*
 * Builds the about screen in code: a top bar, then a scrolling column with the app icon, the name
 * and the version and build, a grouped list of rows for update checking, the changelog and legal
 * terms, a fare note and a footer. onCreate assembles the views and ends by calling check(false).
 * check runs Update.fetch on a background thread and posts the result back to the UI thread, where
 * it rewrites the update row's status text and may show an UpdateDialog. The checking and
 * autoChecked flags, both touched only on the UI thread, allow one fetch in flight at a time and
 * one automatic check per activity instance.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 关于：版本 + 检查更新 + 法律。 */
public class AboutActivity extends BaseActivity {

    /**
     * Assigned in onCreate before check(false) runs; the result callback writes to it without a
     * null check, so it must be set before any check starts.
     */
    TextView updateValue;
    /**
     * True from just before the worker thread starts until its result reaches the UI thread; it is
     * cleared even when the activity is finishing.
     */
    boolean checking = false;
    private boolean autoChecked = false;   // 自动检查是否已做过（一次就够）

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 状态栏与顶栏同用卡片色
        getWindow().setStatusBarColor(Ui.CARD);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.topBar(this, "关于", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }));
        root.addView(Ui.hline(this));

        ScrollView sv = new ScrollView(this);
        // Stretches the content column to at least the viewport height when it is shorter than the
        // screen.
        sv.setFillViewport(true);
        // Height 0 with weight 1 gives the scroll view all the height left below the top bar and
        // divider.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout col = Ui.column(this);
        col.setPadding(0, 0, 0, Ui.dp(this, 24));
        Ui.applyNavInset(col, 0, 0, 0, Ui.dp(this, 12));
        sv.addView(col);

        // 抬头：徽标 + 名称 + 版本
        LinearLayout head = Ui.column(this);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.topMargin = Ui.dp(this, 28);
        col.addView(head, hp);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);        // 直接复用应用图标
        logo.setBackground(Ui.round(this, Ui.CARD, 18));    // 浅底圆角托底
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setClipToOutline(true);                        // 按圆角背景裁剪
        head.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)));

        TextView nm = Ui.text(this, "地铁惠算", 19, Ui.INK, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 12);
        head.addView(nm, lp);

        TextView ver = Ui.text(this, "版本 " + Update.currentVersion(this)
                + "（build " + Update.currentCode(this) + "）", 12, Ui.FAINT, false);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        vp.topMargin = Ui.dp(this, 5);
        head.addView(ver, vp);

        // 通用分组：更新检查 / 更新日志 / 法律
        LinearLayout g1 = Ui.group(this);
        LinearLayout.LayoutParams g1p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        g1p.topMargin = Ui.dp(this, 24);
        g1p.leftMargin = Ui.dp(this, 16);
        g1p.rightMargin = Ui.dp(this, 16);
        g1.setLayoutParams(g1p);
        col.addView(g1);

        LinearLayout updRow = Ui.item(this, "检查更新", null, "检查中…", true);
        g1.addView(updRow);
        // If Ui.item changes its child order, this cast throws ClassCastException or targets the
        // wrong view.
        updateValue = (TextView) updRow.getChildAt(1);          // item() 的第二个子 view 作为状态文字
        updRow.setOnClickListener(new View.OnClickListener() {  // 点按手动检查
            @Override public void onClick(View v) { check(true); }
        });
        Ui.clickable(updRow, Color.argb(20, 0, 0, 0));

        g1.addView(Ui.hairline(this));
        // 更新日志：打开版本历史
        LinearLayout logRow = Ui.item(this, "更新日志", null, "v" + Update.currentVersion(this), true);
        g1.addView(logRow);
        logRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(AboutActivity.this, ChangelogActivity.class)); }
        });
        Ui.clickable(logRow, Color.argb(20, 0, 0, 0));

        g1.addView(Ui.hairline(this));
        LinearLayout lawRow = Ui.item(this, "法律条款", null, "协议 / 隐私 / 免责", true);
        g1.addView(lawRow);
        lawRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { LegalSheet.open(AboutActivity.this); }
        });
        Ui.clickable(lawRow, Color.argb(20, 0, 0, 0));

        // 备注
        LinearLayout g2 = Ui.group(this);
        LinearLayout.LayoutParams g2p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        g2p.topMargin = Ui.dp(this, 16);
        g2p.leftMargin = Ui.dp(this, 16);
        g2p.rightMargin = Ui.dp(this, 16);
        g2.setLayoutParams(g2p);
        g2.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 16));
        col.addView(g2);
        TextView note = Ui.text(this, "按上海地铁 2026 新票价机制测算：计次票 "
                + "35 次 190 元 / 45 次 210 元 / 60 次 270 元 / 90 次 390 元"
                + "，激活后 30 个自然日内有效；自然月累计满 90 元后 9 折，两者不叠加。\n"
                + "票价与换乘路径优先取官方接口，不通时用内置线网里程测算；票价以官方为准。", 12, Ui.SUB, false);
        note.setLineSpacing(Ui.dp(this, 4), 1.0f);
        g2.addView(note);

        TextView copy = Ui.text(this, "© 2026 地铁惠算 · 个人项目，与上海地铁官方无关", 10.5f, Ui.FAINT, false);
        copy.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.topMargin = Ui.dp(this, 22);
        col.addView(copy, cp);

        setContentView(root);
        Ui.edgeToEdge(getWindow());
        check(false);   // 进页面自动检查一次
    }

    // manual=false 是进页面时的自动检查，只做一次；manual=true 是用户点按触发
    private void check(boolean manual) {
        if (checking) return;                       // 别同时并发两个
        if (!manual && autoChecked) return;         // 已检查过就不再自动检查
        // Also set on manual calls, so any call that passes the guards counts as the one automatic
        // check.
        autoChecked = true;
        checking = true;
        // An automatic call keeps the initial "检查中…" text from Ui.item; a manual tap must reset it
        // because an earlier result may still be shown.
        if (manual && updateValue != null) updateValue.setText("检查中…");
        // Update.fetch runs off the UI thread, and the result is handed back through runOnUiThread
        // because views may only be changed on the UI thread.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                final Update.Info info = Update.fetch(AboutActivity.this);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Cleared before the isFinishing test, so the flag is never left set and
                        // later taps are not blocked forever.
                        checking = false;
                        // A closing or destroyed (e.g. rotated) activity gets no text update or
                        // dialog.
                        if (isFinishing() || isDestroyed()) return;
                        int curCode = Update.currentCode(AboutActivity.this);
                        // Any non-empty error counts as failure: a manual check invites a retry,
                        // an automatic one just offers a check. This assumes info.error is never
                        // null.
                        if (info.error.length() > 0) {
                            updateValue.setText(manual ? "检查失败，点此重试" : "点此检查");
                            return;
                        }
                        if (!info.isNewer(curCode)) {
                            updateValue.setText("已是最新");
                            if (manual) new UpdateDialog(AboutActivity.this, info, new UpdateDialog.OnLater() {
                                @Override public void onLater(int code) { }
                            }).show();       // 手动查到"已最新"才给个提示；自动检查到最新就静默不打扰
                            return;
                        }
                        // 有新版：自动/手动都弹公告
                        updateValue.setText("发现 v" + info.version);
                        new UpdateDialog(AboutActivity.this, info, new UpdateDialog.OnLater() {
                            @Override public void onLater(int code) { }
                        }).show();
                    }
                });
            }
        });
        // A daemon thread does not keep the VM from exiting while a fetch is still waiting.
        t.setDaemon(true);
        t.start();
    }
}
