package com.vellebex.reader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TerminalViewModel extends AndroidViewModel {
  final ReaderClient client; final ReaderSession session; JSONObject bootstrap, form, selected, quote; JSONArray results = new JSONArray();
  boolean connectionScreen = false, moreResults = false, pendingScreen = false; JSONArray pendingScans = new JSONArray();
  private final Handler liveHandler = new Handler(Looper.getMainLooper());
  final MutableLiveData<String> connectionState = new MutableLiveData<>("checking");
  private final ConnectionTracker connectionTracker = new ConnectionTracker();
  /**
   * Written inside session tasks and read from the UI, hence volatile.
   */
  volatile String connectionAttempt = ""; private volatile boolean nextVehicleScan = false;
  /**
   * The form is turned into a string before the task starts, so edits made while the preview runs
   * do not change the request being sent.
   */
  void previewDocument() { if ("yes".equals(form.optString("docNeedsParse"))) { session.message("Metin veya evrak düzeni değişti. Plaka ve tarihlere göre yeniden ayırın."); return; } if (session.state().busy || hasPending() || !canScanDocument()) return; String snapshot = form.toString(); session.start("Evrak ve tüm stok satırları kontrol ediliyor…", () -> {
    // The snapshot has to come from the current pairing, and the computer has to accept document
    // format 4. Either mismatch stops the preview before any request is sent.
    requireReady(); JSONObject doc = new JSONObject(snapshot); if (!client.prefs.getString("deviceId", "").equals(doc.optString("docDevice"))) throw new IOException("Eşleştirme değişti. Evrakı yeniden tarayın."); if (bootstrap.optInt("documentFormatVersion") < 4) throw new IOException("Ana bilgisayarı güncelleyin.");
    JSONObject request = new JSONObject().put("mode", "document").put("formatVersion", 4).put("documentId", doc.optString("docFingerprint")).put("vehicleId", doc.optString("docVehicleId")).put("documentNo", doc.optString("docNo")).put("reviewed", "yes".equals(doc.optString("docReviewed"))).put("resetToken", doc.optString("resetToken"));
    // With no groups there would be nothing to create, so the user is sent back to split the
    // document first.
    JSONArray groups = documentGroups(doc); JSONArray outGroups = new JSONArray(); if (groups.length() == 0) throw new IOException("Evrakı günlere ayırmak için yeniden İş emirlerini doldur'a basın.");
    // Only the listed group keys and four row fields are sent. qty uses opt so its JSON type is
    // kept as is. A group without rows is sent with an empty array.
    for (int i = 0; i < groups.length(); i++) { JSONObject group = groups.getJSONObject(i); JSONObject outGroup = new JSONObject(); for (String key : new String[] { "vehicleId", "date", "endDate", "title", "description", "time", "assignedTo" }) outGroup.put(key, group.optString(key)); outGroup.put("km", documentMeter(group, "km")).put("hours", documentMeter(group, "hours")).put("reviewed", group.optBoolean("reviewed")); JSONArray rows = group.optJSONArray("rows"); JSONArray outRows = new JSONArray(); if (rows != null) for (int j = 0; j < rows.length(); j++) { JSONObject row = rows.getJSONObject(j); outRows.put(new JSONObject().put("productId", row.optString("productId")).put("locationId", row.optString("locationId")).put("qty", row.opt("qty")).put("confirmed", row.optBoolean("confirmed"))); } outGroup.put("rows", outRows); outGroups.put(outGroup); }
    request.put("groups", outGroups); quote = client.terminalRequest("document-preview", request); persist(); return ready("Son kontrol: Her araç ve gün için ayrı iş emri, bütün kayıtlar birlikte oluşturulur.");
  }); }
  void home() { discardThen(() -> { nextVehicleScan = false; pendingScreen = connectionScreen = false; put("mode", ""); }, "Yapmak istediğiniz işlemi seçin."); }
  void connection() { if (session.state().busy) return; nextVehicleScan = pendingScreen = false; connectionScreen = true; quote = null; session.message(paired() ? "Bilgisayar eşleşmesi kayıtlı." : "Bilgisayarda El terminali eşleştir düğmesiyle QR oluşturun."); }
  void connect() { if (session.state().busy) return; connectionAttempt = "Son bağlantı kontrolü: " + nowText() + " · Bağlantı kuruluyor…"; session.start("Bilgisayar aranıyor…", () -> {
    // LiveData setValue has to run on the main thread, so tracker and state updates are posted to
    // liveHandler instead of being made inside the session task.
    try { loadBootstrap(); connectionAttempt = "Son kontrol: " + nowText() + " · Bağlantı başarılı"; liveHandler.post(() -> { connectionTracker.success(SystemClock.elapsedRealtime()); connectionState.setValue("connected"); }); return ready("Bilgisayar bağlantısı hazır. İşlemlere dön düğmesiyle devam edin."); }
    catch (Exception e) { connectionAttempt = "Son bağlantı kontrolü: " + nowText() + "\n" + ReaderClient.explain(e); liveHandler.post(() -> { connectionTracker.failure(SystemClock.elapsedRealtime(), true); connectionState.setValue("offline"); }); return ready(ReaderClient.explain(e)); }
  }); }
  /**
   * A null QR means the scan was cancelled, and nothing is started.
   */
  void pair(String qr) { if (qr == null) { session.message("QR okutma iptal edildi."); return; } session.start("QR okundu. Bilgisayar eşleştiriliyor…", () -> {
    // A failed acquire throws before the try, so release in the finally runs only after the lock
    // was actually taken.
    if (!ExternalDraftMaintenance.acquire()) throw new IOException("Başka bir bakım kontrolü sürüyor.");
    // Pairing is refused before anything changes while records are pending. The draft is cleared
    // and persisted before loadBootstrap, so a failed bootstrap still leaves no data from the
    // previous pairing.
    try { if (updateBlockedTimed()) throw new IOException("Bekleyen kayıt var veya kontrol tamamlanamadı; eşleşme değiştirilmedi."); client.pair(PairingCode.parse(qr)); client.prefs.edit().remove("personnelLane").commit(); form = new JSONObject(); selected = null; quote = null; results = new JSONArray(); pendingScans = new JSONArray(); persist(); loadBootstrap(); connectionScreen = false; put("mode", ""); return ready("Bilgisayar eşleşti. Stok işleminizi seçebilirsiniz."); } finally { ExternalDraftMaintenance.release(); }
  }); }
  /**
   * Returns 0 outside stock-in. It returns 1 when the depot is missing, is not a source location,
   * or the stage is "depot". It returns 3 once a product is selected or a new card has a barcode,
   * and 2 otherwise.
   */
  int stockInStep() { if (!"in".equals(mode())) return 0; if (form.optString("locationId").isEmpty() || find(sourceLocations(), form.optString("locationId")) == null || "depot".equals(form.optString("stockInStage"))) return 1; return selected != null || (creating() && !form.optString("newBarcode").isEmpty()) ? 3 : 2; }
  /**
   * Choosing the depot that is already set continues without discarding. A different depot goes
   * through discardThen and resets the tire and stage fields.
   */
  void stockInLocation(String id) { if (!"in".equals(mode()) || !allowedMode("in") || find(sourceLocations(), id) == null) { session.message("Giriş yapılacak depoyu seçin."); return; } if (id.equals(form.optString("locationId"))) { stockInContinue(); return; } discardThen(() -> { put("locationId", id); put("stockInTire", ""); put("stockInStage", "barcode"); }, "Depo seçildi. Barkodu okutun veya elle yazın."); }
  void stockInContinue() { if (session.state().busy || hasPending() || legacyPending() || !"in".equals(mode())) return; if (!allowedMode("in") || find(sourceLocations(), form.optString("locationId")) == null) { session.message("Giriş yapılacak depoyu seçin."); return; } put("stockInStage", "barcode"); session.message("Barkodu okutun veya elle yazın."); }
  void stockInChangeDepot() { if (!"in".equals(mode())) return; discardThen(() -> put("stockInStage", "depot"), "Kaydedilmemiş malzeme seçimi temizlendi. Giriş deposunu seçin."); }
  void stockInBackToBarcode() { if (!"in".equals(mode())) return; discardThen(() -> put("stockInStage", "barcode"), "Malzeme kaydedilmedi. Barkodu yeniden okutabilir veya elle yazabilirsiniz."); }
  /**
   * Card fields are blanked first so nothing from an earlier card survives. The preset then
   * restores only its own subset. qty and newSize are always cleared. newScanKey ties the card to
   * this depot and barcode, for example "D1\n869…".
   */
  private void openScannedStockCard(String barcode, JSONObject preset) throws Exception { if (!canCreateStockCard()) return; for (String key : new String[] { "newName", "newUnit", "newStructureGroup", "newCategory", "newUnitPrice", "newVatMode", "newVatRate", "newVatRateChoice", "newSize", "newGarmentType", "sizeVariant", "shoeQuickEntry", "shoeDetails", "ppeQuickEntry", "ppeDetails", "stockInPreset" }) form.put(key, ""); form.put("newUnitChoice", "Adet").put("newItemKind", "general").put("newSizeType", "none"); if (preset != null) for (String key : new String[] { "newName", "newUnitChoice", "newUnit", "newStructureGroup", "newCategory", "newUnitPrice", "newVatMode", "newVatRate", "newVatRateChoice", "newItemKind", "newSizeType", "newGarmentType", "sizeVariant", "clothingPresetLocation", "shoeQuickEntry", "ppeQuickEntry" }) form.put(key, preset.optString(key)); form.put("newProduct", "yes").put("newBarcode", barcode).put("manualBarcodeEntry", "yes").put("stockInStage", "barcode").put("newScanKey", form.optString("locationId") + "\n" + barcode).put("qty", "").put("newSize", ""); persist(); }
  void lookup(String text, boolean barcode) { if (text == null) { session.message("Barkod okutma iptal edildi."); return; } if (session.state().busy || hasPending() || legacyPending()) return; if (text.trim().isEmpty()) { session.message("Malzeme adı veya barkod yazın."); return; } if (automaticSource()) put("vehicleSource", ""); if ("in".equals(mode()) && (!allowedMode("in") || find(sourceLocations(), form.optString("locationId")) == null)) { session.message("Önce giriş yapılacak depoyu seçin."); return; }
    // A size variant keeps the current card details so a new barcode can reuse them.
    JSONObject preset = "in".equals(mode()) && creating() && "yes".equals(form.optString("sizeVariant")) ? form : null; String presetForm = preset == null ? null : preset.toString(); String replaceId = form.optString("scanId"); put("scanId", "search".equals(mode()) ? "" : UUID.randomUUID().toString()); put("clothingPresetLocation", ""); put("lastSizeTemplate", ""); put("query", text); put("newProduct", ""); put("candidateBarcode", ""); put("assignedBarcode", ""); clearBarcodePrice(); selected = null; quote = null; results = new JSONArray();
    // Every lookup except search gets a new scanId, and the previous one goes as replaceScanId.
    // Barcode and search modes, and automatic sources, may search without a location. A single
    // match is selected at once and qty is cleared.
    session.start("Malzeme aranıyor…", () -> { requireReady(); if (bootstrap == null) loadBootstrap(); String location = automaticSource() ? "" : form.optString("locationId"); if (location.isEmpty() && !automaticSource() && !"barcode".equals(mode()) && !"search".equals(mode())) throw new IOException("Önce depo / raf seçin."); JSONObject response = client.terminalRequest("products?location=" + enc(location) + "&q=" + enc(text) + "&barcode=" + (barcode ? "1" : "0") + "&mode=" + enc(mode()) + "&periodicLubrication=" + (periodicLubrication() ? "1" : "0") + "&resetToken=" + enc(form.optString("resetToken")) + "&scanId=" + enc(form.optString("scanId")) + "&replaceScanId=" + enc(replaceId) + "&employeeId=" + enc(form.optString("employeeId")) + "&employeeOrderId=" + enc(form.optString("employeeOrderId")) + "&employeeFlowId=" + enc(form.optString("employeeFlowId")), null); results = response.getJSONArray("products"); moreResults = response.optBoolean("more"); if (results.length() == 1) { if ("employee".equals(mode())) selectEmployeeProduct(results.getJSONObject(0)); else { selected = results.getJSONObject(0); form.put("qty", ""); persist(); } }
      // presetForm was turned into a string before the field resets above, so the card gets the
      // earlier size-variant values. Only a scanned barcode opens a card straight away. Typed text
      // with no match is only recorded as candidateBarcode.
      if (results.length() == 0 && "in".equals(mode()) && response.optBoolean("canCreateProduct") && !response.optBoolean("archivedMatch")) { put("candidateBarcode", text.trim()); if (barcode && canCreateStockCard()) { openScannedStockCard(text.trim(), presetForm == null ? null : new JSONObject(presetForm)); return ready("Yeni barkod hazır. Malzeme bilgilerini ve giriş miktarını doldurun."); } }
      if (results.length() == 0 && "in".equals(mode()) && !barcode && !response.optBoolean("archivedMatch")) return ready("Malzeme bulunamadı. Yeni malzeme için Barkod numarasıyla devam et seçeneğinden barkodu okutun veya yazın.");
      return ready(results.length() == 0 ? response.optBoolean("archivedMatch") ? "Bu barkod arşivdeki bir malzemeye ait. Bilgisayardan malzeme kartını etkinleştirin." : candidateBarcode().isEmpty() ? "Malzeme bulunamadı. Barkod kaydını kontrol edin veya malzeme adını yazın." : "Bu barkod kayıtlı değil. Yeni malzeme ekle ile kart açıp ilk stok girişini yapabilirsiniz." : results.length() == 1 ? "barcode".equals(mode()) ? "Malzeme bulundu. Yeni barkodu okutun veya yazın." : "Malzeme bulundu. Miktarı girin." : "Malzemeyi sonuçlardan seçin." + (moreResults ? " İlk 40 sonuç gösteriliyor." : ""));
    }); }
  boolean canCreateStockCard() { return "in".equals(mode()) && bootstrap != null && bootstrap.optBoolean("canCreateProduct") && !depotTerminal() && allowedMode("in"); }
  /**
   * Only the part before the first " / " is compared, ignoring case. So "Lastik / Raf 2" matches,
   * and a name without the separator is compared whole.
   */
  boolean tireStockLocation(String id) { JSONObject location = bootstrap == null ? null : find(bootstrap.optJSONArray("locations"), id); return location != null && "Lastik".equalsIgnoreCase(location.optString("name").split(" / ", 2)[0].trim()); }
  /**
   * The location must appear in both employeeLocations and locations.
   */
  private boolean clothingStockLocation(String id) { return bootstrap != null && find(bootstrap.optJSONArray("employeeLocations"), id) != null && find(bootstrap.optJSONArray("locations"), id) != null; }
  boolean canUseClothingPresets() { return canCreateStockCard() && selected == null && clothingStockLocation(form.optString("locationId")) && !hasPending() && !legacyPending(); }
  /**
   * A scanned barcode is kept only on step 3 of a card opened from a scan. In that case the preset
   * is applied without discardThen. preset[1] is the name, [2] the item kind and [3] the size
   * type. PPE with size type "none" also gets a category and a price of 0.
   */
  void startClothingPreset(String kind) { if (session.state().busy || !canUseClothingPresets()) return; String[] preset = PpeCatalog.get(kind); if (preset == null) return; String name = "shoes".equals(kind) ? "Ayakkabı/Mekap" : preset[1]; boolean ppe = "ppe".equals(preset[2]); String barcode = stockInStep() == 3 && creating() && !form.optString("newScanKey").isEmpty() ? form.optString("newBarcode") : ""; String location = form.optString("locationId"); Runnable apply = () -> { put("stockInPreset", kind); for (String key : new String[] { "newSize", "qty", "newCategory", "newUnitPrice", "newVatMode", "newVatRate", "newVatRateChoice", "shoeQuickEntry", "ppeQuickEntry", "sizeVariant" }) put(key, ""); put("newProduct", "yes"); put("newBarcode", barcode); put("newName", name); put("newUnitChoice", "Adet"); put("newStructureGroup", "ust"); put("newItemKind", preset[2]); put("newGarmentType", kind); put("newSizeType", preset[3]); put("clothingPresetLocation", location); put("manualBarcodeEntry", "yes"); if ("shoes".equals(kind)) prepareQuickShoe(); if (ppe && "none".equals(preset[3])) { put("newCategory", "Koruyucu Malzemeler"); put("newUnitPrice", "0"); put("ppeQuickEntry", "yes"); put("ppeDetails", ""); } }; if (!barcode.isEmpty()) { apply.run(); session.message("Barkod korundu. Beden / numara, fiyat ve miktarı girin."); return; } discardThen(apply, ppe ? name + " · Üst yapı ve koruyucu malzeme bilgileri hazır. Barkodu okutun veya yazın, giriş miktarını girin." : "shoes".equals(kind) ? "Ayakkabı bilgileri hazır. Barkodu okutun veya yazın, numara ve giriş miktarını girin." : name + " · Üst yapı hazır. Barkodu, numara / bedeni ve giriş miktarını girin."); }
  /**
   * A category or unit price the user already entered is kept. Only empty ones get defaults.
   */
  private void prepareQuickShoe() { put("newUnitChoice", "Adet"); put("newStructureGroup", "ust"); put("newItemKind", "ppe"); put("newGarmentType", "shoes"); put("newSizeType", "shoe"); if (form.optString("newCategory").isEmpty()) put("newCategory", "Ayakkabı"); if (form.optString("newUnitPrice").isEmpty()) put("newUnitPrice", "0"); put("clothingPresetLocation", form.optString("locationId")); put("shoeQuickEntry", "yes"); put("shoeDetails", ""); }
  /**
   * The quick entry stays active only while every card field still matches the shoe preset.
   * Changing any of them turns it off.
   */
  boolean quickShoeEntry() { return creating() && "yes".equals(form.optString("shoeQuickEntry")) && canCreateStockCard() && clothingStockLocation(form.optString("locationId")) && "shoes".equals(form.optString("newGarmentType")) && "shoe".equals(form.optString("newSizeType")); }
  boolean quickPpeEntry() { return creating() && "yes".equals(form.optString("ppeQuickEntry")) && canCreateStockCard() && clothingStockLocation(form.optString("locationId")) && "ppe".equals(form.optString("newItemKind")) && "other".equals(form.optString("newGarmentType")) && "none".equals(form.optString("newSizeType")); }
  /**
   * Returns null while a new card is open. With no selection, the kept template is reused only for
   * the same location.
   */
  private JSONObject nextSizeTemplate() { if (!canCreateStockCard() || creating()) return null; if (selected != null) return StockSizeTemplate.capture(form, selected); JSONObject kept = form.optJSONObject("lastSizeTemplate"); return kept != null && kept.optString("locationId").equals(form.optString("locationId")) ? kept : null; }
  boolean canAddNextSize() { return !session.state().busy && !hasPending() && !legacyPending() && nextSizeTemplate() != null; }
}
