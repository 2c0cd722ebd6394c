/*
 * Shared static helpers that give terminal views the same text style, heading semantics, status
 * badge and press feedback. Version checks skip setters that are missing on older Android
 * releases.
 */
package com.vellebex.reader;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class TerminalPolish {
    private TerminalPolish() {
    }

    /**
     * Turns on kerning and high-quality line breaking, turns off hyphenation, and adds 2 dp of
     * extra line spacing.
     */
    static void type(TextView view) {
        view.setFontFeatureSettings("kern");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        }
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        view.setLineSpacing(TerminalStyle.dp(view.getContext(), 2), 1f);
    }

    static void heading(TextView view) {
        type(view);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Marks the view as a heading so accessibility services can navigate between headings.
            view.setAccessibilityHeading(true);
        }
    }

    /**
     * A linked badge draws a white icon on an accent background. Otherwise, the icon is tinted
     * with a readable accent color on a tint background. The badge is hidden from accessibility
     * because it is decorative.
     */
    static ImageView badge(Activity activity, TerminalStyle style, String status, boolean linked) {
        ImageView badge = new ImageView(activity);
        badge.setImageDrawable(new TerminalIcon(status, linked ? Color.WHITE
                : ReadableColors.readable(style.accent, style.tint)));
        badge.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
        badge.setBackground(style.surface(activity, linked ? style.accent : style.tint, 16,
                linked ? style.accent : style.tint));
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return badge;
    }

    static void press(Activity activity, View view) {
        // When motion is turned off, any existing press animator is removed.
        if (!TerminalStyle.motion(activity)) {
            view.setStateListAnimator(null);
            return;
        }
        StateListAnimator animator = new StateListAnimator();
        // States are matched in order, so the pressed-and-enabled state must come first. The empty
        // state set then matches every other state and restores full scale.
        animator.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, scale(view, 0.985f));
        animator.addState(new int[]{}, scale(view, 1f));
        view.setStateListAnimator(animator);
    }

    private static AnimatorSet scale(View view, float value) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, value),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, value));
        set.setDuration(TerminalTokens.MOTION_PRESS);
        return set;
    }

    private static int dp(Activity activity, int value) {
        return TerminalStyle.dp(activity, value);
    }
}
