/*
 * Holds the terminal's state and logic for every screen as an AndroidViewModel, so it survives
 * Activity recreation. The draft is a JSONObject mirrored to shared preferences under
 * "terminalForm", and the bootstrap JSON loaded from the paired computer decides permissions,
 * lists and version features. Most user actions check busy and pending guards on the main thread,
 * snapshot the form, then run a network step through ReaderSession.start on the single worker
 * executor and return a ready(...) state. A submission is written as "terminalPending" before it
 * is sent and removed only after a matching receipt has been committed, so an interrupted send is
 * checked again rather than repeated. Between startLive and stopLive, main-thread Handler ticks
 * drive the heartbeat, change polling, stock refresh, GUARD help, update checks and the offline
 * queue, each on its own executor. liveGeneration and sectionGeneration are bumped so that replies
 * started earlier discard themselves.
 */
package com.vellebex.reader;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View model for the terminal screens: owns server state, drafts, scan polling and terminal actions
 * across Activity recreation.
 *
 * It holds the current form, the last bootstrap response, the selected material, the pending quote
 * and search results, and it runs network steps through the session.
 *
 * Draft state lives in the form JSON, stored under "terminalForm". Document fields use keys
 * starting with "doc", which clearDocument removes together.
 */
public final class TerminalViewModel extends AndroidViewModel {
    /**
     * Shown after a remote reset has cleared the material fields; it tells the user that the
     * depot, staff and work-order choices are kept, which matches applyRemoteReset clearing only
     * scan, product and price keys.
     */
    private static final String RESET_MESSAGE =
            "Bekleyen barkodlar iki ekrandan temizlendi. Depo, personel ve iş emri seçiminiz korundu.";

    /** Pairs each invoice document field with its label key. */
    static final String[][] INVOICE_DOCUMENT_FIELDS = {{"voucherDate", "docInvoiceVoucherDate"},
            {"documentDate", "docInvoiceDocumentDate"}, {"documentSeries", "docInvoiceDocumentSeries"},
            {"documentSerialNo", "docInvoiceDocumentSerialNo"}, {"companyCode", "docInvoiceCompanyCode"},
            {"subtotal", "docInvoiceSubtotal"}, {"documentDiscount", "docInvoiceDocumentDiscount"},
            {"discountedSubtotal", "docInvoiceDiscountedSubtotal"}, {"vatTotal", "docInvoiceVatTotal"},
            {"payable", "docInvoicePayable"}};

    /**
     * A unit of offline-queue work run by queueTask. It may throw any exception, so the queue
     * model sees the failure through offline.failure before the session reports it to the user.
     */
    interface QueueTask {
        void run() throws Exception;
    }
    /**
     * Set by openHistoryOrder after a reviewed order has loaded, then read and cleared once by
     * consumeHistoryNavigation. It is volatile because the worker writes it and the main thread
     * reads it.
     */
    private volatile boolean historyNavigation;
    /**
     * Order loaded by openHistoryOrder or returned with an order-line update. reviewOrder uses it
     * only while historyOrderOwner still equals the current historyBinding and the form's review
     * id matches.
     */
    volatile JSONObject historyOrder;
    /**
     * Set by openDocument to the invoice flag, so the document screen knows whether it was opened
     * to capture an invoice.
     */
    volatile boolean invoiceCameraLanding;
    /**
     * One-shot request read by takeInvoiceCameraRequest. It is raised only when the document
     * workspace opens for an invoice and no photo invoice draft is already in the form.
     */
    private volatile boolean launchInvoiceCamera;
    /**
     * Last page from the orders endpoint. It is cleared before each load and exposed only through
     * visibleOrderHistory, which checks it against historyOwner.
     */
    volatile JSONObject orderHistoryData;
    /**
     * The current preview response. Most edits set it to null so that an approval cannot reuse a
     * preview built from older form values; submit stores it as the pending record.
     */
    JSONObject quote;
    /**
     * Saved invoice record fetched by fetchSavedInvoice. It is stored only if its record id still
     * equals invoiceRecordId when the reply arrives.
     */
    volatile JSONObject savedInvoice;
    /**
     * Reply currently shown by a section screen, such as stock, maintenance or a vehicle QR card.
     * Writers on the worker take sectionLock and check sectionGeneration first; clearSection sets
     * it to null.
     */
    volatile JSONObject sectionData;
    /**
     * Product row chosen for the current operation, or null. Actions pass a reference captured on
     * the main thread to their worker tasks.
     */
    JSONObject selected;
    /**
     * True while the offline queue screen is shown; pollLive skips its change requests during that
     * time.
     */
    volatile boolean queueScreen = false;
    /**
     * Main-thread flag that stops a second automatic queue cycle from being scheduled while one
     * still runs on the worker.
     */
    private boolean automaticQueueBusy = false;
    /**
     * elapsedRealtime before which no new automatic cycle starts. A cycle moves it 15 s ahead when
     * it starts and 30 s ahead after a failure; startLive resets it to zero.
     */
    private volatile long nextAutomaticQueue = 0L;
    private final Runnable automaticQueueTick = () -> maintainAutomaticQueue();
    /**
     * Single-thread executor shared by ReaderSession tasks, pollLive, the automatic queue cycle
     * and maintenance requests, so these network steps run one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Answer text for the GUARD help screen. askGuard fills it from the local note match, and a
     * later remote answer may replace it.
     */
    final MutableLiveData<String> guardAnswer = new MutableLiveData<>("");
    final MutableLiveData<String> guardStatus = new MutableLiveData<>("GUARD yardım notları telefonda hazır.");
    final MutableLiveData<String> guardNotice = new MutableLiveData<>("");
    /**
     * Question typed on the help screen. askGuard and reportGuardQuestion trim it and accept 1 to
     * 1600 characters.
     */
    String guardQuestion = "";
    /**
     * True while a remote help request is outstanding. It is passed to
     * GuardKnowledge.shouldRequestRemote and cleared on the main thread when the request ends.
     */
    boolean guardBusy = false;
    /**
     * Prevents overlapping guard/status polls. It is set before the worker job starts and cleared
     * in its main-thread callback.
     */
    private boolean guardPolling = false;
    /**
     * Notification list bound to guardNotificationScope. applyGuardStatus replaces its entries and
     * readGuardNotice confirms single reads.
     */
    final GuardInbox guardInbox = new GuardInbox();
    final MutableLiveData<Long> guardInboxChanged = new MutableLiveData<>(0L);
    /**
     * True while a read confirmation is in flight. It blocks a second read and makes pollGuard
     * skip its status request.
     */
    boolean guardReadBusy = false;
    /**
     * Status text for the last read attempt. ensureGuardScope empties it when the inbox scope
     * changes.
     */
    String guardReadMessage = "";
    /**
     * Separate executor, so help and notification requests do not queue behind terminal operations
     * on worker.
     */
    private final ExecutorService guardWorker = Executors.newSingleThreadExecutor();
    /**
     * elapsedRealtime before which syncGuardLearning skips downloading reviewed notes. Each
     * download attempt moves it 60 s ahead.
     */
    private long nextGuardKnowledge = 0L;
    private final Runnable guardTick = () -> pollGuard();
    /**
     * Raised when a heartbeat gets HTTP 423, telling the screen that the terminal PIN must be
     * reset.
     */
    final MutableLiveData<Boolean> pinResetRequired = new MutableLiveData<>(false);
    /**
     * Search text of the last section request. pollStock captures it and drops a reply if the
     * value changed while the refresh ran.
     */
    String sectionQuery = "";
    /**
     * Vehicle id of the open section. An empty value together with an empty sectionQr marks the
     * maintenance fleet list, which heartbeat may refresh.
     */
    String sectionVehicle = "";
    /**
     * QR code of the open vehicle maintenance card, or empty. heartbeat closes the card when the
     * server's QR revision passes the card's own revision.
     */
    String sectionQr = "";
    /**
     * Depot filter of the personnel stock view. Location-scoped refreshes send it and require the
     * reply to echo it back.
     */
    String sectionLocation = "";
    /**
     * Paging offset of the open section. Stock refresh replies must carry the same offset to be
     * applied.
     */
    int sectionOffset = 0;
    // Captured by section loads and stock polls; a changed value means their reply is stale.
    private volatile long sectionGeneration = 0L;
    /**
     * Highest vehicleQrRevision seen in heartbeats, or -1 before any. loadVehicleQr rejects a card
     * whose qrRevision is lower, and loss of authorisation resets it to -1.
     */
    private volatile long observedQrRevision = -1L;
    /**
     * Guards the compare-and-set of sectionGeneration and sectionData between worker replies and
     * clearSection on the main thread.
     */
    private final Object sectionLock = new Object();
    /**
     * Product rows for the search result list. Lookups with exactly one row usually select it
     * directly.
     */
    JSONArray results = new JSONArray();
    boolean connectionScreen = false;
    /**
     * True when the server reported more rows than it returned; messages then tell the user that
     * only the first 40 are shown.
     */
    boolean moreResults = false;
    /**
     * True while the pending scans list is shown. observeScans raises a refresh for changed scans
     * only when this flag or activityScreen is set.
     */
    boolean pendingScreen = false;
    boolean plateSearchRequested = false;
    /**
     * Last scans array from a ping or remove-scan reply. It is replaced only when the reply
     * carries a scans array.
     */
    JSONArray pendingScans = new JSONArray();
    /**
     * True while the activity screen is shown. Opening an order or the document workspace clears
     * it.
     */
    boolean activityScreen = false;
    /**
     * Records the scan states reported by the server. applyRemovedScan asks it whether the form's
     * scanId has been removed.
     */
    private final ScanFence scanFence = new ScanFence();
    /**
     * Timestamp signal posted when stock rows are replaced or hidden, so the list can redraw
     * without a full refresh.
     */
    final MutableLiveData<Long> stockRowsChanged = new MutableLiveData<>();
    /**
     * Status line describing how current the stock rows are, including the time of the last
     * successful check.
     */
    final MutableLiveData<String> stockFreshness = new MutableLiveData<>("Stok güncelliği kontrol ediliyor…");
    /**
     * Set by setStockScreenVisible. Stock polling runs only while this flag and liveActive are
     * both true.
     */
    private boolean stockScreenVisible = false;
    /**
     * Prevents a second stock refresh while one is still on stockWorker; it is cleared in the
     * main-thread callback.
     */
    private boolean stockRefreshBusy = false;
    /**
     * Consecutive failed or invalid stock refreshes, capped at 3. scheduleStock waits (failures +
     * 1) × 15 s, at most 60 s.
     */
    private int stockFailures = 0;
    /**
     * Own executor for stock refreshes, so a slow stock reply does not hold up session tasks.
     */
    private final ExecutorService stockWorker = Executors.newSingleThreadExecutor();
    /**
     * elapsedRealtime of the last validated stock load, or 0 for none. If more than 45 s pass
     * without a success, pollStock marks the rows as not refreshed.
     */
    private long stockLastSuccess = 0L;
    /**
     * Wall-clock text of the last successful stock check, shown in freshness messages; empty when
     * there has been none.
     */
    private String stockLastSuccessText = "";
    /**
     * Posted through liveHandler so stock polls always start on the main thread.
     */
    private final Runnable stockTick = () -> pollStock();
    /**
     * Status line for live change polling, updated by pollLive and heartbeat.
     */
    final MutableLiveData<String> liveInfo = new MutableLiveData<>("Bağlantı kontrol ediliyor…");
    /** Advances only when a terminal screen may render fresh server data. */
    final MutableLiveData<Long> liveRefresh = new MutableLiveData<>();
    /**
     * Main-looper handler that runs every periodic tick and receives posted worker results, so the
     * fields touched in those callbacks are written on the main thread.
     */
    private final Handler liveHandler = new Handler(Looper.getMainLooper());
    /**
     * True between startLive and stopLive. It is volatile because worker jobs check it before
     * acting.
     */
    private volatile boolean liveActive = false;
    /**
     * True while a pollLive request runs. applyRemovedScan and applyRemoteReset wait while it is
     * set, so a poll reply cannot overwrite a form that was just cleared.
     */
    private boolean pollBusy = false;
    /**
     * Incremented by startLive and stopLive. Each async job captures it and drops its result if it
     * has changed, so work started before a restart is ignored.
     */
    private long liveGeneration = 0L;
    /**
     * Server change revision sent as since= to the changes endpoint. -1 asks for a full answer,
     * and every local reset sets it back to -1.
     */
    private long liveRevision = -1L;
    private final Runnable liveTick = () -> pollLive();
    /**
     * Connection label. This code compares it with "connected" and "offline", sets "checking" on
     * stop, and otherwise takes it from ConnectionTracker.
     */
    final MutableLiveData<String> connectionState = new MutableLiveData<>("checking");
    /**
     * Turns heartbeat successes and failures into the connection label and counts consecutive
     * failures for connectionDetails.
     */
    private final ConnectionTracker connectionTracker = new ConnectionTracker();
    /**
     * Own executor for pings, so the connection check keeps running while a long session task
     * occupies worker.
     */
    private final ExecutorService heartbeatWorker = Executors.newSingleThreadExecutor();
    private boolean heartbeatBusy = false;
    /**
     * Text of the last successful ping, shown by connectionDetails.
     */
    private String lastHeartbeatSuccess = "";
    /**
     * Time and reason of the last failed ping, shown by connectionDetails.
     */
    private String lastHeartbeatIssue = "";
    /**
     * Duration of the last finished ping in ms; -1 means no ping has finished yet.
     */
    private long lastHeartbeatDuration = -1L;
    /**
     * elapsedRealtime before which heartbeat sends no new ping. Each ping moves it 3 s ahead while
     * the tick runs every second, so at most one ping is sent per 3 s.
     */
    private long nextHeartbeat = 0L;
    private final Runnable heartbeatTick = () -> heartbeat();
    /**
     * Version string of an update found on the computer, or empty when none is known.
     */
    final MutableLiveData<String> availableUpdate = new MutableLiveData<>("");
    /**
     * Version the user dismissed; the screen compares it with availableUpdate to hide the notice.
     */
    String dismissedUpdateVersion = "";
    /**
     * Own executor for update checks.
     */
    private final ExecutorService updateWorker = Executors.newSingleThreadExecutor();
    /**
     * Prevents overlapping update checks.
     */
    private boolean updateCheckBusy = false;
    /**
     * elapsedRealtime before which no update check runs; each check moves it one minute ahead.
     */
    private long nextUpdateCheck = 0L;
    private final Runnable updateTick = () -> checkAvailableUpdate();
    /**
     * Set on the worker after a download attempt; true only when the client returned a downloaded
     * file.
     */
    volatile boolean updateDownloaded = false;
    /**
     * Tells the screen to open the installer; it follows updateDownloaded.
     */
    volatile boolean installRequested = false;
    /**
     * Update progress and result text, posted from download callbacks.
     */
    final MutableLiveData<String> updateInfo =
            new MutableLiveData<>("Henüz kontrol edilmedi. Güncelleme düğmesine basın.");
    /**
     * Text about the last manual connect attempt. It is volatile because connect writes it on the
     * worker.
     */
    volatile String connectionAttempt = "";
    /**
     * Wall-clock text of the last update download attempt.
     */
    volatile String lastUpdateAttempt = "";
    /**
     * One-shot flag that lets the screen open the camera for the next vehicle material.
     * takeNextVehicleScan consumes it and most other actions clear it.
     */
    private volatile boolean nextVehicleScan = false;
    /**
     * historyBinding value at the time orderHistoryData was loaded.
     */
    private String historyOwner = "";
    /**
     * historyBinding value at the time historyOrder was loaded.
     */
    private String historyOrderOwner = "";
    /**
     * Search text for the orders list; loadOrderHistory copies and URL-encodes it.
     */
    String historyQuery = "";
    /**
     * Status filter for the orders list, "all" by default.
     */
    String historyStatus = "all";
    String historyFrom = "";
    String historyTo = "";
    /**
     * Offset of the last loaded history page, updated only after a successful load.
     */
    int historyOffset = 0;
    /**
     * Incremented after each saved employee delivery, so the screen can reload that order's items.
     */
    long employeeMaterialRevision = 0L;
    /**
     * One-shot flag set after a vehicle document has been split into days, asking the screen to
     * show the paper review; takeDocumentPaperRequest reads and clears it.
     */
    private volatile boolean documentPaperRequested = false;
    /**
     * Id of the saved invoice record being shown, or empty.
     */
    volatile String invoiceRecordId = "";
    /**
     * deviceId in use when the invoice record was opened; savedInvoiceMatchesDevice compares it
     * with the current pairing.
     */
    volatile String invoiceDevice = "";
    /**
     * Error text for the photo invoice screen; each confirmation clears it first.
     */
    volatile String photoInvoiceIssue = "";
    /**
     * Offline queue model owned by this view model and driven by beginOffline, captureOffline and
     * the automatic cycle.
     */
    final TerminalQueueModel offline;
    /**
     * Draft state. persist() saves it with commit(), while put() saves it with apply().
     */
    JSONObject form;
    /**
     * Tracks the server reset token. observe records new tokens, pending returns one waiting to be
     * applied unless work is in progress, and acknowledge marks it applied.
     */
    private RefreshFence refreshFence;
    final ReaderClient client;
    /**
     * One TerminalPumpModel per workspace kind, created on demand by pump(). It is a concurrent
     * map because worker tasks and the main thread both read it.
     */
    private final Map<String, TerminalPumpModel> pumpModels = new ConcurrentHashMap<>();
    /**
     * Selected pump workspace; selectPump allows only "adblue" or "fuel".
     */
    volatile String pumpWorkspace = "adblue";

    /**
     * Restores the draft and status from preferences and wires the session to the UI state.
     */
    public TerminalViewModel(Application application) {
        super(application);
        // The client owns the shared preferences that hold every value persisted below.
        client = new ReaderClient(application);
        offline = new TerminalQueueModel(application, client);
        // A corrupt or missing stored draft falls back to an empty form instead of failing
        // construction.
        try {
            form = new JSONObject(client.prefs.getString("terminalForm", "{}"));
        } catch (Exception e) {
            form = new JSONObject();
        }
        // A new stock card started from a clothing preset is reopened with manual barcode entry
        // and empty barcodes when no record is pending, so a half-finished camera scan is not
        // resumed after a restart.
        if (creating() && !form.optString("clothingPresetLocation").isEmpty()
                && !"yes".equals(form.optString("manualBarcodeEntry")) && !hasPending() && !legacyPending()) {
            put("newBarcode", "");
            put("candidateBarcode", "");
            put("manualBarcodeEntry", "yes");
        }
        // A stock-out draft without a pending record is discarded on start instead of being
        // resumed.
        if ("out".equals(form.optString("mode")) && !hasPending()) {
            form = new JSONObject();
            persist();
        }
        // Order of the start message: an unverified pending record first, then the last saved
        // status, then a pairing hint that depends on whether a token exists.
        String status = hasPending()
                ? "Son kayıt henüz doğrulanmadı. Sonucu kontrol edin; yeni işlem açmayın."
                : client.prefs.getString("terminalLastStatus",
                paired()
                ? "İşlem seçin. Bilgisayar açık olmalı; aynı Wi-Fi veya Tailscale ile bağlanın."
                : "Başlamak için Bağlantı bölümünden bilgisayarla eşleştirin.");
        // terminalInFlight is stored as true while the session is busy. Finding it true at start
        // without a pending record means the app stopped during an operation.
        String initialStatus = !hasPending() && client.prefs.getBoolean("terminalInFlight", false)
                ? "Önceki işlem yarıda kaldı. Bilgileri yenileyip tekrar deneyin." : status;
        // The fence starts from the token already in the draft, so that token is not treated as a
        // new reset.
        refreshFence = new RefreshFence(form.optString("resetToken"));
        Handler handler = new Handler(Looper.getMainLooper());
        // Session tasks run on worker and their states are posted to the main looper. Each error
        // is recorded as a local failure and turned into a user message.
        session = new ReaderSession(worker, runnable -> handler.post(runnable), error -> {
            client.recordLocalFailure(error);
            return ReaderClient.explain(error);
        }, initialStatus);
        // Runs on the main thread for every session state change.
        session.observe(state -> {
            // When idle, a removed scan or a pending reset token is applied first. The method then
            // returns without storing this state, and the new message takes its place.
            if (!state.busy && applyRemovedScan()) {
                session.message("Bu bekleyen okutma kaldırıldı. Depo, plaka ve iş emri seçiminiz korundu.");
                return;
            }
            if (!state.busy && applyRemoteReset()) {
                session.message(state.message + "\n" + RESET_MESSAGE);
                return;
            }
            // The message and busy flag are committed synchronously so a restart can read them, as
            // in the terminalInFlight check above.
            client.prefs.edit().putString("terminalLastStatus", state.message)
                    .putBoolean("terminalInFlight", state.busy).commit();
            this.state.setValue(state);
        });
    }

    /**
     * Returns the model for the current workspace; computeIfAbsent keeps one instance per kind.
     */
    TerminalPumpModel pump() {
        return pumpModels.computeIfAbsent(pumpWorkspace, kind ->
                new TerminalPumpModel(client, kind));
    }

    /**
     * Rejects any kind other than "fuel" and "adblue". Driver terminals discard all approval state
     * when switching, while other terminals only suspend it so it can resume.
     */
    void selectPump(String workspace) {
        if (!"fuel".equals(workspace) && !"adblue".equals(workspace)) {
            throw new IllegalArgumentException();
        }
        if (driverTerminal()) {
            clearPumps();
        } else {
            suspendPump();
        }
        pumpWorkspace = workspace;
    }

    /**
     * Suspends every pump model, keeping its state for later.
     */
    void suspendPump() {
        for (TerminalPumpModel pumpModel : pumpModels.values())
            pumpModel.suspend();
    }

    /** Discards every pump approval pass. */
    void clearPumps() {
        // The driver login is cleared along with the pump passes, so a driver must authenticate
        // again.
        client.driverLogin.clear();
        for (TerminalPumpModel pumpModel : pumpModels.values())
            pumpModel.clear();
    }

