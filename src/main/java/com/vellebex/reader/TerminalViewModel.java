package com.vellebex.reader;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TerminalViewModel extends AndroidViewModel {
    private static final String RESET_MESSAGE =
            "Bekleyen barkodlar iki ekrandan temizlendi. Depo, personel ve iş emri seçiminiz korundu.";

    /** Pairs each invoice document field with its label key. */
    static final String[][] INVOICE_DOCUMENT_FIELDS = {{"voucherDate", "docInvoiceVoucherDate"},
            {"documentDate", "docInvoiceDocumentDate"}, {"documentSeries", "docInvoiceDocumentSeries"},
            {"documentSerialNo", "docInvoiceDocumentSerialNo"}, {"companyCode", "docInvoiceCompanyCode"},
            {"subtotal", "docInvoiceSubtotal"}, {"documentDiscount", "docInvoiceDocumentDiscount"},
            {"discountedSubtotal", "docInvoiceDiscountedSubtotal"}, {"vatTotal", "docInvoiceVatTotal"},
            {"payable", "docInvoicePayable"}};

    interface QueueTask {
        void run() throws Exception;
    }
    private volatile boolean historyNavigation;
    volatile JSONObject historyOrder;
    volatile boolean invoiceCameraLanding;
    private volatile boolean launchInvoiceCamera;
    volatile JSONObject orderHistoryData;
    JSONObject quote;
    volatile JSONObject savedInvoice;
    volatile JSONObject sectionData;
    JSONObject selected;
    volatile boolean queueScreen = false;
    private boolean automaticQueueBusy = false;
    private volatile long nextAutomaticQueue = 0L;
    /**
     * A single Runnable instance per tick lets removeCallbacks find a post made earlier.
     */
    private final Runnable automaticQueueTick = () -> maintainAutomaticQueue();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    final MutableLiveData<String> guardAnswer = new MutableLiveData<>("");
    final MutableLiveData<String> guardStatus = new MutableLiveData<>("GUARD yardım notları telefonda hazır.");
    final MutableLiveData<String> guardNotice = new MutableLiveData<>("");
    String guardQuestion = "";
    boolean guardBusy = false;
    private boolean guardPolling = false;
    final GuardInbox guardInbox = new GuardInbox();
    final MutableLiveData<Long> guardInboxChanged = new MutableLiveData<>(0L);
    boolean guardReadBusy = false;
    String guardReadMessage = "";
    private final ExecutorService guardWorker = Executors.newSingleThreadExecutor();
    private long nextGuardKnowledge = 0L;
    private final Runnable guardTick = () -> pollGuard();
    final MutableLiveData<Boolean> pinResetRequired = new MutableLiveData<>(false);
    String sectionQuery = "";
    String sectionVehicle = "";
    String sectionQr = "";
    String sectionLocation = "";
    int sectionOffset = 0;
    private volatile long sectionGeneration = 0L;
    private volatile long observedQrRevision = -1L;
    private final Object sectionLock = new Object();
    JSONArray results = new JSONArray();
    boolean connectionScreen = false;
    boolean moreResults = false;
    boolean pendingScreen = false;
    boolean plateSearchRequested = false;
    JSONArray pendingScans = new JSONArray();
    boolean activityScreen = false;
    private final ScanFence scanFence = new ScanFence();
    final MutableLiveData<Long> stockRowsChanged = new MutableLiveData<>();
    final MutableLiveData<String> stockFreshness = new MutableLiveData<>("Stok güncelliği kontrol ediliyor…");
    private boolean stockScreenVisible = false;
    private boolean stockRefreshBusy = false;
    private int stockFailures = 0;
    private final ExecutorService stockWorker = Executors.newSingleThreadExecutor();
    private long stockLastSuccess = 0L;
    private String stockLastSuccessText = "";
    private final Runnable stockTick = () -> pollStock();
    final MutableLiveData<String> liveInfo = new MutableLiveData<>("Bağlantı kontrol ediliyor…");
    final MutableLiveData<Long> liveRefresh = new MutableLiveData<>();
    private final Handler liveHandler = new Handler(Looper.getMainLooper());
    private volatile boolean liveActive = false;
    private boolean pollBusy = false;
    private long liveGeneration = 0L;
    private long liveRevision = -1L;
    private final Runnable liveTick = () -> pollLive();
    final MutableLiveData<String> connectionState = new MutableLiveData<>("checking");
    private final ConnectionTracker connectionTracker = new ConnectionTracker();
    private final ExecutorService heartbeatWorker = Executors.newSingleThreadExecutor();
    private boolean heartbeatBusy = false;
    private String lastHeartbeatSuccess = "";
    private String lastHeartbeatIssue = "";
    private long lastHeartbeatDuration = -1L;
    private long nextHeartbeat = 0L;
    private final Runnable heartbeatTick = () -> heartbeat();
    final MutableLiveData<String> availableUpdate = new MutableLiveData<>("");
    String dismissedUpdateVersion = "";
    private final ExecutorService updateWorker = Executors.newSingleThreadExecutor();
    private boolean updateCheckBusy = false;
    private long nextUpdateCheck = 0L;
    private final Runnable updateTick = () -> checkAvailableUpdate();
    volatile boolean updateDownloaded = false;
    volatile boolean installRequested = false;
    final MutableLiveData<String> updateInfo =
            new MutableLiveData<>("Henüz kontrol edilmedi. Güncelleme düğmesine basın.");
    volatile String connectionAttempt = "";
    volatile String lastUpdateAttempt = "";
    private volatile boolean nextVehicleScan = false;
    private String historyOwner = "";
    private String historyOrderOwner = "";
    String historyQuery = "";
    String historyStatus = "all";
    String historyFrom = "";
    String historyTo = "";
    int historyOffset = 0;
    long employeeMaterialRevision = 0L;
    private volatile boolean documentPaperRequested = false;
    volatile String invoiceRecordId = "";
    volatile String invoiceDevice = "";
    volatile String photoInvoiceIssue = "";
    final TerminalQueueModel offline;
    JSONObject form;
    private RefreshFence refreshFence;
    final ReaderClient client;
    private final Map<String, TerminalPumpModel> pumpModels = new ConcurrentHashMap<>();
    volatile String pumpWorkspace = "adblue";

    public TerminalViewModel(Application application) {
        super(application);
        client = new ReaderClient(application);
        offline = new TerminalQueueModel(application, client);
        try {
            form = new JSONObject(client.prefs.getString("terminalForm", "{}"));
        } catch (Exception e) {
            form = new JSONObject();
        }
        // A create-mode form with a clothing preset location switches to manual barcode entry
        // once, clearing both barcodes. This happens only when nothing is pending, so a scan
        // awaiting its result is never wiped.
        if (creating() && !form.optString("clothingPresetLocation").isEmpty()
                && !"yes".equals(form.optString("manualBarcodeEntry")) && !hasPending() && !legacyPending()) {
            put("newBarcode", "");
            put("candidateBarcode", "");
            put("manualBarcodeEntry", "yes");
        }
        // A leftover "out" form is discarded and written back empty at startup, unless a pending
        // record still depends on it.
        if ("out".equals(form.optString("mode")) && !hasPending()) {
            form = new JSONObject();
            persist();
        }
        String status = hasPending()
                ? "Son kayıt henüz doğrulanmadı. Sonucu kontrol edin; yeni işlem açmayın."
                : client.prefs.getString("terminalLastStatus",
                paired()
                ? "İşlem seçin. Bilgisayar açık olmalı; aynı Wi-Fi veya Tailscale ile bağlanın."
                : "Başlamak için Bağlantı bölümünden bilgisayarla eşleştirin.");
        // The observer below stores state.busy as terminalInFlight. A true flag at startup with
        // nothing pending means the last run stopped during a task.
        String initialStatus = !hasPending() && client.prefs.getBoolean("terminalInFlight", false)
                ? "Önceki işlem yarıda kaldı. Bilgileri yenileyip tekrar deneyin." : status;
        refreshFence = new RefreshFence(form.optString("resetToken"));
        Handler handler = new Handler(Looper.getMainLooper());
        session = new ReaderSession(worker, runnable -> handler.post(runnable), error -> {
            client.recordLocalFailure(error);
            return ReaderClient.explain(error);
        }, initialStatus);
        session.observe(state -> {
            // A removed scan or a remote reset takes priority. That state is neither saved nor
            // published here; only the replacement message is passed to session.message.
            if (!state.busy && applyRemovedScan()) {
                session.message("Bu bekleyen okutma kaldırıldı. Depo, plaka ve iş emri seçiminiz korundu.");
                return;
            }
            if (!state.busy && applyRemoteReset()) {
                session.message(state.message + "\n" + RESET_MESSAGE);
                return;
            }
            // commit() writes synchronously, so the saved status and in-flight flag are on disk
            // before observers see the state.
            client.prefs.edit().putString("terminalLastStatus", state.message)
                    .putBoolean("terminalInFlight", state.busy).commit();
            this.state.setValue(state);
        });
    }

    TerminalPumpModel pump() {
        // Builds one model per workspace kind on first use and reuses it after that, so each
        // workspace keeps its own pass.
        return pumpModels.computeIfAbsent(pumpWorkspace, kind ->
                new TerminalPumpModel(client, kind));
    }

    void selectPump(String workspace) {
        // Only "fuel" and "adblue" are accepted. Any other value throws before any pump state
        // changes.
        if (!"fuel".equals(workspace) && !"adblue".equals(workspace)) {
            throw new IllegalArgumentException();
        }
        // A driver terminal discards every pass and the driver login when switching. Other
        // terminals only suspend them.
        if (driverTerminal()) {
            clearPumps();
        } else {
            suspendPump();
        }
        pumpWorkspace = workspace;
    }

    void suspendPump() {
        for (TerminalPumpModel pumpModel : pumpModels.values())
            pumpModel.suspend();
    }

    /** Discards every pump approval pass. */
    void clearPumps() {
        client.driverLogin.clear();
        for (TerminalPumpModel pumpModel : pumpModels.values())
            pumpModel.clear();
    }

    /**
     * Any pump asking to return to products clears every pump, not only the one that asked.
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

    boolean pumpAdmin() {
        JSONObject access = bootstrap == null ? null : bootstrap.optJSONObject("pumpAccess");
        return access != null && access.optBoolean("admin");
    }

    boolean pumpAllowed() {
        return pumpAllowed(pumpWorkspace);
    }

    boolean pumpAllowed(String kind) {
        // Admin access skips the per-kind list. Without bootstrap, or with access disabled or no
        // kinds array, every kind is refused.
        if (pumpAdmin()) return true;
        JSONObject access = bootstrap == null ? null : bootstrap.optJSONObject("pumpAccess");
        JSONArray kindsJson = access == null ? null : access.optJSONArray("kinds");
        if (access == null || !access.optBoolean("enabled") || kindsJson == null) return false;
        for (int i = 0; i < kindsJson.length(); i++) {
            if (kind.equals(kindsJson.optString(i))) return true;
        }
        return false;
    }

    void pumpTask(String type, JSONObject body) {
        // A call made while busy is dropped without a message. The model is captured here, so a
        // later workspace switch cannot redirect this task.
        if (session.state().busy) return;
        TerminalPumpModel pumpModel = pump();
        session.start("Dolum yetkisi kontrol ediliyor…", () -> {
            requireReady();
            // Access is checked again inside the task because bootstrap may have changed since the
            // button was shown.
            if (!pumpAllowed(pumpModel.kind))
                throw new IOException("Bu çalışma alanına dolum yetkiniz yok.");
            pumpModel.execute(type, body);
            return ready(pumpModel.message);
        });
    }

    final ReaderSession session;

    final MutableLiveData<ReaderSession.State> state = new MutableLiveData<>();
    JSONObject bootstrap;

    void queueTask(QueueTask task) {
        session.start("Kuyruk işlemi kontrol ediliyor…", () -> {
            try {
                task.run();
                return ready(offline.message);
            } catch (Exception e) {
                // The queue model records the failure, and rethrowing lets the session report it
                // too.
                offline.failure(e);
                throw e;
            }
        });
    }

    void queueOpen() {
        queueTask(() -> {
            offline.open();
            if (offline.observe(bootstrap)) {
                offline.persistInvalidation();
            }
        });
    }

    void beginOffline(String mode) {
        if (session.state().busy || hasPending() || legacyPending()) return;
        queueScreen = true;
        pauseAutoScan();
        session.start("Bağlantısız işlem açılıyor…", () -> {
            offline.open();
            // If this capture id is already queued, only the editable draft is cleared. This stops
            // a second queue record for the same capture.
            if (offline.capturedSource(form.optString("offlineCaptureId"))) {
                clearOfflineSource();
                offline.resetDraft();
                return ready("Bu işlem zaten kuyrukta korunuyor. Yeniden oluşturulmadı.");
            }
            // The snapshot is a copy made through toString. It exists only when the requested mode
            // matches the form's mode; otherwise the queue starts without the form or selection.
            JSONObject snapshot = mode.equals(mode()) ? new JSONObject(form.toString()) : null;
            if (snapshot != null) {
                if (snapshot.optString("offlineCaptureId").isEmpty()) {
                    snapshot.put("offlineCaptureId", UUID.randomUUID().toString());
                }
                // The capture id must be on disk before the form is replaced. A restart then keeps
                // the same id, and the duplicate check above still works.
                if (!client.prefs.edit().putString("terminalForm", snapshot.toString()).commit()) {
                    throw new IOException("Taslak telefona yazılamadı. Tekrar deneyin.");
                }
                form = snapshot;
            }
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
        // A form without a capture id was never queued, so nothing is removed.
        if (form.optString("offlineCaptureId").isEmpty()) return;
        // resetToken is carried over so the refresh fence still matches after the form is emptied.
        JSONObject emptyForm = new JSONObject().put("resetToken", form.optString("resetToken")).put("mode", "");
        // Prefs are written before memory is cleared. If commit fails, the in-memory form stays
        // and can be retried.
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
        // Once live stops, the task is not posted again and the 2 s chain ends.
        if (!liveActive) return;
        if (paired() && !automaticQueueBusy && !session.state().busy && !hasPending() && !legacyPending()
                && SystemClock.elapsedRealtime() >= nextAutomaticQueue) {
            automaticQueueBusy = true;
            // The next cycle is due 15 s after this one starts. A failure moves it to 30 s after
            // the failure.
            nextAutomaticQueue = SystemClock.elapsedRealtime() + 15000L;
            // The task runs and refreshes only if live was not restarted meanwhile.
            long generation = liveGeneration;
            worker.execute(() -> {
                boolean captured = false;
                try {
                    if (liveActive && generation == liveGeneration && !session.state().busy) {
                        captured = offline.automaticCycle("connected".equals(connectionState.getValue()),
                                bootstrap, () -> liveActive && generation == liveGeneration);
                    }
                } catch (Exception e) {
                    offline.failure(e);
                    nextAutomaticQueue = SystemClock.elapsedRealtime() + 30000L;
                }
                boolean finalCaptured = captured;
                liveHandler.post(() -> {
                    // The busy flag is only changed on the main looper, so each check and set
                    // stays on one thread.
                    automaticQueueBusy = false;
                    if (liveActive && generation == liveGeneration && finalCaptured
                            && !session.state().busy) {
                        // Screens refresh only when the cycle actually captured something.
                        liveRefresh.setValue(System.currentTimeMillis());
                    }
                });
            });
        }
        liveHandler.postDelayed(automaticQueueTick, 2000);
    }

    private void invalidateQueue() {
        // Invalidation is applied in memory once. Persisting runs on the single session worker, so
        // it is ordered with session tasks.
        if (offline.invalidated()) return;
        offline.invalidate();
        worker.execute(() -> {
            try { offline.persistInvalidation(); } catch (Exception e) { offline.failure(e); }
        });
    }

    private void observeQueue(JSONObject snapshot) {
        if (offline.observe(snapshot)) {
            worker.execute(() -> {
                try { offline.persistInvalidation(); } catch (Exception e) { offline.failure(e); }
            });
        }
    }

    /**
     * The scope is the SHA-256 of deviceId, a newline and identity, as 64 lowercase hex
     * characters. Each of the 32 digest bytes gives two. An unpaired device or a digest error
     * gives "".
     */
    private String guardPairingScope() {
        if (!paired()) return "";
        try {
            String value = client.prefs.getString("deviceId", "") + '\n' + client.prefs.getString("identity", "");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : digest) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return builder.toString();
        } catch (Exception e) { return ""; }
    }

    private GuardQuestionQueue guardQuestionQueue(String scope) throws IOException {
        // Rejects the empty scope, so questions cannot be stored without a pairing.
        if (!scope.matches("[a-f0-9]{64}")) throw new IOException("Soruyu saklamak için terminal eşleşmesi gerekli.");
        // Each pairing has its own file, so questions are never sent under another pairing.
        return new GuardQuestionQueue(new File(getApplication().getFilesDir(), "guard-questions-" + scope + ".bin"));
    }

    private void addGuardNotes(List<GuardKnowledge.Note> notes, JSONArray source) throws Exception {
        for (int i = 0; i < source.length(); i++) {
            // A malformed item throws and aborts the whole call. Unreviewed or oversized notes are
            // skipped.
            JSONObject item = source.getJSONObject(i);
            if (!"reviewed".equals(item.optString("status"))) continue;
            JSONArray terms = item.getJSONArray("terms");
            if (terms.length() > 30 || item.getString("answer").length() > 6000) continue;
            ArrayList<String> list = new ArrayList<>();
            for (int j = 0; j < terms.length(); j++) list.add(terms.getString(j));
            notes.add(new GuardKnowledge.Note("reviewed", list, item.getString("answer")));
        }
    }

    void reportGuardQuestion() {
        String text = guardQuestion.trim();
        // Empty text and text over 1600 characters get the same prompt.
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

    private void syncGuardLearning(String scope) {
        if (scope.isEmpty() || !scope.equals(guardPairingScope())) return;
        try {
            GuardQuestionQueue queue = guardQuestionQueue(scope);
            List<GuardQuestionQueue.Entry> entries = queue.read();
            if (!entries.isEmpty()) {
                // Only the oldest question is sent per call.
                GuardQuestionQueue.Entry entry = entries.get(0);
                JSONObject result = client.terminalRequest("guard/help", new JSONObject()
                        .put("question", entry.question).put("incidentId", entry.id)
                        .put("unresolved", entry.unresolved));
                String mode = result.optString("mode");
                // Pairing is checked again after the request. The question is acknowledged only
                // when the reply confirms it was recorded or answered; otherwise it stays queued.
                if (scope.equals(guardPairingScope()) && (result.optBoolean("learningRecorded") ||
                        "reviewed-knowledge".equals(mode) || "conversation".equals(mode)))
                    queue.acknowledge(entry.id);
            }
        } catch (Exception ignored) {}
        if (!scope.equals(guardPairingScope()) || SystemClock.elapsedRealtime() < nextGuardKnowledge) return;
        // The deadline is set before the request, so a failed fetch also waits 60 s.
        nextGuardKnowledge = SystemClock.elapsedRealtime() + 60000L;
        try {
            JSONObject result = client.terminalRequest("guard/knowledge", null);
            JSONArray source = result.getJSONArray("notes");
            // Replies with over 80 notes or over 120000 characters are ignored.
            if (source.length() > 80 || result.toString().length() > 120000 || !scope.equals(guardPairingScope()))
                return;
            // The list is thrown away; the call only checks the notes. The unfiltered array is
            // what gets stored.
            addGuardNotes(new ArrayList<>(), source);
            client.prefs.edit().putString("guardLearnedNotes", new JSONObject()
                    .put("scope", scope).put("notes", source).toString()).commit();
        } catch (Exception ignored) {}
    }

}
