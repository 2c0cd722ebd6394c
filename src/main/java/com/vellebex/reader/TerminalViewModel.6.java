package com.vellebex.reader;

import androidx.lifecycle.AndroidViewModel;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TerminalViewModel extends AndroidViewModel {
  final ReaderSession session;
  final ReaderClient client;
  JSONObject bootstrap;
  JSONObject selected;
  JSONObject quote;
  JSONArray results = new JSONArray();
  boolean connectionScreen = false;
  boolean moreResults = false;
  boolean pendingScreen = false;
  boolean activityScreen = false;
  private volatile boolean nextVehicleScan = false;
  JSONObject form;
  volatile JSONObject orderHistoryData;
  volatile JSONObject historyOrder;
  volatile boolean queueScreen = false;
  private String historyOwner = "";
  private String historyOrderOwner = "";
  String historyQuery = "";
  String historyStatus = "all";
  String historyFrom = "";
  String historyTo = "";
  int historyOffset = 0;
  private volatile boolean historyNavigation = false;

  void loadOrderHistory(int offset) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    // The filter values are copied before the async step, so edits made while the request runs do
    // not change which query this page belongs to.
    final String query = historyQuery, status = historyStatus,
      from = historyFrom, to = historyTo;
    orderHistoryData = null;
    session.start("İş emri geçmişi yükleniyor…", () -> {
      requireReady(); loadBootstrap();
      if (!hasOrderHistory())
        throw new IOException("İş emri geçmişi için ana OBLAFEN güncellemesi gerekli.");
      final String owner = historyBinding();
      final JSONObject page = client.terminalRequest("orders?q="
        + URLEncoder.encode(query, "UTF-8") + "&status="
        + URLEncoder.encode(status, "UTF-8") + "&from="
        + URLEncoder.encode(from, "UTF-8") + "&to="
        + URLEncoder.encode(to, "UTF-8") + "&offset=" + offset, null);
      // The owner binding is read before the request and compared after it, so a page fetched
      // while the binding changed is thrown away. A page without policyVersion reads as -1 against
      // a bootstrap default of 0, so it is always rejected.
      if (!owner.equals(historyBinding())
          || page.optInt("policyVersion", -1) != bootstrap.optInt("policyVersion"))
        throw new IOException("Yetkiler değişti; listeyi yeniden açın.");
      // The offset and owner are stored only after the page passes both checks. A rejected page
      // leaves the previous offset in place.
      orderHistoryData = page; historyOwner = owner; historyOffset = offset;
      return ready("Yetkiniz kapsamındaki iş emirleri yüklendi. Devam edenleri ve onay durumunu seçebilirsiniz.");
    });
  }

  void openHistoryOrder(String id, String kind) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    historyOrder = null;
    session.start("Seçilen iş emri kontrol ediliyor…", () -> {
      requireReady(); retireCurrentScan(); loadBootstrap();
      if (!hasOrderHistory()) throw new IOException("Ana OBLAFEN güncellemesi gerekli.");
      final String owner = historyBinding();
      final JSONObject order = client.terminalRequest("order?id="
        + URLEncoder.encode(id, "UTF-8") + "&kind="
        + URLEncoder.encode(kind, "UTF-8"), null);
      // The reply must echo the requested id, and its "mode" must equal the requested kind.
      // Otherwise a reply for another order could replace the review form.
      if (!owner.equals(historyBinding()) || !id.equals(order.optString("id"))
          || !kind.equals(order.optString("mode")))
        throw new IOException("İş emri bilgisi değişti. Yeniden açın.");
      // The old form is kept only to copy the meter readings below. Everything else about the
      // previous material, quote and screens is reset.
      final JSONObject previous = form; clearMaterial(); quote = null;
      nextVehicleScan = false; activityScreen = false; pendingScreen = false;
      connectionScreen = false;
      // reviewOrderKind is set only on this path. reloadReviewOrder and continueLastOrder read an
      // empty kind as meaning the order came from bootstrap's lastOrder.
      form = new JSONObject().put("mode", "orderReview")
        .put("resetToken", bootstrap.optString("resetToken"))
        .put("reviewOrderId", id).put("reviewOrderKind", kind);
      // Meter readings carry over only when the order is for the same vehicle.
      if (order.optString("vehicleId").equals(previous.optString("meterVehicleId")))
        for (String key : new String[] {"meterVehicleId", "meterKm", "meterHours"})
          form.put(key, previous.optString(key));
      historyOrder = order; historyOrderOwner = owner; queueScreen = false;
      historyNavigation = true; persist();
      return ready(order.optBoolean("editable") ? "İş emri devam ediyor. Malzeme ekleyin veya işi bitirip onaya gönderin." : "Geçmiş iş emri yalnızca görüntüleniyor.");
    });
  }

  void reloadReviewOrder() {
    final String id = form.optString("reviewOrderId");
    final String kind = form.optString("reviewOrderKind");
    if (!kind.isEmpty()) openHistoryOrder(id, kind);
    else openLastOrder();
  }

  static String orderStatus(JSONObject order) {
    String state = order.optString("state");
    if ("done".equals(state)) return "Tamamlandı · Kapalı";
    if ("cancelled".equals(state)) return "İptal edildi";
    if ("submitted".equals(state)) return "Yönetici onayında";
    return "Devam ediyor · Henüz onaya gönderilmedi";
  }

  /**
   * The fetched history order is used only while the binding it was loaded under still holds and
   * its id matches the form. Otherwise this falls back to the bootstrap lastOrder with the same
   * id, or null.
   */
  JSONObject reviewOrder() {
    if (historyOrder != null && historyOrderOwner.equals(historyBinding())
        && form.optString("reviewOrderId").equals(historyOrder.optString("id")))
      return historyOrder;
    JSONObject last = bootstrap == null ? null : bootstrap.optJSONObject("lastOrder");
    return last != null && form.optString("reviewOrderId").equals(last.optString("id")) ? last : null;
  }

  void openLastOrder() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    session.start("Son iş emri yükleniyor…", () -> {
      requireReady(); retireCurrentScan(); loadBootstrap();
      // Clearing this makes reviewOrder fall back to bootstrap's lastOrder for the review form
      // built below.
      historyOrder = null;
      if (!canReviewLastOrder()) throw new IOException(
        "Bu iş emrini inceleme yetkiniz bulunmuyor. Güncel terminal "
        + "yetkilerini yöneticiniz kontrol edebilir.");
      clearMaterial(); nextVehicleScan = false; activityScreen = false;
      pendingScreen = false; connectionScreen = false;
      JSONObject last = bootstrap.optJSONObject("lastOrder");
      JSONObject previous = form;
      form = new JSONObject().put("mode", "orderReview")
        .put("resetToken", bootstrap.optString("resetToken"))
        .put("reviewOrderId", last == null ? "" : last.optString("id"));
      // Meter readings carry over only when the order is for the same vehicle.
      if (last != null && last.optString("vehicleId").equals(
          previous.optString("meterVehicleId")))
        for (String key : new String[] {"meterVehicleId", "meterKm", "meterHours"})
          form.put(key, previous.optString(key));
      persist();
      return ready("İş emrini kontrol edin; işiniz bittiyse yönetici onayına "
        + "gönderin. Yağlama işlerinde kilometre ve motor saati isteğe bağlıdır.");
    });
  }

  void editOrderLine(String id) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    JSONObject order = reviewOrder();
    JSONObject line = order == null ? null : find(
      order.optJSONArray("lines"), id);
    if (line == null || !line.optBoolean("canEdit")) {
      session.message("Bu malzeme terminalden düzenlenemiyor. İş emrini yenileyin.");
      return;
    }
    put("reviewIssueId", id); put("reviewQty", line.optString("qty"));
    put("reviewReason", "");
    session.message("Yeni toplam miktarı yazın. Malzeme geri alındıysa 0 yazarak satırı kaldırabilirsiniz.");
  }

  void previewOrderLine() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    // The form is serialized before the async step, so the preview uses the values as they were
    // when the user tapped.
    final String data = form.toString();
    session.start("Düzeltme ve güncel stok kontrol ediliyor…", () -> {
      requireReady(); JSONObject f = new JSONObject(data);
      String qty = f.optString("reviewQty").trim();
      // Whole digits with an optional comma or dot and 1 to 6 decimals. "1,5" is sent as 1.5 and
      // "0" is accepted, which removes the line. Empty, negative and ".5" are rejected.
      if (!qty.matches("[0-9]+([.,][0-9]{1,6})?"))
        throw new IOException("Geçerli miktar yazın. Örnek: 1 veya 1,5");
      quote = client.terminalRequest("preview", new JSONObject()
        .put("mode", "orderLine").put("orderId", f.optString("reviewOrderId"))
        .put("orderKind", reviewOrder() == null ? "" : reviewOrder().optString("mode"))
        .put("issueId", f.optString("reviewIssueId")).put("qty", Double.parseDouble(qty.replace(',', '.')))
        .put("reason", f.optString("reviewReason"))
        .put("resetToken", f.optString("resetToken")));
      return ready("Eski ve yeni miktarı kontrol edip düzeltmeyi onaylayın.");
    });
  }

  void previewVehicleSubmit(JSONObject material) {
    // bootstrap is read here before any refresh, and depot terminals never reach this preview.
    if (session.state().busy || hasPending() || legacyPending() || depotTerminal()
        || !bootstrap.optBoolean("canSubmitVehicleOrder")) return;
    if (selected != null || !form.optString("scanId").isEmpty()) {
      session.message("Önce seçili malzeme işlemini tamamlayın veya kaldırın.");
      return;
    }
    // The job and vehicle are captured now and checked again after loadBootstrap. The preview goes
    // ahead only if the same open job still exists for the same vehicle.
    final String id = form.optString("workOrderId"),
      vehicle = form.optString("vehicleId");
    session.start("İş emri son kontrol için hazırlanıyor…", () -> {
      requireReady(); loadBootstrap();
      JSONObject order = find(bootstrap.optJSONArray("jobs"), id);
      if (order == null || !vehicle.equals(order.optString("vehicleId")))
        throw new IOException("Açık iş emrini yeniden seçin.");
      quote = client.terminalRequest("preview", TerminalMeters.request(material, id, form.optString("resetToken")));
      return ready("Tamamla dediğinizde iş emri yönetici onayına gider. Stok yeniden düşülmez.");
    });
  }

  void previewOrderSubmit(JSONObject material) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    final String id = form.optString("reviewOrderId");
    session.start("İş emri son kontrol için hazırlanıyor…", () -> {
      requireReady();
      JSONObject request = TerminalMeters.request(material, id, form.optString("resetToken"));
      // orderKind is sent only when the review order can still be resolved locally.
      JSONObject order = reviewOrder(); if (order != null) request.put("orderKind", order.optString("mode"));
      quote = client.terminalRequest("preview", request);
      return ready("Onayınızla bu emir yönetici kontrolüne gönderilir; sıradaki işleme devam edebilirsiniz.");
    });
  }

  void continueLastOrder() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    final String id = form.optString("reviewOrderId");
    session.start("İş emrinin açık olduğu doğrulanıyor…", () -> {
      requireReady(); loadBootstrap();
      // An empty kind means the order came from openLastOrder, so bootstrap's copy is used.
      // Otherwise the server is asked again.
      JSONObject order = form.optString("reviewOrderKind").isEmpty()
        ? bootstrap.optJSONObject("lastOrder")
        : client.terminalRequest("order?id="
          + URLEncoder.encode(id, "UTF-8") + "&kind="
          + URLEncoder.encode(form.optString("reviewOrderKind"), "UTF-8"), null);
      // Only an order that is still editable can be resumed. A closed or changed order stops
      // before the form is replaced.
      if (order == null || !id.equals(order.optString("id"))
          || !order.optBoolean("editable"))
        throw new IOException("İş emri değişti veya kapatıldı. Son iş emrini yenileyin.");
      // getString throws when the order lacks the field, which aborts the session with the form
      // already rebuilt but not persisted.
      clearMaterial(); form = new JSONObject()
        .put("mode", order.getString("mode"))
        .put("resetToken", bootstrap.optString("resetToken"))
        .put("locationId", order.optString("locationId"));
      if ("vehicle".equals(mode()))
        form.put("periodicLubrication", order.optBoolean("periodicLubrication"))
          .put("vehicleId", order.getString("vehicleId"))
          .put("workOrderId", id).put("resumeWorkOrderId", id)
          .put("vehicleQuick", "yes").put("vehicleInputMethod", "manual");
      else form.put("employeeId", order.getString("employeeId"))
          .put("employeeOrderId", id).put("employeeQuick", "yes")
          .put("employeeFlowId", UUID.randomUUID().toString());
      nextVehicleScan = false;
      persist();
      return ready("Aynı iş emrine yeni malzeme ekleyebilirsiniz. Kapanışı yönetici yapar.");
    });
  }

  boolean vehicleManual() { return depotTerminal()
    && "manual".equals(form.optString("vehicleInputMethod")); }
  void beginVehicle() { beginVehicle(false); }
  void beginVehicleManual() { beginVehicle(true); }
  private void beginVehicle(boolean manual) {
    if (session.state().busy || hasPending() || !"vehicle".equals(mode())) return;
    if (!vehicleReady()) {
      session.message(automaticVehicleOrder()
        ? (automaticSource() ? "Araç plakasını seçin." : "Depoyu ve araç plakasını seçin.")
        : "Araç ve bu araca ait açık iş emrini kontrol edin.");
      return;
    }
    // Manual entry is honoured only on depot terminals. Any other terminal falls back to the
    // camera.
    put("vehicleInputMethod", manual && depotTerminal() ? "manual" : "camera");
    put("vehicleQuick", "yes");
    // An automatic scan is armed only when nothing is selected and input is not manual.
    nextVehicleScan = selected == null && !vehicleManual();
    session.message(selected == null ? (vehicleManual()
      ? "Malzeme adı, stok kodu veya barkod yazın. Seçip miktarı onaylayın."
      : "Barkodu okutun; miktarı girip Onayla'ya dokunun.")
      : "Miktarı girip Onayla'ya dokunun.");
  }

  void editVehicleContext() {
    if (session.state().busy || hasPending()) return;
    nextVehicleScan = false;
    put("vehicleQuick", "");
    session.message("Araç, iş emri veya depoyu değiştirebilirsiniz.");
  }

  /**
   * The flag is one-shot. It is cleared as soon as the first guard passes, even when the
   * conditions below then return false.
   */
  boolean takeNextVehicleScan() {
    if (!nextVehicleScan || session.state().busy || hasPending()) return false;
    nextVehicleScan = false;
    return vehicleQuick() && !vehicleManual() && vehicleReady() && selected == null
      && !connectionScreen && !pendingScreen && quote == null;
  }

  boolean employeeQuick() {
    return "employee".equals(mode()) && "yes".equals(form.optString("employeeQuick"));
  }

  JSONObject employeeJob() {
    if (bootstrap == null) return null;
    return find(bootstrap.optJSONArray("employeeJobs"), form.optString("employeeOrderId"));
  }

  /**
   * This needs a loaded bootstrap, a depot terminal or canCloseEmployeeOrder, and
   * canEmployeeCatalog. The person and source location must exist, and the order must be "__new__"
   * or an open job of that same employee.
   */
  boolean employeeReady() {
    if (bootstrap == null || !(depotTerminal()
        || bootstrap.optBoolean("canCloseEmployeeOrder")) || !bootstrap.optBoolean("canEmployeeCatalog")) return false;
    JSONObject person = find(bootstrap.optJSONArray("employees"), form.optString("employeeId"));
    JSONObject order = employeeJob();
    return person != null && find(sourceLocations(), form.optString("locationId")) != null
      && ("__new__".equals(form.optString("employeeOrderId")) || (order != null
        && form.optString("employeeId").equals(order.optString("employeeId"))));
  }

  void beginEmployee() {
    if (session.state().busy || hasPending() || legacyPending() || !"employee".equals(mode())) return;
    if (!employeeReady()) {
      session.message("Personeli, giysi deposunu ve açık iş emrini seçin. Bilgisayarda 1.0.16 güncellemesi gerekli.");
      return;
    }
    // An existing flow id is kept, so leaving and re-entering quick mode stays in the same flow.
    if (form.optString("employeeFlowId").isEmpty())
      put("employeeFlowId", UUID.randomUUID().toString());
    put("employeeQuick", "yes");
    session.message("Barkod okutun veya giysi ve beden seçin. Her Onayla bu iş emrine bir teslim ekler.");
  }

  void editEmployeeContext() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    if (selected != null || quote != null) {
      session.message("Önce seçili malzemeyi onaylayın veya Bu okutmayı kaldır düğmesini kullanın.");
      return;
    }
    clearMaterial();
    put("employeeQuick", "");
    session.message("Kaydedilmiş teslimler iş emrinde duruyor. Personel ve iş emri seçebilirsiniz.");
  }

  void employeeFilter(String name, String value) {
    if (session.state().busy || hasPending() || legacyPending()) return;
    discardThen(() -> {
      put(name, value);
      // A new garment type clears the size, so a size picked for the previous type is not carried
      // over.
      if ("garmentType".equals(name)) put("garmentSize", "");
    }, "Beden / numara seçip Malzemeleri bul düğmesine dokunun.");
  }

  void findEmployeeMaterials() {
    if (session.state().busy || hasPending() || legacyPending() || !employeeReady()) return;
    final String data = form.toString();
    session.start("Seçili giysi ve beden aranıyor…", () -> {
      requireReady(); retireCurrentScan(); JSONObject request = new JSONObject(data);
      JSONObject response = client.terminalRequest(
        "employee-catalog?location=" + enc(request.optString("locationId"))
        + "&type=" + enc(request.optString("garmentType")) + "&size="
        + enc(request.optString("garmentSize")) + "&q="
        + enc(request.optString("query")), null);
      selected = null; quote = null;
      if (automaticSource()) put("vehicleSource", "");
      results = response.getJSONArray("products"); moreResults = response.optBoolean("more");
      // A single hit is selected at once. If it is not a personal item, selectEmployeeProduct
      // throws and the whole search fails.
      if (results.length() == 1) selectEmployeeProduct(results.getJSONObject(0));
      return ready(results.length() == 0
        ? "Bu çeşit ve bedende malzeme kartı bulunamadı. Stok girişi bölümünden ayrı barkodlu kart ekleyebilirsiniz."
        : results.length() == 1
          ? "Malzeme bulundu. Beden ve miktarı kontrol edip Onayla ve ekle'ye dokunun."
          : "Teslim edilecek malzemeyi seçin."
            + (moreResults ? " İlk 40 sonuç gösteriliyor; adıyla daraltın." : ""));
    });
  }

  private void selectEmployeeProduct(JSONObject product) throws Exception {
    if (!MaterialSizing.personal(product.optString("itemKind")))
      throw new IOException("Yalnızca giysi ve koruyucu malzeme teslim edilebilir.");
    selected = product;
    // The type defaults to "other" when the product has none, and the quantity is always reset to
    // 1.
    form.put("garmentType", product.optString("garmentType", "other"))
      .put("garmentSize", product.optString("size")).put("qty", "1");
    persist();
  }

  void approveEmployee() {
    if (session.state().busy || hasPending() || legacyPending() || !employeeQuick()) return;
    if (!employeeReady()) {
      session.message("Personel iş emri veya giysi deposu değişti. Personel / iş emri seçimine dönün.");
      return;
    }
    // Form and selection are both captured before the async step, so the pending entry matches
    // what was on screen when Onayla was tapped.
    final String data = form.toString(); final JSONObject product = selected;
    session.start("Malzeme iş emrine ekleniyor…", () -> {
      storePending(prepareQuote(data, product), new JSONObject(data));
      return sendPending();
    });
  }

  boolean employeeCancellation() {
    return "employee".equals(mode()) && "yes".equals(form.optString("employeeCancel"));
  }

  void openEmployeeCancellation() {
    if (session.state().busy || hasPending() || legacyPending()) return;
    // A typed quantity alone also blocks cancellation, not just a selection, quote or scan.
    if (selected != null || quote != null || !form.optString("scanId").isEmpty()
        || !form.optString("qty").isEmpty()) {
      session.message("Önce seçili malzemeyi onaylayın veya Bu okutmayı kaldır düğmesini kullanın.");
      return;
    }
    session.start("İptal edilebilen iş emirleri yükleniyor…", () -> {
      requireReady(); loadBootstrap();
      // The permission is checked against the freshly loaded bootstrap, not the cached one.
      if (!bootstrap.optBoolean("canCancelEmployeeOrder"))
        throw new IOException("İş emri iptali için bilgisayarda Vellebex 1.0.17 güncellemesi gerekli.");
      String orderId = form.optString("employeeOrderId");
      form.put("employeeCancel", "yes").put("cancelEmployeeId", form.optString("employeeId"))
        .put("cancelOrderId", "__new__".equals(orderId) ? "" : orderId)
        .put("cancelReason", "");
      persist();
      return ready("Personeli ve iş emrini seçin. İade edilecek malzemeler onaydan önce gösterilir.");
    });
  }
}
