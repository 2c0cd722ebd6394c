package com.vellebex.reader;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns server state, drafts, scan polling and terminal actions across Activity recreation.
 */
public final class TerminalViewModel extends AndroidViewModel {
    final ReaderClient client;
    final ReaderSession session;

    String sectionQuery = "";
    String sectionVehicle = "";
    String sectionLocation = "";
    int sectionOffset = 0;

    JSONObject bootstrap;
    volatile JSONObject sectionData;
    // Captured by section loads and stock polls; a changed value means their reply is stale.
    private volatile long sectionGeneration = 0;
    private final Object sectionLock = new Object();
    JSONObject form;
    JSONObject quote;
    JSONObject selected;
    JSONArray results = new JSONArray();
    boolean moreResults = false;
    boolean pendingScreen = false;
    JSONArray pendingScans = new JSONArray();
    boolean activityScreen = false;
    private final ScanFence scanFence = new ScanFence();

    final MutableLiveData<Long> stockRowsChanged = new MutableLiveData<>();

    final MutableLiveData<String> stockFreshness = new MutableLiveData<>(
            "Stok güncelliği kontrol ediliyor…");
    private boolean stockScreenVisible = false;
    private boolean stockRefreshBusy = false;
    private int stockFailures = 0;
    private final ExecutorService stockWorker = Executors.newSingleThreadExecutor();
    private long stockLastSuccess = 0L;
    private String stockLastSuccessText = "";
    private final Runnable stockTick = this::pollStock;

    /** Advances only when a terminal screen may render fresh server data. */
    final MutableLiveData<Long> liveRefresh = new MutableLiveData<>();
    private final Handler liveHandler =
            new Handler(Looper.getMainLooper());
    private volatile boolean liveActive = false;
    private boolean pollBusy = false;
    private long liveGeneration = 0;
    private long liveRevision = -1;

