/*
 * Drives stock-in end to end through MainActivity. Each test pairs a fresh terminal with the main
 * profile, then opens Stok Girişi and a depot. It fills the form by its labels, and checks both
 * the screen text and the stock and material cards the desktop stores. The flow is search or scan,
 * quantity and price, Kontrol et for a quote, then Kaydı onayla to save. card() reads a saved
 * product back by barcode, so the test can check the price written to the card.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Stock in with pricing through MainActivity against the stand-in desktop. */
public class StockInTest extends TerminalTestBase {
    private MainActivity stockIn(String depot) throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Stok Girişi");
        act(activity, depot);
        return activity;
    }

    private static void find(MainActivity activity, String text) throws Exception {
        type(activity, "Malzeme adı, stok kodu veya barkod", text);
        act(activity, "Ara");
    }

    @Test public void existingProductWithPriceAndVatUpdatesTheCardPrice() throws Exception {
        MainActivity activity = stockIn("Merkez Depo");
        find(activity, "motor yağı");
        type(activity, "Miktar", "10");
        type(activity, "Birim alış fiyatı", "160");
        // The line total is quantity times the typed unit price before any VAT: 10 × 160 =
        // 1600.00.
        assertShows(activity, "Satır tutarı: 1600.00 TL");
        act(activity, "KDV = KDV hariç");
        act(activity, "Kart fiyatını güncelle");
        // With the price marked VAT-excluded, the check adds VAT. 160 becomes 192, a 20% rate, and
        // 10 × 192 gives the 1920 total.
        act(activity, "Kontrol et");
        assertShows(activity, "Birim alış fiyatı, KDV dahil (TL): 192");
        assertShows(activity, "KDV dahil tutar: 1920");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Kaydedildi: Motor Yağı 15W-40 · 10 L.");
        // Merkez Depo shows 420 L of this oil in the search test, so the save adds the 10: 420 +
        // 10 = 430.
        assertEquals(430, desktop.stock("prd-1", "loc-merkez"), 0);
        // Because Kart fiyatını güncelle was on, the card takes the VAT-included 192, not the
        // typed 160.
        assertEquals(192, card("8690000000011").optDouble("unitPrice"), 0);
    }

    @Test public void anUnknownScannedBarcodeOpensANewCard() throws Exception {
        MainActivity activity = stockIn("Merkez Depo");
        act(activity, "Barkod okut");
        // No card has this barcode, so the scan leads to the new-card form, whose labels differ
        // from the search form's (Birim fiyatı, Giriş miktarı).
        scan(activity, "8690000001234");
        type(activity, "Malzeme adı", "Gres Yağı EP2");
        act(activity, "Birim = Kg");
        act(activity, "Yapı grubu = Alt yapı");
        act(activity, "Kategori = Katı yağ");
        type(activity, "Birim fiyatı", "100");
        act(activity, "KDV = KDV hariç");
        type(activity, "KDV oranı (%)", "20");
        type(activity, "Giriş miktarı", "12");
        act(activity, "Kontrol et");
        // 100 excluding 20% VAT is 120 per Kg, and 12 × 120 = 1440; the new card then stores the
        // 120.
        assertShows(activity, "KDV dahil tutar: 1440");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Yeni malzeme kartı ve stok girişi kaydedildi: Gres Yağı EP2 · 12 Kg.");
        find(activity, "gres");
        assertShows(activity, "Merkez Depo: 12 Kg");
        assertEquals(120, card("8690000001234").optDouble("unitPrice"), 0);
    }

    @Test public void aClothingPresetTakesANextSize() throws Exception {
        MainActivity activity = stockIn("Personel Giysi ve Koruyucu Elbiseler");
        act(activity, "Pantolon");
        act(activity, "Barkod okut");
        scan(activity, "8690000002001");
        act(activity, "Beden / numara = L");
        type(activity, "Birim fiyatı", "450");
        type(activity, "Giriş miktarı", "5");
        act(activity, "Kontrol et");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Yeni malzeme kartı ve stok girişi kaydedildi: Pantolon · 5 Adet.");
        // Sonraki beden keeps the preset's fields, so the 450 price carries over and only a
        // barcode, size and quantity are entered.
        act(activity, "Sonraki beden");
        assertShows(activity, "[Birim fiyatı: 450]");
        act(activity, "Barkod okut");
        scan(activity, "8690000002002");
        act(activity, "Beden / numara = XL");
        type(activity, "Giriş miktarı", "3");
        act(activity, "Kontrol et");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Yeni malzeme kartı ve stok girişi kaydedildi: Pantolon · 3 Adet.");
        JSONObject first = card("8690000002001"), next = card("8690000002002");
        assertEquals("L", first.optString("size"));
        assertEquals("XL", next.optString("size"));
        assertEquals("clothing", next.optString("itemKind"));
        // The second size is a separate card whose id the desktop assigns, so its stock is read
        // through that id.
        assertEquals(3, desktop.stock(next.getString("id"), "loc-giysi"), 0);
    }

    @Test public void aBadPriceAndAnExcludedPriceWithoutRateAreRefused() throws Exception {
        MainActivity activity = stockIn("Merkez Depo");
        find(activity, "hidrolik");
        type(activity, "Miktar", "2");
        // A comma decimal written with a dot thousands separator is refused before any quote is
        // made.
        type(activity, "Birim alış fiyatı", "1.250,50");
        act(activity, "Kontrol et");
        assertShows(activity, "Birim fiyatını 27 veya 27,50 gibi yazın; binlik ayırıcı kullanmayın.");
        assertNull(activity.model.quote);
        type(activity, "Birim alış fiyatı", "150");
        act(activity, "KDV = KDV hariç");
        // Clearing the rate leaves a VAT-excluded price with no rate to add, which is also
        // refused.
        type(activity, "KDV oranı (%)", "");
        act(activity, "Kontrol et");
        assertShows(activity, "KDV hariç fiyat için KDV oranını seçin.");
        assertNull(activity.model.quote);
        // Neither refusal reached the desktop, so the hydraulic oil stays at 300.
        assertEquals(300, desktop.stock("prd-2", "loc-merkez"), 0);
    }

    @Test public void theTyreDepotChecksTheTyreCondition() throws Exception {
        MainActivity activity = stockIn("Lastik / Merkez");
        act(activity, "Barkod okut");
        scan(activity, "8690000000042");
        type(activity, "Miktar", "2");
        // This barcode does not belong to the Kaplama condition, so the check is refused; after
        // switching to Sıfır lastik the same scan passes.
        act(activity, "Lastik durumu = Kaplama");
        act(activity, "Kontrol et");
        assertShows(activity, "Bu barkod seçilen lastik durumuna ait değil.");
        act(activity, "Lastik durumu = Sıfır lastik");
        act(activity, "Kontrol et");
        assertShows(activity, "Lastik durumu: Sıfır lastik");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Kaydedildi: Lastik 315/80 R22.5 · 2 Adet.");
        assertEquals(10, desktop.stock("prd-6", "loc-lastik"), 0);
    }

    /** The desktop's material card with this barcode. */
    private JSONObject card(String barcode) throws Exception {
        // Reads the product list again on each call and returns the first entry whose barcode
        // matches.
        JSONArray products = desktop.array("products");
        for (int i = 0; i < products.length(); i++) {
            if (barcode.equals(products.getJSONObject(i).optString("barcode"))) return products.getJSONObject(i);
        }
        // assertNotNull on a literal null always throws with the message, so a missing card fails
        // the test here.
        assertNotNull("no card with barcode " + barcode, null);
        return null;
    }
}
