/*
 * Exercises the fuel and AdBlue pump workspace of MainActivity from both sides. On the driver
 * terminal, a driver requests a fill, waits for approval and mints a one-time QR. On the admin
 * terminal, requests are approved, rejected and cancelled, and driver grants and passwords are
 * set. driverWithPin pairs as a driver, takes a setup code from desktop.pumps and sets a six-digit
 * PIN, so login can follow. newest reads the first entry of the desktop's request list, which
 * holds the newest request first. Requests are often created and approved directly on the desktop
 * before the terminal fetches their state.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** The fuel and AdBlue pump workspace through MainActivity: the driver terminal and the pump administrator. */
public class PumpsTest extends TerminalTestBase {
    private static final String DRIVER = "Mehmet Yılmaz · P-1001", PIN = "246810";

    /** A driver terminal on the fuel workspace whose driver has set his PIN with the desktop's setup code. */
    private MainActivity driverWithPin() throws Exception {
        MainActivity activity = paired("driver");
        // The setup code for emp-1 is minted before the driver is picked, because the form needs
        // it typed together with the new PIN entered twice.
        String code = desktop.pumps.startPinSetup("emp-1");
        act(activity, "Akaryakıt");
        act(activity, DRIVER);
        type(activity, "Kurulum kodu · 8 rakam", code);
        type(activity, "Yeni kişisel PIN · 6 rakam", PIN);
        type(activity, "Yeni PIN tekrar", PIN);
        act(activity, "PIN’i belirle");
        assertShows(activity, "Kişisel parola belirlendi. Adınızı seçip giriş yapın.");
        return activity;
    }

    private static void login(MainActivity activity, String pin) throws Exception {
        act(activity, DRIVER);
        type(activity, "Kişisel parola · 6 rakam", pin);
        act(activity, "Giriş yap");
    }

    /** The newest request on the desktop (the admin list's order). */
    private JSONObject newest() throws Exception {
        return desktop.pumps.requests().getJSONObject(0);
    }

    @Test public void driverRequestsApprovalMintsOneTimeQrCancelsAndLogsOut() throws Exception {
        MainActivity activity = driverWithPin();
        login(activity, PIN);
        assertShows(activity, "Şoför doğrulandı. Tanımlı plakanın güncel sayaçlarını girin.");
        act(activity, "Başka aracın QR etiketini okut");
        // Scanning another vehicle's QR label switches from the assigned plate; the km typed next
        // is stored on the request.
        scan(activity, "TANKORA-D6H4T2L8");
        assertShows(activity, "06 BRT 418");
        type(activity, "Güncel kilometre", "412350");
        act(activity, "Yönetici onayına gönder");
        assertShows(activity, "Yönetici onayı bekleniyor. Henüz dolum izni verilmedi.");
        assertEquals("pending", newest().getString("status"));
        assertEquals(412350, newest().getLong("km"));

        // The 40 litre cap is set on the desktop, and the driver sees it only after fetching the
        // current state.
        desktop.pumps.approve(newest().getString("id"), 40.0);
        act(activity, "Güncel durumu getir");
        assertShows(activity, "Azami 40 litre");
        act(activity, "Tek kullanımlık QR oluştur");
        assertShows(activity, "Tek kullanımlık QR hazır. Önceki QR artık geçersiz.");
        assertShows(activity, "saniye · Her yenilemede önceki QR iptal edilir");

        // Cancelling the request also revokes its QR codes; logging out then returns to the
        // product chooser.
        act(activity, "Talebi iptal et");
        act(activity, "Onayla");
        assertShows(activity, "Talep ve ona bağlı QR kodları iptal edildi.");
        assertEquals("revoked", newest().getString("status"));
        act(activity, "Şoför oturumunu kapat");
        act(activity, "Onayla");
        assertShows(activity, "Şoför oturumu kapandı. Yeni işlem için ürün seçin.");
        assertShows(activity, "Akaryakıt ve AdBlue");
    }

    @Test public void fillAtThePumpEndsTheSessionAndReturnsToTheChooser() throws Exception {
        MainActivity activity = driverWithPin();
        desktop.pumps.driverRequest("emp-1", "fuel", "veh-1", 58800, null);
        desktop.pumps.approve(newest().getString("id"), 40.0);
        login(activity, PIN);
        act(activity, "Güncel durumu getir");
        act(activity, "Tek kullanımlık QR oluştur");
        // The fill arrives as a desktop command with the first eight characters of the request id
        // and a litre amount written with a decimal comma; 38,5 is stored as 38.5, and the
        // terminal ends the session by itself.
        TerminalHost.desktop(activity, desktop, "pump-fill " + newest().getString("id").substring(0, 8) + " 38,5");
        assertShows(activity, "QR doğrulandı. Yeni işlem için Akaryakıt veya AdBlue seçin.");
        assertShows(activity, "Akaryakıt ve AdBlue");
        assertEquals(38.5, newest().getDouble("actualLitres"), 0);
    }