    /** Returns from the stock view to the personnel lane that was open before it. */
    void restorePersonnelLaneAfterStock() {
        // Runs only while the stock view is the open lane. An unknown saved return lane falls back
        // to menu.
        if (session.state().busy || !"stockView".equals(client.prefs.getString("personnelLane",
                "menu"))) return;
        String back = client.prefs.getString("personnelStockReturnLane", "menu");
        String lane = Arrays.asList("menu", "material", "tyre", "materialOil", "oil", "periodic",
                "clothing", "maintenance").contains(back) ? back : "menu";
        // commit is synchronous. If writing the lane fails, nothing is reloaded and the user is
        // asked to refresh.
        if (!client.prefs.edit().putString("personnelLane", lane)
                .remove("personnelStockReturnLane").commit()) {
            session.message("Önceki işlem bölümü geri yüklenemedi; bağlantıyı yenileyin.");
            return;
        }
        // Live polling is restarted so it uses the restored lane.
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
            // The generation, policy version and reply are checked under the lock before
            // sectionData is assigned. A load that started before a section change or policy
            // update therefore never overwrites newer state.
            synchronized (sectionLock) {
                // This personnel view requires a read-only stock reply for exactly the requested
                // location, at the policy version captured when the load started.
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

    boolean canReviewLastOrder() {
        JSONObject order = bootstrap == null ? null
                : bootstrap.optJSONObject("lastOrder");
        // The last order can be reviewed only if its vehicle is still among the bootstrap
        // vehicles.
        boolean order_vehicle = order != null && bootstrap != null
                && find(bootstrap.optJSONArray("vehicles"),
                order.optString("vehicleId")) != null;
        return TerminalReviewAccess.canReview(depotTerminal(),
                bootstrap != null && bootstrap.optBoolean("canReviewLastOrder"),
                sectionAllowed("writeVehicle"),
                sectionAllowed("writeEmployee"),
                order != null,
                order == null ? "" : order.optString("mode"), order_vehicle);
    }

    /** A personnel profile without a chosen mode is never section-only. */
    boolean sectionOnly() {
        boolean personnel_setup = personnelProfile() && mode().isEmpty();
        return !personnel_setup && TerminalReviewAccess.sectionsOnly(depotTerminal(),
                sectionAllowed("writeVehicle"),
                sectionAllowed("writeEmployee"), mode(), allowedMode(mode()),
                canReviewLastOrder());
    }

    /** Values need the value grant and access to the stock or employee section. */
    boolean canViewValues() {
        return bootstrap != null && bootstrap.optBoolean("canViewValues")
                && (sectionAllowed("stock") || sectionAllowed("employee"));
    }

    void loadSection(String section, String query, int offset, String vehicles) {
        loadSection(section, query, offset, vehicles, null);
    }

    void loadPlateCompanies(String companies, String query, int offset) {
        loadSection("vehicle", query, offset, "", companies);
    }

    private void loadSection(String section, String query, int offset, String vehicles,
                             String companies) {
        if (session.state().busy || !sectionAllowed(section)) return;
        clearSection();
        sectionQuery = query; sectionVehicle = vehicles; sectionOffset = offset;
        int version = bootstrap.optInt("policyVersion");
        long generation = sectionGeneration;
        session.start("Yetkili bölüm yükleniyor…", () -> {
            // A null companies value means a plain section load. Plate-company lists add
            // list=plates and the company filter.
            String extra = companies == null ? "" : "&list=plates&companyId=" + enc(companies);
            JSONObject data = client.terminalRequest("section?section=" + enc(section)
                    + "&q=" + enc(query) + "&offset=" + offset + "&vehicleId="
                    + enc(vehicles) + extra, null);
            if ("stock".equals(section) && !validStockRows(data, false)) {
                throw new IOException("Stok yanıtı doğrulanamadı.");
            }
            synchronized (sectionLock) {
                if (generation != sectionGeneration || bootstrap == null
                        || bootstrap.optInt("policyVersion") != version
                        || !sectionAllowed(section)) {
                    throw new IOException("Bölüm yetkileri değişti. Yeniden seçin.");
                }
                // Here a stock reply may omit readOnly, but an explicit false is rejected.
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

    private void observeScans(JSONObject reply) {
        if (reply == null) return;
        JSONArray before = pendingScans;
        JSONArray after = reply.optJSONArray("scans");
        // A reply without scans leaves pendingScans as it was. A change is detected by comparing
        // the serialized arrays.
        boolean changed = after != null && !after.toString().equals(before.toString());
        if (after != null) pendingScans = after;
        JSONObject states = reply.optJSONObject("scanStates");
        if (states != null) {
            for (Iterator<String> it = states.keys(); it.hasNext(); ) {
                String id = it.next();
                scanFence.observe(id, states.optString(id));
            }
        }
        // A removed scan clears the edited row and ends here without a live refresh, keeping the
        // depot, plate and work-order choices.
        if (applyRemovedScan()) {
            session.message("Bu bekleyen okutma kaldırıldı. Depo, plaka ve iş emri seçiminiz korundu.");
            return;
        }
        // Screens are refreshed only when the scan list changed, one of them is visible and no
        // action is running.
        if (changed && (pendingScreen || activityScreen) && !session.state().busy) {
            liveRefresh.setValue(System.currentTimeMillis());
        }
    }

    /** Clears the edited row once the scan fence reports its scan as removed. */
    private boolean applyRemovedScan() {
        ReaderSession running = session;
        // A removal is applied only when nothing is running or pending, so an in-flight save
        // cannot lose its row.
        if (running == null || running.state().busy || pollBusy
                || hasPending() || legacyPending()) return false;
        if (!scanFence.take(form.optString("scanId"), false)) return false;
        clearMaterial();
        return true;
    }

    /** Clear every product and quantity field that describes the visible row. */
    private void clearMaterial() {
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
        // Resetting liveRevision to -1 makes the next revision compare as new. The cleared draft
        // is persisted.
        moreResults = false; liveRevision = -1; persist();
    }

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

    void removeScan(String id) {
        if (session.state().busy || hasPending() || legacyPending() || id.isEmpty()) return;
        session.start("Seçili okutma kaldırılıyor…", () -> {
            requireReady();
            JSONObject reply = client.terminalRequest("remove-scan",
                    new JSONObject().put("id", id));
            // The reply arrives on the worker, so observation is posted to the main handler.
            liveHandler.post(() -> observeScans(reply));
            return ready(reply.optBoolean("removed")
                    ? "Yalnızca seçili okutma kaldırıldı. Kaydedilmiş stok hareketleri korundu."
                    : "Bu okutma zaten kaydedilmiş. Stok hareketi korundu.");
        });
    }

    void setStockScreenVisible(boolean visible) {
        if (stockScreenVisible == visible) return;
        stockScreenVisible = visible;
        // Any queued tick is dropped first, so at most one is pending. A visible screen polls at
        // once.
        liveHandler.removeCallbacks(stockTick);
        if (visible && liveActive) {
            stockFreshness.setValue("Stok güncelliği kontrol ediliyor…");
            liveHandler.post(stockTick);
        }
    }

    void stockConnectionChanged(String connection) {
        if (!stockScreenVisible) return;
        if (!"connected".equals(connection)) {
            stockFreshness.setValue("Stoklar güncellenemiyor"
                    + (stockLastSuccessText.isEmpty() ? "."
                    : " · Son başarılı kontrol: " + stockLastSuccessText));
        } else if (liveActive) {
            // On reconnect the poll runs immediately instead of waiting out the back-off.
            liveHandler.removeCallbacks(stockTick);
            liveHandler.post(stockTick);
        }
    }

    private void scheduleStock() {
        liveHandler.removeCallbacks(stockTick);
        if (stockScreenVisible && liveActive) {
            liveHandler.postDelayed(stockTick,
                    Math.min(60_000L, (stockFailures + 1L) * 15_000L));
        }
    }

    /** Query only stock data on a background executor; UI rows change only after full validation. */
    private void pollStock() {
        if (!stockScreenVisible || !liveActive) return;
        // Freshness is marked outdated once the last success is more than 45 s old, even while a
        // new poll is about to start.
        if (stockLastSuccess > 0L
                && SystemClock.elapsedRealtime() - stockLastSuccess > 45_000L) {
            stockFreshness.setValue("Stoklar güncellenemiyor · Son başarılı kontrol: "
                    + stockLastSuccessText);
        }
        JSONObject current = sectionData;
        // Polling is skipped while a non-stock section is shown, while another refresh or action
        // runs, or while scans are pending. The next tick is still scheduled.
        if ((current != null && !"stock".equals(current.optString("section")))
                || stockRefreshBusy || !paired() || session.state().busy
                || hasPending() || legacyPending() || !sectionAllowed("stock") || bootstrap == null) {
            scheduleStock();
            return;
        }
        String query = sectionQuery, location = sectionLocation;
        String returnLane = client.prefs.getString("personnelLane", "menu");
        String binding = client.stockBinding();
        boolean locationScoped = "stockView".equals(returnLane);
        int offset = sectionOffset, version = bootstrap.optInt("policyVersion");
        long generationAtStart = liveGeneration, sectionAtStart = sectionGeneration;
        // Without a stock binding no request is sent. Polling is only rescheduled.
        if (binding.isEmpty()) { scheduleStock(); return; }
        // Set on the main thread before the work is queued and cleared only in the posted result,
        // so at most one stock request is in flight.
        stockRefreshBusy = true;
        stockWorker.execute(() -> {
            JSONObject reply = null; boolean failed = false; int status = 0;
            try {
                String path = "section?section=stock&q=" + enc(query) + "&offset=" + offset
                        + (locationScoped ? "&location=" + enc(location) : "&vehicleId=");
                reply = client.stockRefreshRequest(path);
            } catch (Exception e) {
                failed = true;
                // Status stays 0 unless the exception is a ServerReply.
                if (e instanceof ReaderClient.ServerReply) status = ((ReaderClient.ServerReply) e).status;
            }
            JSONObject finalReply = reply; boolean finalFailed = failed; int finalStatus = status;
            // Results are applied on the main thread because LiveData.setValue must run there and
            // the stock fields are read there.
            liveHandler.post(() -> {
                stockRefreshBusy = false;
                // Every input captured before the request is compared with its current value. If
                // the screen, live session, generations, policy version, binding, query, location,
                // offset or lane changed, the reply is discarded unread and only the next poll is
                // scheduled.
                if (!StockRefreshGuard.current(stockScreenVisible, liveActive,
                        session.state().busy || hasPending() || legacyPending(),
                        sectionAllowed("stock") && bootstrap != null,
                        liveGeneration, generationAtStart,
                        sectionGeneration, sectionAtStart,
                        bootstrap == null ? -1 : bootstrap.optInt("policyVersion"), version,
                        client.stockBinding(), binding, sectionQuery, query,
                        sectionLocation, location, sectionOffset, offset,
                        client.prefs.getString("personnelLane", "menu"), returnLane)) {
                    scheduleStock();
                    return;
                }
                if (!finalFailed && finalReply != null) {
                    // A reply with readOnly true is always accepted. A reply without readOnly is
                    // accepted only outside the location-scoped stock view. An explicit readOnly
                    // false, a different policy version, offset or location is treated as a
                    // permission or depot change.
                    if ("stock".equals(finalReply.optString("section"))
                            && (!locationScoped && !finalReply.has("readOnly") || finalReply.optBoolean("readOnly"))
                            && finalReply.optInt("policyVersion", -1) == version
                            && finalReply.optInt("offset", -1) == offset
                            && (!locationScoped || location.equals(finalReply.optString("location")))) {
                        if (!validStockRows(finalReply, locationScoped)) {
                            stockFailures = Math.min(3, stockFailures + 1);
                            stockFreshness.setValue("Stok yanıtı doğrulanamadı"
                                    + (stockLastSuccessText.isEmpty() ? "."
                                    : " · Son başarılı kontrol: " + stockLastSuccessText));
                        } else {
                            stockFailures = 0; stockLastSuccess = SystemClock.elapsedRealtime();
                            stockLastSuccessText = nowText();
                            boolean first = sectionData == null;
                            // Rows are replaced only when the serialized reply differs, so an
                            // unchanged poll does not redraw the list. The first successful load
                            // also advances liveRefresh so the screen can render.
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
                    // Only statuses the guard marks as invalidating hide the list. Other failures
                    // keep the last rows and show the time of the last successful check.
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
     * When locations is true, every row also needs a locations array whose entries follow the same
     * rules.
     */
    private static boolean validStockRows(JSONObject data, boolean locations) {
        JSONArray rows = data.optJSONArray("rows");
        if (rows == null) return false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.optString("id").isEmpty() || !(row.opt("stock") instanceof Number)
                    || !Double.isFinite(((Number) row.opt("stock")).doubleValue())) return false;
            if (!locations) continue;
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

    private void markStockLoaded(JSONObject data) {
        liveHandler.post(() -> {
            // Identity comparison: if a later load or poll has already replaced sectionData, this
            // older success is not reported as current.
            if (sectionData == data && sectionAllowed("stock")) {
                stockFailures = 0; stockLastSuccess = SystemClock.elapsedRealtime();
                stockLastSuccessText = nowText();
                stockFreshness.setValue("Stoklar güncel · Son kontrol: " + stockLastSuccessText);
            }
        });
    }
}
