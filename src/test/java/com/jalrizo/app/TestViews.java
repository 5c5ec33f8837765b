package com.jalrizo.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds views in a view tree. */
final class TestViews {
    static boolean hasText(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (hasText(g.getChildAt(i), s)) return true;
        }
        return false;
    }

    /** The last TextView whose text is s, else the first whose text or hint contains s, or null. */
    static TextView find(View v, String s) {
        TextView exact = search(v, s, true);
        return exact != null ? exact : search(v, s, false);
    }

    private static TextView search(View v, String s, boolean exact) {
        TextView found = null;
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString();
            if (exact ? text.equals(s) : text.contains(s) || String.valueOf(((TextView) v).getHint()).contains(s)) found = (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount() && (found == null || exact); i++) {
                TextView t = search(g.getChildAt(i), s, exact);
                if (t != null) found = t;
            }
        }
        return found;
    }

    /** The first view of the given type, or null. */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = first(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The newest shown dialog of the given type, or null. */
    static <T extends android.app.Dialog> T dialog(Class<T> type) {
        T found = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (type.isInstance(d)) found = type.cast(d);
        return found;
    }

    /** Clicks the text's nearest ancestor (or itself) that has a click listener, as a tap on a row does. */
    static void tap(View v, String s) {
        View t = find(v, s);
        while (!t.hasOnClickListeners()) t = (View) t.getParent();
        t.performClick();
    }
}