    @Test public void adminApprovesRejectsCancelsAndSetsDriverPermissionsAndPin() throws Exception {
        MainActivity activity = paired("admin");
        desktop.pumps.driverRequest("emp-1", "fuel", "veh-1", 58800, null);
        // emp-1's request carries 58800 km and emp-3's carries 7520 engine hours with no km; the
        // later one is the newest, so the admin acts on it first.
        desktop.pumps.driverRequest("emp-3", "fuel", "veh-2", 0, 7520L);
        act(activity, "Akaryakıt / AdBlue pompası");
        act(activity, "Akaryakıt");
        assertShows(activity, "Bekleyen onaylar · 2");
        act(activity, "Litre sınırı belirle (isteğe bağlı)"); // on the newest: Hasan Çelik's
        type(activity, "Örn. 40", "250");
        act(activity, "Kontrol et ve onayla");
        assertShows(activity, "Azami 250.0 litre");
        desktop.guard.requestPinReset(); // the approval tapped over the PIN screen runs once unlocked
        assertShows(activity, "Yeni PIN belirleyin");
        act(activity, "Onayla");
        type(activity, "6 haneli PIN", "246802");
        type(activity, "Yeni PIN tekrar", "246802");
        act(activity, "PIN belirle ve devam et");
        // The 250 typed into the cap field is stored as maxLitres on the approved request.
        assertShows(activity, "Dolum onaylandı. Şoför bu çalışma alanından QR oluşturabilir.");
        assertEquals("approved", newest().getString("status"));
        assertEquals(250, newest().getInt("maxLitres"));
        // Rejecting the other pending request, now at index 1, revokes it and leaves no pending
        // approvals; cancelling the approved one then revokes that one too.
        act(activity, "Talebi reddet");
        act(activity, "Onayla");
        assertShows(activity, "Bekleyen onaylar · 0");
        assertEquals("revoked", desktop.pumps.requests().getJSONObject(1).getString("status"));
        act(activity, "Onayı iptal et");
        act(activity, "Onayla");
        assertShows(activity, "Talep ve ona bağlı QR kodları iptal edildi.");
        assertEquals("revoked", newest().getString("status"));

        act(activity, "Akaryakıt şoför ve araç yetkileri");
        // Turning on Zeynep's fuel QR grant for 34 KYH 101 is what lists her on the password page.
        act(activity, "Zeynep Kaya · P-1004 · emp-4");
        act(activity, "Akaryakıt dolum QR yetkisi açık");
        act(activity, "34 KYH 101");
        act(activity, "Yetkiyi kaydet");
        assertShows(activity, "Dolum QR yetkileri kaydedildi.");
        act(activity, "Şoför parolasını belirle / değiştir");
        act(activity, "Zeynep Kaya · P-1004"); // offered only once her grant is on
        type(activity, "Yeni kişisel parola · 6 rakam", "135790");
        type(activity, "Parolayı tekrar girin", "135790");
        act(activity, "Kaydet");
        // Setting a driver's password from the admin side revokes that driver's earlier sessions
        // and QR codes.
        assertShows(activity, "Kişisel şoför parolası kaydedildi. Önceki oturumlar ve QR kodları iptal edildi.");
    }

    @Test public void wrongDriverPinIsRefused() throws Exception {
        MainActivity activity = driverWithPin();
        // 135790 is not the PIN driverWithPin set, so login fails and the session controls stay
        // hidden.
        login(activity, "135790");
        assertShows(activity, "Şoför parolası hatalı.");
        assertFalse(TerminalHost.screen(activity).contains("Şoför oturumunu kapat"));
        assertShows(activity, "Şoför girişi");
    }

    @Test public void expiredQrLeaseHidesTheCodeUntilANewOneIsMinted() throws Exception {
        MainActivity activity = driverWithPin();
        desktop.pumps.driverRequest("emp-1", "fuel", "veh-1", 58800, null);
        desktop.pumps.approve(newest().getString("id"), null);
        login(activity, PIN);
        act(activity, "Güncel durumu getir");
        act(activity, "Tek kullanımlık QR oluştur");
        assertShows(activity, "saniye · Her yenilemede önceki QR iptal edilir");

        // The phone's clock runs past the 120 s lease, in steps that leave the heartbeat time to answer.
        for (int second = 0; second <= 120; second += 3) {
            // second runs 0, 3, … 120, which makes 41 steps of 3 s, so the main looper moves 123
            // s, just past the 120 s lease; each real 150 ms sleep lets the desktop's replies
            // arrive between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(150);
        }
        // The status must still read connected, which shows that the code vanished because the
        // lease ran out and not because the link dropped; refreshing then mints a new code.
        TerminalHost.settle(activity);
        assertShows(activity, "Merkeze bağlı");
        assertFalse(TerminalHost.screen(activity).contains("saniye · Her yenilemede"));
        act(activity, "QR kodunu yenile");
        assertShows(activity, "saniye · Her yenilemede önceki QR iptal edilir");
    }
}
