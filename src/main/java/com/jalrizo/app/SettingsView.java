/*
 * Builds the settings page for SettingsActivity: account, ride times (Store "rideTimes", synced
 * to /api/me/ride-times when signed in), the ride-count cycle (CycleDialog), the daily reminder
 * (Store "notifyEnable" / "notifyTime", NotifyScheduler), the per-ride notification (Store
 * "slotNotify", SlotNotify) and dark mode (Store "dark"). Turning a reminder on without the
 * notification permission asks for it first (request codes 7001 / 7002, finished in
 * SettingsActivity.onRequestPermissionsResult).
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 设置页内容。 */
public final class SettingsView {
    /**
     * Private constructor: the class is used only through its static members.
     */
    private SettingsView() {}

    /**
     * Host hooks; the page calls them after the cycle or theme changes, after login, and from the
     * top bar's back arrow.
     */
    public interface Cb {
        void onCycleChanged();
        void onThemeChanged();
        void onRefresh();
        void onBack();
    }

    /**
     * All labels and switch states are read from Store and Api once, while building; the returned
     * tree does not update itself when they change later.
     */
    public static View build(final Activity act, final Cb cb) {
        LinearLayout root = Ui.column(act);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.topBar(act, "设置", v -> cb.onBack()));
        ScrollView sv = new ScrollView(act);
        // Height 0 with weight 1 lets the scroll view take all height below the top bar.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout body = Ui.column(act);
        int p = Ui.dp(act, 16);
        body.setPadding(p, 0, p, p);
        sv.addView(body);

        body.addView(Ui.section(act, "账户"));
        LinearLayout acc = Ui.group(act);
        // Only picks the row's labels; the click handler asks Api.loggedIn again, so a login or
        // logout after the build still routes the tap correctly.
        boolean in = Api.loggedIn();
        LinearLayout accRow = Ui.item(act, in ? Store.get(act, "email", "已登录") : "未登录",
                in ? "账号安全" : "登录 / 注册", null, true);
        accRow.setOnClickListener(new PopClickListener(v -> {
            if (Api.loggedIn()) act.startActivity(new Intent(act, SecurityActivity.class));
            else new AuthDialog(act, Store.get(act, "email", ""), email -> cb.onRefresh()).show();
        }));
        acc.addView(accRow);
        body.addView(acc);

        body.addView(Ui.section(act, "乘坐时间"));
        LinearLayout times = Forms.card(act);
        final EditText rideIn = Forms.edit(act, "如 07:30,18:00", 0);
        // Stored JSON array ["07:30","18:00"] is shown as "07:30,18:00"; unparsable JSON shows an
        // empty field.
        rideIn.setText(joined(Store.get(act, "rideTimes", "[]")));
        times.addView(Forms.labeled(act, "每天乘车的时间（逗号分隔）", rideIn));
        TextView rideSave = Forms.ghost(act, "保存乘坐时间");
        rideSave.setOnClickListener(v -> saveRideTimes(act, rideIn.getText().toString()));
        times.addView(rideSave);
        LinearLayout cycleRow = Ui.item(act, "点击循环", "日历格子点一下依次切换的次数", Store.get(act, "cycle", "0,1,2"), true);
        // After the cycle dialog reports a change, onCycleChanged runs before onRefresh.
        cycleRow.setOnClickListener(new PopClickListener(v -> new CycleDialog(act, c -> { cb.onCycleChanged(); cb.onRefresh(); }).show()));
        times.addView(cycleRow);
        body.addView(times);

        body.addView(Ui.section(act, "提醒"));
        LinearLayout rem = Forms.card(act);
        // 7001 and 7002 are permission request codes, and toggleRow also uses 7001 to tell the
        // daily reminder from the per-ride one.
        rem.addView(toggleRow(act, "每日乘车提醒", "notifyEnable", "0", 7001));
        final EditText timeIn = Forms.edit(act, "08:00", 0);
        timeIn.setText(NotifyScheduler.timeOf(act));
        rem.addView(Forms.labeled(act, "提醒时间（HH:MM）", timeIn));
        TextView timeSave = Forms.ghost(act, "保存提醒时间");
        timeSave.setOnClickListener(v -> {
            String t = timeIn.getText().toString().trim();
            // Needs exactly two digits on each side, so "8:00" fails the pattern; a string that
            // fits the pattern still fails if parseMin returns a negative value. Nothing is stored
            // on failure.
            if (!t.matches("^\\d{2}:\\d{2}$") || SlotNotify.parseMin(t) < 0) { toast(act, "时间格式如 08:00"); return; }
            // The time is stored before schedule is called, and schedule receives only the
            // activity.
            Store.set(act, "notifyTime", t);
            NotifyScheduler.schedule(act);
            toast(act, "已保存");
        });
        rem.addView(timeSave);
        rem.addView(toggleRow(act, "到点累计通知", "slotNotify", "1", 7002));
        body.addView(rem);

