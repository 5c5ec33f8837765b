/*
 * Starts AboutActivity using the held SettingsActivity as both Intent context and launcher; the
 * listener keeps that activity referenced while attached.
 */
package com.jalrizo.app;

import android.content.Intent;
import android.view.View;

// 关于与版本
class AboutClickListener implements View.OnClickListener {
    final SettingsActivity activity;

    AboutClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }
}
