/*
 * Drives the personnel jobs of MainActivity: issuing clothing and protective gear into a person's
 * work order, removing and cancelling with returns to the depot, lane choice on the personnel
 * terminal, read-only sections with paging and search, the depot stock view and the value page.
 * clothing pairs as the main terminal, picks the person and starts the issue loop, so each
 * clothing test begins with an open order for that person. Stock is checked by reading the
 * desktop's quantities after each step.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Personnel jobs through MainActivity against the stand-in desktop: clothing and PPE, lanes, sections, stock and values. */
public class PersonnelTest extends TerminalTestBase {
    /** The clothing page with the person picked in the EntityPicker and the issue loop started. */
    private MainActivity clothing(String person) throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Personele Giysi ve Koruyucu Teslimi");
        act(activity, "Seçin…");
        act(activity, person);
        act(activity, "Başla");
        return activity;
    }

    @Test public void clothingIsIssuedToAPersonAndTheOrderClosed() throws Exception {
        MainActivity activity = clothing("Mehmet Yılmaz");
        act(activity, "Barkod okut");
        // A barcode for an item outside clothing and protective gear is refused and nothing is
        // added.
        scan(activity, "8690000000011");
        assertShows(activity, "Yalnızca giysi ve koruyucu malzeme teslim edilebilir.");

        act(activity, "Barkod okut");
        scan(activity, "8690000000059");
        act(activity, "Onayla ve iş emrine ekle");
        assertShows(activity, "İş Güvenliği Ayakkabısı iş emrine eklendi");
        act(activity, "Kaldır");
        act(activity, "Kaydı onayla");
        // Adding the shoe takes the depot from 15 to 14, and removing it returns the pair, so the
        // depot is back at 15.
        assertShows(activity, "Malzeme kaldırıldı; miktarı çıktığı depoya geri eklendi.");
        assertEquals(15, desktop.stock("prd-7", "loc-giysi"), 0);

        // Without a barcode, the item is found by type and size; issuing 2 vests takes the
        // clothing depot from 30 to 28.
        act(activity, "Giysi / koruyucu = Yelek");
        act(activity, "Beden / numara = L");
        act(activity, "Malzemeleri bul");
        assertShows(activity, "Reflektörlü Yelek");
        type(activity, "Miktar", "2");
        act(activity, "Onayla ve iş emrine ekle");
        assertShows(activity, "Reflektörlü Yelek iş emrine eklendi");
        assertEquals(28, desktop.stock("prd-8", "loc-giysi"), 0);

        act(activity, "İş emrini kapat");
        act(activity, "Kaydı onayla");
        assertShows(activity, "yönetici onayına gönderildi. Mehmet Yılmaz teslimleri kaydedildi.");
        // Closing sends the order for approval, and the last entry in the desktop's order history
        // has the state submitted.
        org.json.JSONArray sent = desktop.array("orderHistory");
        assertEquals("submitted", sent.optJSONObject(sent.length() - 1).optString("state"));
    }

    @Test public void cancellationNeedsAReasonAndReturnsTheIssuedItems() throws Exception {
        MainActivity activity = clothing("Hasan Çelik");
        act(activity, "Barkod okut");
        scan(activity, "8690000000059");
        act(activity, "Onayla ve iş emrine ekle");
        assertShows(activity, "İş Güvenliği Ayakkabısı iş emrine eklendi");
        assertEquals(14, desktop.stock("prd-7", "loc-giysi"), 0);

        act(activity, "Personel / iş emri değiştir");
        act(activity, "İş emri iptali");
        assertShows(activity, "İş emri iptali · Kalan malzemeler çıktıkları depoya iade edilir.");
        // The return check needs a reason: without one, a prompt names the missing fields; with
        // one, the remaining lines are listed.
        act(activity, "İadeyi kontrol et");
        assertShows(activity, "Personeli, iş emrini ve iptal nedenini yazın.");
        type(activity, "İptal nedeni", "Yanlış numara teslim edildi");
        act(activity, "İadeyi kontrol et");
        assertShows(activity, "İş Güvenliği Ayakkabısı · 42 · 1 Çift");
        act(activity, "Kaydı onayla");
        assertShows(activity, "iptal edildi. 1 teslim satırının kalan miktarları çıktıkları depolara iade edildi.");
        // Cancelling returns the one remaining pair of shoes, taking the count from 14 back to 15.
        assertEquals(15, desktop.stock("prd-7", "loc-giysi"), 0);
    }

    @Test public void personnelTerminalChoosesItsLanes() throws Exception {
        MainActivity activity = paired("personnel");
        assertShows(activity, "İş bölümleri");
        act(activity, "Giysi ve koruyucu teslimi");
        assertShows(activity, "Personele Giysi ve Koruyucu Teslimi");
        act(activity, "Ana sayfaya dön");
        // Each lane that was opened is marked as selected on the lanes page after returning home.
        assertShows(activity, "Giysi ve koruyucu teslimi · seçili");
        act(activity, "Periyodik yağlama");
        assertShows(activity, "Periyodik yağlama: aracı ve Madeni Yağlar malzemesini seçin.");
        act(activity, "Ana sayfaya dön");
        assertShows(activity, "Periyodik yağlama · seçili");
    }

    @Test public void sectionsAreReadOnlyListsInPages() throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Bölümler");
        act(activity, "Stok");
        assertShows(activity, "Reflektörlü Yelek");
        // The first page of the stock list ends before the welding wire, which appears only after
        // Sonraki sayfa.
        assertFalse(TerminalHost.screen(activity).contains("Kaynak Teli 1,2 mm"));
        act(activity, "Sonraki sayfa ›");
        assertShows(activity, "Kaynak Teli 1,2 mm");
        assertShows(activity, "‹ Önceki sayfa");
        act(activity, "Araçlar");
        type(activity, "Bölümde ara", "KYH");
        act(activity, "Ara");
        assertShows(activity, "34 KYH 205 · Ekskavatör");
        assertFalse(TerminalHost.screen(activity).contains("06 BRT 418"));
        act(activity, "Stok");
        // Switching sections resets the search field, which then shows empty in brackets.
        assertShows(activity, "[Bölümde ara: ]");
    }

    @Test public void personnelDepotStockViewIsFreshAndReturnsToTheLanes() throws Exception {
        MainActivity activity = paired("personnel");
        act(activity, "Depo stokları");
        assertShows(activity, "Stoklar güncel");
        act(activity, "Depo = Merkez Depo");
        assertShows(activity, "Stok: 420 L");
        // Picking Merkez Depo shows only that depot's stock: one line at 420 L, and not the vest
        // kept in the clothing depot.
        assertFalse(TerminalHost.screen(activity).contains("Reflektörlü Yelek"));
        act(activity, "İş bölümlerine dön");
        assertShows(activity, "İş bölümleri");
        assertShows(activity, "Depo stokları");
    }

    @Test public void valuesShowOnceTheDesktopGrantsThem() throws Exception {
        MainActivity activity = paired("main");
        assertFalse(TerminalHost.screen(activity).contains("Tutarlar"));
        // The value tile is absent until the desktop grants value viewing, then appears on the
        // open activity. One matching line is 480 L × 185,5 TL = 89.040 TL, part of the search's
        // 131.640 TL total.
        desktop.canViewValues(true);
        assertShows(activity, "Tutarlar");
        act(activity, "Tutarlar");
        type(activity, "Malzeme ara", "yağ");
        act(activity, "Ara");
        assertShows(activity, "Toplam: 131.640 TL");
        assertShows(activity, "480 L × 185,5 TL = 89.040 TL");
    }
}
