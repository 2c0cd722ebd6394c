/*
 * Adds a keep-alive to the barcode capture screen by sending a "ping" terminal request every three
 * seconds while the screen is started. onStart arms the loop and onStop cancels it. Each request
 * runs on one background thread, and its completion posts back to the main thread to schedule the
 * next tick. busy stops requests from overlapping, and generation keeps a reply from before a
 * stop/start cycle from adding a second loop.
 */
package com.vellebex.reader;

import android.os.Handler;
import android.os.Looper;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Tarama ekranı açıkken bilgisayara üç saniyede bir ping göndererek okuyucuyu çevrimiçi tutar. */
public final class ReaderCaptureActivity extends CaptureActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ReaderClient client;
    private boolean active = false, busy = false;
    private long generation = 0;
    private final Runnable tick = this::ping;

    @Override protected void onStart() {
        super.onStart();
        active = true;
        generation++;
        client = new ReaderClient(getApplicationContext());
        handler.post(tick);
    }

    @Override protected void onStop() {
        active = false;
        generation++;
        handler.removeCallbacks(tick);
        super.onStop();
    }

    @Override protected void onDestroy() {
        // shutdown refuses new pings but lets one already running finish.
        worker.shutdown();
        super.onDestroy();
    }

    private void ping() {
        if (!active) return;
        // While a request is running or no token exists, the loop keeps polling without sending.
        if (busy || !client.hasToken()) {
            handler.postDelayed(tick, 3_000);
            return;
        }
        busy = true;
        final long observed = generation;
        worker.execute(() -> {
            try {
                client.terminalRequest("ping", null);
            } catch (Exception ignored) { }
            handler.post(() -> {
                busy = false;
                if (active && generation == observed) handler.postDelayed(tick, 3_000);
            });
        });
    }
}
