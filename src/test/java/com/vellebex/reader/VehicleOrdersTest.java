/*
 * Follows vehicle work orders from the terminal. loop() pairs, opens a vehicle tile, picks a plate
 * and starts the scan loop. In that loop each scan is followed by issue() entering a quantity, and
 * scanning null ends the loop. Each test then checks the screen, the stock per depot and, through
 * order(), the stored order's state, meters and lines. The cases are automatic orders, removed
 * lines, fuel and AdBlue, periodic lubrication, history corrections and a company-filtered plate
 * list.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellebex.reader.stubs.StandInDesktop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Vehicle work orders through MainActivity against the stand-in desktop: the scan loop, supplies, lubrication, review. */
public class VehicleOrdersTest extends TerminalTestBase {
    /** Opens the tile's vehicle page, picks the plate in the EntityPicker and starts the scan loop. */
    private MainActivity loop(String profile, String tile, String plate) throws Exception {
        MainActivity activity = paired(profile);
        act(activity, tile);
        act(activity, "Seçin…");
        act(activity, plate);
        act(activity, "Başla");
        return activity;
    }

    /** Quantity on the terminal_issue_quantity card, then Onayla. */
    private static void issue(MainActivity activity, String qty) throws Exception {
        type(activity, "Miktar", qty);
        act(activity, "Onayla");
    }

    /** The newest stored order (sent or open) whose lines hold the product. */
    private JSONObject order(String productId) {
        // orderHistory is searched before jobs, and each list from its end. So a sent order is
        // found before an open one, and later entries before earlier ones; null means no order
        // holds the product.
        for (String key : new String[]{"orderHistory", "jobs"}) {
            JSONArray orders = desktop.array(key);
            for (int i = orders.length() - 1; i >= 0; i--) {
                JSONArray lines = orders.optJSONObject(i).optJSONArray("lines");
                for (int j = 0; j < lines.length(); j++) {
                    if (productId.equals(lines.optJSONObject(j).optString("productId"))) return orders.optJSONObject(i);
                }
            }
        }
        return null;
    }

    @Test public void scanLoopIssuesRemovesALineAndSendsTheOrderWithItsMeters() throws Exception {
        MainActivity activity = loop("main", "Araca malzeme çık", "34 KYH 101");
        scan(activity, "8690000000011");
        assertShows(activity, "34 KYH 101");
        // With no order chosen, the first confirmed issue creates one.
        assertShows(activity, "İş emri: İlk onayda otomatik iş emri");
        issue(activity, "4");
        assertShows(activity, "Kaydedildi: Motor Yağı 15W-40 · 4 L");
        scan(activity, "8690000000035"); // the next scan opens by itself
        issue(activity, "1");
        assertShows(activity, "Kaydedildi: Yakıt Filtresi (Actros) · 1 Adet");
        scan(activity, null);
        // Only the 4 L of oil came from Merkez Depo: 420 − 4 = 416.
        assertEquals(416, desktop.stock("prd-1", "loc-merkez"), 0);

        // Removing a line goes through the same check and confirm, and the check shows the 4 L
        // going back: 416 + 4 = 420.
        act(activity, "Kaldır"); // the motor oil line
        assertShows(activity, "Kalan stok: 420");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Malzeme kaldırıldı; miktarı çıktığı depoya geri eklendi.");
        assertEquals(420, desktop.stock("prd-1", "loc-merkez"), 0);

        act(activity, "İşi bitir · Onaya gönder");
        // Finishing without kilometres is refused, and the same button is pressed again once they
        // are typed.
        assertShows(activity, "Kilometre bilgisini girin. Örnek: 1250 veya 1250,5");
        type(activity, "Kilometre", "58800");
        act(activity, "İşi bitir · Onaya gönder");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Merkez onayı bekleniyor.");
        JSONObject order = order("prd-3");
        assertEquals("submitted", order.optString("state"));
        assertEquals(58800, order.optDouble("km"), 0);
        // Only the filter line is left after the oil was removed.
        assertEquals(1, order.getJSONArray("lines").length());
    }

