/*
 * A bottom-sheet dialog for logging in, registering or resetting a password by email, built
 * entirely in code. onCreate builds one set of inputs shared by all three modes and ends by
 * calling setMode, which shows the confirm-password and code section only outside login and
 * rewrites the texts. Requesting a code first opens a CaptchaDialog; the ticket it returns is kept
 * in a field, sendCodeNow posts it from a worker thread, and tickCooldown then counts down on the
 * main-thread handler. doSubmit validates the inputs, posts to the endpoint for the current mode,
 * stores the returned token and user fields, dismisses the dialog and then reports the email
 * through OnDone.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** 认证底弹层：登录 / 注册 / 重置密码。注册与重置需邮箱验证码。 */
public class AuthDialog extends SheetDialog {

    /**
     * Called on the UI thread after a successful login, registration or reset, and only after the
     * dialog has been dismissed; the email comes from the server's user object, or the typed email
     * if that object has none.
     */
    public interface OnDone { /** email 为已登录账号 */ void onAuth(String email); }

    /**
     * act provides runOnUiThread for the worker threads and owns the captcha and legal sheets; cb
     * may be null, and doSubmit checks it before calling.
     */
    private final Activity act; final OnDone cb;
    /**
     * Bound to the main looper so each countdown tick runs on the UI thread; dismiss removes every
     * pending callback from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null is stored as an empty string, so onCreate can put it straight into the email field.
     */
    private final String presetEmail;

    /**
     * These views are created in onCreate, and setMode, tip and the network callbacks write to
     * them, so none of those may run before onCreate.
     */
    private TextView titleView, subView, tabLogin, tabRegister, forgotBtn, codeLabel, hint, submit;
    TextView sendBtn;
    private EditText emailInput, passInput, pass2Input, codeInput;
    private LinearLayout registerBox;

    /**
     * mode decides which fields doSubmit validates, which endpoint is called, which tab is
     * highlighted and which texts are shown.
     */
    private static final int MODE_LOGIN = 0, MODE_REGISTER = 1, MODE_RESET = 2;
    private int mode = MODE_LOGIN;
    private boolean modeInitialized = false;   // false 时 setMode 不带动画（首屏）
    /**
     * Seconds left before another code may be requested; startSendCode returns early while it is
     * above zero, and tickCooldown counts it down.
     */
    private int cooldown = 0;   // 验证码倒计时

