package com.vellebex.reader;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void device() throws Exception {
        TerminalHost.installDevice();
    }

    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TerminalHost.settle(activity);
        return activity;
    }

    private static void assertShows(MainActivity activity, String text) {
        String screen = TerminalHost.screen(activity);
        assertTrue("expected \"" + text + "\" in:\n" + screen, screen.contains(text));
    }

    @Test public void firstStartSetsPinThenUnlocksToHome() throws Exception {
        MainActivity activity = start();
        assertShows(activity, "Yeni PIN belirleyin");
        TerminalHost.type(activity, "6 haneli PIN", "482913");
        TerminalHost.type(activity, "Yeni PIN tekrar", "482913");
        TerminalHost.tap(activity, "PIN belirle ve devam et");
        TerminalHost.settle(activity);
        assertShows(activity, "Eşleştirme bekleniyor");
        assertShows(activity, "Alan bilgisi bekleniyor");
        assertShows(activity, "Başlamak için Bağlantı bölümünden bilgisayarla eşleştirin.");

        MainActivity cold = start();
        assertShows(cold, "Hoş geldiniz");
        TerminalHost.type(cold, "6 haneli PIN", "111111");
        TerminalHost.tap(cold, "Terminali aç");
        TerminalHost.settle(cold);
        assertShows(cold, "PIN yanlış.");
        TerminalHost.type(cold, "6 haneli PIN", "482913");
        TerminalHost.tap(cold, "Terminali aç");
        TerminalHost.settle(cold);
        assertShows(cold, "Bilgisayarla eşleştirin");
    }
}
