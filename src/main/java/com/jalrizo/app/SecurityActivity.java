/*
 * Builds an account-security screen in code, with sections for rebinding the email, changing the
 * password, requesting or cancelling account deletion, and logging out, and wires each button to a
 * handler. Each server call runs on a new background thread and hands its result back through
 * runOnUiThread. There, a per-action busy flag or a disabled button is reset before the outcome is
 * shown. load runs once after all views exist: it fetches /api/auth/me, refreshes the stored email
 * and profile fields, and passes the deletion object to applyDeletionState, which picks the
 * visible deletion button. The send-code chip is throttled by a 60-second countdown on the ui
 * handler, whose pending callbacks onDestroy drops.
 */
package com.jalrizo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 安全页：改邮箱（验证码发到新邮箱）、改密码、注销账号与退出登录。
 * 走 /api/auth/change-email/send、/change-email、/change-password、/api/account/delete。
 */
public class SecurityActivity extends BaseActivity {

    /**
     * Shows the stored email at first, then is overwritten by load and by a successful
     * changeEmail.
     */
    private TextView emailValue;
    private EditText newEmailInput;
    EditText codeInput;
    private TextView sendCode, changeEmailBtn;

    private EditText oldPwdInput, newPwdInput, newPwd2Input;
    private TextView savePwdBtn;

    // 账号注销（7 天冷静期）
    private TextView deletionStatus;
    private TextView cancelDeletionBtn, requestDeletionBtn;

