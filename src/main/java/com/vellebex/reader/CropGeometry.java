/*
 * Converts a crop rectangle marked in view coordinates into a pixel rectangle {x, y, width,
 * height} of a width × height image drawn stretched from (left, top) to the right and bottom edges
 * viewWidth and viewHeight.
 */
package com.vellebex.reader;

final class CropGeometry {
    static int[] map(int width, int height, float left, float top, float viewWidth, float viewHeight, float cropLeft, float cropTop, float cropRight, float cropBottom) {
        if (width < 1 || height < 1 || viewWidth <= left || viewHeight <= top) {
            throw new IllegalArgumentException("Görüntü alanı geçersiz.");
        }
        // Corners are ordered so the crop can be dragged in any direction, then clamped to the
        // displayed area.
        float rectLeft = Math.max(left, Math.min(viewWidth, Math.min(cropLeft, cropRight)));
        float rectRight = Math.max(left, Math.min(viewWidth, Math.max(cropLeft, cropRight)));
        float rectTop = Math.max(top, Math.min(viewHeight, Math.min(cropTop, cropBottom)));
        float rectBottom = Math.max(top, Math.min(viewHeight, Math.max(cropTop, cropBottom)));
        // Starts round down and ends round up so partly covered pixels stay in: with an image 100
        // wide drawn from 0 to 200 and a crop from 0 to 101, x0 = 0 and x1 = ceil(50.5) = 51.
        int x0 = Math.max(0, (int) ((rectLeft - left) * width / (viewWidth - left)));
        int y0 = Math.max(0, (int) ((rectTop - top) * height / (viewHeight - top)));
        int x1 = Math.min(width, (int) Math.ceil((rectRight - left) * width / (viewWidth - left)));
        int y1 = Math.min(height, (int) Math.ceil((rectBottom - top) * height / (viewHeight - top)));
        if (x1 <= x0 || y1 <= y0) throw new IllegalArgumentException("Tablo alanı geçersiz.");
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }
}
