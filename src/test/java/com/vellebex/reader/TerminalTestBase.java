package com.vellebex.reader;

import static org.junit.Assert.assertTrue;

import com.vellebex.reader.stubs.StandInDesktop;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts MainActivity on the device stand-ins, with the stand-in desktop, as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class TerminalTestBase {
    StandInDesktop desktop;

    @Before public void device() throws Exception {
        TerminalHost.installDevice();
        // Each test has its own data folder, but FileProvider keeps the roots it resolved first in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After public void stopDesktop() {
        if (desktop != null) desktop.stop();
    }

    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TerminalHost.settle(activity);
        return activity;
    }

    static void assertShows(MainActivity activity, String text) throws Exception {
        assertTrue("expected \"" + text + "\" in:\n" + TerminalHost.screen(activity), TerminalHost.await(activity, text));
    }

    static void act(MainActivity activity, String tap) throws Exception {
        TerminalHost.tap(activity, tap);
        TerminalHost.settle(activity);
    }

    static void type(MainActivity activity, String field, String value) throws Exception {
        TerminalHost.type(activity, field, value);
        TerminalHost.settle(activity);
    }

    /** Answers the open scanner (null cancels it). */
    static void scan(MainActivity activity, String code) throws Exception {
        TerminalHost.scan(activity, code);
        TerminalHost.settle(activity);
    }

    /** Answers the open file picker with the file. */
    static void pick(MainActivity activity, File file) throws Exception {
        TerminalHost.pick(activity, file);
        TerminalHost.settle(activity);
    }

    /** Answers the open camera with the photo. */
    static void photo(MainActivity activity, File file) throws Exception {
        TerminalHost.photo(activity, file);
        TerminalHost.settle(activity);
    }

    /** A first start: the PIN is set, typed twice. */
    static MainActivity firstStart() throws Exception {
        MainActivity activity = start();
        assertShows(activity, "Yeni PIN belirleyin");
        TerminalHost.type(activity, "6 haneli PIN", "482913");
        TerminalHost.type(activity, "Yeni PIN tekrar", "482913");
        act(activity, "PIN belirle ve devam et");
        return activity;
    }

    /** Opens the scanner from the connection page and answers it with code (null cancels). */
    static void scanQr(MainActivity activity, String code) throws Exception {
        act(activity, "QR eşleştir");
        scan(activity, code);
    }

    /** A first start paired with a new stand-in desktop of the given terminal profile; ends on its home page. */
    MainActivity paired(String profile) throws Exception {
        desktop = StandInDesktop.start(TerminalHost.DESKTOP_IP);
        desktop.profile(profile);
        MainActivity activity = firstStart();
        act(activity, "Bağlantı");
        scanQr(activity, desktop.pairingQr());
        assertShows(activity, "Bilgisayar eşleşti. Stok işleminizi seçebilirsiniz.");
        return activity;
    }
}
