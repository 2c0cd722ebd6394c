/*
 * Runs a vehicle maintenance card as a chain of dialogs. open builds the main dialog, and load
 * fetches "options" for the vehicle; it then either offers to re-check a pending submission or
 * lists open orders to pick from, leading to edit. edit fills the shared form with task, date,
 * meter and next-due fields and a material list, and chooseDepot, search and amount append
 * material lines to rows. confirm builds the request and a summary, and send posts it as "submit",
 * closes the editor and runs the refresh callback. The busy and closed flags gate clicks and late
 * callbacks, and child holds the most recent sub-dialog so close can dismiss it.
 */
package com.vellebex.reader;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Araç bakım kartı editörü. */
final class MaintenanceEditor {
  private final MainActivity activity;
  private final TerminalViewModel model;
  private final String vehicle;
  private final Runnable refresh;
  /**
   * Material lines in the order they were added; since the array is final, edit empties it in
   * place instead of replacing it.
   */
  private final JSONArray rows = new JSONArray();
  /**
   * Selected task ids; the LinkedHashSet drops duplicates and keeps insertion order, which becomes
   * the order of the "tasks" array sent by confirm.
   */
  private final Set<String> tasks = new LinkedHashSet<>();
  private AlertDialog dialog;
  private AlertDialog child;
  private LinearLayout form;
  private LinearLayout lines;
  private JSONObject options;
  /**
   * An earlier submission reported by the server; while it exists, load offers to resend it
   * instead of showing the form.
   */
  private JSONObject pending;
  /**
   * Set by send until its callback returns; buttons made by button() and the date fields ignore
   * clicks meanwhile.
   */
  private boolean busy;
  /**
   * Set by close or by any dismissal of the main dialog, after which visible() makes late network
   * callbacks return without touching views.
   */
  private boolean closed;
  /**
   * Empty for a new maintenance, otherwise the id of the order chosen in selectOrder; sent
   * unchanged as "orderId".
   */
  private String orderId = "";
  private Button taskButton;
  private Button date;
  private EditText km;
  private EditText hours;
  private Button nextDate;
  private EditText nextKm;
  private EditText nextHours;
  private TextView message;
  private Button submit;
  /**
   * Bumped for each catalog request so that a response carrying an older number is discarded.
   */
  private int searchVersion;

  MaintenanceEditor(MainActivity activity, TerminalViewModel model, String vehicle, Runnable refresh) {
    this.activity = activity;
    this.model = model;
    this.vehicle = vehicle;
    this.refresh = refresh;
  }