    /**
     * One busy flag per request type. Each is set on the main thread before its worker starts and
     * cleared in the runOnUiThread callback, so repeated taps while a request is in flight return
     * early.
     */
    private boolean sending = false, changingEmail = false, savingPwd = false;
    /**
     * Seconds left before another code may be requested. requestCode refuses while it is positive,
     * and tick lowers it by one each second.
     */
    private int cooldown = 0;
    /**
     * Main-looper handler that drives the countdown. onDestroy empties it so tick stops touching
     * views once the screen is gone.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Initialises Api before load sends the first request at the end of this method.
        Api.init(this);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.topBar(this, "账号安全", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }));
        root.addView(Ui.hline(this));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        // Height 0 with weight 1 lets the scroll view take all the vertical space left below the
        // top bar and divider.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout body = Ui.column(this);
        int pad = Ui.dp(this, 16);
        body.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 24));
        // 沉浸式下内容区避开系统条
        Ui.applyNavInset(body, pad, Ui.dp(this, 8), pad, Ui.dp(this, 24));
        sv.addView(body);

        // ── 改邮箱 ──
        body.addView(Ui.section(this, "登录邮箱"));
        LinearLayout emCard = Forms.card(this);
        // The dash placeholder shows until load replaces it, or whenever no email has been stored
        // yet.
        emailValue = Ui.text(this, Store.get(this, "email", "—"), 15, Ui.INK, true);
        emCard.addView(Forms.labeled(this, "当前邮箱", emailValue));
        Forms.space(emCard, 14);
        newEmailInput = Forms.edit(this, "新邮箱地址", android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emCard.addView(Forms.labeled(this, "新邮箱", newEmailInput));
        Forms.space(emCard, 12);

        // 验证码 + 发送按钮（一行）
        LinearLayout codeRow = Ui.row(this);
        codeInput = Forms.number(this, "6 位数字");
        // Width 0 with weight 1 makes the code field fill the row to the left of the chip, which
        // keeps its own text width.
        codeRow.addView(codeInput, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1f));
        sendCode = Forms.chip(this, "获取验证码");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Ui.dp(this, 46));
        sp.leftMargin = Ui.dp(this, 10);
        codeRow.addView(sendCode, sp);
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestCode(); }
        });
        emCard.addView(Forms.labeled(this, "邮箱验证码（发到新邮箱）", codeRow));
        Forms.space(emCard, 16);

        changeEmailBtn = Forms.primary(this, "确认换绑");
        changeEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { changeEmail(); }
        });
        emCard.addView(changeEmailBtn);
        body.addView(emCard);
        TextView emHint = Ui.text(this, "换绑后登录账号、订阅与乘车记录都跟着走，旧邮箱不再可用。", 11, Ui.FAINT, false);
        emHint.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams eh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        eh.topMargin = Ui.dp(this, 8);
        body.addView(emHint, eh);

        // ── 改密码 ──
        body.addView(Ui.section(this, "登录密码"));
        LinearLayout pwCard = Forms.card(this);
        oldPwdInput = Forms.password(this, "当前密码");
        pwCard.addView(Forms.labeled(this, "当前密码", oldPwdInput));
        Forms.space(pwCard, 12);
        newPwdInput = Forms.password(this, "至少 6 位");
        pwCard.addView(Forms.labeled(this, "新密码", newPwdInput));
        Forms.space(pwCard, 12);
        newPwd2Input = Forms.password(this, "再输入一次");
        pwCard.addView(Forms.labeled(this, "确认新密码", newPwd2Input));
        Forms.space(pwCard, 16);
        savePwdBtn = Forms.primary(this, "修改密码");
        savePwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { changePassword(); }
        });
        pwCard.addView(savePwdBtn);
        body.addView(pwCard);

        // ── 账号注销（7 天冷静期，期间可登录撤销）──
        body.addView(Ui.section(this, "注销账号"));
        LinearLayout delCard = Forms.card(this);
        TextView delWarn = Ui.text(this, "注销后进入 7 天冷静期：期间登录即可撤销；冷静期届满后，账号与全部数据"
                + "（订阅计划、乘车记录、已有次卡、提醒设置）将被永久删除且无法恢复。", 11.5f, Ui.SUB, false);
        delWarn.setLineSpacing(Ui.dp(this, 3), 1f);
        delCard.addView(delWarn);
        // 撤销状态行（仅有待注销申请时显示，由 load() 填充）
        deletionStatus = Ui.text(this, "", 11.5f, Ui.AMBER, true);
        LinearLayout.LayoutParams ds = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ds.topMargin = Ui.dp(this, 8);
        delCard.addView(deletionStatus, ds);

        LinearLayout delBtns = Ui.row(this);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 44));
        bl.topMargin = Ui.dp(this, 12);
        delBtns.setLayoutParams(bl);

        cancelDeletionBtn = Forms.ghost(this, "撤销注销");
        cancelDeletionBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { cancelDeletion(); }
        });
        requestDeletionBtn = Forms.ghost(this, "注销账号");
        requestDeletionBtn.setTextColor(Ui.RED);
        requestDeletionBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmDeletion(); }
        });
        // The two deletion buttons split the row equally around a 10dp spacer. After load,
        // applyDeletionState hides one of them, so only the one that matches the server state
        // stays visible.
        delBtns.addView(cancelDeletionBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        LinearLayout.LayoutParams dsp = new LinearLayout.LayoutParams(Ui.dp(this, 10), 0);
        delBtns.addView(new View(this), dsp);
        delBtns.addView(requestDeletionBtn, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        delCard.addView(delBtns);
        TextView delRule = Ui.text(this, "注销规则详见「关于 → 法律条款 → 用户协议 第 5 条」。", 10.5f, Ui.FAINT, false);
        LinearLayout.LayoutParams dr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dr.topMargin = Ui.dp(this, 10);
        delCard.addView(delRule, dr);
        body.addView(delCard);

        // ── 退出登录 ──
        logoutBtn = Forms.ghost(this, "退出登录");
        logoutBtn.setTextColor(Ui.RED);
        LinearLayout.LayoutParams ol = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 46));
        ol.topMargin = Ui.dp(this, 28);
        logoutBtn.setLayoutParams(ol);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmLogout(); }
        });
        body.addView(logoutBtn);

        setContentView(root);
        Ui.edgeToEdge(getWindow());

        // Must run after the views above are assigned, because its main-thread callback writes
        // into emailValue and the deletion views.
        load();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick so the countdown chain ends with the activity.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** 拉取 /me，预填当前邮箱 + 注销状态 */
    private void load() {
        // The request runs off the main thread; the result is applied on the main thread because
        // it changes views.
        new Thread(new Runnable() { @Override public void run() {
            final Api.Res r = Api.get(getApplicationContext(), "/api/auth/me");
            runOnUiThread(new Runnable() { @Override public void run() {
                // On a failed call or missing user object, the screen keeps the stored email and
                // the deletion section as built in onCreate.
                if (!r.ok || r.data == null) return;
                JSONObject u = r.data.optJSONObject("user");
                if (u == null) return;
                String em = u.optString("email", "");
                // The cached email is what requestCode later compares the new address against.
                Store.set(SecurityActivity.this, "email", em);
                // /me 连带返回昵称与头像——这里顺手对齐本地缓存
                Store.set(SecurityActivity.this, "nickname", u.optString("nickname", ""));
                // Falls back to the key "a1" when the response carries no avatar.
                Store.set(SecurityActivity.this, "avatar", u.optString("avatar", "a1"));
                AvatarStore.set(SecurityActivity.this, u.optString("avatarImage", ""));
                emailValue.setText(em);
                // A missing deletion object makes optJSONObject return null, which
                // applyDeletionState treats as the normal, non-pending state.
                applyDeletionState(u.optJSONObject("deletion"));
            }});
        }}).start();
    }

