/*
 * Quick settings sheet: the signed-in email with a log-in / log-out button, update check,
 * changelog, a refresh of the account row and close. Its click handlers are SettingsDialog$1 … $5,
 * which reach its views through the static accessors below.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 设置弹窗。 */
public class SettingsDialog extends SheetDialog {

    /** 登录状态变化后回调。 */
    public interface OnSaved { void onSaved(); }

    /**
     * The Activity passed at construction; nothing in this class reads it except getDialogContext,
     * which hands it to the click handlers.
     */
    private final Activity act;
    /**
     * Host callback, reached only through getSaveListener; this class never invokes it itself.
     */
    private final OnSaved saved;
    /**
     * Both are created in onCreate, so they are null until then; refresh and the two getters must
     * not run before onCreate.
     */
    private TextView emailView, authBtn;

    /**
     * Views are not built here but in onCreate; the platform Material light no-action-bar theme
     * goes to SheetDialog and from there to Dialog.
     */
    public SettingsDialog(Activity act, OnSaved saved) {
        super(act, android.R.style.Theme_Material_Light_NoActionBar);
        this.act = act; this.saved = saved;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Context ctx = getContext();
        LinearLayout box = Ui.column(ctx);
        box.setBackground(Ui.roundTop(ctx, Ui.CARD, 22));
        LinearLayout head = Ui.row(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 gives the title all spare width in the row, which pushes the ✕ to
        // the right edge.
        head.addView(Ui.text(ctx, "设置", 17, Ui.INK, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView x = Ui.text(ctx, "✕", 16, Ui.SUB, false);
        x.setOnClickListener(new SettingsDialog$1(this));
        head.addView(x);
        box.addView(head);
        // Starts empty, like the auth button's label below; refresh at the end of onCreate fills
        // both from the login state.
        emailView = Ui.text(ctx, "", 14, Ui.INK, false);
        emailView.setOnClickListener(new SettingsDialog$2(this));
        box.addView(emailView);
        authBtn = Forms.ghost(ctx, "");
        authBtn.setOnClickListener(new SettingsDialog$3(this));
        box.addView(authBtn);
        TextView upd = Forms.ghost(ctx, "检查更新");
        upd.setOnClickListener(new SettingsDialog$4(this));
        box.addView(upd);
        TextView log = Forms.ghost(ctx, "更新日志");
        log.setOnClickListener(new SettingsDialog$5(this));
        box.addView(log);
        FrameLayout root = new FrameLayout(ctx);
        // The card is pinned to the bottom of a full-size FrameLayout, which is the "outside" area
        // that registerSheet turns into tap-to-close.
        root.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // Must come after the card is added to root: registerSheet attaches the dismiss listener
        // to the card's parent, and with no View parent nothing outside the card would close the
        // sheet.
        registerSheet(box);
        // The four spacing values are 18, 16, 18 and 18 dp, converted to pixels for this context.
        Ui.sheetWindow(getWindow(), box, Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 18));
        refresh(this);
    }

    /** 按当前登录状态重写账户行。 */
    static void refresh(SettingsDialog d) {
        // Logged in but with no stored email shows "已登录"; logged out shows "未登录" whatever Store
        // holds.
        boolean in = Api.loggedIn();
        d.emailView.setText(in ? Store.get(d.getContext(), "email", "已登录") : "未登录");
        d.authBtn.setText(in ? "退出登录" : "登录 / 注册");
    }

    /**
     * Static accessors so the separate handler classes can reach the private fields.
     */
    static TextView getEmailView(SettingsDialog d) { return d.emailView; }

    static TextView getAuthButton(SettingsDialog d) { return d.authBtn; }

    static OnSaved getSaveListener(SettingsDialog d) { return d.saved; }

    static Activity getDialogContext(SettingsDialog d) { return d.act; }
}
