package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.json.JSONArray;
import org.junit.Test;

/** Documents read on the phone (tesseract stands in for ML Kit) into work orders or a service record. */
public class DocumentsTest extends TerminalTestBase {
    /** A service invoice for 34 KYH 101 with one line, its total in the given currency. */
    private static File invoice(String currency) throws Exception {
        return photoOf(26, "FATURA", "Satıcı: Demir Oto Servis Ltd. Şti.", "Fatura No: DOS2026000000012",
                "Fatura Tarihi: 10.03.2026", "Plaka: 34 KYH 101", "Açıklama Miktar Birim Fiyat KDV Tutar",
                "Fren bakımı 2 adet 500,00 %20 1.000,00", "KDV dahil toplam: 1.200,00 " + currency);
    }

    private MainActivity pickDocument(File file) throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Evrak");
        act(activity, "Fotoğraf / PDF seç");
        pick(activity, file);
        return activity;
    }

    private MainActivity photographInvoice(File file) throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Fatura fotoğrafı çek");
        photo(activity, file);
        assertShows(activity, "1. Fren bakımı · 2 Adet · 500 TL");
        return activity;
    }

    private static File workOrderPaper() throws Exception {
        return photoOf(26, "Plaka: 34 KYH 101", "Tarih: 12.03.2026", "KM: 58900", "Motor Yağı 15W-40 5 L");
    }

    /** A PDF of the paper: one page holding the photo, a point a pixel. */
    private static File pdfOf(File photo) throws Exception {
        File file = File.createTempFile("paper-", ".pdf");
        file.deleteOnExit();
        try (PDDocument document = new PDDocument()) {
            PDImageXObject image = PDImageXObject.createFromFileByContent(photo, document);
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

    private void becomesAWorkOrder(File paper) throws Exception {
        MainActivity activity = pickDocument(paper);
        assertShows(activity, "Doğrula ve devam et");
        act(activity, "Taslağa dön");
        act(activity, "İş emirlerini doldur");
        assertShows(activity, "1. gün · 34 KYH 101 · 12 Mart 2026");
        act(activity, "Bu iş emri kağıdındaki alanları ve malzemeleri evrakla karşılaştırdım.");
        act(activity, "Doğrula ve devam et");
        assertShows(activity, "Motor Yağı 15W-40 · 5 L · Merkez Depo ✓");
        act(activity, "Son kontrol");
        act(activity, "Kaydı onayla");
        assertShows(activity, "1 iş emri Canlı iş emri bölümüne kaydedildi.");
        assertEquals(415, desktop.stock("prd-1", "loc-merkez"), 0);
    }

    @Test public void documentNamingNoKnownPlateMakesNoWorkOrder() throws Exception {
        MainActivity activity = pickDocument(photoOf(26, "Plaka: 35 ZZ 999", "Tarih: 12.03.2026", "Motor Yağı 15W-40 5 L"));
        assertShows(activity, "Plaka ve tarih grupları okunamadı.");
        assertFalse(TerminalHost.screen(activity).contains("İş emri kağıdını incele"));
        assertEquals(420, desktop.stock("prd-1", "loc-merkez"), 0);
    }

    @Test public void invoicePhotoIsSavedAsAServiceRecord() throws Exception {
        MainActivity activity = photographInvoice(invoice("TL"));
        act(activity, "Onayla ve Hizmet / İşçilik'e aktar");
        assertShows(activity, "Hizmet / İşçilik kaydı");
        assertShows(activity, "Demir Oto Servis Ltd. Şti.\nDOS2026000000012");
        assertShows(activity, "Toplam: 1200 TRY");
        act(activity, "Kaydı kapat");
        act(activity, "Kaydı aç"); // from the receipt
        assertShows(activity, "Toplam: 1200 TRY");
        JSONArray records = desktop.array("invoiceRecords");
        assertEquals(1, records.length());
        assertEquals("34 KYH 101", records.getJSONObject(0).getString("plate"));
    }

    @Test public void invoiceInAnotherCurrencyIsRefused() throws Exception {
        MainActivity activity = photographInvoice(invoice("EUR"));
        act(activity, "Onayla ve Hizmet / İşçilik'e aktar");
        assertShows(activity, "Evraktaki para birimini kontrol edin. Merkez bu işlemde yalnızca TRY destekliyor.");
        assertEquals(0, desktop.array("invoiceRecords").length());
    }
}
