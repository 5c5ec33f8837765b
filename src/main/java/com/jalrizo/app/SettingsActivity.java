/*
 * Hosts the settings view and reacts to its callbacks by rebuilding the content, recreating the
 * activity on a theme change, or finishing on back. It also completes the two notification
 * permission requests, turning on the matching stored flag and scheduler when granted.
 */
package com.jalrizo.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

/** 设置子页：账户 / 乘坐时间 / 提醒 / 深色模式。从"我的"页进入，顶栏返回。 */
public class SettingsActivity extends BaseActivity {
    /** 上次构建时的登录状态；onResume 发现变化（如在账号安全里退出登录）就重建。 */
    private boolean authAtBuild = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Api.init(this);
        build();
    }

    @Override protected void onResume() {
        super.onResume();
        if (Api.loggedIn() != authAtBuild) build();
    }

    final void build() {
        authAtBuild = Api.loggedIn();
        setContentView(SettingsView.build(this, new SettingsView.Cb() {
            @Override public void onCycleChanged() {}
            @Override public void onThemeChanged() { recreate(); }          // 主题变化后重建 Activity
            @Override public void onRefresh() { build(); }                  // 重建设置页
            @Override public void onBack() { finish(); }
        }));
        Ui.edgeToEdge(getWindow());
    }

    // 权限授予 → 设开关 + 立即按该类排程
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // Only the first result is checked; an empty result array, as with a cancelled request,
        // counts as denied.
        boolean granted = r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED;
        if (code == 7001) {
            if (granted) { Store.set(this, "notifyEnable", "1"); NotifyScheduler.schedule(this); Toast.makeText(this, "已开启每日乘车提醒", Toast.LENGTH_SHORT).show(); }
            else Toast.makeText(this, "未授予通知权限，无法提醒", Toast.LENGTH_SHORT).show();
            // Rebuilt in both outcomes so the toggles reflect the stored flag.
            build();
        } else if (code == 7002) {
            if (granted) { Store.set(this, "slotNotify", "1"); SlotNotify.scheduleFromStore(this); Toast.makeText(this, "已开启到点累计通知", Toast.LENGTH_SHORT).show(); }
            else Toast.makeText(this, "未授予通知权限，无法通知", Toast.LENGTH_SHORT).show();
            build();
        }
    }
}