    public AuthDialog(Activity act, String presetEmail, OnDone cb) {
        super(act, android.R.style.Theme_Material_Light_NoActionBar);
        this.act = act; this.cb = cb;
        this.presetEmail = presetEmail == null ? "" : presetEmail;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        final Context ctx = getContext();

        LinearLayout root = Ui.column(ctx);
        root.setBackground(Ui.roundTop(ctx, Ui.CARD, 22));
        root.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 16), Ui.dp(ctx, 20), Ui.dp(ctx, 20));

        // 标题行
        LinearLayout head = Ui.row(ctx);
        titleView = Ui.text(ctx, "登录", 19, Ui.INK, true);
        head.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView x = Ui.text(ctx, "✕", 17, Ui.FAINT, false);
        x.setPadding(Ui.dp(ctx, 10), 0, 0, Ui.dp(ctx, 6)); x.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dismiss();}});
        head.addView(x); root.addView(head);

        subView = Ui.text(ctx, "用邮箱登录，订阅与提醒跟账号走", 11.5f, Ui.FAINT, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); sp.topMargin = Ui.dp(ctx, 5);
        root.addView(subView, sp);

        // 登录 / 注册 切换
        LinearLayout tabWrap = Ui.row(ctx); tabWrap.setBackground(Ui.round(ctx, Ui.SOFT, 12));
        tabWrap.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
        LinearLayout.LayoutParams twp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); twp.topMargin = Ui.dp(ctx, 16);
        root.addView(tabWrap, twp);
        tabLogin = Ui.text(ctx, "登录", 13.5f, Color.WHITE, true);
        tabRegister = Ui.text(ctx, "注册", 13.5f, Ui.SUB, false);
        // setUpTab only centres the label; the highlight background and colour are set later by
        // setMode.
        setUpTab(tabLogin); setUpTab(tabRegister);
        tabWrap.addView(tabLogin, new LinearLayout.LayoutParams(0, Ui.dp(ctx, 38), 1));
        tabWrap.addView(tabRegister, new LinearLayout.LayoutParams(0, Ui.dp(ctx, 38), 1));
        tabLogin.setOnClickListener(new View.OnClickListener(){public void onClick(View v){setMode(MODE_LOGIN);}});
        tabRegister.setOnClickListener(new View.OnClickListener(){public void onClick(View v){setMode(MODE_REGISTER);}});

        // 表单
        emailInput = field(ctx, "邮箱地址", false, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setText(presetEmail);
        root.addView(fieldWrap(ctx, "邮箱", emailInput), fieldLp(ctx, 18));
        passInput = field(ctx, "密码（至少 6 位）", true, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(fieldWrapEye(ctx, "密码", passInput), fieldLp(ctx, 12));

        // 登录模式：忘记密码快捷入口
        LinearLayout forgotRow = Ui.row(ctx);
        forgotBtn = Ui.text(ctx, "忘记密码？", 11.5f, Ui.RED, false);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        forgotBtn.setGravity(Gravity.END); forgotBtn.setPadding(0, Ui.dp(ctx, 8), Ui.dp(ctx, 4), 0);
        // Switches to reset mode, which reuses registerBox for the new-password confirmation and
        // the reset code.
        forgotBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ Anim.pop(v); setMode(MODE_RESET);}});
        forgotRow.addView(forgotBtn, fp);
        root.addView(forgotRow);

        // Holds the confirm-password field, the code row and the agreement text; it is visible in
        // register and reset modes and hidden in login mode.
        registerBox = Ui.column(ctx);
        root.addView(registerBox, fieldLp(ctx, 0));
        pass2Input = field(ctx, "再输入一次密码", true, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        registerBox.addView(fieldWrapEye(ctx, "确认密码", pass2Input), fieldLp(ctx, 12));

        codeLabel = Ui.text(ctx, "邮箱验证码", 11.5f, Ui.SUB, false);
        registerBox.addView(codeLabel, fieldLp(ctx, 12));
        LinearLayout codeRow = Ui.row(ctx); codeRow.setGravity(Gravity.BOTTOM);
        codeInput = field(ctx, "6 位数字", false, InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams ci = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 46), 1);
        codeRow.addView(codeInput, ci);
        sendBtn = Ui.text(ctx, "获取验证码", 12.5f, Ui.RED, true); sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setBackground(Ui.round(ctx, Ui.RED_SOFT, 12));
        LinearLayout.LayoutParams sb = new LinearLayout.LayoutParams(Ui.dp(ctx, 112), Ui.dp(ctx, 46)); sb.leftMargin = Ui.dp(ctx, 10);
        sendBtn.setLayoutParams(sb);
        sendBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ Anim.pop(sendBtn); startSendCode(); }});
        codeRow.addView(sendBtn);
        registerBox.addView(codeRow, fieldLp(ctx, 6));
        // 注册即同意协议：轻量提示，点击打开协议页
        TextView agree = Ui.text(ctx, "注册即表示已阅读并同意《用户协议》《隐私政策》，并知悉《免责声明》", 10.5f, Ui.FAINT, false);
        agree.setGravity(Gravity.CENTER);
        agree.setLineSpacing(Ui.dp(ctx, 2), 1f);
        registerBox.addView(agree, fieldLp(ctx, 10));
        agree.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ LegalSheet.open(act); }});

        // 提交
        submit = Ui.text(ctx, "登录", 15.5f, Color.WHITE, true); submit.setGravity(Gravity.CENTER);
        submit.setBackground(Ui.round(ctx, Ui.RED, 14));
        LinearLayout.LayoutParams spb = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 48)); spb.topMargin = Ui.dp(ctx, 22);
        submit.setLayoutParams(spb);
        submit.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ Anim.pop(submit); doSubmit(); }});
        root.addView(submit);

        hint = Ui.text(ctx, "还没有账号？点上面的「注册」，注册后自动登录。", 11, Ui.FAINT, false);
        hint.setLineSpacing(Ui.dp(ctx, 2), 1f);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); hp.topMargin = Ui.dp(ctx, 12);
        root.addView(hint, hp);

        android.widget.FrameLayout shell = new android.widget.FrameLayout(ctx);
        // The card is pinned to the bottom of a FrameLayout that fills the window, so it sits like
        // a sheet above the empty space.
        shell.addView(root, new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(shell);
        registerSheet(root);
        Ui.sheetWindow(getWindow(), root, Ui.dp(ctx, 20), Ui.dp(ctx, 16), Ui.dp(ctx, 20), Ui.dp(ctx, 20));
        // 键盘弹出时调整布局；沉浸式边到边
        Window w = getWindow();
        if (w != null) { w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            Ui.edgeToEdge(w);
        }
        // On this first call modeInitialized is still false, so registerBox is shown or hidden
        // directly, without animation; the call then sets the flag for later switches.
        setMode(MODE_LOGIN);
    }

    private void setUpTab(TextView t) { t.setGravity(Gravity.CENTER); }

    /**
     * A topDp of 0 leaves the default margin, which registerBox uses; for example, fieldLp(ctx,
     * 18) gives an 18 dp top margin converted to pixels.
     */
    private LinearLayout.LayoutParams fieldLp(Context ctx, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        if (topDp > 0) lp.topMargin = Ui.dp(ctx, topDp);
        return lp;
    }

    /** 字段：标签 + 输入 */
    private View fieldWrap(Context ctx, String label, EditText et) {
        LinearLayout col = Ui.column(ctx);
        col.addView(Ui.text(ctx, label, 11.5f, Ui.SUB, false));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 46));
        p.topMargin = Ui.dp(ctx, 6);
        col.addView(et, p);
        return col;
    }

    /** 密码字段：标签 + 带"显示/隐藏"眼睛的输入框 */
    private View fieldWrapEye(Context ctx, String label, final EditText et) {
        LinearLayout col = Ui.column(ctx);
        col.addView(Ui.text(ctx, label, 11.5f, Ui.SUB, false));
        android.widget.FrameLayout box = new android.widget.FrameLayout(ctx);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 46));
        p.topMargin = Ui.dp(ctx, 6); box.setLayoutParams(p);
        box.setBackground(Ui.round(ctx, Ui.INPUT, 12));
        et.setBackground(null);   // 去掉 EditText 自带下划线，改由容器画背景
        box.addView(et, new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        final TextView eye = Ui.text(ctx, "👁", 15, Ui.FAINT, false);
        eye.setGravity(Gravity.CENTER);
        android.widget.FrameLayout.LayoutParams elp = new android.widget.FrameLayout.LayoutParams(Ui.dp(ctx, 46), MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL);
        eye.setLayoutParams(elp);
        eye.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Trace: while masked, the transformation method is non-null, so shown is true; the
            // mask is removed, the font becomes monospace and the eye turns red at full opacity,
            // and the next tap reverses all of this.
            boolean shown = et.getTransformationMethod() != null;   // true=当前为掩码 → 点击后显示明文
            et.setTransformationMethod(shown ? null : android.text.method.PasswordTransformationMethod.getInstance());
            et.setTypeface(shown ? android.graphics.Typeface.MONOSPACE : android.graphics.Typeface.DEFAULT);
            // Puts the cursor back at the end of the text after the display changes.
            et.setSelection(et.getText().length());
            eye.setTextColor(shown ? Ui.RED : Ui.FAINT);
            eye.setAlpha(shown ? 1f : 0.55f);
        } });
        box.addView(eye, elp);
        col.addView(box);
        return col;
    }

    /**
     * pwd overrides type; TYPE_CLASS_NUMBER is used on its own; any other type is treated as a
     * text variation, e.g. the email variation becomes TYPE_CLASS_TEXT |
     * TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
     */
    private EditText field(Context ctx, String hint, boolean pwd, int type) {
        EditText et = new EditText(ctx);
        et.setHint(hint); et.setTextSize(14.5f); et.setSingleLine(true);
        et.setTextColor(Ui.INK); et.setHintTextColor(Ui.FAINT);
        et.setBackground(Ui.round(ctx, Ui.INPUT, 12));
        et.setPadding(Ui.dp(ctx, 14), 0, Ui.dp(ctx, 14), 0);
        if (pwd) et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else if (type == InputType.TYPE_CLASS_NUMBER) et.setInputType(InputType.TYPE_CLASS_NUMBER);
        else et.setInputType(InputType.TYPE_CLASS_TEXT | type);
        return et;
    }

    /** 切换 登录/注册/重置 三种模式 */
    private void setMode(int m) {
        mode = m;
        Context ctx = getContext();
        final boolean animate = modeInitialized;   // 首屏无动画，之后切换才动画
        // True for both register and reset, since both need the confirm-password and code fields.
        final boolean wantReg = (m != MODE_LOGIN);

        // 注册区展开/收起
        if (!animate) {
            registerBox.setVisibility(wantReg ? View.VISIBLE : View.GONE);
        } else if (wantReg && registerBox.getVisibility() != View.VISIBLE) {
            Anim.expand(registerBox); Anim.stagger(registerBox, 55);
        } else if (!wantReg && registerBox.getVisibility() == View.VISIBLE) {
            Anim.collapse(registerBox);
        }

        // 页签高亮
        tabLogin.setBackground(m == MODE_LOGIN ? Ui.round(ctx, Ui.CARD, 9) : null);
        tabLogin.setTextColor(m == MODE_LOGIN ? Ui.RED : Ui.SUB);
        tabRegister.setBackground(m == MODE_REGISTER ? Ui.round(ctx, Ui.CARD, 9) : null);
        tabRegister.setTextColor(m == MODE_REGISTER ? Ui.RED : Ui.SUB);

        // 模式相关文案
        forgotBtn.setVisibility(m == MODE_LOGIN ? View.VISIBLE : View.GONE);
        passInput.setHint(m == MODE_RESET ? "设置新密码（至少 6 位）" : "密码（至少 6 位）");
        pass2Input.setHint(m == MODE_RESET ? "再输入一次新密码" : "再输入一次密码");
        codeLabel.setText(m == MODE_RESET ? "重置验证码" : "邮箱验证码");
        titleView.setText(m == MODE_REGISTER ? "注册" : (m == MODE_RESET ? "重置密码" : "登录"));
        subView.setText(m == MODE_REGISTER ? "注册需要邮箱验证码，验证码会发到你的邮箱"
                : (m == MODE_RESET ? "输入注册邮箱，验证通过后设置新密码"
                : "用邮箱登录，订阅与提醒跟账号走"));
        submit.setText(m == MODE_REGISTER ? "注册并登录" : (m == MODE_RESET ? "重置密码并登录" : "登录"));
        // Restores the faint colour, because tip may have left the hint red from an earlier error.
        hint.setTextColor(Ui.FAINT);
        if (m == MODE_REGISTER) hint.setText("注册即创建账号，同一个邮箱只能注册一次。");
        else if (m == MODE_RESET) hint.setText("重置成功后会直接登录。想起密码了？点上面的「登录」。");
        else hint.setText("还没有账号？点上面的「注册」，注册后自动登录。");
        if (animate) { Anim.fadeInUp(subView, 0); Anim.fadeInUp(submit, 40); }
        modeInitialized = true;
    }

    /**
     * Error messages reuse the hint line in red; the next setMode or a successful code request
     * sets it back to faint.
     */
    private void tip(String s) { hint.setTextColor(Ui.RED); hint.setText(s); }

    /** 点击发送验证码 → 弹人机验证窗，通过后拿 ticket 再真正请求 */
    private String ticket = "";
    private void startSendCode() {
        // A ticket is held from a passed captcha until its code request answers.
        if (cooldown > 0 || ticket.length() > 0) return;
        final String email = emailInput.getText().toString().trim();
        if (!email.matches("[\\w.+-]+@[\\w-]+\\.[\\w.-]+")) { tip("请先填写正确的邮箱地址"); return; }
        // Read now, so the endpoint stays the same even if the mode changes while the captcha is
        // open.
        final boolean reset = (mode == MODE_RESET);
        sendBtn.setText("验证中…");
        ticket = "";
        CaptchaDialog cap = new CaptchaDialog(act, new CaptchaDialog.OnTicket() {
            // The ticket is stored before sendCodeNow runs, because the worker thread reads the
            // field instead of taking a parameter.
            @Override public void onTicket(String t) { ticket = t; sendCodeNow(email, reset); }
        });
        cap.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                // Resets the button label only when no ticket has arrived and no countdown is
                // running, which covers closing the captcha without passing it.
                if (ticket.length() == 0 && cooldown == 0) { sendBtn.setText("获取验证码"); sendBtn.setTextColor(Ui.RED); }
            }
        });
        cap.show();
    }

    private void sendCodeNow(final String email, final boolean reset) {
        sendBtn.setText("发送中…");
        new Thread(new Runnable() { @Override public void run() {
            JSONObject body = new JSONObject();
            // A JSONException from put is swallowed, so the request goes out even if the body
            // could not be built.
            try { body.put("email", email); body.put("ticket", ticket); } catch (Exception e) {}
            final Api.Res r = Api.post(getContext(), reset ? "/api/auth/send-reset-code" : "/api/auth/send-code", body);
            act.runOnUiThread(new Runnable() { @Override public void run() {
                ticket = "";
                if (r.ok && r.data != null) {
                    // The server may set the wait time, with 60 as the default; tickCooldown then
                    // shows 60s down to 1s over about a minute before offering a new request.
                    cooldown = r.data.optInt("cooldown", 60);
                    hint.setTextColor(Ui.FAINT);
                    hint.setText((reset ? "重置验证码" : "验证码") + "已发到 " + email + "，10 分钟内有效");
                    String mockCode = r.data.optString("code", "");
                    // When the response includes a code and the code field is still empty, the
                    // code is filled in; anything the user has already typed is kept.
                    if (mockCode.length() > 0 && codeInput.getText().length() == 0) codeInput.setText(mockCode);
                    tickCooldown();
                } else {
                    sendBtn.setText("获取验证码");
                    tip(r.error.length() > 0 ? r.error : "发送失败，请稍后重试");
                }
            } });
        } }).start();
    }

    private void tickCooldown() {
        // At zero the button is re-enabled for a new request and the loop stops; otherwise it
        // shows the remaining seconds, decrements, and schedules itself again in one second.
        if (cooldown <= 0) { sendBtn.setText("重新获取"); sendBtn.setTextColor(Ui.RED); return; }
        sendBtn.setText(cooldown + "s"); sendBtn.setTextColor(Ui.FAINT);
        cooldown--;
        handler.postDelayed(new Runnable() { @Override public void run() { tickCooldown(); } }, 1000);
    }

    private void doSubmit() {
        String email = emailInput.getText().toString().trim();
        String pass = passInput.getText().toString();
        String pass2 = pass2Input.getText().toString();
        String code = codeInput.getText().toString().trim();
        final boolean reg = (mode == MODE_REGISTER);
        final boolean reset = (mode == MODE_RESET);

        if (!email.matches("[\\w.+-]+@[\\w-]+\\.[\\w.-]+")) { tip("邮箱格式不正确"); return; }
        // Applies in every mode; the password is not trimmed, so spaces count toward the six
        // characters.
        if (pass.length() < 6) { tip("密码至少 6 位"); return; }
        if (reg || reset) {
            if (!pass.equals(pass2)) { tip("两次输入的密码不一致"); return; }
            // The code must be exactly six ASCII digits; the confirmation check comes first, so a
            // password mismatch is reported before a bad code.
            if (!code.matches("\\d{6}")) { tip(reset ? "请填写 6 位重置验证码" : "请填写 6 位邮箱验证码"); return; }
        }

        // Blocks repeated submits while the request runs; the UI callback re-enables the button
        // and restores its label whatever the outcome.
        submit.setEnabled(false);
        submit.setText(reset ? "重置中…" : (reg ? "注册中…" : "登录中…"));
        new Thread(new Runnable() { @Override public void run() {
            JSONObject body = new JSONObject();
            try {
                body.put("email", email); body.put("password", pass);
                // Register sends the confirmation and the code, reset sends only the code, and
                // login sends just email and password.
                if (reg) { body.put("password2", pass2); body.put("code", code); }
                else if (reset) { body.put("code", code); }
            } catch (Exception e) {}
            String url = reg ? "/api/auth/register" : (reset ? "/api/auth/reset" : "/api/auth/login");
            final Api.Res r = Api.post(getContext(), url, body);
            act.runOnUiThread(new Runnable() { @Override public void run() {
                submit.setEnabled(true); submit.setText(reg ? "注册并登录" : (reset ? "重置密码并登录" : "登录"));
                if (r.ok && r.data != null) {
                    String token = r.data.optString("token", "");
                    String em = r.data.optJSONObject("user") != null ? r.data.optJSONObject("user").optString("email", email) : email;
                    // The token and account fields are saved before dismiss and the callback, so
                    // the callback already sees the logged-in state.
                    Api.setToken(getContext(), token);
                    Store.set(getContext(), "email", em);   // 本地账号名
                    // 保存服务端返回的昵称、头像模板与自定义头像
                    JSONObject ud = r.data.optJSONObject("user");
                    if (ud != null) {
                        Store.set(getContext(), "nickname", ud.optString("nickname", ""));
                        // When the user object has no avatar, "a1" is stored.
                        Store.set(getContext(), "avatar", ud.optString("avatar", "a1"));
                        AvatarStore.set(getContext(), ud.optString("avatarImage", ""));
                    }
                    dismiss();
                    if (cb != null) cb.onAuth(em);
                } else {
                    tip(r.error.length() > 0 ? r.error : "操作失败，请重试");
                }
            } });
        } }).start();
    }

    /**
     * Clearing the handler stops a running countdown from updating a closed dialog; this applies
     * to the close button and to a successful submit alike.
     */
    @Override public void dismiss() { handler.removeCallbacksAndMessages(null); super.dismiss(); }
}
