/*
 * Builds the offline operation queue screen into the supplied page layout, drawing one of three
 * views: the up-to-date check preview when the model holds a review packet, the issue draft form
 * while composing, and otherwise the queue list with preparation status. All screen state lives in
 * the TerminalQueueModel taken from the view model. Handlers change that model and then call
 * render, so the page is drawn again from the new state. Every button click is handed to unlock
 * instead of being run directly. The busy flag is read once at construction, so buttons reflect
 * the session state at that moment.
 */
package com.vellebex.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Terminal screen that shows the offline operation queue, prepares a new issue draft and
 * asks for confirmation of the up-to-date check preview.
 */
final class TerminalQueueScreen {

  private final Context activity; private final TerminalStyle style;
  private final int accent; private final int ink; private final int muted;
  private final LinearLayout page;
  private final TerminalViewModel vm; private final TerminalQueueModel model;
  /**
   * render redraws the screen from the model. unlock receives each button's Runnable, and also the
   * final queue capture, rather than the screen running them itself.
   */
  private final Runnable render; private final Consumer<Runnable> unlock;
  /**
   * Snapshot of the session's busy state, used to disable every button built by action and to gate
   * the review save button.
   */
  private final boolean busy;

  TerminalQueueScreen(
    Context activity,
    LinearLayout page,
    TerminalViewModel vm,
    Runnable render,
    Consumer<Runnable> unlock
  ) {
    this.activity = activity;
    this.style = TerminalStyle.forContext(activity);
    accent = style.accent; ink = style.ink; muted = style.muted;
    this.page = page;
    this.vm = vm; this.model = vm.offline; this.render = render;
    this.unlock = unlock;
    busy = vm.session.state().busy;
  }

  /**
   * The header lines are always drawn first. A pending review then takes precedence over
   * composing, and composing over the queue list, so each view returns early before the list is
   * built.
   */
  void draw() {
    text(page, "BAĞLANTISIZ ÇALIŞMA", 12, true, accent);
    text(page, "İşlem kuyruğu", 27, true, ink);
    text(page,
      "İşlemi onayla → Telefonda koru → Bağlanınca otomatik gönder",
      14, false, muted);
    // Any connection state other than exactly "connected", including null, shows the offline
    // wording, because equals is called on the literal.
    text(page, "connected".equals(vm.connectionState.getValue())
      ? "Bağlantı var. Onayladığınız işlemler sırayla gönderiliyor."
      : "Bağlantısız çalışabilirsiniz. Onaylanan işlemler bu telefonda korunur ve bağlantıda gönderilir.", 14, false, ink);
    text(page, model.message, 14, false, muted);
    if (model.review != null) { review(); return; }
    if (model.composing) { draft(); return; }

    LinearLayout ready = card();
    text(ready, model.ready()
      ? "✓ Bağlantısız seçimler hazır"
      : "Bağlantısız seçimleri hazırla", 17, true, ink);
    text(ready,
      "Yalnız yetkili alıcılar ve malzemeler şifreli saklanır. Seçimler en fazla 8 saat geçerlidir; telefon yeniden başlayınca hazırlama yenilenir.",
      14, false, muted);
    // An empty preparedAt means no preparation is recorded, so the "last prepared" line is left
    // out.
    if (!model.preparedAt().isEmpty())
      text(ready, "Son hazırlama: " + date(model.preparedAt()), 12, false, muted);
    action(ready,
      "Yetkili listeyi şimdi yenile", false,
      () -> vm.queueTask(model::refresh));

    // This setEnabled replaces the !busy value set inside action. "New operation" also needs the
    // model to be ready, that is, to have valid prepared offline selections.
    action(page, "Yeni işlem", true, () -> {
      model.begin(); render.run();
    }).setEnabled(!busy && model.ready());
    if (model.truncated())
      text(page,
        "Hazırlanan listede en fazla 2.000 malzeme var. Bulamadığınız malzemeyi bağlantı varken normal işlem ekranından seçin.",
        13, false, muted);

    List<OfflineIntentQueue.Entry> entries = model.entries();
    long saved = entries.stream().filter(entry ->
      entry.phase.equals("saved")).count();
    // Pending counts every entry that is not "saved", including submitting, review, blocked and
    // any other phase.
    long pending = entries.size() - saved;
    text(page, pending + " bekleyen · " + saved + " kaydedilen", 17, true, ink);
    if (entries.isEmpty())
      text(page, model.visible()
        ? "Bekleyen işlem yok. Bağlantısız kaydettiğiniz işlemler burada görünecek."
        : "Yetkiler doğrulanana kadar kayıt ayrıntıları gizli tutulur.", 15, false, muted);
    // The copy keeps the model's list unchanged. Because false sorts before true, unsaved entries
    // come first. Within each group, newest createdAt comes first by string order. An entry whose
    // payload cannot be parsed yields "", which is the smallest string, so it ends up last in its
    // group.
    List<OfflineIntentQueue.Entry> ordered = new ArrayList<>(entries);
    ordered.sort(Comparator.comparing(
      (OfflineIntentQueue.Entry entry) -> entry.phase.equals("saved")
    ).thenComparing(TerminalQueueScreen::capturedAt, Comparator.reverseOrder()));
    for (OfflineIntentQueue.Entry entry : ordered) entry(entry);
    if (saved > 0) action(page, "Kaydedilenleri listeden temizle", false,
      () -> vm.queueTask(model::clearSaved));
    text(page,
      "Listeyi temizlemek bilgisayardaki iş emirlerini veya stok hareketlerini silmez.",
      12, false, muted);
  }

