/*
 * Shows a bottom-sheet slider puzzle that gets a ticket from the backend. On creation it fetches a
 * challenge from /api/auth/captcha on a background thread. On the UI thread it then either shows
 * the puzzle image with the slider target hidden, or falls back to showing the slider's dashed
 * target. Moving the slider moves the puzzle piece. Releasing it either shows a local retry hint
 * or posts the drop position, duration and point count to /api/auth/captcha/verify. A non-empty
 * ticket closes the sheet and reaches OnTicket; any other reply shows the error, resets the slider
 * and loads a fresh challenge.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 安全验证弹窗（拼图验证）。用户拖动下方滑块把拼图块移进缺口，
 * 后端校验通过后返回 ticket 并回调 onTicket。
 */
public class CaptchaDialog extends SheetDialog {
    /**
     * Receives the ticket once the server accepts a drag; it is called on the UI thread right
     * after the sheet is dismissed.
     */
    public interface OnTicket { void onTicket(String ticket); }

    private final Activity act;
    private final OnTicket cb;
    /**
     * Id of the challenge on screen, sent back by verify so the server checks the matching puzzle.
     * It stays empty until a load succeeds, and each new load replaces it; CaptchaDialogLoadApply
     * also writes it, as well as tip and slider.
     */
    String captchaId = "";
    TextView tip;
    SlideVerifyView slider;
    private ImagePuzzleView puzzle;
    /**
     * Blocks a second verify request while one is in flight; verify sets it and the reply handler
     * on the UI thread clears it.
     */
    private boolean busy = false;

