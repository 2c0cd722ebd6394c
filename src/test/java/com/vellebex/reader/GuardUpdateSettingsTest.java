/*
 * Drives MainActivity on a paired terminal through the GUARD help page and its notifications, the
 * update page, settings with the PIN, and the connection page's barcode reader mode. It checks
 * both the texts shown and what the desktop recorded. Most tests begin at menuPage, which pairs as
 * the main terminal, waits until the terminal is connected and opens one menu entry. The
 * desktop.guard switches set up a desktop reply before the step that fetches it, so each switch
 * must come before the matching tap.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** GUARD help and notifications, the app update, settings, the PIN and reader mode through MainActivity. */
public class GuardUpdateSettingsTest extends TerminalTestBase {
    /**
     * Waits for the connected text before opening the menu, so the page loads while the desktop
     * link is up; the returned activity is the same instance that was paired.
     */
    private MainActivity menuPage(String page) throws Exception {
        MainActivity activity = paired("main");
        assertShows(activity, "Merkeze bağlı");
        act(activity, "Menü");
        act(activity, page);
        return activity;
    }

    @Test public void guardAnswersFromTheDesktopAndKeepsAnUnansweredQuestionForReview() throws Exception {
        MainActivity activity = menuPage("GUARD · Yardım");
        type(activity, "Sorunuzu yazın", "Dolum talebi onay bekliyor");
        act(activity, "Sor");
        assertShows(activity, "Dolum talebi yönetici onayından sonra");
        assertShows(activity, "Ana bilgisayardaki GUARD yardımı.");
        type(activity, "Sorunuzu yazın", "Kantin menüsü nerede"); // no note answers it
        act(activity, "Sor");
        assertShows(activity, "Soru yönetici incelemesine kaydedildi.");
        // The unanswered question is kept: the desktop's review list holds a JSON entry with the
        // exact question text.
        assertTrue(desktop.guard.guardQuestions().toString().contains("\"question\":\"Kantin menüsü nerede\""));
    }

    @Test public void guardRefusesAnEmptyQuestion() throws Exception {
        MainActivity activity = menuPage("GUARD · Yardım");
        act(activity, "İncelemeye gönder");
        assertShows(activity, "Önce incelenmesini istediğiniz soruyu yazın.");
        // With the field still empty, neither the review button nor Sor may post anything, so the
        // desktop keeps zero questions.
        act(activity, "Sor");
        assertEquals(0, desktop.guard.guardQuestions().length());
    }

    @Test public void guardNotificationIsShownThenMarkedRead() throws Exception {
        MainActivity activity = paired("main");
        assertShows(activity, "GUARD: 1 okunmamış bildirim.");
        // The unread notice shows right after pairing; closing the banner does not mark it read,
        // only Okundu on the GUARD page does.
        act(activity, "Kapat");
        act(activity, "Menü");
        act(activity, "GUARD · Yardım");
        assertShows(activity, "Günlük yedekleme dün gece tamamlanmadı.");
        act(activity, "Okundu");
        assertShows(activity, "Okunmamış bildirim yok");
    }

