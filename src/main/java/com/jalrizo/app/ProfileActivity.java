/*
 * Shows and edits the user's profile: a large avatar preview, a two-row grid of preset avatars, a
 * photo picker, a nickname field and a read-only email row. Two fields hold the chosen avatar:
 * avatarId names a preset, and uploaded holds the photo string from AvatarPicker.dataUrl; choosing
 * a preset empties uploaded. On open the screen first shows values cached in Store and
 * AvatarStore, then load fetches the account and overwrites both the cache and the views. save
 * posts nickname, preset id and photo string on a worker thread, and on success writes them back
 * to the cache and closes the screen.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 个人资料：头像（预设或相册上传）、昵称，以及登录邮箱的展示。
 */
public class ProfileActivity extends BaseActivity {

    private AvatarView bigAvatar;
    private LinearLayout grid;
    private EditText nickInput;
    private TextView emailRow, saveBtn;

    /**
     * Preset id sent on save; it stays as the last preset even while a photo is shown, so the
     * server receives both.
     */
    private String avatarId = "a1";
    /**
     * Photo string from the picker, the cache or the server; empty means the preset is in use, and
     * that empty value is sent as avatarData on save.
     */
    private String uploaded = "";
    /**
     * Set while a save request is in flight so repeated taps on the button do not post twice.
     */
    private boolean saving = false;
    /**
     * Set while a picked image is converted on a worker thread; further picker results are ignored
     * until it clears.
     */
    private boolean picking = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.init(this);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.topBar(this, "个人资料", v -> finish()));
        root.addView(Ui.hline(this));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout body = Ui.column(this);
        int p = Ui.dp(this, 16);
        body.setPadding(p, Ui.dp(this, 8), p, Ui.dp(this, 24));
        Ui.applyNavInset(body, p, Ui.dp(this, 8), p, Ui.dp(this, 24));
        sv.addView(body);

        // 当前头像预览（须先于网格创建，首次点选会用到它）
        LinearLayout hero = Ui.column(this);
        hero.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        bigAvatar = new AvatarView(this);
        hero.addView(bigAvatar, new LinearLayout.LayoutParams(Ui.dp(this, 78), Ui.dp(this, 78)));
        TextView heroTip = Ui.text(this, "上传一张照片，或用下面的预设头像", 11.5f, Ui.FAINT, false);
        LinearLayout.LayoutParams htp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        htp.topMargin = Ui.dp(this, 10);
        hero.addView(heroTip, htp);
        // 从相册上传
        TextView upBtn = Ui.text(this, "从相册选择", 12.5f, Ui.RED, true);
        upBtn.setGravity(android.view.Gravity.CENTER);
        upBtn.setBackground(Ui.roundStroke(this, Ui.RED_SOFT, 12, 0x33D7263D, 1));
        LinearLayout.LayoutParams ubp = new LinearLayout.LayoutParams(Ui.dp(this, 116), Ui.dp(this, 36));
        ubp.topMargin = Ui.dp(this, 12);
        hero.addView(upBtn, ubp);
        upBtn.setOnClickListener(v -> {
            Anim.pop(v);
            AvatarPicker.open(ProfileActivity.this);
        });
        body.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 预设头像网格，只能选一个
        LinearLayout avCard = Forms.card(this);
        grid = Ui.column(this);
        avCard.addView(grid);
        body.addView(avCard);

        // Must run after bigAvatar exists and before the cached avatar is applied, because
        // applyAvatar and highlight read both the preview and the grid cells.
        buildAvatarGrid();

        // 开屏先用本地缓存立刻呈现，再向后端刷新
        uploaded = AvatarStore.data(this);
        if (uploaded.length() > 0) {
            // A cached photo that fails to decode falls back to the stored preset id, which also
            // clears uploaded so the broken string is not saved again.
            Bitmap cb = AvatarStore.decode(uploaded);
            if (cb != null) { bigAvatar.setImage(cb); highlight(null); }
            else applyAvatar(Store.get(this, "avatar", "a1"));
        } else {
            applyAvatar(Store.get(this, "avatar", "a1"));
        }

        // 昵称
        body.addView(Ui.section(this, "昵称"));
        LinearLayout nickCard = Forms.card(this);
        nickInput = Forms.edit(this, "怎么称呼你", 0);
        nickInput.setText(Store.get(this, "nickname", ""));
        nickCard.addView(Forms.labeled(this, "昵称（最多 16 个字）", nickInput));
        body.addView(nickCard);

        // 邮箱（只读展示）
        body.addView(Ui.section(this, "邮箱"));
        LinearLayout em = Forms.card(this);
        emailRow = Ui.text(this, Store.get(this, "email", "—"), 14, Ui.INK, false);
        em.addView(Forms.labeled(this, "登录邮箱（换绑请到账号安全）", emailRow));
        body.addView(em);

        saveBtn = Forms.primary(this, "保存");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 46));
        sp.topMargin = Ui.dp(this, 20);
        saveBtn.setLayoutParams(sp);
        saveBtn.setOnClickListener(v -> save());
        body.addView(saveBtn);

        setContentView(root);
        Ui.edgeToEdge(getWindow());
        // Runs after all views exist, since its callback writes into emailRow, nickInput and the
        // grid.
        load();
    }

    /** 预设头像排成两行四列。 */
    private void buildAvatarGrid() {
        grid.removeAllViews();
        final String[] ids = AvatarView.IDS;
        int p = Ui.dp(this, 10);
        // Reads ids[r * 4 + c], so AvatarView.IDS needs at least eight entries or this throws
        // ArrayIndexOutOfBoundsException.
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.row(this);
            for (int c = 0; c < 4; c++) {
                final String id = ids[r * 4 + c];
                AvatarView av = new AvatarView(this);
                av.setAvatar(id);
                FrameLayout cell = new FrameLayout(this);
                int cp = Ui.dp(this, 4);
                cell.setPadding(cp, cp, cp, cp);
                cell.addView(av, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                // The tag set on the next line is the preset id that highlight compares against.
                cell.setBackground(Ui.round(this, 0, 16));
                cell.setTag(id);
                cell.setOnClickListener(v -> { Anim.pop(v); applyAvatar(id); });
                row.addView(cell, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            }
            // The 66dp height is only a first guess; the layout listener below replaces it once
            // the grid's width is known.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 66));
            if (r > 0) lp.topMargin = p;
            grid.addView(row, lp);
        }
        // 网格宽度实际到位后，把行高设成一列的宽度，让每格都是正方形
        grid.addOnLayoutChangeListener((gv, left, top, right, bottom, ol, ot, oright, ob) -> {
            int gridW = right - left;
            // Layout passes with zero width, before the grid is measured, are skipped.
            if (gridW <= 0) return;
            // For example, a grid 1000 px wide gives rows 250 px tall, one column's width.
            int cellSq = gridW / 4;
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cv = grid.getChildAt(i);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cv.getLayoutParams();
                // Only changing the height when it differs keeps setLayoutParams from starting a
                // new layout pass every time, which would otherwise repeat without end.
                if (lp.height != cellSq) { lp.height = cellSq; cv.setLayoutParams(lp); }
            }
        });
    }

    final void applyAvatar(String id) {
        // A preset chosen here always drops any uploaded photo, so the next save sends an empty
        // avatarData.
        avatarId = AvatarView.normalize(id);
        uploaded = "";               // 改用预设 = 放弃本地上传
        bigAvatar.setAvatar(avatarId);
        highlight(avatarId);
    }

    /** 给当前选中的格子打一圈红描边。 */
    private void highlight(String id) {
        // Passing null clears the outline from every cell, which is how the grid shows that a
        // photo is in use.
        if (grid == null) return;
        for (int r = 0; r < grid.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                boolean on = id != null && id.equals(cell.getTag());
                cell.setBackground(on ? Ui.roundStroke(this, Ui.RED_SOFT, 16, Ui.RED, 2) : Ui.round(this, 0, 16));
            }
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful result for request code 9101 that carries an image URI goes on.
        if (req != 9101 || res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        if (picking) return;
        picking = true;
        toast("正在处理图片…");
        // The image is converted off the main thread; the result and any exception message are
        // passed back to the UI thread, where picking is reset on both paths.
        new Thread(() -> {
            String out = null;
            String err = null;
            try { out = AvatarPicker.dataUrl(ProfileActivity.this, uri); }
            catch (Throwable e) { err = e.getMessage(); }
            final String fOut = out, fErr = err;
            runOnUiThread(() -> {
                picking = false;
                if (fOut == null) { toast(fErr == null ? "图片处理失败，换一张试试" : fErr); return; }
                // The photo string is kept even when it fails to decode for the preview, and it is
                // not saved until the user taps save.
                uploaded = fOut;
                Bitmap cb = AvatarStore.decode(fOut);
                if (cb != null) bigAvatar.setImage(cb);
                highlight(null);
                toast("头像已选好，记得点保存");
            });
        }).start();
    }

    private void load() {
        new Thread(() -> {
            Api.Res r = Api.get(getApplicationContext(), "/api/auth/me");
            runOnUiThread(() -> {
                // On a failed request or missing data the values already shown from the cache stay
                // as they are.
                if (!r.ok || r.data == null) return; // 请求失败：保留本地缓存
                JSONObject user = r.data.optJSONObject("user");
                if (user == null) return;
                String email = user.optString("email", "");
                String nick = user.optString("nickname", "");
                String av = user.optString("avatar", "a1");
                String data = user.optString("avatarImage", "");
                Store.set(this, "email", email);
                // The nickname is cached even when empty, but the input keeps its current text in
                // that case.
                Store.set(this, "nickname", nick);
                Store.set(this, "avatar", av);
                AvatarStore.set(this, data);
                if (emailRow != null) emailRow.setText(email);
                if (nickInput != null && nick.length() > 0) nickInput.setText(nick);
                if (data.length() > 0) {
                    uploaded = data;
                    Bitmap cb = AvatarStore.decode(data);
                    if (cb != null) bigAvatar.setImage(cb);
                    highlight(null);
                } else {
                    // With no photo on the server, the preset is applied, which also empties any
                    // uploaded value from the cache.
                    applyAvatar(av);
                }
            });
        }).start();
    }

    private void save() {
        if (saving) return;
        String nick = nickInput.getText().toString().trim();
        // The limit counts Java chars after trimming, so a 17-character name is rejected before
        // any request is made.
        if (nick.length() > 16) { toast("昵称最多 16 个字"); return; }
        saving = true;
        saveBtn.setText("保存中…");
        saveBtn.setAlpha(0.7f);
        new Thread(() -> {
            Api.Res r;
            try {
                JSONObject body = new JSONObject();
                body.put("nickname", nick);
                body.put("avatar", avatarId);
                body.put("avatarData", uploaded);
                // The response is built here, and any exception thrown while building or posting
                // becomes a failed Res with its message.
                r = Api.post(getApplicationContext(), "/api/me/profile", body);
            } catch (Exception e) {
                r = new Api.Res(); r.ok = false; r.error = "保存失败：" + e.getMessage();
            }
            final Api.Res fr = r;
            runOnUiThread(() -> {
                saving = false;
                saveBtn.setText("保存");
                saveBtn.setAlpha(1f);
                if (fr.ok) {
                    JSONObject user = fr.data == null ? null : fr.data.optJSONObject("user");
                    // The nickname the server returns is preferred; the trimmed local one is used
                    // when the response has no user or no nickname.
                    String savedNick = user == null ? nick : user.optString("nickname", nick);
                    Store.set(this, "nickname", savedNick);
                    Store.set(this, "avatar", avatarId);
                    // The photo is cached as it was sent, so after choosing a preset the cache is
                    // emptied.
                    AvatarStore.set(this, uploaded);
                    toast("已保存");
                    finish();
                } else {
                    // The server's error text is shown when it is non-empty, otherwise a generic
                    // retry message.
                    toast(fr.error.length() > 0 ? fr.error : "保存失败，请重试");
                }
            });
        }).start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