  /**
   * Reads createdAt from the entry's JSON payload for sorting. It returns "" when the payload is
   * malformed or has no createdAt.
   */
  private static String capturedAt(OfflineIntentQueue.Entry entry) {
    try { return new JSONObject(entry.payload).optString("createdAt"); }
    catch (Exception ignored) { return ""; }
  }

  /**
   * Draws one queue entry as a card. The first line is a status label chosen by phase: saved,
   * submitting, review, blocked, and a default label for every other phase. Only saved uses the
   * green colour. The second part holds phase-specific actions.
   */
  private void entry(OfflineIntentQueue.Entry entry) {
    LinearLayout row = card();
    text(row, entry.phase.equals("saved")
      ? "Merkez kaydı doğrulandı"
      : entry.phase.equals("submitting")
        ? "Gönderim sonucu doğrulanıyor"
        : entry.phase.equals("review")
          ? "Güncel bilgileri kontrol et"
          : entry.phase.equals("blocked")
            ? "Hata · İnceleme gerekiyor"
            : "Cihaza kaydedildi · Eşitleme bekliyor",
      12, true, entry.phase.equals("saved") ? Color.rgb(22, 131, 76) : accent);

    // Everything in this block must parse. getJSONObject throws when "data" is missing, and a
    // saved entry with a malformed receipt also throws. Any such failure shows the
    // unreadable-record warning and returns before any action buttons are added.
    try {
      JSONObject payload = new JSONObject(entry.payload);
      JSONObject data = payload.getJSONObject("data");
      JSONObject display = payload.optJSONObject("display");
      // A missing display object becomes empty, so the optString defaults below supply placeholder
      // product and recipient text.
      if (display == null) display = new JSONObject();
      text(row, display.optString("product", "Malzeme"), 18, true, ink);
      text(row, data.optString("qty") + " " + display.optString("unit") +
        " · " + display.optString("recipient", "Alıcı kontrol edilecek"),
        15, false, ink);
      text(row, display.optString("location") +
        "\nTelefona kayıt: " + date(payload.optString("createdAt")),
        12, false, muted);
      // Meter lines appear only for keys actually present in the data object.
      for (String key : new String[]{"km", "hours"})
        if (data.has(key)) text(row, (key.equals("km")
          ? "Kilometre: "
          : "Motor saati: ") + data.optString(key), 14, false, ink);
      if (!display.optString("workSectionName").isEmpty())
        text(row, "İş emri bölümü: " + display.optString("workSectionName"),
          14, true, ink);
      if (entry.phase.equals("saved")) {
        JSONObject receipt = new JSONObject(entry.receipt)
          .optJSONObject("receipt");
        JSONObject summary = receipt == null ? null
          : receipt.optJSONObject("summary");
        if (summary != null)
          text(row, "Kayıt tarihi: " + summary.optString("date"), 13, false, muted);
      }
    } catch (Exception ignored) {
      text(row,
        "Kayıt ayrıntısı okunamadı. İşlemi tekrar oluşturmayın; yöneticiyle kontrol edin.",
        14, false, accent);
      return;
    }

    // A saved entry whose receipt carries a workOrderId gets an "open work order" button, but only
    // when the view model has order history. In every other case a saved entry shows no buttons. A
    // parse failure is ignored here because it was already handled above.
    if (entry.phase.equals("saved")) {
      try {
        JSONObject receipt = new JSONObject(entry.receipt)
          .optJSONObject("receipt");
        if (vm.hasOrderHistory() && receipt != null
          && !receipt.optString("workOrderId").isEmpty()) {
          String orderId = receipt.optString("workOrderId");
          text(row,
            "Malzeme kaydedildi. İş emrinin yönetici onayına gitmesi için işi tamamlayın.",
            14, true, ink);
          action(row, "İş emrini aç / onaya gönder", true,
            () -> vm.openHistoryOrder(orderId, "vehicle"));
          return;
        }
      } catch (Exception ignored) { }
    } else {
      try {
        JSONObject payload = new JSONObject(entry.payload);
        // autoApproved separates entries the user already approved for automatic sending from
        // older drafts that still need a separate approval.
        text(row, payload.optBoolean("autoApproved")
          ? "Onayınız kayıtlı · Bağlantıda otomatik gönderim"
          : "Eski taslak · Göndermek için ayrıca onaylayın",
          12, false, muted);
      } catch (Exception ignored) { }
      // For blocked entries, the receipt field holds text that is shown directly as the error
      // message.
      if (entry.phase.equals("blocked"))
        text(row, entry.receipt, 14, true, accent);
      if (entry.phase.equals("submitting"))
        text(row,
          "Yanıt alınamamış olabilir. Aynı işlem kimliğiyle sonucu kontrol edin; yeni işlem oluşturmayın.",
          14, false, muted);
      // Every unsaved phase gets this button, with a different label only for submitting. Both
      // labels queue model.prepare for the entry's id.
      action(row, entry.phase.equals("submitting")
        ? "Sonucu kontrol et" : "Güncel kontrolü aç", true,
        () -> vm.queueTask(() -> model.prepare(entry.id)));
      // Removal is offered only for pending, review and blocked entries. Submitting entries never
      // get a remove option.
      if (entry.phase.equals("pending")
        || entry.phase.equals("review") || entry.phase.equals("blocked")) {
        // The confirmation sits in a hidden container inside the card. "Remove" shows it and
        // "Cancel" hides it again, toggling visibility without a redraw. Only the "yes" button
        // queues model.cancel.
        LinearLayout confirm = new LinearLayout(activity);
        confirm.setOrientation(LinearLayout.VERTICAL);
        confirm.setVisibility(View.GONE);
        row.addView(confirm);
        text(confirm,
          "Bu gönderilmemiş işlem yalnız telefon kuyruğundan kaldırılsın mı?",
          14, false, ink);
        action(confirm, "Evet, telefondan kaldır", false,
          () -> vm.queueTask(() -> model.cancel(entry.id)));
        action(confirm, "Vazgeç", false, () -> confirm.setVisibility(View.GONE));
        action(row, "Gönderilmemiş işlemi kaldır", false,
          () -> confirm.setVisibility(View.VISIBLE));
      }
    }
  }

