package com.vellebex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.vellebex.reader.stubs.AndroidKeyStoreStandIn;
import com.vellebex.reader.stubs.ApkSignerStandIn;
import com.vellebex.reader.stubs.StandInDesktop;
import com.vellebex.reader.stubs.StandInFleet;
import com.vellebex.reader.stubs.WifiNetworkStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the stand-in desktop and MainActivity under Robolectric and takes commands on
 * standard input, printing the screen's texts after each one:
 * tap TEXT [#N] | tap LIST = OPTION | tap #N = OPTION | type HINT-OR-LABEL = VALUE | scan CODE
 * (scan qr: the desktop's pairing QR; scan cancel) | pick PATH | photo PATH | back | png FILE |
 * restart | desktop ACTION (the desktop's side) | quit. Each toast shown is printed once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class TerminalHost {
    static final String DESKTOP_IP = System.getProperty("vellebex.desktop.ip", "10.47.90.1");
    /** The default crash handler before the app's diagnostics wrapped it, as a new process has it. */
    private static Thread.UncaughtExceptionHandler processCrashHandler;
    private static int toastsPrinted;
    /** The outside app (camera, file picker, scanner) that was open when the app restarted. */
    private static ShadowActivity.IntentForResult leftOpen;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(TerminalHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device stand-ins every run of the app needs. */
    static void installDevice() throws Exception {
        // A device that has booted: the offline queue binds its leases to the boot count.
        android.provider.Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Global.BOOT_COUNT, 1);
        // As in a new process: androidx FileProvider keeps the roots it resolved (under the app's
        // files folder) in a static cache, while each test has its own files folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        AndroidKeyStoreStandIn.install();
        WifiNetworkStandIn.install(RuntimeEnvironment.getApplication(), DESKTOP_IP);
        // The installed app is the build's package signed by its key, and may install packages.
        ApkSignerStandIn.install(RuntimeEnvironment.getApplication(), new File("target/update/installed-141.apk"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test public void run() throws Exception {
        installDevice();
        StandInDesktop desktop = StandInDesktop.start(DESKTOP_IP);
        System.out.println("Stand-in desktop on " + DESKTOP_IP + ". Pairing QR: " + desktop.pairingQr());
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (java.util.Scanner in = new java.util.Scanner(System.in, "UTF-8")) {
                while (in.hasNextLine()) commands.add(in.nextLine());
            }
            commands.add("quit");
        });
        input.setDaemon(true);
        input.start();
        processCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The controller holds the shown activity; a recreation (theme, reduced motion) replaces it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        printToasts();
        System.out.println(screen(controller.get()));
        try {
            while (true) {
                String line = commands.poll(50, TimeUnit.MILLISECONDS);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (line == null || line.isBlank()) continue;
                if (line.trim().equals("quit")) break;
                try {
                    if (line.trim().equals("restart")) controller = restart(controller);
                    else command(controller.get(), line.trim(), desktop);
                } catch (Exception error) {
                    System.out.println("! " + error.getMessage());
                }
                settle(controller.get());
                // What the app handed to another app of the device (the installer, the settings).
                for (Intent started; (started = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
                    if (started.getComponent() == null) System.out.println("Started: action=" + started.getAction()
                            + " data=" + started.getData() + " type=" + started.getType());
                }
                printToasts();
                System.out.println(screen(controller.get()));
            }
        } finally {
            desktop.stop();
        }
    }

    private static void command(MainActivity activity, String line, StandInDesktop desktop) throws Exception {
        String verb = line.split(" ", 2)[0];
        String rest = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
        switch (verb) {
            case "tap": tap(activity, rest.replace("\\n", "\n")); break; // \n: a line break of a two-line button
            case "type": {
                int split = rest.indexOf('=');
                if (split < 0) throw new IllegalArgumentException("type HINT = VALUE");
                type(activity, rest.substring(0, split).trim(), rest.substring(split + 1).trim());
                break;
            }
            case "scan": scan(activity, "cancel".equals(rest) ? null : "qr".equals(rest) ? desktop.pairingQr() : rest); break;
            case "pick": pick(activity, new File(rest)); break;
            case "photo": photo(activity, new File(rest)); break;
            case "back": { // the back key goes to the window on top
                Dialog dialog = topDialog();
                if (dialog != null) dialog.onBackPressed();
                else activity.onBackPressed();
                break;
            }
            case "png": png(activity, new File(rest)); break;
            case "desktop": desktop(activity, desktop, rest); break;
            default: throw new IllegalArgumentException("unknown command: " + verb);
        }
    }

    /**
     * The app's process ends and starts again: what it stored (preferences, files, keys) stays,
     * while the activity, its retained view models and the app's static state go. An outside app
     * that was open stays open; as on a device, the activity then comes back with its saved state
     * and gets that app's answer.
     */
    static ActivityController<MainActivity> restart(ActivityController<MainActivity> old) {
        leftOpen = shadowOf(old.get()).getNextStartedActivityForResult();
        Bundle saved = new Bundle();
        old.pause().stop().saveInstanceState(saved).destroy();
        ShadowDialog.reset();
        ReflectionHelpers.setStaticField(TerminalDiagnostics.class, "instance", null);
        Thread.setDefaultUncaughtExceptionHandler(processCrashHandler);
        ReflectionHelpers.setStaticField(ExternalDraftMaintenance.class, "checking", false);
        ReflectionHelpers.<AtomicBoolean>getStaticField(ExternalDraftFilePending.class, "reading").set(false);
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class);
        return leftOpen == null ? started.setup() : started.setup(saved);
    }

    /** Prints each toast shown since the last call, once. */
    private static void printToasts() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < shown.size(); toastsPrinted++) {
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toastsPrinted)), "text"));
        }
    }

    /**
     * What happens on the desktop's side: it stops or starts again (same certificate, data and
     * pairing), an administrator resets the app PIN, GUARD raises a notification, a newer
     * package is offered (update other-key: signed by another key than the installed app's), a
     * driver's one-time PIN setup code is issued, the pump administrator approves a driver's
     * refuelling request (the request number the phone shows, optional litre limit), a driver
     * sends a refuelling request from another phone, the pump fills a request with the one-time
     * QR the phone shows, central staff approve or cancel a stock count sent for approval, or the
     * terminal is granted (values off: denied) the stock values.
     */
    static void desktop(Activity activity, StandInDesktop desktop, String action) throws Exception {
        String verb = action.split(" ", 2)[0], rest = action.substring(verb.length()).trim();
        switch (verb) {
            case "stop": desktop.stop(); break;
            case "start": desktop.restart(); break;
            case "pin-reset": desktop.guard.requestPinReset(); break;
            case "alert": desktop.guard.raiseAlert(rest.isEmpty() ? "Yönetici incelemesi gerekiyor." : rest); break;
            case "update":
                desktop.guard.offerNewerUpdate(true);
                desktop.guard.otherKeyUpdate("other-key".equals(rest));
                break;
            case "driver-code": System.out.println("Şoför kurulum kodu: " + desktop.pumps.startPinSetup(rest)); break;
            case "pump-approve": {
                String[] args = rest.split("\\s+");
                System.out.println(desktop.pumps.approve(args[0], args.length > 1 ? Double.valueOf(args[1]) : null));
                break;
            }
            case "pump-request": {
                String[] args = rest.split("\\s+");
                System.out.println(desktop.pumps.driverRequest(args[0], args[1], args[2], Long.parseLong(args[3]),
                        args.length > 4 ? Long.valueOf(args[4]) : null));
                break;
            }
            case "pump-fill": {
                String[] args = rest.split("\\s+");
                System.out.println(desktop.pumps.fill(args[0], pumpQr(activity), Double.parseDouble(args[1].replace(',', '.'))));
                break;
            }
            case "count-approve": StandInFleet.settleCount(desktop, rest, true); break;
            case "count-cancel": StandInFleet.settleCount(desktop, rest, false); break;
            case "values": desktop.canViewValues(!"off".equals(rest)); break;
            default: throw new IllegalArgumentException("desktop stop|start|pin-reset|alert TEXT|update [other-key]|driver-code EMPLOYEE"
                    + "|pump-approve REQUEST [LITRES]|pump-request EMPLOYEE KIND VEHICLE KM [HOURS]|pump-fill REQUEST LITRES"
                    + "|count-approve NUMBER|count-cancel NUMBER|values [off]");
        }
    }

    /** The one-time QR the driver's phone shows, read from its image as the pump's scanner reads it. */
    static String pumpQr(Activity activity) throws Exception {
        View view = find(root(activity), v -> v instanceof ImageView
                && "Bu araç ve dolum talebine ait tek kullanımlık QR".contentEquals(String.valueOf(v.getContentDescription())));
        if (view == null) throw new IllegalStateException("no pump QR is shown");
        Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    /**
     * Runs the main looper, its clock following real time, until the app (its reader session too)
     * is idle and its screen has stayed the same for 400 ms (30 s at most).
     */
    static void settle(MainActivity activity) throws InterruptedException {
        String last = null;
        long stableSince = System.currentTimeMillis(), deadline = stableSince + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            String now = screen(activity);
            if (!now.equals(last)) { last = now; stableSince = System.currentTimeMillis(); }
            // PinGate shows its own work only on its button.
            boolean busy = activity.model.session.state().busy || activity.readerModel.session.state().busy
                    || now.contains("Doğrulanıyor…");
            if (!busy && System.currentTimeMillis() - stableSince >= 400) return;
        }
    }

    /** Runs the main looper like settle() until the screen shows the text (30 s at most). */
    static boolean await(MainActivity activity, String text) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < deadline; ) {
            if (screen(activity).contains(text)) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return false;
    }

    /** The texts of the shown views, one a line, with the open dialog's after them. */
    static String screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        Dialog dialog = topDialog();
        if (dialog != null) {
            lines.add("-- dialog --");
            collect(dialog.getWindow().getDecorView(), lines);
        }
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            lines.add("[" + field.getHint() + ": " + field.getText() + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) lines.add(view.isEnabled() ? text.toString() : text + " (kapalı)");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
        }
    }

    static View find(View view, java.util.function.Predicate<View> match) {
        return find(view, match, 1);
    }

    /** The nth (from 1) visible view that matches, or null. */
    private static View find(View view, java.util.function.Predicate<View> match, int nth) {
        List<View> found = new ArrayList<>();
        matches(view, match, found);
        return found.size() < nth ? null : found.get(nth - 1);
    }

    private static void matches(View view, java.util.function.Predicate<View> match, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (match.test(view)) { found.add(view); return; }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) matches(group.getChildAt(i), match, found);
        }
    }

    private static View root(Activity activity) {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The most recently shown dialog that is still open (a closed child uncovers its parent). */
    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog.getWindow() != null) return dialog;
        }
        return null;
    }

    /**
     * Taps the visible text: the nearest clickable view holding it (a button, a tile, a list row),
     * or, when no such text is shown, the option of that name in a visible drop-down list;
     * "LIST = OPTION" picks the option in the drop-down list with that label. "TEXT #N" taps the
     * Nth visible match and "#N = OPTION" picks in the Nth drop-down list that has no label.
     */
    static void tap(Activity activity, String line) {
        java.util.regex.Matcher numbered = java.util.regex.Pattern.compile("(.+) #(\\d+)").matcher(line);
        boolean counted = !line.contains(" = ") && numbered.matches();
        String text = counted ? numbered.group(1) : line;
        int nth = counted ? Integer.parseInt(numbered.group(2)) : 1;
        int split = text.indexOf(" = ");
        if (split > 0) { // LIST = OPTION: the option of the drop-down list with that label
            String label = text.substring(0, split), choice = text.substring(split + 3);
            Spinner list = label.matches("#\\d+")
                    ? (Spinner) find(root(activity), v -> v instanceof Spinner && (v.getContentDescription() == null
                            || v.getContentDescription().length() == 0), Integer.parseInt(label.substring(1)))
                    : (Spinner) find(root(activity), v -> v instanceof Spinner && label.contentEquals(String.valueOf(v.getContentDescription())));
            if (list == null || option(list, choice) < 0) throw new IllegalArgumentException("no option: " + text);
            if (!list.isEnabled()) throw new IllegalStateException("disabled: " + line);
            list.setSelection(option(list, choice));
            return;
        }
        View view = find(root(activity), v -> v instanceof TextView && !(v instanceof EditText)
                && text.contentEquals(((TextView) v).getText()) && !(v.getParent() instanceof Spinner), nth);
        if (view == null) {
            Spinner list = (Spinner) find(root(activity), v -> v instanceof Spinner && option((Spinner) v, text) >= 0, nth);
            if (list == null) throw new IllegalArgumentException("no visible text: " + line);
            if (!list.isEnabled()) throw new IllegalStateException("disabled: " + line);
            list.setSelection(option(list, text));
            return;
        }
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isEnabled()) throw new IllegalStateException("disabled: " + line);
        if (view.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> items = (AdapterView<?>) view.getParent();
            int position = items.getPositionForView(view);
            items.performItemClick(view, position, items.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private static int option(Spinner list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) return i;
        }
        return -1;
    }

    /** Types into the field whose hint, description or label is the given text. */
    static void type(Activity activity, String name, String value) {
        View label = find(root(activity), v -> v instanceof TextView && !(v instanceof EditText)
                && name.contentEquals(((TextView) v).getText()) && v.getLabelFor() != View.NO_ID);
        View view = label != null ? root(activity).findViewById(label.getLabelFor())
                : find(root(activity), v -> v instanceof EditText && (name.contentEquals(String.valueOf(((EditText) v).getHint()))
                        || name.contentEquals(String.valueOf(v.getContentDescription()))));
        if (!(view instanceof EditText)) throw new IllegalArgumentException("no field: " + name);
        ((EditText) view).setText(value);
    }

    /** Answers the scanner the app opened (ReaderCaptureActivity); null cancels it. */
    static void scan(Activity activity, String code) {
        ShadowActivity.IntentForResult open = open(activity);
        if (open == null || open.intent.getComponent() == null
                || !ReaderCaptureActivity.class.getName().equals(open.intent.getComponent().getClassName())) {
            throw new IllegalStateException("no scanner is open");
        }
        answer(activity, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                code == null ? null : new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    /** Answers the open file picker with the file. */
    static void pick(Activity activity, File file) {
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Answers the camera the app opened by writing the photo where it asked for it. */
    static void photo(Activity activity, File source) throws Exception {
        ShadowActivity.IntentForResult open = open(activity);
        if (open == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(open.intent.getAction())) throw new IllegalStateException("no camera is open");
        Uri target = open.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(target);
                InputStream in = Files.newInputStream(source.toPath())) {
            in.transferTo(out);
        }
        answer(activity, Activity.RESULT_OK, new Intent());
    }

    /** The outside app the activity opened, or the one left open by a restart. */
    private static ShadowActivity.IntentForResult open(Activity activity) {
        ShadowActivity.IntentForResult open = shadowOf(activity).peekNextStartedActivityForResult();
        return open != null ? open : leftOpen;
    }

    private static void answer(Activity activity, int result, Intent data) {
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        if (open == null && leftOpen != null) {
            shadowOf(activity).callOnActivityResult(leftOpen.requestCode, result, data);
            leftOpen = null;
            return;
        }
        if (open == null) throw new IllegalStateException("nothing is waiting for an answer");
        shadowOf(activity).receiveResult(open.intent, result, data);
    }

    private static void png(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + file.getAbsolutePath());
    }
}
