/*
 * Draws an analogue clock face with a digital time, a date and a small truck riding the rim
 * alongside the second hand. A self-reposting tick redraws every 50 ms when motion and system
 * animators are on, or every second otherwise, and only while the view is visible. The scheduled
 * flag keeps at most one tick pending, and every attach, visibility or mode change cancels it
 * before rescheduling. onDraw reads the clock itself, reformats the text once per second and
 * refreshes the accessibility description once per minute.
 */
package com.vellebex.reader;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class VellebexClockView extends View {

    /**
     * One Paint is shared by every drawing helper, and each helper sets the colour, style and
     * width it needs before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every frame; setActive refreshes its time zone.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final Path infinity = new Path();
    private final Runnable tick;
    private final Typeface serif;
    private final Typeface sans;
    private final Typeface mono;
    private boolean active = true;
    private boolean motionEnabled = true;
    /**
     * True while a tick is posted, so schedule never posts a second one.
     */
    private boolean scheduled;
    /**
     * Epoch second and minute of the last text update; -1 forces formatting on the first draw.
     */
    private long lastSecond = -1L;
    private long lastMinute = -1L;
    private String digital = "";
    private String date = "";

    VellebexClockView(Context context) {
        super(context);
        // Clears the flag first so schedule can post again. When the view is hidden the chain
        // stops until a lifecycle callback or a redraw calls schedule.
        tick = () -> { scheduled = false; if (visible()) { invalidate(); schedule(); } };
        serif = Typeface.create("serif", Typeface.NORMAL);
        sans = Typeface.create("sans-serif", Typeface.NORMAL);
        mono = Typeface.create("monospace", Typeface.NORMAL);
        // Infinity mark drawn on the truck's cargo box.
        infinity.moveTo(-6f, 0f);
        infinity.cubicTo(-11f, -5f, -15f, 5f, -10f, 2f);
        infinity.lineTo(-2f, -2f);
        infinity.cubicTo(3f, -5f, 3f, 4f, -1f, 2f);
        infinity.close();
        setContentDescription("OBLAFEN saati · cihazın yerel saati");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void setActive(boolean active) {
        this.active = active;
        // Picks up a changed device time zone each time the clock is toggled.
        calendar.setTimeZone(TimeZone.getDefault());
        removeCallbacks(tick);
        // The flag must be cleared after removing the callback, or schedule would return early.
        scheduled = false;
        if (active) { invalidate(); schedule(); }
    }

    void setMotionEnabled(boolean motionEnabled) {
        // A repeated value returns without cancelling the pending tick.
        if (this.motionEnabled == motionEnabled) return;
        this.motionEnabled = motionEnabled;
        removeCallbacks(tick);
        scheduled = false;
        invalidate();
        schedule();
    }

    private boolean visible() {
        return active && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
    }

    private void schedule() {
        if (scheduled || !visible()) return;
        scheduled = true;
        // 50 ms gives about 20 frames per second for a sweeping second hand. 1000 ms is used when
        // motion is off or the system has disabled animators.
        postDelayed(tick, motionEnabled && ValueAnimator.areAnimatorsEnabled() ? 50 : 1_000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the tick chain so nothing is posted to a detached view.
        removeCallbacks(tick);
        scheduled = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // tick is final but is assigned only after super(context), so this guard skips callbacks
        // that arrive before the constructor body runs.
        if (tick != null) { removeCallbacks(tick); scheduled = false; schedule(); }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (tick != null) { removeCallbacks(tick); scheduled = false; schedule(); }
    }

    private void fill(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
    }

    /**
     * Leaves the paint in STROKE style; the next fill call switches it back.
     */
    private void line(Canvas canvas, float x0, float y0, float x1, float y1, int color, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    private void text(Canvas canvas, String value, float x, float y, float size, Typeface face, int color) {
        fill(color);
        paint.setTypeface(face);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    private void rect(Canvas canvas, float left, float top, float width, float height, float radius, int color) {
        fill(color);
        canvas.drawRoundRect(left, top, left + width, top + height, radius, radius, paint);
    }

    /**
     * Draws from tailMm behind the centre to lengthMm ahead; with no rotation it points at 12,
     * because negative y is up.
     */
    private void hand(Canvas canvas, float degrees, float lengthMm, float width, int color, float tailMm) {
        canvas.save();
        canvas.rotate(degrees);
        line(canvas, 0f, tailMm, 0f, -lengthMm, color, width);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any redraw also restarts the tick chain if it had stopped.
        schedule();
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        // The fractional part is added only in motion mode, so the hand sweeps instead of
        // stepping: now % 1000 = 250 adds 0.25.
        float second = calendar.get(Calendar.SECOND) +
                (motionEnabled && ValueAnimator.areAnimatorsEnabled() ? (now % 1_000) / 1_000f : 0f);
        float minute = second / 60f + calendar.get(Calendar.MINUTE);
        // HOUR runs 0–11, and hour × 30 gives the angle. For example, 3:30:00 gives minute 30 and
        // hour 3.5, which is 105°.
        float hour = minute / 60f + calendar.get(Calendar.HOUR);
        // The digital text uses 24-hour HOUR_OF_DAY while the hour hand uses the 12-hour value.
        if (lastSecond != now / 1_000) {
            lastSecond = now / 1_000;
            digital = String.format(Locale.ROOT, "%02d:%02d:%02d",
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));
            date = String.format(Locale.ROOT, "%02d.%02d.%04d",
                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.YEAR));
        }
        if (lastMinute != now / 60_000) {
            lastMinute = now / 60_000;
            // Takes HH:mm from digital, which the block above has already formatted for this
            // frame.
            setContentDescription("OBLAFEN saati " + digital.substring(0, 5) + ", " + date + " · cihazın yerel saati");
        }

        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        // The face is designed in a 220-unit box centred on the origin, so the 103-unit outer ring
        // fits. For example, a 440 px view gives a scale of 2.
        float scale = Math.min(getWidth(), getHeight()) / 220f;
        canvas.scale(scale, scale);

        fill(0xFFE9E7E3);
        canvas.drawCircle(0f, 0f, 103f, paint);
        fill(0xFFFDFDFC);
        canvas.drawCircle(0f, 0f, 100f, paint);
        fill(0xFFFFFEFA);
        canvas.drawCircle(0f, 0f, 97f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(14f);
        paint.setColor(0xFFE9EDF0);
        canvas.drawCircle(0f, 0f, 92f, paint);
        paint.setStrokeWidth(.65f);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(0f, 0f, 92f, paint);

        // Sixty ticks 6° apart; every fifth one starts further in and is darker and thicker.
        for (int i = 0; i < 60; i++) {
            canvas.save();
            canvas.rotate(i * 6);
            boolean major = i % 5 == 0;
            line(canvas, 0f, major ? -82f : -84f, 0f, -87f,
                    major ? 0xFF66717B : 0xFFB6BDC3, major ? 1.8f : 1f);
            canvas.restore();
        }
        text(canvas, "12", 0f, -63f, 18f, serif, 0xFF3D4957);
        text(canvas, "3", 66f, 5f, 18f, serif, 0xFF3D4957);
        text(canvas, "6", 0f, 77f, 18f, serif, 0xFF3D4957);
        text(canvas, "9", -66f, 5f, 18f, serif, 0xFF3D4957);
        text(canvas, "OBLAFEN", 0f, -38f, 8f, sans, 0xFF90516A);
        rect(canvas, -43f, 25f, 86f, 36f, 5f, 0xFFEDF0EC);
        text(canvas, digital, 0f, 40f, 16f, mono, 0xFF3F514B);
        text(canvas, date, 0f, 53f, 10f, mono, 0xFF64766C);

        hand(canvas, hour * 30f, 43f, 5f, 0xFF364454, 5f);
        hand(canvas, minute * 6f, 61f, 3f, 0xFF364454, 7f);
        hand(canvas, second * 6f, 81f, 1.15f, 0xFFAD526B, 14f);
        canvas.save();
        canvas.rotate(second * 6f);
        // Extends the second hand from 81 to 93.5 units so it reaches across the track ring drawn
        // at radius 92.
        line(canvas, 0f, -81f, 0f, -93.5f, 0xFF9D5268, 1.25f);
        canvas.restore();
        fill(0xFFAD526B);
        canvas.drawCircle(0f, 0f, 5f, paint);
        fill(0xFFFFFEFA);
        canvas.drawCircle(0f, 0f, 2f, paint);

        // The truck rides on the rim, following the second hand.
        canvas.save();
        // Rotates 10.25° ahead of the second hand, then moves out to radius 92 so the truck sits
        // on the track ring.
        canvas.rotate(second * 6f + 10.25f);
        canvas.translate(0f, -92f);
        truck(canvas);
        canvas.restore();
        // Matches the save made before centring and scaling.
        canvas.restore();
    }

    /**
     * Drawn in local units around the origin, with the cab toward +x; at 12 o'clock this faces the
     * clockwise direction of travel.
     */
    private void truck(Canvas canvas) {
        rect(canvas, -13f, -8f, 5f, 16f, 1.5f, 0xFF273442);
        rect(canvas, -5f, -8f, 5f, 16f, 1.5f, 0xFF273442);
        rect(canvas, 11f, -7.5f, 5f, 15f, 1.5f, 0xFF273442);
        rect(canvas, -17f, -3.5f, 34f, 7f, 1.5f, 0xFF3D4B58);
        rect(canvas, -17f, -6.5f, 22f, 13f, 2f, 0xFFA5B1BA);
        rect(canvas, -15.5f, -5.2f, 19f, 10.4f, 1f, 0xFFE5E9ED);
        // Draws slats at x = -11, -5 and 1 across the cargo box.
        for (int x = -11; x <= 1; x += 6) {
            line(canvas, x, -5f, x, 5f, 0xFFBCC7CE, .55f);
        }
        rect(canvas, -13f, -3.1f, 14f, 6.2f, 1.5f, 0xFFA93150);
        // The infinity path is stroked directly, so the paint state is set here rather than
        // through a helper.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.65f);
        canvas.drawPath(infinity, paint);
        rect(canvas, 5f, -2.5f, 3f, 5f, .7f, 0xFF455261);
        rect(canvas, 8f, -6f, 12f, 12f, 3f, 0xFFA93150);
        rect(canvas, 9f, -4.7f, 6f, 9.4f, 1f, 0xFFC4526D);
        rect(canvas, 16f, -4.8f, 2.5f, 9.6f, 1f, 0xFF253D4C);
        line(canvas, 10f, -4f, 13f, -4f, 0xFFEFC1CE, .7f);
        line(canvas, 10f, 4f, 13f, 4f, 0xFFEFC1CE, .7f);
        line(canvas, 19.4f, -3.9f, 19.4f, -2.4f, 0xFFFFF0CF, 1.2f);
        line(canvas, 19.4f, 2.4f, 19.4f, 3.9f, 0xFFFFF0CF, 1.2f);
        line(canvas, 14f, -6f, 14f, -8f, 0xFF526372, 1.1f);
        line(canvas, 14f, 6f, 14f, 8f, 0xFF526372, 1.1f);
    }
}
