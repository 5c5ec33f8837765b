/*
 * Same wrapping as PopClickListener; the wrapped listener is required, since a null one would
 * throw on the first click.
 */
package com.jalrizo.app;

import android.view.View;

// 点击时先播放 Anim.pop，再转交给原监听
final class PopClickListener2 implements View.OnClickListener {
    final View.OnClickListener l;

    PopClickListener2(View.OnClickListener l) { this.l = l; }

    @Override public void onClick(View v) {
        Anim.pop(v);
        l.onClick(v);
    }
}