    /**
     * On driver terminals, returns true and clears everything as soon as any pump model asks to
     * return to products. Other terminals always get false.
     */
    boolean consumePumpReturn() {
        if (!driverTerminal()) return false;
        for (TerminalPumpModel pumpModel : pumpModels.values()) {
            if (pumpModel.returnToProducts) {
                clearPumps();
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the bootstrap's pumpAccess object has admin set.
     */
    boolean pumpAdmin() {
        JSONObject access = bootstrap == null ? null : bootstrap.optJSONObject("pumpAccess");
        return access != null && access.optBoolean("admin");
    }

    /**
     * Checks the current workspace.
     */
    boolean pumpAllowed() {
        return pumpAllowed(pumpWorkspace);
    }

    /**
     * Admins may use every kind. Others need pumpAccess.enabled and the kind listed in
     * pumpAccess.kinds; a missing bootstrap, object or array denies access.
     */
    boolean pumpAllowed(String kind) {
        if (pumpAdmin()) return true;
        JSONObject access = bootstrap == null ? null : bootstrap.optJSONObject("pumpAccess");
        JSONArray kindsJson = access == null ? null : access.optJSONArray("kinds");
        if (access == null || !access.optBoolean("enabled") || kindsJson == null) return false;
        for (int i = 0; i < kindsJson.length(); i++) {
            if (kind.equals(kindsJson.optString(i))) return true;
        }
        return false;
    }

    /**
     * Ignored while busy. The model is captured now so a workspace switch during the task cannot
     * redirect it, and permission is checked again on the worker against the bootstrap at that
     * time.
     */
    void pumpTask(String type, JSONObject body) {
        if (session.state().busy) return;
        TerminalPumpModel pumpModel = pump();
        session.start("Dolum yetkisi kontrol ediliyor…", () -> {
            requireReady();
            if (!pumpAllowed(pumpModel.kind))
                throw new IOException("Bu çalışma alanına dolum yetkiniz yok.");
            pumpModel.execute(type, body);
            return ready(pumpModel.message);
        });
    }

    /**
     * Assigned in the constructor. Session callbacks call applyRemovedScan and applyRemoteReset,
     * which check it for null.
     */
    final ReaderSession session;

    /**
     * Main-thread copy of the session state for the UI, set by the constructor's observer.
     */
    final MutableLiveData<ReaderSession.State> state = new MutableLiveData<>();
    /**
     * Last bootstrap from the computer, or null before the first load or after authorisation is
     * lost. It holds permissions, locations, vehicles, jobs and version flags; pollLive and
     * heartbeat replace it as a whole.
     */
    JSONObject bootstrap;

    /**
     * Runs a queue task inside a session task. Success reports the queue model's message; a
     * failure is given to offline.failure and rethrown so the session shows it.
     */
    void queueTask(QueueTask task) {
        session.start("Kuyruk işlemi kontrol ediliyor…", () -> {
            try {
                task.run();
                return ready(offline.message);
            } catch (Exception e) {
                offline.failure(e);
                throw e;
            }
        });
    }

    /**
     * Opens the queue and, if the current bootstrap shows the queue's snapshot is out of date,
     * persists that invalidation in the same task.
     */
    void queueOpen() {
        queueTask(() -> {
            offline.open();
            if (offline.observe(bootstrap)) {
                offline.persistInvalidation();
            }
        });
    }

    /**
     * Refused while busy or while any pending record exists. queueScreen is set before the task
     * starts, so live polling stops at once.
     */
    void beginOffline(String mode) {
        if (session.state().busy || hasPending() || legacyPending()) return;
        queueScreen = true;
        pauseAutoScan();
        session.start("Bağlantısız işlem açılıyor…", () -> {
            offline.open();
            // A draft whose offlineCaptureId is already in the queue was captured before. The
            // source draft is cleared instead of creating a duplicate record.
            if (offline.capturedSource(form.optString("offlineCaptureId"))) {
                clearOfflineSource();
                offline.resetDraft();
                return ready("Bu işlem zaten kuyrukta korunuyor. Yeniden oluşturulmadı.");
            }
            // Only a draft already in the requested mode is carried into the offline flow; a
            // different mode starts with no snapshot and no selection.
            JSONObject snapshot = mode.equals(mode()) ? new JSONObject(form.toString()) : null;
            if (snapshot != null) {
                // The capture id is assigned once and committed before use. A retry after a crash
                // therefore finds the same id, and the capturedSource check above catches the
                // duplicate.
                if (snapshot.optString("offlineCaptureId").isEmpty()) {
                    snapshot.put("offlineCaptureId", UUID.randomUUID().toString());
                }
                if (!client.prefs.edit().putString("terminalForm", snapshot.toString()).commit()) {
                    throw new IOException("Taslak telefona yazılamadı. Tekrar deneyin.");
                }
                form = snapshot;
            }
            // Hands the mode, the draft copy and the matching selection to the queue model.
            offline.beginMode(mode, snapshot, snapshot == null ? null : selected);
            quote = null;
            connectionScreen = false;
            pendingScreen = false;
            return ready("Bağlantı kesildiğinde de devam edebilirsiniz. Onayladığınız işlem güvenle telefonda bekler.");
        });
    }

    /** A successful capture is the moment that releases its draft. */
    void captureOffline() {
        queueTask(() -> {
            offline.captureApproved();
            clearOfflineSource();
        });
    }

    /** Removes the editable original only after its queue record is stored. */
    private void clearOfflineSource() throws Exception {
        // Drafts without a capture id are left alone. The replacement form keeps only the reset
        // token and an empty mode, and it must be committed before the fields in memory are
        // cleared.
        if (form.optString("offlineCaptureId").isEmpty()) return;
        JSONObject emptyForm = new JSONObject().put("resetToken", form.optString("resetToken")).put("mode", "");
        if (!client.prefs.edit().putString("terminalForm", emptyForm.toString()).commit()) {
            throw new IOException("İşlem kuyrukta korundu. Önce kuyruk kaydını kontrol edin.");
        }
        form = emptyForm;
        selected = null;
        quote = null;
        results = new JSONArray();
    }

    /** Runs one background queue cycle at most every 15 seconds while live, backing off after a failure. */
    private void maintainAutomaticQueue() {
        // The tick stops rescheduling once live mode is off; startLive posts it again.
        if (!liveActive) return;
        // A cycle starts only when paired, with no other cycle or session task running, no pending
        // record, and the back-off time passed. Example: a failure at 100 s sets the next start to
        // 130 s, so ticks between those times do nothing.
        if (paired() && !automaticQueueBusy && !session.state().busy && !hasPending() && !legacyPending()
                && SystemClock.elapsedRealtime() >= nextAutomaticQueue) {
            automaticQueueBusy = true;
            // Set before the job runs, so the 15 s spacing counts from the start of a cycle rather
            // than its end.
            nextAutomaticQueue = SystemClock.elapsedRealtime() + 15000L;
            long generation = liveGeneration;
            worker.execute(() -> {
                boolean captured = false;
                try {
                    // Checked again on the worker because a session task may have started or live
                    // mode may have restarted since scheduling; the supplier lets the cycle stop
                    // midway for the same reasons.
                    if (liveActive && generation == liveGeneration && !session.state().busy) {
                        captured = offline.automaticCycle("connected".equals(connectionState.getValue()),
                                bootstrap, () -> liveActive && generation == liveGeneration);
                    }
                } catch (Exception e) {
                    offline.failure(e);
                    // Replaces the 15 s spacing with a 30 s back-off.
                    nextAutomaticQueue = SystemClock.elapsedRealtime() + 30000L;
                }
                boolean finalCaptured = captured;
                // The busy flag is cleared on the main thread. Screens refresh only when the cycle
                // captured something and no newer generation or session task has started.
                liveHandler.post(() -> {
                    automaticQueueBusy = false;
                    if (liveActive && generation == liveGeneration && finalCaptured
                            && !session.state().busy) {
                        liveRefresh.setValue(System.currentTimeMillis());
                    }
                });
            });
        }
        // Ticks every 2 s while live; the conditions above decide whether work is done.
        liveHandler.postDelayed(automaticQueueTick, 2000);
    }

    /**
     * Marks the queue invalid in memory at once and persists that on the worker. A queue that is
     * already invalid is left alone.
     */
    private void invalidateQueue() {
        if (offline.invalidated()) return;
        offline.invalidate();
        worker.execute(() -> {
            try { offline.persistInvalidation(); } catch (Exception e) { offline.failure(e); }
        });
    }

    /**
     * Lets the queue model compare a fresh bootstrap with its snapshot; only a detected change is
     * persisted, on the worker.
     */
    private void observeQueue(JSONObject snapshot) {
        if (offline.observe(snapshot)) {
            worker.execute(() -> {
                try { offline.persistInvalidation(); } catch (Exception e) { offline.failure(e); }
            });
        }
    }

    /**
     * Identifies the pairing as the lowercase hex SHA-256 of deviceId, a newline and identity,
     * which gives 64 characters. It returns empty when unpaired or if hashing fails.
     */
    private String guardPairingScope() {
        if (!paired()) return "";
        try {
            String value = client.prefs.getString("deviceId", "") + '\n' + client.prefs.getString("identity", "");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // "& 0xff" turns the signed byte into 0..255, so a negative byte formats as two hex
            // digits; for example 0x0a becomes "0a".
            for (byte item : digest) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return builder.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Only a 64-character lowercase hex scope is accepted, so an empty scope throws instead of
     * writing a shared file. Each pairing gets its own queue file in the app's files directory.
     */
    private GuardQuestionQueue guardQuestionQueue(String scope) throws IOException {
        if (!scope.matches("[a-f0-9]{64}")) throw new IOException("Soruyu saklamak için terminal eşleşmesi gerekli.");
        return new GuardQuestionQueue(new File(getApplication().getFilesDir(), "guard-questions-" + scope + ".bin"));
    }

    /**
     * Appends only entries whose status is "reviewed", skipping any with more than 30 terms or an
     * answer over 6000 characters. A missing terms array or answer throws JSONException, and
     * callers treat that as a failed source.
     */
    private void addGuardNotes(List<GuardKnowledge.Note> notes, JSONArray source) throws Exception {
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            if (!"reviewed".equals(item.optString("status"))) continue;
            JSONArray terms = item.getJSONArray("terms");
            if (terms.length() > 30 || item.getString("answer").length() > 6000) continue;
            ArrayList<String> list = new ArrayList<>();
            for (int j = 0; j < terms.length(); j++) list.add(terms.getString(j));
            notes.add(new GuardKnowledge.Note("reviewed", list, item.getString("answer")));
        }
    }

    /**
     * Queues the question for review, marked by the true argument as unresolved. Empty text or
     * text over 1600 characters only shows a prompt.
     */
    void reportGuardQuestion() {
        String text = guardQuestion.trim();
        if (text.isEmpty() || text.length() > 1600) {
            guardAnswer.setValue("Önce incelenmesini istediğiniz soruyu yazın.");
            return;
        }
        try {
            guardQuestionQueue(guardPairingScope()).enqueue(text, true);
            guardAnswer.setValue("Soru inceleme için telefonda korundu. Bağlantı sağlanınca yöneticiye iletilecek; stok veya iş emri değişmedi.");
            // Deliver the queued question without delaying this short action.
            liveHandler.removeCallbacks(guardTick);
            liveHandler.post(guardTick);
        } catch (Exception e) {
            guardAnswer.setValue("İnceleme kaydı saklanamadı: " + e.getMessage());
        }
    }

    /**
     * Runs on guardWorker. It sends the oldest queued question to guard/help and acknowledges it
     * only if the pairing is unchanged and the reply says the question was recorded, or answered
     * from reviewed knowledge or conversation. At most one question is sent per call.
     */
    private void syncGuardLearning(String scope) {
        if (scope.isEmpty() || !scope.equals(guardPairingScope())) return;
        try {
            GuardQuestionQueue queue = guardQuestionQueue(scope);
            List<GuardQuestionQueue.Entry> entries = queue.read();
            if (!entries.isEmpty()) {
                GuardQuestionQueue.Entry entry = entries.get(0);
                JSONObject result = client.terminalRequest("guard/help", new JSONObject()
                        .put("question", entry.question).put("incidentId", entry.id)
                        .put("unresolved", entry.unresolved));
                String mode = result.optString("mode");
                if (scope.equals(guardPairingScope()) && (result.optBoolean("learningRecorded") ||
                        "reviewed-knowledge".equals(mode) || "conversation".equals(mode)))
                    queue.acknowledge(entry.id);
            }
        } catch (Exception ignored) {}
        // The download of reviewed notes is then limited to once every 60 s and skipped if the
        // pairing changed during the request above.
        if (!scope.equals(guardPairingScope()) || SystemClock.elapsedRealtime() < nextGuardKnowledge) return;
        nextGuardKnowledge = SystemClock.elapsedRealtime() + 60000L;
        try {
            JSONObject result = client.terminalRequest("guard/knowledge", null);
            JSONArray source = result.getJSONArray("notes");
            // Oversized replies, with more than 80 notes or over 120000 characters, are ignored
            // and the last stored copy is kept.
            if (source.length() > 80 || result.toString().length() > 120000 || !scope.equals(guardPairingScope()))
                return;
            // Parsing into a throwaway list validates the notes; a malformed entry throws and
            // nothing is stored.
            addGuardNotes(new ArrayList<>(), source);
            // Notes are stored with their scope, so guardLocalAnswer ignores notes that belong to
            // another pairing.
            client.prefs.edit().putString("guardLearnedNotes", new JSONObject()
                    .put("scope", scope).put("notes", source).toString()).commit();
        } catch (Exception ignored) {}
    }

    /**
     * Answers without the network. A greeting match returns at once; otherwise the packaged
     * guard-help.json asset and the stored learned notes for this pairing are matched by
     * GuardKnowledge.answer. Any failure yields the fixed not-found text, which askGuard compares
     * against.
     */
    private String guardLocalAnswer(String message) {
        String greeting = GuardKnowledge.greeting(message);
        if (greeting != null) return greeting;
        try (InputStream input = getApplication().getAssets().open("guard-help.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // Reading stops with an error beyond 100000 bytes, which leads to the not-found
                // answer.
                if (output.size() > 100000) throw new IOException();
            }
            JSONArray packaged = new JSONArray(output.toString("UTF-8"));
            ArrayList<GuardKnowledge.Note> notes = new ArrayList<>();
            try {
                String stored = client.prefs.getString("guardLearnedNotes", "{}");
                // Learned notes are used only within the limits applied when they were stored and
                // only for the current pairing. Problems here skip them but keep the packaged
                // notes.
                if (stored.length() <= 120000) {
                    JSONObject data = new JSONObject(stored);
                    if (!guardPairingScope().isEmpty() && guardPairingScope().equals(data.optString("scope"))
                            && data.optJSONArray("notes") != null && data.getJSONArray("notes").length() <= 80)
                        addGuardNotes(notes, data.getJSONArray("notes"));
                }
            } catch (Exception ignored) {}
            // Learned notes are added to the list before the packaged ones.
            addGuardNotes(notes, packaged);
            return GuardKnowledge.answer(notes, message);
        } catch (Exception e) {
            return "Bu soru için doğrulanmış yardım notu bulunamadı. Ekran adını ve hata mesajını yazabilirsiniz. Canlı kayıt veya sistem durumu doğrulanmadı; işlem yapılmadı.";
        }
    }

    /**
     * Shows the local answer at once, queues an unanswered question for review, and, when
     * GuardKnowledge.shouldRequestRemote allows, asks the computer in the background.
     */
    void askGuard() {
        String question = guardQuestion.trim();
        if (question.isEmpty() || question.length() > 1600) return;
        String local = guardLocalAnswer(question);
        String incidentId = "";
        // Unanswered questions are queued on the phone for later review
        if ("Bu soru için doğrulanmış yardım notu bulunamadı. Ekran adını ve hata mesajını yazabilirsiniz. Canlı kayıt veya sistem durumu doğrulanmadı; işlem yapılmadı."
                .equals(local)) {
            try {
                incidentId = guardQuestionQueue(guardPairingScope()).enqueue(question).id;
                local += "\n\nSoru telefonda korundu. Bağlantı sağlanınca yönetici incelemesine iletilecek.";
            } catch (Exception e) { local += "\n\nSoru kaydedilemedi: " + e.getMessage(); }
        }
        guardAnswer.setValue(local);
        String guardScope = guardPairingScope();
        if (!"connected".equals(connectionState.getValue())) {
            guardStatus.setValue("Bağlantısız yardım hazır · Canlı denetim bilgisi alınamıyor.");
        }
        if (GuardKnowledge.shouldRequestRemote(paired(), connectionState.getValue(), guardBusy)) {
            // The previous-order scope is captured with the pairing scope, and the reply is
            // dropped if either one changes while the request runs.
            guardBusy = true; String orderScope = previousOrderScope();
            String incident = incidentId;
            guardWorker.execute(() -> {
                // Checked again on guardWorker because the pairing may have changed while the job
                // waited in the queue.
                if (!guardScope.equals(guardPairingScope()) || !orderScope.equals(previousOrderScope())) {
                    liveHandler.post(() -> guardBusy = false); return;
                }
                String text = null;
                try {
                    JSONObject requestBody = new JSONObject().put("question", question);
                    // The incident id links this request to the queued copy, so that copy can be
                    // acknowledged instead of sent again.
                    if (!incident.isEmpty()) requestBody.put("incidentId", incident);
                    JSONObject response = client.terminalRequest("guard/help", requestBody);
                    text = response.optString("text");
                    String answerMode = response.optString("mode");
                    if (!incident.isEmpty() && guardScope.equals(guardPairingScope()) &&
                            (response.optBoolean("learningRecorded") || "reviewed-knowledge".equals(answerMode) || "conversation".equals(answerMode))) {
                        guardQuestionQueue(guardScope).acknowledge(incident);
                    }
                } catch (Exception ignored) {}
                String finalText = text;
                liveHandler.post(() -> {
                    guardBusy = false;
                    // The remote answer replaces the local one only if the terminal is still
                    // connected, in the same order scope, and the question has not been edited
                    // since.
                    if ("connected".equals(connectionState.getValue()) && orderScope.equals(previousOrderScope())
                            && question.equals(guardQuestion.trim()) && finalText != null && !finalText.isEmpty())
                        guardAnswer.setValue(finalText + "\n\nAna bilgisayardaki GUARD yardımı. Onarım çalıştırılmadı.");
                });
            });
        }
    }

    /**
     * Notifications are bound to both the pairing and the previous-order scope, joined with a
     * colon.
     */
    private String guardNotificationScope() { return guardPairingScope() + ":" + previousOrderScope(); }

    /**
     * When the inbox reports a scope change, the read message is dropped and observers are told to
     * redraw.
     */
    void ensureGuardScope() {
        if (guardInbox.scope(guardNotificationScope())) {
            guardReadMessage = "";
            guardStatus.setValue("Bildirimler yenileniyor…");
            guardInboxChanged.setValue(System.currentTimeMillis());
        }
    }

    private void showGuardUnreadCount() {
        // Shows either a no-unread message or the unread count.
        guardStatus.setValue(guardInbox.unread() == 0 ? "Okunmamış bildirim yok" : guardInbox.unread() + " okunmamış bildirim");
    }

    /**
     * Reads at most 200 alerts, using a default title and treating a missing unread flag as
     * unread, and replaces the inbox for the current scope. A new-notice banner is raised only
     * when the replacement changed something and unread entries remain.
     */
    private void applyGuardStatus(JSONObject response) {
        List<GuardInbox.Entry> live = new ArrayList<>();
        JSONArray notices = response.optJSONArray("alerts");
        if (notices != null) for (int i = 0; i < Math.min(200, notices.length()); i++) {
            JSONObject value = notices.optJSONObject(i);
            if (value != null) live.add(new GuardInbox.Entry(value.optString("id"), value.optString("token"),
                    value.optString("title", "Yönetici incelemesi gerekiyor."), value.optBoolean("unread", true)));
        }
        boolean changed = guardInbox.replace(guardNotificationScope(), live,
                response.optBoolean("notificationStorageAvailable"), response.optBoolean("notificationReadSupported"));
        showGuardUnreadCount();
        guardInboxChanged.setValue(System.currentTimeMillis());
        if (changed && guardInbox.unread() > 0)
            guardNotice.setValue("GUARD: " + guardInbox.unread() + " okunmamış bildirim. Menü → GUARD · Yardım.");
    }

    /**
     * Removes any delayed tick before posting, so polls do not double up.
     */
    void refreshGuard() { liveHandler.removeCallbacks(guardTick); liveHandler.post(guardTick); }

    /**
     * Marks one notice as read on the computer. When not connected it only explains that the
     * notice is kept. A read is confirmed locally only if the server answers ok with read == 1 and
     * the generation and scope are unchanged; either way a fresh poll follows.
     */
    void readGuardNotice(GuardInbox.Entry notice) {
        ensureGuardScope();
        if (guardReadBusy || !guardInbox.readable(notice)) return;
        if (!"connected".equals(connectionState.getValue())) {
            guardReadMessage = "Okundu bilgisini kaydetmek için ana bilgisayara bağlanın. Bildirim korunuyor.";
            guardInboxChanged.setValue(System.currentTimeMillis());
            return;
        }
        guardReadBusy = true; guardReadMessage = "Okundu bilgisi kaydediliyor…";
        guardInboxChanged.setValue(System.currentTimeMillis());
        String guardScope = guardNotificationScope(); long generation = liveGeneration;
        guardWorker.execute(() -> {
            boolean confirmed = false;
            try {
                if (liveActive && generation == liveGeneration && guardScope.equals(guardNotificationScope())) {
                    JSONObject response = client.terminalRequest("guard/notifications/read",
                            new JSONObject().put("items", new JSONArray()
                                    .put(new JSONObject().put("id", notice.id).put("token", notice.token))));
                    confirmed = response.optBoolean("ok") && response.optInt("read") == 1;
                }
            } catch (Exception ignored) {}
            boolean finalConfirmed = confirmed;
            liveHandler.post(() -> {
                guardReadBusy = false;
                if (!liveActive || generation != liveGeneration || !guardScope.equals(guardNotificationScope())) return;
                if (finalConfirmed) {
                    guardInbox.confirmed(guardScope, notice);
                    showGuardUnreadCount();
                    guardReadMessage = "Okundu olarak kaydedildi. Sorun çözülene kadar inceleme listesinde kalır.";
                } else guardReadMessage = "Okundu bilgisi doğrulanamadı. Bağlantıyı kontrol edip güncel bildirimi yeniden açın.";
                guardInboxChanged.setValue(System.currentTimeMillis());
                refreshGuard();
            });
        });
    }

    /**
     * Runs every 30 s while live. Driver terminals and unpaired or disconnected terminals do not
     * poll. A successful status reply also runs syncGuardLearning on the same worker before the
     * result is posted back.
     */
    private void pollGuard() {
        if (!liveActive) return;
        ensureGuardScope();
        if (!"connected".equals(connectionState.getValue())) {
            guardStatus.setValue("Bağlantısız yardım hazır · Canlı denetim bilgisi alınamıyor.");
        }
        if (paired() && !driverTerminal() && !guardPolling && !guardReadBusy && "connected".equals(connectionState.getValue())) {
            guardPolling = true; long generation = liveGeneration; String guardScope = guardNotificationScope();
            guardWorker.execute(() -> {
                JSONObject response = null;
                try { response = client.terminalRequest("guard/status", null); }
                catch (Exception ignored) {}
                JSONObject result = response;
                if (result != null && liveActive && generation == liveGeneration && guardScope.equals(guardNotificationScope()))
                    syncGuardLearning(guardPairingScope());
                liveHandler.post(() -> {
                    guardPolling = false;
                    // Results from an older live generation or scope are dropped; guardPolling has
                    // already been cleared above.
                    if (!liveActive || generation != liveGeneration || !guardScope.equals(guardNotificationScope())) return;
                    if (!"connected".equals(connectionState.getValue())) {
                        guardStatus.setValue("Bağlantısız yardım hazır · Canlı denetim bilgisi alınamıyor.");
                    } else if (result == null) {
                        guardStatus.setValue("Canlı bildirimler doğrulanamadı. Son alınan bilgiler korunuyor.");
                        guardInboxChanged.setValue(System.currentTimeMillis());
                    } else applyGuardStatus(result);
                });
            });
        }
        liveHandler.postDelayed(guardTick, 30000);
    }

    /**
     * Bumping sectionGeneration under the lock makes every section load or stock poll in flight
     * fail its generation check and discard its reply.
     */
    void clearSection() {
        synchronized (sectionLock) {
            sectionGeneration++; sectionData = null; sectionQr = "";
            stockLastSuccess = 0; stockLastSuccessText = "";
        }
    }

    /**
     * Opens a maintenance card by scanning a vehicle QR. The QR format and permission are checked
     * locally before any request. The generation and policy version are captured so a reply after
     * a reset or policy change is rejected.
     */
    void loadVehicleQr(String qr, int offset) {
        if (session.state().busy) return;
        clearSection();
        if (!VehicleQrCode.valid(qr)) { session.message("Bu bir OBLAFEN araç QR kodu değil. Araç kartındaki QR kodunu okutun."); return; }
        if (!sectionAllowed("maintenance")) { session.message("Araç bakım kartı görüntüleme yetkiniz yok. Yöneticinizle görüşün."); return; }
        long generation = sectionGeneration; int version = bootstrap.optInt("policyVersion");
        session.start("Araç yetkisi kontrol ediliyor…", () -> {
            JSONObject response = client.terminalRequest("vehicle-qr", new JSONObject().put("code", qr).put("offset", offset));
            synchronized (sectionLock) {
                // Also rejects a card older than a QR revision already seen in a heartbeat, so a
                // replaced QR code cannot open an outdated card.
                if (generation != sectionGeneration || bootstrap == null || bootstrap.optInt("policyVersion") != version
                        || !sectionAllowed("maintenance") || observedQrRevision > response.optLong("qrRevision"))
                    throw new IOException("Araç veya bölüm yetkisi değişti. QR kodunu yeniden okutun.");
                sectionQr = qr; sectionVehicle = response.optString("vehicleId"); sectionOffset = offset; sectionQuery = ""; sectionData = response;
            }
            return ready("Yetkili aracın bakım kartı açıldı. Kayıtlarda değişiklik yapılmadı.");
        });
    }

    /**
     * Needs the editor flag and both maintenance permissions. When the permissions are restricted,
     * editing is further limited to the listed vehicle ids.
     */
    boolean canEditMaintenance(String vehicleId) {
        if (bootstrap == null || !bootstrap.optBoolean("terminalMaintenanceEditor") ||
                !sectionAllowed("maintenance") || !sectionAllowed("writeMaintenance")) return false;
        JSONObject permissions = bootstrap.optJSONObject("sectionPermissions");
        if (!permissions.optBoolean("restricted")) return true;
        JSONArray vehicles = permissions.optJSONArray("vehicleIds");
        for (int i = 0; vehicles != null && i < vehicles.length(); i++)
            if (vehicleId.equals(vehicles.optString(i))) return true;
        return false;
    }

    interface MaintenanceReply { void receive(JSONObject response, String error); }

    /**
     * Runs on worker outside the session, so the busy flag does not block it, and replies on the
     * main thread with either a response or an error text. Pending submissions are stored per
     * pairing scope and vehicle.
     */
    void maintenanceRequest(String endpoint, JSONObject body, MaintenanceReply reply) {
        String vehicleId = body.optString("vehicleId");
        worker.execute(() -> {
            try {
                if (!canEditMaintenance(vehicleId))
                    throw new IOException("Bakım düzenleme yetkisi kapalı.");
                String scope = guardPairingScope();
                if (scope.isEmpty()) throw new IOException("Terminal eşleşmesini kontrol edin.");
                String storeKey = "maintenancePending." + scope + "." + vehicleId;
                JSONObject response;
                // For options, a stored pending submission is decrypted and returned with them, so
                // the screen can show the unsent change.
                if ("options".equals(endpoint)) {
                    response = client.terminalRequest("maintenance/options", body);
                    String pending = client.prefs.getString(storeKey, null);
                    if (pending != null) response.put("pending", new JSONObject(TokenStore.decrypt(pending)));
                } else if ("submit".equals(endpoint)) {
                    // A submission is stored encrypted before sending so it can be resent after a failure
                    String pendingValue = client.prefs.getString(storeKey, null);
                    // A stored body is sent in place of the new one. A different requestId means
                    // another submission is still unresolved, and this one is refused.
                    JSONObject pendingBody = pendingValue == null ? body : new JSONObject(TokenStore.decrypt(pendingValue));
                    if (pendingValue != null && !pendingBody.optString("requestId").equals(body.optString("requestId")))
                        throw new IOException("Önce bekleyen gönderimin sonucunu kontrol edin.");
                    if (pendingValue == null && !client.prefs.edit()
                            .putString(storeKey, TokenStore.encrypt(pendingBody.toString())).commit())
                        throw new IOException("Gönderim telefona kaydedilemedi.");
                    try { response = client.terminalRequest("maintenance/submit", pendingBody); }
                    catch (ReaderClient.ServerReply failure) {
                        // A 400 or 409 reply drops the stored body; other failures keep it so the
                        // same request can be sent again.
                        if (failure.status == 400 || failure.status == 409)
                            client.prefs.edit().remove(storeKey).commit();
                        throw failure;
                    }
                    client.prefs.edit().remove(storeKey).commit();
                } else response = client.terminalRequest("maintenance/" + endpoint, body);
                JSONObject result = response;
                liveHandler.post(() -> reply.receive(result, ""));
            } catch (Exception e) {
                liveHandler.post(() -> reply.receive(null, e.getMessage() == null ? "Merkez yanıt vermedi." : e.getMessage()));
            }
        });
    }

    /**
     * False when there is no bootstrap or no sectionPermissions object.
     */
    boolean sectionAllowed(String key) {
        JSONObject permissions = bootstrap == null ? null : bootstrap.optJSONObject("sectionPermissions");
        return permissions != null && permissions.optBoolean(key);
    }

    /**
     * Passes DepotStockAccess whether personnel tasks exist, the stock task flag, the depot
     * profile and the depotStockView flag.
     */
    boolean canOpenDepotStock() {
        JSONObject tasks = bootstrap == null ? null : bootstrap.optJSONObject("personnelTasks");
        return bootstrap != null && DepotStockAccess.allowed(tasks != null, tasks != null &&
                tasks.optBoolean("stock"), depotTerminal(), bootstrap.optBoolean("depotStockView"));
    }

    /**
     * Switches the personnel lane to the stock view and loads the first page. It returns false
     * without changes while an operation, draft or queued offline record exists, and the lane to
     * return to is saved first.
     */
    boolean openPersonnelStock() {
        if (session.state().busy || !canOpenDepotStock()) return false;
        if (hasPending() || legacyPending() || quote != null || !mode().isEmpty() || !form.optString("scanId").isEmpty()) {
            session.message("Önce açık işlemi bitirin veya işlem ekranından vazgeçin.");
            return false;
        }
        try {
            if (offline.hasPending()) {
                session.message("Önce bekleyen çevrimdışı işlemleri doğrulayın.");
                return false;
            }
        } catch (Exception e) { session.message("İşlem kuyruğu doğrulanamadı."); return false; }
        String current = client.prefs.getString("personnelLane", "menu");
        // When already in stockView, the saved return lane is kept instead of storing stockView as
        // its own return lane.
        String returnLane = "stockView".equals(current) ?
                client.prefs.getString("personnelStockReturnLane", "menu") : current;
        if (!client.prefs.edit().putString("personnelStockReturnLane", returnLane)
                .putString("personnelLane", "stockView").commit()) {
            session.message("Stok ekranı açılamadı.");
            return false;
        }
        // Live mode restarts so ticks read the new lane and the generation change drops older
        // replies.
        if (liveActive) { stopLive(); startLive(); }
        clearSection(); sectionQuery = ""; sectionLocation = ""; sectionOffset = 0;
        long generation = sectionGeneration;
        session.start("Depo stokları yükleniyor…", () -> {
            requireReady(); loadBootstrap();
            if (!canOpenDepotStock() || !sectionAllowed("stock"))
                throw new IOException("Depo stoklarını görüntüleme yetkiniz yok.");
            int version = bootstrap.optInt("policyVersion");
            JSONObject stock = client.terminalRequest("section?section=stock&q=&offset=0&location=", null);
            if (!validStockRows(stock, true)) throw new IOException("Stok yanıtı doğrulanamadı.");
            synchronized (sectionLock) {
                // The reply must match the policy version captured after loadBootstrap, be the
                // read-only stock section, and have the empty location filter that was requested.
                if (generation != sectionGeneration || bootstrap == null || bootstrap.optInt("policyVersion") != version
                        || stock.optInt("policyVersion", -1) != version || !sectionAllowed("stock") ||
                        !"stock".equals(stock.optString("section")) || !stock.optBoolean("readOnly") ||
                        !stock.optString("location").isEmpty())
                    throw new IOException("Depo yetkileri değişti. Yeniden açın.");
                sectionData = stock;
            }
            markStockLoaded(stock); return ready("Güncel depo stokları yüklendi.");
        }); return true;
    }

    /** Returns from the stock view to the personnel lane that was open before it. */
    void restorePersonnelLaneAfterStock() {
        // Acts only while the stored lane is stockView. A saved return lane outside the known list
        // falls back to "menu".
        if (session.state().busy || !"stockView".equals(client.prefs.getString("personnelLane",
                "menu"))) return;
        String back = client.prefs.getString("personnelStockReturnLane", "menu");
        String lane = Arrays.asList("menu", "material", "tyre", "materialOil", "oil", "periodic",
                "clothing", "maintenance").contains(back) ? back : "menu";
        if (!client.prefs.edit().putString("personnelLane", lane)
                .remove("personnelStockReturnLane").commit()) {
            session.message("Önceki işlem bölümü geri yüklenemedi; bağlantıyı yenileyin.");
            return;
        }
        if (liveActive) { stopLive(); startLive(); }
        session.start("Personel yetkileri yenileniyor…", () -> {
            requireReady(); loadBootstrap(); return ready("İşlem seçebilirsiniz.");
        });
    }

    /** Loads the read-only stock of one depot location for the personnel stock view. */
    void loadPersonnelStock(String query, int offset, String location) {
        if (session.state().busy || !canOpenDepotStock()
                || !sectionAllowed("stock")
                || !"stockView".equals(client.prefs.getString("personnelLane", "menu"))) return;
        clearSection();
        sectionQuery = query;
        sectionLocation = location; sectionOffset = offset;
        int version = bootstrap.optInt("policyVersion");
        long generation = sectionGeneration;
        session.start("Depo stokları yükleniyor…", () -> {
            requireReady();
            JSONObject data = client.terminalRequest("section?section=stock&q=" + enc(query)
                    + "&offset=" + offset + "&location=" + enc(location), null);
            if (!validStockRows(data, true)) throw new IOException("Stok yanıtı doğrulanamadı.");
            synchronized (sectionLock) {
                if (generation != sectionGeneration || bootstrap == null
                        || bootstrap.optInt("policyVersion") != version
                        || data.optInt("policyVersion", -1) != version || !sectionAllowed("stock")
                        || !"stock".equals(data.optString("section"))
                        || !data.optBoolean("readOnly")
                        || !location.equals(data.optString("location"))) {
                    throw new IOException("Depo yetkileri değişti. Yeniden açın.");
                }
                sectionData = data;
            }
            markStockLoaded(data);
            return ready("Güncel depo stokları yüklendi.");
        });
    }

    /**
     * The last order's vehicle must still be in the bootstrap vehicle list. TerminalReviewAccess
     * combines this with the depot profile, the review flag and the write permissions.
     */
    boolean canReviewLastOrder() {
        JSONObject order = bootstrap == null ? null
                : bootstrap.optJSONObject("lastOrder");
        boolean orderVehicleListed = order != null && bootstrap != null
                && find(bootstrap.optJSONArray("vehicles"),
                order.optString("vehicleId")) != null;
        return TerminalReviewAccess.canReview(depotTerminal(),
                bootstrap != null && bootstrap.optBoolean("canReviewLastOrder"),
                sectionAllowed("writeVehicle"),
                sectionAllowed("writeEmployee"),
                order != null,
                order == null ? "" : order.optString("mode"), orderVehicleListed);
    }

    /** A personnel profile without a chosen mode is never section-only. */
    boolean sectionOnly() {
        boolean personnelSetup = personnelProfile() && mode().isEmpty();
        return !personnelSetup && TerminalReviewAccess.sectionsOnly(depotTerminal(),
                sectionAllowed("writeVehicle"),
                sectionAllowed("writeEmployee"), mode(), allowedMode(mode()),
                canReviewLastOrder());
    }

    /** Values need the value grant and access to the stock or employee section. */
    boolean canViewValues() {
        return bootstrap != null && bootstrap.optBoolean("canViewValues")
                && (sectionAllowed("stock") || sectionAllowed("employee"));
    }

    /**
     * Plain section load; passing null as companyId selects the non-plate request in the private
     * overload.
     */
    void loadSection(String section, String query, int offset, String vehicleId) {
        loadSection(section, query, offset, vehicleId, null);
    }

    /**
     * Loads the vehicle section as a list of plates for one company.
     */
    void loadPlateCompanies(String companyId, String query, int offset) {
        loadSection("vehicle", query, offset, "", companyId);
    }

    /**
     * Shared loader. Stock replies are checked for valid rows without per-location data, must
     * match the policy version, and are rejected when readOnly is present and false.
     */
    private void loadSection(String section, String query, int offset, String vehicleId,
                             String companyId) {
        if (session.state().busy || !sectionAllowed(section)) return;
        clearSection();
        sectionQuery = query; sectionVehicle = vehicleId; sectionOffset = offset;
        int version = bootstrap.optInt("policyVersion");
        long generation = sectionGeneration;
        session.start("Yetkili bölüm yükleniyor…", () -> {
            // A null companyId value means a plain section load. Plate-company lists add
            // list=plates and the company filter.
            String extra = companyId == null ? "" : "&list=plates&companyId=" + enc(companyId);
            JSONObject data = client.terminalRequest("section?section=" + enc(section)
                    + "&q=" + enc(query) + "&offset=" + offset + "&vehicleId="
                    + enc(vehicleId) + extra, null);
            if ("stock".equals(section) && !validStockRows(data, false)) {
                throw new IOException("Stok yanıtı doğrulanamadı.");
            }
            synchronized (sectionLock) {
                if (generation != sectionGeneration || bootstrap == null
                        || bootstrap.optInt("policyVersion") != version
                        || !sectionAllowed(section)) {
                    throw new IOException("Bölüm yetkileri değişti. Yeniden seçin.");
                }
                if ("stock".equals(section) && (!"stock".equals(data.optString("section"))
                        || data.has("readOnly") && !data.optBoolean("readOnly")
                        || data.optInt("policyVersion", -1) != version)) {
                    throw new IOException("Stok yetkileri değişti.");
                }
                sectionData = data;
            }
            if ("stock".equals(section)) markStockLoaded(data);
            return ready("Güncel bölüm bilgileri yüklendi.");
        });
    }

    /**
     * Updates pendingScans and the scan fence from a ping or remove-scan reply. Change is detected
     * by comparing the JSON text, so the same scans in a new order count as changed.
     */
    private void observeScans(JSONObject reply) {
        if (reply == null) return;
        JSONArray before = pendingScans;
        JSONArray after = reply.optJSONArray("scans");
        boolean changed = after != null && !after.toString().equals(before.toString());
        if (after != null) pendingScans = after;
        JSONObject states = reply.optJSONObject("scanStates");
        if (states != null) {
            for (Iterator<String> it = states.keys(); it.hasNext(); ) {
                String id = it.next();
                scanFence.observe(id, states.optString(id));
            }
        }
        // If the form's own scan was removed, the material is cleared and the message takes the
        // place of the refresh signal.
        if (applyRemovedScan()) {
            session.message("Bu bekleyen okutma kaldırıldı. Depo, plaka ve iş emri seçiminiz korundu.");
            return;
        }
        if (changed && (pendingScreen || activityScreen) && !session.state().busy) {
            liveRefresh.setValue(System.currentTimeMillis());
        }
    }

    /** Clears the edited row once the scan fence reports its scan as removed. */
    private boolean applyRemovedScan() {
        // Read into a local because this can run from the session observer, which may fire before
        // the constructor has assigned session.
        ReaderSession running = session;
        // Returns false while busy, polling or holding a pending record, so the form is not
        // cleared under an operation in flight.
        if (running == null || running.state().busy || pollBusy
                || hasPending() || legacyPending()) return false;
        if (!scanFence.take(form.optString("scanId"), false)) return false;
        clearMaterial();
        return true;
    }

    /** Clear every product and quantity field that describes the visible row. */
    private void clearMaterial() {
        // Resets every scan, product, new-card, barcode-price and stock-in field to an empty
        // string, keeping mode, depot, vehicle, work order and employee. It also drops the quote,
        // selection and results and sets liveRevision to -1 for a full refresh. The same field
        // list appears in applyRemoteReset, and the two must stay in step.
        String[] fields = {"newScanKey", "scanId", "query", "qty", "note",
                "vehicleSource", "newProduct", "candidateBarcode",
                "barcodePriceProduct", "barcodePriceEdit",
                "barcodeUnitPrice", "barcodeVatMode", "barcodeVatRate",
                "barcodeVatRateChoice", "assignedBarcode", "newBarcode",
                "newName", "newUnitChoice", "newUnit",
                "newStructureGroup", "newCategory", "newUnitPrice",
                "newItemKind", "newSizeType", "newSize",
                "newGarmentType", "sizeVariant", "lastSizeTemplate",
                "clothingPresetLocation", "shoeQuickEntry", "shoeDetails", "ppeQuickEntry",
                "ppeDetails", "manualBarcodeEntry", "stockInPreset",
                "stockInSearch", "stockInPriceProduct", "stockInUnitPrice",
                "updateCardPrice", "stockInVatMode", "stockInVatRate",
                "stockInVatRateChoice", "newVatMode", "newVatRate",
                "newVatRateChoice"};
        for (String field : fields) put(field, "");
        quote = null; selected = null; results = new JSONArray();
        moreResults = false; liveRevision = -1; persist();
    }

    /**
     * Ignored while busy or while a record is pending.
     */
    void showPending() {
        if (session.state().busy || hasPending()) {
            return;
        }
        pendingScreen = true;
        session.message("Her okutmayı yanındaki Kaldır düğmesiyle ayrı kaldırabilirsiniz.");
    }

    void hidePending() {
        if (session.state().busy) {
            return;
        }
        pendingScreen = false;
        session.message("Seçili işlem korunuyor.");
    }

    /**
     * Removes one pending scan on the computer. The reply is applied on the main thread, where
     * pendingScans and the fence are updated.
     */
    void removeScan(String id) {
        if (session.state().busy || hasPending() || legacyPending() || id.isEmpty()) return;
        session.start("Seçili okutma kaldırılıyor…", () -> {
            requireReady();
            JSONObject reply = client.terminalRequest("remove-scan",
                    new JSONObject().put("id", id));
            liveHandler.post(() -> observeScans(reply));
            return ready(reply.optBoolean("removed")
                    ? "Yalnızca seçili okutma kaldırıldı. Kaydedilmiş stok hareketleri korundu."
                    : "Bu okutma zaten kaydedilmiş. Stok hareketi korundu.");
        });
    }

    /**
     * Showing the stock screen while live starts a poll at once; hiding it cancels the waiting
     * tick.
     */
    void setStockScreenVisible(boolean visible) {
        if (stockScreenVisible == visible) return;
        stockScreenVisible = visible;
        liveHandler.removeCallbacks(stockTick);
        if (visible && liveActive) {
            stockFreshness.setValue("Stok güncelliği kontrol ediliyor…");
            liveHandler.post(stockTick);
        }
    }

    /**
     * A lost connection updates the text with the last success time, and a restored connection
     * triggers an immediate poll.
     */
    void stockConnectionChanged(String connection) {
        if (!stockScreenVisible) return;
        if (!"connected".equals(connection)) {
            stockFreshness.setValue("Stoklar güncellenemiyor"
                    + (stockLastSuccessText.isEmpty() ? "."
                    : " · Son başarılı kontrol: " + stockLastSuccessText));
        } else if (liveActive) {
            liveHandler.removeCallbacks(stockTick);
            liveHandler.post(stockTick);
        }
    }

    /**
     * The delay is (failures + 1) × 15 s, capped at 60 s: 0 failures give 15 s, 1 gives 30 s, and
     * 3 give 60 s.
     */
    private void scheduleStock() {
        liveHandler.removeCallbacks(stockTick);
        if (stockScreenVisible && liveActive) {
            liveHandler.postDelayed(stockTick,
                    Math.min(60_000L, (stockFailures + 1L) * 15_000L));
        }
    }

    /** Query only stock data on a background executor; UI rows change only after full validation. */
    private void pollStock() {
        // Ends the chain when the screen is hidden or live mode is off; setStockScreenVisible or
        // startLive restart it.
        if (!stockScreenVisible || !liveActive) return;
        // More than 45 s since the last success marks the rows as not refreshed, even before this
        // poll ends.
        if (stockLastSuccess > 0L
                && SystemClock.elapsedRealtime() - stockLastSuccess > 45_000L) {
            stockFreshness.setValue("Stoklar güncellenemiyor · Son başarılı kontrol: "
                    + stockLastSuccessText);
        }
        JSONObject current = sectionData;
        // A non-stock section, a refresh already running, a busy session, a pending record or a
        // missing permission defers the poll to the next tick.
        if ((current != null && !"stock".equals(current.optString("section")))
                || stockRefreshBusy || !paired() || session.state().busy
                || hasPending() || legacyPending() || !sectionAllowed("stock") || bootstrap == null) {
            scheduleStock();
            return;
        }
        // All request parameters and generations are captured now, so the reply can be checked
        // against the state at the moment it returns.
        String query = sectionQuery, location = sectionLocation;
        String laneAtStart = client.prefs.getString("personnelLane", "menu");
        // Refreshes use a separate stock binding from the client; an empty binding skips the poll.
        String binding = client.stockBinding();
        // Only the personnel stock view asks for a location-scoped list; other stock screens send
        // an empty vehicleId filter.
        boolean locationScoped = "stockView".equals(laneAtStart);
        int offset = sectionOffset, version = bootstrap.optInt("policyVersion");
        long generationAtStart = liveGeneration, sectionAtStart = sectionGeneration;
        if (binding.isEmpty()) { scheduleStock(); return; }
        stockRefreshBusy = true;
        stockWorker.execute(() -> {
            JSONObject reply = null; boolean failed = false; int status = 0;
            try {
                String path = "section?section=stock&q=" + enc(query) + "&offset=" + offset
                        + (locationScoped ? "&location=" + enc(location) : "&vehicleId=");
                reply = client.stockRefreshRequest(path);
            } catch (Exception e) {
                failed = true;
                if (e instanceof ReaderClient.ServerReply) status = ((ReaderClient.ServerReply) e).status;
            }
            JSONObject finalReply = reply; boolean finalFailed = failed; int finalStatus = status;
            liveHandler.post(() -> {
                stockRefreshBusy = false;
                // StockRefreshGuard compares everything captured at the start with the current
                // values. Any difference, such as a new search or a changed lane, reschedules
                // without touching the rows.
                if (!StockRefreshGuard.current(stockScreenVisible, liveActive,
                        session.state().busy || hasPending() || legacyPending(),
                        sectionAllowed("stock") && bootstrap != null,
                        liveGeneration, generationAtStart,
                        sectionGeneration, sectionAtStart,
                        bootstrap == null ? -1 : bootstrap.optInt("policyVersion"), version,
                        client.stockBinding(), binding, sectionQuery, query,
                        sectionLocation, location, sectionOffset, offset,
                        client.prefs.getString("personnelLane", "menu"), laneAtStart)) {
                    scheduleStock();
                    return;
                }
                if (!finalFailed && finalReply != null) {
                    // A plain list may leave out readOnly, while a location list must set it true.
                    // Policy version, offset and location must all echo the request; otherwise the
                    // list is hidden as its permission or depot changed.
                    if ("stock".equals(finalReply.optString("section"))
                            && (!locationScoped && !finalReply.has("readOnly") || finalReply.optBoolean("readOnly"))
                            && finalReply.optInt("policyVersion", -1) == version
                            && finalReply.optInt("offset", -1) == offset
                            && (!locationScoped || location.equals(finalReply.optString("location")))) {
                        // Location lists must also carry valid per-location stock.
                        if (!validStockRows(finalReply, locationScoped)) {
                            stockFailures = Math.min(3, stockFailures + 1);
                            stockFreshness.setValue("Stok yanıtı doğrulanamadı"
                                    + (stockLastSuccessText.isEmpty() ? "."
                                    : " · Son başarılı kontrol: " + stockLastSuccessText));
                        } else {
                            stockFailures = 0; stockLastSuccess = SystemClock.elapsedRealtime();
                            stockLastSuccessText = nowText();
                            boolean first = sectionData == null;
                            // Observers are signalled only when the reply text differs, which
                            // avoids redraws on identical polls; the first load also refreshes the
                            // whole screen.
                            if (first || !sectionData.toString().equals(finalReply.toString())) {
                                sectionData = finalReply;
                                stockRowsChanged.setValue(System.currentTimeMillis());
                                if (first) liveRefresh.setValue(System.currentTimeMillis());
                            }
                            stockFreshness.setValue("Stoklar güncel · Son kontrol: " + stockLastSuccessText);
                        }
                    } else {
                        clearSection();
                        stockRowsChanged.setValue(System.currentTimeMillis());
                        stockFreshness.setValue("Stok yetkisi veya depo değişti. Liste gizlendi; yeniden açın.");
                    }
                } else {
                    stockFailures = Math.min(3, stockFailures + 1);
                    // StockRefreshGuard.invalidates picks the HTTP statuses that mean access was
                    // lost; those hide the rows instead of keeping them.
                    if (StockRefreshGuard.invalidates(finalStatus)) {
                        clearSection();
                        stockRowsChanged.setValue(System.currentTimeMillis());
                        stockFreshness.setValue("Stok yetkisi doğrulanamadı. Liste gizlendi.");
                    } else {
                        stockFreshness.setValue("Stoklar güncellenemiyor"
                                + (stockLastSuccessText.isEmpty() ? "."
                                : " · Son başarılı kontrol: " + stockLastSuccessText));
                    }
                }
                scheduleStock();
            });
        });
    }

    /**
     * An empty rows array is valid. Every row needs a non-empty id and a finite numeric stock.
     * When requireLocations is true, every row also needs a locations array whose entries follow the
     * same rules.
     */
    private static boolean validStockRows(JSONObject data, boolean requireLocations) {
        JSONArray rows = data.optJSONArray("rows");
        if (rows == null) return false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // The instanceof check rejects numeric strings and nulls, and isFinite rejects NaN and
            // infinity.
            if (row == null || row.optString("id").isEmpty() || !(row.opt("stock") instanceof Number)
                    || !Double.isFinite(((Number) row.opt("stock")).doubleValue())) return false;
            if (!requireLocations) continue;
            JSONArray items = row.optJSONArray("locations");
            if (items == null) return false;
            for (int j = 0; j < items.length(); j++) {
                JSONObject loc = items.optJSONObject(j);
                if (loc == null || loc.optString("id").isEmpty()
                        || !(loc.opt("stock") instanceof Number)
                        || !Double.isFinite(((Number) loc.opt("stock")).doubleValue())) return false;
            }
        }
        return true;
    }

    /**
     * Posted to the main thread. It updates freshness only when the loaded reply is still the one
     * on screen, compared by reference.
     */
    private void markStockLoaded(JSONObject data) {
        liveHandler.post(() -> {
            if (sectionData == data && sectionAllowed("stock")) {
                stockFailures = 0; stockLastSuccess = SystemClock.elapsedRealtime();
                stockLastSuccessText = nowText();
                stockFreshness.setValue("Stoklar güncel · Son kontrol: " + stockLastSuccessText);
            }
        });
    }

  /**
   * Runs every second while live and pings the computer at most every 3 s. The ping sends the
   * current scanId and, for the maintenance fleet list, asks for its revision. A changed policy,
   * pump permission or value-view flag fetches a full bootstrap, and a changed fleet revision
   * fetches the list.
   */
  private void heartbeat() {
    if (!liveActive) return;
    long now = SystemClock.elapsedRealtime();
    // The state is recomputed on every tick, so it can age towards offline even while a ping is
    // stuck.
    connectionState.setValue(connectionTracker.state(now, paired(), true));
    if (paired() && !heartbeatBusy && now >= nextHeartbeat) {
      heartbeatBusy = true;
      nextHeartbeat = now + 3000L;
      long generation = liveGeneration;
      String scanId = form.optString("scanId");
      // Snapshot of the section shown when the check started; a newer fleet list only replaces this one.
      JSONObject sectionSnapshot = sectionData;
      // Only the unfiltered maintenance fleet list is refreshed, not a vehicle or QR card.
      boolean refreshFleet =
          sectionSnapshot != null
              && "maintenance".equals(sectionSnapshot.optString("section"))
              && sectionVehicle.isEmpty()
              && sectionQr.isEmpty()
              && sectionAllowed("maintenance");
      heartbeatWorker.execute(
          () -> {
            JSONObject response = null;
            JSONObject freshBootstrap = null;
            JSONObject fleet = null;
            boolean ok = false;
            boolean pinLocked = false;
            boolean authLost = false;
            boolean serverReachable = false;
            String failure = "";
            long started = SystemClock.elapsedRealtime();
            String resetToken = "";
            try {
              response =
                  client.terminalRequest(
                      "ping?scanId="
                          + enc(scanId)
                          + (refreshFleet ? "&fleetList=1" : ""),
                      null);
              ok = response.optBoolean("ok");
              resetToken = response.optString("resetToken");
              // A null bootstrap or any differing version leads to the bootstrap request in the
              // else branch.
              if (bootstrap != null
                  && response.optInt("policyVersion") == bootstrap.optInt("policyVersion")
                  && response.optInt("pumpPermissionVersion")
                      == (bootstrap.optJSONObject("pumpAccess") == null ? 0 : bootstrap.optJSONObject("pumpAccess").optInt("permissionVersion"))
                  && response.optBoolean("canViewValues") == bootstrap.optBoolean("canViewValues")) {
                if (refreshFleet && response.has("fleetRevision")
                    && response.optLong("fleetRevision")
                        != sectionSnapshot.optLong("revision"))
                  fleet = client.terminalRequest("section?section=maintenance", null);
              } else {
                freshBootstrap = client.terminalRequest("bootstrap", null);
              }
            } catch (Exception e) {
              ok = false;
              int status =
                  e instanceof ReaderClient.ServerReply
                      ? ((ReaderClient.ServerReply) e).status
                      : 0;
              // 423 means the terminal PIN is locked, and 401 or 403 means authorisation was lost.
              // Any HTTP status or a TLS error shows the server was reached.
              pinLocked = status == 423;
              authLost = status == 401 || status == 403;
              serverReachable =
                  status > 0 || e instanceof SSLException;
              failure = ConnectionFailure.describe(e, status);
            }
            JSONObject responseFinal = response;
            JSONObject bootstrapFinal = freshBootstrap;
            JSONObject fleetFinal = fleet;
            boolean okFinal = ok, locked = pinLocked, unauthorized = authLost;
            boolean serverSeen = serverReachable;
            String reason = failure;
            String latestToken = resetToken;
            long duration = SystemClock.elapsedRealtime() - started;
            liveHandler.post(
                () -> {
                  heartbeatBusy = false;
                  // Replies from before a live restart are dropped; heartbeatBusy has already been
                  // cleared above.
                  if (liveActive && generation == liveGeneration) {
                    lastHeartbeatDuration = duration;
                    if (okFinal) lastHeartbeatSuccess = nowText();
                    else lastHeartbeatIssue = nowText() + " · " + (reason.isEmpty() ? "Bilgisayardan geçerli kontrol yanıtı alınamadı" : reason);
                    // A PIN lock clears pumps, marks the terminal offline, invalidates the queue,
                    // asks for a PIN reset and skips the rest of this reply.
                    if (locked) {
                      clearPumps();
                      connectionTracker.failure(SystemClock.elapsedRealtime(), true);
                      connectionState.setValue("offline");
                      invalidateQueue();
                      pinResetRequired.setValue(true);
                      return;
                    }
                    // Loss of authorisation drops the bootstrap and everything derived from it,
                    // including the QR revision, so nothing permission-bound stays on screen.
                    if (unauthorized) {
                      clearPumps();
                      invalidateQueue();
                      bootstrap = null;
                      observedQrRevision = -1;
                      clearSection();
                      selected = null;
                      quote = null;
                      results = new JSONArray();
                      pendingScans = new JSONArray();
                      pauseAutoScan();
                      liveRefresh.setValue(System.currentTimeMillis());
                    }
                    // A new bootstrap resets selection and sections, because they were checked
                    // against the permissions it replaced.
                    if (bootstrapFinal != null) {
                      clearPumps();
                      observeQueue(bootstrapFinal);
                      bootstrap = bootstrapFinal;
                      clearSection();
                      selected = null;
                      quote = null;
                      results = new JSONArray();
                      pauseAutoScan();
                      liveRefresh.setValue(System.currentTimeMillis());
                    }
                    // Raises the observed QR revision and closes an open QR card older than the
                    // server's revision.
                    if (responseFinal != null && responseFinal.has("vehicleQrRevision")) {
                      synchronized (sectionLock) {
                        long serverRevision = responseFinal.optLong("vehicleQrRevision");
                        observedQrRevision = Math.max(observedQrRevision, serverRevision);
                        if (sectionData != null && !sectionQr.isEmpty()
                            && serverRevision > sectionData.optLong("qrRevision")) {
                          clearSection();
                          session.message("Araç QR bilgisi değişti. Bakım kartını yeniden okutun.");
                          liveRefresh.setValue(System.currentTimeMillis());
                        }
                      }
                    }
                    // The fleet list is applied only if the same section object is still shown and
                    // its policy version matches.
                    if (fleetFinal != null && okFinal
                        && sectionData == sectionSnapshot
                        && sectionAllowed("maintenance")
                        && bootstrap.optInt("policyVersion")
                            == fleetFinal.optInt("policyVersion")) {
                      sectionData = fleetFinal;
                      liveRefresh.setValue(System.currentTimeMillis());
                    }
                    observeScans(responseFinal);
                    // The ping's token feeds the refresh fence, and applyRemoteReset then clears
                    // material if a reset is due.
                    refreshFence.observe(latestToken);
                    if (applyRemoteReset()) {
                      session.message(RESET_MESSAGE);
                    }
                    // While a record is pending the reset cannot be applied, so the user is asked
                    // to verify that record first.
                    if (hasPending() && !refreshFence.pending(false).isEmpty())
                      liveInfo.setValue(
                          "Yenileme alındı. Sonucu kontrol et ile bekleyen kaydı doğrulayın; kaydedilmiş işlem silinmez.");
                    long completedAt = SystemClock.elapsedRealtime();
                    if (okFinal) connectionTracker.success(completedAt);
                    else connectionTracker.failure(completedAt, serverSeen);
                    // After a good ping, the first pump model with a due retry starts a session
                    // task; the break stops after that one.
                    if (okFinal && !session.state().busy)
                      for (TerminalPumpModel pump : pumpModels.values())
                        if (pump.retryDue()) {
                          session.start(
                              "Bekleyen dolum talebi kontrol ediliyor…",
                              () -> {
                                requireReady();
                                pump.retryPending();
                                return ready(pump.message);
                              });
                          break;
                        }
                    // Recomputed after recording the outcome, so the label reflects this ping.
                    connectionState.setValue(connectionTracker.state(SystemClock.elapsedRealtime(), paired(), true));
                  }
                });
          });
    }
    // Rescheduled every second while live; nextHeartbeat decides whether a ping is actually sent.
    liveHandler.postDelayed(heartbeatTick, 1000L);
  }

  /**
   * Ticks every 5 s but asks the computer at most once a minute, and only when connected and idle.
   * A found version is published only if it differs from the current one; a failed check keeps the
   * last value.
   */
  private void checkAvailableUpdate() {
    if (!liveActive) return;
    long now = SystemClock.elapsedRealtime();
    if (paired()
        && "connected".equals(connectionState.getValue())
        && !updateCheckBusy
        && !session.state().busy
        && now >= nextUpdateCheck) {
      updateCheckBusy = true;
      nextUpdateCheck = now + 60000L;
      long gen = liveGeneration;
      updateWorker.execute(
          () -> {
            String version = null;
            try {
              version = client.availableUpdate();
            } catch (Exception ignored) {
            }
            String result = version;
            liveHandler.post(
                () -> {
                  updateCheckBusy = false;
                  if (liveActive
                      && gen == liveGeneration
                      && result != null
                      && !result.equals(availableUpdate.getValue()))
                    availableUpdate.setValue(result);
                });
          });
    }
    liveHandler.postDelayed(updateTick, 5000L);
  }

  void dismissUpdateNotice() {
    // Records the dismissed version and posts the same value again, so observers run and can hide
    // the notice by comparing the two.
    dismissedUpdateVersion = availableUpdate.getValue();
    availableUpdate.setValue(availableUpdate.getValue());
  }

  String installedVersion() {
    return client.installedVersion();
  }

  /**
   * Day.month.year and hours:minutes:seconds in the Turkish locale. A new formatter on each call
   * avoids sharing SimpleDateFormat, which is not thread-safe, between the worker and main
   * threads.
   */
  private static String nowText() {
    return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.forLanguageTag("tr-TR"))
        .format(new Date());
  }

  /**
   * Builds the multi-line connection report; each part appears only when it has data, and
   * EndpointPolicy.remote chooses the label for the stored address.
   */
  String connectionDetails() {
    String ip = client.prefs.getString("ip", "");
    return (paired()
            ? "Eşleşme kayıtlı"
                + (ip.isEmpty()
                    ? ""
                    : " · " + (EndpointPolicy.remote(ip) ? "Tailscale: " : "Wi-Fi: ") + ip)
            : "Henüz eşleştirilmedi. Bilgisayardaki QR koduyla eşleştirin.")
        + (lastHeartbeatSuccess.isEmpty() ? "" : "\nSon doğrulanmış bağlantı: " + lastHeartbeatSuccess)
        + (lastHeartbeatDuration < 0 ? "" : "\nSon kontrol süresi: " + lastHeartbeatDuration + " ms")
        + (lastHeartbeatIssue.isEmpty() ? "" : "\nSon bağlantı uyarısı: " + lastHeartbeatIssue)
        + (connectionTracker.failures() == 0
            ? ""
            : "\nArdışık başarısız kontrol: " + connectionTracker.failures())
        + (connectionAttempt.isEmpty() ? "" : "\n" + connectionAttempt);
  }

  /**
   * True when local work could be lost by updating or re-pairing: a pending or legacy record, a
   * pending external draft capture or file, a queued offline record, or an unresolved external
   * draft anywhere. Errors count as blocked.
   */
  boolean updateBlocked() {
    if (hasPending() || legacyPending() || ExternalDraftCapture.pending(getApplication())
        || ExternalDraftFilePending.pending(getApplication())) return true;
    try {
      return offline.hasPending()
          || ExternalDraftBridge.store(getApplication()).hasUnresolvedAnywhere();
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * Runs updateBlocked on a daemon thread and waits up to 15 s. A timeout or failure cancels the
   * probe and counts as blocked, and so does a null result, because only FALSE clears it.
   */
  boolean updateBlockedTimed() {
    FutureTask<Boolean> probe = new FutureTask<>(this::updateBlocked);
    Thread thread = new Thread(probe, "terminal-maintenance-probe");
    thread.setDaemon(true);
    thread.start();
    try {
      return !Boolean.FALSE.equals(probe.get(15, TimeUnit.SECONDS));
    } catch (Exception e) {
      probe.cancel(true);
      return true;
    }
  }

  /**
   * Requires pairing. It holds the ExternalDraftMaintenance lock while checking for unsaved work
   * and downloading, and releases it in finally. Errors finish the task with a message instead of
   * failing it.
   */
  void downloadUpdate() {
    if (session.state().busy) return;
    if (!paired()) {
      session.message("Güncelleme için önce bilgisayarla QR eşleştirmesi yapın.");
      return;
    }
    updateDownloaded = false;
    installRequested = false;
    lastUpdateAttempt = nowText();
    updateInfo.setValue("Bilgisayardaki sürüm kontrol ediliyor…");
    session.start(
        "Güvenli bağlantı üzerinden güncelleme kontrol ediliyor…",
        () -> {
          if (!ExternalDraftMaintenance.acquire())
            throw new IOException("Başka bir bakım kontrolü sürüyor.");
          try {
            if (updateBlockedTimed())
              throw new IOException(
                  "Bekleyen kayıt var veya kontrol tamamlanamadı; güncelleme başlatılmadı.");
            updateDownloaded =
                client.downloadUpdate(status -> liveHandler.post(() -> updateInfo.setValue(status)))
                    != null;
            installRequested = updateDownloaded;
            String message =
                updateDownloaded
                    ? "İndirme ve güvenlik kontrolü tamamlandı. Android ekranında Güncelle'ye dokunun."
                    : "Telefonunuz için daha yeni bir güncelleme yok.";
            if (updateDownloaded) liveHandler.post(() -> updateInfo.setValue(message));
            return ready(message);
          } catch (Exception e) {
            String message = "Güncelleme tamamlanamadı: " + ReaderClient.explain(e);
            liveHandler.post(() -> updateInfo.setValue(message));
            return ready(message);
          } finally {
            ExternalDraftMaintenance.release();
          }
        });
  }

  /**
   * Does nothing while already active. It schedules every tick: stock at once if visible, the
   * queue after 1.5 s, GUARD after 5 s, and the heartbeat, change poll and update check at once.
   * liveGeneration is increased so jobs started before are discarded.
   */
  void startLive() {
    if (liveActive) return;
    liveActive = true;
    if (stockScreenVisible) {
      liveHandler.removeCallbacks(stockTick);
      liveHandler.post(stockTick);
    }
    nextAutomaticQueue = 0;
    liveHandler.removeCallbacks(automaticQueueTick);
    liveHandler.postDelayed(automaticQueueTick, 1500L);
    liveHandler.removeCallbacks(guardTick);
    liveHandler.postDelayed(guardTick, 5000L);
    connectionTracker.reset();
    nextHeartbeat = 0;
    liveHandler.removeCallbacks(heartbeatTick);
    liveHandler.post(heartbeatTick);
    liveGeneration++;
    liveHandler.removeCallbacks(liveTick);
    liveHandler.post(liveTick);
    liveHandler.removeCallbacks(updateTick);
    liveHandler.post(updateTick);
  }

  /**
   * Cancels all ticks, suspends the queue, clears the section and increases liveGeneration.
   * Callbacks already posted check liveActive or the generation and return.
   */
  void stopLive() {
    liveHandler.removeCallbacks(stockTick);
    stockLastSuccess = 0;
    stockLastSuccessText = "";
    liveHandler.removeCallbacks(automaticQueueTick);
    offline.suspend();
    clearSection();
    liveActive = false;
    liveHandler.removeCallbacks(guardTick);
    liveHandler.removeCallbacks(updateTick);
    connectionTracker.reset();
    liveHandler.removeCallbacks(heartbeatTick);
    connectionState.setValue("checking");
    liveGeneration++;
    liveHandler.removeCallbacks(liveTick);
  }

  /**
   * Schedules the next change poll 3 s later, only while live.
   */
  private void scheduleLive() {
    liveHandler.removeCallbacks(liveTick);
    if (liveActive) liveHandler.postDelayed(liveTick, 3000L);
  }

	/**
	 * Asks the computer for changes since liveRevision and, when data changed and a search list is
	 * on screen, repeats that search. It is skipped while the queue screen, a running task, a
	 * pending record, a quote or a section-only profile is active.
	 */
	private void pollLive() {
		if (!liveActive) return;
		if (queueScreen || pollBusy || !paired() || session.state().busy || hasPending() || quote != null || sectionOnly()) {
			scheduleLive();
			return;
		}
		pollBusy = true;
		long generation = liveGeneration;
		// The form, generation, product, source, search term and mode are captured here on the
		// main thread, so the worker reads no form and the reply can be checked against them.
		String formAtStart = form.toString();
		String selectedProduct = selected == null ? "" : selected.optString("id");
		String sourceAtStart = automaticSource() ? form.optString("vehicleSource") : form.optString("locationId");
		// The product list is refreshed only when results are shown and nothing is selected.
		boolean readProductList = selected == null && results.length() > 0;
		String searchTerm = form.optString("query");
		String modeAtStart = mode();
		boolean periodicAtStart = periodicLubrication(), periodicFormAtStart = form.optBoolean("periodicLubrication");
		worker.execute(() -> {
			JSONObject changes = null; JSONObject list = null; String error = null;
			try {
				changes = client.terminalRequest("changes?mode=" + enc(modeAtStart) +
						"&periodicLubrication=" + (periodicAtStart ? "1" : "0") + "&since=" + liveRevision +
						"&product=" + enc(selectedProduct) + "&location=" + enc(sourceAtStart), null);
				// Employee mode does not repeat the product search here, and an unchanged reply or
				// empty search skips it as well.
				if (!"employee".equals(modeAtStart) && !changes.optBoolean("unchanged") &&
						readProductList && !searchTerm.isEmpty())
					list = client.terminalRequest("products?mode=" + enc(modeAtStart) +
							"&periodicLubrication=" + (periodicFormAtStart ? "1" : "0") +
							"&q=" + enc(searchTerm) + "&location=" + enc(sourceAtStart), null);
			} catch (Exception e) { error = ReaderClient.explain(e); list = null; }
			String failure = error;
			JSONObject freshChanges = changes;
			JSONObject freshList = list;
			liveHandler.post(() -> {
				pollBusy = false;
				// A removed scan or reset token may have arrived while pollBusy held them back, so
				// both are applied first.
				if (applyRemovedScan()) session.message("Bu bekleyen okutma kaldırıldı.");
				if (applyRemoteReset()) session.message(RESET_MESSAGE);
				// A form changed while the request ran makes the results unreliable; they are
				// dropped and the poll runs again later.
				if (!liveActive || generation != liveGeneration || session.state().busy || hasPending() ||
						quote != null || !formAtStart.equals(form.toString())) {
					scheduleLive();
					return;
				}
				if (failure != null) {
					liveInfo.setValue("Güncel bilgiler alınamadı; otomatik yeniden kontrol ediliyor. İşleminiz korunuyor.");
					scheduleLive();
					return;
				}
				if (freshChanges == null) { scheduleLive(); return; }
				liveInfo.setValue("Canlı bağlantı · Stok ve iş emirleri otomatik güncellenir");
				// The revision is stored even for unchanged replies, so the next poll asks only
				// for later changes.
				liveRevision = freshChanges.optLong("revision", -1L);
				if (freshChanges.optBoolean("unchanged")) { scheduleLive(); return; }
				// A changed reply carries the full bootstrap, which replaces the cached one.
				bootstrap = freshChanges.optJSONObject("bootstrap");
				observeQueue(bootstrap);
				boolean removedSelection = false;
				// In employee mode the clothing depot may no longer be valid; if it had to change,
				// material is cleared and the old product is not restored.
				try { removedSelection = selectEmployeeLocation(); } catch (Exception ignored) {}
				if (removedSelection) liveInfo.setValue("Giysi deposu değişti. Malzemeyi yeniden okutun.");
				if (!removedSelection && !selectedProduct.isEmpty())
					selected = freshChanges.optJSONObject("product");
				if (!removedSelection && freshList != null) {
					results = freshList.optJSONArray("products");
					if (results == null) results = new JSONArray();
					moreResults = freshList.optBoolean("more");
				}
				// The revision itself is posted as the refresh signal.
				liveRefresh.setValue(liveRevision);
				scheduleLive();
			});
		});
	}
	/**
	 * Paired means the client holds a token.
	 */
	boolean paired() { return client.hasToken(); }
	/**
	 * Pending records are detected only by the presence of the key in preferences.
	 */
	boolean hasPending() { return client.prefs.contains("terminalPending"); }
	boolean legacyPending() { return client.prefs.contains("pending"); }
	/**
	 * Both profile checks are false until a bootstrap is loaded.
	 */
	boolean driverTerminal() { return bootstrap != null && "driver".equals(bootstrap.optString("terminalProfile")); }


	boolean depotTerminal() { return bootstrap != null && "depot".equals(bootstrap.optString("terminalProfile")); }
	/**
	 * Online, the depot presentation decides the title. Offline, the catalogue counts as periodic
	 * when its supply workflow version is 0 and every one of at least one location has a name
	 * starting with the fixed prefix.
	 */
	String vehicleActionTitle() {
		if (bootstrap != null) return TerminalDepotPresentation.actionTitle(depotTerminal(), bootstrap.optString("depotName"), bootstrap.optBoolean("multiDepot"));
		JSONObject snapshot = offline.catalogue(); JSONArray locations = snapshot == null ? null : snapshot.optJSONArray("locations");
		boolean periodicDeposits = snapshot != null && snapshot.optInt("supplyWorkflowVersion") == 0 && locations != null && locations.length() > 0;
		for (int i = 0; periodicDeposits && i < locations.length(); i++) { JSONObject location = locations.optJSONObject(i); periodicDeposits = location != null && location.optString("name").startsWith("Madeni Yağlar / "); }
		return periodicDeposits ? "Periyodik yağlama" : "Araca malzeme çık";
	}

	boolean periodicLubrication() { return "vehicle".equals(mode()) && form.optBoolean("periodicLubrication"); }
	/**
	 * Uses the offline catalogue when no bootstrap is loaded.
	 */
	boolean canPeriodicLubrication() { return PeriodicLubrication.available(bootstrap == null ? offline.catalogue() : bootstrap); }

	void choosePeriodicLubrication() { choose("vehicle", "", true); }

	/**
	 * Starts an offline periodic lubrication draft. A different open mode blocks it; an open
	 * periodic draft is reused, and otherwise a fresh vehicle form keeping only the reset token is
	 * built.
	 */
	void beginOfflinePeriodic() {
		if (session.state().busy || hasPending() || legacyPending()) return;
		if (!mode().isEmpty() && !periodicLubrication()) {
			session.message("Önce açık işlemi tamamlayın veya işlem ekranından vazgeçin. Taslağınız korunuyor.");
			return;
		}
		if (!PeriodicLubrication.available(offline.catalogue())) {
			session.message("Periyodik yağlama için güncel yetkili liste gerekli."); return;
		}
		try {
			if (!periodicLubrication()) {
				form = new JSONObject().put("resetToken", form.optString("resetToken"))
						.put("mode", "vehicle").put("periodicLubrication", true);
				selected = null;
			}
			beginOffline("vehicle");
		} catch (Exception e) { session.message(ReaderClient.explain(e)); }
	}

	/**
	 * A normal vehicle draft cannot start over an open periodic one.
	 */
	void beginOfflineStandard(String selectedMode) {
		if ("vehicle".equals(selectedMode) && periodicLubrication()) {
			session.message("Açık periyodik yağlama taslağını tamamlayın veya ana sayfaya dönerek vazgeçin. Araç iş emri ayrı tutulur.");
			return;
		}
		beginOffline(selectedMode);
	}

	/**
	 * Driver terminals may use no mode and non-depot terminals every mode. Depot terminals never
	 * search and otherwise need the mode listed in allowedModes.
	 */
	boolean allowedMode(String offeredMode) {
		if (driverTerminal()) return false;
		if (!depotTerminal()) return true;
		if ("search".equals(offeredMode)) return false;
		JSONArray modes = bootstrap.optJSONArray("allowedModes");
		if (modes != null) for (int i = 0; i < modes.length(); i++)
			if (offeredMode.equals(modes.optString(i))) return true;
		return false;
	}
	String mode() { return form.optString("mode", ""); }
	/**
	 * Creating a new card means stock-in mode with newProduct set to "yes".
	 */
	boolean creating() { return "in".equals(mode()) && "yes".equals(form.optString("newProduct")); }
	String candidateBarcode() { return form.optString("candidateBarcode"); }
	/**
	 * Any unknown value, including "vehicle", falls through to the vehicle issue title.
	 */
	static String modeTitle(String value) {
		if ("search".equals(value)) return "Malzeme Arama";
		if ("employee".equals(value)) return "Personele Giysi ve Koruyucu Teslimi";
		if ("barcode".equals(value)) return "Barkod ve fiyat";
		if ("delete".equals(value)) return "Malzeme Silme";
		if ("in".equals(value)) return "Stok Girişi";
		if ("transfer".equals(value)) return "Depolar Arası Transfer";
		return "out".equals(value) ? "Stok Çıkışı" : "Araca Malzeme Çıkışı";
	}

	/**
	 * Writes one string field and saves the form with apply(), which is asynchronous, unlike
	 * persist(). Changing the raw text, year or kind marks the text for re-parsing; changing any
	 * reviewable document field clears both review flags and the quote, so an old review cannot be
	 * submitted.
	 */
	void put(String key, String value) {
		try {
			boolean parseInput = Arrays.asList("docText", "docYear", "docKind").contains(key);
			// Only a real change marks parsing as needed; entering the same value again does not.
			if (parseInput && !form.optString(key).equals(value)) form.put("docNeedsParse", "yes");
			form.put(key, value);
			if (key.startsWith("docInvoice") || new HashSet<>(Arrays.asList("docText", "docYear", "docKind", "docVehicleId", "docNo", "docDate", "docEndDate", "docKm", "docHours", "docTime", "docAssignedTo", "docTitle", "docDescription", "docRows")).contains(key)) {
				form.put("docReviewed", ""); form.put("docGroupReviewed", ""); quote = null;
			}
		} catch (Exception ignored) {}
		client.prefs.edit().putString("terminalForm", form.toString()).apply();
	}

	void pauseAutoScan() { nextVehicleScan = false; }
	boolean vehicleQuick() { return "vehicle".equals(mode()) && "yes".equals(form.optString("vehicleQuick")); }

	boolean canAutomaticallyCreateVehicleOrder() {
		return bootstrap != null && bootstrap.optBoolean("autoVehicleWorkOrder");
	}

	/**
	 * An order is created automatically when allowed and the flow is periodic, on a depot
	 * terminal, or no work order is chosen.
	 */
	boolean automaticVehicleOrder() {
		return canAutomaticallyCreateVehicleOrder() &&
				(periodicLubrication() || depotTerminal() || form.optString("workOrderId").isEmpty());
	}

	/**
	 * An empty id clears the order. Otherwise the order must still exist, match the supply flow
	 * and belong to a listed vehicle; the vehicle is set first because changedSelection on
	 * vehicleId clears workOrderId.
	 */
	void chooseOpenOrder(String jobId) {
		if (bootstrap == null || session.state().busy || hasPending() || legacyPending() ||
				selected != null || !form.optString("scanId").isEmpty()) return;
		if (jobId.isEmpty()) { changedSelection("workOrderId", ""); return; }
		JSONObject order = find(bootstrap.optJSONArray("jobs"), jobId);
		if (order == null || !matchingSupplyOrder(order)
				|| find(bootstrap.optJSONArray("vehicles"), order.optString("vehicleId")) == null) {
			session.message("Bu iş emri artık kullanılabilir değil. Açık iş emirlerini yenileyin.");
			return;
		}
		changedSelection("vehicleId", order.optString("vehicleId"));
		changedSelection("workOrderId", jobId);
		// Depot and periodic flows remember the order as the one to resume.
		if (depotTerminal() || periodicLubrication()) put("resumeWorkOrderId", jobId);
	}
	/**
	 * Label for the order a vehicle issue would use: the resumed order, else the first matching
	 * open order for the vehicle (any on depot terminals, otherwise one marked
	 * automaticForDevice), else a note that one is created on the first approval.
	 */
	String automaticVehicleOrderLabel() {
		JSONObject resumed = bootstrap == null ? null : find(bootstrap.optJSONArray("jobs"), form.optString("resumeWorkOrderId"));
		if (resumed != null) return resumed.optString("number");
		JSONArray jobs = bootstrap == null ? null : bootstrap.optJSONArray("jobs");
		if (jobs != null) for (int i = 0; i < jobs.length(); i++) {
			JSONObject job = jobs.optJSONObject(i); if (matchingSupplyOrder(job) &&
					(depotTerminal() || job.optBoolean("automaticForDevice")) &&
					form.optString("vehicleId").equals(job.optString("vehicleId")))
				return job.optString("number");
		}
		return "İlk onayda otomatik iş emri";
	}
	boolean automaticSource() {
		return "vehicle".equals(mode()) && bootstrap != null && bootstrap.optBoolean("autoSource");
	}
	/**
	 * A saved resume order must still be the selected order. The depot is needed unless sources
	 * are automatic, and the selected order must belong to the vehicle unless orders are
	 * automatic.
	 */
	boolean vehicleReady() { if (bootstrap == null) return false;
		JSONObject location = find(bootstrap.optJSONArray("locations"), form.optString("locationId"));
		JSONObject vehicle = find(bootstrap.optJSONArray("vehicles"), form.optString("vehicleId"));
		JSONObject order = find(bootstrap.optJSONArray("jobs"), form.optString("workOrderId")); if (!form.optString("resumeWorkOrderId").isEmpty() && (order == null || !form.optString("resumeWorkOrderId").equals(order.optString("id")))) return false;
		return (automaticSource() || location != null) && vehicle != null &&
				(automaticVehicleOrder() || (order != null && form.optString("vehicleId").equals(order.optString("vehicleId"))));
	}
	/**
	 * Linear search by id. An empty id or null array gives null, and rows that are not objects are
	 * skipped.
	 */
	static JSONObject find(JSONArray rows, String id) {
		if (rows == null || id.isEmpty()) return null;
		for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row != null && id.equals(row.optString("id"))) return row; }
		return null;
	}
	/**
	 * Employee mode uses the chosen employee job. In vehicle mode a chosen order counts only if it
	 * matches the supply flow and vehicle; without one, the first automatic candidate for the
	 * vehicle is used when orders are automatic.
	 */
	JSONObject currentIssueOrder() { if (bootstrap == null) return null; if ("employee".equals(mode())) return employeeJob(); if (!"vehicle".equals(mode())) return null;
		JSONObject selectedOrder = find(bootstrap.optJSONArray("jobs"), form.optString("workOrderId"));
		if (selectedOrder != null) return matchingSupplyOrder(selectedOrder) &&
				form.optString("vehicleId").equals(selectedOrder.optString("vehicleId")) ? selectedOrder : null;
		if (!automaticVehicleOrder()) return null;
		JSONArray jobs = bootstrap.optJSONArray("jobs"); if (jobs != null) for (int i = 0; i < jobs.length(); i++) { JSONObject row = jobs.optJSONObject(i); if (matchingSupplyOrder(row) && (depotTerminal() || row.optBoolean("automaticForDevice")) && form.optString("vehicleId").equals(row.optString("vehicleId"))) return row; }
		return null;
	}
	void discardSelectedMaterial() {
		discardThen(() -> {}, "Seçili malzeme kaldırıldı; stok değişmedi.");
	}
	/** The form's vehicle source, else the product's default source; empty when either is missing. */
	static String effectiveVehicleSourceId(JSONObject draft, JSONObject sourceProduct) {
		// Example: an empty vehicleSource with sourceLocationId "L2" gives "L2".
		if (draft == null || sourceProduct == null) return "";
		String source = draft.optString("vehicleSource");
		return source.isEmpty() ? sourceProduct.optString("sourceLocationId") : source;
	}

	/** Throws unless the preview summary names the same depot as the form's location. */
	static void verifyVehicleSource(JSONObject draft, JSONObject preview) throws IOException {
		JSONObject summary = preview == null ? null : preview.optJSONObject("summary");
		String expected = draft == null ? "" : draft.optString("locationId");
		if (expected.isEmpty() || summary == null || !expected.equals(summary.optString("locationId")))
			throw new IOException("Çıkış deposu değişti; malzemeyi tekrar kontrol edin. Kayıt yapılmadı.");
	}
	/** The selected product's automatic source location when it is known, allowed and in stock; otherwise null. */
	JSONObject selectedAutomaticVehicleSource() {
		if (!automaticSource() || selected == null || bootstrap == null) return null;
		String sourceId = effectiveVehicleSourceId(form, selected);
		JSONObject source = find(selected.optJSONArray("sourceLocations"), sourceId);
		if (sourceId.isEmpty() || source == null || find(bootstrap.optJSONArray("locations"), sourceId) == null) return null;
		if (periodicLubrication()) {
			boolean periodicSource = false; JSONArray ids = bootstrap.optJSONArray("periodicLubricationLocations");
			if (ids != null) for (int i = 0; i < ids.length(); i++) periodicSource |= sourceId.equals(ids.optString(i));
			if (!periodicSource) return null;
		}
		double stock = source.optDouble("stock", Double.NaN);
		return Double.isFinite(stock) && stock > 0 ? source : null;
	}

	/**
	 * Allowed only in quick vehicle mode with manual depots; periodic flows are limited to the
	 * periodic lubrication locations.
	 */
	boolean quickVehicleDepotAllowed(String locationId) {
		if (bootstrap == null || locationId == null || locationId.isEmpty() || !vehicleQuick()
				|| automaticSource() || find(bootstrap.optJSONArray("locations"), locationId) == null) return false;
		if (!periodicLubrication()) return true;
		JSONArray ids = bootstrap.optJSONArray("periodicLubricationLocations");
		if (ids != null) for (int i = 0; i < ids.length(); i++)
			if (locationId.equals(ids.optString(i))) return true;
		return false;
	}

	/** Switches the quick vehicle depot when no scan, selection or preview is in progress. */
	void changeQuickVehicleDepot(String locationId) {
		// Ignored while anything depends on the current depot, or when the depot is not allowed.
		if (session.state().busy || hasPending() || legacyPending() || quote != null || selected != null ||
				!form.optString("scanId").isEmpty() || !quickVehicleDepotAllowed(locationId)) return;
		if (locationId.equals(form.optString("locationId"))) return;
		changedSelection("locationId", locationId);
		session.message("Depo değiştirildi. Malzemeyi yeniden okutun; stok değişmedi.");
	}
	/** Requests a preview for removing a line from the current issue order. */
	void previewRemoveOrderLine(String issueId) {
		// Builds an orderLine preview with quantity 0 for the line. The order, kind and token are
		// read on the main thread and captured for the task.
		if (session.state().busy || hasPending() || legacyPending()) return;
		JSONObject order = currentIssueOrder(), line = order == null ? null : find(order.optJSONArray("lines"), issueId);
		if (bootstrap == null || !bootstrap.optBoolean("canRemoveOrderLine") || line == null ||
				!line.optBoolean("canRemove")) { session.message("Bu satır düzenlenemiyor. İş emrini yenileyin."); return; }
		String selectedOrderId = order.optString("id"), orderKind = mode(), token = form.optString("resetToken");
		nextVehicleScan = false;
		session.start("Malzeme ve geri alınacak stok kontrol ediliyor…", () -> { requireReady();
			quote = client.terminalRequest("preview", new JSONObject().put("mode", "orderLine").put("orderId", selectedOrderId)
					.put("orderKind", orderKind).put("issueId", issueId).put("qty", 0)
					.put("reason", "Terminalde yanlış eklenen malzeme kaldırıldı.").put("resetToken", token));
			return ready("Kaldır dediğinizde malzeme iş emrinden çıkarılır ve miktarı çıktığı depoya geri eklenir."); });
	}

	/** Returns and clears the pending history navigation flag. */
	boolean consumeHistoryNavigation() {
		if (!historyNavigation) return false;
		historyNavigation = false;
		return true;
	}

	boolean hasOrderHistory() {
		// Needs a bootstrap, a non-driver profile and an order history version of at least 1.
		return bootstrap != null && !driverTerminal() && bootstrap.optInt("orderHistoryVersion") >= 1;
	}

	/**
	 * Joins device, identity, policy version and reset token with "|"; cached history stays valid
	 * only while this value is unchanged.
	 */
	private String historyBinding() {
		return client.prefs.getString("deviceId", "") + "|" + client.prefs.getString("identity", "") + "|" +
				(bootstrap == null ? "" : bootstrap.optInt("policyVersion") + "|" + bootstrap.optString("resetToken"));
	}

	/**
	 * Returns the cached history only when it was loaded for the current
	 * device, identity, policy version and reset token.
	 */
	JSONObject visibleOrderHistory() {
		return hasOrderHistory() && historyOwner.equals(historyBinding()) ? orderHistoryData : null;
	}

  /**
   * Filters are copied before the task, so edits made during loading do not leak into the request.
   * The binding is read after the bootstrap load and compared again after the request.
   */
  void loadOrderHistory(int offset) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    final String query = historyQuery, status = historyStatus,
      from = historyFrom, to = historyTo;
    orderHistoryData = null;
    session.start("İş emri geçmişi yükleniyor…", () -> {
      requireReady(); loadBootstrap();
      if (!hasOrderHistory())
        throw new IOException("İş emri geçmişi için ana OBLAFEN güncellemesi gerekli.");
      final String owner = historyBinding();
      final JSONObject page = client.terminalRequest("orders?q="
        + enc(query) + "&status="
        + enc(status) + "&from="
        + enc(from) + "&to="
        + enc(to) + "&offset=" + offset, null);
      if (!owner.equals(historyBinding())
          || page.optInt("policyVersion", -1) != bootstrap.optInt("policyVersion"))
        throw new IOException("Yetkiler değişti; listeyi yeniden açın.");
      orderHistoryData = page; historyOwner = owner; historyOffset = offset;
      return ready("Yetkiniz kapsamındaki iş emirleri yüklendi. Devam edenleri ve onay durumunu seçebilirsiniz.");
    });
  }

  /**
   * Loads one order for review. The reply must carry the same id and kind, and the form is then
   * replaced by an orderReview form.
   */
  void openHistoryOrder(String id, String kind) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    historyOrder = null;
    session.start("Seçilen iş emri kontrol ediliyor…", () -> {
      requireReady(); retireCurrentScan(); loadBootstrap();
      if (!hasOrderHistory()) throw new IOException("Ana OBLAFEN güncellemesi gerekli.");
      final String owner = historyBinding();
      final JSONObject order = client.terminalRequest("order?id="
        + enc(id) + "&kind="
        + enc(kind), null);
      if (!owner.equals(historyBinding()) || !id.equals(order.optString("id"))
          || !kind.equals(order.optString("mode")))
        throw new IOException("İş emri bilgisi değişti. Yeniden açın.");
      // The old form is kept in previous so meter readings can still be copied after
      // clearMaterial.
      final JSONObject previous = form; clearMaterial(); quote = null;
      nextVehicleScan = false; activityScreen = false; pendingScreen = false;
      connectionScreen = false;
      form = new JSONObject().put("mode", "orderReview")
        .put("resetToken", bootstrap.optString("resetToken"))
        .put("reviewOrderId", id).put("reviewOrderKind", kind);
      // Meter readings carry over only when the order is for the same vehicle.
      if (order.optString("vehicleId").equals(previous.optString("meterVehicleId")))
        for (String key : new String[] {"meterVehicleId", "meterKm", "meterHours"})
          form.put(key, previous.optString(key));
      historyOrder = order; historyOrderOwner = owner; queueScreen = false;
      historyNavigation = true; persist();
      return ready(order.optBoolean("editable") ? "İş emri devam ediyor. Malzeme ekleyin veya işi bitirip onaya gönderin." : "Geçmiş iş emri yalnızca görüntüleniyor.");
    });
  }

