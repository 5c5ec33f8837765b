/*
 * Fetches a captcha challenge for its dialog from /api/auth/captcha off the UI thread and hands
 * the reply to CaptchaDialogLoadApply on the main thread.
 */
package com.jalrizo.app;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

class CaptchaDialogLoadCallback implements Runnable {
    final CaptchaDialog dialog;

    CaptchaDialogLoadCallback(CaptchaDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {
        Api.Res r = Api.post(dialog.getContext(), "/api/auth/captcha", new JSONObject());
        new Handler(Looper.getMainLooper()).post(new CaptchaDialogLoadApply(this, r));
    }
}
