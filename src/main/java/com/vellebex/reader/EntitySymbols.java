/*
 * Draws small line icons for named entities as an Android Drawable, with every outline stroked
 * from one shared table of vector paths. The static block parses each path once when the class
 * loads, in a 24 by 24 unit space. Each instance picks one Path by key and sets up its own stroke
 * Paint. At draw time, the Path is stretched to the Drawable's current bounds. Callers can use has
 * to learn whether a key exists, because the constructor quietly substitutes the person icon for
 * an unknown key.
 */
package com.vellebex.reader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

import java.util.HashMap;

final class EntitySymbols extends Drawable {
    /**
     * One map shared by all instances and filled only in the static block below. Instances hold
     * the same Path objects taken from it, so nothing may change a Path after it is loaded, or
     * every icon with that key would change.
     */
    private static final HashMap<String, Path> paths = new HashMap<>();

    static {
        // The path data uses coordinates from 0 to 24, which is why draw divides the bounds by
        // 24f.
        paths.put("truck",PathParser.createPathFromPathData("M2 15V5H14V17H8 M2 17H3 M14 9H18L22 13V17H21 M18 9V13H22 M14 17H17 M7 18A2 2 0 1 1 3 18A2 2 0 1 1 7 18Z M21 18A2 2 0 1 1 17 18A2 2 0 1 1 21 18Z"));
        paths.put("mixer",PathParser.createPathFromPathData("M2 16H16V9H19L22 13V17H21 M18 9V13H22 M7 17H17 M3 11L6 5Q7 3 9 4L13 6Q15 7 14 9L11 14Z M5 7L13 11 M2 12V16 M7 18A2 2 0 1 1 3 18A2 2 0 1 1 7 18Z M21 18A2 2 0 1 1 17 18A2 2 0 1 1 21 18Z"));
        paths.put("pump",PathParser.createPathFromPathData("M2 16H15V10H19L22 14V17H21 M18 10V14H22 M7 17H17 M5 15V10L13 3L20 7V10 M5 10H10L14 6 M7 18A2 2 0 1 1 3 18A2 2 0 1 1 7 18Z M21 18A2 2 0 1 1 17 18A2 2 0 1 1 21 18Z"));
        paths.put("car",PathParser.createPathFromPathData("M2 16V12L5 11L8 6H15L19 11L22 12V17H21 M7 17H17 M2 17H3 M5 11H19 M12 6V11 M7 18A2 2 0 1 1 3 18A2 2 0 1 1 7 18Z M21 18A2 2 0 1 1 17 18A2 2 0 1 1 21 18Z"));
        paths.put("van",PathParser.createPathFromPathData("M2 17V6H16L21 11L22 14V17H21 M7 17H17 M2 17H3 M13 6V17 M16 6V11H21 M5 9H10V12H5Z M7 18A2 2 0 1 1 3 18A2 2 0 1 1 7 18Z M21 18A2 2 0 1 1 17 18A2 2 0 1 1 21 18Z"));
        paths.put("trailer",PathParser.createPathFromPathData("M2 5H22V15H2Z M3 15V19H5 M8 15V17 M2 12H22 M12 18A2 2 0 1 1 8 18A2 2 0 1 1 12 18Z M18 18A2 2 0 1 1 14 18A2 2 0 1 1 18 18Z"));
        paths.put("excavator",PathParser.createPathFromPathData("M4 16H12A2 2 0 0 1 12 20H4A2 2 0 0 1 4 16Z M5 18H11 M5 16V9H9L11 13V16 M11 12L16 4L20 8L21 15 M19 14L22 16V19H17L18 15 M4 9H9"));
        paths.put("loader",PathParser.createPathFromPathData("M2 15H3V7H10L12 14 M4 7V4H9L10 7 M10 11L17 16 M14 14L18 18H22V13 M8 18A3 3 0 1 1 2 18A3 3 0 1 1 8 18Z M15 18A2.5 2.5 0 1 1 10 18A2.5 2.5 0 1 1 15 18Z"));
        paths.put("forklift",PathParser.createPathFromPathData("M2 16V11H8V5H13V17 M2 8V5H13 M16 3V19H22 M8 11V16 M7 18A2 2 0 1 1 3 18A2 2 0 1 1 7 18Z M14 18A2 2 0 1 1 10 18A2 2 0 1 1 14 18Z"));
        paths.put("tractor",PathParser.createPathFromPathData("M10 17A4 4 0 1 1 2 17A4 4 0 1 1 10 17Z M7 17A1 1 0 1 1 5 17A1 1 0 1 1 7 17Z M21.5 18.5A2.5 2.5 0 1 1 16.5 18.5A2.5 2.5 0 1 1 21.5 18.5Z M3 11V4H11V14 M2 4H12 M6 4V10H11 M11 10H19Q21 10 21 12V15 M10 18H16 M17 10V6H19 M11 14H15"));
        paths.put("plant",PathParser.createPathFromPathData("M2 21H22 M3 21V15L9 12V21 M5 17H7 M13 21V16 M19 21V16 M12 5L16 2L20 5V12L16 16L12 12Z M12 6H20 M12 12H20 M16 16V18 M3 12L11 8 M9 21V18H12"));
        paths.put("tanker",PathParser.createPathFromPathData("M4 6H11A3 3 0 0 1 11 12H4A3 3 0 0 1 4 6Z M2 15H15V9H19L22 13V17H21 M18 9V13H22 M7 17H17 M7 18A2 2 0 1 1 3 18A2 2 0 1 1 7 18Z M21 18A2 2 0 1 1 17 18A2 2 0 1 1 21 18Z"));
        paths.put("driver",PathParser.createPathFromPathData("M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12 M15 12A3 3 0 1 1 9 12A3 3 0 1 1 15 12 M3 10L9 11 M15 11L21 10 M12 15V21"));
        paths.put("operator",PathParser.createPathFromPathData("M4 12V10A8 8 0 0 1 20 10V12 M2 12H22 M9 3V8 M15 3V8 M7 15A5 5 0 0 0 17 15 M4 22Q12 16 20 22"));
        paths.put("welder",PathParser.createPathFromPathData("M5 3H19V15L12 22L5 15Z M8 7H16V12H8Z M2 7L3 8 M21 6L23 4 M21 11H23"));
        paths.put("mechanic",PathParser.createPathFromPathData("M14 3A6 6 0 0 0 8 11L2 17L7 22L13 16A6 6 0 0 0 21 10L17 13L13 9L16 3Z"));
        paths.put("finance",PathParser.createPathFromPathData("M5 2H19V22H5Z M8 5H16V9H8Z M8 13H9 M15 13H16 M8 17H9 M15 17H16"));
        paths.put("manager",PathParser.createPathFromPathData("M3 7H21V21H3Z M8 7V3H16V7 M3 12Q12 16 21 12 M10 13V16H14V13"));
        paths.put("warehouse",PathParser.createPathFromPathData("M3 7L12 2L21 7V18L12 23L3 18Z M3 7L12 12L21 7 M12 12V23 M7 4L16 9"));
        paths.put("quality",PathParser.createPathFromPathData("M5 4H8V2H16V4H19V22H5Z M8 4V7H16V4 M8 14L11 17L17 11"));
        paths.put("engineer",PathParser.createPathFromPathData("M3 12H21 M5 12V9A7 7 0 0 1 19 9V12 M10 3V8 M14 3V8 M4 17H20V22H4Z M8 17V20 M12 17V19 M16 17V20"));
        paths.put("people",PathParser.createPathFromPathData("M15 7A4 4 0 1 1 7 7A4 4 0 1 1 15 7 M3 21V18Q3 13 11 13Q19 13 19 18V21 M18 3Q23 6 19 10 M21 14Q24 17 23 21"));
        paths.put("chef",PathParser.createPathFromPathData("M7 13Q1 12 3 6Q4 3 8 4Q12 0 16 4Q21 3 22 7Q23 12 17 13V21H7Z M7 17H17"));
        paths.put("cleaning",PathParser.createPathFromPathData("M5 22L11 12L17 16L15 22Z M14 14L20 3 M5 3V9 M2 6H8 M19 18V22 M17 20H21"));
        paths.put("quarry",PathParser.createPathFromPathData("M2 21L8 5L13 13L17 8L23 21Z M5 13L8 15L11 11 M15 14L18 16L20 15"));
        paths.put("scale",PathParser.createPathFromPathData("M3 4H21V20H3Z M6 7H18V13H6Z M12 12L15 8 M7 17H17"));
        paths.put("person",PathParser.createPathFromPathData("M16 7A4 4 0 1 1 8 7A4 4 0 1 1 16 7 M4 22V19Q4 13 12 13Q20 13 20 19V22"));
        paths.put("qr",PathParser.createPathFromPathData("M3 3H9V9H3Z M15 3H21V9H15Z M3 15H9V21H3Z M15 15H18V18H21V21H15Z M12 3V5 M3 12H6 M12 12H15 M12 18V21 M21 12V15"));
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path;

    /**
     * A null key or an unknown key falls back to the person entry. HashMap accepts a null key and
     * getOrDefault then returns the default. The colour becomes the stroke colour, and the outline
     * is stroked, not filled.
     */
    EntitySymbols(String symbol, int color) {
        path = paths.getOrDefault(symbol, paths.get("person"));
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // This width is in the 24-unit space and is scaled with the path. In 48 by 48 pixel bounds
        // the scale is 2, so strokes come out about 3.3 pixels wide.
        paint.setStrokeWidth(1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Lets callers test a key before building an instance, since the constructor never reports a
     * miss.
     */
    static boolean has(String symbol) {
        return paths.containsKey(symbol);
    }

    @Override
    public void draw(Canvas canvas) {
        // The canvas state is saved so that the translate and scale below are undone by restore
        // and do not affect whatever the canvas draws next.
        canvas.save();
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        // The x and y scales are set separately, so bounds that are not square stretch the icon.
        // Bounds of 48 wide by 36 high give scales of 2 and 1.5.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter are stored on the shared Paint and take effect on the next
        // draw.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Strokes cover only part of the bounds and leave the rest transparent, so the Drawable
        // reports itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
