package com.vellebex.reader;

import static org.junit.Assert.assertEquals;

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
        assertShows(activity, "Kalan stok: 415");
        act(activity, "Kaydı onayla");
        assertShows(activity, "Kaydedildi: Motor Yağı 15W-40 · 5 L.");
        assertEquals(415, desktop.stock("prd-1", "loc-merkez"), 0);
    }

    @Test public void stockOutRefusesAnEmptyQuantityAndMoreThanTheStock() throws Exception {
        MainActivity activity = operation("Stok Çıkışı");
        act(activity, "Şantiye Deposu (Kuzey Ocak)");
        find(activity, "yakıt filtresi");
        act(activity, "Kontrol et");
        assertShows(activity, "Geçerli miktar yazın. Örnek: 1 veya 1,5");
        type(activity, "Miktar", "4");
        act(activity, "Kontrol et");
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
        assertEquals(280, desktop.stock("prd-2", "loc-merkez"), 0);
        assertEquals(20, desktop.stock("prd-2", "loc-santiye"), 0);
    }
}