  /**
   * Draws the new-issue form. If the prepared selections are no longer ready, it shows an expiry
   * notice with a button to reset the draft, and draws no form fields.
   */
  private void draft() {
    if (!model.ready()) {
      text(page,
        "Hazırlama süresi doldu veya yetki değişti. Bekleyen kayıtlar korundu.",
        16, true, accent);
      action(page, "Kuyruğa dön", false, () -> {
        model.resetDraft(); render.run();
      });
      return;
    }

    // A fixed supply kind or periodic lubrication decides the title. An empty supply kind means a
    // general new operation.
    text(page, model.periodicLubrication() ? "Periyodik yağlama"
      : model.supplyKind().isEmpty() ? "Yeni işlem"
      : model.supplyKind().equals("fuel") ? "Yakıt çıkışı" : "AdBlue çıkışı",
      21, true, ink);
    JSONObject catalogue = model.catalogue();
    // Turns the catalogue's mode id list into select rows. "employee" gets a fixed name, and every
    // other id uses the view model's vehicle action title. A missing "modes" array yields an empty
    // list.
    JSONArray modes = new JSONArray();
    try {
      JSONArray modeIds = catalogue.optJSONArray("modes");
      for (int index = 0; modeIds != null && index < modeIds.length(); index++) {
        String id = modeIds.optString(index);
        modes.put(new JSONObject()
          .put("id", id)
          .put("name", id.equals("employee")
            ? "Personele teslim" : vm.vehicleActionTitle()));
      }
    } catch (Exception ignored) { }

    // The mode picker appears only when neither a supply kind nor periodic lubrication has fixed
    // the mode.
    if (model.supplyKind().isEmpty() && !model.periodicLubrication())
      select("İşlem türü", modes, model.mode, value -> {
        model.selectMode(value); render.run();
      });
    if (model.periodicLubrication())
      text(page,
        "Madeni Yağlar · Periyodik yağlama listesine gönderilir. İşlemi yapan sorumlu korunur.",
        14, false, muted);
    select(model.mode.equals("employee") ? "Teslim alacak personel"
      : "Yetkili araç / plaka", model.choices("recipients"),
      model.recipient, value -> {
        if (!model.recipient.equals(value)) {
          // When the recipient changes, the previous recipient's meter values are not carried over.
          model.meterKm = "";
          model.meterHours = "";
        }
        model.recipient = value;
        render.run();
      });

    // Shows the registered company resolved from the chosen vehicle and the catalogue's work
    // sections. An empty result shows a warning that the vehicle record must be checked.
    if (model.mode.equals("vehicle") && !model.recipient.isEmpty()) {
      String company = WorkSectionGroups.company(TerminalQueueModel.find(
        model.choices("recipients"), model.recipient
      ), catalogue.optJSONArray("workSections"));
      text(page, company.isEmpty()
        ? "Şirket eşleştirmesi yok; yönetici araç kaydını kontrol etmelidir."
        : "Kayıtlı şirket: " + company, 15, true, ink);
      text(page, "Bağlantı geldiğinde plaka ve depo eşleştirmesi yeniden kontrol edilir.",
        13, false, muted);
    }

    if (model.mode.equals("vehicle") && !model.recipient.isEmpty()) {
      JSONObject recipient = TerminalQueueModel.find(
        model.choices("recipients"), model.recipient
      );
      JSONObject product = TerminalQueueModel.find(
        model.choices("products"), model.product
      );
      // Meter fields depend on both the catalogue support check and the recipient and product
      // policy. They are drawn only when the policy asks for km, hours or both.
      if (OfflineVehicleMeters.supported(catalogue, product, model.supplyKind())) {
        JSONObject policy = OfflineVehicleMeters.policy(
          recipient, product, model.supplyKind()
        );
        if (policy != null && (policy.optBoolean("km") || policy.optBoolean("hours"))) {
          text(page, "ARAÇ SAYAÇLARI", 13, true, accent);
          text(page, "Güncel km / motor saati", 21, true, ink);
          text(page, policy.optBoolean("optional")
            ? "İsteğe bağlıdır. Girilen değerler iş emriyle birlikte saklanır."
            : "Sayaç eklemek isterseniz aracın aşağıdaki alanlarını tamamlayın. İş emrini onaya gönderirken tekrar kontrol edilir.",
            14, false, muted);
          JSONObject last = recipient.optJSONObject("meterLast");
          for (String key : new String[]{"km", "hours"}) {
            if (!policy.optBoolean(key)) continue;
            String label = key.equals("km") ? "Kilometre" : "Motor saati";
            // The last known value is shown only when the key exists and is not JSON null. The
            // label is lower-cased with the Turkish locale so Turkish letters convert correctly.
            if (last != null && last.has(key) && !last.isNull(key))
              text(page, "Son bilinen " + label.toLowerCase(
                new Locale("tr", "TR")
              ) + ": " + last.optString(key) + " · Hazırlanan liste",
                12, false, muted);
            String current = key.equals("km")
              ? model.meterKm : model.meterHours;
            // Meter edits write straight into the model without calling render, so typing does not
            // rebuild the form.
            edit(label, current, true, 20, value -> {
              if (key.equals("km")) model.meterKm = value;
              else model.meterHours = value;
            });
          }
        }
      } else {
        text(page, "Sayaç alanları için bağlantı varken yetkili listeyi yenileyin; ana OBLAFEN'in uyumlu güncellemesi gerekir.", 14, true, accent);
      }
    }

    // The query is stored on each keystroke, but the list is filtered only when "Search" calls
    // render, which runs draft again with products(query).
    edit("Malzeme adı veya barkod", model.query, false, 100, value -> {
      model.query = value;
    });
    action(page, "Listede ara", false, render);
    JSONArray products = model.products(model.query);
    JSONObject chosen = TerminalQueueModel.find(
      model.choices("products"), model.product
    );
    // If the selected product is not in the search results, it is added to the list.
    if (chosen != null && TerminalQueueModel.find(products, model.product) == null)
      products.put(chosen);
    // Each product becomes an id/name row, with its size appended when present. A row without an
    // "id" throws and stops the loop, so later products are not added.
    JSONArray options = new JSONArray();
    try {
      for (int index = 0; index < products.length(); index++) {
        JSONObject product = products.getJSONObject(index);
        options.put(new JSONObject()
          .put("id", product.getString("id"))
          .put("name", product.optString("name") + (
            product.optString("size").isEmpty() ? "" :
              " · " + product.optString("size")
          )));
      }
    } catch (Exception ignored) { }
    // Changing the product clears the location. If the new product has exactly one location, that
    // location is picked automatically. For example, a product stocked only on one shelf needs no
    // second selection.
    select("Malzeme", options, model.product, value -> {
      model.product = value; model.location = "";
      JSONArray locations = model.locations();
      if (locations.length() == 1)
        model.location = locations.optJSONObject(0).optString("id");
      render.run();
    });
    // The count includes a chosen product appended after the search, so 59 matches plus the chosen
    // product also shows this notice.
    if (products.length() >= 60)
      text(page, "İlk 60 eşleşme gösteriliyor. Aramayı daraltabilirsiniz.",
        12, false, muted);
    select("Çıkış deposu / raf", model.locations(), model.location, value -> {
      model.location = value; render.run();
    });
    // The quantity label shows the chosen product's unit, or no unit when no product is chosen.
    edit("Miktar" + (chosen == null ? "" : " (" +
      chosen.optString("unit") + ")"), model.qty, true, 20,
      value -> model.qty = value);
    edit("Not (isteğe bağlı)", model.note, false, 300,
      value -> model.note = value);
    text(page,
      "Onayladığınız çıkış telefona kaydedilir; bağlantı geldiğinde stok ve yetki yeniden kontrol edilerek otomatik gönderilir. Bilgisayardaki kayıt tarihi gönderildiği gündür. Uygulama açık ve PIN kilidi çözülmüş olmalıdır.",
      14, false, muted);
    // The click resolves the current choices into a readable summary, checks the meters, and then
    // asks for confirmation. Only the dialog's positive button passes captureOffline to unlock.
    action(page, "Kontrol et ve sıraya al", true, () -> {
      JSONObject recipientChoice = TerminalQueueModel.find(
        model.choices("recipients"), model.recipient
      );
      JSONObject productChoice = TerminalQueueModel.find(
        model.choices("products"), model.product
      );
      JSONObject locationChoice = TerminalQueueModel.find(
        model.locations(), model.location
      );
      // A missing recipient, product or location appears as placeholder text in the summary rather
      // than stopping the flow here.
      String summary = (recipientChoice == null
        ? "Alıcı seçilmedi" : recipientChoice.optString("name")) + "\n" +
        (productChoice == null ? "Malzeme seçilmedi" :
          productChoice.optString("name")) + "\n" +
        model.qty + " " + (productChoice == null
          ? "" : productChoice.optString("unit")) + "\n" +
        (locationChoice == null ? "Depo seçilmedi" : locationChoice.optString("name"));
      if (model.mode.equals("vehicle")) {
        if (!model.meterKm.isEmpty()) summary += "\nKilometre: " + model.meterKm;
        if (!model.meterHours.isEmpty()) summary += "\nMotor saati: " + model.meterHours;
      }
      // Meter values are validated before queueing; the error message is shown to the user.
      try {
        // The return value is ignored. The call is used only for its exception, whose message
        // becomes the dialog text.
        OfflineVehicleMeters.values(
          catalogue, model.mode, recipientChoice, productChoice,
          model.supplyKind(), model.meterKm, model.meterHours
        );
      } catch (Exception invalidMeter) {
        new AlertDialog.Builder(activity)
          .setTitle("Sayaçları kontrol edin")
          .setMessage(invalidMeter.getMessage())
          .setPositiveButton("Düzenle", null)
          .show();
        return;
      }
      // The negative button has no listener, so "Edit" only closes the dialog and leaves the draft
      // as it is.
      new AlertDialog.Builder(activity)
        .setTitle("Çıkışı onaylayın")
        .setMessage(summary + "\n\nBu işlem bağlantı sağlanınca yeniden sormadan gönderilecek. Stok veya yetki uyuşmazlığı olursa inceleme için bekleyecek.")
        .setNegativeButton("Düzenle", null)
        .setPositiveButton("Onayla ve sıraya al", (dialog, which) ->
          unlock.accept(vm::captureOffline))
        .show();
    });
    action(page, "Vazgeç ve kuyruğa dön", false, () -> {
      model.resetDraft(); render.run();
    });
  }

