/*
 * Drives a stock-count workflow on a terminal screen. It keeps state per identity, fetches the
 * options list or a count's detail from the server on one background worker, and rebuilds its
 * controls from that state whenever the host calls draw. open chooses between listing options,
 * reopening a remembered count, or halting on an unresolved write. request runs each server call
 * off the main thread, applies the reply on the main looper, then runs changed so the host can
 * redraw. Writes (start, save, submit) are stored on disk as a pending record before sending and
 * replayed with the same request id until the server gives a definite answer.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TerminalCountScreen {
    private final Activity activity;
    private final ReaderClient client;
    /**
     * Run after each state change so the host can call draw again; this class never redraws on its
     * own.
     */
    private final Runnable changed;
    private final Runnable scan;
    /**
     * Receives every button action and decides whether to run it; click handlers are never run
     * directly.
     */
    private final Consumer<Runnable> unlocked;
    private final SharedPreferences prefs;
    /**
     * One thread means requests run one at a time in submission order; busy also stops a second
     * request from being queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True from dispatch until the reply is handled on the main thread.
     */
    private boolean busy = false;
    /**
     * Set once by close; afterwards new requests and late replies are ignored.
     */
    private boolean closed = false;
    /**
     * Identity the cached state belongs to; empty before the first open and reset to empty when a
     * reply arrives for a different identity, so the next open reloads everything.
     */
    private String owner = "";
    private JSONObject options;
    private JSONObject data;
    /**
     * Route and body of a write being sent or awaiting confirmation; while non-null, reads are
     * refused and mutable() is false.
     */
    private JSONObject pending;
    private String selectedLocation = "";
    private String countId = "";
    private String query = "";
    private String selectedId = "";
    private String quantity = "";
    /**
     * Start of the current product page, moved in steps of 50 by the paging buttons.
     */
    private int offset = 0;
    private String message = "";
    private LinearLayout page;
    private int ink;
    private int accent;
    private int muted;
    private int surface;
    private int border;

    TerminalCountScreen(
        Activity activity,
        ReaderClient client,
        Runnable changed,
        Runnable scan,
        Consumer<Runnable> unlocked
    ) {
        this.activity = activity;
        this.client = client;
        this.changed = changed;
        this.scan = scan;
        this.unlocked = unlocked;
        // Keys in this file are prefixed with the owner, so each identity and device pair keeps
        // its own remembered count and pending write.
        prefs = activity.getSharedPreferences("stock_count_workspace", Activity.MODE_PRIVATE);
    }

    /**
     * Joins stored identity and deviceId with a pipe, e.g. "a" and "d1" give "a|d1"; a change in
     * either counts as a new owner.
     */
    private String identity() {
        return client.prefs.getString("identity", "") + "|" + client.prefs.getString("deviceId", "");
    }

    /**
     * E.g. owner "a|d1" and name "pending" give "a|d1:pending".
     */
    private String key(String name) {
        return owner + ":" + name;
    }

    void open() {
        // Ignored while a request is in flight, so reopening never starts a second call.
        if (busy) return;
        // On first open or after an identity change, all cached state is dropped and this owner's
        // remembered count and pending write are read back from prefs.
        if (!owner.equals(identity())) {
            owner = identity();
            options = null;
            data = null;
            pending = null;
            countId = prefs.getString(key("count"), "");
            selectedId = "";
            quantity = "";
            query = "";
            try {
                String raw = prefs.getString(key("pending"), "");
                // An empty stored string means there is no pending write.
                if (!raw.isEmpty()) pending = new JSONObject(raw);
            } catch (JSONException ignored) {
                message = "Bekleyen sayım isteği okunamadı. Yöneticinizle kontrol edin.";
                changed.run();
                return;
            }
        }
        // A pending write blocks any fresh load; the user must replay it through the button draw
        // shows.
        if (pending != null) {
            message = "Önceki gönderimin sonucu doğrulanmalı. Aynı isteği güvenle tekrar kontrol edin.";
            changed.run();
            return;
        }
        // With no remembered count, the options list is fetched; otherwise the saved count is
        // reopened.
        if (countId.isEmpty()) request("options", new JSONObject(), false);
        else load();
    }

    void close() {
        closed = true;
        // Interrupts a running request; a reply posted afterwards is discarded by the closed
        // check.
        worker.shutdownNow();
    }

    /**
     * Takes alternating key and value arguments, e.g. object("id", "7", "offset", 0) gives
     * {"id":"7","offset":0}; keys must be Strings, and a value JSONObject rejects surfaces as
     * IllegalArgumentException.
     */
    private JSONObject object(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return json;
    }

    /**
     * Editing is allowed only when idle, with no pending write, a loaded count, and that count's
     * status equal to "editing".
     */
    private boolean mutable() {
        return !busy && pending == null && data != null
                && "editing".equals(data.optJSONObject("count").optString("status"));
    }

    private void load() {
        // Sends the current search text and page start; passed as a read, so no pending record is
        // made.
        request("detail", object("id", countId, "query", query, "offset", offset), false);
    }

    void scanned(String value) {
        // Scans are ignored unless the count is editable; a scan replaces the search, returns to
        // the first page and clears the selection, and a reply with exactly one row then selects
        // it.
        if (value == null || !mutable()) return;
        query = value.trim();
        offset = 0;
        selectedId = "";
        quantity = "";
        load();
    }

    private void request(final String route, JSONObject body, final boolean write) {
        // Dropped silently when closed, already busy, or when the cached state belongs to another
        // identity.
        if (closed || busy || !owner.equals(identity())) return;
        // Reads are refused while a write is unresolved, but a write (the replay) goes ahead.
        if (pending != null && !write) {
            message = "Önce bekleyen gönderimin sonucunu kontrol edin.";
            changed.run();
            return;
        }
        // Captured so the reply can tell whether the identity changed while the call was in
        // flight.
        final String requestOwner = owner;
        String actualRoute = route;
        JSONObject actualBody = body;
        // Writes are stored before sending so an uncertain result can be replayed with the same request id.
        if (write) {
            // First attempt: a new requestId is added to the body and route and body are recorded;
            // on replay the stored route and body are sent instead, so the server sees the same
            // requestId again.
            if (pending == null) {
                try {
                    body.put("requestId", UUID.randomUUID().toString());
                } catch (JSONException error) {
                    return;
                }
                pending = object("route", route, "body", body);
            } else {
                actualRoute = pending.optString("route");
                actualBody = pending.optJSONObject("body");
            }
            // commit() is synchronous and reports success. The write is sent only once its replay
            // record is on disk; a new write whose record was not stored is not kept pending.
            if (actualBody == null || !prefs.edit().putString(key("pending"), pending.toString()).commit()) {
                if (actualBody == body) pending = null;
                message = "Telefon gönderim bilgisini saklayamadı. İşlem gönderilmedi.";
                changed.run();
                return;
            }
        }
        final String finalRoute = actualRoute;
        final JSONObject finalBody = actualBody;
        // Set before handing off to the worker; every button drawn while busy is disabled.
        busy = true;
        message = write ? "Sayım isteği kontrol ediliyor…" : "Sayım bilgileri alınıyor…";
        changed.run();
        worker.execute(() -> {
            JSONObject reply = null;
            Exception error = null;
            try {
                // Route is prefixed, e.g. "save" goes to "counts/save".
                reply = client.terminalRequest("counts/" + finalRoute, finalBody);
            } catch (Exception caught) {
                error = caught;
            }
            Exception finalError = error;
            JSONObject finalReply = reply;
            // The result is applied on the main thread, where draw and the click handlers also
            // touch these fields.
            handler.post(() -> {
                // After close the reply is discarded and busy is left set.
                if (closed) return;
                busy = false;
                // A reply for a previous identity is discarded and owner cleared, so the next open
                // reloads from prefs for the new identity.
                if (!requestOwner.equals(identity())) {
                    data = null;
                    options = null;
                    pending = null;
                    owner = "";
                    message = "Eşleşme değişti. Sayım ekranını yeniden açın.";
                    changed.run();
                    return;
                }
                if (finalError != null) {
                    if (finalError instanceof ReaderClient.ServerReply) {
                        ReaderClient.ServerReply serverError = (ReaderClient.ServerReply) finalError;
                        // The pending record is deleted when the server says the write was not
                        // saved, or on 401 or 403; other server errors keep it so the same request
                        // can be checked again.
                        if (serverError.notSaved || serverError.status == 401 || serverError.status == 403) {
                            pending = null;
                            prefs.edit().remove(key("pending")).commit();
                        }
                        // A 403 also drops cached options and data, leaving draw with only the
                        // reconnect button.
                        if (serverError.status == 403) {
                            data = null;
                            options = null;
                        }
                        message = serverError.getMessage();
                    } else {
                        // A non-server failure on a write leaves its outcome unknown, so the
                        // pending record stays for replay.
                        message = write
                                ? "Bağlantı kurulamadı. Gönderim sonucu belirsiz; aynı isteği tekrar kontrol edin."
                                : "Sayım bilgileri alınamadı. Bağlantıyı kontrol edip yeniden deneyin.";
                    }
                } else {
                    // On success, the on-disk record must be removed before pending is cleared in
                    // memory; if removal fails, pending stays and the user replays.
                    if (write && !prefs.edit().remove(key("pending")).commit()) {
                        message = "Merkez yanıtladı. Telefon kaydı yenilenemedi; aynı isteği tekrar kontrol edin.";
                        changed.run();
                        return;
                    }
                    if (write) pending = null;
                    // Only the options route returns the list; every other route returns count
                    // detail.
                    if ("options".equals(finalRoute)) {
                        options = finalReply;
                        data = null;
                        message = "Depoyu seçin veya mevcut sayımınızı açın.";
                    } else {
                        data = finalReply;
                        JSONObject count = finalReply.optJSONObject("count");
                        // The server's count id replaces the local one and is remembered, so a
                        // start reply sets the count used by later loads.
                        countId = count.optString("id");
                        prefs.edit().putString(key("count"), countId).commit();
                        // After a successful write, search, page, selection and typed quantity all
                        // reset.
                        if (write) {
                            query = "";
                            offset = 0;
                            selectedId = "";
                            quantity = "";
                        }
                        String state = count.optString("status");
                        // Statuses pending, approved and cancelled get their own message; any
                        // other status is treated as a draft.
                        message = "pending".equals(state)
                                ? "Merkez onayı bekleniyor. Stok henüz değişmedi."
                                : "approved".equals(state)
                                ? "Sayım merkezde onaylandı."
                                : "cancelled".equals(state)
                                ? "Sayım merkezde iptal edildi. Stok değiştirilmedi."
                                : "Taslak merkezde saklanıyor. Onaylanmadan stok değişmez.";
                        JSONArray rows = data.optJSONArray("rows");
                        // A read with a non-empty search that returns exactly one row selects it,
                        // e.g. scanning a barcode that matches one product opens its quantity
                        // field prefilled.
                        if (!write && !query.isEmpty() && rows != null && rows.length() == 1) {
                            select(rows.optJSONObject(0));
                        }
                    }
                }
                changed.run();
            });
        });
    }

    private void select(JSONObject row) {
        if (row == null) return;
        selectedId = row.optString("productId");
        // A null counted value gives an empty field, meaning not yet counted.
        quantity = row.isNull("counted") ? "" : number(row.optDouble("counted"));
    }

    /**
     * Up to six decimals, no grouping, Turkish symbols with a comma separator: 12.5 gives "12,5",
     * 3.0 gives "3", 1234.5 gives "1234,5".
     */
    private String number(double value) {
        DecimalFormat format = new DecimalFormat(
                "0.######", DecimalFormatSymbols.getInstance(Locale.forLanguageTag("tr-TR")));
        format.setGroupingUsed(false);
        return format.format(value);
    }

    private int dp(int value) {
        // E.g. at density 2.0, dp(52) is 104 pixels, rounded to the nearest whole pixel.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Each view is appended to the current page, so draw's call order is the on-screen order.
     */
    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(ink);
        view.setTextSize(sp);
        view.setPadding(0, dp(8), 0, dp(6));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        page.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private GradientDrawable background(int fill) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(14));
        shape.setStroke(dp(1), border);
        return shape;
    }

    private Button button(String label, boolean primary, boolean enabled, Runnable click) {
        Button control = new Button(activity);
        control.setText(label);
        control.setAllCaps(false);
        control.setTextSize(16);
        control.setMinHeight(dp(52));
        control.setTextColor(primary ? ReadableColors.readable(Color.WHITE, accent) : ink);
        control.setBackground(background(primary ? accent : surface));
        // Disabled while busy whatever the caller asks; a disabled button is drawn at 55% opacity.
        control.setEnabled(enabled && !busy);
        control.setAlpha(control.isEnabled() ? 1f : 0.55f);
        control.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(0, dp(6), 0, dp(4));
        page.addView(control, parameters);
        // The click hands the action to unlocked instead of running it.
        control.setOnClickListener(item -> unlocked.accept(click));
        return control;
    }

    private EditText input(String hint, String initial, int type, Consumer<String> changedValue) {
        EditText edit = new EditText(activity);
        edit.setTextColor(ink);
        edit.setHintTextColor(muted);
        edit.setTextSize(18);
        edit.setSingleLine(true);
        edit.setInputType(type);
        edit.setText(initial);
        edit.setHint(hint);
        edit.setContentDescription(hint);
        edit.setPadding(dp(14), dp(12), dp(14), dp(12));
        edit.setMinHeight(dp(52));
        edit.setBackground(background(surface));
        // Input is capped at 100 characters.
        edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        page.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence item, int start, int count, int after) {}
            // Each keystroke is written straight to the bound field without a redraw, so typed
            // text survives the next draw.
            @Override public void onTextChanged(CharSequence item, int start, int before, int count) {
                changedValue.accept(item.toString());
            }
            @Override public void afterTextChanged(Editable item) {}
        });
        return edit;
    }

    /**
     * Appends views to the given host and removes none; the colours are stored for the helper
     * methods.
     */
    void draw(LinearLayout host, int itemInk, int itemAccent, int itemMuted, int itemSurface, int itemBorder) {
        page = host;
        ink = itemInk;
        accent = itemAccent;
        muted = itemMuted;
        surface = itemSurface;
        border = itemBorder;
        text("Stok sayımı", 26, true);
        text(message, 15, false).setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // While a request runs, only the heading, the message and a wait notice are shown.
        if (busy) {
            text("Lütfen bekleyin…", 15, false);
            return;
        }
        // With a pending write, replay is the only action, and draw returns before any other
        // controls.
        if (pending != null) {
            button("Gönderimin sonucunu tekrar kontrol et", true, true,
                    () -> request(pending.optString("route"), pending.optJSONObject("body"), true));
            text("Yeni bir fiş veya ikinci kayıt oluşturulmaz. Bekleyen istek aynı kimlikle denetlenir.", 13, false);
            return;
        }
        // With no count loaded: a reconnect button if options are also missing, otherwise the
        // depot picker and the terminal's counts.
        if (data == null) {
            if (options == null) {
                button("Tekrar bağlan", true, true, this::open);
                return;
            }
            text("Sayılacak depo", 18, true);
            JSONArray locations = options.optJSONArray("locations");
            List<String> labels = new ArrayList<>();
            labels.add("Depo seçin");
            // Index 0 holds the placeholder, so location i sits at spinner position i + 1.
            for (int index = 0; locations != null && index < locations.length(); index++) {
                labels.add(locations.optJSONObject(index).optString("name"));
            }
            Spinner location = new Spinner(activity);
            location.setAdapter(new ArrayAdapter<String>(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    labels
            ) {
                // A fresh view is built on each call, ignoring the recycled one, so the current
                // colours always apply.
                private View label(int position) {
                    TextView view = new TextView(activity);
                    view.setText(getItem(position));
                    view.setTextColor(ink);
                    view.setBackgroundColor(surface);
                    view.setTextSize(16);
                    view.setPadding(dp(12), dp(12), dp(12), dp(12));
                    view.setMinHeight(dp(52));
                    return view;
                }
                @Override public View getView(int position, View recycled, ViewGroup parent) {
                    return label(position);
                }
                @Override public View getDropDownView(int position, View recycled, ViewGroup parent) {
                    return label(position);
                }
            });
            location.setContentDescription("Sayılacak depo");
            location.setMinimumHeight(dp(52));
            page.addView(location, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Restores the earlier choice across redraws, e.g. a match at index 2 selects position
            // 3; no match leaves the placeholder.
            int selection = 0;
            for (int index = 0; locations != null && index < locations.length(); index++) {
                if (locations.optJSONObject(index).optString("id").equals(selectedLocation)) {
                    selection = index + 1;
                }
            }
            location.setSelection(selection);
            location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                    // Position 0 clears the choice; other positions map back by subtracting one.
                    selectedLocation = position == 0
                            ? "" : locations.optJSONObject(position - 1).optString("id");
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            button("Yeni sayım başlat", true, true, () -> {
                if (selectedLocation.isEmpty()) {
                    message = "Önce depo seçin.";
                    changed.run();
                    return;
                }
                // start is a write, so it is stored as pending before it is sent.
                request("start", object("locationId", selectedLocation), true);
            });
            text("Sayım sırasında bu depoda giriş, çıkış veya transfer yapmayın. Barkodu tekrar okutmak miktarı artırmaz; toplamı düzeltmenizi sağlar.", 14, false);
            text("Bu terminalin sayımları", 18, true);
            JSONArray counts = options.optJSONArray("counts");
            for (int index = 0; counts != null && index < counts.length(); index++) {
                JSONObject count = counts.optJSONObject(index);
                button(count.optString("number") + " · " + count.optString("locationName") + "\n"
                        + stateLabel(count.optString("status")), false, true, () -> {
                    // Opening a listed count sets its id and loads the first page; the id is saved
                    // to prefs only when the detail reply arrives.
                    countId = count.optString("id");
                    query = "";
                    offset = 0;
                    load();
                });
            }
            return;
        }

        JSONObject count = data.optJSONObject("count");
        text(count.optString("number") + " · " + count.optString("locationName"), 18, true);
        text(stateLabel(count.optString("status")) + " · " + count.optInt("counted") + " / "
                + count.optInt("total") + " malzeme sayıldı", 15, true);
        // Computed once so every control in this draw agrees on whether editing is allowed.
        boolean mutable = mutable();
        if (mutable) button("Barkod okut", true, true, scan);
        EditText search = input("Barkod veya malzeme ara", query, InputType.TYPE_CLASS_TEXT, value -> query = value);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, action, event) -> {
            // Submits on the search action or a hardware Enter key-down; returning true consumes
            // the event.
            boolean submit = action == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            if (submit) unlocked.accept(() -> {
                offset = 0;
                selectedId = "";
                load();
            });
            return submit;
        });
        button("Malzemeyi bul", false, true, () -> {
            offset = 0;
            selectedId = "";
            load();
        });
        JSONArray productRows = data.optJSONArray("rows");
        JSONObject selected = null;
        // The selected product must be on the current page; if it is not among the rows, the
        // editor is hidden.
        for (int index = 0; productRows != null && index < productRows.length(); index++) {
            if (productRows.optJSONObject(index).optString("productId").equals(selectedId)) {
                selected = productRows.optJSONObject(index);
            }
        }
        if (mutable && selected != null) {
            text(selected.optString("name"), 20, true);
            text("Sayılan TOPLAM miktar · " + selected.optString("unit"), 16, true);
            input("Sayılan toplam miktar", quantity, InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL, value -> quantity = value);
            text("Boş alan sayılmamış demektir. Hiç yoksa 0 yazın. Bu miktar stoğa eklenmez.", 13, false);
            JSONObject target = selected;
            button("Miktarı taslağa kaydet", true, true, () -> {
                try {
                    // The signature from the last detail reply goes with save and submit; if
                    // CountQuantity.parse throws, its message is shown and no request is made.
                    request("save", object(
                            "id", countId,
                            "signature", data.optString("signature"),
                            "productId", target.optString("productId"),
                            "counted", CountQuantity.parse(quantity)
                    ), true);
                } catch (IllegalArgumentException error) {
                    message = error.getMessage();
                    changed.run();
                }
            });
        }
        text("Malzemeler", 18, true);
        for (int index = 0; productRows != null && index < productRows.length(); index++) {
            JSONObject row = productRows.optJSONObject(index);
            // Shows the barcode, falling back to the product code when there is none.
            button(row.optString("name") + "\n" + row.optString("barcode", row.optString("code"))
                    + " · " + (row.isNull("counted") ? "Sayılmadı" : number(row.optDouble("counted"))
                    + " " + row.optString("unit")), false, mutable, () -> {
                select(row);
                changed.run();
            });
        }
        if (productRows == null || productRows.length() == 0) text("Bu aramada malzeme bulunamadı.", 14, false);
        if (offset > 0) button("Önceki malzemeler", false, true, () -> {
            // Pages back by 50, clamped at 0, e.g. an offset of 30 becomes 0.
            offset = Math.max(0, offset - 50);
            selectedId = "";
            load();
        });
        if (data.optBoolean("hasMore")) button("Sonraki malzemeler", false, true, () -> {
            offset += 50;
            selectedId = "";
            load();
        });
        if (mutable) {
            // Submission is enabled only when counted equals total, e.g. 12 of 12.
            boolean complete = count.optInt("counted") == count.optInt("total");
            button(complete ? "Merkeze onaya gönder" : "Tüm malzemeleri sayınca gönder", true,
                    complete, () -> new AlertDialog.Builder(activity)
                    .setTitle("Sayımı merkeze gönder")
                    .setMessage("Gönderildikten sonra bu fiş telefonda değiştirilemez. "
                            + "Stok yalnız merkez yöneticisi farkları onayladığında güncellenir.")
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Onaya gönder", (dialog, which) -> unlocked.accept(
                            () -> request("submit", object("id", countId, "signature",
                            data.optString("signature")), true))).show());
        }
        button("Güncel durumu kontrol et", false, true, this::load);
        button("Sayım listesine dön", false, true, () -> {
            // Forgets the remembered count so that a later open shows the options list.
            countId = "";
            query = "";
            offset = 0;
            selectedId = "";
            quantity = "";
            prefs.edit().remove(key("count")).commit();
            request("options", new JSONObject(), false);
        });
    }

    /**
     * Any unlisted status, including "editing", maps to the draft label.
     */
    private String stateLabel(String state) {
        switch (state) {
            case "pending": return "Merkez onayı bekliyor";
            case "approved": return "Onaylandı";
            case "cancelled": return "İptal edildi";
            default: return "Sayım taslağı";
        }
    }
}
