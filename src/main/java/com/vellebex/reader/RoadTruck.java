/*
 * Draws the truck and a trail of letters travelling along the two ribbon paths of RoadLogoView. A
 * phase in [0,1) runs the first half forward along the top path and the second half backward along
 * the bottom path, so one cycle is a closed loop. draw is called twice per frame, and underneath
 * picks which path's items each pass paints, letting the caller put a ribbon between the passes.
 * Body and letter colours blend by phase; paint and the scratch arrays are shared state reused by
 * every draw.
 */
package com.vellebex.reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Typeface;
import android.os.SystemClock;

final class RoadTruck {
    private static final Typeface NAME_FACE = Typeface.create("sans-serif", Typeface.BOLD);
    private static final String[] LETTERS = {"D", "E", "P", "O", "N", "S", "İ", "S"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch arrays reused each frame for the truck's position and tangent.
     */
    private final float[] pos = new float[2], tan = new float[2];
    /**
     * Bed and cab are built once in truck-local units, with +x pointing in the direction of travel
     * and the cab front at x = 57.
     */
    private final Path bed = new Path(), cab = new Path();
    /**
     * Separate arrays for the letters, so the letter loop does not touch the truck's pos and tan.
     */
    private final float[] towPos = new float[2], towTan = new float[2];
    private final Path nameClip = new Path(), nameCenter = new Path();
    /**
     * The clip band is built lazily on the first draw, because it needs the PathMeasures passed
     * in.
     */
    private boolean nameClipReady;

    RoadTruck() {
        bed.addRoundRect(-55, -29, 12, 29, 6, 6, Path.Direction.CW);
        cab.moveTo(22, -28); cab.lineTo(43, -28); cab.quadTo(57, -28, 57, -14);
        cab.lineTo(57, 14); cab.quadTo(57, 28, 43, 28); cab.lineTo(22, 28);
        cab.quadTo(18, 28, 18, 24); cab.lineTo(18, -24); cab.quadTo(18, -28, 22, -28); cab.close();
    }

    /** Loop position from uptime, one full cycle every 14 seconds. */
    static float phase() { return (SystemClock.uptimeMillis() % 14_000) / 14_000f; }

    static int bodyColor(float position) {
        // Blend is 0 up to 0.485, ramps to 1 by 0.515 around the path switch at 0.5, holds, then
        // ramps back from 0.985 to 1.0; at 0.5 the blend is 0.5, giving rgb(223,127,149).
        float blend = position < 0.485f ? 0f : position < 0.515f ? (position - 0.485f) / 0.030f : position < 0.985f ? 1f : 1f - (position - 0.985f) / 0.015f;
        return Color.rgb(Math.round(219 + 8 * blend), Math.round(226 - 199 * blend), Math.round(233 - 168 * blend));
    }

    private static void point(PathMeasure top, PathMeasure bottom, float phase, float[] pos, float[] tan) {
        // The double modulo also wraps negative phases, so -0.1 becomes 0.9.
        float position = (phase % 1f + 1f) % 1f;
        boolean forward = position < 0.5f;
        PathMeasure road = forward ? top : bottom;
        // The second half runs the bottom path backward: position 0.75 maps to (1 − 0.75) × 2 =
        // half its length, and the tangent is negated to point along travel.
        road.getPosTan(road.getLength() * (forward ? position * 2f : (1f - position) * 2f), pos, tan);
        if (!forward) { tan[0] = -tan[0]; tan[1] = -tan[1]; }
    }

    /** Fades the letter color from white to red and back, each transition a smoothstep. */
    private static int nameColor(float position) {
        // Holds 0 before 0.44, ramps to 1 by 0.56, holds until 0.94, then ramps back to 0 by 1.0.
        float white = position < 0.44f ? 0f : position < 0.56f ? (position - 0.44f) / 0.12f
                : position < 0.94f ? 1f : 1f - (position - 0.94f) / 0.06f;
        // Smoothstep keeps 0 and 1 and eases the ends; 0.25 becomes 0.15625 while 0.5 stays 0.5.
        white = white * white * (3f - 2f * white);
        // At 0 the colour is (255,255,255); at 1 it is (188,13,56).
        return Color.rgb(Math.round(255 - 67 * white), Math.round(255 - 242 * white), Math.round(255 - 199 * white));
    }

    /** Draws the name letters trailing behind the truck along the ribbons. */
    private void towName(Canvas canvas, PathMeasure top, PathMeasure bottom, float phase, boolean underneath) {
        if (!nameClipReady) {
            // Both full paths are appended into one path and stroked 83 wide into a fill outline,
            // so letters are clipped to a band just inside the 85-wide ribbon face.
            top.getSegment(0, top.getLength(), nameCenter, true);
            bottom.getSegment(0, bottom.getLength(), nameCenter, true);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(83f);
            paint.getFillPath(nameCenter, nameClip);
            nameClipReady = true;
        }
        canvas.save(); canvas.clipPath(nameClip); paint.setShader(null); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(NAME_FACE); paint.setTextSize(40f); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeWidth(2.5f);
        for (int i = 0; i < LETTERS.length; i++) {
            // Letter 0 trails farthest, by 0.043 + 0.119; letter 7 trails by 0.043 alone. At phase
            // 0.1, letter 7 sits at 0.057 and letter 0 wraps to 0.938.
            float cargoDistance = (7 - i) * 0.017f;
            // Each letter trails the truck by its own fixed distance.
            float position = (phase - 0.043f - cargoDistance + 1f) % 1f;
            // Each letter is drawn in the pass for the path it is on, independent of the truck, so
            // the trail can span both layers.
            if (underneath != (position < 0.5f)) continue;
            point(top, bottom, position, towPos, towTan);
            canvas.save(); canvas.translate(towPos[0], towPos[1]); canvas.rotate((float) Math.toDegrees(Math.atan2(towTan[1], towTan[0])));
            // A dark stroke is drawn under each fill as an outline; a baseline of 13 lowers the
            // 40-unit glyphs across the path line.
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFF38232F); canvas.drawText(LETTERS[i], 0, 13, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(nameColor(position)); canvas.drawText(LETTERS[i], 0, 13, paint); canvas.restore();
        }
        canvas.restore();
    }

    void draw(Canvas canvas, PathMeasure top, PathMeasure bottom, float phase, boolean underneath) {
        // Letters on this layer are drawn before the truck.
        towName(canvas, top, bottom, phase, underneath);
        // Without point's normalisation, the first half of phase selects the top path and the
        // second half the bottom.
        boolean forward = phase < 0.5f;
        if (underneath != forward) return;
        PathMeasure road = forward ? top : bottom;
        road.getPosTan(road.getLength() * (forward ? phase * 2f : (1f - phase) * 2f), pos, tan);
        // The backward half adds 180 degrees instead of negating the tangent as point does; the
        // heading comes out the same.
        canvas.save(); canvas.translate(pos[0], pos[1]); canvas.rotate((float) Math.toDegrees(Math.atan2(tan[1], tan[0])) + (forward ? 0 : 180));
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        // These dark rounded rectangles are drawn before the body; they reach y = ±33 against the
        // bed's ±29 and ±32 against the cab's ±28, so their ends stay visible.
        paint.setColor(0xFF202630); canvas.drawRoundRect(-43, -33, -26, 33, 5, 5, paint); canvas.drawRoundRect(-18, -33, -1, 33, 5, 5, paint); canvas.drawRoundRect(30, -32, 46, 32, 5, 5, paint);
        shape(canvas, bed, bodyColor(phase)); paint.setStyle(Paint.Style.FILL); paint.setColor(0x3317212A); canvas.drawRect(-48, -21, 5, 21, paint);
        paint.setColor(0x59FFFFFF); paint.setStrokeWidth(2f); for (int x = -41; x <= -11; x += 15) canvas.drawLine(x, -21, x, 21, paint);
        // The bar spans x 12 to 21, bridging the bed's end at x = 12 and overlapping the cab,
        // which starts at x = 18 and is drawn over it.
        paint.setColor(0xFF202630); canvas.drawRoundRect(12, -18, 21, 18, 2, 2, paint);
        shape(canvas, cab, bodyColor(phase)); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF243640); canvas.drawRoundRect(41, -21, 51, 21, 4, 4, paint);
        paint.setColor(0xB3FFFFFF); paint.setStrokeWidth(3f); canvas.drawLine(23, -20, 35, -20, paint); canvas.drawLine(23, 20, 35, 20, paint);
        paint.setColor(0xFFFFF4BB); paint.setStrokeWidth(4f); canvas.drawLine(55, -19, 55, -11, paint); canvas.drawLine(55, 11, 55, 19, paint);
        canvas.restore();
    }

    /**
     * shape leaves the paint in stroke style, so callers set FILL again right after each call.
     */
    private void shape(Canvas canvas, Path path, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f); paint.setColor(Color.WHITE); canvas.drawPath(path, paint);
    }
}
