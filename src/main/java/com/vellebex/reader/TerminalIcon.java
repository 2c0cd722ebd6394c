/*
 * Draws one of a fixed set of outline icons, chosen by a string key, as round-capped strokes on a
 * 24 by 24 unit grid that is stretched to the drawable's bounds. The constructor configures one
 * shared stroke paint. draw() saves the canvas, moves and scales it to the bounds, then dispatches
 * on the key to the line, box, cube and qr helpers or to direct circle, arc and path calls, and
 * restores the canvas. ensureReadable, setAlpha and setColorFilter change that same paint and
 * request a redraw, so they affect every later draw.
 */
package com.vellebex.reader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class TerminalIcon extends Drawable {
    /**
     * Key that selects the shape in draw(); any value without a matching case draws the grid
     * shape, but it must not be null because a switch on a null String throws
     * NullPointerException.
     */
    private final String kind;
    /**
     * The single paint every shape is stroked with; its colour, alpha and filter are changed in
     * place by the methods below rather than stored separately.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    TerminalIcon(String kind, int colour) {
        this.kind = kind;
        paint.setColor(colour);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units because it is applied after the canvas is scaled; for 48 by
        // 48 pixel bounds the scale is 2, so strokes come out about 3.3 pixels wide.
        paint.setStrokeWidth(1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Feeds the paint's current colour, including any earlier adjustment or alpha, and the given
     * background into ReadableColors.readable and stores the result, so repeated calls start from
     * the last result rather than the constructor colour.
     */
    void ensureReadable(int background) {
        paint.setColor(ReadableColors.readable(paint.getColor(), background));
        // Asks the drawable's holder to redraw, since the paint has changed but the bounds have
        // not.
        invalidateSelf();
    }

    /**
     * Strokes an open polyline through x,y pairs: the first pair is the start and each later pair
     * adds a segment, so line(c, 3, 10, 12, 3, 21, 10) draws two segments forming a roof peak. The
     * argument count must be even and at least two; an odd count makes the loop read one past the
     * end.
     */
    private void line(Canvas c, float... points) {
        Path p = new Path();
        p.moveTo(points[0], points[1]);
        // Steps by two so that i always points at an x and i + 1 at its y.
        for (int i = 2; i < points.length; i += 2) p.lineTo(points[i], points[i + 1]);
        c.drawPath(p, paint);
    }

    /**
     * Rounded rectangle outline in grid units, using the same corner radius on both axes.
     */
    private void box(Canvas c, float l, float t, float r, float b, float radius) {
        c.drawRoundRect(l, t, r, b, radius, radius, paint);
    }

    /**
     * Outlines an isometric box inside the size by size square at (x, y). The hexagon runs through
     * the top middle, the right edge at one quarter and three quarters of the height, the bottom
     * middle and the left edge. Two more strokes meet at the square's centre to mark the top face
     * and the front corner. With cube(c, 3, 11, 10) the outline starts at (8, 11) and the inner
     * edges meet at (8, 16).
     */
    private void cube(Canvas c, float x, float y, float size) {
        float half = size / 2;
        line(c, x + half, y, x + size, y + size / 4f, x + size, y + size * 0.75f,
                x + half, y + size, x, y + size * 0.75f, x, y + size / 4f, x + half, y);
        // Both top-face edges end at the centre point, which the next stroke continues straight
        // down to the bottom vertex.
        line(c, x, y + size / 4f, x + half, y + half, x + size, y + size / 4f);
        line(c, x + half, y + half, x + half, y + size);
    }

    /**
     * Three corner squares of side 6 inside the 3 to 21 range, plus a notched square and a short
     * tick in the fourth corner; only the "qr" key uses it.
     */
    private void qr(Canvas c) {
        box(c, 3, 3, 9, 9, 1);
        box(c, 15, 3, 21, 9, 1);
        box(c, 3, 15, 9, 21, 1);
        // The path returns to its start point without close(), so the corner at (15, 15) is drawn
        // as two round caps rather than a join.
        line(c, 15, 15, 18, 15, 18, 18, 21, 18, 21, 21, 15, 21, 15, 15);
        line(c, 21, 13, 21, 14);
    }

    @Override public void draw(Canvas c) {
        // Paired with restore() after the switch so the translate and scale below do not carry
        // over to whatever the caller draws next on the same canvas.
        c.save();
        Rect b = getBounds();
        // Icons are drawn on a 24x24 grid scaled to the bounds.
        c.translate(b.left, b.top);
        // Maps grid units to pixels separately on each axis: for bounds 10, 10 to 58, 34 the scale
        // is 2 horizontally and 1 vertically, so non-square bounds stretch both the shapes and the
        // stroke width.
        c.scale(b.width() / 24f, b.height() / 24f);
        switch (kind) {
            case "home":
                line(c, 3, 10, 12, 3, 21, 10);
                line(c, 5, 9, 5, 21, 9, 21, 9, 15, 15, 15, 15, 21, 19, 21, 19, 9);
                break;
            case "vehicle":
                box(c, 2, 6, 14, 17, 1.5f);
                line(c, 14, 9, 18, 9, 22, 13, 22, 17, 20, 17);
                line(c, 8, 17, 16, 17);
                c.drawCircle(5.5f, 18, 2f, paint);
                c.drawCircle(18, 18, 2f, paint);
                break;
            case "vehicleQr":
                box(c, 2, 12, 12, 18, 1);
                line(c, 12, 13, 16, 13, 20, 16, 20, 18, 19, 18);
                line(c, 7, 18, 14, 18);
                c.drawCircle(5, 19, 1.7f, paint);
                c.drawCircle(16, 19, 1.7f, paint);
                box(c, 13, 2, 16, 5, 0.4f);
                box(c, 19, 2, 22, 5, 0.4f);
                box(c, 13, 8, 16, 11, 0.4f);
                line(c, 19, 8, 22, 8, 22, 11, 20, 11);
                break;
            case "employee":
                // Closed outline made from a single polyline that starts and ends at the two
                // collar points, which the curve below then joins.
                line(c, 8, 3, 5, 4, 2, 8, 6, 11, 7, 9, 7, 21, 17, 21, 17, 9, 18, 11, 22, 8, 19, 4, 16, 3);
                Path chest = new Path();
                chest.moveTo(8, 3);
                chest.cubicTo(9, 7, 15, 7, 16, 3);
                c.drawPath(chest, paint);
                break;
            case "in":
                cube(c, 3, 11, 10);
                line(c, 18, 3, 18, 14);
                line(c, 14.5f, 10.5f, 18, 14, 21.5f, 10.5f);
                break;
            case "out":
                cube(c, 3, 11, 10);
                line(c, 18, 14, 18, 3);
                line(c, 14.5f, 6.5f, 18, 3, 21.5f, 6.5f);
                break;
            case "stock":
                cube(c, 6, 2, 12);
                line(c, 3, 14, 3, 18, 12, 22, 21, 18, 21, 14);
                line(c, 12, 18, 12, 22);
                break;
            case "partCard":
                box(c, 2.5f, 3, 21.5f, 21, 2);
                c.drawCircle(9, 11, 3.5f, paint);
                c.drawCircle(9, 11, 1, paint);
                line(c, 9, 6, 9, 7.5f);
                line(c, 9, 14.5f, 9, 16);
                line(c, 4, 11, 5.5f, 11);
                line(c, 12.5f, 11, 14, 11);
                line(c, 15.5f, 8, 18.5f, 8);
                line(c, 15.5f, 12, 18.5f, 12);
                line(c, 6, 18, 18.5f, 18);
                break;
            case "partAdd":
                cube(c, 2, 6, 12);
                line(c, 18, 11, 18, 20);
                line(c, 13.5f, 15.5f, 22.5f, 15.5f);
                break;
            case "blueprint":
                box(c, 2.5f, 3.5f, 21.5f, 20.5f, 1.5f);
                line(c, 5, 7, 10, 7);
                line(c, 5, 10, 9, 10);
                line(c, 5, 17, 19, 17);
                Path pin = new Path();
                pin.moveTo(15, 5.5f);
                pin.cubicTo(12, 5.5f, 11.5f, 9, 12.5f, 10.5f);
                pin.lineTo(15, 14);
                pin.lineTo(17.5f, 10.5f);
                pin.cubicTo(18.5f, 9, 18, 5.5f, 15, 5.5f);
                pin.close();
                c.drawPath(pin, paint);
                c.drawCircle(15, 9, 0.7f, paint);
                break;
            case "workshop3d":
                cube(c, 5, 4, 14);
                line(c, 3, 19, 6, 21, 9, 21);
                line(c, 21, 5, 21, 2, 18, 2);
                line(c, 4, 18, 3, 19, 3, 16);
                line(c, 20, 3, 21, 2, 21, 5);
                break;
            case "camera":
                box(c, 2.5f, 7, 21.5f, 20, 2);
                line(c, 6, 7, 7.5f, 4, 12, 4, 13.5f, 7);
                c.drawCircle(12, 13.5f, 3.2f, paint);
                line(c, 17, 10, 18, 10);
                break;
            case "photoFile":
                box(c, 2.5f, 3, 21.5f, 21, 2);
                c.drawCircle(8, 8, 1.3f, paint);
                line(c, 4.5f, 17, 9, 12.5f, 12, 15.5f, 15, 12, 19.5f, 17);
                break;
            case "materialIssue":
                box(c, 2, 9, 13, 17, 1.5f);
                line(c, 13, 11, 17, 11, 21, 15, 21, 17, 20, 17);
                line(c, 8, 17, 15, 17);
                c.drawCircle(5, 18, 2f, paint);
                c.drawCircle(17, 18, 2f, paint);
                line(c, 8, 4, 16, 4, 13, 1.5f);
                line(c, 16, 4, 13, 6.5f);
                break;
            case "orders":
                // The outline leaves a gap at the top between x 8 and x 17, which the rounded box
                // on the next line fills.
                line(c, 8, 4, 5, 4, 5, 21, 20, 21, 20, 4, 17, 4);
                box(c, 8, 2, 17, 6, 1.5f);
                line(c, 8, 11, 9.5f, 12.5f, 12, 10);
                line(c, 15, 11, 17, 11);
                line(c, 8, 16, 9.5f, 17.5f, 12, 15);
                line(c, 15, 16, 17, 16);
                break;
            case "save":
                line(c, 4, 3, 17, 3, 20, 6, 20, 21, 4, 21, 4, 3);
                line(c, 7, 3, 7, 9, 16, 9, 16, 3);
                box(c, 7, 13, 17, 21, 1);
                break;
            case "transfer":
                line(c, 3, 6, 21, 6, 17, 2);
                line(c, 21, 18, 3, 18, 7, 22);
                box(c, 4, 10, 9, 14, 0.8f);
                box(c, 15, 10, 20, 14, 0.8f);
                line(c, 11, 12, 13, 12);
                break;
            case "search":
                c.drawCircle(10.5f, 10.5f, 7, paint);
                line(c, 16, 16, 21, 21);
                break;
            case "barcode":
                line(c, 3, 7, 3, 3, 7, 3);
                line(c, 17, 3, 21, 3, 21, 7);
                line(c, 3, 17, 3, 21, 7, 21);
                line(c, 17, 21, 21, 21, 21, 17);
                // Four vertical bars between the corner brackets drawn above, each from y 7.5 to
                // 16.5.
                for (float bx : new float[] {7, 10, 14, 17}) line(c, bx, 7.5f, bx, 16.5f);
                break;
            case "priceBarcode":
                line(c, 3, 3, 12, 3, 21, 12, 12, 21, 3, 12, 3, 3);
                c.drawCircle(7, 7, 1, paint);
                line(c, 8, 12, 12, 16);
                line(c, 10, 10, 14, 14);
                line(c, 12, 8, 16, 12);
                break;
            case "qr":
                qr(c);
                break;
            case "operations":
                box(c, 4, 3, 20, 21, 2);
                for (float oy : new float[] {8, 12, 16}) {
                    c.drawCircle(8, oy, 0.6f, paint);
                    line(c, 11, oy, 16, oy);
                }
                break;
            case "history":
                // Canvas angles run clockwise from the positive x axis because y grows downward,
                // so starting at -80 degrees (just right of top) and sweeping 285 degrees leaves
                // an open gap in the upper left, where the arrowhead on the next line sits.
                c.drawArc(3, 3, 21, 21, -80, 285, false, paint);
                line(c, 2, 8, 4, 12, 8, 10);
                line(c, 12, 7, 12, 12, 16, 14);
                break;
            case "fuel":
                box(c, 4, 3, 14, 21, 1.5f);
                box(c, 7, 6, 11, 11, 0.5f);
                line(c, 2, 21, 16, 21);
                line(c, 14, 13, 17, 13, 17, 18);
                // A sweep from 0 to 180 degrees passes through 90, the bottom, so this draws the
                // lower half of the small circle and joins the vertical strokes at (17, 18) and
                // (21, 18).
                c.drawArc(17, 16, 21, 20, 0, 180, false, paint);
                line(c, 21, 18, 21, 8, 18, 5);
                line(c, 18, 5, 18, 9, 21, 9);
                break;
            case "maintenance":
                Path wrench = new Path();
                wrench.moveTo(14, 3);
                wrench.cubicTo(11, 2, 8, 4, 8, 7);
                wrench.lineTo(8.5f, 9.5f);
                wrench.lineTo(3.5f, 14.5f);
                wrench.cubicTo(0.5f, 17.5f, 6.5f, 23.5f, 9.5f, 20.5f);
                wrench.lineTo(14.5f, 15.5f);
                wrench.lineTo(17, 16);
                wrench.cubicTo(20, 16, 22, 13, 21, 10);
                wrench.lineTo(17.5f, 13.5f);
                wrench.lineTo(13, 9);
                wrench.lineTo(16.5f, 5.5f);
                wrench.lineTo(14, 3);
                wrench.close();
                c.drawPath(wrench, paint);
                c.drawCircle(6.5f, 17.5f, 0.7f, paint);
                break;
            case "lubrication":
                line(c, 3, 10, 12, 10, 15, 13, 12, 19, 4, 19, 3, 10);
                line(c, 5, 10, 5, 6, 10, 6, 10, 10);
                line(c, 15, 13, 19, 8, 21, 8);
                Path drop = new Path();
                drop.moveTo(20, 13);
                drop.cubicTo(19, 15, 17.5f, 16.5f, 17.5f, 18);
                drop.cubicTo(17.5f, 21.5f, 22.5f, 21.5f, 22.5f, 18);
                drop.cubicTo(22.5f, 16.5f, 21, 15, 20, 13);
                c.drawPath(drop, paint);
                break;
            case "adblue":
                Path tank = new Path();
                tank.moveTo(12, 2.5f);
                tank.cubicTo(10, 6.5f, 4.5f, 11, 4.5f, 14.5f);
                tank.cubicTo(4.5f, 24, 19.5f, 24, 19.5f, 14.5f);
                tank.cubicTo(19.5f, 11, 14, 6.5f, 12, 2.5f);
                c.drawPath(tank, paint);
                // Starts at the bottom (90 degrees) and sweeps 85 degrees toward the left, giving
                // a short curved mark inside the outline.
                c.drawArc(8, 12, 15, 18, 90, 85, false, paint);
                break;
            case "alert":
                line(c, 12, 3, 2.5f, 20, 21.5f, 20, 12, 3);
                line(c, 12, 9, 12, 13);
                c.drawCircle(12, 16.5f, 0.4f, paint);
                break;
            case "shield":
                Path shield = new Path();
                shield.moveTo(12, 2.5f);
                shield.lineTo(20, 5.5f);
                shield.lineTo(20, 11);
                shield.cubicTo(20, 16, 16, 19.5f, 12, 21.5f);
                shield.cubicTo(8, 19.5f, 4, 16, 4, 11);
                shield.lineTo(4, 5.5f);
                shield.close();
                c.drawPath(shield, paint);
                line(c, 8, 11.5f, 11, 14.5f, 16, 9.5f);
                break;
            case "document":
                line(c, 5, 2.5f, 14, 2.5f, 20, 8.5f, 20, 21.5f, 5, 21.5f, 5, 2.5f);
                line(c, 14, 2.5f, 14, 8.5f, 20, 8.5f);
                line(c, 8.5f, 12, 16.5f, 12);
                line(c, 8.5f, 16, 16.5f, 16);
                line(c, 8.5f, 19, 13, 19);
                break;
            case "count":
                line(c, 8, 4, 5, 4, 5, 21, 20, 21, 20, 4, 17, 4);
                box(c, 8, 2, 17, 6, 1.5f);
                line(c, 8, 11, 10, 13, 14, 9);
                line(c, 8, 17, 16, 17);
                break;
            case "queue":
                box(c, 3, 3, 21, 8, 1.5f);
                box(c, 3, 16, 21, 21, 1.5f);
                line(c, 8, 11, 8, 13);
                line(c, 6.5f, 12, 8, 13.5f, 9.5f, 12);
                line(c, 16, 13, 16, 11);
                break;
            case "values":
                box(c, 4, 2.5f, 20, 21.5f, 2);
                box(c, 7, 5.5f, 17, 10, 0.6f);
                line(c, 8, 14, 10, 14);
                line(c, 14, 14, 16, 14);
                line(c, 8, 18, 10, 18);
                line(c, 14, 18, 16, 18);
                break;
            case "settings":
                line(c, 3, 6, 7, 6);
                line(c, 11, 6, 21, 6);
                c.drawCircle(9, 6, 2, paint);
                line(c, 3, 12, 13, 12);
                line(c, 17, 12, 21, 12);
                c.drawCircle(15, 12, 2, paint);
                line(c, 3, 18, 7, 18);
                line(c, 11, 18, 21, 18);
                c.drawCircle(9, 18, 2, paint);
                break;
            case "menu":
                for (float my : new float[] {6, 12, 18}) line(c, 4, my, 20, my);
                break;
            case "palette":
                Path palette = new Path();
                palette.moveTo(12, 3);
                palette.cubicTo(6.5f, 3, 3, 7, 3, 12);
                palette.cubicTo(3, 18, 7.5f, 21, 11.5f, 21);
                palette.cubicTo(15, 21, 12, 17, 15, 16);
                palette.cubicTo(18, 15, 21, 16, 21, 12);
                palette.cubicTo(21, 7, 17, 3, 12, 3);
                c.drawPath(palette, paint);
                c.drawCircle(8, 8, 1, paint);
                c.drawCircle(14, 7, 1, paint);
                c.drawCircle(17, 11, 1, paint);
                c.drawCircle(7, 14, 1, paint);
                break;
            case "grid":
            default:
                // Two by two squares of side 7 at 3 and 14 on each axis, so they cover 3 to 10 and
                // 14 to 21. The default label shares this body with "grid". Cases listed after it
                // still match their own keys, because a Java switch uses default only when no
                // label matches, wherever it is placed.
                for (int gx : new int[] {3, 14}) for (int gy : new int[] {3, 14}) box(c, gx, gy, gx + 7, gy + 7, 1.5f);
                break;
            case "lock":
                box(c, 5, 10, 19, 21, 2);
                // A sweep from 180 to 360 degrees goes over 270, the top, so this is the upper
                // half of the ellipse, whose centre height of 8 is where the two leg strokes below
                // begin.
                c.drawArc(8, 2, 16, 14, 180, 180, false, paint);
                line(c, 8, 8, 8, 10);
                line(c, 16, 8, 16, 10);
                line(c, 12, 14, 12, 17);
                break;
            case "arrow":
                line(c, 9, 5, 16, 12, 9, 19);
                break;
            case "add":
                line(c, 12, 4, 12, 20);
                line(c, 4, 12, 20, 12);
                break;
            case "back":
                line(c, 20, 12, 4, 12, 10, 6);
                line(c, 4, 12, 10, 18);
                break;
            case "exit":
                line(c, 10, 3, 4, 3, 4, 21, 10, 21);
                line(c, 9, 12, 21, 12, 17, 8);
                line(c, 21, 12, 17, 16);
                break;
            case "check":
                c.drawCircle(12, 12, 9, paint);
                line(c, 7, 12, 10, 15, 17, 8);
                break;
            case "info":
                c.drawCircle(12, 12, 9, paint);
                line(c, 12, 11, 12, 17);
                c.drawCircle(12, 7, 0.5f, paint);
                break;
            case "wifi":
                // Both arcs are centred on 270 degrees (straight up) and span 45 degrees to each
                // side, so they open downward toward the dot at (12, 18).
                c.drawArc(2, 4, 22, 22, 225, 90, false, paint);
                c.drawArc(6, 9, 18, 21, 225, 90, false, paint);
                c.drawCircle(12, 18, 1, paint);
                break;
            case "update":
                Path refresh = new Path();
                refresh.moveTo(19, 7);
                refresh.cubicTo(17.4f, 4.5f, 14.9f, 3, 12, 3);
                refresh.cubicTo(7, 3, 3, 7, 3, 12);
                refresh.cubicTo(3, 17, 7, 21, 12, 21);
                refresh.cubicTo(16, 21, 19.5f, 18.4f, 20.6f, 14.8f);
                c.drawPath(refresh, paint);
                // The arrowhead's corner at (19, 7) is the same point where the refresh curve
                // starts.
                line(c, 14, 7, 19, 7, 19, 2);
                break;
        }
        // Undoes save(), so draw() leaves the canvas matrix as it found it.
        c.restore();
    }

    /**
     * Alpha is part of the paint colour, so a later ensureReadable call passes this alpha into
     * ReadableColors.readable and stores the full colour it returns.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Reported as translucent whatever the alpha, because the strokes cover only part of the
     * bounds.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
