/*
 * Drives a looping progress phase in [0,1) whose speed follows how long the last loading stage
 * took. stage sets the target rate to 4800 divided by the elapsed milliseconds, clamped to
 * 1.2–5.0, so 1200 ms gives 4.0. advance eases the rate toward that target and adds at most 64 ms
 * of movement per call.
 */
package com.vellebex.reader;

final class LoadingPace {
    private long stageAt;
    private long last;
    private float phase;
    private float rate = 1f;
    private float target = 1.8f;

    LoadingPace(long start) { stageAt = start; last = start; }

    static float speed(long observedMillis) {
        return Math.max(1.2f, Math.min(5.0f, 4800.0f / Math.max(200L, observedMillis)));
    }

    void stage(long now) { target = speed(now - stageAt); stageAt = now; }

    void resume(long now) { last = now; }

    float advance(long now) {
        long deltaMillis = Math.max(0L, Math.min(64L, now - last));
        last = now;
        rate += (target - rate) * (1f - (float) Math.exp(-deltaMillis / 240f));
        phase = (phase + deltaMillis * rate / 14000f) % 1f;
        return phase;
    }
}
