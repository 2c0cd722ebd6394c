/*
 * Checks the offline queue: entries taken while the desktop is stopped are kept on the phone and
 * sent once it returns. preparedThenOffline pairs, refreshes the allowed choices while still
 * connected, then stops the desktop and waits for the offline status. Each test then queues one
 * entry through queue, which confirms it and expects one pending entry and none saved.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** The offline queue through MainActivity: prepared while connected, filled while the desktop is away. */
public class OfflineQueueTest extends TerminalTestBase {
    /** Paired, the offline list prepared from the queue page, then the desktop stops. */
    private MainActivity preparedThenOffline() throws Exception {
        MainActivity activity = paired("main");
        act(activity, "İşlem kuyruğu");
        act(activity, "Yetkili listeyi şimdi yenile");
        assertShows(activity, "✓ Bağlantısız seçimler hazır");
        desktop.stop();
        assertShows(activity, "Merkeze bağlantı yok");
        return activity;
    }

    private static void queue(MainActivity activity, String recipient, String product, String depot, String qtyField, String qty)
            throws Exception {
        act(activity, recipient);
        act(activity, product);
        act(activity, depot);
        type(activity, qtyField, qty);
        act(activity, "Kontrol et ve sıraya al");
        act(activity, "Onayla ve sıraya al");
        assertShows(activity, "İşlem telefona güvenle alındı.");
        assertShows(activity, "1 bekleyen · 0 kaydedilen");
    }

    @Test public void vehicleIssueQueuedOfflineIsSavedByItselfWhenTheDesktopReturns() throws Exception {
        MainActivity activity = preparedThenOffline();
        // The choices were prepared before the stop, so the vehicle issue can be filled offline;
        // stock stays at 420 L until the desktop restarts and the queue sends the entry by itself,
        // which leaves 415.
        act(activity, "Ana sayfaya dön");
        act(activity, "Araca malzeme çık");
        queue(activity, "Yetkili araç / plaka = TESİS-1", "Malzeme = Motor Yağı 15W-40", "Çıkış deposu / raf = Merkez Depo",
                "Miktar (L)", "5");
        assertEquals(420, desktop.stock("prd-1", "loc-merkez"), 0);
        desktop.restart();
        assertShows(activity, "Merkez kaydı doğrulandı");
        assertEquals(415, desktop.stock("prd-1", "loc-merkez"), 0);
        act(activity, "İş emrini aç / onaya gönder");
        assertShows(activity, "Motor Yağı 15W-40 · 5 L");
        assertShows(activity, "Onaya gönder");
    }

    @Test public void entryTheDesktopRefusesIsHeldWithItsReason() throws Exception {
        MainActivity activity = preparedThenOffline();
        act(activity, "Yeni işlem");
        act(activity, "İşlem türü = Personele teslim");
        queue(activity, "Teslim alacak personel = Hasan Çelik", "Malzeme = Reflektörlü Yelek · L",
                "Çıkış deposu / raf = Personel Giysi ve Koruyucu Elbiseler", "Miktar (Adet)", "5");
        // The vest stock starts at 30, and taking 28 leaves 2, fewer than the 5 queued, so the
        // desktop refuses the entry. The queue shows it as needing review with the reason, and the
        // stock stays at 2.
        desktop.addStock("prd-8", "loc-giysi", -28); // issued at the desktop meanwhile: 2 left
        desktop.restart();
        assertShows(activity, "Hata · İnceleme gerekiyor");
        assertShows(activity, "Stok yetersiz");
        assertEquals(2, desktop.stock("prd-8", "loc-giysi"), 0);
    }

    @Test public void expiredListTakesNoNewEntry() throws Exception {
        MainActivity activity = preparedThenOffline();
        desktop = null;
        // Eight hours on the shadow clock take the prepared list past its validity, so the queue
        // page asks to prepare again and closes new entries.
        ShadowSystemClock.advanceBy(Duration.ofHours(8));
        act(activity, "Ana sayfaya dön");
        act(activity, "İşlem kuyruğu");
        assertShows(activity, "Bağlantısız seçimleri hazırla");
        assertShows(activity, "Yeni işlem (kapalı)");
    }
}
