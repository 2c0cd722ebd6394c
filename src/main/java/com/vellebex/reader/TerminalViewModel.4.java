package com.vellebex.reader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Holds scanner workflow and survives Activity recreation. */
public final class TerminalViewModel extends AndroidViewModel {
  JSONObject bootstrap;
  JSONObject quote;
  volatile JSONObject sectionData;
  JSONObject selected;
  private final Map<String, TerminalPumpModel> pumpModels = new ConcurrentHashMap<>();
  private volatile long nextAutomaticQueue = 0;
  private final Runnable automaticQueueTick = () -> maintainAutomaticQueue();
  private final Runnable guardTick = () -> pollGuard();
  final MutableLiveData<Boolean> pinResetRequired = new MutableLiveData<>(false);
  String sectionVehicle = "";
  String sectionQr = "";
  private volatile long observedQrRevision = -1;
  private final Object sectionLock = new Object();
  JSONArray results = new JSONArray();
  JSONArray pendingScans = new JSONArray();
  private boolean stockScreenVisible = false;
  private long stockLastSuccess = 0;
  private String stockLastSuccessText = "";
  private final Runnable stockTick = () -> pollStock();
  final MutableLiveData<String> liveInfo = new MutableLiveData<>("Bağlantı kontrol ediliyor…");
  final MutableLiveData<Long> liveRefresh = new MutableLiveData<>();
  private final Handler liveHandler = new Handler(Looper.getMainLooper());
  private volatile boolean liveActive = false;
  private long liveGeneration = 0;
  private final Runnable liveTick = () -> pollLive();
  final MutableLiveData<String> connectionState = new MutableLiveData<>("checking");
  private final ConnectionTracker connectionTracker = new ConnectionTracker();
  private final ExecutorService heartbeatWorker = Executors.newSingleThreadExecutor();
  private boolean heartbeatBusy = false;
  private String lastHeartbeatSuccess = "";
  private String lastHeartbeatIssue = "";
  private long lastHeartbeatDuration = -1;
  private long nextHeartbeat = 0;
  private final Runnable heartbeatTick = () -> heartbeat();
  final MutableLiveData<String> availableUpdate = new MutableLiveData<>("");
  String dismissedUpdateVersion = "";

  private final ExecutorService updateWorker = Executors.newSingleThreadExecutor();
  private boolean updateCheckBusy = false;
  private long nextUpdateCheck = 0;
  private final Runnable updateTick = () -> checkAvailableUpdate();
  volatile boolean updateDownloaded = false;
  volatile boolean installRequested = false;
  final MutableLiveData<String> updateInfo =
      new MutableLiveData<>("Henüz kontrol edilmedi. Güncelleme düğmesine basın.");
  volatile String connectionAttempt = "";
  volatile String lastUpdateAttempt = "";
  final ReaderClient client;
  final TerminalQueueModel offline;
  JSONObject form;
  private RefreshFence refreshFence;
  final ReaderSession session;

