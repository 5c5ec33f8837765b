/*
 * Base of every screen: starts another screen with a given enter and exit transition.
 */
package com.jalrizo.app;

import android.app.Activity;
import android.content.Intent;

/** 所有页面的基类。 */
public class BaseActivity extends Activity {

    /** 打开另一页并带上进出动画（R.anim 的滑动）。 */
    public void startActivityWithAnim(Intent i, int enterAnim, int exitAnim) {
        startActivity(i);
        overridePendingTransition(enterAnim, exitAnim);
    }
}
