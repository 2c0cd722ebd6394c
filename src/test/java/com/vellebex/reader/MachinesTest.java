/*
 * Drives the machine workspaces of MainActivity: part and site cards read from photos, stock found
 * from a photo, 3D models built from photos, sketch purchase requests and web link suggestions.
 * workspace pairs as the main terminal and opens one home tile. takePhoto taps the camera button
 * and then delivers a picture made by photoOf, so the camera is always requested before a result
 * arrives. One test drives MachinePhoto3DPreview directly, without pairing.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The machine workspaces through MainActivity: photos from the camera, the desktop's replies. */
public class MachinesTest extends TerminalTestBase {
    private MainActivity workspace(String tile) throws Exception {
        MainActivity activity = paired("main");
        act(activity, tile);
        return activity;
    }

    private static void takePhoto(MainActivity activity, File photo) throws Exception {
        act(activity, "Fotoğraf çek");
        photo(activity, photo);
    }

    @Test public void partCardIsReadFromAPhotoAndSaved() throws Exception {
        MainActivity activity = workspace("Parça ve tesis tanıtımı");
        // Saving the card resets the photo count to 0, and Yeni taslak empties the note field, as
        // the bracketed field text shows.
        takePhoto(activity, photoOf(52, "Motor Yağı 15W-40", "Seri No: AB-1234"));
        assertShows(activity, "1 fotoğraf hazır");
        act(activity, "Yazıyı oku");
        assertShows(activity, "[Parça veya tesis adı: Motor Yağı 15W-40]");
        type(activity, "Not", "Depo rafı 3");
        act(activity, "Kartı kaydet");
        assertShows(activity, "Kart kaydedildi: PTK-000001");
        assertShows(activity, "0 fotoğraf hazır");
        act(activity, "Yeni taslak");
        assertShows(activity, "[Not: ]");
    }

    @Test public void stockIsIdentifiedByPhoto() throws Exception {
        MainActivity activity = workspace("Parça ve tesis tanıtımı");
        takePhoto(activity, photoOf(52, "8690000000035"));
        act(activity, "Fotoğrafla stok bul");
        assertShows(activity, "Yakıt Filtresi (Actros)\nFLT-A01 · Stok: 15 Adet");
    }

    @Test public void modelIsBuiltFromPhotosAndShown() throws Exception {
        MainActivity activity = workspace("Model atölyesi");
        File photo = photoOf(52, "Model");
        // The same file taken three times counts as three photos; the model button is used only
        // once three are ready.
        for (int i = 0; i < 3; i++) takePhoto(activity, photo);
        assertShows(activity, "3 fotoğraf hazır");
        act(activity, "3B model oluştur");
        assertShows(activity, "3B modeli göster");
        act(activity, "3B modeli göster");
        assertShows(activity, "3B model hazır.");
        assertShows(activity, "← Taslağa dön");
    }

    @Test public void modelShownWhileAnEarlierOneIsOpenStaysShown() throws Exception {
        MainActivity activity = start();
        // Two show calls in a row open the second preview while the first is still up; closing the
        // first must not destroy the WebView in the newest dialog.
        MachinePhoto3DPreview preview = new MachinePhoto3DPreview(activity, () -> true);
        preview.show(new byte[]{1});
        preview.show(new byte[]{2});
        TerminalHost.settle(activity);
        WebView page = (WebView) TerminalHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                view -> view instanceof WebView);
        assertFalse(shadowOf(page).wasDestroyCalled());
    }

    @Test public void sketchPurchaseRequestIsSent() throws Exception {
        MainActivity activity = workspace("Krokili talep");
        act(activity, "Araç = 34 KYH 101");
        type(activity, "Malzeme", "Hidrolik hortum");
        type(activity, "Talep miktarı", "2");
        takePhoto(activity, photoOf(52, "Kroki"));
        act(activity, "Talebi gönder");
        assertShows(activity, "Talep kaydedildi: KT-");
    }

    @Test public void cameraReturnForAnEarlierDraftIsDropped() throws Exception {
        MainActivity activity = workspace("Krokili talep");
        // The camera is requested under the old draft, then a new draft starts before the photo
        // returns; the late photo is refused and the new draft keeps zero photos.
        act(activity, "Fotoğraf çek");
        act(activity, "Yeni taslak");
        photo(activity, photoOf(52, "Kroki"));
        assertShows(activity, "Eski çekim bu taslağa eklenmedi.");
        assertShows(activity, "0 fotoğraf hazır");
    }

    @Test public void linkFromASourceNotAllowedIsNotShown() throws Exception {
        MainActivity activity = workspace("Parça ve tesis tanıtımı");
        type(activity, "İnternette aranacak parça", "hidrolik hortum");
        act(activity, "İnternet önerileri");
        // Suggestions pass through a list of allowed sources: one link is shown, one is dropped
        // with a count message, and the dropped title must not appear in the screen text.
        assertShows(activity, "hidrolik hortum · n11");
        assertShows(activity, "1 bağlantı izin verilen kaynaklardan olmadığı için gösterilmedi.");
        assertFalse(TerminalHost.screen(activity).contains("Yedek Parça Burada"));
    }
}
