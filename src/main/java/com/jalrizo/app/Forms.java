/*
 * Builds the app's styled input fields, buttons, cards and spacers as plain Android views, each
 * created and styled in code with colours and sizes taken from Ui. Callers add the returned views
 * to their own layouts; primary, ghost, chip and card already carry LinearLayout params.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared form-building helpers so screens stay declarative. */
public final class Forms {
    private Forms() {}

    public static EditText edit(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextSize(14.5f);
        e.setSingleLine(true);
        e.setTextColor(Ui.INK);
        e.setHintTextColor(Ui.FAINT);
        e.setBackground(Ui.round(c, Ui.INPUT, 12));
        e.setPadding(Ui.dp(c, 14), 0, Ui.dp(c, 14), 0);
        // The text class is always set and a nonzero inputType is OR-ed in as a variation, so
        // password gives TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD.
        e.setInputType(InputType.TYPE_CLASS_TEXT | (inputType != 0 ? inputType : 0));
        return e;
    }

    public static EditText number(Context c, String hint) {
        EditText e = edit(c, hint, 0);
        // Replaces the text class set by edit entirely, so the field takes digits only.
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        return e;
    }

    public static EditText password(Context c, String hint) {
        return edit(c, hint, InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /** Muted label above an input. */
    public static View labeled(Context c, String label, View input) {
        LinearLayout w = Ui.column(c);
        w.addView(Ui.text(c, label, 11.5f, Ui.SUB, false));
        // The input spans the column at the fixed height from Ui.dp(c, 46),
        // spaced below its label by the top margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(c, 46));
        lp.topMargin = Ui.dp(c, 6);
        // The input must not already have a parent, because addView throws if it does.
        w.addView(input, lp);
        return w;
    }

    public static TextView primary(Context c, String text) {
        TextView t = Ui.text(c, text, 14, Color.WHITE, true);
        t.setGravity(Gravity.CENTER);
        // The fill uses the same colour int that chip uses for its text, which ties the two styles
        // together.
        t.setBackground(Ui.round(c, Ui.RED, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(c, 46));
        t.setLayoutParams(lp);
        return t;
    }

    /** Full-width secondary (ghost) button. */
    public static TextView ghost(Context c, String text) {
        TextView t = Ui.text(c, text, 13, Ui.SUB, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.roundStroke(c, Ui.LINE, 12, Ui.LINE, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(c, 46));
        t.setLayoutParams(lp);
        return t;
    }

    /** Compact chip/button. */
    public static TextView chip(Context c, String text) {
        TextView t = Ui.text(c, text, 12, Ui.RED, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.round(c, Ui.RED_SOFT, 10));
        t.setPadding(Ui.dp(c, 12), 0, Ui.dp(c, 12), 0);
        // A chip is as wide as its text plus padding, unlike the full-width buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(c, 46));
        t.setLayoutParams(lp);
        return t;
    }

    /** Vertical card container. */
    public static LinearLayout card(Context c) {
        LinearLayout l = Ui.column(c);
        l.setBackground(Ui.round(c, Ui.CARD, 16));
        l.setPadding(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16));
        // Full width, with the height wrapping the children and a top margin separating stacked
        // cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 12);
        l.setLayoutParams(lp);
        return l;
    }

    public static void space(LinearLayout parent, int dp) {
        // A one-pixel-wide empty view whose height sets the vertical gap in the parent.
        parent.addView(new View(parent.getContext()), new LinearLayout.LayoutParams(1, Ui.dp(parent.getContext(), dp)));
    }
}
