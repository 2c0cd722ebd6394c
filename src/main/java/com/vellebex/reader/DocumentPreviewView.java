/*
 * Shows one bitmap fitted into the view and lets the user pinch-zoom it between its fitted size
 * and six times that, or drag it with one finger. A single Matrix holds the whole bitmap-to-view
 * transform. onSizeChanged resets it to a centered fit, the scale listener and the move branch of
 * onTouchEvent post changes onto it, and onDraw paints through it.
 */
package com.vellebex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class DocumentPreviewView extends View {
    private final Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector pinch;
    private float lastX;
    private float lastY;
    /**
     * Stays false until the first size change fits the matrix, so until then onDraw paints only
     * the background.
     */
    private boolean fitted = false;
    private float scale = 1f;

    DocumentPreviewView(Context context, Bitmap image) {
        super(context);
        this.image = image;
        setContentDescription("Evrak görünümü. İki parmakla büyütün, sürükleyerek inceleyin.");
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The cumulative zoom is clamped to 1..6, and the matrix gets only the ratio that
                // survives the clamp. For example, at scale 5 a factor of 1.5 gives 7.5, which
                // clamps to 6, so the matrix is scaled by 1.2 around the fingers' focus point.
                float clamped = Math.max(1f, Math.min(6f, scale * detector.getScaleFactor()));
                float correction = clamped / scale;
                scale = clamped;
                matrix.postScale(
                        correction,
                        correction,
                        detector.getFocusX(),
                        detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        matrix.setRectToRect(
                new RectF(0, 0, image.getWidth(), image.getHeight()),
                new RectF(0, 0, width, height),
                Matrix.ScaleToFit.CENTER);
        // A size change replaces any pan and zoom with a fresh fit, so the zoom tracker restarts
        // at 1 to match it.
        scale = 1f;
        fitted = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(25, 28, 35));
        if (fitted) {
            canvas.drawBitmap(image, matrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects this event and
        // single-finger moves pan only while no pinch is running.
        pinch.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && !pinch.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            invalidate();
        }
        // The last position is updated on every event. This keeps the first move after a pinch
        // ends from jumping by the distance the fingers travelled. When the first finger lifts,
        // the position is the one of the finger that stays down and moves on.
        int stays = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(stays);
        lastY = event.getY(stays);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        // Returning true claims the gesture, so its later move and pointer events keep arriving
        // here.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