    // ── 验证码 ──
    private void requestCode() {
        // Ignores taps while a send is in flight or the countdown is still running.
        if (sending || cooldown > 0) return;
        final String email = newEmailInput.getText().toString().trim();
        if (email.length() == 0) { toast("先填新邮箱"); return; }
        String cur = Store.get(SecurityActivity.this, "email", "");
        if (email.equalsIgnoreCase(cur)) { toast("新邮箱和当前邮箱一样"); return; }
        sending = true;
        sendCode.setText("发送中…");
        new Thread(new Runnable() { @Override public void run() {
            Api.Res r;
            try {
                JSONObject b = new JSONObject(); b.put("email", email);
                r = Api.post(getApplicationContext(), "/api/auth/change-email/send", b);
            } catch (Exception e) { r = new Api.Res(); r.ok = false; r.error = "发送失败：" + e.getMessage(); }
            final Api.Res res = r;
            runOnUiThread(new Runnable() { @Override public void run() {
                sending = false;
                // On success the chip keeps "发送中…" only until startCooldown's first tick replaces
                // it with "60s".
                if (res.ok) { toast("验证码已发到新邮箱，10 分钟内有效"); startCooldown(); }
                else { sendCode.setText("获取验证码"); toast(res.error.length() > 0 ? res.error : "发送失败，请重试"); }
            }});
        }}).start();
    }

    /**
     * Worked through: cooldown 60 makes tick show "60s" and store 59. The chip counts down to
     * "1s", which leaves 0, and the next tick restores the label and full alpha about 60 seconds
     * after the start.
     */
    private void startCooldown() { cooldown = 60; tick(); }
    private void tick() {
        if (cooldown <= 0) { sendCode.setText("获取验证码"); sendCode.setAlpha(1f); return; }
        sendCode.setText(cooldown + "s"); sendCode.setAlpha(0.55f);
        cooldown--;
        // Each tick schedules the next one. The chain ends only when cooldown reaches 0 or
        // onDestroy clears the handler.
        ui.postDelayed(new Runnable() { @Override public void run() { tick(); } }, 1000);
    }

