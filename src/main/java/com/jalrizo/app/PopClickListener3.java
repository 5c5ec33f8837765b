/*
 * Identical in behavior to PopClickListener: animation first, then the wrapped listener receives
 * the click.
 */
package com.jalrizo.app;

import android.view.View;

final class PopClickListener3 implements View.OnClickListener {
    final View.OnClickListener l;

    PopClickListener3(View.OnClickListener l) {
        this.l = l;
    }

    @Override
    public void onClick(View v) {
        Anim.pop(v);
        l.onClick(v);
    }
}
