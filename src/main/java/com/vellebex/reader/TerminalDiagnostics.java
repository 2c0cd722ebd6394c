/*
 * Records failure and crash events for the bound terminal in a private SQLite file and uploads
 * them in batches when a connection is reported. All database and upload work runs on one worker
 * thread, so the dedupe map, the cached database handle and the retry state are only touched
 * there. failure() and the crash path write events, connected() sends the oldest ones through a
 * Transport and deletes those the receipt confirms. A crash is first saved to a small atomic JSON
 * file, which is later moved into the database.
 */
package com.vellebex.reader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Local retention, fingerprint binding, crash handling and upload of diagnostic events. */
final class TerminalDiagnostics {
    /**
     * Returns the receipt for one upload body; a thrown exception counts as a failed attempt and
     * keeps the events stored.
     */
    interface Transport { JSONObject send(JSONObject body, String binding) throws Exception; }

    private static TerminalDiagnostics instance;

    /**
     * Builds one shared instance from the application context; if construction throws a runtime
     * exception the caller gets null and a later call tries again.
     */
    static synchronized TerminalDiagnostics get(Context context) {
        try {
            if (instance == null) instance = new TerminalDiagnostics(context.getApplicationContext());
            return instance;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private final Context app;
    /**
     * One thread with a 32-slot queue; when the queue is full, DiscardPolicy drops new work
     * without error.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32),
            runnable -> {
                Thread thread = new Thread(runnable, "vellebex-diagnostics");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.DiscardPolicy());
    private final File file;
    private final AtomicFile crash;
    private final String version;
    private volatile String activeBinding = "";
    /**
     * Insertion-ordered, so trimming removes the keys added earliest.
     */
    private final Map<String, Long> recent = new LinkedHashMap<>();
    private SQLiteDatabase database;
    private long nextUpload;
    private int failures;

    private TerminalDiagnostics(Context context) {
        app = context;
        file = new File(context.getNoBackupFilesDir(), "terminal-diagnostics.sqlite");
        crash = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "terminal-diagnostics-crash.json"));
        String value = "0.0.0";
        try { value = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        // Only a plain three-part number such as 1.24.3 is kept; something like 1.24.3-beta
        // becomes 0.0.0.
        version = value.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") ? value : "0.0.0";
        // Restores the binding from the values saved under "bond", so a crash before the first
        // connection can still be recorded.
        activeBinding = binding(context.getSharedPreferences("bond", Context.MODE_PRIVATE).getAll());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The hook is installed only when a default handler already exists; it writes the crash
        // file when bound and always passes the error on to that handler, even if writing fails.
        if (previous != null) Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                if (!activeBinding.isEmpty()) writeCrash(error instanceof OutOfMemoryError
                        ? "OOME" : "CRASH");
            } catch (Throwable ignoredForDefaultHandler) {
                previous.uncaughtException(thread, error);
                return;
            }
            previous.uncaughtException(thread, error);
        });
        enqueue(this::recoverCrash);
    }

    /**
     * Returns the lowercase hex SHA-256 of desktopId, fingerprint and deviceId joined by newlines,
     * 64 characters long; bad or missing inputs or any exception give an empty string.
     */
    static String binding(Map<String, ?> values) {
        try {
            Object identity = values.get("identity");
            Object deviceId = values.get("deviceId");
            if (!(identity instanceof String) || !(deviceId instanceof String)
                    || ((String) deviceId).isEmpty()) return "";
            JSONObject record = new JSONObject((String) identity);
            String fingerprint = record.optString("fingerprint");
            String desktopId = record.optString("desktopId");
            if (!fingerprint.matches("[a-f0-9]{64}") || desktopId.isEmpty()) return "";
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((desktopId + "\n" + fingerprint + "\n" + deviceId)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception ignored) { return ""; }
    }

    void bound(String binding) { activeBinding = binding != null ? binding : ""; }

    /**
     * Errors from the work and rejections at submit are both swallowed, so callers never see
     * diagnostic failures.
     */
    private void enqueue(Runnable work) {
        try { worker.execute(() -> { try { work.run(); } catch (Exception ignored) {}}); }
        catch (Exception ignored) {}
    }

    /**
     * Reuses the cached handle while it is open; a new handle is cached only if every setup step
     * succeeds, and is closed otherwise so the next call retries.
     */
    private SQLiteDatabase db() {
        if (database != null && database.isOpen()) return database;
        SQLiteDatabase next = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            try (Cursor journal = next.rawQuery("PRAGMA journal_mode=DELETE", null)) {
                journal.moveToFirst();
            }
            try (Cursor busy = next.rawQuery("PRAGMA busy_timeout=100", null)) {
                busy.moveToFirst();
            }
            next.execSQL("PRAGMA synchronous=FULL");
            try (Cursor maxPages = next.rawQuery("PRAGMA max_page_count=512", null)) {
                maxPages.moveToFirst();
            }
            next.execSQL("CREATE TABLE IF NOT EXISTS events(id TEXT PRIMARY KEY,"
                    + "binding TEXT NOT NULL,at INTEGER NOT NULL,body TEXT NOT NULL)");
            database = next;
            return next;
        } catch (Exception error) { next.close(); throw error; }
    }

    private JSONObject event(String code, String screen, String operation,
            boolean fatal) throws org.json.JSONException {
        return new JSONObject().put("format", 1)
                .put("id", java.util.UUID.randomUUID().toString())
                .put("at", System.currentTimeMillis()).put("code", code)
                .put("screen", screen).put("operation", operation)
                .put("version", version).put("fatal", fatal);
    }

    /**
     * The event fields are derived before the binding check; on the worker, an identical binding,
     * code, screen and operation seen in the last 60 seconds is skipped.
     */
    void failure(String screen, boolean headless, Throwable error, int http) {
        String binding = activeBinding;
        String code = DiagnosticPolicy.code(error, http);
        String safeScreen = DiagnosticPolicy.screen(screen);
        String operation = DiagnosticPolicy.operation(screen, headless);
        if (binding.isEmpty()) return;
        enqueue(() -> {
            try {
                long now = SystemClock.elapsedRealtime();
                String dedupeKey = binding + ":" + code + ":" + safeScreen + ":" + operation;
                // The -60000 default lets a first occurrence through: at now 5000 the gap is
                // 65000; a repeat at 35000 gives 30000 and is dropped.
                if (now - recent.getOrDefault(dedupeKey, -60_000L) < 60_000L) return;
                insert(binding, event(code, safeScreen, operation, false));
                // Recorded only after a successful insert, so a failed write does not block the
                // next report; the map is then cut back to 64 keys.
                recent.put(dedupeKey, now);
                while (recent.size() > 64) recent.remove(recent.keySet().iterator().next());
            } catch (Exception ignored) {}
        });
    }

    /**
     * In one transaction: drops events older than 14 days, inserts the row while ignoring an id
     * clash, reads it back, throws unless binding and body match, then keeps the 250 newest rows.
     * Any throw rolls back all of these steps.
     */
    private void insert(String binding, JSONObject body)
            throws org.json.JSONException {
        SQLiteDatabase sqlite = db();
        sqlite.beginTransaction();
        try {
            long cutoff = System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000;
            sqlite.delete("events", "at<?", new String[]{Long.toString(cutoff)});
            ContentValues row = new ContentValues();
            row.put("id", body.getString("id"));
            row.put("binding", binding);
            row.put("at", body.getLong("at"));
            row.put("body", body.toString());
            sqlite.insertWithOnConflict("events", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            try (Cursor proof = sqlite.query("events", new String[]{"binding", "body"},
                    "id=?", new String[]{body.getString("id")}, null, null, null)) {
                if (!proof.moveToFirst() || !binding.equals(proof.getString(0))
                        || !body.toString().equals(proof.getString(1)))
                    throw new IllegalStateException("Diagnostic persistence failed");
            }
            // LIMIT -1 OFFSET 250 selects every row after the newest 250, so with 260 rows the 10
            // oldest go.
            sqlite.execSQL("DELETE FROM events WHERE id IN (SELECT id FROM events"
                    + " ORDER BY at DESC,id DESC LIMIT -1 OFFSET 250)");
            sqlite.setTransactionSuccessful();
        } finally { sqlite.endTransaction(); }
    }

    /**
     * Stores the binding at once; the worker then skips the upload if the binding changed while
     * the task was queued.
     */
    void connected(String binding, Transport transport) {
        bound(binding);
        if (binding.isEmpty()) return;
        enqueue(() -> {
            long now = SystemClock.elapsedRealtime();
            if (now < nextUpload || !binding.equals(activeBinding)) return;
            // Set before the attempt, so even a successful upload holds off the next one for 60
            // seconds; a failure replaces this value below.
            nextUpload = now + 60_000L;
            try {
                // A crash saved under the same binding can join this batch.
                recoverCrash();
                SQLiteDatabase sqlite = db();
                long cutoff = System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000;
                sqlite.delete("events", "at<?", new String[]{Long.toString(cutoff)});
                org.json.JSONArray batch = new org.json.JSONArray();
                List<String> ids = new ArrayList<>();
                try (Cursor rows = sqlite.query("events", new String[]{"id", "body"},
                        "binding=?", new String[]{binding}, null, null, "at,id", "10")) {
                    while (rows.moveToNext()) {
                        ids.add(rows.getString(0));
                        batch.put(new JSONObject(rows.getString(1)));
                    }
                }
                if (ids.isEmpty()) { failures = 0; return; }
                JSONObject receipt = transport.send(new JSONObject().put("format", 1)
                        .put("events", batch), binding);
                org.json.JSONArray accepted = receipt.optJSONArray("accepted");
                // The receipt must have format 1, list one id per event sent and pass
                // DiagnosticDelivery.confirmed before anything is deleted.
                if (receipt.optInt("format") != 1 || accepted == null || accepted.length() != ids.size())
                    throw new IOException("Diagnostic receipt mismatch");
                List<String> received = new ArrayList<>();
                for (int index = 0; index < accepted.length(); index++) received.add(accepted.getString(index));
                if (!DiagnosticDelivery.confirmed(ids, received))
                    throw new IOException("Diagnostic receipt mismatch");
                sqlite.beginTransaction();
                try {
                    for (String id : ids) sqlite.delete("events", "id=? AND binding=?",
                            new String[]{id, binding});
                    sqlite.setTransactionSuccessful();
                } finally { sqlite.endTransaction(); }
                failures = 0;
            } catch (Exception ignored) {
                // Capping the count at 10 means DiagnosticPolicy.delay is never given more than
                // 10.
                failures = Math.min(10, failures + 1);
                nextUpload = SystemClock.elapsedRealtime() + DiagnosticPolicy.delay(failures);
            }
        });
    }

    /**
     * On error, the partial AtomicFile write is discarded and the error rethrown.
     */
    private void writeCrash(String code) throws Exception {
        JSONObject value = new JSONObject().put("binding", activeBinding)
                .put("event", event(code, "app", "launch", true));
        java.io.FileOutputStream output = null;
        try {
            output = crash.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            crash.finishWrite(output);
        } catch (Exception error) {
            if (output != null) crash.failWrite(output);
            throw error;
        }
    }

    /**
     * Deletes the file without inserting it if it exceeds 2048 bytes by length or while being
     * read, lacks a 64-character hex binding, or has a code other than CRASH or OOME.
     */
    private void recoverCrash() {
        try {
            if (!crash.getBaseFile().exists()) return;
            if (crash.getBaseFile().length() > 2048) { crash.delete(); return; }
            JSONObject value;
            try (InputStream input = crash.openRead()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                    if (bytes.size() > 2048) { crash.delete(); return; }
                }
                value = new JSONObject(new String(bytes.toByteArray(),
                        StandardCharsets.UTF_8));
            }
            String binding = value.optString("binding");
            JSONObject body = value.getJSONObject("event");
            if (!binding.matches("[a-f0-9]{64}") || !java.util.Arrays.asList(
                    "CRASH", "OOME").contains(body.optString("code"))) { crash.delete(); return; }
            // The file is deleted only after the insert succeeds; if anything throws, it stays for
            // the next attempt.
            insert(binding, body);
            crash.delete();
        } catch (Exception ignored) {}
    }
}