  /**
   * Only openHistoryOrder sets a kind; without one, the review came from the last order.
   */
  void reloadReviewOrder() {
    final String id = form.optString("reviewOrderId");
    final String kind = form.optString("reviewOrderKind");
    if (!kind.isEmpty()) openHistoryOrder(id, kind);
    else openLastOrder();
  }

  /**
   * Any other state is shown as in progress.
   */
  static String orderStatus(JSONObject order) {
    String state = order.optString("state");
    if ("done".equals(state)) return "Tamamlandı · Kapalı";
    if ("cancelled".equals(state)) return "İptal edildi";
    if ("submitted".equals(state)) return "Yönetici onayında";
    return "Devam ediyor · Henüz onaya gönderilmedi";
  }

  /**
   * Prefers the loaded history order when it belongs to the current binding and form; otherwise
   * the bootstrap's last order if the ids match; otherwise null.
   */
  JSONObject reviewOrder() {
    if (historyOrder != null && historyOrderOwner.equals(historyBinding())
        && form.optString("reviewOrderId").equals(historyOrder.optString("id")))
      return historyOrder;
    JSONObject last = bootstrap == null ? null : bootstrap.optJSONObject("lastOrder");
    return last != null && form.optString("reviewOrderId").equals(last.optString("id")) ? last : null;
  }

