/*
 * Shared design constants used as plain integers: spacing, type sizes, touch target size, corner
 * radii and motion durations, plus colours as packed ARGB. The private constructor keeps the class
 * from being instantiated.
 */
package com.vellebex.reader;

final class TerminalTokens {
    private TerminalTokens() {}

    /**
     * Unscaled numbers; callers convert them, as TerminalStyle does for radii with dp().
     */
    static final int SPACE_XS = 4;
    static final int SPACE_SM = 8;
    static final int SPACE_MD = 12;
    static final int SPACE_LG = 16;
    static final int SPACE_XL = 24;

    /**
     * All colours here are fully opaque, with alpha 0xff in the top byte.
     */
    static final int SURFACE = 0xffffffff;
    static final int SURFACE_SUBTLE = 0xfff8f8fa;
    static final int CANVAS = 0xfff3f4f6;
    static final int TEXT_PRIMARY = 0xff20242d;
    static final int TEXT_SECONDARY = 0xff626a78;
    static final int BORDER = 0xffe3e6ec;
    static final int FOCUS_RING = 0xff85263e;

    static final int SIDEBAR = 0xff24272f;
    static final int SIDEBAR_SELECTED = 0xff85263e;
    static final int SIDEBAR_SELECTION_MARKER = 0xfff2cbd5;
    static final int SIDEBAR_HOVER = 0xff343842;
    static final int SIDEBAR_TEXT = 0xffffffff;
    static final int SIDEBAR_TEXT_SECONDARY = 0xffd4d8e1;

    static final int TYPE_SMALL = 13;
    static final int TYPE_BODY = 15;
    static final int TYPE_TITLE = 20;
    static final int TYPE_HEADING = 30;
    static final int TYPE_VALUE = 34;

    static final int TOUCH_TARGET = 48;

    /**
     * TerminalStyle passes these through dp(), so they are density-independent values.
     */
    static final int RADII_CARD = 20;
    static final int RADII_PANEL = 24;
    static final int RADII_CONTROL = 12;

    static final int MOTION_HOVER = 140;
    static final int MOTION_PRESS = 100;
    static final int MOTION_PAGE = 200;
    static final int MOTION_OPEN = 260;
    static final int MOTION_CLOSE = 180;

    /**
     * Same value as FOCUS_RING and SIDEBAR_SELECTED, so changing the brand colour means changing
     * all three.
     */
    static final int BRAND = 0xff85263e;
    static final int BRAND_HOVER = 0xff702036;
    static final int ON_BRAND = 0xffffffff;

    static final int ALARM_SURFACE = 0xffffebeb;
    static final int ALARM_TEXT = 0xff90192c;
    static final int ALARM = 0xffab2736;
}