    @Test public void fuelIssueRefusesOtherMaterialAndAdBlueKeepsItsMeters() throws Exception {
        MainActivity activity = loop("main", "Yakıt çıkışı", "34 KYH 101");
        scan(activity, "8690000000011");
        issue(activity, "5");
        // The motor oil barcode is refused in the fuel issue, and later Merkez Depo still shows
        // that oil at 420 L.
        assertShows(activity, "Bu barkod seçili Yakıt / AdBlue işlemine ait değil. Doğru malzemeyi okutun.");
        act(activity, "Bu okutmayı kaldır");
        act(activity, "Barkod okut");
        scan(activity, "8690000000103");
        issue(activity, "200");
        assertShows(activity, "Kaydedildi: Motorin · 200 L");
        scan(activity, null);
        // The diesel is taken from the fuel depot, not from Merkez Depo.
        assertEquals(8300, desktop.stock("prd-4", "loc-akaryakit"), 0);
        assertEquals(420, desktop.stock("prd-1", "loc-merkez"), 0);

        act(activity, "Ana sayfaya dön");
        act(activity, "AdBlue çıkışı");
        act(activity, "Seçin…");
        act(activity, "34 KYH 101");
        act(activity, "Başla");
        scan(activity, "8690000000110");
        // AdBlue takes kilometres with the issue itself, and they are stored on its order.
        type(activity, "Kilometre", "58810");
        issue(activity, "20");
        assertShows(activity, "Kaydedildi: AdBlue · 20 L");
        JSONObject order = order("prd-5");
        assertEquals("adblue", order.optString("supplyKind"));
        assertEquals(58810, order.optDouble("km"), 0);
        // The AdBlue issue must end up on a different order from the diesel one.
        assertTrue(order != order("prd-4"));
    }

    @Test public void periodicLubricationSendsWithoutTheVehiclesMeters() throws Exception {
        MainActivity activity = loop("main", "Periyodik yağlama", "34 KYH 205");
        scan(activity, "8690000000028");
        issue(activity, "5");
        assertShows(activity, "Kaydedildi: Hidrolik Yağı 46 · 5 L");
        scan(activity, null);
        // Periodic lubrication finishes without asking for kilometres.
        act(activity, "İşi bitir · Onaya gönder");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Merkez onayı bekleniyor.");
        JSONObject order = order("prd-2");
        assertTrue(order.optBoolean("periodicLubrication"));
        assertEquals("submitted", order.optString("state"));
        // 300 − 5 = 295.
        assertEquals(295, desktop.stock("prd-2", "loc-merkez"), 0);
    }

    @Test public void historyOrderIsContinuedCorrectedAndSentForApproval() throws Exception {
        MainActivity activity = paired("main");
        // The tap matches this text in full, both lines joined by a newline, so it must equal the
        // history row exactly.
        String row = "İE-2025-0141 · 34 KYH 101 · 02.06.2025\nDevam ediyor · Henüz onaya gönderilmedi";
        act(activity, "İş emri geçmişi");
        act(activity, "Listeyi yenile");
        act(activity, row);
        assertShows(activity, "İş emri devam ediyor. Malzeme ekleyin veya işi bitirip onaya gönderin.");
        act(activity, "Malzeme eklemeye devam et");
        act(activity, "Barkod okut");
        scan(activity, "8690000000011");
        assertShows(activity, "İş emri: İE-2025-0141");
        issue(activity, "4");
        // Issues made while continuing an order carry its number.
        assertShows(activity, "Kaydedildi: Motor Yağı 15W-40 · 4 L · İE-2025-0141");
        scan(activity, null);

        act(activity, "Ana sayfaya dön");
        act(activity, "İş emri geçmişi");
        act(activity, "Listeyi yenile");
        act(activity, row);
        act(activity, "Düzelt");
        // The correction sets a new total, not a difference: 4 L becomes 3 and the spare litre
        // goes back, 416 + 1 = 417.
        type(activity, "Yeni toplam miktar", "3");
        type(activity, "Düzeltme nedeni", "Bir litre depoya döndü");
        act(activity, "Düzeltmeyi kontrol et");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Düzeltme kaydedildi; stok güncellendi.");
        assertShows(activity, "Motor Yağı 15W-40 · 3 L");
        assertEquals(417, desktop.stock("prd-1", "loc-merkez"), 0);

        act(activity, "Onaya gönder");
        assertShows(activity, "Kilometre bilgisini girin.");
        type(activity, "Kilometre", "58900");
        act(activity, "Onaya gönder");
        act(activity, "Kaydı onayla");
        // The sent order is read from orderHistory by its id.
        JSONObject order = StandInDesktop.find(desktop.array("orderHistory"), "job-1");
        assertEquals("submitted", order.optString("state"));
        assertEquals(58900, order.optDouble("km"), 0);
    }

    @Test public void madeniYaglarTerminalFindsThePlateByCompany() throws Exception {
        MainActivity activity = paired("oil");
        act(activity, "Periyodik yağlama"); // the vehicle tile of the Madeni Yağlar depot
        act(activity, "Çıkış deposu = Merkez Depo");
        // In the oil profile the plates are filtered by company, so a plate of another company is
        // not shown.
        act(activity, "Şirket = Ocak Nakliye Ltd.");
        assertShows(activity, "06 BRT 418");
        assertTrue(!TerminalHost.screen(activity).contains("34 KYH 101"));
        act(activity, "06 BRT 418");
        assertShows(activity, "İş emri İE-2025-0143 · Fren balatası kontrolü");
        // Once a plate with an open order is picked, the company chooser is no longer on screen.
        assertTrue(!TerminalHost.screen(activity).contains("Şirket"));
    }
}
