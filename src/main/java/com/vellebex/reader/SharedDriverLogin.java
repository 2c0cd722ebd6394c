/*
 * Holds one driver session token and its driver JSON, and expires them lazily against the
 * monotonic elapsed clock. Every accessor is synchronized and first runs the expiry check, and
 * each clear bumps an epoch so callers can tell that a session they captured has since ended or
 * been replaced.
 */
package com.vellebex.reader;

import android.os.SystemClock;

import org.json.JSONObject;

final class SharedDriverLogin {
    private String token = ""; private long deadline = 0, epoch = 0; private JSONObject driver = new JSONObject();
    synchronized boolean active() { if (!token.isEmpty() && SystemClock.elapsedRealtime() >= deadline) clear(); return !token.isEmpty(); }
    synchronized String token() { return active() ? token : ""; }
    synchronized JSONObject driver() { return active() ? driver : new JSONObject(); }
    synchronized long epoch() { active(); return epoch; }
    synchronized void set(JSONObject response, long sentAt) {
        clear(); token = response.optString("sessionToken");
        driver = response.optJSONObject("driver");
        if (driver == null) driver = new JSONObject();
        long received = SystemClock.elapsedRealtime();
        // Server-reported lifetime, shortened by the time the request spent in flight.
        deadline = received + Math.max(0, response.optLong("expiresAt") - response.optLong("serverTime") - (received - sentAt));
    }
    /**
     * Because set starts with clear, replacing a session also bumps the epoch, just as logout or
     * expiry does.
     */
    synchronized void clear() { token = ""; deadline = 0; driver = new JSONObject(); epoch++; }
}
