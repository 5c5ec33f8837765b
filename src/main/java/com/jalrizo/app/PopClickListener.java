/*
 * Each click first plays Anim.pop on the view, then forwards the same view to the wrapped
 * listener.
 */
package com.jalrizo.app;

import android.view.View;

final class PopClickListener implements View.OnClickListener {
    private final View.OnClickListener l;

    PopClickListener(View.OnClickListener l) {
        this.l = l;
    }

    @Override
    public void onClick(View v) {
        Anim.pop(v);
        l.onClick(v);
    }
}
