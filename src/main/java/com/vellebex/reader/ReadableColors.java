/*
 * Measures contrast between ARGB colors and adjusts a foreground until its ratio against the
 * background is at least 4.6. ratio first composites the foreground over the background by its
 * alpha, then compares the sRGB relative luminance of both. readable bisects a blend toward black
 * or white, whichever contrasts more with the background.
 */
package com.vellebex.reader;

/** Uygulama düzeyinde kontrast güvencesi sağlar. */
final class ReadableColors {
    /**
     * Reads red, green and blue from bits 16–23, 8–15 and 0–7 and ignores alpha.
     */
    static double luminance(int color) {
        return 0.2126 * linear((color >> 16) & 255)
                + 0.7152 * linear((color >> 8) & 255) + 0.0722 * linear(color & 255);
    }

    private static double linear(int channel) {
        double value = channel / 255.0;
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    /**
     * Blends by the foreground's alpha and always returns an opaque color; alpha 0 yields the
     * background itself.
     */
    static int over(int foreground, int background) {
        double alpha = ((foreground >>> 24) & 255) / 255.0;
        int red = (int) Math.round(((foreground >> 16) & 255) * alpha
                + ((background >> 16) & 255) * (1 - alpha));
        int green = (int) Math.round(((foreground >> 8) & 255) * alpha
                + ((background >> 8) & 255) * (1 - alpha));
        int blue = (int) Math.round((foreground & 255) * alpha + (background & 255) * (1 - alpha));
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    static double ratio(int foreground, int background) {
        double first = luminance(over(foreground, background));
        double second = luminance(background);
        return (Math.max(first, second) + 0.05) / (Math.min(first, second) + 0.05);
    }

    static int readable(int foreground, int background) {
        if (ratio(foreground, background) >= 4.6) return foreground;
        int over = over(foreground, background);
        // The target is pure black (0) or white (255), whichever gives the higher ratio against
        // this background.
        int target = ratio(0xff000000, background) > ratio(0xffffffff, background) ? 0 : 255;
        double low = 0, high = 1;
        // Eighteen halvings narrow the blend amount. high moves only to amounts that passed, so
        // the result is the smallest passing blend found, or the full target if none passed.
        for (int i = 0; i < 18; i++) {
            double middle = (low + high) / 2;
            if (ratio(mix(over, target, middle), background) >= 4.6) high = middle;
            else low = middle;
        }
        return mix(over, target, high);
    }

    /** Her kanalı aynı hedef değere (0 veya 255) doğru karıştırır. */
    private static int mix(int from, int to, double amount) {
        // Amount 0 keeps from and amount 1 gives the target in every channel. The input is already
        // opaque from over, so its alpha is not used.
        int red = (int) Math.round(((from >> 16) & 255)
                + (to - ((from >> 16) & 255)) * amount);
        int green = (int) Math.round(((from >> 8) & 255)
                + (to - ((from >> 8) & 255)) * amount);
        int blue = (int) Math.round((from & 255) + (to - (from & 255)) * amount);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }
}