    @Test public void updateSignedByTheInstalledAppsKeyIsHandedToTheInstaller() throws Exception {
        MainActivity activity = menuPage("Güncelleme");
        assertShows(activity, "Yüklü sürüm: 0.4.129");
        // The installed version is checked before any offer exists; the newer offer must be
        // switched on before Güncelle, since that tap fetches it.
        desktop.guard.offerNewerUpdate(true);
        act(activity, "Güncelle");
        assertShows(activity, "İndirme ve güvenlik kontrolü tamamlandı. Android ekranında Güncelle'ye dokunun.");
        // A passing update ends in an ACTION_VIEW intent on the app's own content URI with the APK
        // MIME type; the bytes read back through that URI must be as many as in the APK the
        // desktop served.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.vellebex.reader.updates/terminal.apk", String.valueOf(installer.getData()));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(java.nio.file.Files.size(java.nio.file.Paths.get("target/update/update-142.apk")),
                activity.getContentResolver().openInputStream(installer.getData()).readAllBytes().length);
    }

    @Test public void updateSignedByAnotherKeyIsRefused() throws Exception {
        MainActivity activity = menuPage("Güncelleme");
        desktop.guard.offerNewerUpdate(true);
        desktop.guard.otherKeyUpdate(true);
        act(activity, "Güncelle");
        assertShows(activity, "Güncelleme tamamlanamadı: Güncellemenin uygulama imzası veya sürümü uyuşmuyor.");
        // Drains every started activity, not only the next, so that no installer view was launched
        // at any point.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        }
    }

    @Test public void updateWhoseSha256DoesNotMatchIsRefused() throws Exception {
        MainActivity activity = menuPage("Güncelleme");
        desktop.guard.offerNewerUpdate(true);
        // The signature matches here but the served hash differs, so the refusal comes from the
        // download check with its own message.
        desktop.guard.wrongUpdateHash(true);
        act(activity, "Güncelle");
        assertShows(activity, "Güncelleme tamamlanamadı: İndirilen güncelleme doğrulanamadı.");
    }

    @Test public void themeIsAppliedByRecreatingAndThePinIsChanged() throws Exception {
        MainActivity activity = menuPage("Ayarlar");
        // Choosing a theme recreates the activity: the old instance is dropped, and every later
        // step must use the one shown() returns.
        act(activity, "Tema = Koyu");
        MainActivity dark = shown();
        assertNotSame(activity, dark);
        assertShows(dark, "Koyu");
        act(dark, "PIN değiştir");
        type(dark, "6 haneli PIN", "482913");
        // The change first verifies the current PIN 482913; after locking, that old PIN is refused
        // and only the new 135790 opens the terminal.
        act(dark, "Mevcut PIN ile doğrula");
        assertShows(dark, "Yeni PIN belirleyin");
        type(dark, "6 haneli PIN", "135790");
        type(dark, "Yeni PIN tekrar", "135790");
        act(dark, "PIN belirle ve devam et");
        act(dark, "Menü");
        act(dark, "Kilitle");
        type(dark, "6 haneli PIN", "482913");
        act(dark, "Terminali aç");
        assertShows(dark, "PIN yanlış.");
        type(dark, "6 haneli PIN", "135790");
        act(dark, "Terminali aç");
        assertShows(dark, "İşlemler");
    }

    @Test public void desktopPinResetAsksForANewPin() throws Exception {
        MainActivity activity = paired("main");
        assertShows(activity, "Merkeze bağlı");
        // The reset is pushed from the desktop while home is open; after the new PIN is set the
        // terminal is back home and still connected, without pairing again.
        desktop.guard.requestPinReset();
        assertShows(activity, "Yeni PIN belirleyin");
        type(activity, "6 haneli PIN", "246802");
        type(activity, "Yeni PIN tekrar", "246802");
        act(activity, "PIN belirle ve devam et");
        assertShows(activity, "İşlemler");
        assertShows(activity, "Merkeze bağlı");
    }

    @Test public void readerModeSendsAScanToTheDesktopsOpenWorkOrder() throws Exception {
        MainActivity activity = menuPage("Bağlantı");
        act(activity, "Bilgisayarı bul / Bağlan");
        assertShows(activity, "İş emri: İE-2025-0141 · Periyodik bakım 60.000 km");
        act(activity, "Barkod okut");
        scan(activity, "8690000000011");
        assertShows(activity, "Barkod bilgisayara gönderildi.");
        // The scan is stored under job-1, the work order shown when reader mode opened.
        assertEquals("8690000000011", desktop.guard.scans("job-1").getJSONObject(0).getString("code"));
    }

    @Test public void readerScanIsRefusedWhenTheWorkOrderChanged() throws Exception {
        MainActivity activity = menuPage("Bağlantı");
        act(activity, "Bilgisayarı bul / Bağlan");
        act(activity, "Barkod okut");
        // The desktop switches to job-2 after reader mode opened but before the scan, so the
        // terminal refuses, keeps the code pending for deletion, and neither job receives it: the
        // two lists sum to zero.
        desktop.guard.selectJob("job-2");
        scan(activity, "8690000000011");
        assertShows(activity, "İş emri değişti.");
        assertShows(activity, "Bekleyen barkodu sil");
        assertEquals(0, desktop.guard.scans("job-1").length() + desktop.guard.scans("job-2").length());
    }
}
