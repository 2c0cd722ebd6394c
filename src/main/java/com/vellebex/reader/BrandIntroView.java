/*
 * Animates an intro or exit mark as a full-view overlay. Two crossing stroke ribbons, one red and
 * one silver, are laid out in a 1000×480 art space centred on (500,240), and a RoadTruck instance
 * is drawn on top. start sets the direction, the anchor view and the callback, then drives
 * progress from 0 to 1. onDraw turns progress into elapsed milliseconds and derives reveal, truck
 * movement, caption fade and background fade from fixed time windows. The art moves and scales
 * toward the anchor as truckProgress rises. finish and onDetachedFromWindow both cancel the
 * animator and restore the anchor's alpha, but only finish runs the callback. One shared Paint is
 * reconfigured at each drawing step.
 */
package com.vellebex.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class BrandIntroView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * red and silver are the source curves, visible is scratch space reused for partial segments,
     * and outline is the union of both stroked shapes, used as the clip for the shine.
     */
    private final Path red = new Path(), silver = new Path(),
            visible = new Path(), outline = new Path();
    /**
     * Gradient coordinates are in art space; they are applied after the canvas transform, so they
     * move and scale with the ribbons.
     */
    private final Shader redMetal = new LinearGradient(260, 85, 530, 400,
            new int[]{0xFF6B0011, 0xFFFA1737, 0xFFFF4059, 0xFFC80027,
                    0xFF840019, 0xFFED153D, 0xFFCE1334}, null, Shader.TileMode.CLAMP);
    private final Shader silverMetal = new LinearGradient(480, 76, 410, 410,
            new int[]{0xFFF7FAFC, 0xFF7B8793, 0xFFFBFDFF, 0xFFD1D7DE,
                    0xFF65717F, 0xFFEDF2F8}, null, Shader.TileMode.CLAMP);
    private final RoadTruck truck = new RoadTruck();
    private final PathMeasure redMeasure, silverMeasure;
    /**
     * Reused buffers for window locations keep onDraw from allocating them on every frame.
     */
    private final int[] origin = new int[2], target = new int[2];
    private ValueAnimator animator;
    private float progress;
    private boolean closing;
    private View destination;
    private Runnable done;

    BrandIntroView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        // The two paths mirror each other about y=240: red rises on the left and dips on the
        // right, silver does the opposite, and they cross at (500,240).
        red.moveTo(140, 240); red.cubicTo(140, 85, 315, 65, 500, 240);
        red.cubicTo(685, 415, 860, 395, 860, 240);
        silver.moveTo(140, 240); silver.cubicTo(140, 395, 315, 415, 500, 240);
        silver.cubicTo(685, 65, 860, 85, 860, 240);
        redMeasure = new PathMeasure(red, false);
        silverMeasure = new PathMeasure(silver, false);
        paint.setStyle(Paint.Style.STROKE);
        // This 84-unit stroke is used only to build outline through getFillPath; ribbon later sets
        // its own widths.
        paint.setStrokeWidth(84);
        paint.getFillPath(silver, outline);
        Path redOutline = new Path();
        paint.getFillPath(red, redOutline);
        outline.addPath(redOutline);
    }

    void start(boolean reverse, View anchor, Runnable finished) {
        closing = reverse; destination = anchor; done = finished;
        // Only the closing run makes the view clickable, so it consumes taps while the exit plays.
        setClickable(reverse);
        // With animators disabled, finish runs at once: the callback fires synchronously and the
        // anchor is never hidden.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            finish();
            return;
        }
        if (destination != null) destination.setAlpha(0f);
        animator = ValueAnimator.ofFloat(0f, 1f);
        // These durations must match the ones onDraw uses to convert progress back to
        // milliseconds.
        animator.setDuration(reverse ? 880 : 1440);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
        animator.start();
    }

    void finish() {
        // done is cleared before the callback runs, and listeners are removed before cancel, so
        // cancel cannot re-enter finish through onAnimationEnd and the callback runs at most once.
        Runnable callback = done; done = null;
        if (animator != null) {
            animator.removeAllListeners(); animator.cancel(); animator = null;
        }
        if (destination != null) destination.setAlpha(1f);
        if (callback != null) callback.run();
    }

    @Override protected void onDetachedFromWindow() {
        // Detaching drops the callback without running it but still restores the anchor.
        done = null;
        if (animator != null) {
            animator.removeAllListeners(); animator.cancel(); animator = null;
        }
        if (destination != null) destination.setAlpha(1f);
        super.onDetachedFromWindow();
    }

    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }
    /**
     * Cubic ease-out on a clamped input; for example, ease(0.5) = 1 − 0.5³ = 0.875.
     */
    private static float ease(float v) { return 1f - (float) Math.pow(1f - clamp(v), 3); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float time = progress * (closing ? 880 : 1440), reveal, truckProgress, textAlpha, background;
        if (closing) {
            // Closing timeline in ms: the art returns from the anchor over 0–280, the ribbons
            // retract over 280–720, and the background fades in over 0–240 and out over 720–880.
            // At time 500, reveal = 1 − ease(220/440) = 0.125.
            truckProgress = 1f - ease(time / 280f);
            reveal = 1f - ease((time - 280f) / 440f);
            background = clamp(time / 240f) * (1f - clamp((time - 720f) / 160f));
            textAlpha = clamp(time / 280f) * (1f - clamp((time - 280f) / 440f));
        } else {
            // Opening timeline in ms: the ribbons grow over 0–760, the shine runs from 760 to
            // 1000, and the art flies to the anchor over 1000–1440. The caption fades in over
            // 340–760 and out over 1000–1180, and the background fades with the flight. At 1220,
            // truckProgress = ease(0.5) = 0.875, so the background alpha factor is 0.125.
            reveal = ease(time / 760f);
            truckProgress = ease((time - 1000f) / 440f);
            textAlpha = (1f - clamp((time - 1000f) / 180f)) * clamp((time - 340f) / 420f);
            background = 1f - truckProgress;
        }
        canvas.drawColor(Color.argb(Math.round(background * 255), 250, 249, 248));
        float startX = getWidth() / 2f, startY = getHeight() * .46f;
        float artWidth = Math.min(getWidth() * .55f,
                200 * getResources().getDisplayMetrics().density);
        // The smaller of two scales wins: 1000 art units across artWidth, or 480 across 19% of the
        // height. On a 1080×2000 view at density 3, artWidth = min(594, 600) = 594, so the scale
        // is min(0.594, 0.79) = 0.594.
        float startScale = Math.min(artWidth / 1000f, getHeight() * .19f / 480f);
        float endX = startX, endY = startY;
        float endScale = startScale;
        // The anchor counts only once laid out; the difference of the two window locations gives
        // its centre in this view's coordinates.
        if (destination != null && destination.getWidth() > 0) {
            getLocationInWindow(origin); destination.getLocationInWindow(target);
            endX = target[0] - origin[0] + destination.getWidth() / 2f;
            endY = target[1] - origin[1] + destination.getHeight() / 2f;
            endScale = Math.min(destination.getWidth() / 1000f, destination.getHeight() / 480f);
        }
        float x = mix(startX, endX, truckProgress), y = mix(startY, endY, truckProgress);
        float scale = mix(startScale, endScale, truckProgress);
        canvas.save(); canvas.translate(x, y); canvas.scale(scale, scale);
        // Moves the art-space centre (500,240) onto the current position.
        canvas.translate(-500, -240);
        float coupling = RoadTruck.phase();
        // The ribbons slide in from opposite sides, with offsets shrinking to zero as reveal
        // reaches 1. The truck is drawn in two passes, between and after the ribbons, once the
        // reveal is complete.
        ribbon(canvas, silverMeasure, 170 * (1 - reveal),
                -20 * (1 - reveal), reveal, false);
        if (reveal > .998f) {
            truck.draw(canvas, redMeasure, silverMeasure, coupling, false);
        }
        ribbon(canvas, redMeasure, -170 * (1 - reveal),
                20 * (1 - reveal), reveal, true);
        if (reveal > .998f) {
            truck.draw(canvas, redMeasure, silverMeasure, coupling, true);
        }
        // The shine sweeps from x = −120 to 1120 in art space during the pause between reveal and
        // flight, clipped to the ribbon outline.
        if (!closing && time >= 760 && time < 1000) {
            canvas.save(); canvas.clipPath(outline);
            float phase = (time - 760) / 240f, shine = -120f + 1240f * phase;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(shine - 90, 0, shine + 90, 0,
                    new int[]{0x00FFFFFF, 0x65FFFFFF, 0x00FFFFFF}, null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(shine - 90, 60, shine + 90, 420, paint);
            canvas.restore();
        }
        canvas.restore();
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF28262A); paint.setAlpha(Math.round(textAlpha * 255));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        float sp = getResources().getDisplayMetrics().scaledDensity;
        // The caption baseline sits 180 scaled art units below the start centre plus 22dp, so it
        // stays under the mark where it started while the art flies away.
        float textTop = startY + startScale * 180
                + 22 * getResources().getDisplayMetrics().density;
        paint.setColor(0xFF81787E); paint.setAlpha(Math.round(textAlpha * 255));
        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // The text size is 12sp, capped at one thirtieth of the view width for narrow screens.
        paint.setTextSize(Math.min(12 * sp, getWidth() / 30f));
        canvas.drawText("Depo ve filo yönetimi", startX, textTop, paint);
        paint.setColor(0xFFB90C2F); paint.setAlpha(Math.round(textAlpha * 255));
        // The accent bar is 30dp wide and 2dp tall, placed 22dp below the caption baseline.
        float halfBar = 15 * getResources().getDisplayMetrics().density,
                barTop = textTop + 22 * getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(startX - halfBar, barTop, startX + halfBar,
                barTop + 2 * getResources().getDisplayMetrics().density, 2, 2, paint);
        // The shared paint's alpha is reset because ribbon and the next frame assume it is opaque.
        paint.setAlpha(255);
    }

    private void ribbon(Canvas canvas, PathMeasure measure, float tx, float ty,
            float value, boolean isRed) {
        // visible is reset and refilled with the first value×length of the path, starting with a
        // moveTo.
        canvas.save(); canvas.translate(tx, ty); visible.reset();
        measure.getSegment(0, measure.getLength() * value, visible, true);
        paint.setShader(null); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.BUTT);
        // A dark 94-unit stroke is drawn under an 85-unit gradient stroke, leaving a 4.5-unit edge
        // on each side. The alpha set from clamp(value*2) applies to both passes and reaches full
        // strength at value 0.5.
        paint.setStrokeWidth(94);
        paint.setColor(isRed ? 0xFF790317 : 0xFF52606D);
        paint.setAlpha(Math.round(clamp(value * 2) * 255));
        canvas.drawPath(visible, paint);
        paint.setShader(isRed ? redMetal : silverMetal); paint.setStrokeWidth(85);
        canvas.drawPath(visible, paint); paint.setShader(null); paint.setAlpha(255);
        canvas.restore();
    }

    private static float mix(float a, float b, float t) { return a + (b - a) * t; }
}