  /**
   * Draws the up-to-date check preview. The id and quoteId are copied now, so the save action
   * confirms this exact preview even if the model's selection changes later.
   */
  private void review() {
    JSONObject packet = model.review;
    JSONObject summary = packet.optJSONObject("summary");
    String id = model.selectedId;
    String quoteId = packet.optString("quoteId");
    // Without a summary object there is nothing to check, so only a return button is shown, and it
    // suspends the review.
    if (summary == null) {
      text(page, "Önizleme okunamadı. Tekrar kontrol edin.", 16, true, accent);
      action(page, "Kuyruğa dön", false, () -> {
        model.suspend(); render.run();
      });
      return;
    }
    LinearLayout panel = card();
    text(panel, "GÜNCEL KONTROL", 12, true, accent);
    text(panel, summary.optString("productName"), 22, true, ink);
    text(panel, summary.optString("qty") + " " + summary.optString("unit"),
      22, true, ink);
    for (String key : new String[]{"km", "hours"})
      if (summary.has(key))
        text(panel, (key.equals("km")
          ? "Kilometre: "
          : "Motor saati: ") + summary.optString(key), 16, true, ink);
    // The recipient line reads employeeName for employee mode and plate for every other mode.
    text(panel, "Alıcı: " + summary.optString(summary.optString("mode")
      .equals("employee") ? "employeeName" : "plate"), 17, true, ink);
    text(panel, "Depo: " + summary.optString("locationName") +
      "\nMevcut stok: " + summary.optString("stock") +
      "\nİşlem sonrası: " + summary.optString("remaining"), 15, false, ink);
    if (!summary.optString("workSectionName").isEmpty())
      text(panel, "İş emri bölümü: " + summary.optString("workSectionName"),
        15, true, ink);
    text(panel, "Telefona kayıt: " + date(packet.optString("capturedAt")) +
      "\nBilgisayara kayıt tarihi: " + summary.optString("date"),
      14, false, muted);
    if (!summary.optString("note").isEmpty())
      text(panel, "Not: " + summary.optString("note"), 14, false, ink);
    // Falls back to a note saying stock has not been deducted yet when the packet has no note of
    // its own.
    text(panel, packet.optString("note", "Henüz stoktan düşülmedi."),
      14, false, muted);

    CheckBox confirm = new CheckBox(activity);
    confirm.setText("Alıcıyı, miktarı ve kayıt tarihini kontrol ettim.");
    confirm.setTextSize(15); confirm.setTextColor(ink);
    confirm.setMinHeight(dp(52));
    page.addView(confirm);
    Button saveButton = action(page, "Onayla ve bilgisayara kaydet", true,
      () -> vm.queueTask(() -> model.confirm(id, quoteId)));
    // The save button starts disabled. Only ticking the checkbox can enable it.
    saveButton.setEnabled(false);
    // Enabling needs the box checked, the screen not busy, and the model still holding this same
    // packet object, compared by identity. If the model has since received a new review packet,
    // ticking the box does not enable saving.
    confirm.setOnCheckedChangeListener((view, checked) ->
      saveButton.setEnabled(checked && !busy && model.review == packet));
    action(page, "Şimdi kaydetme · Kuyruğa dön", false, () -> {
      model.suspend(); render.run();
    });
  }

