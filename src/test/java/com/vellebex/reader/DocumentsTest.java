/*
 * Drives the reader's document flows end to end through MainActivity against the desktop held by
 * TerminalTestBase. A paper or invoice is drawn as an image, or wrapped in a PDF. It is picked or
 * photographed, then reviewed on screen. Its effect is checked in on-screen text and in the
 * desktop's stock or invoice records. pickDocument and photographInvoice share the pairing and
 * navigation steps, and becomesAWorkOrder runs one review path for the photo and PDF forms, so
 * both must give the same result. One test drives DocumentPreviewView directly with built touch
 * events and compares rendered bitmaps.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Documents read on the phone (tesseract stands in for ML Kit) into work orders or a service record. */
public class DocumentsTest extends TerminalTestBase {
    /** A service invoice for 34 KYH 101 with one line, its total in the given currency. */
    private static File invoice(String currency) throws Exception {
        // The line holds 2 units at 500,00 with 20% VAT, so it is 1.000,00 net and 1.200,00 gross;
        // the tests expect that gross back as 1200 TRY, and only the currency word on the last
        // line varies.
        return photoOf(26, "FATURA", "Satıcı: Demir Oto Servis Ltd. Şti.", "Fatura No: DOS2026000000012",
                "Fatura Tarihi: 10.03.2026", "Plaka: 34 KYH 101", "Açıklama Miktar Birim Fiyat KDV Tutar",
                "Fren bakımı 2 adet 500,00 %20 1.000,00", "KDV dahil toplam: 1.200,00 " + currency);
    }

