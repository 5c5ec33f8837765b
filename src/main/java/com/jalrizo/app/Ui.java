/*
 * Holds the static helpers that build the app's views, the mutable colour palette they read, and
 * the window-inset handling for full-screen screens and bottom sheets. applyTheme has to run
 * before views are built: factories such as text(), round() and card() take palette ints at
 * creation, so views already built keep the old colours, while ArrowView reads INK on every draw.
 * The inset helpers share one pattern: pad at once with an estimate from navBarFallback or
 * statusBarHeight, then replace it with live WindowInsets from a listener and, for sheets and
 * nav-anchored views, from posted re-reads. Every dimension goes through dp(), which rounds to
 * whole pixels.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared view factories, theme palette and system-bar helpers. */
public final class Ui {
    // Theme palette. Swapped at runtime by applyTheme(), so these are not final.
    public static int BG = 0xFFF3F4F6, CARD = 0xFFFFFFFF,
              INK = 0xFF16181D, SUB = 0xFF6B7280, FAINT = 0xFF9CA3AF,
              LINE = 0xFFE9EBEF, SOFT = 0xFFF3F4F6;
    // Further adaptive surface colours.
    public static int INPUT = 0xFFF6F7F9;
    public static int ROW = 0xFFF7F8FA;
    public static int CHIP = 0xFFF1F2F4;
    public static int HAIR = 0xFFF0F1F3;   // hairline divider
    public static int RED_SOFT = 0xFFFDECEE, BLUE_SOFT = 0xFFEAF1FE; // status tints
    /**
     * Read by clearNav, edgeToEdge and sheetWindow to pick bar icon appearance, so applyTheme
     * should run before those are called.
     */
    public static boolean dark = false;    // current theme
    // Fixed accents, the same in both themes.
    public static final int GREEN = 0xFF11875C, RED = 0xFFD7263D, BLUE = 0xFF2563EB,
                     AMBER = 0xFFB45309;

    /** Loads the dark/light choice from the preferences store ("dark") and
     *  pushes the matching colours into the palette. */
    public static void applyTheme(android.content.Context c) {
        // Only the exact stored string "1" selects dark; any other value, including the default
        // "0", gives the light palette.
        dark = "1".equals(Store.get(c, "dark", "0"));

        // Dark mode: dark surfaces with light reading tones.
        // Accents (GREEN/RED/BLUE/AMBER) stay fixed above.
        if (dark) {
            BG = 0xFF131417; CARD = 0xFF1E2024; SOFT = 0xFF26292E;
            INPUT = 0xFF26292E;
            ROW = 0xFF232529; CHIP = 0xFF2A2D33;
            HAIR = 0xFF26292E;
            RED_SOFT = 0xFF3B2226; BLUE_SOFT = 0xFF202B3A;
            INK = 0xFFECEDEF; SUB = 0xFFA8AEB9; FAINT = 0xFF79818B; LINE = 0xFF2B2E34;
            // The return skips the light block below, which would otherwise overwrite every dark
            // value just set.
            return;
        }

        // Light mode: the default palette.
        BG = 0xFFF3F4F6; CARD = 0xFFFFFFFF; SOFT = 0xFFF3F4F6;
        INPUT = 0xFFF6F7F9; ROW = 0xFFF7F8FA; CHIP = 0xFFF1F2F4; HAIR = 0xFFF0F1F3;
        RED_SOFT = 0xFFFDECEE; BLUE_SOFT = 0xFFEAF1FE;
        INK = 0xFF16181D; SUB = 0xFF6B7280; FAINT = 0xFF9CA3AF; LINE = 0xFFE9EBEF;
    }

    public static int dp(android.content.Context c, float d) {
        // Scales by display density and rounds to the nearest pixel; at density 2.75, 6.5 dp is
        // 17.875 px and becomes 18, and anything under half a pixel becomes 0.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, d, c.getResources().getDisplayMetrics()));
    }