  private void heartbeat() {
    if (!liveActive) return;
    long now = SystemClock.elapsedRealtime();
    connectionState.setValue(connectionTracker.state(now, paired(), true));
    // This tick runs every second, but a request starts at most every 3 s and never while one is
    // in flight.
    if (paired() && !heartbeatBusy && now >= nextHeartbeat) {
      heartbeatBusy = true;
      nextHeartbeat = now + 3000L;
      long generation = liveGeneration;
      String scanId = form.optString("scanId");
      // Snapshot of the section shown when the check started; a newer fleet list only replaces this one.
      JSONObject sectionSnapshot = sectionData;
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
              // If the policy, pump permission and value-visibility versions all match the held
              // bootstrap, only the fleet list may be refetched; any mismatch, or no bootstrap
              // yet, reloads the whole bootstrap.
              if (bootstrap != null
                  && response.optInt("policyVersion") == bootstrap.optInt("policyVersion")
                  && response.optInt("pumpPermissionVersion")
                      == (bootstrap.optJSONObject("pumpAccess") == null ? 0 : bootstrap.optJSONObject("pumpAccess").optInt("permissionVersion"))
                  && response.optBoolean("canViewValues") == bootstrap.optBoolean("canViewValues")) {
                // The maintenance list is refetched only when the server's fleet revision differs
                // from the revision of the snapshot.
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
              pinLocked = status == 423;
              authLost = status == 401 || status == 403;
              // An HTTP status or a TLS error means the computer answered, which the tracker
              // counts differently from a plain network failure.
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
                  // Replies that arrive after stopLive, or after a later startLive, have a
                  // different generation and are dropped; heartbeatBusy is still cleared so
                  // polling can resume.
                  if (liveActive && generation == liveGeneration) {
                    lastHeartbeatDuration = duration;
                    if (okFinal) lastHeartbeatSuccess = nowText();
                    else lastHeartbeatIssue = nowText() + " · " + (reason.isEmpty() ? "Bilgisayardan geçerli kontrol yanıtı alınamadı" : reason);
                    // The PIN lock returns early and sets "offline" itself, so none of the later
                    // steps run: no revision check, no reset handling, no pump retry and no final
                    // state update.
                    if (locked) {
                      clearPumps();
                      connectionTracker.failure(SystemClock.elapsedRealtime(), true);
                      connectionState.setValue("offline");
                      invalidateQueue();
                      pinResetRequired.setValue(true);
                      return;
                    }
                    // There is no return here, so the later steps still run and the tracker
                    // records this as a failure because okFinal is false.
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
                    if (responseFinal != null && responseFinal.has("vehicleQrRevision")) {
                      synchronized (sectionLock) {
                        long serverRevision = responseFinal.optLong("vehicleQrRevision");
                        // The observed revision only grows. A section opened from a QR is cleared
                        // once the server reports a newer QR revision than the one it was loaded
                        // with.
                        observedQrRevision = Math.max(observedQrRevision, serverRevision);
                        if (sectionData != null && !sectionQr.isEmpty()
                            && serverRevision > sectionData.optLong("qrRevision")) {
                          clearSection();
                          session.message("Araç QR bilgisi değişti. Bakım kartını yeniden okutun.");
                          liveRefresh.setValue(System.currentTimeMillis());
                        }
                      }
                    }
                    // The identity check drops the fleet list if the section was replaced or
                    // cleared while the request ran, and a policy mismatch drops a list fetched
                    // under an older policy.
                    if (fleetFinal != null && okFinal
                        && sectionData == sectionSnapshot
                        && sectionAllowed("maintenance")
                        && bootstrap.optInt("policyVersion")
                            == fleetFinal.optInt("policyVersion")) {
                      sectionData = fleetFinal;
                      liveRefresh.setValue(System.currentTimeMillis());
                    }
                    observeScans(responseFinal);
                    refreshFence.observe(latestToken);
                    if (applyRemoteReset()) {
                      session.message(
                          "Bekleyen barkodlar iki ekrandan temizlendi. Depo, personel ve iş emri seçiminiz korundu.");
                    }
                    if (hasPending() && !refreshFence.pending(false).isEmpty())
                      liveInfo.setValue(
                          "Yenileme alındı. Sonucu kontrol et ile bekleyen kaydı doğrulayın; kaydedilmiş işlem silinmez.");
                    long completedAt = SystemClock.elapsedRealtime();
                    if (okFinal) connectionTracker.success(completedAt);
                    else connectionTracker.failure(completedAt, serverSeen);
                    // At most one pump retry is started per heartbeat, and only after a good reply
                    // while no other session task is running.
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
                    connectionState.setValue(connectionTracker.state(SystemClock.elapsedRealtime(), paired(), true));
                  }
                });
          });
    }
    liveHandler.postDelayed(heartbeatTick, 1000L);
  }

  private void checkAvailableUpdate() {
    if (!liveActive) return;
    long now = SystemClock.elapsedRealtime();
    // Runs only while paired, connected and idle, and at most once a minute; the 5 s tick only
    // checks these conditions.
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
    dismissedUpdateVersion = availableUpdate.getValue();
    // setValue with the same value still notifies observers, so they can compare against the
    // dismissed version.
    availableUpdate.setValue(availableUpdate.getValue());
  }

  String installedVersion() {
    return client.installedVersion();
  }

  private static String nowText() {
    // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
    return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.forLanguageTag("tr-TR"))
        .format(new Date());
  }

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
   * Any pending scan, draft or queued record blocks an update, and so does a failed check.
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

  boolean updateBlockedTimed() {
    FutureTask<Boolean> probe = new FutureTask<>(this::updateBlocked);
    Thread thread = new Thread(probe, "terminal-maintenance-probe");
    // Daemon thread, so a probe that hangs past the timeout does not keep the process alive.
    thread.setDaemon(true);
    thread.start();
    try {
      // A timeout, an interruption, an exception or a null result all count as blocked.
      return !Boolean.FALSE.equals(probe.get(15, TimeUnit.SECONDS));
    } catch (Exception e) {
      probe.cancel(true);
      return true;
    }
  }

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
          // The lock is taken outside the try, so release in finally runs only after a successful
          // acquire.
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
            // Failures end as a normal session state with a message instead of an exception.
            return new ReaderSession.State(false, message, null);
          } catch (Exception e) {
            String message = "Güncelleme tamamlanamadı: " + ReaderClient.explain(e);
            liveHandler.post(() -> updateInfo.setValue(message));
            return new ReaderSession.State(false, message, null);
          } finally {
            ExternalDraftMaintenance.release();
          }
        });
  }

  void startLive() {
    // Calling this twice has no effect. liveActive is set before the ticks are posted because
    // every tick returns at once while inactive.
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
    // Zero lets the first heartbeat send a request right away.
    nextHeartbeat = 0;
    liveHandler.removeCallbacks(heartbeatTick);
    liveHandler.post(heartbeatTick);
    // Bumping the generation makes replies from the previous live period stale.
    liveGeneration++;
    liveHandler.removeCallbacks(liveTick);
    liveHandler.post(liveTick);
    liveHandler.removeCallbacks(updateTick);
    liveHandler.post(updateTick);
  }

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
    // In-flight heartbeat and update replies are discarded after this, but the worker threads
    // finish their requests.
    liveGeneration++;
    liveHandler.removeCallbacks(liveTick);
  }

  private void scheduleLive() {
    liveHandler.removeCallbacks(liveTick);
    // The 3 s poll reschedules itself only while live.
    if (liveActive) liveHandler.postDelayed(liveTick, 3000L);
  }
}