    public CaptchaDialog(Activity act, OnTicket cb) {
        super(act, android.R.style.Theme_Material_Light_NoActionBar);
        this.act = act; this.cb = cb;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getContext();
        LinearLayout box = Ui.column(ctx);
        box.setBackground(Ui.roundTop(ctx, Ui.CARD, 20f));
        box.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 20));

        LinearLayout head = Ui.row(ctx);
        TextView t = Ui.text(ctx, "安全验证", 16.5f, Ui.INK, true);
        head.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = Ui.text(ctx, "✕", 17, Ui.FAINT, false);
        close.setPadding(Ui.dp(ctx, 10), 0, 0, Ui.dp(ctx, 6));
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dismiss(); } });
        head.addView(close);
        box.addView(head);

        tip = Ui.text(ctx, "正在准备验证…", 11.5f, Ui.FAINT, false);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); tipLp.topMargin = Ui.dp(ctx, 6);
        box.addView(tip, tipLp);

        // Stays hidden until a challenge with a decodable photo arrives; the no-image fallback
        // keeps it hidden.
        puzzle = new ImagePuzzleView(ctx); puzzle.setVisibility(View.GONE);
        LinearLayout.LayoutParams photoLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); photoLp.topMargin = Ui.dp(ctx, 12);
        box.addView(puzzle, photoLp);

        // Kept disabled until load delivers a target, so no drag can be reported before captchaId
        // is set.
        slider = new SlideVerifyView(ctx); slider.setEnabled(false);
        LinearLayout.LayoutParams sldLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 56)); sldLp.topMargin = Ui.dp(ctx, 16);
        box.addView(slider, sldLp);
        slider.setOnResult(new SlideVerifyView.OnResult() {
            @Override public void onResult(boolean ok, float percent, int costMs, int points, int errorCode) {
                // A failed local check sends nothing to the server. Error code 2 gets the "dragged
                // too fast" hint; every other code gets the "missed the gap" hint.
                if (!ok) {
                    tip.setTextColor(Ui.RED);
                    tip.setText(errorCode == 2 ? "拖快了一点，慢慢拖到缺口再松手" : "没有对准缺口，请再拖一次");
                    return;
                }
                // 本地判定通过、已松手：去后端校验拿 ticket
                tip.setTextColor(Ui.FAINT); tip.setText("正在校验…");
                verify(percent, costMs, points);
            }
        });
        slider.setOnMove(new SlideVerifyView.OnMove() {
            // frac is the slider's progress fraction; passing it on keeps the puzzle piece in step
            // with the thumb.
            @Override public void onMove(float frac) { puzzle.setFrac(frac); }
        });

        FrameLayout root = new FrameLayout(ctx);
        root.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        registerSheet(box);
        Ui.sheetWindow(getWindow(), box, Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 20));
        // Runs last, so every view that the load reply touches already exists.
        load();
    }

    /** 拉取一张验证码（拼图图片 + target 百分比） */
    private void load() {
        // The request blocks, so it runs on its own thread; its result is applied through
        // act.runOnUiThread because views may only be changed there.
        new Thread(new Runnable() { @Override public void run() {
            final Api.Res r = Api.post(getContext(), "/api/auth/captcha", new JSONObject());
            act.runOnUiThread(new Runnable() { @Override public void run() {
                // The sheet may have been closed during the request; in that case the reply is
                // dropped.
                if (!isShowing()) return;
                if (r.ok && r.data != null) {
                    captchaId = r.data.optString("captchaId", "");
                    final float target = (float) r.data.optDouble("target", 50);
                    slider.setTarget(target); slider.setShowTarget(false);
                    slider.setHint("向右拖动滑块完成拼图"); slider.setEnabled(true);
                    final String photoBase64 = r.data.optString("photo", "");
                    final int photoW = r.data.optInt("w", 0), photoH = r.data.optInt("h", 0);
                    final int pieceW = r.data.optInt("pieceW", 0), pieceH = r.data.optInt("pieceH", 0);
                    // When the server sends no pieceTab, it defaults to 17% of pieceW, rounded:
                    // pieceW 60 gives round(10.2) = 10.
                    final int pieceTab = r.data.optInt("pieceTab", Math.round(pieceW * 0.17f));
                    final int pieceSx = r.data.optInt("pieceX", 0), pieceSy = r.data.optInt("pieceY", 0);
                    // The image path needs a non-empty photo and positive photo and piece sizes;
                    // anything else drops to the fallback below.
                    if (photoBase64.length() > 0 && photoW > 0 && photoH > 0 && pieceW > 0 && pieceH > 0) {
                        try {
                            byte[] bytes = Base64.decode(photoBase64, Base64.DEFAULT);
                            // Base64.decode throws on malformed input and decodeByteArray returns
                            // null for bytes that are not an image; both cases fall through to the
                            // fallback.
                            Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (photo != null) {
                                puzzle.setVisibility(View.VISIBLE);
                                puzzle.setPuzzle(photo, photoW, photoH, pieceW, pieceH, pieceTab, pieceSx, pieceSy);
                                tip.setTextColor(Ui.FAINT); tip.setText("拖动下方滑块，把拼图块移进缺口后松手");
                                // Returning here skips the fallback setup below.
                                return;
                            }
                        } catch (Throwable ignored) {}
                    }
                    // 兼容无图降级
                    puzzle.setVisibility(View.GONE);
                    slider.setShowTarget(true); slider.setHint("按住滑块，拖动到虚线框");
                    tip.setTextColor(Ui.FAINT); tip.setText("拖动下方的滑块，对准虚线框后松手");
                } else {
                    tip.setTextColor(Ui.RED);
                    // The server's error text wins; the generic message covers an empty one.
                    tip.setText(r.error.length() > 0 ? r.error : "验证加载失败，请重试");
                }
            } });
        } }).start();
    }

    private void verify(final float x, final int costMs, final int points) {
        // Drops repeat releases while a request is pending.
        if (busy) return; busy = true;
        new Thread(new Runnable() { @Override public void run() {
            JSONObject p = new JSONObject();
            // x is rounded to one decimal: 42.367 becomes round(423.67) = 424, then 42.4.
            try { p.put("captchaId", captchaId); p.put("x", Math.round(x * 10) / 10.0); p.put("costMs", costMs); p.put("points", points); } catch (Exception e) {}
            final Api.Res r = Api.post(getContext(), "/api/auth/captcha/verify", p);
            act.runOnUiThread(new Runnable() { @Override public void run() {
                // Cleared before branching, so the retry after a failure can verify again.
                busy = false;
                if (r.ok && r.data != null && r.data.optString("ticket", "").length() > 0) {
                    // The sheet is dismissed before the callback runs, so the callback sees it
                    // closed.
                    dismiss();
                    if (cb != null) cb.onTicket(r.data.optString("ticket", ""));
                } else {
                    tip.setTextColor(Ui.RED);
                    tip.setText(r.error.length() > 0 ? r.error : "验证失败，请重试");
                    // After a failure the slider is reset and a fresh challenge is fetched, which
                    // replaces captchaId.
                    slider.reset(); load();
                }
            } });
        } }).start();
    }
}
