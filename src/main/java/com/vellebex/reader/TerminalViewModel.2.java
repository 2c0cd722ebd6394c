package com.vellebex.reader;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TerminalViewModel extends AndroidViewModel {
    final ReaderClient client;
    final ReaderSession session;
    final TerminalQueueModel offline;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    JSONObject bootstrap;
    JSONObject quote;
    JSONObject form;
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
    private final Runnable guardTick = () -> pollGuard();
    volatile JSONObject sectionData;
    String sectionQuery = "", sectionVehicle = "", sectionQr = "", sectionLocation = "";
    int sectionOffset = 0;
    private volatile long sectionGeneration = 0;
    private volatile long observedQrRevision = -1;
    private final Object sectionLock = new Object();
    private long stockLastSuccess = 0;
    private String stockLastSuccessText = "";
    private final Handler liveHandler = new Handler(Looper.getMainLooper());
    private volatile boolean liveActive = false;
    private long liveGeneration = 0;
    final MutableLiveData<String> connectionState = new MutableLiveData<>("checking");


    private String guardLocalAnswer(String message) {
        String greeting = GuardKnowledge.greeting(message);
        if (greeting != null) return greeting;
        try (InputStream input = getApplication().getAssets().open("guard-help.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // Reading stops once the asset passes 100000 bytes; the IOException falls through
                // to the fallback answer below.
                if (output.size() > 100000) throw new IOException();
            }
            JSONArray packaged = new JSONArray(output.toString("UTF-8"));
            ArrayList<GuardKnowledge.Note> notes = new ArrayList<>();
            try {
                String stored = client.prefs.getString("guardLearnedNotes", "{}");
                // Learned notes are used only when the stored text is at most 120000 characters,
                // its scope equals the current non-empty pairing scope, and it holds at most 80
                // notes. Any parse error drops them, and the packaged notes are still used.
                if (stored.length() <= 120000) {
                    JSONObject data = new JSONObject(stored);
                    if (!guardPairingScope().isEmpty() && guardPairingScope().equals(data.optString("scope"))
                            && data.optJSONArray("notes") != null && data.getJSONArray("notes").length() <= 80)
                        addGuardNotes(notes, data.getJSONArray("notes"));
                }
            } catch (Exception ignored) {}
            addGuardNotes(notes, packaged);
            return GuardKnowledge.answer(notes, message);
        } catch (Exception e) {
            // askGuard detects an unanswered question by comparing against this exact text, so
            // both copies must stay identical or such questions stop being queued.
            return "Bu soru için doğrulanmış yardım notu bulunamadı. Ekran adını ve hata mesajını yazabilirsiniz. Canlı kayıt veya sistem durumu doğrulanmadı; işlem yapılmadı.";
        }
    }

    void askGuard() {
        String question = guardQuestion.trim();
        // A blank question or one over 1600 characters is ignored: nothing is answered or queued.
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
            guardBusy = true; String orderScope = previousOrderScope();
            String incident = incidentId;
            guardWorker.execute(() -> {
                // If the pairing or order scope changed while the task waited, no request is sent.
                // guardBusy is cleared through the main-thread handler because it is only written
                // there otherwise.
                if (!guardScope.equals(guardPairingScope()) || !orderScope.equals(previousOrderScope())) {
                    liveHandler.post(() -> guardBusy = false); return;
                }
                String text = null;
                try {
                    JSONObject requestBody = new JSONObject().put("question", question);
                    if (!incident.isEmpty()) requestBody.put("incidentId", incident);
                    JSONObject response = client.terminalRequest("guard/help", requestBody);
                    text = response.optString("text");
                    String answerMode = response.optString("mode");
                    // The queued incident is acknowledged only when the server reports it learned
                    // or answered from reviewed knowledge or conversation, and the pairing scope
                    // is unchanged. Otherwise the question stays queued on the phone.
                    if (!incident.isEmpty() && guardScope.equals(guardPairingScope()) &&
                            (response.optBoolean("learningRecorded") || "reviewed-knowledge".equals(answerMode) || "conversation".equals(answerMode))) {
                        guardQuestionQueue(guardScope).acknowledge(incident);
                    }
                } catch (Exception ignored) {}
                String finalText = text;
                liveHandler.post(() -> {
                    guardBusy = false;
                    // The remote answer replaces the local one only if the terminal is still
                    // connected, the order scope is the same, and the question box still holds the
                    // same text.
                    if ("connected".equals(connectionState.getValue()) && orderScope.equals(previousOrderScope())
                            && question.equals(guardQuestion.trim()) && finalText != null && !finalText.isEmpty())
                        guardAnswer.setValue(finalText + "\n\nAna bilgisayardaki GUARD yardımı. Onarım çalıştırılmadı.");
                });
            });
        }
    }

    /**
     * A change in either the pairing scope or the order scope counts as a new notification scope.
     */
    private String guardNotificationScope() { return guardPairingScope() + ":" + previousOrderScope(); }

    void ensureGuardScope() {
        if (guardInbox.scope(guardNotificationScope())) {
            guardReadMessage = "";
            guardStatus.setValue("Bildirimler yenileniyor…");
            guardInboxChanged.setValue(System.currentTimeMillis());
        }
    }

    private void guardCounter() {
        guardStatus.setValue(guardInbox.unread() == 0 ? "Okunmamış bildirim yok" : guardInbox.unread() + " okunmamış bildirim");
    }

    private void applyGuardStatus(JSONObject response) {
        List<GuardInbox.Entry> live = new ArrayList<>();
        JSONArray notices = response.optJSONArray("alerts");
        // At most 200 alerts are taken and non-object entries are skipped. A missing title gets a
        // default text, and a missing unread flag counts as unread.
        if (notices != null) for (int i = 0; i < Math.min(200, notices.length()); i++) {
            JSONObject value = notices.optJSONObject(i);
            if (value != null) live.add(new GuardInbox.Entry(value.optString("id"), value.optString("token"),
                    value.optString("title", "Yönetici incelemesi gerekiyor."), value.optBoolean("unread", true)));
        }
        boolean changed = guardInbox.replace(guardNotificationScope(), live,
                response.optBoolean("notificationStorageAvailable"), response.optBoolean("notificationReadSupported"));
        guardCounter();
        guardInboxChanged.setValue(System.currentTimeMillis());
        // The notice is raised only when replace reports a change, so polls that return the same
        // list do not raise it again.
        if (changed && guardInbox.unread() > 0)
            guardNotice.setValue("GUARD: " + guardInbox.unread() + " okunmamış bildirim. Menü → GUARD · Yardım.");
    }

    /**
     * Removing the pending tick first keeps a single polling chain instead of adding a second
     * 30-second loop.
     */
    void refreshGuard() { liveHandler.removeCallbacks(guardTick); liveHandler.post(guardTick); }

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
        // The generation and scope are captured so that a reply arriving after a live restart or a
        // scope change is dropped.
        String guardScope = guardNotificationScope(); long generation = liveGeneration;
        guardWorker.execute(() -> {
            boolean confirmed = false;
            try {
                // The check is repeated on the worker because state may change while the task is
                // queued.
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
                // guardReadBusy is cleared before the early return so later reads are not blocked.
                if (!liveActive || generation != liveGeneration || !guardScope.equals(guardNotificationScope())) return;
                if (finalConfirmed) {
                    guardInbox.confirmed(guardScope, notice);
                    guardCounter();
                    guardReadMessage = "Okundu olarak kaydedildi. Sorun çözülene kadar inceleme listesinde kalır.";
                } else guardReadMessage = "Okundu bilgisi doğrulanamadı. Bağlantıyı kontrol edip güncel bildirimi yeniden açın.";
                guardInboxChanged.setValue(System.currentTimeMillis());
                // An immediate poll brings the inbox back in line with the server after either
                // outcome.
                refreshGuard();
            });
        });
    }

    private void pollGuard() {
        // Returning here without rescheduling ends the 30-second polling chain.
        if (!liveActive) return;
        ensureGuardScope();
        if (!"connected".equals(connectionState.getValue())) {
            guardStatus.setValue("Bağlantısız yardım hazır · Canlı denetim bilgisi alınamıyor.");
        }
        // Only one status request is in flight at a time. Polling pauses while a read confirmation
        // is pending, and driver terminals never poll.
        if (paired() && !driverTerminal() && !guardPolling && !guardReadBusy && "connected".equals(connectionState.getValue())) {
            guardPolling = true; long generation = liveGeneration; String guardScope = guardNotificationScope();
            guardWorker.execute(() -> {
                JSONObject response = null;
                try { response = client.terminalRequest("guard/status", null); }
                catch (Exception ignored) {}
                JSONObject result = response;
                // The learning sync runs on the guard worker before the result is posted to the
                // main thread.
                if (result != null && liveActive && generation == liveGeneration && guardScope.equals(guardNotificationScope()))
                    syncGuardLearning(guardPairingScope());
                liveHandler.post(() -> {
                    guardPolling = false;
                    if (!liveActive || generation != liveGeneration || !guardScope.equals(guardNotificationScope())) return;
                    if (!"connected".equals(connectionState.getValue())) {
                        guardStatus.setValue("Bağlantısız yardım hazır · Canlı denetim bilgisi alınamıyor.");
                    } else if (null == result) {
                        guardStatus.setValue("Canlı bildirimler doğrulanamadı. Son alınan bilgiler korunuyor.");
                        guardInboxChanged.setValue(System.currentTimeMillis());
                    } else applyGuardStatus(result);
                });
            });
        }
        // Rescheduled even when offline or when the poll was skipped, so the polling chain
        // continues while live.
        liveHandler.postDelayed(guardTick, 30000);
    }

    void clearSection() {
        synchronized (sectionLock) {
            // Incrementing the generation makes any vehicle-QR or stock load still in flight fail
            // its generation check and throw.
            sectionGeneration++; sectionData = null; sectionQr = "";
            stockLastSuccess = 0; stockLastSuccessText = "";
        }
    }

    void loadVehicleQr(String qr, int page) {
        if (session.state().busy) return;
        // The previous card is cleared before validation, so an invalid QR also leaves the section
        // empty.
        clearSection();
        if (!VehicleQrCode.valid(qr)) { session.message("Bu bir OBLAFEN araç QR kodu değil. Araç kartındaki QR kodunu okutun."); return; }
        if (!sectionAllowed("maintenance")) { session.message("Araç bakım kartı görüntüleme yetkiniz yok. Yöneticinizle görüşün."); return; }
        long generation = sectionGeneration; int version = bootstrap.optInt("policyVersion");
        session.start("Araç yetkisi kontrol ediliyor…", () -> {
            JSONObject response = client.terminalRequest("vehicle-qr", new JSONObject().put("code", qr).put("offset", page));
            synchronized (sectionLock) {
                // The response is rejected if the section was cleared, the policy version changed,
                // the permission was revoked, or its qrRevision is older than one already
                // observed.
                if (generation != sectionGeneration || bootstrap == null || bootstrap.optInt("policyVersion") != version
                        || !sectionAllowed("maintenance") || observedQrRevision > response.optLong("qrRevision"))
                    throw new IOException("Araç veya bölüm yetkisi değişti. QR kodunu yeniden okutun.");
                sectionQr = qr; sectionVehicle = response.optString("vehicleId"); sectionOffset = page; sectionQuery = ""; sectionData = response;
            }
            return ready("Yetkili aracın bakım kartı açıldı. Kayıtlarda değişiklik yapılmadı.");
        });
    }

    boolean canEditMaintenance(String vehicleId) {
        if (bootstrap == null || !bootstrap.optBoolean("terminalMaintenanceEditor") ||
                !sectionAllowed("maintenance") || !sectionAllowed("writeMaintenance")) return false;
        JSONObject permissions = bootstrap.optJSONObject("sectionPermissions");
        // permissions cannot be null here, because sectionAllowed already returned true.
        // Unrestricted access allows every vehicle. Restricted access requires the vehicleId in
        // the list, and a missing list allows none.
        if (!permissions.optBoolean("restricted")) return true;
        JSONArray vehicles = permissions.optJSONArray("vehicleIds");
        for (int i = 0; vehicles != null && i < vehicles.length(); i++)
            if (vehicleId.equals(vehicles.optString(i))) return true;
        return false;
    }

    interface MaintenanceReply { void receive(JSONObject response, String error); }

    void maintenanceRequest(String endpoint, JSONObject body, MaintenanceReply reply) {
        String vehicleId = body.optString("vehicleId");
        worker.execute(() -> {
            try {
                if (!canEditMaintenance(vehicleId))
                    throw new IOException("Bakım düzenleme yetkisi kapalı.");
                String scope = guardPairingScope();
                if (scope.isEmpty()) throw new IOException("Terminal eşleşmesini kontrol edin.");
                // The key is per pairing scope and vehicle, so at most one unsent submission is
                // kept for each vehicle.
                String storeKey = "maintenancePending." + scope + "." + vehicleId;
                JSONObject response;
                if ("options".equals(endpoint)) {
                    response = client.terminalRequest("maintenance/options", body);
                    String pending = client.prefs.getString(storeKey, null);
                    if (pending != null) response.put("pending", new JSONObject(TokenStore.decrypt(pending)));
                } else if ("submit".equals(endpoint)) {
                    // A submission is stored encrypted before sending so it can be resent after a failure
                    String pendingValue = client.prefs.getString(storeKey, null);
                    JSONObject pendingBody = pendingValue == null ? body : new JSONObject(TokenStore.decrypt(pendingValue));
                    // A different requestId is refused while one is pending. The same requestId
                    // resends the stored body, not the new one.
                    if (pendingValue != null && !pendingBody.optString("requestId").equals(body.optString("requestId")))
                        throw new IOException("Önce bekleyen gönderimin sonucunu kontrol edin.");
                    // commit() writes synchronously, so the submission is on disk before it is
                    // sent. If the write fails, nothing is sent.
                    if (pendingValue == null && !client.prefs.edit()
                            .putString(storeKey, TokenStore.encrypt(pendingBody.toString())).commit())
                        throw new IOException("Gönderim telefona kaydedilemedi.");
                    try { response = client.terminalRequest("maintenance/submit", pendingBody); }
                    catch (ReaderClient.ServerReply failure) {
                        // 400 and 409 are treated as final answers and the stored submission is
                        // dropped. Any other failure keeps it for a resend.
                        if (failure.status == 400 || failure.status == 409)
                            client.prefs.edit().remove(storeKey).commit();
                        throw failure;
                    }
                    client.prefs.edit().remove(storeKey).commit();
                } else response = client.terminalRequest("maintenance/" + endpoint, body);
                JSONObject result = response;
                liveHandler.post(() -> reply.receive(result, ""));
            } catch (Exception e) {
                // A missing exception message gets a generic text so the reply never carries null.
                liveHandler.post(() -> reply.receive(null, e.getMessage() == null ? "Merkez yanıt vermedi." : e.getMessage()));
            }
        });
    }

    boolean sectionAllowed(String key) {
        JSONObject permissions = bootstrap == null ? null : bootstrap.optJSONObject("sectionPermissions");
        return permissions != null && permissions.optBoolean(key);
    }

    boolean canOpenDepotStock() {
        JSONObject tasks = bootstrap == null ? null : bootstrap.optJSONObject("personnelTasks");
        return bootstrap != null && DepotStockAccess.allowed(tasks != null, tasks != null &&
                tasks.optBoolean("stock"), depotTerminal(), bootstrap.optBoolean("depotStockView"));
    }

    boolean openPersonnelStock() {
        if (session.state().busy || !canOpenDepotStock()) return false;
        // Any open quote, mode, scan or pending item blocks the stock view. form must be non-null
        // here.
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
        // When the stock view is already open, the earlier return lane is kept so the stock view
        // never becomes its own return target.
        String returnLane = "stockView".equals(current) ?
                client.prefs.getString("personnelStockReturnLane", "menu") : current;
        // Both keys are committed together, and the screen does not open if the write fails.
        if (!client.prefs.edit().putString("personnelStockReturnLane", returnLane)
                .putString("personnelLane", "stockView").commit()) {
            session.message("Stok ekranı açılamadı.");
            return false;
        }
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
                // Only an unfiltered, read-only stock section is accepted. Its policyVersion must
                // match the bootstrap version, which must not have changed since the load started.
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

}
