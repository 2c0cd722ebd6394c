package com.vellebex.reader;

import static org.junit.Assert.assertTrue;

import com.vellebex.reader.stubs.StandInDesktop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts MainActivity on the device stand-ins, with the stand-in desktop, as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class TerminalTestBase {
    StandInDesktop desktop;

    @Before public void device() throws Exception {
        TerminalHost.installDevice();
    }

    @After public void stopDesktop() {
        if (desktop != null) desktop.stop();
    }

    /** The controller of the last started activity; a recreation (theme, reduced motion) replaces its activity. */
    private static ActivityController<MainActivity> controller;

    static MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TerminalHost.settle(activity);
        return activity;
    }

    /** The activity now shown, after a recreation. */
    static MainActivity shown() throws Exception {
        TerminalHost.settle(controller.get());
        return controller.get();
    }

    /** The app's process ends and starts again with what it stored; the new activity. */
    static MainActivity restarted() throws Exception {
        controller = TerminalHost.restart(controller);
        return shown();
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

    /** A photo (JPEG) of white paper with the lines written on it, letters textSize pixels high. */
    static File photoOf(int textSize, String... lines) throws Exception {
        Bitmap image = Bitmap.createBitmap(textSize * 30, textSize * 2 + textSize * 7 / 4 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(textSize);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], textSize, textSize * 2 + textSize * 7 / 4 * i, ink);
        File file = File.createTempFile("photo-", ".jpg");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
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
