/*
 * Chooses a fixed seven-colour palette from the activity's "proTheme" preference and builds field,
 * button and card backgrounds from it. Unknown names and non-Activity contexts fall back to
 * "original". Every drawable is created fresh on each call, with radii and stroke widths scaled by
 * dp and radius values taken from TerminalTokens.
 */
package com.vellebex.reader;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.LinearLayout;

final class TerminalStyle {
    final int ink;
    final int accent;
    final int muted;
    final int surface;
    final int canvas;
    final int border;
    final int tint;

    private TerminalStyle(int ink, int accent, int muted, int surface, int canvas, int border, int tint) {
        this.ink = ink;
        this.accent = accent;
        this.muted = muted;
        this.surface = surface;
        this.canvas = canvas;
        this.border = border;
        this.tint = tint;
    }

    static TerminalStyle forContext(Context context) {
        String theme = context instanceof Activity ? ((Activity) context).getPreferences(Context.MODE_PRIVATE).getString("proTheme", "original") : "original";
        switch (theme) {
            case "light":
                return new TerminalStyle(0xff202124, 0xff85263e, 0xff62646c, 0xffffffff, 0xfff5f5f7, 0xffdedfe5, 0xfff5e9ed);
            case "dark":
                return new TerminalStyle(0xfff3f4f7, 0xffa43c59, 0xffb1b9c7, 0xff23262d, 0xff17191e, 0xff424752, 0xff3b2932);
            case "graphite":
                return new TerminalStyle(0xfffafbfc, 0xff9b3550, 0xffc1c8d2, 0xff30343b, 0xff24272c, 0xff4c535e, 0xff49343d);
            case "warm":
                return new TerminalStyle(0xff35312d, 0xff85263e, 0xff746b61, 0xfffffcf7, 0xfff6f3ee, 0xffded7cc, 0xffeee2d7);
            case "original":
            default:
                return new TerminalStyle(0xff20242d, 0xff85263e, 0xff626a78, 0xffffffff, 0xfff3f4f6, 0xffe3e6ec, 0xfff5e9ed);
        }
    }

    /**
     * Rounds to the nearest pixel: 12 at density 2.625 is 31.5, which becomes 32.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    GradientDrawable surface(Context context, int fill, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(context, radius));
        d.setStroke(dp(context, 1), stroke);
        return d;
    }

    /**
     * StateListDrawable uses the first matching state, so the focused entry must come before the
     * empty state set, which matches everything.
     */
    Drawable field(Context context) {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable focused = surface(context, surface, TerminalTokens.RADII_CONTROL, accent);
        // Widens the 1 dp stroke from surface() to a 2 dp focus ring.
        focused.setStroke(dp(context, 2), accent);
        s.addState(new int[] { android.R.attr.state_focused }, focused);
        s.addState(new int[] {}, surface(context, surface, TerminalTokens.RADII_CONTROL, border));
        return s;
    }

    /**
     * Primary buttons use radius 20, others the control radius. The disabled state ignores fill
     * and draws canvas with border. On an accent fill the focus ring is white so it stays visible,
     * otherwise it is accent; the ripple is likewise white on accent and a translucent tint
     * elsewhere.
     */
    Drawable action(Context context, int fill, boolean primary) {
        int radius = primary ? 20 : TerminalTokens.RADII_CONTROL;
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[] { -android.R.attr.state_enabled }, surface(context, canvas, radius, border));
        GradientDrawable focused = surface(context, fill, radius, fill == accent ? Color.WHITE : accent);
        focused.setStroke(dp(context, 2), fill == accent ? Color.WHITE : accent);
        s.addState(new int[] { android.R.attr.state_focused }, focused);
        s.addState(new int[] {}, surface(context, fill, radius, fill == accent ? accent : border));
        return new RippleDrawable(ColorStateList.valueOf(fill == accent ? 0x36ffffff : 0x2085263e), s, null);
    }

    void card(LinearLayout box) {
        box.setBackground(surface(box.getContext(), surface, TerminalTokens.RADII_CARD, border));
        box.setElevation(dp(box.getContext(), 1));
    }

    /**
     * False when the system animator duration scale is zero or the user's reduceMotion preference
     * is on.
     */
    static boolean motion(Activity activity) {
        return ValueAnimator.areAnimatorsEnabled()
                && !activity.getPreferences(Context.MODE_PRIVATE).getBoolean("reduceMotion", false);
    }
}
