/*
 * Holds the activity strongly; each click replaces its content view through build(), so every
 * settings row is constructed again.
 */
package com.jalrizo.app;

import android.view.View;

// 点击重建设置页
class RefreshClickListener implements View.OnClickListener {
    final SettingsActivity activity;

    RefreshClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.build();
    }
}
