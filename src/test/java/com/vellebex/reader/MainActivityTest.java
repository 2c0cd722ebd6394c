package com.vellebex.reader;

import static org.junit.Assert.assertTrue;

import com.vellebex.reader.stubs.StandInDesktop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInDesktop desktop;

    @Before public void device() throws Exception {
        TerminalHost.installDevice();
    }

    @After public void stopDesktop() {
        if (desktop != null) desktop.stop();
    }

    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TerminalHost.settle(activity);
        return activity;
    }

    private static void assertShows(MainActivity activity, String text) throws Exception {
        assertTrue("expected \"" + text + "\" in:\n" + TerminalHost.screen(activity), TerminalHost.await(activity, text));
    }

    private static void act(MainActivity activity, String tap) throws Exception {
        TerminalHost.tap(activity, tap);
        TerminalHost.settle(activity);
    }

    /** A first start: the PIN is set, typed twice. */
    private static MainActivity firstStart() throws Exception {
        MainActivity activity = start();
        assertShows(activity, "Yeni PIN belirleyin");
        TerminalHost.type(activity, "6 haneli PIN", "482913");
        TerminalHost.type(activity, "Yeni PIN tekrar", "482913");
        act(activity, "PIN belirle ve devam et");
        return activity;
    }

    private static MainActivity connectionPage() throws Exception {
        MainActivity activity = firstStart();
        act(activity, "Bağlantı");
        return activity;
    }

    /** Opens the scanner from the connection page and answers it with code (null cancels). */
    private static void scanQr(MainActivity activity, String code) throws Exception {
        act(activity, "QR eşleştir");
        TerminalHost.scan(activity, code);
        TerminalHost.settle(activity);
    }

    private void pair(MainActivity activity) throws Exception {
        desktop = StandInDesktop.start(TerminalHost.DESKTOP_IP);
        scanQr(activity, desktop.pairingQr());
    }

    @Test public void firstStartSetsPinThenUnlocksToHome() throws Exception {
        MainActivity activity = firstStart();
        assertShows(activity, "Eşleştirme bekleniyor");
        assertShows(activity, "Alan bilgisi bekleniyor");
        assertShows(activity, "Başlamak için Bağlantı bölümünden bilgisayarla eşleştirin.");

        MainActivity cold = start();
        assertShows(cold, "Hoş geldiniz");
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
        act(activity, "Bağlan");
        assertShows(activity, "Bilgisayar bağlantısı hazır.");
        assertShows(activity, "Bağlantı başarılı");
    }

    @Test public void wrongOrCancelledQrLeavesTerminalUnpaired() throws Exception {
        MainActivity activity = connectionPage();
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
        desktop.stop();
        desktop = null;
        assertShows(activity, "Merkeze bağlantı yok");
    }
}
