/*
 * Draws an animated logo: two crossing ribbons with a truck travelling along them, plus a caption
 * under it while loading. A self-reposting Runnable invalidates the view on each frame while it is
 * moving, attached and visible, and updateMotion restarts or stops that loop whenever loading,
 * motion, attachment, visibility or focus change. The phase comes from LoadingPace while loading
 * and from RoadTruck's uptime clock otherwise. Drawing happens in a fixed design space centred on
 * (500,240) and scaled to fit the view.
 */
package com.vellebex.reader;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

final class RoadLogoView extends ImageView {
    /**
     * This paint is shared by ribbon and the caption, so each sets every property it relies on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both ribbons run from (140,240) to (860,240) and cross at (500,240); red bulges upward first
     * and downward second, and silver mirrors it.
     */
    private final Path red = new Path();
    private final Path silver = new Path();
    private final RoadTruck truck = new RoadTruck();
    /**
     * Gradient coordinates are in design units, because the ribbons are drawn after the canvas
     * scale.
     */
    private final Shader redMetal = new LinearGradient(260, 85, 530, 400,
            new int[]{0xFF6B0011, 0xFFFA1737, 0xFFFF4059, 0xFFC80027, 0xFF840019, 0xFFED153D, 0xFFCE1334},
            null, Shader.TileMode.CLAMP);
    private final Shader silverMetal = new LinearGradient(480, 76, 410, 410,
            new int[]{0xFFF7FAFC, 0xFF7B8793, 0xFFFBFDFF, 0xFFD1D7DE, 0xFF65717F, 0xFFEDF2F8},
            null, Shader.TileMode.CLAMP);
    private final PathMeasure redMeasure;
    private final PathMeasure silverMeasure;
    private boolean loading;
    /**
     * Starts true so the logo animates as soon as it is attached and visible.
     */
    private boolean moving = true;
    /**
     * Tracks whether the frame loop is scheduled; run and onDraw both read it.
     */
    private boolean ticking;
    private final LoadingPace pace = new LoadingPace(SystemClock.uptimeMillis());
    // Redraws while the logo moves and stays visible; otherwise ticking stops.
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // A frame posted before ticking was cleared exits here without redrawing.
            if (!ticking) return;
            if (moving && isShown() && getWindowVisibility() == VISIBLE) {
                invalidate();
                postDelayed(this, frameDelay());
                return;
            }
            // When a condition fails, the loop stops but one last invalidate draws a still frame.
            ticking = false;
            invalidate();
        }
    };

    RoadLogoView(Context context) {
        super(context);
        setContentDescription("Vellebex");
        red.moveTo(140, 240); red.cubicTo(140, 85, 315, 65, 500, 240); red.cubicTo(685, 415, 860, 395, 860, 240);
        silver.moveTo(140, 240); silver.cubicTo(140, 395, 315, 415, 500, 240); silver.cubicTo(685, 65, 860, 85, 860, 240);
        redMeasure = new PathMeasure(red, false);
        silverMeasure = new PathMeasure(silver, false);
    }

    void setLoading(boolean value) { loading = value; updateMotion(); }
    void stage() { pace.stage(SystemClock.uptimeMillis()); }
    void setMoving(boolean value) { moving = value; updateMotion(); }

    private long frameDelay() {
        // Delays of 33 ms (about 30 fps) or 100 ms when the system animator duration scale turns
        // animators off.
        return ValueAnimator.areAnimatorsEnabled() ? 33 : 100;
    }

    private void updateMotion() {
        // updateMotion can be reached from ImageView initialization before this view's
        // own fields are initialized.
        if (frame == null) return;
        // Any pending frame is removed first so at most one is queued after each state change.
        removeCallbacks(frame);
        pace.resume(SystemClock.uptimeMillis());
        // Ticking needs motion, attachment, being shown and a visible window all at once.
        ticking = moving && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
        if (ticking) post(frame);
        invalidate();
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); updateMotion(); }
    /**
     * ticking is cleared before removing callbacks so any frame still running exits.
     */
    @Override protected void onDetachedFromWindow() { ticking = false; removeCallbacks(frame); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); updateMotion(); }
    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); updateMotion(); }
    /**
     * Only gaining focus restarts motion; losing focus leaves the loop to stop on its own checks.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); if (hasWindowFocus) updateMotion(); }

    @Override protected void onDraw(Canvas canvas) {
        // Restarts the loop if a draw happens while stopped even though every condition now holds.
        if (!ticking && moving && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE) {
            ticking = true;
            pace.resume(SystemClock.uptimeMillis());
            postDelayed(frame, frameDelay());
        }
        float density = getResources().getDisplayMetrics().density;
        // The caption needs at least 120 dp of width; at density 2 that is 240 px, with 36 px
        // reserved below.
        boolean showCaption = loading && getWidth() >= 120 * density;
        float captionSpace = showCaption ? 18 * density : 0;
        float drawingHeight = getHeight() - captionSpace;
        // Fits a 1000×480 design box, or a tighter 850×360 one with the caption; a 400×240 view
        // without caption scales by min(0.4, 0.5) = 0.4.
        float scale = Math.min(getWidth() / (showCaption ? 850f : 1000f),
                drawingHeight / (showCaption ? 360f : 480f));
        float phase = loading ? pace.advance(SystemClock.uptimeMillis()) : RoadTruck.phase();
        canvas.save();
        canvas.translate(getWidth() / 2f, drawingHeight / 2f);
        canvas.scale(scale, scale);
        // Moves the ribbon crossing at (500,240) to the centre of the drawing area.
        canvas.translate(-500, -240);
        // Layer order: silver ribbon, items on the silver path, red ribbon over them, then items
        // on the red path, so where the ribbons cross the red one hides the silver-path pass.
        ribbon(canvas, silver, silverMetal, 0xFF52606D);
        truck.draw(canvas, redMeasure, silverMeasure, phase, false);
        ribbon(canvas, red, redMetal, 0xFF790317);
        truck.draw(canvas, redMeasure, silverMeasure, phase, true);
        canvas.restore();
        if (showCaption) {
            paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF81787E);
            paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            // scaledDensity makes the caption follow the user's font-size setting.
            paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
            canvas.drawText("Depo ve filo yönetimi", getWidth() / 2f, getHeight() - 2 * density, paint);
        }
    }

    private void ribbon(Canvas canvas, Path path, Shader metal, int outline) {
        paint.setShader(null); paint.setColor(outline); paint.setStyle(Paint.Style.STROKE);
        // A 94-wide outline stroke goes first, then an 85-wide gradient stroke on top, leaving a
        // 4.5-unit rim on each side; butt caps keep the ribbon ends flat.
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeWidth(94); canvas.drawPath(path, paint);
        paint.setShader(metal); paint.setStrokeWidth(85); canvas.drawPath(path, paint); paint.setShader(null);
    }
}