        body.addView(Ui.section(act, "外观"));
        LinearLayout look = Forms.card(act);
        LinearLayout darkRow = Ui.row(act);
        darkRow.setGravity(Gravity.CENTER_VERTICAL);
        darkRow.addView(Ui.text(act, "深色模式", 14, Ui.INK, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ToggleSwitch dark = new ToggleSwitch(act, Ui.dark);
        dark.setListener(next -> {
            // Stored as "1" or "0", the theme is applied, and only then is the host told;
            // returning true keeps the switch at the new position.
            Store.set(act, "dark", next ? "1" : "0");
            Ui.applyTheme(act);
            cb.onThemeChanged();
            return true;
        });
        darkRow.addView(dark);
        look.addView(darkRow);
        body.addView(look);
        return root;
    }

    /** 提醒开关：打开时缺通知权限先去申请，授予后由 SettingsActivity 落开关并排程。 */
    private static View toggleRow(final Activity act, String title, final String key, String def, final int code) {
        LinearLayout row = Ui.row(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(act, title, 14, Ui.INK, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // On only when the stored value is "1"; with nothing stored, the daily reminder starts off
        // ("0") and the per-ride one on ("1").
        ToggleSwitch sw = new ToggleSwitch(act, "1".equals(Store.get(act, key, def)));
        sw.setListener(next -> {
            // Only API 33 and later need the runtime POST_NOTIFICATIONS grant, so older devices go
            // straight to storing the new state.
            if (next && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, code);
                // Returns false and stores nothing, unlike the true returned after a stored
                // change.
                return false;
            }
            Store.set(act, key, next ? "1" : "0");
            // The daily reminder is rescheduled on both on and off; the per-ride one schedules
            // from Store when on and cancels everything when off.
            if (code == 7001) NotifyScheduler.schedule(act);
            else if (next) SlotNotify.scheduleFromStore(act);
            else SlotNotify.cancelAll(act);
            return true;
        });
        row.addView(sw);
        return row;
    }

    /** 校验并保存乘坐时间；登录时同步到账号，再按新时间排到点通知。 */
    static void saveRideTimes(final Activity act, String text) {
        final JSONArray ja = new JSONArray();
        // Splits on ASCII commas, full-width commas and whitespace runs: "07:30，18:00 " gives
        // "07:30" and "18:00"; a leading separator yields an empty first token, skipped below.
        for (String s : text.split("[,，\\s]+")) {
            if (s.length() == 0) continue;
            int m = SlotNotify.parseMin(s);
            // A single bad token aborts the whole save before anything is stored, so the old times
            // stay.
            if (m < 0) { toast(act, "时间格式如 07:30"); return; }
            // Each time is rewritten through parseMin then fmtMin, so the stored form is whatever
            // fmtMin produces, not the typed text.
            ja.put(SlotNotify.fmtMin(m));
        }
        // Input with no times at all stores "[]".
        Store.set(act, "rideTimes", ja.toString());
        Store.set(act, "slotPlan", "");    // the plan saved from the last detail holds the old times
        SlotNotify.scheduleFromStore(act);
        toast(act, "已保存");
        // The local save and rescheduling are done whether or not the user is signed in; only the
        // account sync depends on login.
        if (!Api.loggedIn()) return;
        // The network post runs on its own thread; any failure is dropped silently, with no retry
        // or message, and the local values stay.
        new Thread(() -> {
            try { Api.post(act, "/api/me/ride-times", new JSONObject().put("times", ja)); } catch (Exception ignored) {}
        }).start();
    }

    private static String joined(String json) {
        try {
            JSONArray a = new JSONArray(json);
            StringBuilder sb = new StringBuilder();
            // optString per item, joined with a bare comma and no spaces, the same form the
            // ride-times field is filled with.
            for (int i = 0; i < a.length(); i++) { if (i > 0) sb.append(','); sb.append(a.optString(i)); }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    private static void toast(Activity a, String m) { Toast.makeText(a, m, Toast.LENGTH_SHORT).show(); }
}
