/*
 * Builds the pump section of the terminal page from the state held in the pump model: a driver
 * login and request flow with a timed one-time QR code, or an admin view for approving, refusing
 * and cancelling requests, granting vehicle permissions and setting driver PINs. draw() picks the
 * branch from model flags and the connection state, then hands off to admin() or driver(), which
 * read pump.data, pump.request and the draft fields. Each user action is wrapped in gate and ends
 * in model.pumpTask with a command name and a JSON body built by obj(). Dialogs are created
 * through dialog() so dismissDialogs() and suspend() can close any left open.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pump screens: driver refuelling requests with one-time QR codes, and admin approvals and permissions.
 */
final class TerminalPumpScreen {
    /**
     * Host activity, used as the Context for every view and dialog built here and for reading
     * display density in dp().
     */
    final Activity activity;
    final TerminalStyle style;
    final LinearLayout page;
    final TerminalViewModel model;
    /**
     * Pump sub-model taken once from model.pump() in the constructor; draft text, limit choices,
     * the QR string and the current request are read from and written to it across redraws.
     */
    final TerminalPumpModel pump;
    /**
     * Runnable started by the vehicle button to read a vehicle QR label; what it does is not
     * defined here.
     */
    final Runnable scan;
    final Runnable stockExit;
    /**
     * Every button click, confirm action and dialog choice is passed to gate.accept instead of
     * being run directly, so gate decides whether and when the action runs.
     */
    final Consumer<Runnable> gate;
    /**
     * Polled before delayed callbacks and on each QR timer tick; when it returns false, scheduled
     * refreshes do nothing and the timer hides the QR.
     */
    final BooleanSupplier alive;
    /**
     * Dialogs currently shown through dialog(); each one removes itself when dismissed, so this
     * holds only the open ones.
     */
    final List<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Colours copied from the style in the constructor for text, highlighted labels and secondary
     * lines.
     */
    final int ink, accent, muted;

    TerminalPumpScreen(Activity activity, LinearLayout page, TerminalViewModel model, Runnable scan,
                       Runnable stockExit, Consumer<Runnable> gate, BooleanSupplier alive) {
        this.activity = activity;
        // The style is resolved before ink, accent and muted are read from it, so this must stay
        // ahead of those three lines.
        style = TerminalStyle.forContext(activity);
        ink = style.ink;
        accent = style.accent;
        muted = style.muted;
        this.page = page;
        this.model = model;
        // pump is fetched once, so the screen keeps working with the same pump model object for
        // its whole life.
        pump = model.pump();
        this.scan = scan;
        this.stockExit = stockExit;
        this.gate = gate;
        this.alive = alive;
    }

    /**
     * Iterates a copy because each dismiss fires the listener set in dialog(), which removes that
     * dialog from the list while the loop is still running; clear() then empties anything left.
     */
    void dismissDialogs() {
        for (AlertDialog d : new ArrayList<>(dialogs)) d.dismiss();
        dialogs.clear();
    }

    /**
     * Suspends the pump model first and then closes all open dialogs, so nothing typed into a PIN
     * or limit dialog stays on screen.
     */
    void suspend() {
        pump.suspend();
        dismissDialogs();
    }