    // ── 换绑 ──
    private void changeEmail() {
        // Only emptiness is checked locally; any other rejection comes back from the server as
        // res.error and is shown in a toast.
        if (changingEmail) return;
        final String email = newEmailInput.getText().toString().trim();
        final String code  = codeInput.getText().toString().trim();
        if (email.length() == 0) { toast("先填新邮箱"); return; }
        if (code.length() == 0)  { toast("先填邮箱验证码"); return; }
        // Dimmed label and busy flag stay until the callback below restores both, whichever way
        // the request ends.
        changingEmail = true;
        changeEmailBtn.setText("提交中…"); changeEmailBtn.setAlpha(0.7f);
        new Thread(new Runnable() { @Override public void run() {
            Api.Res r;
            try {
                JSONObject b = new JSONObject();
                b.put("email", email); b.put("code", code);
                r = Api.post(getApplicationContext(), "/api/auth/change-email", b);
            } catch (Exception e) { r = new Api.Res(); r.ok = false; r.error = "换绑失败：" + e.getMessage(); }
            final Api.Res res = r;
            runOnUiThread(new Runnable() { @Override public void run() {
                changingEmail = false;
                changeEmailBtn.setText("确认换绑"); changeEmailBtn.setAlpha(1f);
                if (res.ok) {
                    // Updating the stored email makes later same-address checks in requestCode use
                    // the new value.
                    Store.set(SecurityActivity.this, "email", email);
                    emailValue.setText(email);
                    // Clears both inputs but leaves any running countdown alone.
                    newEmailInput.setText(""); codeInput.setText("");
                    toast("邮箱已换绑为 " + email);
                } else toast(res.error.length() > 0 ? res.error : "换绑失败，请重试");
            }});
        }}).start();
    }

    // ── 改密码 ──
    private void changePassword() {
        if (savingPwd) return;
        // Passwords are not trimmed, so leading or trailing spaces count toward the length rule
        // and the match check.
        final String oldPwd = oldPwdInput.getText().toString();
        final String np     = newPwdInput.getText().toString();
        final String np2    = newPwd2Input.getText().toString();
        if (oldPwd.length() == 0) { toast("先填当前密码"); return; }
        // For example, "12345" is rejected here; "123456" passes if the confirmation is exactly
        // equal.
        if (np.length() < 6)      { toast("新密码至少 6 位"); return; }
        if (!np.equals(np2))      { toast("两次输入的新密码不一致"); return; }
        savingPwd = true;
        savePwdBtn.setText("提交中…"); savePwdBtn.setAlpha(0.7f);
        new Thread(new Runnable() { @Override public void run() {
            Api.Res r;
            try {
                JSONObject b = new JSONObject();
                b.put("oldPassword", oldPwd); b.put("newPassword", np);
                r = Api.post(getApplicationContext(), "/api/auth/change-password", b);
            } catch (Exception e) { r = new Api.Res(); r.ok = false; r.error = "修改失败：" + e.getMessage(); }
            final Api.Res res = r;
            runOnUiThread(new Runnable() { @Override public void run() {
                // Busy flag and button label are reset before the outcome is checked, so a failed
                // attempt can be resubmitted right away.
                savingPwd = false;
                savePwdBtn.setText("修改密码"); savePwdBtn.setAlpha(1f);
                if (res.ok) {
                    oldPwdInput.setText(""); newPwdInput.setText(""); newPwd2Input.setText("");
                    toast("密码已修改，下次用新密码登录");
                } else toast(res.error.length() > 0 ? res.error : "修改失败，请重试");
            }});
        }}).start();
    }

    // ── 注销账号（7 天冷静期，服务端 /api/account/delete）──

    /** 按 /me 的 deletion 字段刷新注销区；null=正常态 */
    private void applyDeletionState(JSONObject del) {
        // null means no pending deletion: the status line and undo button are hidden and the
        // request button is shown.
        if (del == null) {
            deletionStatus.setText(""); deletionStatus.setVisibility(View.GONE);
            cancelDeletionBtn.setVisibility(View.GONE);
            requestDeletionBtn.setVisibility(View.VISIBLE);
            return;
        }
        // Absent fields give 0 days and an empty due string, which still produce a status line.
        int daysLeft = del.optInt("daysLeft", 0);
        String dueAt = del.optString("dueAt", "");
        // 取 dueAt 前 10 位（日期）展示
        String d = dueAt.length() >= 10 ? dueAt.substring(0, 10) : dueAt;
        deletionStatus.setText("注销申请已提交 · 冷静期剩 " + daysLeft + " 天（" + d + " 届满自动删除全部数据）");
        deletionStatus.setVisibility(View.VISIBLE);
        cancelDeletionBtn.setVisibility(View.VISIBLE);
        requestDeletionBtn.setVisibility(View.GONE);
    }