  /**
   * Converts dp to pixels, e.g. density 2.0 and value 48 gives 96.
   */
  private int dp(int value) { return Math.round(activity.getResources().getDisplayMetrics().density * value); }
  /**
   * Every network callback checks this before touching views, because responses can arrive after
   * the editor or activity has gone.
   */
  private boolean visible() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }
  /**
   * closed is set before dismissing so the dismiss listener and any pending callbacks already see
   * the editor as closed.
   */
  void close() { closed = true; if (child != null) child.dismiss(); if (dialog != null) dialog.dismiss(); }

  /**
   * Each request starts from a new object holding only vehicleId; the checked JSON exception is
   * rethrown unchecked.
   */
  private JSONObject body() {
    try { return new JSONObject().put("vehicleId", vehicle); } catch (Exception error) { throw new IllegalStateException(error); }
  }
  private LinearLayout column() { LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.VERTICAL); return value; }
  private TextView label(LinearLayout parent, String text) { TextView value = new TextView(activity); value.setText(text); value.setTextSize(16); value.setPadding(0, dp(9), 0, dp(3)); parent.addView(value); return value; }
  /**
   * The click runs the action only while no submission is in flight and the editor is visible.
   */
  private Button button(LinearLayout parent, String text, Runnable action) { Button value = new Button(activity); value.setText(text); value.setAllCaps(false); value.setMinHeight(dp(48)); value.setOnClickListener(view -> { if (!busy && visible()) action.run(); }); parent.addView(value); return value; }
  /**
   * Always adds a caption and a decimal number field to form, whichever screen is being built.
   */
  private EditText number(String text) { label(form, text); EditText value = new EditText(activity); value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); value.setSingleLine(true); value.setMinHeight(dp(48)); value.setContentDescription(text); form.addView(value); return value; }
  /**
   * Writes into whichever status label the current screen created; a no-op before the first screen
   * exists.
   */
  private void notice(String text) { if (message != null) message.setText(text); }

  void open() {
    form = column(); form.setPadding(dp(18), dp(8), dp(18), dp(12));
    ScrollView scroll = new ScrollView(activity); scroll.addView(form);
    dialog = new AlertDialog.Builder(activity).setTitle("Bakım kartı").setView(scroll).setNegativeButton("Kapat", null).create();
    // However the main dialog closes, whether by Kapat, by back or by close, the editor is marked
    // closed and the last sub-dialog is dismissed too.
    dialog.setOnDismissListener(value -> { closed = true; if (child != null) child.dismiss(); });
    // The dialog is shown before load because load fills form, which is already inside the dialog.
    dialog.show(); load();
  }

  private void load() {
    // The loading label is kept as message so a failure text replaces it in place.
    form.removeAllViews(); message = label(form, "Bakım kartı yükleniyor…");
    model.maintenanceRequest("options", body(), (result, error) -> {
      if (!visible()) return;
      // On failure the error stays on screen with a retry button; load clears the form again, so
      // retries do not stack.
      if (result == null) { notice(error); button(form, "Yeniden dene", this::load); return; }
      options = result; pending = options.optJSONObject("pending"); dialog.setTitle(options.optString("plate") + " · Bakım");
      if (pending != null) {
        form.removeAllViews(); message = label(form, "Önceki gönderimin sonucu bekleniyor.");
        // The pending object is posted as the submit request exactly as the server returned it.
        button(form, "Gönderim sonucunu kontrol et", () -> send(pending));
      } else selectOrder();
    });
  }

  private void selectOrder() {
    // With no open orders the list is skipped and a blank card opens directly.
    form.removeAllViews(); JSONArray orders = options.optJSONArray("orders"); if (orders == null || orders.length() == 0) { edit(null); return; }
    label(form, "Açık bakımlar");
    // Each button captures its own order object, so clicking opens that order's values.
    for (int index = 0; index < orders.length(); index++) { JSONObject order = orders.optJSONObject(index); button(form, order.optString("number") + " · " + order.optString("date") + " · " + order.optString("title"), () -> edit(order)); }
    button(form, "Yeni bakım", () -> edit(null));
  }

  /**
   * The chosen date lives in the button's tag as an ISO string, with an empty tag meaning no date;
   * the text shows the date or the "Tarih seç" placeholder.
   */
  private Button dateField(String caption, String value, boolean clearable) {
    label(form, caption); Button dateButton = new Button(activity); dateButton.setAllCaps(false); dateButton.setMinHeight(dp(48)); form.addView(dateButton);
    dateButton.setTag(value); dateButton.setText(value.isEmpty() ? "Tarih seç" : value);
    dateButton.setOnClickListener(view -> {
      // The picker opens on the tagged date, or on today when the tag does not parse, e.g. when it
      // is empty.
      if (busy) return; LocalDate initial; try { initial = LocalDate.parse((String) dateButton.getTag()); } catch (Exception ignored) { initial = LocalDate.now(); }
      // The picker's month is zero-based, so month 2 becomes LocalDate month 3, written as e.g.
      // "2024-03-15".
      DatePickerDialog picker = new DatePickerDialog(activity, (widget, year, month, day) -> { String text = LocalDate.of(year, month + 1, day).toString(); dateButton.setTag(text); dateButton.setText(text); }, initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
      // Only clearable fields get a neutral button that resets the tag to empty, so those dates
      // can be sent blank.
      if (clearable) picker.setButton(DialogInterface.BUTTON_NEUTRAL, "Temizle", (dialog, which) -> { dateButton.setTag(""); dateButton.setText("Tarih seç"); });
      child = picker; picker.show();
    });
    return dateButton;
  }
  /**
   * Missing keys, JSON null and a null object all give an empty string, so such fields start
   * empty.
   */
  private static String value(JSONObject value, String key) { return value == null || value.isNull(key) ? "" : value.optString(key); }

  private void edit(JSONObject order) {
    // Resets the per-order state; rows has no clear method, so it is emptied from the end, which
    // avoids shifting indices.
    orderId = order == null ? "" : order.optString("id"); form.removeAllViews(); tasks.clear(); while (rows.length() > 0) rows.remove(rows.length() - 1);
    label(form, order == null ? "Yeni bakım" : order.optString("number") + " · " + order.optString("title"));
    // An existing order preselects its task ids.
    JSONArray selected = order == null ? null : order.optJSONArray("tasks"); for (int index = 0; selected != null && index < selected.length(); index++) tasks.add(selected.optString(index));
    taskButton = button(form, "Yapılan işleri seç", this::selectTasks); updateTasks();
    // A new card defaults to the server's "today", and an existing order uses its own date.
    date = dateField("Yapılan bakım tarihi", order == null ? options.optString("today") : order.optString("date"), false);
    // Current meter readings come from options "meters" for a new card and from the order object
    // itself for an existing one.
    JSONObject meter = order == null ? options.optJSONObject("meters") : order; km = number("Bakım kilometresi"); km.setText(value(meter, "km"));
    // Engine-hour fields are created only when the vehicle reports hasHours; when they are not
    // created, meter() sends null and confirm leaves them out of the summary.
    if (options.optBoolean("hasHours")) { hours = number("Bakım motor saati"); hours.setText(value(meter, "hours")); }
    // Next-due values come from options "plan" for a new card or from the order's "next" object;
    // only this date can be cleared.
    JSONObject next = order == null ? options.optJSONObject("plan") : order.optJSONObject("next"); nextDate = dateField("Sonraki bakım tarihi", value(next, "date"), true); nextKm = number("Sonraki bakım kilometresi"); nextKm.setText(value(next, "km"));
    if (options.optBoolean("hasHours")) { nextHours = number("Sonraki bakım motor saati"); nextHours.setText(value(next, "hours")); }
    label(form, "Bakımda kullanılan malzemeler"); lines = column(); form.addView(lines);
    // Material lines the centre sent back with a returned order are loaded into rows before the
    // list is drawn.
    JSONArray returned = order == null ? null : order.optJSONArray("returnedRows"); for (int index = 0; returned != null && index < returned.length(); index++) rows.put(returned.optJSONObject(index)); drawRows();
    button(form, "Malzeme ekle", this::chooseDepot); message = label(form, "Stok çıkışı merkez onayından sonra yapılır.");
    submit = button(form, "Kontrol et ve onaya gönder", this::confirm); submit.setBackgroundTintList(ColorStateList.valueOf(TerminalTokens.BRAND)); submit.setTextColor(Color.WHITE);
  }

  private void selectTasks() {
    // The checked array is edited in place by the listener, and tasks is replaced only on Uygula,
    // so Vazgeç keeps the earlier selection.
    JSONArray available = options.optJSONArray("tasks"); String[] names = new String[available.length()]; boolean[] checked = new boolean[available.length()];
    for (int index = 0; index < names.length; index++) { JSONObject task = available.optJSONObject(index); names[index] = task.optString("name"); checked[index] = tasks.contains(task.optString("id")); }
    child = new AlertDialog.Builder(activity).setTitle("Yapılan bakım").setMultiChoiceItems(names, checked, (current, which, value) -> checked[which] = value)
      .setPositiveButton("Uygula", (current, which) -> { tasks.clear(); for (int index = 0; index < checked.length; index++) if (checked[index]) tasks.add(available.optJSONObject(index).optString("id")); updateTasks(); })
      .setNegativeButton("Vazgeç", null).show();
  }
  private void updateTasks() {
    // Names follow the order of options "tasks", not the selection order; selected ids missing
    // from that list add nothing to the label.
    StringBuilder names = new StringBuilder(); JSONArray available = options.optJSONArray("tasks"); for (int index = 0; index < available.length(); index++) { JSONObject task = available.optJSONObject(index); if (tasks.contains(task.optString("id"))) { if (names.length() > 0) names.append(", "); names.append(task.optString("name")); } }
    taskButton.setText(names.length() == 0 ? "Yapılan işleri seç" : names.toString());
  }

  private void chooseDepot() {
    // With no depots, a message is shown instead of an empty chooser.
    JSONArray locations = options.optJSONArray("locations"); if (locations.length() == 0) { notice("Yetkili, etkin depo bulunamadı."); return; }
    String[] names = new String[locations.length()]; for (int index = 0; index < names.length; index++) names[index] = locations.optJSONObject(index).optString("name");
    child = new AlertDialog.Builder(activity).setTitle("Malzemenin deposu").setItems(names, (current, index) -> search(locations.optJSONObject(index))).setNegativeButton("Vazgeç", null).show();
  }

  private void search(JSONObject location) {
    LinearLayout picker = column(); picker.setPadding(dp(16), 0, dp(16), 0); EditText search = new EditText(activity); search.setSingleLine(true); search.setHint("Ürün adı veya barkod"); picker.addView(search);
    ScrollView scroll = new ScrollView(activity); LinearLayout list = column(); scroll.addView(list);
    AlertDialog current = new AlertDialog.Builder(activity).setTitle(location.optString("name")).setView(picker).setNegativeButton("Geri", null).create();
    // Builds a catalog request for the chosen depot with the trimmed query; an empty query is sent
    // as is.
    Runnable run = () -> {
      JSONObject request = body(); try { request.put("locationId", location.optString("id")).put("query", search.getText().toString().trim()); } catch (Exception ignored) { return; }
      // Only the latest search result is shown.
      int version = ++searchVersion; model.maintenanceRequest("catalog", request, (result, error) -> {
        // The response is also dropped once this search dialog is dismissed or the editor is
        // closed.
        if (!visible() || !current.isShowing() || version != searchVersion) return; list.removeAllViews(); if (result == null) { label(list, error); return; }
        // A result of 100 or more products adds a hint to narrow the search.
        JSONArray products = result.optJSONArray("products"); if (products.length() == 0) label(list, "Stoklu ürün bulunamadı."); if (products.length() >= 100) label(list, "Listeyi daraltmak için ürün adı veya barkod girin.");
        // Picking a product closes the search and asks for the quantity.
        for (int index = 0; index < products.length(); index++) { JSONObject product = products.optJSONObject(index); button(list, product.optString("name") + " · " + product.optString("stock") + " " + product.optString("unit"), () -> { current.dismiss(); amount(location, product); }); }
      });
    };
    // Searches run from the button, from the keyboard action, and once immediately when the dialog
    // opens.
    button(picker, "Ara", run); picker.addView(scroll); search.setOnEditorActionListener((view, id, event) -> { run.run(); return true; }); child = current; current.show(); run.run();
  }
  private void amount(JSONObject location, JSONObject product) {
    EditText value = new EditText(activity); value.setSingleLine(true); value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); value.setText("1"); value.selectAll();
    AlertDialog amountDialog = new AlertDialog.Builder(activity).setTitle(product.optString("name") + " · " + product.optString("unit")).setView(value).setNegativeButton("Vazgeç", null).setPositiveButton("Listeye ekle", null).create(); child = amountDialog; amountDialog.show();
    // The positive button's listener is replaced after show so that invalid input keeps the dialog
    // open. A comma decimal is accepted, e.g. "2,5" becomes 2.5; zero, negative or non-finite
    // values and amounts above the product's stock are rejected, e.g. 4 with stock 3.
    amountDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> { try { double qty = Double.parseDouble(value.getText().toString().trim().replace(',', '.')); if (!Double.isFinite(qty) || qty <= 0 || qty > product.optDouble("stock")) throw new NumberFormatException(); rows.put(new JSONObject().put("locationId", location.optString("id")).put("productId", product.optString("id")).put("name", product.optString("name")).put("qty", qty).put("unit", product.optString("unit"))); drawRows(); amountDialog.dismiss(); } catch (Exception ignored) { value.setError("Stoktaki miktarı aşmayan pozitif bir sayı girin."); } });
  }
  /**
   * Rebuilds every line; each remove button captures its index, and because the list is redrawn
   * after every removal, those indices stay aligned with rows.
   */
  private void drawRows() { lines.removeAllViews(); for (int index = 0; index < rows.length(); index++) { JSONObject line = rows.optJSONObject(index); int position = index; button(lines, line.optString("name") + " · " + line.optString("qty") + " " + line.optString("unit") + " · Kaldır", () -> { rows.remove(position); drawRows(); }); } }
  /**
   * An empty or absent field becomes JSON null; "12,5" becomes 12.5; a negative, non-finite or
   * non-numeric value throws, and confirm catches it.
   */
  private static Object meter(EditText value) {
    String text = value == null ? "" : value.getText().toString().trim().replace(',', '.');
    if (text.isEmpty()) return JSONObject.NULL; double number = Double.parseDouble(text); if (!Double.isFinite(number) || number < 0) throw new NumberFormatException(); return number;
  }

  private void confirm() {
    // At least one task is required before anything is validated.
    if (tasks.isEmpty()) { notice("En az bir bakım işlemi seçin."); return; }
    try {
      // A new random requestId is created on each confirm; getLong throws if "revision" is
      // missing, and the rows are deep-copied through a string round-trip so later list edits do
      // not change this request.
      JSONObject request = body().put("requestId", UUID.randomUUID().toString()).put("revision", options.getLong("revision")).put("orderId", orderId)
        .put("tasks", new JSONArray(tasks)).put("date", date.getTag()).put("km", meter(km)).put("hours", meter(hours))
        .put("nextDate", nextDate.getTag()).put("nextKm", meter(nextKm)).put("nextHours", meter(nextHours)).put("rows", new JSONArray(rows.toString()));
      // The summary shows the raw field text, not the parsed numbers.
      StringBuilder summary = new StringBuilder(taskButton.getText()).append("\nYapılan bakım: ").append(date.getTag()).append(" · ").append(km.getText()).append(" km");
      if (hours != null) summary.append(" · ").append(hours.getText()).append(" sa.");
      summary.append("\nSonraki bakım: ").append(nextDate.getTag()).append(" · ").append(nextKm.getText()).append(" km");
      if (nextHours != null) summary.append(" · ").append(nextHours.getText()).append(" sa.");
      for (int index = 0; index < rows.length(); index++) { JSONObject line = rows.getJSONObject(index); summary.append("\n").append(line.optString("name")).append(" · ").append(line.optString("qty")).append(" ").append(line.optString("unit")); }
      // Nothing is sent until this dialog is confirmed; Düzenle returns to the unchanged form.
      child = new AlertDialog.Builder(activity).setTitle(options.optString("plate") + " · Bakım onayı").setMessage(summary)
        .setPositiveButton("Merkez onayına gönder", (current, which) -> send(request)).setNegativeButton("Düzenle", null).show();
    } catch (Exception ignored) { notice("Tarihleri ve sayaç değerlerini kontrol edin."); }
  }

  private void send(JSONObject request) {
    // Repeated taps are ignored while a submission is in flight.
    if (busy) return; busy = true; notice("Merkeze gönderiliyor…");
    model.maintenanceRequest("submit", request, (result, error) -> {
      if (!visible()) return; busy = false;
      // On failure the form becomes the error with a reload button; reloading shows the current
      // card, or offers to resend if the server reports the submission as pending.
      if (result == null) { form.removeAllViews(); message = label(form, error); button(form, "Güncel kartı ve gönderim sonucunu kontrol et", this::load); return; }
      // Maps the server status to a label, and any unknown status asks the user to check the card
      // centrally.
      String status = switch (result.optString("status")) { case "approved" -> "Merkez onayladı"; case "reviewPending" -> "Merkez onayı bekleniyor"; case "returned" -> "Düzenleme için geri gönderildi"; case "cancelled" -> "İptal edildi"; default -> "Merkezde güncel kartı kontrol edin"; };
      // The editor closes before the toast and refresh, so nothing later writes into its views.
      String summary = result.optString("number") + " · " + status; close(); Toast.makeText(activity, summary, Toast.LENGTH_LONG).show(); refresh.run();
    });
  }
}