  /**
   * Opens the bootstrap's last order for review after a fresh bootstrap and a permission check.
   */
  void openLastOrder() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    session.start("Son iş emri yükleniyor…", () -> {
      requireReady(); retireCurrentScan(); loadBootstrap();
      historyOrder = null;
      if (!canReviewLastOrder()) throw new IOException(
        "Bu iş emrini inceleme yetkiniz bulunmuyor. Güncel terminal "
        + "yetkilerini yöneticiniz kontrol edebilir.");
      clearMaterial(); nextVehicleScan = false; activityScreen = false;
      pendingScreen = false; connectionScreen = false;
      JSONObject last = bootstrap.optJSONObject("lastOrder");
      JSONObject previous = form;
      form = new JSONObject().put("mode", "orderReview")
        .put("resetToken", bootstrap.optString("resetToken"))
        .put("reviewOrderId", last == null ? "" : last.optString("id"));
      // Meter readings carry over only when the order is for the same vehicle.
      if (last != null && last.optString("vehicleId").equals(
          previous.optString("meterVehicleId")))
        for (String key : new String[] {"meterVehicleId", "meterKm", "meterHours"})
          form.put(key, previous.optString(key));
      persist();
      return ready("İş emrini kontrol edin; işiniz bittiyse yönetici onayına "
        + "gönderin. Yağlama işlerinde kilometre ve motor saati isteğe bağlıdır.");
    });
  }

  /**
   * Prefills the correction fields with the line's current quantity and an empty reason.
   */
  void editOrderLine(String id) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    JSONObject order = reviewOrder();
    JSONObject line = order == null ? null : find(
      order.optJSONArray("lines"), id);
    if (line == null || !line.optBoolean("canEdit")) {
      session.message("Bu malzeme terminalden düzenlenemiyor. İş emrini yenileyin.");
      return;
    }
    put("reviewIssueId", id); put("reviewQty", line.optString("qty"));
    put("reviewReason", "");
    session.message("Yeni toplam miktarı yazın. Malzeme geri alındıysa 0 yazarak satırı kaldırabilirsiniz.");
  }

  /**
   * The quantity must be digits with an optional comma or dot and 1 to 6 decimals; "1,5" is sent
   * as 1.5.
   */
  void previewOrderLine() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    final String data = form.toString();
    session.start("Düzeltme ve güncel stok kontrol ediliyor…", () -> {
      requireReady(); JSONObject draft = new JSONObject(data);
      String qty = draft.optString("reviewQty").trim();
      if (!qty.matches("[0-9]+([.,][0-9]{1,6})?"))
        throw new IOException("Geçerli miktar yazın. Örnek: 1 veya 1,5");
      quote = client.terminalRequest("preview", new JSONObject()
        .put("mode", "orderLine").put("orderId", draft.optString("reviewOrderId"))
        .put("orderKind", reviewOrder() == null ? "" : reviewOrder().optString("mode"))
        .put("issueId", draft.optString("reviewIssueId")).put("qty", Double.parseDouble(qty.replace(',', '.')))
        .put("reason", draft.optString("reviewReason"))
        .put("resetToken", draft.optString("resetToken")));
      return ready("Eski ve yeni miktarı kontrol edip düzeltmeyi onaylayın.");
    });
  }

  /**
   * Only for non-depot terminals with the submit right. The order must still belong to the vehicle
   * after a fresh bootstrap.
   */
  void previewVehicleSubmit(JSONObject material) {
    if (session.state().busy || hasPending() || legacyPending() || depotTerminal()
        || !bootstrap.optBoolean("canSubmitVehicleOrder")) return;
    if (selected != null || !form.optString("scanId").isEmpty()) {
      session.message("Önce seçili malzeme işlemini tamamlayın veya kaldırın.");
      return;
    }
    final String id = form.optString("workOrderId"),
      vehicle = form.optString("vehicleId");
    session.start("İş emri son kontrol için hazırlanıyor…", () -> {
      requireReady(); loadBootstrap();
      JSONObject order = find(bootstrap.optJSONArray("jobs"), id);
      if (order == null || !vehicle.equals(order.optString("vehicleId")))
        throw new IOException("Açık iş emrini yeniden seçin.");
      quote = client.terminalRequest("preview", TerminalMeters.request(material, id, form.optString("resetToken")));
      return ready("Tamamla dediğinizde iş emri yönetici onayına gider. Stok yeniden düşülmez.");
    });
  }

  /**
   * Adds the order kind when the review order is known.
   */
  void previewOrderSubmit(JSONObject material) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    final String id = form.optString("reviewOrderId");
    session.start("İş emri son kontrol için hazırlanıyor…", () -> {
      requireReady();
      JSONObject request = TerminalMeters.request(material, id, form.optString("resetToken"));
      JSONObject order = reviewOrder(); if (order != null) request.put("orderKind", order.optString("mode"));
      quote = client.terminalRequest("preview", request);
      return ready("Onayınızla bu emir yönetici kontrolüne gönderilir; sıradaki işleme devam edebilirsiniz.");
    });
  }

  /**
   * Reopens an editable order as a new draft in its own mode. Vehicle orders become a quick manual
   * vehicle draft tied to the order, and employee orders get a new flow id.
   */
  void continueLastOrder() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    final String id = form.optString("reviewOrderId");
    session.start("İş emrinin açık olduğu doğrulanıyor…", () -> {
      requireReady(); loadBootstrap();
      JSONObject order = form.optString("reviewOrderKind").isEmpty()
        ? bootstrap.optJSONObject("lastOrder")
        : client.terminalRequest("order?id="
          + enc(id) + "&kind="
          + enc(form.optString("reviewOrderKind")), null);
      if (order == null || !id.equals(order.optString("id"))
          || !order.optBoolean("editable"))
        throw new IOException("İş emri değişti veya kapatıldı. Son iş emrini yenileyin.");
      clearMaterial(); form = new JSONObject()
        .put("mode", order.getString("mode"))
        .put("resetToken", bootstrap.optString("resetToken"))
        .put("locationId", order.optString("locationId"));
      if ("vehicle".equals(mode()))
        form.put("periodicLubrication", order.optBoolean("periodicLubrication"))
          .put("vehicleId", order.getString("vehicleId"))
          .put("workOrderId", id).put("resumeWorkOrderId", id)
          .put("vehicleQuick", "yes").put("vehicleInputMethod", "manual");
      else form.put("employeeId", order.getString("employeeId"))
          .put("employeeOrderId", id).put("employeeQuick", "yes")
          .put("employeeFlowId", UUID.randomUUID().toString());
      nextVehicleScan = false;
      persist();
      return ready("Aynı iş emrine yeni malzeme ekleyebilirsiniz. Kapanışı yönetici yapar.");
    });
  }

  /**
   * Manual input applies only on depot terminals.
   */
  boolean vehicleManual() { return depotTerminal()
    && "manual".equals(form.optString("vehicleInputMethod")); }
  void beginVehicle() { beginVehicle(false); }
  void beginVehicleManual() { beginVehicle(true); }
  /**
   * Enters quick mode once vehicleReady passes; camera scanning is armed only without a selection
   * and outside manual input.
   */
  private void beginVehicle(boolean manual) {
    if (session.state().busy || hasPending() || !"vehicle".equals(mode())) return;
    if (!vehicleReady()) {
      session.message(automaticVehicleOrder()
        ? (automaticSource() ? "Araç plakasını seçin." : "Depoyu ve araç plakasını seçin.")
        : "Araç ve bu araca ait açık iş emrini kontrol edin.");
      return;
    }
    put("vehicleInputMethod", manual && depotTerminal() ? "manual" : "camera");
    put("vehicleQuick", "yes");
    nextVehicleScan = selected == null && !vehicleManual();
    session.message(selected == null ? (vehicleManual()
      ? "Malzeme adı, stok kodu veya barkod yazın. Seçip miktarı onaylayın."
      : "Barkodu okutun; miktarı girip Onayla'ya dokunun.")
      : "Miktarı girip Onayla'ya dokunun.");
  }

  void editVehicleContext() {
    if (session.state().busy || hasPending()) return;
    nextVehicleScan = false;
    put("vehicleQuick", "");
    session.message("Araç, iş emri veya depoyu değiştirebilirsiniz.");
  }

  /**
   * The flag is consumed even when the method then returns false, so the camera opens at most once
   * per arming.
   */
  boolean takeNextVehicleScan() {
    if (!nextVehicleScan || session.state().busy || hasPending()) return false;
    nextVehicleScan = false;
    return vehicleQuick() && !vehicleManual() && vehicleReady() && selected == null
      && !connectionScreen && !pendingScreen && quote == null;
  }

  boolean employeeQuick() {
    return "employee".equals(mode()) && "yes".equals(form.optString("employeeQuick"));
  }

  JSONObject employeeJob() {
    if (bootstrap == null) return null;
    return find(bootstrap.optJSONArray("employeeJobs"), form.optString("employeeOrderId"));
  }

  /**
   * Needs catalogue access and either a depot profile or the close right, a known employee, a
   * valid clothing depot, and either a new order or one belonging to that employee.
   */
  boolean employeeReady() {
    if (bootstrap == null || !(depotTerminal()
        || bootstrap.optBoolean("canCloseEmployeeOrder")) || !bootstrap.optBoolean("canEmployeeCatalog")) return false;
    JSONObject person = find(bootstrap.optJSONArray("employees"), form.optString("employeeId"));
    JSONObject order = employeeJob();
    return person != null && find(sourceLocations(), form.optString("locationId")) != null
      && ("__new__".equals(form.optString("employeeOrderId")) || (order != null
        && form.optString("employeeId").equals(order.optString("employeeId"))));
  }

  /**
   * A flow id is created once and kept for later deliveries in the same order.
   */
  void beginEmployee() {
    if (session.state().busy || hasPending() || legacyPending() || !"employee".equals(mode())) return;
    if (!employeeReady()) {
      session.message("Personeli, giysi deposunu ve açık iş emrini seçin. Bilgisayarda 1.0.16 güncellemesi gerekli.");
      return;
    }
    if (form.optString("employeeFlowId").isEmpty())
      put("employeeFlowId", UUID.randomUUID().toString());
    put("employeeQuick", "yes");
    session.message("Barkod okutun veya giysi ve beden seçin. Her Onayla bu iş emrine bir teslim ekler.");
  }

  /**
   * Blocked while a material is selected or previewed, so no unsaved item is lost.
   */
  void editEmployeeContext() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    if (selected != null || quote != null) {
      session.message("Önce seçili malzemeyi onaylayın veya Bu okutmayı kaldır düğmesini kullanın.");
      return;
    }
    clearMaterial();
    put("employeeQuick", "");
    session.message("Kaydedilmiş teslimler iş emrinde duruyor. Personel ve iş emri seçebilirsiniz.");
  }

  /**
   * Changing the garment type also clears the size.
   */
  void employeeFilter(String name, String value) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    discardThen(() -> {
      put(name, value);
      if ("garmentType".equals(name)) put("garmentSize", "");
    }, "Beden / numara seçip Malzemeleri bul düğmesine dokunun.");
  }

  /**
   * A single match is selected directly.
   */
  void findEmployeeMaterials() {
    if (session.state().busy || hasPending() || legacyPending() || !employeeReady()) return;
    final String data = form.toString();
    session.start("Seçili giysi ve beden aranıyor…", () -> {
      requireReady(); retireCurrentScan(); JSONObject request = new JSONObject(data);
      JSONObject response = client.terminalRequest(
        "employee-catalog?location=" + enc(request.optString("locationId"))
        + "&type=" + enc(request.optString("garmentType")) + "&size="
        + enc(request.optString("garmentSize")) + "&q="
        + enc(request.optString("query")), null);
      selected = null; quote = null;
      if (automaticSource()) put("vehicleSource", "");
      results = response.getJSONArray("products"); moreResults = response.optBoolean("more");
      if (results.length() == 1) selectEmployeeProduct(results.getJSONObject(0));
      return ready(results.length() == 0
        ? "Bu çeşit ve bedende malzeme kartı bulunamadı. Stok girişi bölümünden ayrı barkodlu kart ekleyebilirsiniz."
        : results.length() == 1
          ? "Malzeme bulundu. Beden ve miktarı kontrol edip Onayla ve ekle'ye dokunun."
          : "Teslim edilecek malzemeyi seçin."
            + (moreResults ? " İlk 40 sonuç gösteriliyor; adıyla daraltın." : ""));
    });
  }

  /**
   * Only personal items, as MaterialSizing.personal decides, are allowed; the quantity defaults to
   * 1.
   */
  private void selectEmployeeProduct(JSONObject product) throws Exception {
    if (!MaterialSizing.personal(product.optString("itemKind")))
      throw new IOException("Yalnızca giysi ve koruyucu malzeme teslim edilebilir.");
    selected = product;
    form.put("garmentType", product.optString("garmentType", "other"))
      .put("garmentSize", product.optString("size")).put("qty", "1");
    persist();
  }

  /**
   * Builds the preview and sends it in one task; storePending writes the record before sending, so
   * a crash leaves it for retry.
   */
  void approveEmployee() {
    if (session.state().busy || hasPending() || legacyPending() || !employeeQuick()) return;
    if (!employeeReady()) {
      session.message("Personel iş emri veya giysi deposu değişti. Personel / iş emri seçimine dönün.");
      return;
    }
    final String data = form.toString(); final JSONObject product = selected;
    session.start("Malzeme iş emrine ekleniyor…", () -> {
      storePending(prepareQuote(data, product), new JSONObject(data));
      return sendPending();
    });
  }

  boolean employeeCancellation() {
    return "employee".equals(mode()) && "yes".equals(form.optString("employeeCancel"));
  }

  /**
   * A "__new__" order cannot be cancelled, so it becomes an empty choice.
   */
  void openEmployeeCancellation() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    if (selected != null || quote != null || !form.optString("scanId").isEmpty()
        || !form.optString("qty").isEmpty()) {
      session.message("Önce seçili malzemeyi onaylayın veya Bu okutmayı kaldır düğmesini kullanın.");
      return;
    }
    session.start("İptal edilebilen iş emirleri yükleniyor…", () -> {
      requireReady(); loadBootstrap();
      if (!bootstrap.optBoolean("canCancelEmployeeOrder"))
        throw new IOException("İş emri iptali için bilgisayarda Vellebex 1.0.17 güncellemesi gerekli.");
      String orderId = form.optString("employeeOrderId");
      form.put("employeeCancel", "yes").put("cancelEmployeeId", form.optString("employeeId"))
        .put("cancelOrderId", "__new__".equals(orderId) ? "" : orderId)
        .put("cancelReason", "");
      persist();
      return ready("Personeli ve iş emrini seçin. İade edilecek malzemeler onaydan önce gösterilir.");
    });
  }

    void leaveEmployeeCancellation() {
        if (session.state().busy || hasPending() || legacyPending()) return;
        quote = null;
        put("employeeCancel", "");
        put("cancelEmployeeId", "");
        put("cancelOrderId", "");
        put("cancelReason", "");
        session.message("Teslim işlemlerine döndünüz.");
    }

    /**
     * A reason of 1 to 300 characters after trimming is required.
     */
    void previewEmployeeCancel() {
        if (session.state().busy || hasPending() || legacyPending() || !employeeCancellation()) return;
        if (selected != null || !form.optString("scanId").isEmpty()) {
            session.message("Önce seçili malzemeyi onaylayın veya kaldırın."); return;
        }
        String employeeId = form.optString("cancelEmployeeId"), orderId = form.optString("cancelOrderId"),
                reason = form.optString("cancelReason").trim(), token = form.optString("resetToken");
        if (employeeId.isEmpty() || orderId.isEmpty() || reason.isEmpty() || reason.length() > 300) {
            session.message("Personeli, iş emrini ve iptal nedenini yazın."); return;
        }
        session.start("İade edilecek miktarlar kontrol ediliyor…", () -> {
            requireReady();
            quote = client.terminalRequest("preview", new JSONObject()
                    .put("mode", "employeeCancel").put("employeeId", employeeId)
                    .put("employeeOrderId", orderId).put("reason", reason).put("resetToken", token));
            return ready("İş emrini ve iade listesini kontrol edin. Onayınıza kadar stok değişmez.");
        });
    }

    /**
     * Depot terminals and terminals without the close right cannot close orders here.
     */
    void previewEmployeeClose() {
        if (depotTerminal() || bootstrap == null || !bootstrap.optBoolean("canCloseEmployeeOrder")) {
            session.message("İş emrini yönetici ana uygulamadan kapatır."); return;
        }
        if (session.state().busy || hasPending() || legacyPending() || !employeeQuick()) return;
        if (selected != null || quote != null || !form.optString("qty").isEmpty() || !form.optString("scanId").isEmpty()) {
            session.message("Önce seçili malzemeyi onaylayın veya Bu okutmayı kaldır düğmesini kullanın."); return;
        }
        JSONObject order = employeeJob();
        if (order == null) { session.message("Kapatmadan önce iş emrine malzeme ekleyin."); return; }
        String employeeId = form.optString("employeeId"), orderId = order.optString("id"), token = form.optString("resetToken");
        session.start("İş emrindeki teslimler kontrol ediliyor…", () -> {
            requireReady();
            quote = client.terminalRequest("preview", new JSONObject()
                    .put("mode", "employeeClose").put("employeeId", employeeId)
                    .put("employeeOrderId", orderId).put("employeeFlowId", form.optString("employeeFlowId"))
                    .put("resetToken", token));
            return ready("Teslim listesini kontrol edip İş emrini kapat düğmesine dokunun.");
        });
    }

    /**
     * Replaces the bootstrap job with the saved work order: depot terminals keep one job per
     * vehicle, and others replace by id. Non-depot vehicle drafts then follow the returned order.
     */
    private void updateVehicleJob(JSONObject result) throws Exception {
        if (bootstrap == null || !result.has("workOrder")) return;
        JSONObject order = result.getJSONObject("workOrder");
        JSONArray old = bootstrap.optJSONArray("jobs"), next = new JSONArray();
        if (old != null) for (int i = 0; i < old.length(); i++) {
            JSONObject job = old.getJSONObject(i);
            if (!(depotTerminal() ? order.optString("vehicleId").equals(job.optString("vehicleId"))
                    : order.optString("id").equals(job.optString("id")))) next.put(job);
        }
        next.put(order);
        bootstrap.put("jobs", next);
        if (!depotTerminal() && "vehicle".equals(mode()) && order.optString("vehicleId").equals(form.optString("vehicleId")))
            form.put("workOrderId", order.getString("id")).put("resumeWorkOrderId", order.getString("id"));
    }

    /**
     * Replaces the employee job whose id matches the reply's employeeOrderId.
     */
    private void updateEmployeeJob(JSONObject result) throws Exception {
        if (bootstrap == null || !result.has("employeeOrder")) return;
        JSONArray old = bootstrap.optJSONArray("employeeJobs"), next = new JSONArray();
        if (old != null) for (int i = 0; i < old.length(); i++) {
            if (!result.optString("employeeOrderId").equals(old.getJSONObject(i).optString("id")))
                next.put(old.getJSONObject(i));
        }
        next.put(result.getJSONObject("employeeOrder"));
        bootstrap.put("employeeJobs", next);
    }

    /**
     * After an employee order is submitted, closed or cancelled, the form is reset to the depot.
     * If clearing the pending record fails, the old form is restored so the record and its draft
     * still match.
     */
    private ReaderSession.State finishEmployeeClose(JSONObject pendingValue, JSONObject result) throws Exception {
        JSONObject oldForm = form, summary = result.getJSONObject("summary");
        form = new JSONObject().put("mode", "employee").put("resetToken", oldForm.optString("resetToken"))
                .put("locationId", oldForm.optString("locationId"));
        try { clearPending(pendingValue, result); } catch (Exception ex) { form = oldForm; throw ex; }
        if (bootstrap != null) {
            JSONArray old = bootstrap.optJSONArray("employeeJobs"), jobs = new JSONArray();
            if (old != null) for (int i = 0; i < old.length(); i++)
                if (!result.optString("employeeOrderId").equals(old.getJSONObject(i).optString("id")))
                    jobs.put(old.getJSONObject(i));
            bootstrap.put("employeeJobs", jobs);
        }
        if (bootstrap != null && result.optBoolean("employeeOrderCancelled")) {
            JSONArray old = bootstrap.optJSONArray("employeeCancelableJobs"), jobs = new JSONArray();
            if (old != null) for (int i = 0; i < old.length(); i++)
                if (!result.optString("employeeOrderId").equals(old.getJSONObject(i).optString("id")))
                    jobs.put(old.getJSONObject(i));
            bootstrap.put("employeeCancelableJobs", jobs);
        }
        quote = null; selected = null; results = new JSONArray(); moreResults = false; pendingScreen = false; liveRevision = -1;
        if (result.optBoolean("employeeOrderCancelled"))
            return ready(summary.optString("employeeOrderNumber") + " iptal edildi. "
                    + summary.optInt("lineCount") + " teslim satırının kalan miktarları çıktıkları depolara iade edildi. "
                    + "Sıradaki personeli seçebilirsiniz."
                    + (result.has("warning") ? "\n" + result.getString("warning") : ""));
        return ready(summary.optString("employeeOrderNumber") + " yönetici onayına gönderildi. "
                + summary.optString("employeeName") + " teslimleri kaydedildi. Sıradaki personeli seçebilirsiniz."
                + (result.has("warning") ? "\n" + result.getString("warning") : ""));
    }

    /**
     * Asks the computer to discard the form's scan and then clears scanId; a network failure
     * leaves scanId in place.
     */
    private void retireCurrentScan() throws Exception {
        String id = form.optString("scanId");
        if (!id.isEmpty()) { client.terminalRequest("discard-scan", new JSONObject().put("id", id)); put("scanId", ""); }
    }

    /**
     * Without a scan, the clearing runs locally; with one, the scan is discarded on the computer
     * first.
     */
    private void discardThen(Runnable clear, String message) {
        if (session.state().busy || hasPending() || legacyPending()) return;
        if (form.optString("scanId").isEmpty()) { clearMaterial(); clear.run(); session.message(message); return; }
        session.start("Bekleyen okutma temizleniyor…", () -> {
            requireReady(); retireCurrentScan(); clearMaterial(); clear.run(); return ready(message);
        });
    }

    void discardEmployeeMaterial() {
        discardThen(() -> {}, "Seçili malzeme kaldırıldı. Aynı iş emrine başka malzeme ekleyebilirsiniz.");
    }

    void clearEmployeeSelection() {
        discardThen(() -> {
            put("employeeQuick", ""); put("employeeId", ""); put("employeeOrderId", "");
            put("employeeFlowId", ""); put("garmentType", ""); put("garmentSize", "");
        }, "Sıradaki personeli seçebilirsiniz.");
    }

    /**
     * Applies one selection change and clears the values that depend on it.
     */
    void changedSelection(String key, String value) {
        if (session.state().busy || hasPending()) return;
        // Moving away from a clothing preset's depot invalidates the preset card.
        if (key.equals("locationId") && !value.equals(form.optString(key))
                && !form.optString("clothingPresetLocation").isEmpty()) clearMaterial();
        nextVehicleScan = false;
        put(key, value); quote = null;
        if (key.equals("locationId")) {
            put("lastSizeTemplate", "");
            selected = null; results = new JSONArray(); if (!creating()) put("qty", "");
        } if (key.equals("employeeId")) {
            put("employeeOrderId", value.isEmpty() ? "" : "__new__");
            // On depot terminals the newest open job of this employee is reused.
            if (depotTerminal()) {
                // The loop runs from the end of the list, so the last matching job is used.
                JSONArray jobs = bootstrap.optJSONArray("employeeJobs");
                if (jobs != null) for (int i = jobs.length() - 1; i >= 0; i--) {
                    JSONObject job = jobs.optJSONObject(i);
                    if (job != null && value.equals(job.optString("employeeId"))) {
                        put("employeeOrderId", job.optString("id")); break;
                    }
                }
            }
            put("employeeFlowId", ""); clearMaterial();
            put("garmentType", ""); put("garmentSize", "");
        } if (key.equals("employeeOrderId")) put("employeeFlowId", "");
        if (key.equals("workOrderId")) put("resumeWorkOrderId", "");
        if (key.equals("vehicleId")) {
            put("workOrderId", ""); put("resumeWorkOrderId", "");
            // A new vehicle resets the meter readings and binds them to that vehicle.
            put("meterVehicleId", value); put("meterKm", ""); put("meterHours", "");
        }
    }

    /**
     * Synchronous commit; its result is not checked here.
     */
    private void persist() {
        client.prefs.edit().putString("terminalForm", form.toString()).commit();
    }

    /**
     * Every network task calls this first: it needs pairing and no pending or legacy record.
     */
    private void requireReady() throws IOException {
        if (!paired()) throw new IOException("Bağlantı bölümünden bilgisayarla QR eşleştirmesi yapın.");
        if (hasPending()) throw new IOException("Önce bekleyen kaydın sonucunu kontrol edin.");
        if (legacyPending()) throw new IOException("Önce Bağlantı bölümündeki eski barkod gönderimini tamamlayın.");
    }

    void refreshExternalDraftContext() throws Exception { requireReady(); loadBootstrap(); }

    /**
     * Replaces the bootstrap, checks the queue and feeds the reset token to the fence. Non-driver,
     * non-personnel terminals need scan removal support, and terminalVersion must be exactly 1.
     */
    private void loadBootstrap() throws Exception {
        bootstrap = client.terminalRequest("bootstrap", null);
        observeQueue(bootstrap);
        refreshFence.observe(bootstrap.optString("resetToken"));
        if (!driverTerminal() && !personnelProfile()
                && !bootstrap.optBoolean("canRemoveScan")) throw new IOException(
                "Tek tek kaldırma için önce bilgisayara Vellebex 0.4.0 güncellemesini kurun.");
        if (bootstrap.optInt("terminalVersion") != 1)
            throw new IOException("Bilgisayardaki el terminali güncellemesi gerekli.");
    }

    JSONArray sourceLocations() {
        if (bootstrap == null) return new JSONArray();
        // Employee mode uses the clothing depots.
        JSONArray a = bootstrap.optJSONArray("employee".equals(mode()) ? "employeeLocations" : "locations");
        return a == null ? new JSONArray() : a;
    }

    /**
     * Keeps a valid depot, picks the only one if exactly one exists, and otherwise empties it; it
     * returns true only when the depot had to change, after clearing material.
     */
    private boolean selectEmployeeLocation() throws Exception {
        if (!"employee".equals(mode())) return false;
        JSONArray locations = sourceLocations();
        String current = form.optString("locationId"), wanted = find(locations, current) != null ? current
                : locations.length() == 1 ? locations.getJSONObject(0).getString("id") : "";
        if (current.equals(wanted)) return false;
        clearMaterial();
        form.put("locationId", wanted);
        persist();
        return true;
    }

    String supplyKind() {
        return form.optString("supplyKind");
    }

    String supplyTitle() {
        return "fuel".equals(supplyKind()) ? "Yakıt" : "adblue".equals(supplyKind()) ? "AdBlue" : "Malzeme";
    }

    boolean supplyAvailable() {
        // Requires the supply workflow version advertised online or in the offline catalogue.
        if (bootstrap != null) return !depotTerminal() && allowedMode("vehicle")
                && bootstrap.optInt("supplyWorkflowVersion") == 1;
        return offline.ready() && offline.catalogue().optInt("supplyWorkflowVersion") == 1;
    }

    /**
     * Non-depot, non-periodic flows exclude lubrication orders.
     */
    boolean matchingSupplyOrder(JSONObject order) {
        return order != null
                && supplyKind().equals(order.optString("supplyKind"))
                // Periodic lubrication orders only match the periodic lubrication flow.
                && periodicLubrication() == order.optBoolean("periodicLubrication")
                && (!periodicLubrication() || order.optBoolean("automaticForDevice"))
                && (depotTerminal() || periodicLubrication()
                    || !"lubrication".equals(order.optString("orderCategory")));
    }

    /**
     * With a bootstrap and a connection not marked offline, the normal vehicle choice runs;
     * otherwise a vehicle draft for the supply kind goes straight into the offline flow.
     */
    void chooseSupply(String kind) {
        if (!supplyAvailable() || !Arrays.asList("fuel", "adblue").contains(kind)
                || session.state().busy || hasPending() || legacyPending()) return;
        if (!"offline".equals(connectionState.getValue()) && bootstrap != null) {
            choose("vehicle", kind);
            return;
        }
        put("mode", "vehicle");
        form.remove("periodicLubrication");
        put("supplyKind", kind);
        put("vehicleId", "");
        put("workOrderId", "");
        put("resumeWorkOrderId", "");
        selected = null;
        beginOffline("vehicle");
    }

    boolean personnelProfile() { return bootstrap != null && bootstrap.optJSONObject("personnelTasks") != null; }
    void personnelTask(String lane) { personnelTask(lane, false); }

    void personnelPeriodic() { personnelTask("periodic", true); }

    /**
     * Switches to a personnel lane after checking permission, the queue and open work. The lane is
     * committed before live mode restarts.
     */
    private void personnelTask(String lane, boolean periodic) {
        if (periodic && !"periodic".equals(lane)) return;
        // Tyre and material oil lanes share the material permission.
        if (session.state().busy || !personnelProfile() || !bootstrap.optJSONObject("personnelTasks")
                .optBoolean(!"tyre".equals(lane) && !"materialOil".equals(lane) ? lane : "material")) return;
        try { if (offline.hasPending()) {
            session.message("Önce bekleyen çevrimdışı işlemleri doğrulayın."); return;
        } } catch (Exception ex) {
            session.message("Kuyruk doğrulanamadı. İşlem bölümü değiştirilmedi."); return;
        }
        if (hasPending() || legacyPending() || quote != null
                || !mode().isEmpty() || !form.optString("scanId").isEmpty()) {
            session.message("Önce açık işlemi bitirin veya işlem ekranından vazgeçin."); return;
        }
        if (!client.prefs.edit().putString("personnelLane", lane).commit()) {
            session.message("İşlem bölümü telefona kaydedilemedi."); return;
        }
        clearSection(); selected = null; results = new JSONArray(); liveRevision = -1;
        if (liveActive) { stopLive(); startLive(); }
        // The maintenance lane loads the maintenance section board directly.
        if ("maintenance".equals(lane)) {
            session.start("Bakım kartları yükleniyor…", () -> {
                requireReady(); loadBootstrap();
                if (!sectionAllowed("maintenance")) throw new IOException("Bakım kartı yetkisi kapalı.");
                JSONObject data = client.terminalRequest("section?section=maintenance", null);
                synchronized (sectionLock) { sectionVehicle = ""; sectionQuery = "";
                    sectionOffset = 0; sectionData = data; }
                return ready("Güncel bakım kartları yüklendi.");
            });
        } else choose("clothing".equals(lane) ? "employee" : "vehicle", "", periodic);
    }

    void choose(String selectedMode) { choose(selectedMode, ""); }
    private void choose(String selectedMode, String selectedSupply) {
        choose(selectedMode, selectedSupply, false);
    }
    /**
     * Enters a mode after a fresh bootstrap. Changing mode, supply or the periodic flag discards
     * the scan and starts a new form.
     */
    private void choose(String selectedMode, String selectedSupply,
                        boolean selectedPeriodic) {
        if (session.state().busy) return;
        session.start("Depolar ve açık iş emirleri yükleniyor…", () -> {
            requireReady();
            if (!selectedMode.equals(mode())
                    || !selectedSupply.equals(supplyKind())
                    || selectedPeriodic != periodicLubrication()) retireCurrentScan();
            loadBootstrap();
            if (!allowedMode(selectedMode)) throw new IOException("Bu işlem için personel terminalinin yetkisi yok.");
            if ("employee".equals(selectedMode) && !bootstrap.optBoolean("canEmployeeIssue"))
                throw new IOException("Personel teslimi için bilgisayara 0.3.6 güncellemesini kurun.");
            if ("barcode".equals(selectedMode) && !bootstrap.optBoolean("canAssignBarcode"))
                throw new IOException("Barkod tanımlamak için bilgisayardaki 0.3.1 güncellemesini kurun.");
            if (!selectedMode.equals(mode())
                    || !selectedSupply.equals(supplyKind())
                    || selectedPeriodic != periodicLubrication()) {
                form = new JSONObject().put("resetToken", form.optString("resetToken")).put("mode", selectedMode);
                if ("in".equals(selectedMode)) put("stockInStage", "depot");
                selected = null; quote = null; results = new JSONArray();
            }
            if (selectedPeriodic && !canPeriodicLubrication())
                throw new IOException("Periyodik yağlama için ana OBLAFEN güncellemesi gerekli.");
            form.put("supplyKind", selectedSupply).put("periodicLubrication", selectedPeriodic);
            // A single depot is preselected for modes other than employee and barcode.
            JSONArray locations = bootstrap.getJSONArray("locations");
            if (depotTerminal() && find(locations, form.optString("locationId")) == null) {
                clearMaterial(); form.put("locationId", "");
            }
            if ("employee".equals(selectedMode)) selectEmployeeLocation();
            else if ("barcode".equals(selectedMode))
                form.put("locationId", "");
            else if (form.optString("locationId").isEmpty() && locations.length() == 1)
                form.put("locationId", locations.getJSONObject(0).getString("id"));
            pendingScreen = false; connectionScreen = false; liveRevision = -1; persist();
            return ready(selectedPeriodic
                    ? "Periyodik yağlama: aracı ve Madeni Yağlar malzemesini seçin. Araç iş emrinden ayrı kaydedilir."
                    : "employee".equals(selectedMode)
                    ? sourceLocations().length() == 0
                    ? "Giysi deposu bulunamadı. Bilgisayarda Personel Giysi ve Koruyucu Elbiseler deposunu kontrol edin."
                    : form.optString("locationId").isEmpty()
                    ? "Giysi deposunun çıkış rafını seçin."
                    : "Giysi deposu seçildi. Personeli seçip malzemeyi okutun."
                    : "barcode".equals(selectedMode)
                    ? "Barkod tanımlanacak mevcut malzemeyi adıyla bulun; ardından yeni barkodu okutun."
                    : automaticSource()
                    ? "Aracı seçin, malzemeyi okutun. Çıkış deposu malzemeden otomatik bulunur."
                    : "Depoyu seçin, malzemeyi okutun veya adıyla bulun.");
        });
    }

    boolean canScanDocument() {
        return bootstrap != null && !depotTerminal()
                && bootstrap.optBoolean("canScanDocument");
    }

    void openDocument() { openDocument(false); }

    boolean takeInvoiceCameraRequest() {
        // Read and cleared together, so one request opens the camera once.
        boolean requested = launchInvoiceCamera; launchInvoiceCamera = false;
        return requested;
    }

    /**
     * Opens the document workspace after a fresh bootstrap; invoice use also needs invoice view
     * permission.
     */
    void openDocument(boolean invoice) {
        if (session.state().busy || hasPending() || legacyPending()) return;
        session.start("Evrak çalışma alanı açılıyor…", () -> {
            requireReady();
            loadBootstrap();
            if (!canScanDocument()) {
                throw new IOException("Evrak tarama yalnızca güncel ana terminalde kullanılabilir.");
            }
            if (invoice && !mayOpenInvoice()) {
                throw new IOException("Fatura için yetkili ana terminale bağlanın.");
            }
            retireCurrentScan();
            clearMaterial();
            put("mode", "document");
            pendingScreen = false;
            activityScreen = false;
            connectionScreen = false;
            invoiceCameraLanding = invoice;
            launchInvoiceCamera = invoice && !photoInvoiceDraft();
            return ready(invoice && photoInvoiceDraft()
                    ? "Fatura taslağını kontrol edebilirsiniz."
                    : "Fotoğraf çekin veya fotoğraf / PDF seçin. Okunan bilgiler kayıt öncesinde kontrol edilir.");
        });
    }

    boolean takeDocumentPaperRequest() {
        boolean requested = documentPaperRequested;
        documentPaperRequested = false;
        return requested;
    }

    /**
     * Builds the status text from the provider, the parse flag and cloud readiness.
     */
    String documentReadingStatus() {
        String provider = "cloud".equals(form.optString("docReadProvider"))
                ? "Gelişmiş okuma" : "Telefon içi okuma";
        String message = provider + " · El yazısı, tarih ve miktarlar asıl evrakla doğrulanmalıdır.";
        if (form.optString("docText").trim().isEmpty()) {
            return "Yazı okunamadı. Evrak görüntüsü korundu; daha net fotoğraf seçin veya gelişmiş okumayı kullanın.";
        }
        if (!cloudDocumentReady()) {
            message += "\nGelişmiş el yazısı okuma kullanıma hazır değil. Ayarlar: Ana OBLAFEN → Yönetim → Evrak okuma.";
        }
        if ("yes".equals(form.optString("docNeedsParse"))) {
            message += "\nOkunan metin hazır; alanlar yeniden eşleştirilmeli.";
        }
        return message + "\nBu ekranın açılması yazıların doğru okunduğu anlamına gelmez. Henüz kayıt yapılmadı.";
    }

    boolean photoInvoiceDraft() {
        return isInvoiceDraft() && "yes".equals(form.optString("docPhotoCapture"))
                && !form.optString("docFingerprint").isEmpty();
    }

    void readDocument(Uri uri) {
        readDocument(uri, 0, false, false);
    }

    void readCameraDocument(Uri uri, boolean invoiceCapture) {
        readDocument(uri, 0, true, invoiceCapture);
    }

    /**
     * Reads a document on the device, resets the parsed fields and fills them automatically.
     */
    private void readDocument(Uri uri, int rotation, boolean cameraCapture, boolean invoiceCapture) {
        if (uri == null || session.state().busy || hasPending() || legacyPending()) return;
        if (!canScanDocument()) {
            session.message("Evrak tarama yalnızca ana terminalde kullanılabilir.");
            return;
        }
        quote = null;
        session.start("Evrak telefonda okunuyor…", () -> {
            requireReady();
            loadBootstrap();
            if (!canScanDocument()) {
                throw new IOException("Evrak tarama yetkisi değişti.");
            }
            DocumentOcr.Result result = DocumentOcr.read(getApplication(), uri, rotation);
            String normalizedText = DocumentLayout.norm(result.rawText);
            // A PDF with layout cells counts as an invoice when its normalised text contains the
            // invoice word and a tax, unit price or invoice number phrase.
            boolean invoicePdf = !result.pdfCells.isEmpty() && normalizedText.contains("fatura")
                    && (normalizedText.contains("kdv") || normalizedText.contains("birim fiyat")
                        || normalizedText.contains("fatura no"));
            String parseText = result.text;
            String invoicePdfWarning = "";
            // Invoice PDFs are rebuilt from their cells on the computer when it supports that; a
            // failure falls back to the raw text with a warning.
            if (invoicePdf && bootstrap.optInt("invoicePdfLayoutVersion") >= 1) {
                try {
                    parseText = invoicePdfText(result);
                } catch (Exception error) {
                    invoicePdfWarning = " PDF sütunları tam eşleşmedi. Kalemleri kontrol edin.";
                    parseText = result.rawText;
                }
            }
            if (invoiceCapture && !mayOpenInvoice()) {
                throw new IOException("Fatura görüntüleme yetkisi gerekli.");
            }
            clearInvoiceDraft();
            // Reading the same file again keeps the chosen year and kind.
            boolean sameDocument = result.fingerprint.equals(form.optString("docFingerprint"));
            if (!sameDocument) {
                put("docYear", "");
                put("docKind", invoicePdf ? "externalInvoice" : "auto");
            }
            photoInvoiceIssue = "";
            if (invoiceCapture) {
                put("docKind", "externalInvoice");
            }
            put("docPhotoCapture", cameraCapture ? "yes" : "");
            put("docSourceUri", uri.toString());
            String[] resetKeys = {
                    "docParsed", "docGroups", "docGroupIndex", "docUnassigned",
                    "docWarnings", "docGroupReviewed", "docEndDate", "docKm",
                    "docHours", "docTime", "docAssignedTo", "docRows", "docVehicleId",
                    "docNo", "docDate", "docDescription", "docSearch", "docReviewed"
            };
            for (String key : resetKeys) put(key, "");
            documentPaperRequested = false;
            put("docReadProvider", "device");
            put("docCloudRequestId", "");
            put("docCloudInputHash", "");
            put("docCloudRetry", "");
            put("docLocalOriginalText", result.rawText);
            put("docOriginalText", result.rawText);
            put("docPreviewId", result.previewId);
            put("docPreviewPages", String.valueOf(result.pages));
            put("docReadDetails", result.details + invoicePdfWarning);
            put("docRotation", String.valueOf(result.rotation));
            put("docText", parseText);
            put("docFingerprint", result.fingerprint);
            put("docTitle", "Evraktan araç iş emri");
            put("docDevice", client.prefs.getString("deviceId", ""));
            put("mode", "document");
            persist();
            // Removes other cached previews, keeping this one.
            DocumentPreviews.prune(getApplication().getCacheDir(), result.previewId);
            String prefix = parseText.trim().isEmpty()
                    ? "Fotoğraftan yazı okunamadı."
                    : autoFillDocument();
            // An invoice capture whose parsing failed is still marked as a parsed invoice, so the
            // user can fill the fields by hand.
            if (invoiceCapture && !"yes".equals(form.optString("docParsed"))) {
                put("docKind", "externalInvoice");
                put("docParsed", "yes");
                put("docNeedsParse", "");
                persist();
                return ready(prefix + " Eksik alanları önizlemede tamamlayın.");
            }
            return ready(prefix);
        });
    }

    /**
     * Sends each page's cells as [text, left, top, width, height]; x and y are centres, so x=100
     * and w=40 give left 80. A page over 4200 cells or total text over 18000 characters fails.
     */
    private String invoicePdfText(DocumentOcr.Result result) throws Exception {
        StringBuilder text = new StringBuilder();
        int page = 0;
        for (List<DocumentLayout.Cell> pageCells : result.pdfCells) {
            if (pageCells.size() > 4200) throw new IOException("PDF sayfası çok yoğun.");
            JSONArray cells = new JSONArray();
            for (DocumentLayout.Cell cell : pageCells) {
                if (!cell.text.trim().isEmpty() && cell.w > 0.0 && cell.h > 0.0) {
                    cells.put(new JSONArray()
                            .put(cell.text).put(cell.x - cell.w / 2.0)
                            .put(cell.y - cell.h / 2.0).put(cell.w).put(cell.h));
                }
            }
            JSONObject response = client.terminalRequest("document-parse", new JSONObject()
                    .put("format", "invoicePdfPage")
                    .put("cells", cells));
            page++;
            if (page > 1) text.append("\n--- SAYFA ").append(page).append(" ---\n");
            text.append(response.getString("text"));
            if (text.length() > 18_000) throw new IOException("PDF metni çok uzun.");
        }
        return text.toString();
    }

    boolean cloudDocumentReady() {
        JSONObject config = bootstrap == null ? null : bootstrap.optJSONObject("documentOcr");
        return canScanDocument() && config != null && config.optBoolean("ready");
    }

    /**
     * Reuses the request id while the same prepared input is sent, so a retry is recognised; the
     * id is committed before sending, and 409 or 502 mark a retry as possible.
     */
    void readCloudDocument(boolean forceNewRequest) {
        if (session.state().busy || hasPending() || legacyPending() || !canScanDocument()) return;
        session.start("El yazısı Google Cloud Vision ile okunuyor…", () -> {
            requireReady();
            loadBootstrap();
            if (!cloudDocumentReady()) {
                throw new IOException("Ana uygulamada Yönetim → Evrak okuma ayarlarını tamamlayın.");
            }
            String sourceUri = form.optString("docSourceUri");
            if (sourceUri.isEmpty()) throw new IOException("Önce evrak fotoğrafı veya PDF seçin.");
            DocumentCloudInput.Result input = DocumentCloudInput.prepare(
                    getApplication(), Uri.parse(sourceUri), form.optInt("docRotation", 0));
            if (!input.fingerprint.equals(form.optString("docFingerprint"))) {
                throw new IOException("Kaynak dosya değişti. Evrakı yeniden seçin.");
            }
            String requestId = form.optString("docCloudRequestId");
            // A new request id is issued when forced or when the prepared input no longer matches.
            if (forceNewRequest || requestId.isEmpty()
                    || !input.hash.equals(form.optString("docCloudInputHash"))) {
                requestId = UUID.randomUUID().toString();
                form.put("docCloudRequestId", requestId);
                form.put("docCloudInputHash", input.hash);
            }
            form.put("docCloudRetry", "");
            if (!client.prefs.edit().putString("terminalForm", form.toString()).commit()) {
                throw new IOException("Okuma kimliği cihazda saklanamadı. Evrak gönderilmedi; cihaz depolamasını kontrol edin.");
            }
            JSONObject response;
            try {
                response = client.terminalRequest("document-read", new JSONObject()
                        .put("requestId", requestId)
                        .put("fingerprint", input.fingerprint)
                        .put("pages", input.pages)
                        .put("consent", true));
            } catch (ReaderClient.ServerReply error) {
                if (error.status == 409 || error.status == 502) {
                    put("docCloudRetry", "yes");
                    persist();
                }
                throw error;
            }
            String text = response.optString("text");
            // The reply must echo the fingerprint and request id and carry 1 to 18000 characters
            // of text.
            if (!input.fingerprint.equals(response.optString("fingerprint"))
                    || !requestId.equals(response.optString("requestId"))
                    || text.trim().isEmpty() || text.length() > 18_000) {
                throw new IOException("Okuma yanıtı doğrulanamadı. Mevcut taslağınız korundu.");
            }
            String[] resetKeys = {
                    "docParsed", "docGroups", "docGroupIndex", "docUnassigned",
                    "docWarnings", "docGroupReviewed", "docEndDate", "docKm",
                    "docHours", "docTime", "docAssignedTo", "docRows", "docVehicleId",
                    "docNo", "docDate", "docDescription", "docSearch", "docReviewed"
            };
            for (String key : resetKeys) put(key, "");
            clearInvoiceDraft();
            quote = null;
            put("docReadProvider", "cloud");
            put("docOriginalText", text);
            put("docText", text);
            put("docReadDetails", response.optString("details"));
            put("docTitle", "Evraktan araç iş emri");
            persist();
            return ready(autoFillDocument());
        });
    }

    /**
     * Rotation steps by 90 degrees modulo 360, so 270 becomes 0.
     */
    void refreshDocument(boolean rotate) {
        if (session.state().busy || hasPending() || legacyPending()) return;
        String sourceUri = form.optString("docSourceUri");
        if (sourceUri.isEmpty()) {
            session.message("Yeniden okumak için fotoğrafı veya PDF'yi tekrar seçin.");
            return;
        }
        int nextRotation = rotate
                ? (form.optInt("docRotation", 0) + 90) % 360
                : form.optInt("docRotation", 0);
        readDocument(Uri.parse(sourceUri), nextRotation,
                "yes".equals(form.optString("docPhotoCapture")), photoInvoiceDraft());
    }

    /**
     * Removes every key starting with "doc" from a copy; DocumentResetCommit commits it or
     * restores the old text, and the form changes only after success.
     */
    boolean clearDocument() {
        if (session.state().busy || hasPending() || legacyPending()) return false;
        try {
            String oldForm = form.toString();
            JSONObject next = new JSONObject(oldForm);
            List<String> documentKeys = new ArrayList<>();
            Iterator<String> keys = next.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("doc")) documentKeys.add(key);
            }
            for (String key : documentKeys) next.remove(key);
            if (!DocumentResetCommit.commitOrRestore(
                    updated -> client.prefs.edit().putString("terminalForm", updated).commit(),
                    oldForm, next.toString())) {
                session.message("Evrak temizlenemedi. Taslağınız korundu; cihazın depolama alanını kontrol edin.");
                return false;
            }
            form = next;
            documentPaperRequested = false;
            quote = null;
            try {
                DocumentPreviews.prune(getApplication().getCacheDir(), "");
            } catch (Exception ignored) {
                // Önizleme önbelleği temizlenemese de evrak alanları sıfırlandı.
            }
            session.message("Yeni evrak için fotoğraf çekin veya dosya seçin.");
            return true;
        } catch (Exception error) {
            session.message("Evrak temizlenemedi. Taslağınız korundu.");
            return false;
        }
    }

    /**
     * Parses the document into fields after checking that the computer supports document format 4
     * or later.
     */
    void parseDocument() {
        if (session.state().busy || hasPending() || legacyPending() || !canScanDocument()) return;
        session.start("Plaka ve tarih grupları eşleştiriliyor…", () -> {
            requireReady();
            loadBootstrap();
            if (bootstrap.optInt("documentFormatVersion") < 4) {
                throw new IOException("Evrak düzenlerini okumak için ana bilgisayarı güncelleyin.");
            }
            int documents = fillDocumentFields();
            return ready(isInvoiceDraft()
                    ? documents + " fatura kalemi okundu. Asıl faturayla kontrol edin."
                    : documents + " iş emri taslağı hazırlandı. Eksik ve yanlış okunan alanları kağıt üzerinde düzeltin. Henüz kayıt yapılmadı.");
        });
    }

    /**
     * Parse errors are kept as a message and mark the text for re-parsing.
     */
    private String autoFillDocument() {
        try {
            int documents = fillDocumentFields();
            return isInvoiceDraft()
                    ? documents + " fatura kalemi okundu. Eksik alanları tamamlayın."
                    : documents + " iş emri taslağı hazırlandı. Eksik ve yanlış okunan alanları kağıt üzerinde düzeltin. Henüz kayıt yapılmadı.";
        } catch (Exception error) {
            put("docNeedsParse", "yes");
            persist();
            return "Evrak okundu; alanlar doldurulamadı. Okunan metin korundu. "
                    + ReaderClient.explain(error);
        }
    }

    /**
     * Asks the computer to parse docText, requesting format 5 when external invoices are supported
     * and 4 otherwise. Invoice replies fill the invoice fields; other replies fill day groups and
     * load the first one.
     */
    private int fillDocumentFields() throws Exception {
        if (!canScanDocument()
                || bootstrap.optInt("documentFormatVersion") < 4) {
            throw new IOException("Ana terminal bağlantısını ve bilgisayar güncellemesini kontrol edin.");
        }
        JSONObject response = client.terminalRequest("document-parse", new JSONObject()
                .put("text", form.optString("docText"))
                .put("formatVersion", bootstrap.optInt("externalInvoiceVersion") == 1 ? 5 : 4)
                .put("documentKind", form.optString("docKind", "auto"))
                .put("documentYear", form.optString("docYear")));
        if ("externalInvoice".equals(response.optString("documentKind"))) {
            JSONObject invoice = response.getJSONObject("invoice");
            if (invoice.optBoolean("reportDetected")) {
                throw new IOException("Bu belge birden fazla fatura içeren bir rapor olabilir. Tek bir faturayı seçip tekrar okutun.");
            }
            JSONObject preservedFields = new JSONObject();
            // When an already parsed invoice is parsed again, the user's edited fields are saved
            // and written back after the server values.
            if (isInvoiceDraft() && "yes".equals(form.optString("docParsed"))) {
                for (String key : new String[] {
                        "docInvoiceSupplier", "docInvoiceBuyer", "docNo",
                        "docDate", "docVehicleId", "docInvoiceTotal",
                        "docInvoiceCurrency", "docInvoiceLines"
                }) {
                    if (form.has(key)) {
                        preservedFields.put(key, form.opt(key));
                    }
                }
                for (String[] field : INVOICE_DOCUMENT_FIELDS) {
                    if (form.has(field[1])) {
                        preservedFields.put(field[1], form.opt(field[1]));
                    }
                }
            }
            put("docKind", "externalInvoice");
            put("docInvoiceSupplier", invoice.isNull("supplier")
                    ? "" : invoice.optString("supplier"));
            put("docInvoiceBuyer", invoice.isNull("buyer")
                    ? "" : invoice.optString("buyer"));
            put("docNo", invoice.isNull("documentNo")
                    ? "" : invoice.optString("documentNo"));
            put("docDate", invoice.isNull("date")
                    ? "" : invoice.optString("date"));
            put("docVehicleId", invoice.isNull("vehicleId")
                    ? "" : invoice.optString("vehicleId"));
            put("docInvoiceTotal", invoice.isNull("total")
                    ? "" : invoice.optString("total"));
            put("docInvoiceCurrency", invoice.isNull("currency")
                    ? "" : invoice.optString("currency", ""));
            put("docInvoiceSourceCurrency", invoice.isNull("currency")
                    ? "" : invoice.optString("currency", ""));
            for (String[] field : INVOICE_DOCUMENT_FIELDS) {
                put(field[1], invoice.isNull(field[0])
                        ? "" : invoice.optString(field[0], ""));
            }
            JSONArray reviewItems = invoice.optJSONArray("reviewIssues");
            StringBuilder reviewText = new StringBuilder();
            for (int index = 0; reviewItems != null
                    && index < reviewItems.length() && index < 20; index++) {
                JSONObject item = reviewItems.optJSONObject(index);
                if (item == null) continue;
                String message = item.optString("message", "").trim();
                if (message.isEmpty()) continue;
                if (reviewText.length() > 0) reviewText.append('\n');
                reviewText.append(message.substring(0, Math.min(300, message.length())));
            }
            put("docInvoiceIssues", reviewText.toString());
            JSONArray unreadFields = invoice.getJSONArray("unread");
            StringBuilder unread = new StringBuilder();
            for (int index = 0; index < unreadFields.length(); index++) {
                if (index > 0) unread.append('\n');
                unread.append(unreadFields.optString(index));
            }
            JSONArray invoiceLines = invoice.getJSONArray("lines");
            JSONArray invoiceEvidence = invoice.optJSONArray("lineEvidence");
            for (int index = 0; index < invoiceLines.length(); index++) {
                JSONObject line = invoiceLines.optJSONObject(index);
                if (line == null) continue;
                // Per-line evidence is copied from the parallel array only into lines that have
                // none.
                if (!line.isNull("lineEvidence") || invoiceEvidence == null) continue;
                JSONObject evidence = invoiceEvidence.optJSONObject(index);
                if (evidence != null) line.put("lineEvidence", evidence);
            }
            put("docInvoiceLines", invoiceLines.toString());
            // The first parsed lines are kept so later edits can be compared with them.
            if (!form.has("docInvoiceInitialLines")) {
                put("docInvoiceInitialLines", invoiceLines.toString());
            }
            put("docInvoiceUnread", unread.toString());
            Iterator<String> preservedKeys = preservedFields.keys();
            while (preservedKeys.hasNext()) {
                String key = preservedKeys.next();
                put(key, preservedFields.isNull(key)
                        ? "" : preservedFields.optString(key, ""));
            }
            put("docGroups", "[]");
            put("docGroupIndex", "-1");
            put("docParsed", "yes");
            put("docNeedsParse", "");
            documentPaperRequested = false;
            persist();
            return invoice.getJSONArray("lines").length();
        }
        JSONArray groups = response.optJSONArray("groups");
        if (groups == null || groups.length() == 0) {
            throw new IOException("Plaka ve tarih grupları okunamadı.");
        }
        put("docVehicleId", response.optString("vehicleId"));
        put("docNo", response.optString("documentNo"));
        put("docGroups", groups.toString());
        put("docGroupIndex", "-1");
        put("docUnassigned", response.optJSONArray("unassigned") == null
                ? "" : response.getJSONArray("unassigned").join("\n"));
        put("docWarnings", response.optJSONArray("warnings") == null
                ? "" : response.getJSONArray("warnings").join("\n"));
        put("docParsed", "yes");
        put("docNeedsParse", "");
        put("docReviewed", "");
        loadDocumentGroup(0);
        persist();
        documentPaperRequested = true;
        return groups.length();
    }

    /**
     * Removes invoice keys from the form without saving; callers persist afterwards.
     */
    private void clearInvoiceDraft() {
        for (String key : new String[] {
                "docInvoiceSupplier", "docInvoiceBuyer", "docInvoiceLines", "docInvoiceInitialLines",
                "docInvoiceTotal", "docInvoiceUnread", "docInvoiceCurrency",
                "docInvoiceSourceCurrency", "docCurrencyConfirmed", "docInvoiceIssues"}) {
            form.remove(key);
        }
        for (String[] field : INVOICE_DOCUMENT_FIELDS) form.remove(field[1]);
    }

    boolean isInvoiceDraft() {
        return "externalInvoice".equals(form.optString("docKind"));
    }

    JSONArray invoiceLines() {
        try {
            return new JSONArray(form.optString("docInvoiceLines", "[]"));
        } catch (Exception error) {
            throw new IllegalStateException("Fatura taslağını yeniden okutun.", error);
        }
    }

    /**
     * A null row removes the line, a negative index appends (up to 100 lines), and otherwise the
     * line at the index is replaced.
     */
    void changeInvoiceLine(int index, JSONObject row) {
        // A running preview would be replaced by one built from the old lines.
        if (session.state().busy) return;
        try {
            JSONArray lines = invoiceLines();
            if (row == null) {
                lines.remove(index);
            } else if (index < 0) {
                if (lines.length() >= 100) throw new IOException("En fazla 100 kalem eklenebilir.");
                lines.put(row);
            } else {
                lines.put(index, row);
            }
            put("docInvoiceLines", lines.toString());
            quote = null;
            persist();
        } catch (Exception error) {
            session.message(ReaderClient.explain(error));
        }
    }

    boolean savedInvoiceMatchesDevice() {
        return !invoiceDevice.isEmpty()
                && invoiceDevice.equals(client.prefs.getString("deviceId", ""));
    }

    boolean mayOpenInvoice() {
        return canScanDocument() && bootstrap.optBoolean("invoiceRecordView");
    }

    void closeSavedInvoice() {
        invoiceRecordId = "";
        invoiceDevice = "";
        savedInvoice = null;
    }

    void openSavedInvoice(String recordId) {
        if (!mayOpenInvoice() || recordId.isEmpty() || session.state().busy) return;
        invoiceRecordId = recordId;
        // Records which pairing the record was opened under, so savedInvoiceMatchesDevice can
        // later tell if the device changed since.
        invoiceDevice = client.prefs.getString("deviceId", "");
        savedInvoice = null;
        session.start("Hizmet / İşçilik kaydı getiriliyor…", () -> {
            fetchSavedInvoice(recordId);
            return ready("Hizmet / İşçilik kaydı merkezden okundu.");
        });
    }

    /**
     * The reply must be for the requested record, the pairing unchanged and viewing still allowed;
     * it is stored only if that record is still the open one.
     */
    private void fetchSavedInvoice(String recordId) throws Exception {
        String device = client.prefs.getString("deviceId", "");
        JSONObject response = client.terminalRequest("invoice-record",
                new JSONObject().put("recordId", recordId));
        if (!recordId.equals(response.optString("recordId"))
                || !device.equals(client.prefs.getString("deviceId", ""))
                || !mayOpenInvoice())
            throw new IOException("Fatura erişimi doğrulanamadı.");
        if (recordId.equals(invoiceRecordId)) savedInvoice = response;
    }

    void previewInvoice() {
        if (session.state().busy) return;
        if (hasPending()) {
            session.message("Önce bekleyen işlemin sonucunu kontrol edin.");
            return;
        }
        if (!canScanDocument()) {
            session.message("Fatura aktarımı için yetkili ana terminale bağlanın.");
            return;
        }
        if (!isInvoiceDraft()) {
            session.message("Önce dış servis faturası olarak inceleyin.");
            return;
        }
        String snapshot = form.toString();
        session.start("Fatura ve kalem toplamları kontrol ediliyor…", () -> {
            quote = invoicePreview(new JSONObject(snapshot));
            return ready("Faturayı kaydetmeden önce doğrulayın.");
        });
    }

    /**
     * Validates the draft and requests a document preview. Only TRY is accepted; when the document
     * gave no currency, the user must confirm it, and every line needs a vehicle or facility.
     */
    private JSONObject invoicePreview(JSONObject source) throws Exception {
        requireReady();
        if (!client.prefs.getString("deviceId", "").equals(source.optString("docDevice")))
            throw new IOException("Eşleştirme değişti. Evrakı yeniden tarayın.");
        if (bootstrap.optInt("externalInvoiceVersion") != 1)
            throw new IOException("Fatura desteği için merkezi güncelleyin.");
        if ("yes".equals(source.optString("docNeedsParse")))
            throw new IOException("Okunan metin değişti. Alanları yeniden doldurun.");
        String[][] requiredTexts = {{"docDate", "Fatura tarihini girin."},
            {"docInvoiceSupplier", "Faturayı kesen firmayı girin."},
            {"docNo", "Fatura numarasını girin."},
            {"docInvoiceTotal", "Faturadaki KDV dahil toplamı girin."}};
        for (String[] text : requiredTexts) {
            if (source.optString(text[0]).trim().isEmpty())
                throw new IOException(text[1]);
        }
        String currency = source.optString("docInvoiceCurrency", "").trim().toUpperCase(Locale.ROOT);
        String sourceCurrency = source.optString("docInvoiceSourceCurrency", "")
                .trim().toUpperCase(Locale.ROOT);
        if (!"TRY".equals(currency) || (!sourceCurrency.isEmpty() && !"TRY".equals(sourceCurrency)))
            throw new IOException("Evraktaki para birimini kontrol edin. "
                    + "Merkez bu işlemde yalnızca TRY destekliyor.");
        if (sourceCurrency.isEmpty() && !"yes".equals(source.optString("docCurrencyConfirmed")))
            throw new IOException("Evraktaki para biriminin TRY olduğunu doğrulayın.");
        JSONArray lines = new JSONArray(source.optString("docInvoiceLines", "[]"));
        if (lines.length() == 0) throw new IOException("En az bir fatura kalemi ekleyin.");
        for (int index = 0; index < lines.length(); index++) {
            JSONObject line = lines.optJSONObject(index);
            if (line == null || line.optString("vehicleId").trim().isEmpty())
                throw new IOException((index + 1) + ". kalem için araç / tesis seçin.");
        }
        // The full original text is sent for the preview; storePending strips it from the saved
        // summary.
        JSONObject payload = new JSONObject()
                .put("mode", "document").put("documentKind", "externalInvoice")
                .put("documentId", source.optString("docFingerprint"))
                .put("vehicleId", source.optString("docVehicleId"))
                .put("supplier", source.optString("docInvoiceSupplier"))
                .put("buyer", source.optString("docInvoiceBuyer"))
                .put("date", source.optString("docDate"))
                .put("documentNo", source.optString("docNo"))
                .put("currency", currency)
                .put("total", source.optString("docInvoiceTotal"))
                .put("lines", lines)
                .put("sourceText", source.optString("docOriginalText", ""))
                .put("reviewed", true)
                .put("resetToken", source.optString("resetToken"));
        for (String[] field : INVOICE_DOCUMENT_FIELDS) {
            payload.put(field[0], source.optString(field[1], ""));
        }
        return client.terminalRequest("document-preview", payload);
    }

    /**
     * Normalises unit spellings after Turkish lowercasing and dot removal: "Lt." becomes "litre"
     * and "KG" becomes "kg".
     */
    static String documentUnit(String value) {
        String unit = value.trim().toLowerCase(Locale.forLanguageTag("tr")).replace(".", "");
        switch (unit) {
            case "ad":
                return "adet";
            case "kilogram":
                return "kg";
            case "gr":
            case "g":
                return "gram";
            case "l":
            case "lt":
            case "ltr":
            case "liter":
                return "litre";
            case "mililitre":
                return "ml";
            case "m":
            case "mt":
                return "metre";
            case "çift":
                return "cift";
            default:
                return unit;
        }
    }

    /**
     * Prefers qty, then observedQty, each only when its unit matches after normalising; otherwise
     * the result is empty.
     */
    static String documentQuantity(JSONObject row, String unit) {
        if (!row.isNull("qty") && documentUnit(row.optString("unit")).equals(documentUnit(unit)))
            return row.optString("qty");
        if (!row.isNull("observedQty")
                && documentUnit(row.optString("observedUnit")).equals(documentUnit(unit))) {
            return row.optString("observedQty");
        }
        return "";
    }

    /**
     * Parses the groups and writes the visible form fields back into the selected group; an
     * out-of-range index leaves the groups unchanged.
     */
    private static JSONArray documentGroups(JSONObject source) throws Exception {
        JSONArray groups = new JSONArray(source.optString("docGroups", "[]"));
        int index = Integer.parseInt(source.optString("docGroupIndex", "-1"));
        if (index >= 0 && index < groups.length()) {
            // Write the fields currently shown in the form back into the selected group.
            JSONObject group = groups.getJSONObject(index);
            for (String[] field : new String[][] {
                    {"vehicleId", "docVehicleId"}, {"date", "docDate"}, {"endDate", "docEndDate"},
                    {"km", "docKm"}, {"hours", "docHours"}, {"time", "docTime"},
                    {"assignedTo", "docAssignedTo"}, {"title", "docTitle"},
                    {"description", "docDescription"}}) {
                group.put(field[0], source.optString(field[1]));
            }
            group.put("rows", new JSONArray(source.optString("docRows", "[]")))
                    .put("reviewed", "yes".equals(source.optString("docGroupReviewed")));
        }
        return groups;
    }

    JSONArray documentGroups() {
        try {
            return documentGroups(form);
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /**
     * docReviewed is saved before the puts, because put clears it when document fields change, and
     * written back at the end so switching days does not lose the overall review.
     */
    void loadDocumentGroup(int index) {
        try {
            JSONArray groups = new JSONArray(form.optString("docGroups", "[]"));
            JSONObject group = groups.getJSONObject(index);
            String reviewHash = form.optString("docReviewed");
            put("docGroupIndex", String.valueOf(index));
            for (String[] field : new String[][] {
                    {"vehicleId", "docVehicleId"}, {"date", "docDate"}, {"endDate", "docEndDate"},
                    {"km", "docKm"}, {"hours", "docHours"}, {"time", "docTime"},
                    {"assignedTo", "docAssignedTo"}, {"title", "docTitle"},
                    {"description", "docDescription"}}) {
                put(field[1], group.isNull(field[0]) ? "" : group.optString(field[0]));
            }
            put("docRows", group.optJSONArray("rows") != null
                    ? group.getJSONArray("rows").toString() : "[]");
            put("docGroupWarnings", group.optJSONArray("warnings") == null
                    ? "" : group.getJSONArray("warnings").join("\n"));
            put("docReplaceIndex", "-1");
            put("docGroupReviewed", group.optBoolean("reviewed") ? "yes" : "");
            put("docReviewed", reviewHash);
            results = new JSONArray();
        } catch (Exception error) {
            session.message("Tarih grubu açılamadı.");
        }
    }

    void selectDocumentGroup(int index) {
        if (session.state().busy || hasPending()) return;
        put("docGroups", documentGroups().toString());
        loadDocumentGroup(index);
        session.message("Seçilen günün bilgileri gösteriliyor.");
    }

    /**
     * At most 20 days may exist.
     */
    void addDocumentGroup() {
        if (session.state().busy || hasPending()) return;
        try {
            JSONArray groups = documentGroups();
            if (groups.length() >= 20) {
                session.message("En fazla 20 gün ekleyin.");
                return;
            }
            groups.put(new JSONObject()
                    .put("vehicleId", form.optString("docVehicleId")).put("date", "")
                    .put("title", "Evraktan araç iş emri").put("rows", new JSONArray()));
            put("docGroups", groups.toString());
            put("docReviewed", "");
            loadDocumentGroup(groups.length() - 1);
            session.message("Yeni gün eklendi; evraktaki tarihi girin.");
        } catch (Exception error) {
            session.message("Gün eklenemedi.");
        }
    }

    void removeDocumentGroup() {
        if (session.state().busy || hasPending()) return;
        JSONArray groups = documentGroups();
        if (groups.length() <= 1) {
            session.message("En az bir gün kalmalı.");
            return;
        }
        // Removes the day currently shown, then shows the first day.
        groups.remove(Integer.parseInt(form.optString("docGroupIndex", "0")));
        put("docGroups", groups.toString());
        put("docReviewed", "");
        loadDocumentGroup(0);
        session.message("Gün taslaktan kaldırıldı; stok değişmedi.");
    }

    /**
     * Moved rows lose their confirmation, and both days must be reviewed again.
     */
    void moveDocumentRow(int rowIndex, int targetIndex) {
        if (session.state().busy || hasPending()) return;
        try {
            JSONArray groups = documentGroups();
            int sourceIndex = Integer.parseInt(form.optString("docGroupIndex", "0"));
            if (targetIndex == sourceIndex || targetIndex < 0 || targetIndex >= groups.length()) return;
            JSONArray sourceRows = groups.getJSONObject(sourceIndex).getJSONArray("rows");
            JSONObject row = sourceRows.getJSONObject(rowIndex);
            sourceRows.remove(rowIndex);
            row.put("confirmed", false);
            JSONObject target = groups.getJSONObject(targetIndex);
            JSONArray targetRows = target.optJSONArray("rows");
            if (targetRows == null) {
                targetRows = new JSONArray();
                target.put("rows", targetRows);
            }
            targetRows.put(row);
            groups.getJSONObject(sourceIndex).put("reviewed", false);
            target.put("reviewed", false);
            put("docGroups", groups.toString());
            put("docReviewed", "");
            loadDocumentGroup(sourceIndex);
            session.message("Malzeme seçilen güne taşındı. İki günü yeniden kontrol edin.");
        } catch (Exception error) {
            session.message("Malzeme taşınamadı.");
        }
    }

    /**
     * An empty value gives JSON null and "12,5" gives 12.5; negative or non-finite values fail.
     */
    private static Object documentMeter(JSONObject group, String field) throws Exception {
        String raw = group.isNull(field) ? "" : group.optString(field).trim();
        if (raw.isEmpty()) return JSONObject.NULL;
        double value = Double.parseDouble(raw.replace(',', '.'));
        if (!Double.isFinite(value) || value < 0)
            throw new IOException("KM / motor saati sıfır veya pozitif olmalı.");
        return value;
    }

    JSONArray documentRows() {
        try {
            return new JSONArray(form.optString("docRows", "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    void saveDocumentRow(int editIndex, JSONObject row) {
        if (session.state().busy || hasPending() || !canScanDocument()) return;
        try {
            JSONArray rows = documentRows();
            // A negative index appends, up to 40 rows; any other index replaces that row.
            if (editIndex < 0) {
                if (rows.length() >= 40) {
                    session.message("En fazla 40 satır ekleyin.");
                    return;
                }
                rows.put(row);
            } else {
                rows.put(editIndex, row);
            }
            put("docRows", rows.toString());
            put("docReplaceIndex", "-1");
            put("docReviewed", "");
            quote = null;
            session.message("Malzeme satırı güncellendi.");
        } catch (Exception error) {
            session.message("Malzeme satırını kontrol edin.");
        }
    }

    void removeDocumentRow(int rowIndex) {
        if (session.state().busy || hasPending()) return;
        JSONArray rows = documentRows();
        rows.remove(rowIndex);
        put("docReplaceIndex", "-1");
        results = new JSONArray();
        put("docRows", rows.toString());
        put("docReviewed", "");
        quote = null;
        session.message("Satır taslaktan çıkarıldı. Stok değişmedi.");
    }

    void searchDocumentProduct() {
        if (session.state().busy || hasPending() || !canScanDocument()) return;
        String query = form.optString("docSearch");
        session.start("Malzeme aranıyor…", () -> {
            requireReady();
            results = client.terminalRequest("products?mode=document&q=" + enc(query), null)
                    .optJSONArray("products");
            if (results == null) results = new JSONArray();
            return ready(results.length() + " sonuç. Eklenecek malzemeyi seçin.");
        });
    }

    /**
     * The index is one-based for display.
     */
    JSONObject documentPaperSnapshot() {
        try {
            JSONArray vehicles = bootstrap.optJSONArray("vehicles");
            JSONObject vehicle = find(vehicles, form.optString("docVehicleId"));
            boolean facility = vehicle != null && Arrays.asList("plant", "quarry", "scale")
                    .contains(vehicle.optString("icon"));
            JSONObject paperForm = new JSONObject();
            for (String key : new String[] {"docVehicleId", "docDate", "docTime",
                    "docAssignedTo", "docKm", "docHours", "docEndDate", "docTitle", "docNo",
                    "docDescription", "docGroupWarnings", "docWarnings", "docUnassigned"}) {
                paperForm.put(key, form.optString(key));
            }
            return new JSONObject().put("form", paperForm).put("rows", documentRows())
                    .put("vehicle", vehicle == null ? new JSONObject() : vehicle)
                    .put("locations", bootstrap.optJSONArray("locations"))
                    .put("company", bootstrap.optString("company", "OBLAFEN"))
                    .put("index", form.optInt("docGroupIndex", 0) + 1)
                    .put("count", documentGroups().length())
                    .put("facility", facility);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Returns true only when every day is reviewed; otherwise it opens the next unreviewed day.
     */
    boolean confirmDocumentPaper() {
        if (session.state().busy || hasPending() || !canScanDocument()) return false;
        try {
            JSONArray rows = documentRows();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject line = rows.getJSONObject(index);
                if (line.optString("productId").isEmpty()
                        || line.optString("locationId").isEmpty()
                        || line.isNull("qty")
                        || !Double.isFinite(line.optDouble("qty"))
                        || line.optDouble("qty") <= 0)
                    throw new IOException((index + 1) + ". malzemenin kartını, deposunu ve miktarını düzeltin.");
            }
            if (form.optString("docVehicleId").isEmpty()
                    || DocumentDates.parse(form.optString("docDate")) == null
                    || form.optString("docTitle").isEmpty())
                throw new IOException("Plaka, tarih ve konu alanlarını tamamlayın.");
            for (int index = 0; index < rows.length(); index++) rows.getJSONObject(index).put("confirmed", true);
            put("docRows", rows.toString());
            put("docGroupReviewed", "yes");
            JSONArray groups = documentGroups();
            put("docGroups", groups.toString());
            for (int index = 0; index < groups.length(); index++) {
                if (!groups.getJSONObject(index).optBoolean("reviewed")) {
                    loadDocumentGroup(index);
                    persist();
                    session.message("Sıradaki iş emri kağıdını da inceleyin.");
                    return false;
                }
            }
            put("docReviewed", "yes");
            persist();
            return true;
        } catch (Exception error) {
            session.message(error.getMessage());
            return false;
        }
    }

  /**
   * Builds the multi-day preview from a snapshot; meters are parsed per day and each row is
   * reduced to product, location, quantity and confirmed flag.
   */
  void previewDocument() { if ("yes".equals(form.optString("docNeedsParse"))) { session.message("Metin veya evrak düzeni değişti. Plaka ve tarihlere göre yeniden ayırın."); return; } if (session.state().busy || hasPending() || !canScanDocument()) return; String snapshot = form.toString(); session.start("Evrak ve tüm stok satırları kontrol ediliyor…", () -> {
    requireReady(); JSONObject doc = new JSONObject(snapshot); if (!client.prefs.getString("deviceId", "").equals(doc.optString("docDevice"))) throw new IOException("Eşleştirme değişti. Evrakı yeniden tarayın."); if (bootstrap.optInt("documentFormatVersion") < 4) throw new IOException("Ana bilgisayarı güncelleyin.");
    JSONObject request = new JSONObject().put("mode", "document").put("formatVersion", 4).put("documentId", doc.optString("docFingerprint")).put("vehicleId", doc.optString("docVehicleId")).put("documentNo", doc.optString("docNo")).put("reviewed", "yes".equals(doc.optString("docReviewed"))).put("resetToken", doc.optString("resetToken"));
    JSONArray groups = documentGroups(doc); JSONArray outGroups = new JSONArray(); if (groups.length() == 0) throw new IOException("Evrakı günlere ayırmak için yeniden İş emirlerini doldur'a basın.");
    // A row without a quantity is sent without the qty key, since put with null removes it.
    for (int i = 0; i < groups.length(); i++) { JSONObject group = groups.getJSONObject(i); JSONObject outGroup = new JSONObject(); for (String key : new String[] { "vehicleId", "date", "endDate", "title", "description", "time", "assignedTo" }) outGroup.put(key, group.optString(key)); outGroup.put("km", documentMeter(group, "km")).put("hours", documentMeter(group, "hours")).put("reviewed", group.optBoolean("reviewed")); JSONArray rows = group.optJSONArray("rows"); JSONArray outRows = new JSONArray(); if (rows != null) for (int j = 0; j < rows.length(); j++) { JSONObject row = rows.getJSONObject(j); outRows.put(new JSONObject().put("productId", row.optString("productId")).put("locationId", row.optString("locationId")).put("qty", row.opt("qty")).put("confirmed", row.optBoolean("confirmed"))); } outGroup.put("rows", outRows); outGroups.put(outGroup); }
    request.put("groups", outGroups); quote = client.terminalRequest("document-preview", request); persist(); return ready("Son kontrol: Her araç ve gün için ayrı iş emri, bütün kayıtlar birlikte oluşturulur.");
  }); }
  /**
   * Clears the mode after discarding any scan.
   */
  void home() { discardThen(() -> { nextVehicleScan = false; pendingScreen = connectionScreen = false; put("mode", ""); }, "Yapmak istediğiniz işlemi seçin."); }
  void connection() { if (session.state().busy) return; nextVehicleScan = pendingScreen = false; connectionScreen = true; quote = null; session.message(paired() ? "Bilgisayar eşleşmesi kayıtlı." : "Bilgisayarda El terminali eşleştir düğmesiyle QR oluşturun."); }
  /**
   * Tries a bootstrap load and sets the connection state from the outcome; errors finish normally
   * with their message.
   */
  void connect() { if (session.state().busy) return; connectionAttempt = "Son bağlantı kontrolü: " + nowText() + " · Bağlantı kuruluyor…"; session.start("Bilgisayar aranıyor…", () -> {
    try { loadBootstrap(); connectionAttempt = "Son kontrol: " + nowText() + " · Bağlantı başarılı"; liveHandler.post(() -> { connectionTracker.success(SystemClock.elapsedRealtime()); connectionState.setValue("connected"); }); return ready("Bilgisayar bağlantısı hazır. İşlemlere dön düğmesiyle devam edin."); }
    catch (Exception e) { connectionAttempt = "Son bağlantı kontrolü: " + nowText() + "\n" + ReaderClient.explain(e); liveHandler.post(() -> { connectionTracker.failure(SystemClock.elapsedRealtime(), true); connectionState.setValue("offline"); }); return ready(ReaderClient.explain(e)); }
  }); }
  /**
   * Refused while updateBlockedTimed finds unsaved work. On success, all drafts and the personnel
   * lane are cleared before loading the new computer's bootstrap.
   */
  void pair(String qr) { if (qr == null) { session.message("QR okutma iptal edildi."); return; } session.start("QR okundu. Bilgisayar eşleştiriliyor…", () -> {
    if (!ExternalDraftMaintenance.acquire()) throw new IOException("Başka bir bakım kontrolü sürüyor.");
    try { if (updateBlockedTimed()) throw new IOException("Bekleyen kayıt var veya kontrol tamamlanamadı; eşleşme değiştirilmedi."); client.pair(PairingCode.parse(qr)); client.prefs.edit().remove("personnelLane").commit(); form = new JSONObject(); selected = null; quote = null; results = new JSONArray(); pendingScans = new JSONArray(); persist(); loadBootstrap(); connectionScreen = false; put("mode", ""); return ready("Bilgisayar eşleşti. Stok işleminizi seçebilirsiniz."); } finally { ExternalDraftMaintenance.release(); }
  }); }
  /**
   * Returns 1 for the depot step, 2 for barcode or search, and 3 once a product is selected or a
   * new card has a barcode.
   */
  int stockInStep() { if (!"in".equals(mode())) return 0; if (form.optString("locationId").isEmpty() || find(sourceLocations(), form.optString("locationId")) == null || "depot".equals(form.optString("stockInStage"))) return 1; return selected != null || (creating() && !form.optString("newBarcode").isEmpty()) ? 3 : 2; }
  void stockInLocation(String id) { if (!"in".equals(mode()) || !allowedMode("in") || find(sourceLocations(), id) == null) { session.message("Giriş yapılacak depoyu seçin."); return; } if (id.equals(form.optString("locationId"))) { stockInContinue(); return; } discardThen(() -> { put("locationId", id); put("stockInTire", ""); put("stockInStage", "barcode"); }, "Depo seçildi. Barkodu okutun veya elle yazın."); }
  void stockInContinue() { if (session.state().busy || hasPending() || legacyPending() || !"in".equals(mode())) return; if (!allowedMode("in") || find(sourceLocations(), form.optString("locationId")) == null) { session.message("Giriş yapılacak depoyu seçin."); return; } put("stockInStage", "barcode"); session.message("Barkodu okutun veya elle yazın."); }
  void stockInChangeDepot() { if (!"in".equals(mode())) return; discardThen(() -> put("stockInStage", "depot"), "Kaydedilmemiş malzeme seçimi temizlendi. Giriş deposunu seçin."); }
  void stockInBackToBarcode() { if (!"in".equals(mode())) return; discardThen(() -> put("stockInStage", "barcode"), "Malzeme kaydedilmedi. Barkodu yeniden okutabilir veya elle yazabilirsiniz."); }
  /**
   * Fills a new card from a scanned unknown barcode, optionally copying preset fields; newScanKey
   * ties the card to its depot and barcode.
   */
  private void openScannedStockCard(String barcode, JSONObject preset) throws Exception { if (!canCreateStockCard()) return; for (String key : new String[] { "newName", "newUnit", "newStructureGroup", "newCategory", "newUnitPrice", "newVatMode", "newVatRate", "newVatRateChoice", "newSize", "newGarmentType", "sizeVariant", "shoeQuickEntry", "shoeDetails", "ppeQuickEntry", "ppeDetails", "stockInPreset" }) form.put(key, ""); form.put("newUnitChoice", "Adet").put("newItemKind", "general").put("newSizeType", "none"); if (preset != null) for (String key : new String[] { "newName", "newUnitChoice", "newUnit", "newStructureGroup", "newCategory", "newUnitPrice", "newVatMode", "newVatRate", "newVatRateChoice", "newItemKind", "newSizeType", "newGarmentType", "sizeVariant", "clothingPresetLocation", "shoeQuickEntry", "ppeQuickEntry" }) form.put(key, preset.optString(key)); form.put("newProduct", "yes").put("newBarcode", barcode).put("manualBarcodeEntry", "yes").put("stockInStage", "barcode").put("newScanKey", form.optString("locationId") + "\n" + barcode).put("qty", "").put("newSize", ""); persist(); }
  /**
   * Searches by text or barcode. Every lookup outside search mode gets a fresh scanId, and the old
   * one is sent as replaceScanId.
   */
  void lookup(String text, boolean barcode) { if (text == null) { session.message("Barkod okutma iptal edildi."); return; } if (session.state().busy || hasPending() || legacyPending()) return; if (text.trim().isEmpty()) { session.message("Malzeme adı veya barkod yazın."); return; } if (automaticSource()) put("vehicleSource", ""); if ("in".equals(mode()) && (!allowedMode("in") || find(sourceLocations(), form.optString("locationId")) == null)) { session.message("Önce giriş yapılacak depoyu seçin."); return; }
    // A size variant keeps the current card details so a new barcode can reuse them.
    JSONObject preset = "in".equals(mode()) && creating() && "yes".equals(form.optString("sizeVariant")) ? form : null; String presetForm = preset == null ? null : preset.toString(); String replaceId = form.optString("scanId"); put("scanId", "search".equals(mode()) ? "" : UUID.randomUUID().toString()); put("clothingPresetLocation", ""); put("lastSizeTemplate", ""); put("query", text); put("newProduct", ""); put("candidateBarcode", ""); put("assignedBarcode", ""); clearBarcodePrice(); selected = null; quote = null; results = new JSONArray();
    // A single match becomes the selection, in employee mode through selectEmployeeProduct.
    session.start("Malzeme aranıyor…", () -> { requireReady(); if (bootstrap == null) loadBootstrap(); String location = automaticSource() ? "" : form.optString("locationId"); if (location.isEmpty() && !automaticSource() && !"barcode".equals(mode()) && !"search".equals(mode())) throw new IOException("Önce depo / raf seçin."); JSONObject response = client.terminalRequest("products?location=" + enc(location) + "&q=" + enc(text) + "&barcode=" + (barcode ? "1" : "0") + "&mode=" + enc(mode()) + "&periodicLubrication=" + (periodicLubrication() ? "1" : "0") + "&resetToken=" + enc(form.optString("resetToken")) + "&scanId=" + enc(form.optString("scanId")) + "&replaceScanId=" + enc(replaceId) + "&employeeId=" + enc(form.optString("employeeId")) + "&employeeOrderId=" + enc(form.optString("employeeOrderId")) + "&employeeFlowId=" + enc(form.optString("employeeFlowId")), null); results = response.getJSONArray("products"); moreResults = response.optBoolean("more"); if (results.length() == 1) { if ("employee".equals(mode())) selectEmployeeProduct(results.getJSONObject(0)); else { selected = results.getJSONObject(0); form.put("qty", ""); persist(); } }
      // An unknown barcode in stock-in mode opens a new card directly when creation is allowed;
      // archived matches do not.
      if (results.length() == 0 && "in".equals(mode()) && response.optBoolean("canCreateProduct") && !response.optBoolean("archivedMatch")) { put("candidateBarcode", text.trim()); if (barcode && canCreateStockCard()) { openScannedStockCard(text.trim(), presetForm == null ? null : new JSONObject(presetForm)); return ready("Yeni barkod hazır. Malzeme bilgilerini ve giriş miktarını doldurun."); } }
      if (results.length() == 0 && "in".equals(mode()) && !barcode && !response.optBoolean("archivedMatch")) return ready("Malzeme bulunamadı. Yeni malzeme için Barkod numarasıyla devam et seçeneğinden barkodu okutun veya yazın.");
      return ready(results.length() == 0 ? response.optBoolean("archivedMatch") ? "Bu barkod arşivdeki bir malzemeye ait. Bilgisayardan malzeme kartını etkinleştirin." : candidateBarcode().isEmpty() ? "Malzeme bulunamadı. Barkod kaydını kontrol edin veya malzeme adını yazın." : "Bu barkod kayıtlı değil. Yeni malzeme ekle ile kart açıp ilk stok girişini yapabilirsiniz." : results.length() == 1 ? "barcode".equals(mode()) ? "Malzeme bulundu. Yeni barkodu okutun veya yazın." : "Malzeme bulundu. Miktarı girin." : "Malzemeyi sonuçlardan seçin." + (moreResults ? " İlk 40 sonuç gösteriliyor." : ""));
    }); }
  boolean canCreateStockCard() { return "in".equals(mode()) && bootstrap != null && bootstrap.optBoolean("canCreateProduct") && !depotTerminal() && allowedMode("in"); }
  /**
   * Compares the part of the location name before the first " / ".
   */
  boolean tireStockLocation(String id) { JSONObject location = bootstrap == null ? null : find(bootstrap.optJSONArray("locations"), id); return location != null && "Lastik".equalsIgnoreCase(location.optString("name").split(" / ", 2)[0].trim()); }
  /**
   * The id must be in both the employee and the normal location lists.
   */
  private boolean clothingStockLocation(String id) { return bootstrap != null && find(bootstrap.optJSONArray("employeeLocations"), id) != null && find(bootstrap.optJSONArray("locations"), id) != null; }
  boolean canUseClothingPresets() { return canCreateStockCard() && selected == null && clothingStockLocation(form.optString("locationId")) && !hasPending() && !legacyPending(); }
  /**
   * A barcode already scanned for a new card is kept and the preset is applied at once; otherwise
   * any scan is discarded first.
   */
  void startClothingPreset(String kind) { if (session.state().busy || !canUseClothingPresets()) return; String[] preset = PpeCatalog.get(kind); if (preset == null) return; String name = "shoes".equals(kind) ? "Ayakkabı/Mekap" : preset[1]; boolean ppe = "ppe".equals(preset[2]); String barcode = stockInStep() == 3 && creating() && !form.optString("newScanKey").isEmpty() ? form.optString("newBarcode") : ""; String location = form.optString("locationId"); Runnable apply = () -> { put("stockInPreset", kind); for (String key : new String[] { "newSize", "qty", "newCategory", "newUnitPrice", "newVatMode", "newVatRate", "newVatRateChoice", "shoeQuickEntry", "ppeQuickEntry", "sizeVariant" }) put(key, ""); put("newProduct", "yes"); put("newBarcode", barcode); put("newName", name); put("newUnitChoice", "Adet"); put("newStructureGroup", "ust"); put("newItemKind", preset[2]); put("newGarmentType", kind); put("newSizeType", preset[3]); put("clothingPresetLocation", location); put("manualBarcodeEntry", "yes"); if ("shoes".equals(kind)) prepareQuickShoe(); if (ppe && "none".equals(preset[3])) { put("newCategory", "Koruyucu Malzemeler"); put("newUnitPrice", "0"); put("ppeQuickEntry", "yes"); put("ppeDetails", ""); } }; if (!barcode.isEmpty()) { apply.run(); session.message("Barkod korundu. Beden / numara, fiyat ve miktarı girin."); return; } discardThen(apply, ppe ? name + " · Üst yapı ve koruyucu malzeme bilgileri hazır. Barkodu okutun veya yazın, giriş miktarını girin." : "shoes".equals(kind) ? "Ayakkabı bilgileri hazır. Barkodu okutun veya yazın, numara ve giriş miktarını girin." : name + " · Üst yapı hazır. Barkodu, numara / bedeni ve giriş miktarını girin."); }
  private void prepareQuickShoe() { put("newUnitChoice", "Adet"); put("newStructureGroup", "ust"); put("newItemKind", "ppe"); put("newGarmentType", "shoes"); put("newSizeType", "shoe"); if (form.optString("newCategory").isEmpty()) put("newCategory", "Ayakkabı"); if (form.optString("newUnitPrice").isEmpty()) put("newUnitPrice", "0"); put("clothingPresetLocation", form.optString("locationId")); put("shoeQuickEntry", "yes"); put("shoeDetails", ""); }
  boolean quickShoeEntry() { return creating() && "yes".equals(form.optString("shoeQuickEntry")) && canCreateStockCard() && clothingStockLocation(form.optString("locationId")) && "ppe".equals(form.optString("newItemKind")) && "shoes".equals(form.optString("newGarmentType")) && "shoe".equals(form.optString("newSizeType")); }
  boolean quickPpeEntry() { return creating() && "yes".equals(form.optString("ppeQuickEntry")) && canCreateStockCard() && clothingStockLocation(form.optString("locationId")) && "ppe".equals(form.optString("newItemKind")) && "other".equals(form.optString("newGarmentType")) && "none".equals(form.optString("newSizeType")); }
  /**
   * A selection gives a template from it; otherwise a kept template is used only for the same
   * depot.
   */
  private JSONObject nextSizeTemplate() { if (!canCreateStockCard() || creating()) return null; if (selected != null) return StockSizeTemplate.capture(form, selected); JSONObject kept = form.optJSONObject("lastSizeTemplate"); return kept != null && kept.optString("locationId").equals(form.optString("locationId")) ? kept : null; }
  boolean canAddNextSize() { return !session.state().busy && !hasPending() && !legacyPending() && nextSizeTemplate() != null; }

    void startNextSize() {
        if (!canAddNextSize()) return;
        JSONObject template = nextSizeTemplate();
        discardThen(() -> {
            try {
                StockSizeTemplate.apply(template, form);
                put("manualBarcodeEntry", "yes");
                if (clothingStockLocation(form.optString("locationId")) &&
                        "shoe".equals(form.optString("newSizeType")))
                    prepareQuickShoe();
                persist();
            } catch (Exception error) {
                session.message(ReaderClient.explain(error));
            }
        }, clothingStockLocation(form.optString("locationId")) && "shoe".equals(template.optString("sizeType"))
                ? "Yeni ayakkabı kartı hazır. Yeni barkodu, numara ve miktarı girin."
                : "Yeni numara / beden için ayrı barkod, beden ve miktar girin. Önceki kayıt korunur.");
    }

    void startNew() {
        if (session.state().busy || hasPending() || legacyPending() || !canCreateStockCard()) return;
        if (form.optString("locationId").isEmpty()) {
            session.message("Önce giriş yapılacak depo / rafı seçin.");
            return;
        }
        String barcode = candidateBarcode();
        discardThen(() -> {
            put("newBarcode", barcode);
            put("newProduct", "yes");
        }, "Malzeme bilgilerini ve giriş miktarını yazın. Kart ve stok girişi onayınızla birlikte kaydedilir.");
    }

    void scannedNewBarcode(String barcode) {
        if (session.state().busy || hasPending() || legacyPending() || !creating() || !canCreateStockCard()) return;
        if (barcode == null) {
            session.message("Barkod okutma iptal edildi. Yeni kart bilgileri korunuyor.");
            return;
        }
        put("newBarcode", barcode.trim()); quote = null;
        session.start("Okutulan barkod bilgisayara aktarılıyor…", () -> {
            requireReady();
            syncNewCardScan(new JSONObject(form.toString()));
            return ready("Barkod bilgisayarın hızlı işlem ekranına aktarıldı. Numara / beden ve miktarı kontrol edin.");
        });
    }

    /**
     * The scan id is committed before telling the computer, so a restart keeps the same id.
     */
    private void syncNewCardScan(JSONObject source) throws Exception {
        String barcode = source.optString("newBarcode").trim();
        String locationId = source.optString("locationId");
        if (barcode.isEmpty()) throw new IOException("Yeni barkodu okutun veya yazın.");
        if (locationId.isEmpty()) throw new IOException("Önce giriş yapılacak depo / rafı seçin.");
        // A new location/barcode pair retires the old scan and gets a fresh scan id.
        String scanKey = locationId + "\n" + barcode;
        if (form.optString("scanId").isEmpty() || !scanKey.equals(form.optString("newScanKey"))) {
            retireCurrentScan();
            form.put("scanId", UUID.randomUUID().toString()).put("newScanKey", scanKey);
            if (!client.prefs.edit().putString("terminalForm", form.toString()).commit())
                throw new IOException("Okutma telefona kaydedilemedi. Tekrar deneyin.");
        }
        source.put("scanId", form.optString("scanId")).put("newScanKey", scanKey);
        if (!client.prefs.edit().putString("terminalForm", form.toString()).commit())
            throw new IOException("Okutma telefona kaydedilemedi. Tekrar deneyin.");
        client.terminalRequest("products?location=" + enc(locationId) + "&q=" + enc(barcode)
                + "&barcode=1&mode=in&resetToken=" + enc(source.optString("resetToken"))
                + "&scanId=" + enc(source.optString("scanId")), null);
    }

    void cancelNew() {
        discardThen(() -> {}, "Yeni kart kaydedilmedi. Barkodu yeniden okutabilir veya malzeme arayabilirsiniz.");
    }

    void prepareStockInPrice() {
        if (selected == null || !"in".equals(mode()) || creating()) return;
        try { if (StockInPricing.bind(form, selected)) persist(); }
        catch (Exception error) { session.message(ReaderClient.explain(error)); }
    }

    void select(JSONObject selected) {
        if (session.state().busy || hasPending() || legacyPending()) return;
        if (automaticSource()) put("vehicleSource", "");
        if ("employee".equals(mode())) {
            try {
                selectEmployeeProduct(selected);
                quote = null; results = new JSONArray();
                session.message("Beden ve miktarı kontrol edip Onayla ve iş emrine ekle düğmesine dokunun.");
            } catch (Exception error) {
                session.message(ReaderClient.explain(error));
            }
            return;
        }
        this.selected = selected; quote = null; results = new JSONArray();
        put("qty", ""); put("assignedBarcode", ""); clearBarcodePrice();
        session.message("barcode".equals(mode())
                ? "Yeni barkodu okutun veya yazın."
                : "Miktarı girin ve bilgileri kontrol edin.");
    }

    void scannedBarcode(String barcode) {
        if (session.state().busy || hasPending()) return;
        if (barcode == null) {
            session.message("Barkod okutma iptal edildi. Seçili malzeme korunuyor.");
            return;
        }
        if ("barcode".equals(mode()) && selected != null) {
            put("assignedBarcode", barcode.trim()); quote = null;
            session.message("Yeni barkod okundu. Barkodu kontrol et ile devam edin.");
        } else {
            session.message("Önce barkod tanımlanacak malzemeyi seçin.");
        }
    }
    private void clearBarcodePrice() {
        try { BarcodeCardInput.clear(form); persist(); } catch (Exception error) {
            session.message(ReaderClient.explain(error)); }
    }
    void prepareBarcodeCard() {
        if (selected == null || !"barcode".equals(mode())) return;
        try { if (BarcodeCardInput.bind(form, selected)) persist(); }
        catch (Exception error) { session.message(ReaderClient.explain(error)); }
    }
    void barcodeDepot(String depotId) {
        discardThen(() -> put("locationId", depotId),
                "Depo seçildi. Mevcut malzemeyi adıyla bulun.");
    }
    /**
     * Rejects the reply if the form or product changed while the request ran.
     */
    void previewBarcode() {
        if (session.state().busy || hasPending() || legacyPending() || selected == null || !"barcode".equals(mode())) return;
        String snapshot = form.toString(), productSnapshot = selected.toString();
        quote = null;
        session.start("Barkod ve fiyat bilgileri kontrol ediliyor…", () -> {
            requireReady();
            JSONObject request = BarcodeCardInput.request(
                    new JSONObject(snapshot), new JSONObject(productSnapshot), bootstrap);
            JSONObject response = client.terminalRequest("preview", request);
            BarcodeCardInput.verify(request, response.optJSONObject("summary"));
            JSONObject current = selected;
            if (!snapshot.equals(form.toString()) || current == null ||
                    !productSnapshot.equals(current.toString()))
                throw new IOException("Seçim değişti. Bilgileri yeniden kontrol edin.");
            quote = response;
            return ready("Değişiklikleri kontrol edip kaydedin. Stok ve geçmiş çıkışlar değişmez.");
        });
    }
    void previewDelete() {
        if (session.state().busy) return;
        JSONObject current = selected;
        if (current == null) return;
        String id = current.optString("id");
        session.start("Malzemenin stok ve geçmişi kontrol ediliyor…", () -> {
            requireReady();
            quote = client.terminalRequest("preview", new JSONObject()
                    .put("scanId", form.optString("scanId"))
                    .put("resetToken", form.optString("resetToken")).put("mode", "delete")
                    .put("productId", id));
            return ready("Silinecek malzemeyi kontrol edin. Son onayınıza kadar değişiklik yapılmaz.");
        });
    }

    /**
     * Validates the snapshot, builds the request by mode, asks for a preview and verifies the
     * echoed values, throwing a user message at the first problem.
     */
    private JSONObject prepareQuote(String formSnapshot, JSONObject selectedSnapshot) throws Exception {
        requireReady();
        JSONObject source = new JSONObject(formSnapshot);
        boolean newProduct = "yes".equals(source.optString("newProduct")) &&
                "in".equals(source.optString("mode"));
        if (newProduct && !source.optString("clothingPresetLocation").isEmpty() &&
                (!canCreateStockCard() || !source.optString("clothingPresetLocation")
                        .equals(source.optString("locationId")) ||
                        !clothingStockLocation(source.optString("locationId"))))
            throw new IOException("Giysi deposu seçimi değişti. Depoyu seçip kısayoldan yeniden başlayın.");
        if (selectedSnapshot == null && !newProduct)
            throw new IOException("Önce malzeme seçin.");
        if (!source.optString("supplyKind").isEmpty() &&
                (selectedSnapshot == null || !source.optString("supplyKind").equals(
                        selectedSnapshot.optString("supplyKind"))))
            throw new IOException("Bu barkod seçili Yakıt / AdBlue işlemine ait değil. Doğru malzemeyi okutun.");
        String quantityText = source.optString("qty").trim();
        // Accepts values such as "1", "1,5" or "2.25"; a comma becomes a dot before parsing.
        if (!quantityText.matches("[0-9]+([.,][0-9]{1,6})?"))
            throw new IOException("Geçerli miktar yazın. Örnek: 1 veya 1,5");
        JSONObject request = new JSONObject()
                .put("mode", source.getString("mode"))
                .put("locationId", source.optString("locationId"))
                .put("qty", Double.parseDouble(quantityText.replace(',', '.')))
                .put("note", source.optString("note"));
        if (newProduct) {
            if (source.optString("newBarcode").trim().isEmpty()) throw new IOException(
                    "Yeni barkodu okutun veya yazın. Barkod boşken stok girişi kaydedilemez.");
            String productName = source.optString("newName").trim();
            String unit = source.optString("newUnitChoice");
            if ("other".equals(unit)) unit = source.optString("newUnit").trim();
            if (productName.isEmpty()) throw new IOException("Malzeme adını yazın.");
            if (unit.isEmpty()) throw new IOException(
                    "Birim seçin; Diğer seçtiyseniz birim adını yazın.");
            if (source.optString("newStructureGroup").isEmpty()) throw new IOException(
                    "Alt yapı, üst yapı veya diğer seçimini yapın.");
            String unitPriceText = source.optString("newUnitPrice").trim();
            // An empty price counts as 0.
            if (unitPriceText.isEmpty()) unitPriceText = "0";
            if (!unitPriceText.matches("[0-9]+([.,][0-9]{1,6})?"))
                throw new IOException("Birim fiyatını 150 veya 150,50 gibi yazın.");
            request.put("newProduct", new JSONObject()
                    .put("barcode", source.optString("newBarcode"))
                    .put("name", productName).put("unit", unit)
                    .put("garmentType", MaterialSizing.personal(source.optString("newItemKind")) ?
                            source.optString("newGarmentType") : "")
                    .put("itemKind", source.optString("newItemKind", "general"))
                    .put("size", MaterialSizing.value(source.optString("newItemKind"),
                            source.optString("newSizeType"), source.optString("newSize")))
                    .put("sizeType", MaterialSizing.type(source.optString("newItemKind"),
                            source.optString("newSizeType")))
                    .put("structureGroup", MaterialSizing.personal(source.optString("newItemKind")) ?
                            "ust" : source.optString("newStructureGroup"))
                    .put("category", source.optString("newCategory"))
                    .put("unitPrice", Double.parseDouble(unitPriceText.replace(',', '.'))));
            // With VAT support, the gross price from MaterialVat replaces the entered price;
            // without it, any VAT choice is refused.
            if (bootstrap.optInt("materialVatVersion") == 1) {
                JSONObject vat = MaterialVat.input(source, "new", unitPriceText, true);
                request.getJSONObject("newProduct").put("vatInput", vat)
                        .put("unitPrice", MaterialVat.gross(vat).doubleValue());
            } else if (!source.optString("newVatRate").isEmpty() ||
                    "excluded".equals(source.optString("newVatMode"))) {
                throw new IOException("KDV seçimi için ana OBLAFEN'i güncelleyin.");
            }
        } else {
            request.put("productId", selectedSnapshot.getString("id"));
        }
        JSONObject stockInPrice = newProduct || !"in".equals(source.optString("mode")) ? null :
                StockInPricing.request(source, selectedSnapshot,
                        bootstrap.optInt("stockInPricingVersion"),
                        bootstrap.optInt("materialVatVersion"));
        if (stockInPrice != null)
            for (String key : new String[]{"stockInPricingVersion", "stockInUnitPrice",
                    "updateCardPrice", "stockInVatInput"})
                if (stockInPrice.has(key)) request.put(key, stockInPrice.get(key));
        if ("transfer".equals(source.optString("mode")))
            request.put("targetLocationId", source.optString("targetLocationId"));
        if ("vehicle".equals(source.optString("mode"))) {
            if (automaticSource()) {
                String sourceId = effectiveVehicleSourceId(source, selectedSnapshot);
                if (sourceId.isEmpty()) throw new IOException("Stok bulunan yetkili çıkış deposunu seçin.");
                request.put("autoSource", false).put("locationId", sourceId);
            }
            request.put("vehicleId", source.optString("vehicleId"));
            if (source.optBoolean("periodicLubrication"))
                request.put("periodicLubrication", true);
            if (!source.optString("supplyKind").isEmpty()) request.put("supplyKind",
                    source.optString("supplyKind"));
            // AdBlue meters are sent only for the same vehicle and only when a reading is entered.
            if ("adblue".equals(selectedSnapshot.optString("supplyKind")) &&
                    source.optString("vehicleId").equals(source.optString("meterVehicleId")) &&
                    (!source.optString("meterKm").isEmpty() || !source.optString("meterHours").isEmpty())) {
                if (bootstrap.optInt("supplyMeterVersion") != 1)
                    throw new IOException("AdBlue sayaçlarını kaydetmek için ana programı güncelleyin. Bilgileriniz korundu.");
                JSONObject values = TerminalMeters.supplyRequirements(
                        find(bootstrap.optJSONArray("vehicles"), source.optString("vehicleId")), null, "adblue");
                if (values == null) throw new IOException("Araç sayaç bilgilerini yenileyin.");
                values = TerminalMeters.values(values, source.optString("meterKm"),
                        source.optString("meterHours"));
                for (String key : new String[]{"km", "hours"})
                    if (values.has(key)) request.put(key, values.get(key));
            }
            if (!source.optString("resumeWorkOrderId").isEmpty())
                request.put("resumeWorkOrderId", source.optString("resumeWorkOrderId"));
            // Automatic orders send a flag instead of an order id.
            if (automaticVehicleOrder()) request.put("autoWorkOrder", true);
            else request.put("workOrderId", source.optString("workOrderId"));
        }
        if ("employee".equals(source.optString("mode"))) {
            String order = source.optString("employeeOrderId");
            if (source.optString("employeeId").isEmpty() || order.isEmpty())
                throw new IOException("Personel ve iş emri seçin.");
            request.put("employeeFlowId", source.optString("employeeFlowId"))
                    .put("employeeId", source.optString("employeeId"))
                    .put("employeeOrderId", "__new__".equals(order) ? "" : order)
                    .put("newEmployeeOrder", "__new__".equals(order));
        }
        // Tyre depots check the tyre condition against the card's category.
        if ("in".equals(source.optString("mode")) &&
                tireStockLocation(source.optString("locationId"))) {
            String condition = source.optString("stockInTire"), currentCondition = newProduct ? condition :
                    selectedSnapshot.optString("category", "").trim();
            if (newProduct && !Arrays.asList("Sıfır lastik", "Kaplama", "Tamirli").contains(condition))
                throw new IOException("Yeni lastik kartı için lastik durumunu seçin.");
            Locale tr = Locale.forLanguageTag("tr");
            if (!newProduct && !condition.isEmpty() && !condition.toLowerCase(tr).equals(
                    currentCondition.toLowerCase(tr)))
                throw new IOException("Bu barkod seçilen lastik durumuna ait değil. Durumu düzeltin veya doğru barkodu okutun.");
            if (newProduct) request.getJSONObject("newProduct").put("category", condition);
            request.put("expectedTireCondition", currentCondition);
        }
        // A new card's scan is synced just before the preview so the computer knows the scan id.
        if (newProduct) syncNewCardScan(source);
        request.put("scanId", source.optString("scanId"))
                .put("resetToken", source.optString("resetToken"));
        JSONObject response = client.terminalRequest("preview", request);
        if ("vehicle".equals(source.optString("mode")) && automaticSource())
            verifyVehicleSource(request, response);
        if (request.has("expectedTireCondition")) {
            JSONObject summary = response.optJSONObject("summary");
            if (summary == null || !summary.has("tireCondition") ||
                    !request.getString("expectedTireCondition").equals(summary.getString("tireCondition")))
                throw new IOException("Merkez lastik durumunu doğrulamadı. Stok girişi kaydedilmedi.");
        }
        if (stockInPrice != null) StockInPricing.verify(stockInPrice, response);
        if (newProduct && request.getJSONObject("newProduct").has("vatInput")) {
            JSONObject summary = response.optJSONObject("summary");
            if (summary == null || summary.optInt("materialVatVersion") != 1)
                throw new IOException("Yeni kartın KDV hesabı doğrulanamadı. Ana programı güncelleyin; kayıt yapılmadı.");
            JSONObject requested = request.getJSONObject("newProduct").getJSONObject("vatInput");
            MaterialVat.verify(requested, summary.optJSONObject("vatInput"),
                    summary.optJSONObject("materialVat"), quantityText);
        }
        return response;
    }
    /**
     * Keeps the preview and persists the form.
     */
    void preview() {
        if (session.state().busy) return;
        String formSnapshot = form.toString();
        JSONObject selectedSnapshot = selected;
        session.start("Stok ve kayıt bilgileri kontrol ediliyor…", () -> {
            quote = prepareQuote(formSnapshot, selectedSnapshot);
            persist();
            return ready("Bilgileri kontrol edin. Kaydı onayla düğmesiyle stok hareketi oluşur.");
        });
    }
    /**
     * Builds the preview and sends it in one task.
     */
    void approveVehicle() {
        if (session.state().busy || hasPending() || !vehicleQuick()) return;
        if (!vehicleReady()) {
            session.message("Seçili iş emri veya depo artık kullanılamıyor. Araç / depo değiştir ile kontrol edin.");
            return;
        }
        if (automaticSource() && selectedAutomaticVehicleSource() == null) {
            session.message("Stok bulunan yetkili çıkış deposunu seçin.");
            return;
        }
        String formSnapshot = form.toString();
        JSONObject selectedSnapshot = selected;
        nextVehicleScan = false;
        session.start("Malzeme kontrol ediliyor ve kaydediliyor…", () -> {
            storePending(prepareQuote(formSnapshot, selectedSnapshot), new JSONObject(formSnapshot));
            return sendPending();
        });
    }

    /**
     * Applies a pending reset token to the form. Material fields are cleared only when the fence
     * asks for it, and the commit must succeed before memory changes and the token is
     * acknowledged.
     */
    private boolean applyRemoteReset() {
        if (refreshFence == null || session == null) return false;
        String token = refreshFence.pending(session.state().busy || pollBusy || hasPending() || legacyPending());
        if (token.isEmpty()) return false;
        boolean clear = refreshFence.needsClear(token);
        try {
            JSONObject next = new JSONObject(form.toString());
            if (clear) {
                for (String key : new String[]{"newScanKey", "scanId", "query", "qty",
                    "note","newProduct", "candidateBarcode", "barcodePriceProduct", "barcodePriceEdit",
                        "barcodeUnitPrice", "barcodeVatMode", "barcodeVatRate", "barcodeVatRateChoice",
                        "assignedBarcode", "newBarcode", "newName", "newUnitChoice", "newUnit",
                        "newStructureGroup", "newCategory", "newUnitPrice", "newItemKind",
                        "newSizeType", "newSize", "newGarmentType", "sizeVariant", "lastSizeTemplate",
                        "clothingPresetLocation", "shoeQuickEntry", "shoeDetails", "ppeQuickEntry",
                        "ppeDetails", "manualBarcodeEntry", "stockInPreset", "stockInSearch",
                        "stockInPriceProduct", "stockInUnitPrice", "updateCardPrice",
                        "stockInVatMode", "stockInVatRate", "stockInVatRateChoice",
                        "newVatMode", "newVatRate", "newVatRateChoice"}) {
                    next.put(key, "");
                }
            }
            next.put("resetToken", token);
            if (!client.prefs.edit().putString("terminalForm", next.toString()).commit()) return false;
            form = next;
            refreshFence.acknowledge(token);
            if (clear) {
                quote = null;
                selected = null;
                results = new JSONArray();
                moreResults = false;
                liveRevision = -1;
            }
            return clear;
        } catch (Exception ignored) {
            return false;
        }
    }

    void edit() {
        if (session.state().busy) return;
        quote = null;
        session.message("Bilgileri düzenleyip yeniden kontrol edebilirsiniz.");
    }

    /**
     * Previews, checks that nothing changed, then stores and sends in one task.
     */
    void confirmPhotoInvoice() {
        if (session.state().busy) return;
        if (hasPending()) {
            session.message("Önceki aktarımın sonucunu kontrol edin.");
            return;
        }
        if (photoInvoiceDraft() && mayOpenInvoice()) {
            String draft = form.toString();
            photoInvoiceIssue = "";
            session.start("Fatura kontrol ediliyor ve Hizmet / İşçilik\u2019e aktarılıyor…", () -> {
                try {
                    JSONObject prepared = invoicePreview(new JSONObject(draft));
                    if (!draft.equals(form.toString()) || !photoInvoiceDraft() || !mayOpenInvoice()) {
                        throw new IOException("Taslak veya erişim değişti. Bilgileri kontrol edip yeniden onaylayın.");
                    }
                    storePending(prepared, null);
                    return sendPending();
                } catch (Exception error) {
                    photoInvoiceIssue = ReaderClient.explain(error);
                    throw error;
                }
            });
            return;
        }
        session.message("Yetkili ana terminalde fatura önizlemesini açın.");
    }

    void submitInvoice(String quoteId) {
        if (session.state().busy) return;
        if (hasPending()) {
            session.message("Faturanın gönderim sonucu bekleniyor. Sonucu kontrol edin.");
            return;
        }
        JSONObject current = quote;
        // The quote must be the one the screen approved.
        if (current == null || !quoteId.equals(current.optString("quoteId"))) {
            session.message("Onay ekranı değişti. Fatura önizlemesini yeniden açın.");
            return;
        }
        submit();
    }

    void submit() {
        if (session.state().busy || quote == null || hasPending()) return;
        try {
            storePending(quote, null);
            retry();
        } catch (Exception error) {
            session.message(ReaderClient.explain(error));
        }
    }

    /**
     * The pending record holds a new requestId, the quoteId and a copy of the summary, with the
     * source text dropped for invoices.
     */
    private void storePending(JSONObject prepared, JSONObject quick) throws Exception {
        JSONObject summary = new JSONObject(prepared.getJSONObject("summary").toString());
        if ("externalInvoice".equals(summary.optString("mode"))) {
            summary.remove("sourceText");
        }
        JSONObject pendingValue = new JSONObject()
                .put("requestId", UUID.randomUUID().toString())
                .put("quoteId", prepared.getString("quoteId"))
                .put("summary", summary);
        JSONObject context = PreviousOrderSummary.draft(prepared.optJSONObject("summary"), bootstrap, form);
        if (context != null) pendingValue.put("previousOrderContext", context);
        JSONObject template = StockSizeTemplate.capture(form, selected);
        if (template != null) pendingValue.put("nextSizeTemplate", template);
        if (quick != null) {
            pendingValue.put("employee".equals(quick.optString("mode")) ? "quickEmployee" : "quickVehicle", quick);
        }
        if (!client.prefs.edit().putString("terminalPending", pendingValue.toString()).commit()) {
            throw new IOException("İşlem telefona kaydedilemedi. Kayıt gönderilmedi.");
        }
    }

    void retry() { session.start("Kayıt sonucu bilgisayardan doğrulanıyor…", this::sendPending); }

    /**
     * Sends the movement for the pending record and handles documents, order-line updates and
     * ordinary movements.
     */
    private ReaderSession.State sendPending() throws Exception {
        JSONObject pendingValue = new JSONObject(client.prefs.getString("terminalPending", "{}"));
        if (!pendingValue.has("requestId")) throw new IOException("Bekleyen kayıt yok.");
        // Rewriting the record first checks that storage still works before sending.
        if (!client.prefs.edit().putString("terminalPending", pendingValue.toString()).commit()) {
            throw new IOException("İşlem telefona kaydedilemedi. Kayıt gönderilmedi; telefon depolamasını kontrol edin.");
        }
        JSONObject response;
        try {
            response = client.terminalRequest("movement", new JSONObject()
                .put("requestId", pendingValue.getString("requestId"))
                .put("quoteId", pendingValue.getString("quoteId")));
        } catch (ReaderClient.ServerReply rejected) {
            // Only rejections marked notSaved clear the record; other failures keep it for retry.
            if (!rejected.notSaved) throw rejected;
            clearPending(pendingValue, null);
            quote = null;
            JSONObject summary = pendingValue.optJSONObject("summary");
            boolean staleInvoice = "QUOTE_EXPIRED".equals(rejected.reason)
                    || "QUOTE_CHANGED".equals(rejected.reason);
            if (summary == null || !"externalInvoice".equals(summary.optString("mode"))
                    || !isInvoiceDraft() || !staleInvoice) {
                throw new IOException("Kayıt yapılmadı. " + rejected.getMessage());
            }
            if (photoInvoiceDraft()) {
                photoInvoiceIssue = "Aktarım yapılmadı. Güncel bilgileri kontrol edip tekrar onaylayın.";
                return ready(photoInvoiceIssue);
            }
            quote = invoicePreview(new JSONObject(form.toString()));
            return ready("Fatura kaydedilmedi. Önizleme yenilendi. Bilgileri kontrol edip yeniden onaylayın.");
        }
        // The reply must be ok and echo the requestId.
        if (!response.optBoolean("ok") || !pendingValue.getString("requestId").equals(response.optString("requestId"))) {
            throw new IOException("Kayıt sonucu doğrulanamadı. Aynı işlemin sonucunu yeniden kontrol edin.");
        }
        if (response.optBoolean("externalInvoiceSaved") && response.optJSONObject("summary") != null) {
            response.optJSONObject("summary").remove("sourceText");
        }
        boolean invoiceSaved = response.optBoolean("externalInvoiceSaved");
        boolean jobSaved = response.optBoolean("documentOrderCreated")
                || response.optBoolean("orderSubmitted");
        boolean documentSaved = invoiceSaved || jobSaved;
        if (documentSaved) {
            JSONObject previousForm = new JSONObject(form.toString());
            form = new JSONObject().put("resetToken", previousForm.optString("resetToken")).put("mode", "");
            try {
                clearPending(pendingValue, response);
            } catch (Exception error) {
                form = previousForm;
                throw error;
            }
            if (bootstrap != null && response.has("lastOrder")) {
                bootstrap.put("lastOrder", response.optJSONObject("lastOrder"));
            }
            quote = null;
            selected = null;
            results = new JSONArray();
            nextVehicleScan = false;
            liveRevision = -1;
            persist();
            if (invoiceSaved) {
                if (!mayOpenInvoice()) {
                    return ready("Fatura Hizmet / İşçilik listesine kaydedildi.");
                }
                invoiceRecordId = response.getString("recordId");
                invoiceDevice = client.prefs.getString("deviceId", "");
                savedInvoice = null;
                try {
                    fetchSavedInvoice(invoiceRecordId);
                } catch (Exception ignored) {
                    return ready("Fatura kaydedildi. Kayıt ayrıntısını yeniden açabilirsiniz.");
                }
                return ready("Fatura Hizmet / İşçilik kaydından okundu.");
            }
            return ready((response.optBoolean("documentOrderCreated")
                    ? (response.optBoolean("documentOrderOpen")
                    ? response.getJSONObject("summary").optInt("orderCount", 1)
                        + " iş emri Canlı iş emri bölümüne kaydedildi. Araca malzeme çıkışından seçip devam edebilir, tamamlayınca onaya gönderebilirsiniz."
                    : "İş emri yönetici onayına gönderildi.")
                    : "Merkez onayı bekleniyor. Sıradaki işleme devam edebilirsiniz.")
                    + (response.has("warning") ? "\n" + response.getString("warning") : ""));
        }
        if (response.optBoolean("orderLineUpdated")) {
            if (response.optJSONObject("reviewOrder") != null) {
                historyOrder = response.optJSONObject("reviewOrder");
                historyOrderOwner = historyBinding();
            }
            JSONObject previousForm = new JSONObject(form.toString());
            boolean workTerminal = "vehicle".equals(mode()) || "employee".equals(mode());
            if (!workTerminal) {
                form.put("mode", "orderReview");
            }
            form.put("reviewIssueId", "").put("reviewQty", "").put("reviewReason", "");
            if (workTerminal) {
                updateVehicleJob(response);
                updateEmployeeJob(response);
            }
            try {
                clearPending(pendingValue, response);
            } catch (Exception error) {
                form = previousForm;
                throw error;
            }
            if (bootstrap != null && response.has("lastOrder")) {
                bootstrap.put("lastOrder", response.optJSONObject("lastOrder"));
            }
            quote = null;
            if (!workTerminal) {
                selected = null;
                results = new JSONArray();
            }
            nextVehicleScan = false;
            liveRevision = -1;
            persist();
            return ready((response.getJSONObject("summary").optDouble("qty") == 0.0
                    ? "Malzeme kaldırıldı; miktarı çıktığı depoya geri eklendi." : "Düzeltme kaydedildi; stok güncellendi.")
                    + (response.has("warning") ? "\n" + response.getString("warning") : ""));
        }
        boolean employeeFinished = response.optBoolean("employeeOrderSubmitted")
                || response.optBoolean("employeeOrderClosed")
                || response.optBoolean("employeeOrderCancelled");
        if (employeeFinished) return finishEmployeeClose(pendingValue, response);
        JSONObject previous = new JSONObject(form.toString());
        updateVehicleJob(response);
        if (response.has("employeeOrderId")) {
            form.put("employeeOrderId", response.getString("employeeOrderId"));
            updateEmployeeJob(response);
        }
        JSONObject nextTemplate = pendingValue.optJSONObject("nextSizeTemplate");
        form.put("lastSizeTemplate", nextTemplate != null && "in".equals(
                response.getJSONObject("summary").optString("mode")) ? nextTemplate : "");
        BarcodeCardInput.clear(form);
        form.put("scanId", "").put("qty", "").put("query", "").put("note", "").put("vehicleSource", "").put("newProduct", "")
            .put("candidateBarcode", "").put("stockInTire", "").put("clothingPresetLocation", "").put("stockInPriceProduct", "")
            .put("stockInUnitPrice", "").put("updateCardPrice", "").put("stockInVatMode", "")
            .put("stockInVatRate", "").put("stockInVatRateChoice", "").put("newVatMode", "")
            .put("newVatRate", "").put("newVatRateChoice", "");
        if (response.has("employeeOrderId")) form.put("garmentType", "").put("garmentSize", "");
        try {
            clearPending(pendingValue, response);
        } catch (Exception error) {
            form = previous;
            throw error;
        }
        JSONObject savedSummary = response.getJSONObject("summary");
        quote = null;
        selected = null;
        results = new JSONArray();
        form.put("scanId", "").put("qty", "").put("query", "").put("note", "").put("newProduct", "")
            .put("candidateBarcode", "");
        persist();
        // Stock-out mode returns home after each saved movement.
        if ("out".equals(mode())) { put("mode", ""); persist(); }
        if (response.optBoolean("barcodeUpdated")) {
            put("assignedBarcode", "");
            return ready((savedSummary.optBoolean("priceUpdated")
                    ? "Barkod ve kart fiyatı kaydedildi: " : "Barkod kaydedildi: ")
                    + savedSummary.getString("productName") + " · " + savedSummary.getString("barcode")
                    + ". Stok ve geçmiş işlemler değişmedi. Sıradaki malzemeyi seçebilirsiniz."
                    + (response.has("warning") ? "\n" + response.getString("warning") : ""));
        }
        if (response.optBoolean("deleted")) {
            return ready(savedSummary.getString("productName")
                    + (response.optBoolean("archived")
                    ? " aktif listeden kaldırıldı; işlem geçmişi arşivde korundu." : " silindi."));
        }
        if ("employee".equals(savedSummary.optString("mode"))) {
            employeeMaterialRevision++;
            return ready(savedSummary.getString("productName") + " iş emrine eklendi · "
                    + savedSummary.optString("employeeOrderNumber") + ". Sıradaki malzemeyi ekleyebilirsiniz."
                    + (response.has("warning") ? "\n" + response.getString("warning") : ""));
        }
        // The camera is armed again only for the same vehicle, order and depot, with no warning.
        JSONObject quickRequest = pendingValue.optJSONObject("quickVehicle");
        boolean sameQuickJob = quickRequest != null && vehicleQuick();
        if (quickRequest != null) {
            for (String key : new String[]{"vehicleId", "workOrderId", "locationId"}) {
                sameQuickJob = sameQuickJob && quickRequest.optString(key).equals(previous.optString(key));
            }
        }
        nextVehicleScan = sameQuickJob && !vehicleManual() && !response.has("warning");
        return ready((response.optBoolean("createdProduct")
                ? "Yeni malzeme kartı ve stok girişi kaydedildi: " : "Kaydedildi: ")
                + savedSummary.getString("productName")
                + " · " + savedSummary.get("qty") + " " + savedSummary.getString("unit")
                + ("vehicle".equals(savedSummary.optString("mode")) ? " · "
                + savedSummary.optString("jobNumber") : "")
                + (vehicleManual() ? ". Sıradaki malzemeyi elle arayıp ekleyebilirsiniz."
                : ". Sonraki malzemeyi okutabilirsiniz.")
                + (response.has("warning") ? "\n" + response.getString("warning") : ""));
    }

    void retryLegacy() { session.start("Eski barkod gönderimi kontrol ediliyor…", () -> { client.retryPending(); return ready(client.resultMessage); }); }
    JSONObject pendingSummary() {
        try { return new JSONObject(client.prefs.getString("terminalPending", "{}")).optJSONObject("summary"); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Removes the pending record and writes the receipt, device, scope, form and previous order in
     * one commit; on failure the record is written back.
     */
    private void clearPending(JSONObject pendingValue, JSONObject receipt) throws IOException {
        SharedPreferences.Editor editor = client.prefs.edit().remove("terminalPending");
        if (receipt != null) {
            editor.putString("terminalLastReceipt", receipt.toString())
                    .putString("terminalReceiptDevice", client.prefs.getString("deviceId", ""))
                    .putString("terminalReceiptScope", previousOrderScope())
                    .putString("terminalForm", form.toString());
        }
        try {
            JSONObject previous = PreviousOrderSummary.capture(
                    receipt, pendingValue, bootstrap);
            String scope = previousOrderScope();
            if (previous != null && !scope.isEmpty()) {
                editor.putString("terminalPreviousOrder", previous.put("scope", scope).toString());
            }
        } catch (JSONException saveFailed) {
            throw new IOException("İş emri özeti telefona kaydedilemedi. Sonucu kontrol edin.",
                    saveFailed);
        }
        if (!editor.commit()) {
            client.prefs.edit().putString("terminalPending", pendingValue.toString()).commit();
            throw new IOException("Telefonda kayıt sonucu saklanamadı."
                    + " Sonucu kontrol et düğmesiyle aynı işlemi doğrulayın.");
        }
    }

    private String previousOrderScope() {
        return PreviousOrderSummary.scope(client.prefs.getString("deviceId", ""),
                client.prefs.getString("identity", ""), bootstrap);
    }

    JSONObject previousOrderSummary() {
        if (bootstrap == null || !paired() || hasPending()) return null;
        try {
            JSONObject saved = new JSONObject(
                    client.prefs.getString("terminalPreviousOrder", "{}"));
            String scope = previousOrderScope();
            if (scope.isEmpty() || !scope.equals(saved.optString("scope"))
                    || saved.optString("number").isEmpty()) {
                return null;
            }
            return saved;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Shown only for the same device and scope; depot terminals also need the mode allowed, the
     * vehicle listed and the location known.
     */
    JSONObject lastVisibleReceipt() {
        String deviceId = client.prefs.getString("deviceId", "");
        if (bootstrap == null || !paired() || deviceId.isEmpty()
                || !deviceId.equals(client.prefs.getString("terminalReceiptDevice", ""))) {
            return null;
        }
        try {
            JSONObject value = new JSONObject(
                    client.prefs.getString("terminalLastReceipt", "{}"));
            JSONObject summary = value.optJSONObject("summary");
            if (!RecentOperation.visible(previousOrderScope(),
                    client.prefs.getString("terminalReceiptScope", ""), value) || summary == null) {
                return null;
            }
            if (value.optBoolean("externalInvoiceSaved") && !mayOpenInvoice()) {
                return null;
            }
            if (!depotTerminal()) return value;
            if (!allowedMode(summary.optString("mode"))) return null;
            if ("vehicle".equals(summary.optString("mode"))) {
                JSONObject workOrder = value.optJSONObject("workOrder");
                if (workOrder == null || find(bootstrap.optJSONArray("vehicles"),
                        workOrder.optString("vehicleId")) == null) {
                    return null;
                }
            }
            if (find(bootstrap.optJSONArray("locations"),
                    summary.optString("locationId")) == null) {
                return null;
            }
            return value;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String enc(String value) throws UnsupportedEncodingException { return URLEncoder.encode(value, "UTF-8"); }
    private ReaderSession.State ready(String message) { return new ReaderSession.State(false, message, null); }

    /**
     * Stops live ticks, interrupts the stock worker and lets the other workers finish their queued
     * jobs.
     */
    @Override protected void onCleared() {
        stopLive();
        stockWorker.shutdownNow();
        worker.shutdown();
        heartbeatWorker.shutdown();
        updateWorker.shutdown();
        guardWorker.shutdown();
    }

}