    private void confirmDeletion() {
        // Only the positive button calls requestDeletion; the negative button has no listener and
        // just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("确定要注销账号吗？\n\n"
                        + "· 注销后进入 7 天冷静期，期间登录即可撤销\n"
                        + "· 冷静期届满后，账号与全部数据（订阅计划、乘车记录、已有次卡、提醒设置）将被永久删除，无法恢复\n"
                        + "· 注销期间不能新建订阅\n\n"
                        + "此操作会影响你已保存的全部乘车规划，请谨慎决定。")
                .setNegativeButton("再想想", null)
                .setPositiveButton("确认注销", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { requestDeletion(); }
                })
                .show();
    }

    private void requestDeletion() {
        // Disabling the button blocks a second submit until the response arrives; it is re-enabled
        // on both outcomes.
        requestDeletionBtn.setEnabled(false);
        new Thread(new Runnable() { @Override public void run() {
            Api.Res r;
            try {
                r = Api.post(getApplicationContext(), "/api/account/delete", new JSONObject());
            } catch (Exception e) { r = new Api.Res(); r.ok = false; r.error = "提交失败：" + e.getMessage(); }
            final Api.Res res = r;
            runOnUiThread(new Runnable() { @Override public void run() {
                requestDeletionBtn.setEnabled(true);
                if (res.ok) {
                    // The response data is also passed to applyDeletionState as the deletion
                    // object, so the status line uses its daysLeft and dueAt. The toast falls back
                    // to 7 days when data is absent.
                    int days = res.data != null ? res.data.optInt("daysLeft", 7) : 7;
                    toast("注销申请已提交，" + days + " 天冷静期内可撤销");
                    // With null data this resets the section to the normal state rather than the
                    // pending one.
                    applyDeletionState(res.data);
                } else toast(res.error.length() > 0 ? res.error : "提交失败，请重试");
            }});
        }}).start();
    }

    private void cancelDeletion() {
        // Same pattern as requestDeletion: the button stays disabled until the server answers,
        // then is re-enabled either way.
        cancelDeletionBtn.setEnabled(false);
        new Thread(new Runnable() { @Override public void run() {
            Api.Res r;
            try {
                r = Api.post(getApplicationContext(), "/api/account/delete/cancel", new JSONObject());
            } catch (Exception e) { r = new Api.Res(); r.ok = false; r.error = "撤销失败：" + e.getMessage(); }
            final Api.Res res = r;
            runOnUiThread(new Runnable() { @Override public void run() {
                cancelDeletionBtn.setEnabled(true);
                if (res.ok) {
                    toast("已撤销注销，账号恢复正常");
                    // Resets the section locally to the normal state without fetching /me again.
                    applyDeletionState(null);
                } else toast(res.error.length() > 0 ? res.error : "撤销失败，请重试");
            }});
        }}).start();
    }

    /**
     * Assigned in onCreate and used only there to place and wire the logout button.
     */
    private TextView logoutBtn;

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("退出后不再同步订阅与乘车记录（数据仍在服务端，重新登录即恢复）。确定？")
                .setNegativeButton("算了", null)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        final String old = Api.token();
                        // Clears the stored token with an empty string, then resets the
                        // subscription flag, calls SlotNotify.cancelAll, and blanks the cached
                        // nickname, avatar and avatar image.
                        Api.setToken(SecurityActivity.this, "");
                        Store.set(SecurityActivity.this, "hasSub", "0");
                        SlotNotify.cancelAll(SecurityActivity.this);
                        Store.set(SecurityActivity.this, "nickname", "");
                        Store.set(SecurityActivity.this, "avatar", "");
                        AvatarStore.clear(SecurityActivity.this);
                        // 用清掉前的 token 通知服务端退出（尽力而为，失败不影响退出）
                        new Thread(new Runnable() { @Override public void run() {
                            try {
                                Api.call(getApplicationContext(), "POST", "/api/auth/logout", new JSONObject(), old);
                            } catch (Throwable ignored) {}
                        }}).start();
                        toast("已退出登录");
                        // Closes this screen right after local state is reset, without waiting for
                        // the logout request.
                        finish();
                    }
                }).show();
    }

    /**
     * Short toast helper. Every caller runs on the main thread, either in a click handler or
     * inside a runOnUiThread block.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
