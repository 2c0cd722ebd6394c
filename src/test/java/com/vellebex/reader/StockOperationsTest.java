/*
 * Covers the home page's other stock jobs through MainActivity: search, stock out, transfer
 * between depots, archiving a card, and assigning a barcode and card price. It also covers
 * recovery of a save whose answer was lost and the pending-scan list. Each test pairs a fresh
 * terminal, taps one tile, fills fields by label, and then checks the screen and the stock or
 * cards the desktop stores. Refused checks are expected to leave model.quote null and the desktop
 * stock unchanged.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellebex.reader.stubs.StandInDesktop;

import org.json.JSONObject;
import org.junit.Test;

/** The home page's stock jobs through MainActivity against the stand-in desktop. */
public class StockOperationsTest extends TerminalTestBase {
    private MainActivity operation(String tile) throws Exception {
        MainActivity activity = paired("main");
        act(activity, tile);
        return activity;
    }

    private static void find(MainActivity activity, String text) throws Exception {
        type(activity, "Malzeme adı, stok kodu veya barkod", text);
        act(activity, "Ara");
    }

    @Test public void searchShowsStockPerDepotByTextAndByScannedBarcode() throws Exception {
        MainActivity activity = operation("Malzeme Arama");
        find(activity, "motor yağı");
        assertShows(activity, "Merkez Depo: 420 L");
        assertShows(activity, "Şantiye Deposu (Kuzey Ocak): 60 L");
        act(activity, "Barkod okut");
        // A scanned barcode leads to the same result view as typed text: the matching product and
        // its stock per depot.
        scan(activity, "8690000000035");
        assertShows(activity, "Yakıt Filtresi (Actros)");
        assertShows(activity, "Merkez Depo: 12 Adet");
    }

    @Test public void stockOutIsCheckedThenSavedOnce() throws Exception {
        MainActivity activity = operation("Stok Çıkışı");
        act(activity, "Merkez Depo");
        find(activity, "motor");
        type(activity, "Miktar", "5");
        type(activity, "Not", "Kompresör bakımı");
        act(activity, "Kontrol et");
        // The check shows the stock left after the issue, 420 − 5 = 415; the desktop changes only
        // after Kaydı onayla.
        assertShows(activity, "Kalan stok: 415");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Kaydedildi: Motor Yağı 15W-40 · 5 L.");
        assertEquals(415, desktop.stock("prd-1", "loc-merkez"), 0);
    }

    @Test public void stockOutRefusesAnEmptyQuantityAndMoreThanTheStock() throws Exception {
        MainActivity activity = operation("Stok Çıkışı");
        act(activity, "Şantiye Deposu (Kuzey Ocak)");
        find(activity, "yakıt filtresi");
        // Checking with no quantity typed is refused with the example message.
        act(activity, "Kontrol et");
        assertShows(activity, "Geçerli miktar yazın. Örnek: 1 veya 1,5");
        type(activity, "Miktar", "4");
        act(activity, "Kontrol et");
        // 4 is more than the 3 held in the site depot; only the word stok is asserted from the
        // refusal.
        assertShows(activity, "stok");
        assertEquals(null, activity.model.quote);
        assertEquals(3, desktop.stock("prd-3", "loc-santiye"), 0);
    }

    @Test public void transferMovesStockBetweenDepots() throws Exception {
        MainActivity activity = operation("Depolar Arası Transfer");
        act(activity, "Çıkış deposu = Merkez Depo");
        act(activity, "Hedef depo = Şantiye Deposu (Kuzey Ocak)");
        find(activity, "hidrolik");
        type(activity, "Miktar", "20");
        act(activity, "Kontrol et");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Kaydedildi: Hidrolik Yağı 46 · 20 L.");
        // The same 20 L leaves Merkez Depo (300 → 280) and arrives at the site depot, which ends
        // at 20.
        assertEquals(280, desktop.stock("prd-2", "loc-merkez"), 0);
        assertEquals(20, desktop.stock("prd-2", "loc-santiye"), 0);
    }