  /**
   * Creates a padded vertical card, styles it, and adds it to the page rather than to the caller's
   * parent.
   */
  private LinearLayout card() {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(16), dp(16), dp(16), dp(16));
    style.card(box);
    // Cards always go onto the page with a 16 dp top gap.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(16); page.addView(box, lp); return box;
  }

  /**
   * Adds a text line to the given parent with its size in sp, optional bold, and fixed vertical
   * padding.
   */
  private void text(LinearLayout parent, String value, int sp,
    boolean bold, int color) {
    TextView label = new TextView(activity);
    label.setText(value); label.setTextSize(sp); label.setTextColor(color);
    if (bold) label.setTypeface(null, Typeface.BOLD);
    label.setPadding(0, dp(5), 0, dp(7));
    parent.addView(label);
  }

  /**
   * Builds a full-width button in the primary style (accent background, white text, taller) or the
   * secondary style. It is disabled while busy, and its click hands the action to unlock.
   */
  private Button action(LinearLayout parent, String label, boolean primary,
    Runnable click) {
    Button button = new Button(activity);
    button.setText(label); button.setAllCaps(false);
    button.setTextSize(primary ? 18 : 16);
    button.setMinHeight(dp(primary ? 64 : 52));
    button.setPadding(dp(14), dp(12), dp(14), dp(12));
    button.setTextColor(primary ? Color.WHITE : ink);
    button.setBackground(style.action(activity, primary ? accent : style.surface, false));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(10); parent.addView(button, lp);
    button.setEnabled(!busy);
    button.setOnClickListener(view -> unlock.accept(click));
    return button;
  }

  /**
   * Adds a labelled single-line field to the page. Text is set before the listener is attached, so
   * the initial value does not echo back through change. After that, every keystroke reports the
   * full text.
   */
  private void edit(String label, String value, boolean numeric, int max,
    Consumer<String> change) {
    text(page, label, 14, true, ink);
    EditText input = new EditText(activity); input.setSingleLine(true);
    input.setContentDescription(label); input.setTextSize(16);
    input.setMinHeight(dp(56));
    input.setInputType(numeric
      ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
      : InputType.TYPE_CLASS_TEXT);
    // Input longer than max is cut off; for example, the note field accepts at most 300
    // characters.
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    input.setText(value);
    input.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence text, int start,
        int before, int count) { change.accept(text.toString()); }
      @Override public void beforeTextChanged(CharSequence text, int start,
        int count, int after) { }
      @Override public void afterTextChanged(Editable text) { }
    });
    page.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Adds a labelled spinner whose first row is a "Choose…" placeholder with id "". A row matching
   * selected becomes the initial position, and null rows are skipped.
   */
  private void select(String label, JSONArray rows, String selected,
    Consumer<String> change) {
    text(page, label, 14, true, ink);
    Spinner spinner = new Spinner(activity);
    spinner.setContentDescription(label);
    List<String> labels = new ArrayList<>(), ids = new ArrayList<>();
    labels.add("Seçin…"); ids.add("");
    int selectedIndex = 0;
    for (int index = 0; rows != null && index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      if (row == null) continue;
      ids.add(row.optString("id")); labels.add(row.optString("name"));
      if (row.optString("id").equals(selected)) selectedIndex = ids.size() - 1;
    }
    spinner.setAdapter(new ArrayAdapter<>(
      activity, android.R.layout.simple_spinner_dropdown_item, labels
    ));
    spinner.setSelection(selectedIndex);
    spinner.setMinimumHeight(dp(56));
    page.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view,
        int position, long id) {
        // Android also calls this for the initial selection. The guard ignores any position whose
        // id equals selected. If selected is "x" but no row has id "x", the spinner starts on the
        // placeholder and reports "", which clears the value.
        if (!ids.get(position).equals(selected)) change.accept(ids.get(position));
      }
      @Override public void onNothingSelected(AdapterView<?> parent) { }
    });
  }

  /**
   * Converts dp to pixels with the display density; for example, 16 at density 2.0 gives 32.
   */
  private int dp(int value) { return Math.round(value *
    activity.getResources().getDisplayMetrics().density); }

  /**
   * Formats an ISO-8601 instant as day.month.year hours:minutes in the device time zone. Text that
   * cannot be parsed, including "", is returned unchanged.
   */
  private static String date(String value) {
    try {
      return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm",
        new Locale("tr", "TR")).withZone(ZoneId.systemDefault())
        .format(Instant.parse(value));
    } catch (Exception ignored) { return value; }
  }
}