    /**
     * Pairs as main, opens the document page and picks the file, then returns wherever reading
     * that file leads, so each caller asserts its own outcome.
     */
    private MainActivity pickDocument(File file) throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Evrak");
        act(activity, "Fotoğraf / PDF seç");
        pick(activity, file);
        return activity;
    }

    /**
     * Photographs the invoice from the main screen and waits for the read line, so every caller
     * starts from a parsed invoice; the 500 TL unit price is the one built in invoice.
     */
    private MainActivity photographInvoice(File file) throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Fatura fotoğrafı çek");
        photo(activity, file);
        assertShows(activity, "1. Fren bakımı · 2 Adet · 500 TL");
        return activity;
    }

    /**
     * The photo and PDF tests use this one paper; its plate must be known to the desktop, unlike
     * 35 ZZ 999 below, and its 5 L of oil is what the stock check subtracts.
     */
    private static File workOrderPaper() throws Exception {
        return photoOf(26, "Plaka: 34 KYH 101", "Tarih: 12.03.2026", "KM: 58900", "Motor Yağı 15W-40 5 L");
    }

    /** A PDF of the paper: one page holding the photo, a point a pixel. */
    private static File pdfOf(File photo) throws Exception {
        File file = File.createTempFile("paper-", ".pdf");
        file.deleteOnExit();
        try (PDDocument document = new PDDocument()) {
            PDImageXObject image = PDImageXObject.createFromFileByContent(photo, document);
            // The page is sized in PDF points from the image's pixel width and height, so drawing
            // at the origin without scaling covers the page exactly.
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(image, 0, 0);
            }
            document.save(file);
        }
        return file;
    }

    @Test public void documentPhotoBecomesAWorkOrderAfterThePaperReview() throws Exception {
        becomesAWorkOrder(workOrderPaper());
    }

    @Test public void documentPdfBecomesTheSameWorkOrder() throws Exception {
        becomesAWorkOrder(pdfOf(workOrderPaper()));
    }

    /**
     * The photo and PDF tests share this path, so both inputs must reach the same screens and the
     * same stock result.
     */
    private void becomesAWorkOrder(File paper) throws Exception {
        MainActivity activity = pickDocument(paper);
        assertShows(activity, "Doğrula ve devam et");
        // After the verify button shows, the test steps back to the draft and into filling the
        // work orders, which reaches the per-paper review with the parsed day, plate and date.
        act(activity, "Taslağa dön");
        act(activity, "İş emirlerini doldur");
        assertShows(activity, "1. gün · 34 KYH 101 · 12 Mart 2026");
        // Ticks the statement that fields and materials were compared with the document, then
        // verifies, which leads to the material line with its store.
        act(activity, "Bu iş emri kağıdındaki alanları ve malzemeleri evrakla karşılaştırdım.");
        act(activity, "Doğrula ve devam et");
        assertShows(activity, "Motor Yağı 15W-40 · 5 L · Merkez Depo ✓");
        act(activity, "Son kontrol");
        act(activity, "Kaydı onayla");
        assertShows(activity, "1 iş emri Canlı iş emri bölümüne kaydedildi.");
        // Stock of prd-1 at loc-merkez starts at 420, as the unknown-plate test shows; saving the
        // order takes the 5 L of oil, leaving 415, compared with zero tolerance.
        assertEquals(415, desktop.stock("prd-1", "loc-merkez"), 0);
    }

    /** One touch event of pointers 0, 1, … at the given x, y pairs. */
    private static MotionEvent touch(int action, float... xy) {
        // An odd-length xy drops its last value; pointer i gets id i and the coordinates at 2i and
        // 2i+1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Both times are 0, meta and button state 0, precisions 1, and device, edge flags, source
        // and flags 0; only the action, pointer count, ids and coordinates vary.
        return MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Bitmap drawn(DocumentPreviewView view) {
        // 200 by 200 matches the layout bounds, so the whole view is captured for sameAs.
        Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    @Test public void pinchEndingWithTheFirstFingerLeavesThePreviewInPlace() {
        Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLUE);
        DocumentPreviewView view = new DocumentPreviewView(RuntimeEnvironment.getApplication(), page);
        view.layout(0, 0, 200, 200);
        Bitmap before = drawn(view);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        // Index 1 shifted into the action marks pointer 1 going down at 150,150 while pointer 0
        // stays at 50,50.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 150, 150));
        // With no index bits this is pointer index 0, the first finger, lifting while pointer 1
        // stays down.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 50, 50, 150, 150));
        // The finger that stays down, now the only one, has not moved.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 150));
        // Equal bitmaps mean the view neither panned nor zoomed; a view still tracking pointer 0
        // at 50,50 would take the move to 150,150 as a 100-pixel drag.
        assertTrue(before.sameAs(drawn(view)));
    }

    @Test public void documentNamingNoKnownPlateMakesNoWorkOrder() throws Exception {
        // 35 ZZ 999 is not a plate the desktop holds, so no plate and date group can be formed.
        MainActivity activity = pickDocument(photoOf(26, "Plaka: 35 ZZ 999", "Tarih: 12.03.2026", "Motor Yağı 15W-40 5 L"));
        assertShows(activity, "Plaka ve tarih grupları okunamadı.");
        // The review screen never appears and stock stays at its starting 420.
        assertFalse(TerminalHost.screen(activity).contains("İş emri kağıdını incele"));
        assertEquals(420, desktop.stock("prd-1", "loc-merkez"), 0);
    }

    @Test public void invoicePhotoIsSavedAsAServiceRecord() throws Exception {
        MainActivity activity = photographInvoice(invoice("TL"));
        act(activity, "Onayla ve Hizmet / İşçilik'e aktar");
        assertShows(activity, "Hizmet / İşçilik kaydı");
        assertShows(activity, "Demir Oto Servis Ltd. Şti.\nDOS2026000000012");
        // TL on the paper comes back as TRY, and 1200 is the 1.200,00 gross.
        assertShows(activity, "Toplam: 1200 TRY");
        act(activity, "Kaydı kapat");
        act(activity, "Kaydı aç"); // from the receipt
        assertShows(activity, "Toplam: 1200 TRY");
        // Exactly one record reaches the desktop, carrying the plate read from the paper.
        JSONArray records = desktop.array("invoiceRecords");
        assertEquals(1, records.length());
        assertEquals("34 KYH 101", records.getJSONObject(0).getString("plate"));
    }

    @Test public void readInvoiceLeftUnsavedOpensAgainAfterTheProcessEnds() throws Exception {
        photographInvoice(invoice("TL"));
        // After restarting and unlocking with the PIN, the read but unsaved invoice line shows
        // again.
        MainActivity activity = restarted();
        type(activity, "6 haneli PIN", "482913");
        act(activity, "Terminali aç");
        assertShows(activity, "1. Fren bakımı · 2 Adet · 500 TL");
    }

    @Test public void invoiceInAnotherCurrencyIsRefused() throws Exception {
        MainActivity activity = photographInvoice(invoice("EUR"));
        act(activity, "Onayla ve Hizmet / İşçilik'e aktar");
        assertShows(activity, "Evraktaki para birimini kontrol edin. Merkez bu işlemde yalnızca TRY destekliyor.");
        // The refusal leaves the desktop's invoice records empty.
        assertEquals(0, desktop.array("invoiceRecords").length());
    }
}
