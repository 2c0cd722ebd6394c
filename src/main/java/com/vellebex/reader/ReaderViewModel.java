/*
 * Keeps the reader session across screen recreation. The starting message comes from the saved
 * lastStatus or a pairing-based default, replaced by an interruption notice when operationInFlight
 * was left true. Every published state is committed back to preferences and set on the LiveData.
 * Each action starts a session task on the single worker thread that calls ReaderClient and
 * returns its resultMessage.
 */
package com.vellebex.reader;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Ağ ve kamera sonucunu ekran yeniden oluşturulsa da koruyarak taşır. */
public final class ReaderViewModel extends AndroidViewModel {
    final ReaderClient client;
    final MutableLiveData<ReaderSession.State> state = new MutableLiveData<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ReaderSession session;

    public ReaderViewModel(Application application) {
        super(application);
        client = new ReaderClient(application);
        String saved = client.prefs.getString("lastStatus", paired()
                ? "Bilgisayar eşleşti. Bilgisayarı bul / Bağlan düğmesine basın."
                : "Bilgisayarda Android okuyucu eşleştirme ekranını açın.");
        // A saved operationInFlight flag means the last stored state was busy, so the previous
        // process stopped mid-task.
        if (client.prefs.getBoolean("operationInFlight", false)) saved = paired()
                ? "İşlem kesildi. Bekleyen barkod varsa yeniden gönderin; yoksa Bilgisayarı bul / Bağlan düğmesine basın."
                : "Eşleştirme yarıda kaldı. Bilgisayardan yeni QR oluşturup tekrar okutun.";
        Handler handler = new Handler(Looper.getMainLooper());
        // The ui executor posts to the main looper, which MutableLiveData.setValue requires.
        session = new ReaderSession(worker, runnable -> handler.post(runnable),
                exception -> {
                    // Failures are recorded by the client before being turned into display text.
                    client.recordLocalFailure(exception);
                    return ReaderClient.explain(exception);
                }, saved);
        session.observe(value -> {
            // The busy flag and message are committed synchronously on every state, so a running
            // task is marked on disk before it finishes.
            client.prefs.edit().putBoolean("operationInFlight", value.busy)
                    .putString("lastStatus", value.message).commit();
            state.setValue(value);
        });
    }

    boolean paired() { return client.hasToken(); }
    boolean pending() { return client.prefs.contains("pending"); }

    void pair(String code) {
        // A null code means the QR scan returned nothing or was closed.
        if (code == null) {
            session.message("QR alınamadı veya kamera kapatıldı. Bilgisayarla QR eşleştir düğmesine yeniden basın.");
            return;
        }
        session.start("QR okundu. Bilgisayarla eşleştiriliyor…", () -> {
            client.pair(PairingCode.parse(code));
            return new ReaderSession.State(false, client.resultMessage, null);
        });
    }

    void connect() { session.start("Bilgisayar aranıyor…", () -> {
        client.loadContext();
        return new ReaderSession.State(false, client.resultMessage, null);
    }); }
    void prepareScan() { session.start("Araç ve iş emri kontrol ediliyor…", () -> {
        String plate = client.prepareScan();
        // The plate from prepareScan travels as cameraPlate until consumeCamera takes it.
        return new ReaderSession.State(false, client.resultMessage, plate);
    }); }
    void scanned(String code) {
        if (code == null) {
            session.message("Barkod okutma iptal edildi. Yeniden deneyebilirsiniz.");
            return;
        }
        session.start("Barkod bilgisayara gönderiliyor…", () -> {
            client.send(code);
            return new ReaderSession.State(false, client.resultMessage, null);
        });
    }
    void retry() { session.start("Bekleyen barkod gönderiliyor…", () -> {
        client.retryPending();
        return new ReaderSession.State(false, client.resultMessage, null);
    }); }

    void discard() {
        // Discarding is skipped while a task runs. A failed commit keeps the pending scan and
        // reports an error instead.
        if (session.state().busy) return;
        if (!client.prefs.edit().remove("pending").commit()) {
            session.message("Bekleyen okutma temizlenemedi. Yeniden deneyin.");
            return;
        }
        session.message("Bekleyen okutma temizlendi. Doğru iş emrini seçip yeniden okutabilirsiniz.");
    }

    /**
     * Stops the worker from accepting new tasks once the view model is cleared.
     */
    @Override protected void onCleared() { worker.shutdown(); }
}