    public static GradientDrawable round(android.content.Context c, int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        // The radius is given in dp and converted here, so callers pass design units rather than
        // pixels.
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    public static GradientDrawable roundStroke(android.content.Context c, int color,
            float radiusDp, int stroke, float strokeDp) {
        GradientDrawable g = round(c, color, radiusDp);
        // The stroke width is converted from dp, while the stroke argument is the stroke colour.
        g.setStroke(dp(c, strokeDp), stroke);
        return g;
    }

    public static GradientDrawable roundTop(android.content.Context c, int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        float r = dp(c, radiusDp);
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded.
        g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return g;
    }

    public static GradientDrawable circle(android.content.Context c, int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    public static TextView text(android.content.Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Drops the font's extra top and bottom padding so the text box hugs the glyphs and
        // spacing comes only from margins and paddings.
        t.setIncludeFontPadding(false);
        return t;
    }

    public static LinearLayout row(android.content.Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout column(android.content.Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    public static View spacer(android.content.Context c, int dp) {
        View v = new View(c);
        // Full width with a fixed dp height, giving a vertical gap inside a column.
        v.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(c, dp)));
        return v;
    }

    /** Horizontal gap of {@code dp} in a row. */
    public static View hSpacer(android.content.Context c, int dp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dp), 1));
        return v;
    }


    public static LinearLayout card(android.content.Context c) {
        LinearLayout l = column(c);
        // Filled with CARD as it is at call time; a later applyTheme does not recolour this card.
        l.setBackground(round(c, CARD, 16));
        int p = dp(c, 16);
        l.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 12 dp bottom margin separates consecutive cards in a column.
        lp.bottomMargin = dp(c, 12);
        l.setLayoutParams(lp);
        return l;
    }

    /** Badge colour for a line id. Null or unknown ids get a neutral grey. */
    public static int lineColor(String route) {
        // Matching is exact, so "1" or " 01" count as unknown and get the same grey as null.
        if (route == null) return 0xFF9CA3AF;
        if ("01".equals(route)) return 0xFFE4002B;
        if ("02".equals(route)) return 0xFF8FCB27;
        if ("03".equals(route)) return 0xFFF6C500;
        if ("04".equals(route)) return 0xFF5F259F;
        if ("05".equals(route)) return 0xFFA05EB5;
        if ("06".equals(route)) return 0xFFD9027D;
        if ("07".equals(route)) return 0xFFFF6900;
        if ("08".equals(route)) return 0xFF009BDE;
        if ("09".equals(route)) return 0xFF6EC5E9;
        if ("10".equals(route)) return 0xFFC1A7E2;
        if ("11".equals(route)) return 0xFF76232F;
        if ("12".equals(route)) return 0xFF007A33;
        if ("13".equals(route)) return 0xFFEF95CF;
        if ("14".equals(route)) return 0xFF827A04;
        if ("15".equals(route)) return 0xFFBBA600;
        if ("16".equals(route)) return 0xFF98D5CA;
        if ("17".equals(route)) return 0xFFBC8D6E;
        if ("18".equals(route)) return 0xFFD5A461;
        if ("41".equals(route)) return 0xFF7A9A01;
        return 0xFF9CA3AF;
    }

    /** Is this route color bright enough that dark text reads better on it? */
    private static boolean isLight(int c) {
        // Weighted channel sum using the 299/587/114 luma weights, with & 0xFF discarding the sign
        // bits of the opaque int; 0xFFF6C500 (246, 197, 0) gives 189, above 160, so its badge text
        // is dark grey, while 0xFFE4002B (228, 0, 43) gives 73 and keeps white text.
        int lum = ((c >> 16 & 0xFF) * 299 + (c >> 8 & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
        return lum > 160;
    }

    /** Tiny colored label with the route name. */
    public static TextView badge(android.content.Context c, String route, String name) {
        // White text by default; dark grey on light route colours so the name stays legible.
        TextView t = text(c, name, 9.5f, isLight(lineColor(route)) ? 0xFF333333 : Color.WHITE, true);
        t.setBackground(round(c, lineColor(route), 4));
        int p = dp(c, 3.5f);
        t.setPadding(p, dp(c, 1), p, dp(c, 1));
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /** Real status-bar height (with fallback) so full-screen headers clear it on every device. */
    public static int statusBarHeight(android.content.Context c) {
        try {
            // Looks up the platform status_bar_height dimension by name; an id of 0 means not
            // found, and both that and any exception fall through to the 24 dp estimate.
            int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return c.getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        return dp(c, 24);
    }

    /** Configures a dialog window as a full-size, bottom-anchored, dimmed sheet
     *  drawn behind transparent system bars, and keeps the sheet's bottom padding
     *  clear of the navigation bar (and the keyboard on API 30+). */
    public static void sheetWindow(Window w, View sheet, int l, int t, int r, int b) {
        // A null window does nothing, so the sheet keeps whatever padding it already has.
        if (w == null) return;
        w.setBackgroundDrawableResource(android.R.color.transparent);
        w.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        w.setGravity(Gravity.BOTTOM);
        // The window is full size with bottom gravity, so the sheet sits at the bottom while the
        // 0.32 dim covers the whole screen behind it.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                 | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setDimAmount(0.32f);

        // Transparent system bars with the content laid out behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            // clearNav picks light or dark bar icons from the theme; the older branch uses the
            // light navigation bar flag instead, which only exists from API 26.
            clearNav(w);
        } else {
            w.setNavigationBarColor(Color.TRANSPARENT);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | (!dark && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                  ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        }

        // Pad the sheet's bottom by the estimated nav-bar height until real insets arrive.
        int fallback = navBarFallback(w.getContext());
        // Padding is set before the first layout so the sheet does not draw under the navigation
        // bar while waiting for insets; l, t, r and b are the sheet's base padding and only the
        // bottom gets the extra.
        padSheet(sheet, l, t, r, b + fallback);

        // Live insets override the fallback once dispatched (API 30+ → IME + nav
        // bars; older → system-window bottom inset).
        try {
            sheet.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Insets are passed on unconsumed.
                    applySheetInsets(v, insets, l, t, r, b, fallback);
                    return insets;
                }
            });
        } catch (Throwable ignored) {}
        // Post-show re-apply — reads the root insets even if the inset listener doesn't fire.
        Runnable fix = new Runnable() {
            @Override public void run() {
                try {
                    View decor = w.getDecorView();
                    // Asks for a fresh inset dispatch, which also reaches the listener above,
                    // before reading the root insets directly.
                    decor.requestApplyInsets();
                    WindowInsets live = decor.getRootWindowInsets();
                    if (live != null) applySheetInsets(sheet, live, l, t, r, b, fallback);
                } catch (Throwable ignored) {}
            }
        };
        // Runs at once, after 120 ms and after 400 ms; each run recomputes the padding from
        // scratch, so repeated runs give the same result when insets are unchanged.
        sheet.post(fix);
        sheet.postDelayed(fix, 120);
        sheet.postDelayed(fix, 400);
    }

    private static void applySheetInsets(View v, WindowInsets insets,
            int l, int t, int r, int b, int fallback) {
        // Both start at 0 so a failed read ends up on the fallback below.
        int nb = 0, ime = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                nb = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                // The keyboard inset is only read on API 30+; on older releases ime stays 0 and
                // only the system-window bottom inset counts.
                ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
            } else {
                @SuppressWarnings("deprecation") int deprecatedNb = insets.getSystemWindowInsetBottom();
                nb = deprecatedNb;
            }
        } catch (Throwable ignored) {}
        // Takes the larger of the keyboard and navigation insets rather than their sum; nav 48 px
        // with the keyboard at 800 px pads the bottom by b + 800, and with the keyboard closed by
        // b + 48.
        int inset = Math.max(nb, ime);
        // A zero inset uses the estimate, so the bottom padding never drops to the bare base
        // value.
        padSheet(v, l, t, r, b + (inset > 0 ? inset : fallback));
    }

    /** Apply padding only when it actually changed. */
    private static void padSheet(View v, int l, int t, int r, int b) {
        if (v.getPaddingLeft() != l || v.getPaddingTop() != t
                || v.getPaddingRight() != r || v.getPaddingBottom() != b) {
            // Calls that repeat the current padding, as the three posted runs often do, leave the
            // view untouched.
            v.setPadding(l, t, r, b);
        }
    }

    /** On API 30+ makes the navigation bar transparent and sets light or dark
     *  system-bar icons to match the current theme. */
    public static void clearNav(Window w) {
        if (w == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                w.setNavigationBarColor(Color.TRANSPARENT);
                android.view.WindowInsetsController ctl = w.getInsetsController();
                if (ctl != null) {
                    int light = dark ? 0 : android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                    // The second argument is the mask, so each call changes only its own
                    // appearance bit; the light appearance, used in the light theme, gives dark
                    // icons.
                    ctl.setSystemBarsAppearance(light, android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                    int lightStatus = !dark
                            ? android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0;
                    ctl.setSystemBarsAppearance(lightStatus, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            } catch (Throwable ignored) {}
        }
    }

    /** Lets a window draw behind transparent status and navigation bars, with
     *  bar icons matching the current theme. */
    public static void edgeToEdge(Window w) {
        if (w == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                w.setDecorFitsSystemWindows(false);
                w.setStatusBarColor(Color.TRANSPARENT);
                w.setNavigationBarColor(Color.TRANSPARENT);
            } catch (Throwable ignored) {}
            clearNav(w);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setNavigationBarColor(Color.TRANSPARENT);
            // Before API 30 the status bar gets an opaque colour instead of transparency; the dark
            // literal equals the dark-theme BG, and the light case uses BG as set by applyTheme.
            w.setStatusBarColor(dark ? 0xFF131417 : BG);
            w.getDecorView().setSystemUiVisibility(dark
                    ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                     | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                    : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                     | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                     | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                     | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                         ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0)));
        }
    }

    /** Navigation-bar height in px from system resources; when that is not
     *  available, an estimate based on the navigation mode. */
    public static int navBarFallback(android.content.Context c) {
        try {
            int id = c.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // A resource value of 0 is treated as absent so the mode-based estimate is used
            // instead.
            if (id > 0) { int px = c.getResources().getDimensionPixelSize(id); if (px > 0) return px; }
        } catch (Throwable ignored) {}
        // -1 means unknown and also remains when the lookup fails, which leads to the 30 dp
        // estimate.
        int mode = -1;
        try {
            int mid = c.getResources().getIdentifier("config_navBarInteractionMode", "integer", "android");
            if (mid > 0) mode = c.getResources().getInteger(mid);
        } catch (Throwable ignored) {}
        if (mode == 2) return dp(c, 24);   // gesture navigation
        if (mode == 1) return dp(c, 40);   // 2-button
        if (mode == 0) return dp(c, 48);   // 3-button
        return dp(c, 30);                  // unknown mode
    }

    /** Bottom-anchored view: pad by the real navigation-bar inset, with the
     *  estimated height as a starting value. */
    public static void applyNavInset(View v, int l, int t, int r, int b) {
        final int fallback = navBarFallback(v.getContext());
        // The estimate applies immediately; live values below only replace it when positive, so a
        // reported zero never removes it and leaves the last positive value in place.
        v.setPadding(l, t, r, b + fallback);
        final Runnable apply = new Runnable() {
            @Override public void run() {
                try {
                    WindowInsets insets = v.getRootWindowInsets();
                    // Null before the view is attached; this run just ends and the delayed run or
                    // the listener tries again.
                    if (insets == null) return;
                    int nav;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        nav = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                    } else {
                        @SuppressWarnings("deprecation")
                        int deprecatedNav = insets.getSystemWindowInsetBottom();
                        nav = deprecatedNav;
                    }
                    if (nav > 0) v.setPadding(l, t, r, b + nav);
                } catch (Throwable ignored) {}
            }
        };
        v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                int inset = 0;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        inset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                    } else {
                        @SuppressWarnings("deprecation")
                        int deprecatedInset = insets.getSystemWindowInsetBottom();
                        inset = deprecatedInset;
                    }
                } catch (Throwable ignored) {}
                if (inset > 0) { v.setPadding(l, t, r, b + inset); }
                return insets;
            }
        });
        // Reads the root insets after the current frame and again after 200 ms, alongside the
        // listener; unlike sheetWindow, the keyboard inset is not considered.
        v.post(apply);
        v.postDelayed(apply, 200);
    }

    /** Pads the top below the status bar and the bottom above the nav bar,
     *  updating both from live insets. */
    public static void applyTopNavInset(View v, int l, int t, int r, int b) {
        int sb = statusBarHeight(v.getContext());
        int fallbackNav = navBarFallback(v.getContext());
        // The first top padding uses the resource status-bar height until the listener supplies
        // the live value.
        v.setPadding(l, t + sb, r, b + fallbackNav);
        v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // top defaults to the resource height and nav to 0, so a failed read pads the top
                // by sb and the bottom by the estimate.
                int nav = 0, top = sb;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        nav = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                        top = insets.getInsets(WindowInsets.Type.statusBars()).top;
                    } else {
                        @SuppressWarnings("deprecation") int deprecatedNav = insets.getSystemWindowInsetBottom();
                        @SuppressWarnings("deprecation") int deprecatedTop = insets.getSystemWindowInsetTop();
                        nav = deprecatedNav; top = deprecatedTop;
                    }
                } catch (Throwable ignored) {}
                // Unlike the bottom, the top takes the live value even when it is 0.
                v.setPadding(l, t + top, r, b + (nav > 0 ? nav : fallbackNav));
                return insets;
            }
        });
    }

    public static void clickable(final View v, final int rippleColor) {
        GradientDrawable content = new GradientDrawable();
        content.setShape(GradientDrawable.RECTANGLE);
        content.setCornerRadius(0);
        content.setColor(CARD);
        // With a null mask the ripple is clipped to the CARD-filled rectangle, which also becomes
        // the view's opaque background, using CARD as it is at call time.
        v.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(rippleColor), null, content));
    }

    /** Full-screen header: status-bar inset + a back arrow + a bold title. */
    public static LinearLayout topBar(android.content.Context c, String title, View.OnClickListener back) {
        int sb = statusBarHeight(c);
        LinearLayout bar = row(c);
        bar.setBackgroundColor(CARD);
        // Top padding equals the status-bar height and the bar is 54 dp plus that, so its 54 dp
        // content row sits just below the status bar.
        bar.setPadding(dp(c, 6), sb, dp(c, 16), 0);
        bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 54) + sb));
        View arrow = arrowIcon(c);
        // The arrow gets a 44 by 54 dp touch target filling the bar's content height.
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(c, 44), dp(c, 54));
        arrow.setLayoutParams(ap);
        arrow.setOnClickListener(back);
        clickable(arrow, 0x1A000000);
        bar.addView(arrow);
        bar.addView(text(c, title, 17, INK, true));
        return bar;
    }
    /** Left-pointing back arrow drawn with strokes. */
    public static View arrowIcon(android.content.Context c) { return new ArrowView(c); }

    /** Small section header above a group. */
    public static TextView section(android.content.Context c, String title) {
        TextView t = text(c, title, 12, FAINT, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // The 32 dp left margin is group's 16 dp margin plus item's 16 dp left padding, so the
        // header lines up with row titles.
        lp.leftMargin = dp(c, 32); lp.topMargin = dp(c, 20); lp.bottomMargin = dp(c, 8);
        t.setLayoutParams(lp);
        return t;
    }

    /** A rounded card-coloured container that holds a stack of [item]s. */
    public static LinearLayout group(android.content.Context c) {
        LinearLayout g = column(c);
        g.setBackground(round(c, CARD, 16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.leftMargin = dp(c, 16); lp.rightMargin = dp(c, 16);
        g.setLayoutParams(lp);
        return g;
    }

    /** A row inside a [group] — title, optional subtitle, trailing value, chevron. */
    public static LinearLayout item(android.content.Context c, String title, String subtitle, String value, boolean nav) {
        LinearLayout r = row(c);
        r.setPadding(dp(c, 16), dp(c, 14), dp(c, 14), dp(c, 14));
        LinearLayout col = column(c);
        col.addView(text(c, title, 15, INK, false));
        if (subtitle != null && subtitle.length() > 0) {
            TextView s = text(c, subtitle, 11.5f, FAINT, false);
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            sl.topMargin = dp(c, 3); col.addView(s, sl);
        }
        // Zero width with weight 1 lets the title column take all spare width, pushing the value
        // and chevron to the right end.
        r.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (value != null && value.length() > 0) {
            TextView v = text(c, value, 13, SUB, false);
            v.setSingleLine(true);
            v.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // Long values are cut to one ellipsized line and capped at 170 dp so they cannot
            // squeeze the title column.
            v.setMaxWidth(dp(c, 170));
            r.addView(v);
        }
        if (nav) {
            TextView chev = text(c, "›", 18, 0xFFC4C8CE, false);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            cl.leftMargin = dp(c, 6); r.addView(chev, cl);
        }
        return r;
    }

    /** Thin hairline divider between rows inside a [group]. */
    public static View hairline(android.content.Context c) {
        View v = new View(c);
        v.setBackgroundColor(HAIR);
        // dp(0.7) rounds to 0 on low-density screens; max keeps the line at least 1 px tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(c, 0.7f)));
        lp.leftMargin = dp(c, 16); // inset so it doesn't touch the card edge
        v.setLayoutParams(lp);
        return v;
    }

    /** Full-width thin divider. */
    public static View hline(android.content.Context c) {
        View v = new View(c);
        // Uses a fixed colour literal rather than HAIR or LINE, so this divider does not change
        // with applyTheme.
        v.setBackgroundColor(0xFFE9EBEF);
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(c, 0.7f))));
        return v;
    }

    /** Draws a left-pointing back arrow. */
    static final class ArrowView extends View {
        private final android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();
        ArrowView(android.content.Context c) { super(c); }
        /**
         * Paint style and colour are set on every draw, so INK is read at draw time and the arrow
         * follows the current theme on its next redraw.
         */
        @Override protected void onDraw(android.graphics.Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float s = dp(getContext(), 6.5f);
            p.setStyle(android.graphics.Paint.Style.STROKE);
            p.setStrokeWidth(dp(getContext(), 2.0f));
            p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            // A horizontal shaft plus a shallow arrowhead at its left end.
            p.setColor(INK);
            path.reset();
            // With s = 6.5 dp the shaft runs 1.05 s each side of centre, about 13.7 dp long, and
            // the two head strokes start 0.95 s above and below and meet at its left end.
            path.moveTo(cx + s * 1.05f, cy);
            path.lineTo(cx - s * 1.05f, cy);
            path.moveTo(cx - s * 0.15f, cy - s * 0.95f);
            path.lineTo(cx - s * 1.05f, cy);
            path.lineTo(cx - s * 0.15f, cy + s * 0.95f);
            c.drawPath(path, p);
        }
    }
}
