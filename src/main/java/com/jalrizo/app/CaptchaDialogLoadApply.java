/*
 * Applies a captcha challenge reply to the dialog held by its CaptchaDialogLoadCallback, and does
 * nothing if that dialog is no longer showing. On success it stores captchaId, sets and enables
 * the slider target, and shows the dashed-target prompt; otherwise it shows the server error, or a
 * generic message, in red.
 */
package com.jalrizo.app;

class CaptchaDialogLoadApply implements Runnable {
    final CaptchaDialogLoadCallback callback;
    final Api.Res result;

    CaptchaDialogLoadApply(CaptchaDialogLoadCallback callback, Api.Res result) {
        this.callback = callback;
        this.result = result;
    }

    public void run() {
                if (!callback.dialog.isShowing()) return;
                if (result.ok && result.data != null) {
                    callback.dialog.captchaId = result.data.optString("captchaId", "");
                    // target defaults to 50 when the reply lacks it.
                    final float target = (float) result.data.optDouble("target", 50);
                    callback.dialog.slider.setTarget(target); callback.dialog.slider.setEnabled(true);
                    callback.dialog.tip.setTextColor(0xFF9CA3AF); callback.dialog.tip.setText("拖动下方的滑块，对准虚线框后松手");
                } else {
                    callback.dialog.tip.setTextColor(Ui.RED);
                    callback.dialog.tip.setText(result.error.length() > 0 ? result.error : "验证加载失败，请重试");
                }
            } 
}
