/*
 * Polls a terminal values endpoint with the current query and offset on one background thread,
 * applies each result on the main looper, then calls changed. A generation counter, bumped by
 * every start and stop, lets stale responses be dropped. Allowed data is cleared by an expiry 7
 * seconds after it arrives unless a newer response comes first. The next request is posted 3
 * seconds after each applied result. If the stored device and identity pair changes, polling
 * stops.
 */
package com.vellebex.reader;

import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class TerminalValuesScreen {
    private final ReaderClient client;
    private final Runnable changed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean active;
    /**
     * A posted result is applied only if this still equals the value captured when its request
     * began.
     */
    private int generation;
    JSONObject data;
    String message = "Tutarlar kontrol ediliyor…";
    String query = "";
    int offset;
    private final Runnable tick = this::request;
    private final Runnable expire = this::expire;
    TerminalValuesScreen(ReaderClient client, Runnable changed) { this.client = client; this.changed = changed; }
    private void expire() {data = null;message = "Tutarları görmek için canlı bağlantı gerekli.";changed.run();}
    /**
     * Calls made while already active do nothing.
     */
    void start() { if (!active) { active = true; generation++; data = null; message = "Tutarlar ve yetkiniz kontrol ediliyor…"; changed.run(); request(); } }
    void stop() { active = false; generation++; handler.removeCallbacks(tick); handler.removeCallbacks(expire); data = null; message = "Tutarları görmek için yeniden bağlantı kurulacak."; }
    void close() { stop(); worker.shutdownNow(); }
    void search(String value) { query = value.trim(); offset = 0; reload(); }
    /**
     * Negative offsets are clamped to zero, e.g. page(-20) loads offset 0.
     */
    void page(int nextOffset) { offset = Math.max(0, nextOffset); reload(); }
    /**
     * Stopping then starting cancels pending callbacks, starts a new generation and sends a
     * request at once.
     */
    private void reload() { stop(); start(); }
    private String identity() { return client.prefs.getString("deviceId", "") + "|" + client.prefs.getString("identity", ""); }
    private void request() {
        if (!active) return;
        final int token = generation;
        final String owner = identity();
        final String q = query;
        final int position = offset;
        worker.execute(() -> {
            JSONObject response = null;
            String error = "Tutarlar alınamadı. Bağlantı ve yetkinizi kontrol edip tekrar deneyin.";
            // Any exception leaves response null with the generic error text in place.
            try {
                response = client.terminalRequest(
                        "values?q=" + URLEncoder.encode(q, "UTF-8") + "&offset=" + position, null);
                error = "";
            } catch (Exception ignored) {}
            final JSONObject finalResponse = response;
            final String finalError = error;
            handler.post(() -> {
                if (!active || generation != token) return;
                handler.removeCallbacks(expire);
                // stop also cancels the tick, so polling stays off until start is called again.
                if (!owner.equals(identity())) { stop(); changed.run(); return; }
                if (finalResponse == null) {
                    data = null;
                    message = finalError;
                } else if (!finalResponse.optBoolean("allowed")) {
                    data = null;
                    message = finalResponse.optString("message", "Fiyat görme yetkiniz yok.");
                } else {
                    data = finalResponse;
                    message = "Canlı tutarlar · " + new SimpleDateFormat(
                            "HH:mm:ss", Locale.forLanguageTag("tr-TR")).format(new Date());
                    handler.postDelayed(expire, 7000);
                }
                changed.run();
                // Polling continues after errors and denials as well.
                handler.postDelayed(tick, 3000);
            });
        });
    }
}
