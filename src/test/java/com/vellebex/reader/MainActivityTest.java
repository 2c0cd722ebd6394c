/*
 * Covers first start, PIN unlock, pairing by a scanned QR and the heartbeat's connection status on
 * MainActivity. connectionPage starts fresh and opens the connection page. pair starts
 * StandInDesktop at TerminalHost.DESKTOP_IP and feeds its pairing QR to the scanner, so the
 * desktop is running before the scan.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.vellebex.reader.stubs.StandInDesktop;

import org.junit.Test;

public class MainActivityTest extends TerminalTestBase {
    private void pair(MainActivity activity) throws Exception {
        desktop = StandInDesktop.start(TerminalHost.DESKTOP_IP);
        scanQr(activity, desktop.pairingQr());
    }

    private static MainActivity connectionPage() throws Exception {
        MainActivity activity = firstStart();
        act(activity, "Bağlantı");
        return activity;
    }

    @Test public void firstStartSetsPinThenUnlocksToHome() throws Exception {
        MainActivity activity = firstStart();
        assertShows(activity, "Eşleştirme bekleniyor");
        assertShows(activity, "Alan bilgisi bekleniyor");
        assertShows(activity, "Başlamak için Bağlantı bölümünden bilgisayarla eşleştirin.");

        // A second start is a cold start that asks for the PIN firstStart set; a wrong PIN is
        // refused, 482913 unlocks, and with no pairing yet the home page asks to pair.
        MainActivity cold = start();
        assertShows(cold, "Hoş geldiniz");
        EditText pin = (EditText) TerminalHost.find(cold.getWindow().getDecorView(),
                v -> v instanceof EditText && "6 haneli PIN".contentEquals(((EditText) v).getHint()));
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod); // the PIN stays masked
        TerminalHost.type(cold, "6 haneli PIN", "111111");
        act(cold, "Terminali aç");
        assertShows(cold, "PIN yanlış.");
        TerminalHost.type(cold, "6 haneli PIN", "482913");
        act(cold, "Terminali aç");
        assertShows(cold, "Bilgisayarla eşleştirin");
    }

    @Test public void pairsByScannedQrThenConnects() throws Exception {
        MainActivity activity = connectionPage();
        pair(activity);
        assertShows(activity, "Bilgisayar eşleşti. Stok işleminizi seçebilirsiniz.");
        assertShows(activity, "Merkeze bağlı");
        assertShows(activity, "Tüm depolar");
        act(activity, "Menü");
        act(activity, "Bağlantı");
        assertShows(activity, "Eşleşme kayıtlı · Wi-Fi: " + TerminalHost.DESKTOP_IP);
        // After pairing, the connection page reports the saved pairing with the desktop's address,
        // and Bağlan checks the link again.
        act(activity, "Bağlan");
        assertShows(activity, "Bilgisayar bağlantısı hazır.");
        assertShows(activity, "Bağlantı başarılı");
    }

    @Test public void wrongOrCancelledQrLeavesTerminalUnpaired() throws Exception {
        MainActivity activity = connectionPage();
        // A null scan result is the cancelled case; JSON carrying only a version and a port is
        // rejected as not a pairing code, and the terminal stays unpaired after both.
        scanQr(activity, null);
        assertShows(activity, "QR okutma iptal edildi.");
        scanQr(activity, "{\"version\":1,\"port\":4790}");
        assertShows(activity, "Vellebex eşleştirme QR kodu değil.");
        assertShows(activity, "Henüz eşleştirilmedi.");
    }

    @Test public void heartbeatTurnsChipOfflineWhenDesktopStops() throws Exception {
        MainActivity activity = connectionPage();
        pair(activity);
        assertShows(activity, "Merkeze bağlı");
        // The heartbeat alone notices the stopped desktop, with no tap, and switches the status to
        // offline.
        desktop.stop();
        desktop = null;
        assertShows(activity, "Merkeze bağlantı yok");
    }
}
