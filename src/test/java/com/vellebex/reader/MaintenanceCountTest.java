/*
 * Tests maintenance cards and the stock count on MainActivity against the desktop's JSON arrays. A
 * card is reached either by a vehicle QR scanned from the fleet board or through the board's
 * filter and edit button. fillEditor then ticks one task, fills the engine hours and checks the
 * form. The test sends it and counts the desktop's maintenance records for that vehicle. The count
 * tests share countedTyre, which starts a count of the tyre depot and saves one counted quantity,
 * so each case begins from a one-item draft.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellebex.reader.stubs.StandInFleet;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Maintenance cards (vehicle QR, fleet board, personnel lane, editor) and the stock count through MainActivity. */
public class MaintenanceCountTest extends TerminalTestBase {
    private static final String VOLVO_QR = "vellebex://vehicle/v1/ac6cdaebe08e22b07f202244b09709d66f18b815a488e041";

    /** The desktop's maintenance records of a vehicle. */
    private int records(String vehicleId) throws Exception {
        // Reads under the desktop's monitor, the same lock the tests hold when they edit its
        // arrays, and counts only records whose vehicleId matches; a record without the key reads
        // as an empty string and is skipped.
        synchronized (desktop) {
            JSONArray all = desktop.array("maintenanceRecords");
            int count = 0;
            for (int i = 0; i < all.length(); i++) if (vehicleId.equals(all.getJSONObject(i).optString("vehicleId"))) count++;
            return count;
        }
    }

    /** Ticks one task in the open editor and fills the engine hours. */
    private static void fillEditor(MainActivity activity) throws Exception {
        act(activity, "Yapılan işleri seç");
        act(activity, "Hidrolik yağı değişimi");
        act(activity, "Uygula");
        // 7520 is past the card's 7512 counter, and the next service hour of 8000 lies above it.
        type(activity, "Bakım motor saati", "7520");
        type(activity, "Sonraki bakım motor saati", "8000");
        act(activity, "Kontrol et ve onaya gönder");
    }

    @Test public void vehicleQrOpensTheCardWhoseEditIsSentAndShown() throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Bakım kartı");
        act(activity, "Filo listesi");
        type(activity, "Plaka, marka veya model", "ford"); // the board's filter, not the scanned card's
        act(activity, "Süz");
        act(activity, "Araç QR okut");
        // The QR opens the Volvo card even though the board is filtered to Ford, so the scan
        // bypasses the board's filter.
        scan(activity, VOLVO_QR);
        assertShows(activity, "34 KYH 205 · Volvo · EC300");
        assertShows(activity, "Bakım zamanı geldi");
        assertShows(activity, "Sayaç: 7512 saat");
        act(activity, "Düzenle");
        assertShows(activity, "34 KYH 205 · Bakım");
        fillEditor(activity);
        // The summary leaves the kilometre slot empty for this machine, which gives two spaces
        // before km.
        assertShows(activity, "Yapılan bakım: " + LocalDate.now() + " ·  km · 7520 sa.");
        act(activity, "Merkez onayına gönder");
        assertShows(activity, "Son bakım: " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        assertShows(activity, "Sayaç: 7520 saat");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" · Merkez onayladı"));
        // veh-2 already had one record, so a saved edit makes two; the refused case below keeps
        // one.
        assertEquals(2, records("veh-2"));
    }

    @Test public void personnelMaintenanceLaneShowsTheFilteredFleetBoard() throws Exception {
        MainActivity activity = paired("personnel");
        act(activity, "Bakım kartları");
        assertShows(activity, "Güncel bakım kartları yüklendi.");
        assertShows(activity, "34 KYH 101 · Mercedes-Benz · Actros 3341");
        type(activity, "Plaka, marka veya model", "ford");
        act(activity, "Süz");
        assertShows(activity, "06 BRT 418 · Ford Trucks · Cargo 1833");
        // The ford filter leaves only the Ford truck, so the Actros plate must be gone, and
        // Düzenle opens that remaining card.
        assertFalse(TerminalHost.screen(activity).contains("34 KYH 101"));
        act(activity, "Düzenle");
        assertShows(activity, "06 BRT 418 · Bakım");
    }

    @Test public void staleMaintenanceRevisionIsRefused() throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Bakım kartı");
        act(activity, "Filo listesi");
        type(activity, "Plaka, marka veya model", "volvo");
        act(activity, "Süz");
        act(activity, "Düzenle");
        assertShows(activity, "34 KYH 205 · Bakım");
        synchronized (desktop) { // meanwhile the card is changed at the desktop
            JSONArray cards = desktop.array("maintenanceCards");
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.getJSONObject(i);
                // Raising the revision by one leaves the editor holding an outdated revision, so
                // the send is refused and no record is added.
                if ("veh-2".equals(card.getString("vehicleId"))) card.put("revision", card.getLong("revision") + 1);
            }
        }
        fillEditor(activity);
        act(activity, "Merkez onayına gönder");
        assertShows(activity, "Bakım kartı bu arada değişti. Güncel kartı açıp yeniden gönderin.");
        assertShows(activity, "Güncel kartı ve gönderim sonucunu kontrol et");
        assertEquals(1, records("veh-2"));
    }

    private MainActivity countedTyre(String counted) throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Sayım");
        act(activity, "Sayılacak depo = Lastik / Merkez");
        act(activity, "Yeni sayım başlat");
        // Lastik / Merkez holds one item, so the draft reads 0 of 1 until a quantity is saved.
        assertShows(activity, "Sayım taslağı · 0 / 1 malzeme sayıldı");
        act(activity, "Barkod okut");
        scan(activity, "8690000000042");
        assertShows(activity, "Sayılan TOPLAM miktar · Adet");
        type(activity, "Sayılan toplam miktar", counted);
        act(activity, "Miktarı taslağa kaydet");
        return activity;
    }

    @Test public void stockCountIsStartedCountedAndSentForApproval() throws Exception {
        MainActivity activity = countedTyre("7");
        assertShows(activity, "Sayım taslağı · 1 / 1 malzeme sayıldı");
        act(activity, "Merkeze onaya gönder");
        act(activity, "Onaya gönder");
        assertShows(activity, "Merkez onayı bekleniyor. Stok henüz değişmedi.");
        // Sending only waits for approval: stock stays at 8 until count SY-<year>-0001 is settled
        // as approved, and then it becomes the counted 7.
        assertEquals(8, desktop.stock("prd-6", "loc-lastik"), 0);
        StandInFleet.settleCount(desktop, "SY-" + LocalDate.now().getYear() + "-0001", true);
        act(activity, "Güncel durumu kontrol et");
        assertShows(activity, "Sayım merkezde onaylandı.");
        assertEquals(7, desktop.stock("prd-6", "loc-lastik"), 0);
    }

    @Test public void invalidCountedValueIsRefused() throws Exception {
        MainActivity activity = countedTyre("-3");
        assertShows(activity, "Sayılan toplam miktarı girin. Stok yoksa 0 yazın.");
        assertShows(activity, "Sayım taslağı · 0 / 1 malzeme sayıldı");
        synchronized (desktop) {
            // A negative count is refused before it reaches the draft: the header stays at 0 of 1,
            // and the desktop's first count has an empty counted object.
            assertEquals(0, desktop.array("stockCounts").getJSONObject(0).getJSONObject("counted").length());
        }
    }
}