    @Test public void deleteArchivesACardWithHistory() throws Exception {
        MainActivity activity = operation("Malzeme Silme");
        act(activity, "Çıkış deposu = Merkez Depo");
        find(activity, "hava filtresi");
        act(activity, "Silmeyi kontrol et");
        assertShows(activity, "Barkod: 8690000000080");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Hava Filtresi (eski tip) aktif listeden kaldırıldı; işlem geçmişi arşivde korundu.");
        // The card stays in the product list with archived set, rather than being removed.
        assertTrue(card("prd-9").optBoolean("archived"));
    }

    @Test public void barcodeAndCardPriceAreAssigned() throws Exception {
        MainActivity activity = operation("Barkod ve fiyat");
        act(activity, "Depo = Merkez Depo");
        find(activity, "hidrolik");
        act(activity, "Yeni barkodu okut");
        scan(activity, "8690000000998");
        act(activity, "Kart fiyatını da güncelle");
        type(activity, "Kart birim fiyatı", "150");
        act(activity, "KDV = KDV hariç");
        act(activity, "Barkodu kontrol et");
        // The typed 150 is VAT-excluded; at 20% the card price becomes 180.
        assertShows(activity, "Kart fiyatı, KDV dahil (TL): 180");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Barkod ve kart fiyatı kaydedildi: Hidrolik Yağı 46 · 8690000000998.");
        assertEquals("8690000000998", card("prd-2").optString("barcode"));
        assertEquals(180, card("prd-2").optDouble("unitPrice"), 0);
    }

    @Test public void anUnconfirmedRecordBlocksNewWorkUntilItsResultIsChecked() throws Exception {
        MainActivity activity = operation("Stok Çıkışı");
        act(activity, "Merkez Depo");
        find(activity, "hidrolik");
        type(activity, "Miktar", "7");
        act(activity, "Kontrol et");
        // Stopping the desktop between the check and the confirm leaves the save without an
        // answer.
        desktop.stop();
        act(activity, "Kaydı onayla");
        assertShows(activity, "Kayıt sonucu bekleniyor");
        // While the result is unknown, both the confirm and the pending-scan list are shown
        // closed, so no new work can start.
        assertShows(activity, "Kaydı onayla (kapalı)");
        assertShows(activity, "Bekleyen okutmalar (kapalı)");
        desktop.restart();
        act(activity, "Sonucu kontrol et");
        assertShows(activity, "Kaydedildi: Hidrolik Yağı 46 · 7 L.");
        assertFalse(activity.model.hasPending());
        // 300 − 7 = 293 shows the issue was applied once, even though its first answer was lost.
        assertEquals(293, desktop.stock("prd-2", "loc-merkez"), 0);
    }

    @Test public void aPendingScanIsRemovedFromTheList() throws Exception {
        MainActivity activity = operation("Stok Çıkışı");
        act(activity, "Merkez Depo");
        find(activity, "hidrolik");
        act(activity, "Bekleyen okutmalar");
        // Finding the product added a pending scan naming product, depot and job.
        assertShows(activity, "Hidrolik Yağı 46 · Merkez Depo · Stok Çıkışı");
        act(activity, "Kaldır");
        assertShows(activity, "Bu terminalin bekleyen okutması yok.");
        act(activity, "Geri");
        // Going back keeps the selected job, while the removed product leaves both the screen and
        // model.pendingScans.
        assertShows(activity, "Seçili işlem korunuyor.");
        assertFalse(TerminalHost.screen(activity).contains("Hidrolik Yağı 46"));
        assertEquals(0, activity.model.pendingScans.length());
    }

    private JSONObject card(String id) {
        // Looks the card up by id through StandInDesktop.find, unlike StockInTest's lookup by
        // barcode.
        return StandInDesktop.find(desktop.array("products"), id);
    }
}