    /**
     * Shows every dialog of this screen with FLAG_SECURE, which keeps the window out of
     * screenshots and non-secure displays, and records it in dialogs until it is dismissed.
     */
    void dialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> dialogs.remove(dialog));
        dialog.show();
    }

    /**
     * Two-button confirmation; cancel only closes, while the confirm button hands action to gate,
     * so the action never runs without that second tap.
     */
    void confirm(String title, String message, Runnable action) {
        dialog(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Onayla", (d, w) -> gate.accept(action)));
    }

    /**
     * Fills input with a stored draft and then writes every later change back through save. The
     * watcher is attached after setText, so restoring the draft does not call save again.
     */
    void remember(EditText input, String value, Consumer<String> save) {
        input.setText(value);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                save.accept(value.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int delta) {
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
    }

    /**
     * Converts dp to pixels, rounding to nearest. With density 2.75, dp(16) = 16 × 2.75 + 0.5 =
     * 44.5, truncated to 44.
     */
    int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density + .5f); }

    /**
     * Rounded background with a light grey 1 dp border; not called anywhere in this class.
     */
    GradientDrawable bg(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(16));
        d.setStroke(dp(1), Color.rgb(220, 225, 232));
        return d;
    }

    /**
     * Adds a TextView with the screen's ink colour and 7 dp vertical padding to target and returns
     * it, so callers can change its colour or text afterwards.
     */
    TextView text(LinearLayout target, String value, int sp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(ink);
        view.setTextSize(sp);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(7), 0, dp(7));
        target.addView(view);
        return view;
    }

    /**
     * Adds a new full-width card to the page itself, not to a nested layout, with a 14 dp top gap,
     * and returns it for filling.
     */
    LinearLayout card() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(14), dp(18), dp(14));
        style.card(card);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        page.addView(card, lp);
        return card;
    }

    /**
     * The enabled state is taken from session.state().busy when the button is built, so a button
     * drawn while busy stays disabled until the page is drawn again.
     */
    void button(LinearLayout target, String label, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : ink);
        button.setTextSize(15);
        button.setBackground(style.action(activity, primary ? accent : style.surface, false));
        button.setMinHeight(dp(52));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        target.addView(button, lp);
        button.setEnabled(!model.session.state().busy);
        button.setOnClickListener(v -> gate.accept(action));
    }

    EditText number(LinearLayout target, String label, String hint) {
        text(target, label, 14, true);
        EditText input = new EditText(activity);
        // Numeric keyboard with a decimal point; value() later turns a comma into a point, so both
        // separators parse.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextColor(ink);
        input.setTextSize(17);
        input.setBackground(style.field(activity));
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        target.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
        return input;
    }

    /**
     * Builds a JSONObject from alternating key, value arguments: obj("id", "a1", "maxLitres",
     * 40.0) gives {"id":"a1","maxLitres":40.0}. An odd count reads past the end and any put
     * failure is rethrown as IllegalArgumentException; obj() with no arguments gives an empty
     * body.
     */
    JSONObject obj(Object... values) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) body.put(String.valueOf(values[i]), values[i + 1]);
            return body;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Trims, maps a decimal comma to a point and parses: " 12,5 " becomes 12.5. Empty text gives
     * JSONObject.NULL so the key is sent as an explicit null; text that does not parse throws
     * NumberFormatException, which callers catch and report through error().
     */
    Object value(EditText input) {
        String text = input.getText().toString().trim().replace(',', '.');
        if (text.isEmpty()) return JSONObject.NULL;
        return Double.parseDouble(text);
    }

    /**
     * Only the kind "adblue" is labelled AdBlue; any other or missing kind is shown as fuel.
     */
    String kind(JSONObject row) {
        return "adblue".equals(row.optString("kind")) ? "AdBlue" : "Akaryakıt";
    }

    /**
     * An expired flag overrides the status field, so a row both approved and expired is shown as
     * expired; unknown statuses get a generic checking label.
     */
    String status(JSONObject row) {
        if (row.optBoolean("expired")) return "Süresi doldu";
        switch (row.optString("status")) {
            case "test_used": return "Deneme eşleşmesi tamamlandı";
            case "pending": return "Onayın bekleniyor";
            case "approved": return "Onaylandı";
            case "revoked": return "İptal edildi";
            default: return "Durum kontrol ediliyor";
        }
    }

    /**
     * Missing or null km and hours show a dash, while the pump-hours segment is left out entirely
     * when null. A row with km 1200, no hours and no pumpHours reads as kilometre 1200 and engine
     * hours "—".
     */
    String meters(JSONObject row) {
        return "Kilometre: " + (row.isNull("km") ? "—" : row.optString("km", "—")) +
            " · Motor saati: " + (row.isNull("hours") ? "—" : row.optString("hours", "—")) +
            (row.isNull("pumpHours") ? "" : " · Pompa saati: " + row.optString("pumpHours"));
    }

    /**
     * Every number-input failure ends here with the same message asking for a valid number,
     * whatever exception was thrown.
     */
    void error(Exception e) {
        model.session.message("Geçerli bir sayı girin. Ondalık ayırıcı olarak virgül kullanabilirsiniz.");
    }

    /**
     * Builds the whole pump section top-down onto page; each return below stops the page at that
     * point, so later parts are never added.
     */
    void draw() {
        text(page, "ÇALIŞMA ALANI", 12, true).setTextColor(accent);
        text(page, "adblue".equals(pump.kind) ? "AdBlue" : "Akaryakıt", 29, true);

        // The stock-exit card is independent of pump permission and is shown even when the pump
        // branch below is blocked.
        if (model.supplyAvailable()) {
            LinearLayout stock = card();
            text(stock, "Stoktan araç çıkışı", 19, true);
            text(stock, "Araç seçimi, barkod, kilometre / motor saati ve kayıt öncesi kontrol.", 14, false);
            button(stock, "adblue".equals(pump.kind) ? "AdBlue çıkışı" : "Akaryakıt çıkışı", true, stockExit);
        }
        text(page, model.pumpAdmin() ? "Dolum talepleri ve onay" : "Dolum talebi ve QR", 22, true);
        text(page, "Hazırlık sürümü · Pompa henüz bağlı değil", 13, false).setTextColor(muted);
        // Without pump permission only a notice is shown; the refresh button and both flows are
        // skipped.
        if (!model.pumpAllowed()) {
            text(page, "Bu terminale dolum QR yetkisi verilmemiş.", 16, false);
            return;
        }
        // When the connection state is "offline" any stored QR is cleared before returning, so a
        // code cannot stay visible after the link to the host is lost.
        if ("offline".equals(model.connectionState.getValue())) {
            pump.clearQr();
            text(page, "Ana bilgisayar bağlantısı gerekli. Aynı yerel ağda internet olmadan kullanılabilir.", 16, false);
            return;
        }
        // Manual refresh: admins ask for "list", drivers for "mine", both with an empty body.
        button(page, "Güncel durumu getir", false,
            () -> model.pumpTask(model.pumpAdmin() ? "list" : "mine", obj()));
        if (model.pumpAdmin()) admin(); else driver();
        // The PIN setup notice is shown once: the field is cleared before the dialog opens, so the
        // next draw() does not show it again.
        JSONObject setup = pump.pinSetupNotice;
        if (setup != null) {
            pump.pinSetupNotice = null;
            dialog(new AlertDialog.Builder(activity)
                .setTitle(setup.optString("driverName") + " · Kişisel PIN kurulumu")
                .setMessage("Tek kullanımlık kurulum kodu: " + setup.optString("setupCode") +
                    "\n10 dakika geçerli. Yalnız bu şoföre, ortak telefonda kişisel parola belirlemesi için verin.")
                .setPositiveButton("Kapat", null));
        }
    }

    /**
     * Draws one request summary into target; admin() and driver() both use it, so changes here
     * affect both views.
     */
    void requestCard(LinearLayout target, JSONObject row) {
        text(target, row.optString("plate") + " · " + kind(row), 20, true);
        text(target, row.optString("driverName") + " · " + row.optString("personnelNo"), 14, false);
        text(target, meters(row), 14, false).setTextColor(muted);
        text(target, status(row), 15, true).setTextColor(accent);
        // Litres are shown only when the value is a finite number of zero or more and the source
        // is either a pump reading with a physical dispense or a manual entry; a pump reading
        // without physicalDispense and any other source are left out.
        double actual = row.optDouble("actualLitres", Double.NaN);
        if (Double.isFinite(actual) && actual >= 0) {
            if ("pump".equals(row.optString("measurementSource")) && row.optBoolean("physicalDispense")) {
                text(target, "Pompa sayacı · " + actual + " L", 16, true);
            } else if ("manual".equals(row.optString("measurementSource"))) {
                text(target, "Elle girilen dolum · " + actual + " L", 16, true);
            }
        }
        // A set maxLitres is always shown; without one, a "limit not set" note appears only for
        // approved or test_used rows.
        if (!row.isNull("maxLitres")) {
            text(target, "Azami " + row.optString("maxLitres") + " litre", 18, true);
        } else if ("approved".equals(row.optString("status")) || "test_used".equals(row.optString("status"))) {
            text(target, "Litre sınırı belirtilmedi · Otomasyonda belirlenecek", 14, false);
        }
        // Shows the first eight characters of the id, or the whole id if shorter; an empty id
        // gives an empty suffix instead of failing.
        text(target, "Talep " + row.optString("id").substring(0, Math.min(8, row.optString("id").length())),
            11, false).setTextColor(muted);
    }

    /**
     * Admin view: an info card with permission and PIN buttons, a pending section, then a
     * recent-requests section, all read from pump.data's "requests" array.
     */
    void admin() {
        LinearLayout info = card();
        text(info, "Her dolum ayrı onaylanır", 18, true);
        text(info, "Şoför, araç ve sayaç bilgilerini kontrol edin. Litre sınırı isteğe bağlıdır; " +
            "boş bırakılırsa otomasyon aşamasında belirlenir. Bu sürümde onay yalnız QR denemesi içindir.", 14, false);
        button(info, ("adblue".equals(pump.kind) ? "AdBlue" : "Akaryakıt") + " şoför ve araç yetkileri",
            false, this::permissions);
        button(info, "Şoför parolasını belirle / değiştir", false, this::pinAdmin);

        // Two passes over the same array: the first only counts pending, non-expired rows for the
        // header, the second draws a card for each of them.
        JSONArray requests = pump.data.optJSONArray("requests");
        int pending = 0;
        if (requests != null) for (int i = 0; i < requests.length(); i++) {
            JSONObject row = requests.optJSONObject(i);
            if (row != null && "pending".equals(row.optString("status")) && !row.optBoolean("expired")) pending++;
        }
        text(page, "Bekleyen onaylar · " + pending, 20, true);
        if (pending == 0) text(page, "Onay bekleyen dolum talebi yok.", 15, false);
        if (requests != null) for (int i = 0; i < requests.length(); i++) {
            JSONObject row = requests.optJSONObject(i);
            if (row == null || !"pending".equals(row.optString("status")) || row.optBoolean("expired")) continue;
            LinearLayout card = card();
            requestCard(card, row);
            // Checkbox and text draft are keyed by request id in the pump model, so a half-typed
            // limit and its checkbox survive a redraw of the page.
            CheckBox limited = new CheckBox(activity);
            limited.setText("Litre sınırı belirle (isteğe bağlı)");
            limited.setChecked(pump.limitEnabled.getOrDefault(row.optString("id"), false));
            card.addView(limited);
            EditText input = number(card, "Azami litre", "Örn. 40");
            remember(input, pump.limitDrafts.getOrDefault(row.optString("id"), ""),
                value -> pump.limitDrafts.put(row.optString("id"), value));
            // The field starts enabled only when the restored checkbox state is checked, and
            // follows the checkbox from then on.
            input.setEnabled(limited.isChecked());
            limited.setOnCheckedChangeListener((v, checked) -> {
                pump.limitEnabled.put(row.optString("id"), checked);
                input.setEnabled(checked);
            });
            // The limit is checked before any confirmation is shown: with the box ticked it must
            // parse and lie in (0, 10000]. "0", an empty field or "12000" throw and reach error();
            // "40" gives 40.0 and goes on. With the box unticked the limit is sent as null.
            button(card, "Kontrol et ve onayla", true, () -> {
                try {
                    Object limit = limited.isChecked() ? value(input) : JSONObject.NULL;
                    if (limited.isChecked() && (limit == JSONObject.NULL || (double) limit <= 0 ||
                            (double) limit > 10000)) {
                        throw new IllegalArgumentException();
                    }
                    String message = row.optString("driverName") + "\n" + row.optString("plate") +
                        " · " + kind(row) + "\n" + meters(row) + "\n" +
                        (limit == JSONObject.NULL ? "Litre sınırı belirtilmedi · Otomasyonda belirlenecek" : "Azami " + limit + " litre") +
                        "\nDeneme pompası · Stok değişmez";
                    // pumpId is built from the row's kind, so an AdBlue request is approved for
                    // "test-adblue".
                    confirm("Dolum yetkisini onayla", message,
                        () -> model.pumpTask("approve", obj("id", row.optString("id"), "maxLitres", limit,
                            "pumpId", "test-" + row.optString("kind"))));
                } catch (Exception e) {
                    error(e);
                }
            });
            // Refusing uses the same "cancel" command as revoking an approval, with only the id in
            // the body.
            button(card, "Talebi reddet", false, () -> confirm("Talep iptal edilsin mi?",
                row.optString("plate") + " · " + row.optString("driverName"),
                () -> model.pumpTask("cancel", obj("id", row.optString("id")))));
        }

        // Recent list: every row that is not a live pending one, in array order, at most ten; null
        // rows are skipped without counting towards the ten.
        if (requests != null) {
            text(page, "Son talepler", 20, true);
            int shown = 0;
            for (int i = 0; i < requests.length() && shown < 10; i++) {
                JSONObject row = requests.optJSONObject(i);
                if (row == null || "pending".equals(row.optString("status")) && !row.optBoolean("expired")) continue;
                LinearLayout card = card();
                requestCard(card, row);
                // Only approved rows that have not expired get a revoke button; the confirmation
                // text says the QR code becomes invalid.
                if ("approved".equals(row.optString("status")) && !row.optBoolean("expired")) {
                    button(card, "Onayı iptal et", false,
                        () -> confirm("Onay iptal edilsin mi?", "Bu talebin QR kodu geçersiz olacak.",
                            () -> model.pumpTask("cancel", obj("id", row.optString("id")))));
                }
                shown++;
            }
        }
    }

    /**
     * Driver view. The order matters: no login shows the picker; waiting for the host shows a hold
     * card; an active request shows its status and QR; otherwise the vehicle and meter form is
     * shown.
     */
    void driver() {
        if (!pump.client.driverLogin.active()) {
            driverPicker();
            return;
        }
        JSONObject driver = pump.client.driverLogin.driver();
        LinearLayout session = card();
        text(session, driver.optString("name"), 22, true);
        text(session, driver.optString("personnelNo") + " · Doğrulanmış şoför", 14, false);
        button(session, "Şoför oturumunu kapat", false, () -> confirm("Şoför oturumu kapatılsın mı?",
            "Geçerli dolum talepleri ve QR kodları iptal edilir. Sıradaki kişi kendi adıyla giriş yapar.",
            () -> model.pumpTask("logout", obj())));
        // While the pump model waits for the host, only a hold card is shown, so no QR and no new
        // request can be started.
        if (pump.awaitingConnection()) {
            LinearLayout hold = card();
            text(hold, "Ana bilgisayar yanıtı bekleniyor", 19, true);
            text(hold, "Bağlantı sağlandığında aynı talep otomatik kontrol edilir. Dolum izni henüz verilmedi. " +
                "Şoför oturumu kapanırsa yeniden giriş gerekir.", 14, false);
            return;
        }
        // A stored request that is not active falls through to the new-request form below instead
        // of returning.
        if (pump.request != null) {
            JSONObject request = pump.request;
            LinearLayout status = card();
            requestCard(status, request);
            if (pump.active()) {
                if ("approved".equals(request.optString("status"))) {
                    // The same "mint" command serves both first creation and renewal; the label
                    // depends only on whether a QR string is already stored.
                    button(status, pump.qr.isEmpty() ? "Tek kullanımlık QR oluştur" : "QR kodunu yenile", true,
                        () -> model.pumpTask("mint", obj("id", request.optString("id"))));
                    if (!pump.qr.isEmpty() && pump.seconds() > 0) {
                        try {
                            // The QR is stored as text; everything after the first comma is
                            // Base64-decoded. If there is no comma indexOf gives -1 and the whole
                            // string is decoded. Any failure while decoding or building the image
                            // shows a retry note instead.
                            byte[] data = Base64.decode(pump.qr.substring(pump.qr.indexOf(',') + 1), Base64.DEFAULT);
                            ImageView qr = new ImageView(activity);
                            qr.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                            qr.setContentDescription("Bu araç ve dolum talebine ait tek kullanımlık QR");
                            qr.setBackgroundColor(Color.WHITE);
                            status.addView(qr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260)));
                            TextView timer = text(status, "", 14, true);
                            // Ticks once a second while the view is attached. When the screen is
                            // no longer alive, time has run out, the QR was cleared or the
                            // connection went offline, the image is hidden and the timer stops for
                            // good.
                            timer.post(new Runnable() {
                                @Override
                                public void run() {
                                    long left = pump.seconds();
                                    if (!alive.getAsBoolean() || left <= 0 || pump.qr.isEmpty() ||
                                            "offline".equals(model.connectionState.getValue())) {
                                        qr.setVisibility(View.GONE);
                                        timer.setText("QR süresi doldu veya bağlantı değişti. Güncel durumu kontrol edin.");
                                        return;
                                    }
                                    timer.setText(left + " saniye · Her yenilemede önceki QR iptal edilir");
                                    if (timer.isAttachedToWindow()) timer.postDelayed(this, 1000);
                                }
                            });
                        } catch (Exception e) {
                            text(status, "QR görüntüsü yüklenemedi. Yenile ile tekrar deneyin.", 14, false);
                        }
                    }
                } else {
                    TextView pending = text(status, "Yönetici onayından sonra QR oluşturabilirsiniz.", 15, false);
                    // One-shot check after 5 seconds for an unapproved request, skipped if the
                    // screen is gone, the view is detached or the session is busy.
                    pending.postDelayed(() -> {
                        if (alive.getAsBoolean() && pending.isAttachedToWindow() && !model.session.state().busy) {
                            model.pumpTask("mine", obj());
                        }
                    }, 5000);
                }
                if ("approved".equals(request.optString("status"))) {
                    // For approved requests a separate "watch" call is scheduled after 5 seconds
                    // under the same three conditions.
                    status.postDelayed(() -> {
                        if (alive.getAsBoolean() && status.isAttachedToWindow() && !model.session.state().busy) {
                            model.pumpTask("watch", obj());
                        }
                    }, 5000);
                }
                button(status, "Talebi iptal et", false, () -> confirm("Talep iptal edilsin mi?",
                    "Oluşturulan QR kodları da geçersiz olacak.",
                    () -> model.pumpTask("cancel", obj("id", request.optString("id")))));
                // Returning here keeps the new-request form hidden while a request is active.
                return;
            }
        }

        LinearLayout vehicleCard = card();
        text(vehicleCard, "1 · İşlem yapılacak araç", 19, true);
        // The preset-plate text is shown only when a vehicle is set and no scanned code is stored,
        // meaning the vehicle came from the driver's assignment rather than a scan.
        text(vehicleCard, pump.vehicle != null && pump.vehicleCode.isEmpty()
            ? "Yöneticinin size tanımladığı plaka seçili. Sayaçları bu aracın güncel değerleriyle doldurun."
            : "Tanımlı plaka yoksa yöneticinize bildirin veya yetkili aracın TANKORA etiketini okutun.", 14, false);
        button(vehicleCard, pump.vehicle == null ? "Araç QR etiketini okut" : "Başka aracın QR etiketini okut",
            true, scan);
        if (pump.vehicle == null) return;
        JSONObject vehicle = pump.vehicle;
        text(vehicleCard, vehicle.optString("plate"), 23, true);
        text(vehicleCard, "2 · Sayaç bilgileri", 19, true);
        EditText km = number(vehicleCard, "Kilometre", "Güncel kilometre");
        // Engine hours are asked for unless the vehicle says they are not required, since the
        // default is true; pump hours only when the vehicle says they are available. Drafts are
        // restored for each field shown.
        EditText hours = vehicle.optBoolean("engineHoursRequired", true) ? number(vehicleCard, "Motor saati", "Güncel motor saati") : null;
        remember(km, pump.kmDraft, value -> pump.kmDraft = value);
        if (hours != null) remember(hours, pump.hoursDraft, value -> pump.hoursDraft = value);
        EditText pumpHours = vehicle.optBoolean("pumpHoursAvailable") ? number(vehicleCard, "Pompa saati", "Güncel pompa saati") : null;
        if (pumpHours != null) remember(pumpHours, pump.pumpHoursDraft, value -> pump.pumpHoursDraft = value);
        text(vehicleCard, "Bu araç için gösterilen sayaçları doldurun.", 13, false).setTextColor(muted);
        button(vehicleCard, "Yönetici onayına gönder", true, () -> {
            try {
                // Only the fields actually shown must be non-empty; a missing field goes into the
                // body as null through the ternaries below.
                if (km.length() == 0 || hours != null && hours.length() == 0 || pumpHours != null && pumpHours.length() == 0) {
                    model.session.message("Bu araç için gösterilen sayaçları doldurun.");
                    return;
                }
                JSONObject body = obj("kind", pump.kind, "km", value(km),
                    "hours", hours == null ? JSONObject.NULL : value(hours),
                    "pumpHours", pumpHours == null ? JSONObject.NULL : value(pumpHours));
                // A vehicle from the assignment is sent by vehicleId; a scanned vehicle is sent by
                // its scanned code instead, and exactly one of the two keys is added.
                if (pump.vehicleCode.isEmpty()) body.put("vehicleId", vehicle.optString("vehicleId"));
                else body.put("vehicleCode", pump.vehicleCode);
                model.pumpTask("request", body);
            } catch (Exception e) { error(e); }
        });
    }

    /**
     * Needs a driver list loaded by an earlier refresh; without one a message asks for it and no
     * dialog opens.
     */
    void permissions() {
        JSONArray drivers = pump.data.optJSONArray("drivers");
        JSONArray vehicles = pump.data.optJSONArray("vehicles");
        if (drivers == null || drivers.length() == 0) {
            model.session.message("Önce güncel durumu getirin. Şoför yetkisi yalnız sizin seçtiğiniz personele verilir.");
            return;
        }
        // One label per driver, built as name, personnel number and employee id, in array order so
        // the tapped index maps straight back to the driver.
        String[] labels = new String[drivers.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject d = drivers.optJSONObject(i);
            labels[i] = d.optString("name") + " · " + d.optString("personnelNo") + " · " + d.optString("employeeId");
        }
        dialog(new AlertDialog.Builder(activity).setTitle("Şoför yetkisi verilecek kişiyi seç")
            .setItems(labels, (d, which) -> gate.accept(() -> permissionEditor(drivers.optJSONObject(which), vehicles)))
            .setNegativeButton("Kapat", null));
    }

    /**
     * Editor for one driver's grant for the current kind: an enable box, one checkbox per vehicle
     * and a default-plate spinner, all inside a scroll view in a dialog.
     */
    void permissionEditor(JSONObject driver, JSONArray vehicles) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(12));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        JSONObject grant = driver.optJSONObject("grant");
        CheckBox enabled = new CheckBox(activity);
        enabled.setText(("adblue".equals(pump.kind) ? "AdBlue" : "Akaryakıt") + " dolum QR yetkisi açık");
        // Starts checked only if the grant exists, is enabled and lists the current kind.
        enabled.setChecked(grant != null && grant.optBoolean("enabled") && contains(grant.optJSONArray("kinds"), pump.kind));
        content.addView(enabled);
        text(content, "İzin verilen araçlar", 16, true);
        text(content, "Başlangıç plakası girişte seçili gelir. Diğer yetkili araçlar QR etiketiyle seçilebilir.", 13, false);
        List<CheckBox> checks = new ArrayList<>();
        // Allowed vehicles come from vehiclesByKind for this kind when that object exists;
        // otherwise from vehicleIds, but only if kinds lists this kind; otherwise none are
        // pre-checked.
        JSONArray allowed = grant == null ? null :
            grant.optJSONObject("vehiclesByKind") != null
                ? grant.optJSONObject("vehiclesByKind").optJSONArray(pump.kind)
                : contains(grant.optJSONArray("kinds"), pump.kind)
                ? grant.optJSONArray("vehicleIds") : null;
        if (vehicles != null) for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            CheckBox box = new CheckBox(activity);
            box.setText(vehicle.optString("plate"));
            // The vehicle id is kept in the tag so the save handler can collect ids from the
            // checked boxes.
            box.setTag(vehicle.optString("id"));
            box.setChecked(contains(allowed, vehicle.optString("id")));
            content.addView(box);
            checks.add(box);
        }
        text(content, "Girişte seçili gelecek plaka", 16, true);
        List<String> ids = new ArrayList<>();
        List<String> plates = new ArrayList<>();
        // Position 0 is a placeholder with an empty id, so ids and plates stay index-aligned with
        // the spinner: a vehicle added third in the loop sits at position 3.
        ids.add("");
        plates.add("Plaka seçin · Tek araç varsa otomatik");
        String defaultVehicle = grant == null ? "" :
            grant.optJSONObject("defaultVehiclesByKind") == null ? "" :
                grant.optJSONObject("defaultVehiclesByKind").optString(pump.kind);
        int initialSelection = 0;
        if (vehicles != null) for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            if (vehicle == null) continue;
            ids.add(vehicle.optString("id"));
            plates.add(vehicle.optString("plate"));
            // If defaultVehicle is empty, or matches no vehicle, the spinner stays on the
            // placeholder.
            if (vehicle.optString("id").equals(defaultVehicle)) initialSelection = ids.size() - 1;
        }
        Spinner defaultSpinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, plates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defaultSpinner.setAdapter(adapter);
        defaultSpinner.setSelection(initialSelection);
        content.addView(defaultSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        dialog(new AlertDialog.Builder(activity)
            .setTitle(driver.optString("name"))
            .setView(scroll)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Yetkiyi kaydet", (d, w) -> {
                JSONArray vehicleIds = new JSONArray();
                for (CheckBox box : checks) if (box.isChecked()) vehicleIds.put(box.getTag());
                // The default plate is sent only while the grant is enabled; a disabled grant
                // always sends an empty default.
                String selected = enabled.isChecked()
                    ? ids.get(defaultSpinner.getSelectedItemPosition())
                    : "";
                // A chosen default must be among the checked vehicles; otherwise a message is
                // shown and nothing is sent.
                if (!selected.isEmpty() && !contains(vehicleIds, selected)) {
                    model.session.message("Başlangıç plakasını izin verilen araçlar arasından seçin.");
                    return;
                }
                // expectedVersion carries the grant version the editor was built from, or 0 when
                // there was no grant, alongside the full set of checked vehicle ids.
                gate.accept(() -> model.pumpTask("configure", obj(
                    "employeeId", driver.optString("employeeId"), "expectedVersion", grant == null ? 0 : grant.optInt("version"),
                    "enabled", enabled.isChecked(), "kind", pump.kind, "vehicleIds", vehicleIds,
                    "defaultVehicleId", selected)));
            }));
    }

    /**
     * PIN-style field: digits only with masked input, capped at max characters, excluded from
     * saved view state and autofill, and with long-press disabled.
     */
    EditText secret(LinearLayout target, String label, int max) {
        text(target, label, 14, true);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(label);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setLongClickable(false);
        target.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        return input;
    }

    /**
     * Bare vertical container with dialog padding, used by the login and both PIN dialogs.
     */
    LinearLayout pinForm() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(22), dp(12), dp(22), dp(12));
        return form;
    }

    /**
     * Lists the authorised drivers as buttons, filtered by a search box; tapping one opens
     * loginDialog for that driver.
     */
    void driverPicker() {
        LinearLayout content = card();
        text(content, "Şoför girişi", 22, true);
        text(content, "Kendi adınızı bulun. Kişisel parolanız olmadan işlem başlatılamaz.", 14, false);
        JSONArray drivers = pump.data.optJSONArray("drivers");
        if (drivers == null || drivers.length() == 0) {
            text(content, "Bu ürün için yetkilendirilmiş şoför yok. Yetkileri yönetici belirler.", 15, false);
            return;
        }
        EditText search = new EditText(activity);
        search.setHint("Şoför adı veya personel numarası ara");
        search.setSingleLine(true);
        search.setTextColor(ink);
        content.addView(search);
        LinearLayout results = new LinearLayout(activity);
        results.setOrientation(LinearLayout.VERTICAL);
        content.addView(results);
        // Rebuilds the result list on each call. The query and each label are lower-cased with
        // Turkish rules, so typing "ı" matches a name written with "I". An empty query matches
        // every driver.
        Runnable render = () -> {
            results.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Locale.forLanguageTag("tr-TR"));
            for (int i = 0; i < drivers.length(); i++) {
                JSONObject d = drivers.optJSONObject(i);
                if (d == null) continue;
                String label = d.optString("name") + " · " + d.optString("personnelNo");
                if (!label.toLowerCase(Locale.forLanguageTag("tr-TR")).contains(query)) continue;
                button(results, label, false, () -> loginDialog(d));
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                render.run();
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int delta) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Run once so the full list appears before anything is typed.
        render.run();
    }

    /**
     * Drivers without a configured PIN are sent to the setup dialog instead of the login form.
     */
    void loginDialog(JSONObject driver) {
        JSONObject driverPinState = driver.optJSONObject("driverPin");
        if (driverPinState == null || !driverPinState.optBoolean("configured")) {
            setupPersonalPin(driver.optString("employeeId"));
            return;
        }
        LinearLayout form = pinForm();
        text(form, driver.optString("name"), 21, true);
        EditText pin = secret(form, "Kişisel parola · 6 rakam", 6);
        dialog(new AlertDialog.Builder(activity)
            .setTitle("Şoför doğrulaması")
            .setView(form)
            .setNegativeButton("Vazgeç", (d, w) -> pin.setText(""))
            .setPositiveButton("Giriş yap", (d, w) -> {
                // The entered PIN is read into a local and the field cleared before the task is
                // queued; cancelling also clears it.
                String value = pin.getText().toString();
                pin.setText("");
                gate.accept(() -> model.pumpTask("login", obj(
                    "employeeId", driver.optString("employeeId"), "driverPin", value)));
            }));
    }

    /**
     * All three fields are cleared before validation, so a failed attempt must be typed in again
     * from scratch.
     */
    void setupPersonalPin(String employeeId) {
        LinearLayout form = pinForm();
        text(form, "Yöneticinin yalnız size verdiği 8 haneli kurulum koduyla kendi PIN’inizi belirleyin.",
            14, false);
        EditText setupCode = secret(form, "Kurulum kodu · 8 rakam", 8);
        EditText first = secret(form, "Yeni kişisel PIN · 6 rakam", 6);
        EditText second = secret(form, "Yeni PIN tekrar", 6);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        dialog(new AlertDialog.Builder(activity).setTitle("Kişisel şoför PIN’i").setView(scroll)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("PIN’i belirle", (d, w) -> {
                String code = setupCode.getText().toString();
                String pin = first.getText().toString();
                String repeated = second.getText().toString();
                setupCode.setText("");
                first.setText("");
                second.setText("");
                // The setup code must be exactly 8 digits and the PIN exactly 6 digits, typed the
                // same way twice; "12345" or a mismatched repeat is refused with one message.
                if (!pin.matches("[0-9]{6}") || !pin.equals(repeated) || !code.matches("[0-9]{8}")) {
                    model.session.message("Kurulum kodunu ve birbirinin aynı iki kişisel PIN’i girin.");
                    return;
                }
                gate.accept(() -> model.pumpTask("pinSetup", obj(
                    "employeeId", employeeId, "setupCode", code, "newPin", pin)));
            }));
    }

    /**
     * Only drivers whose grant is enabled are offered; the admin picks one, then a nested dialog
     * takes the new PIN twice.
     */
    void pinAdmin() {
        JSONArray drivers = pump.data.optJSONArray("drivers");
        JSONArray granted = new JSONArray();
        if (drivers != null) for (int i = 0; i < drivers.length(); i++) {
            JSONObject row = drivers.optJSONObject(i);
            if (row != null && row.optJSONObject("grant") != null && row.optJSONObject("grant").optBoolean("enabled")) {
                granted.put(row);
            }
        }
        // With no enabled grants the admin is told to grant permission first and no dialog opens.
        if (granted.length() == 0) {
            model.session.message("Önce ilgili kişiye şoför ve araç yetkisi verin.");
            return;
        }
        String[] labels = new String[granted.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject row = granted.optJSONObject(i);
            labels[i] = row.optString("name") + " · " + row.optString("personnelNo");
        }
        dialog(new AlertDialog.Builder(activity).setTitle("Parola verilecek şoför").setItems(labels,
            (d, which) -> {
                JSONObject driver = granted.optJSONObject(which);
                LinearLayout form = pinForm();
                text(form, driver.optString("name"), 21, true);
                EditText first = secret(form, "Yeni kişisel parola · 6 rakam", 6);
                EditText second = secret(form, "Parolayı tekrar girin", 6);
                text(form, "Yalnız bu kişiye verin. Önceki oturumlar ve QR kodları iptal edilir.", 14, false);
                // The nested dialog is also created through dialog(), so dismissDialogs() closes
                // it together with the list dialog.
                dialog(new AlertDialog.Builder(activity).setTitle("Şoför parolası").setView(form)
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Kaydet", (confirm, w) -> {
                        String pin = first.getText().toString();
                        String repeated = second.getText().toString();
                        first.setText("");
                        second.setText("");
                        // The PIN is read and cleared before checking; both entries must match and
                        // be exactly 6 digits.
                        if (!pin.equals(repeated) || !pin.matches("[0-9]{6}")) {
                            model.session.message("Parolalar aynı ve 6 rakam olmalı.");
                            return;
                        }
                        gate.accept(() -> model.pumpTask("pinSet", obj(
                            "employeeId", driver.optString("employeeId"), "newPin", pin)));
                    }));
            }).setNegativeButton("Kapat", null));
    }

    /**
     * Compares id with each entry as a string, so a numeric entry 7 matches id "7"; a null array
     * contains nothing.
     */
    boolean contains(JSONArray rows, String id) {
        if (rows != null) for (int i = 0; i < rows.length(); i++) if (id.equals(rows.optString(i))) return true;
        return false;
    }
}
