/*
 * Builds the scrollable profile tab: a heading, an account card whose text depends on login state,
 * and a group with settings and about rows. Login state is read once while building, so the card
 * changes only when the view is built again. A login started from the card also pushes stored ride
 * times to the account.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** "我的"Tab：账号卡 + 通用组。 */
public final class ProfileView {
    /**
     * Invoked after a successful login from the dialog opened here, and by ProfileLogoutListener
     * after logout; may be null.
     */
    public interface Cb { void onAuthChanged(); }
    private ProfileView() {}

    public static View build(final Activity act, final Cb cb) {
        ScrollView sv = new ScrollView(act);
        sv.setFillViewport(true);
        sv.setBackgroundColor(Ui.BG);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout c = Ui.column(act);
        int ph = Ui.dp(act, 16), pt = Ui.dp(act, 12);
        c.setPadding(ph, pt, ph, Ui.dp(act, 28));
        Ui.applyTopNavInset(c, ph, pt, ph, Ui.dp(act, 28));

        c.addView(Ui.text(act, "我的", 24, Ui.INK, true),
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Snapshot used only for the labels below; the click handler re-queries Api.loggedIn(), so
        // a tap after a login or logout elsewhere still takes the right branch.
        final boolean logged = Api.loggedIn();
        LinearLayout acc = Ui.row(act);
        acc.setGravity(Gravity.CENTER_VERTICAL);
        acc.setBackground(Ui.round(act, Ui.CARD, 16));
        acc.setPadding(Ui.dp(act, 16), Ui.dp(act, 16), Ui.dp(act, 16), Ui.dp(act, 16));
        LinearLayout.LayoutParams apm = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        apm.topMargin = Ui.dp(act, 16);
        acc.setLayoutParams(apm);
        // 头像
        AvatarView av = new AvatarView(act);
        int avatarSize = Ui.dp(act, 52);
        av.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
        av.apply(act);
        acc.addView(av);
        LinearLayout who = Ui.column(act);
        String em = logged ? Store.get(act, "email", "") : "";
        String nick = logged ? Store.get(act, "nickname", "") : "";
        String show = logged ? (nick.length() > 0 ? nick : (em.length() > 0 ? em : "已登录")) : "未登录";
        TextView nameTv = Ui.text(act, show, 16, Ui.INK, true);
        nameTv.setSingleLine(true);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        who.addView(nameTv);
        // Logged out shows a login prompt; logged in shows the email, or a profile prompt when no
        // email is stored.
        String hint = !logged ? "点这里登录 / 注册，订阅与提醒跟账号走"
            : (em.length() > 0 ? em : "点头像卡进入个人资料");
        TextView tip = Ui.text(act, hint, 11, Ui.SUB, false);
        tip.setSingleLine(true);
        tip.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tplp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tplp.topMargin = Ui.dp(act, 3);
        who.addView(tip, tplp);
        // Zero width with weight 1 gives the name column all space left after the avatar and
        // trailing label, so long names ellipsize instead of pushing the label off the card.
        acc.addView(who, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        acc.addView(Ui.text(act, logged ? "个人资料 ›" : "去登录 ›", 11.5f, logged ? Ui.SUB : Ui.FAINT, true));
        c.addView(acc, apm);
        acc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Anim.pop(v);
                if (Api.loggedIn()) {
                    act.startActivity(new Intent(act, ProfileActivity.class));
                } else {
                    openLogin(act, act, cb);
                }
            }
        });

        TextView s1 = Ui.section(act, "通用");
        LinearLayout g = Ui.group(act);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sl.topMargin = Ui.dp(act, 16);
        g.setLayoutParams(sl);
        c.addView(s1, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        c.addView(g);
        g.addView(menuItem(act, "设置", "账户 / 乘坐时间 / 提醒 / 深色模式", null, new View.OnClickListener() {
            public void onClick(View v) { act.startActivity(new Intent(act, SettingsActivity.class)); }
        }));
        g.addView(Ui.hairline(act));
        // The row value is the installed version name prefixed with v, or v— when the package
        // lookup fails.
        g.addView(menuItem(act, "关于地铁惠算", "版本信息 · 检查更新 · 更新日志", "v" + versionName(act), new View.OnClickListener() {
            public void onClick(View v) { act.startActivity(new Intent(act, AboutActivity.class)); }
        }));

        // 分组依次弹入
        Anim.stagger(c, 22);

        sv.addView(c, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return sv;
    }

    /**
     * Prefills the dialog with the last stored email; on success it toasts the email, starts
     * the ride-time sync, then notifies cb if one was given.
     */
    private static void openLogin(final Activity act, final Context c, final Cb cb) {
        new AuthDialog(act, Store.get(c, "email", ""), new AuthDialog.OnDone() {
            @Override public void onAuth(String email) {
                toast(c, "已登录 " + email);
                syncRideTimes(c);
                if (cb != null) cb.onAuthChanged();
            }
        }).show();
    }

    /** 登录成功后把本机的乘坐时间同步到账号（后台线程，失败忽略）。 */
    private static void syncRideTimes(final Context c) {
        try {
            // A missing value defaults to an empty JSON array, so nothing is posted; malformed
            // stored text throws and is swallowed by the outer catch.
            org.json.JSONArray ja = new org.json.JSONArray(Store.get(c, "rideTimes", "[]"));
            if (ja.length() == 0) return;
            final org.json.JSONObject body = new org.json.JSONObject(); body.put("times", ja);
            new Thread(new Runnable() { public void run() {
                try { Api.post(c, "/api/me/ride-times", body); } catch (Throwable ignored) {}
            }}).start();
        } catch (Exception ignored) {}
    }

    /**
     * Wraps the listener in PopClickListener so every menu row plays the pop animation before its
     * action runs.
     */
    private static View menuItem(Context c, String title, String sub, String val, View.OnClickListener l) {
        LinearLayout row = Ui.item(c, title, sub, val, true);
        row.setOnClickListener(new PopClickListener(l));
        return row;
    }

    private static String versionName(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return "—"; }
    }

    private static void toast(Context c, String m) { Toast.makeText(c, m, Toast.LENGTH_SHORT).show(); }
}
