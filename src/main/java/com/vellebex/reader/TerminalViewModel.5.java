package com.vellebex.reader;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TerminalViewModel extends AndroidViewModel {
	final ReaderClient client;
	final TerminalQueueModel offline;
	final ReaderSession session;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	volatile boolean queueScreen = false;
	JSONObject bootstrap;
	JSONObject form;
	JSONObject selected, quote;
	JSONArray results = new JSONArray();
	private volatile boolean historyNavigation;
	volatile JSONObject orderHistoryData;
	private String historyOwner = "";
	boolean moreResults = false;
	final MutableLiveData<String> liveInfo = new MutableLiveData<>("Bağlantı kontrol ediliyor…");
	final MutableLiveData<Long> liveRefresh = new MutableLiveData<>();
	private final Handler liveHandler = new Handler(Looper.getMainLooper());
	private volatile boolean liveActive = false;
	private boolean pollBusy = false;
	private long liveGeneration = 0L;
	private long liveRevision = -1L;

	private void pollLive() {
		if (!liveActive) return;
		// Polling pauses rather than stops while any of these hold; every branch calls
		// scheduleLive again.
		if (queueScreen || pollBusy || !paired() || session.state().busy || hasPending() || quote != null || sectionOnly()) {
			scheduleLive();
			return;
		}
		pollBusy = true;
		long generation = liveGeneration;
		// The form, generation, product, source and search term are captured here on the main
		// thread, so the reply can be checked against them once it is posted back.
		String formAtStart = form.toString();
		String selectedProduct = selected == null ? "" : selected.optString("id");
		String sourceAtStart = automaticSource() ? form.optString("vehicleSource") : form.optString("locationId");
		boolean readProductList = selected == null && results.length() > 0;
		String searchTerm = form.optString("query");
		worker.execute(() -> {
			JSONObject changes = null; JSONObject list = null; String error = null;
			try {
				changes = client.terminalRequest("changes?mode=" + enc(mode()) +
						"&periodicLubrication=" + (periodicLubrication() ? "1" : "0") + "&since=" + liveRevision +
						"&product=" + enc(selectedProduct) + "&location=" + enc(sourceAtStart), null);
				// The product list is fetched only outside employee mode, when the server reports
				// changes, and when a non-empty search is showing results with no product chosen.
				if (!"employee".equals(mode()) && !changes.optBoolean("unchanged") &&
						readProductList && !searchTerm.isEmpty())
					list = client.terminalRequest("products?mode=" + enc(mode()) +
							"&periodicLubrication=" + (form.optBoolean("periodicLubrication") ? "1" : "0") +
							"&q=" + enc(searchTerm) + "&location=" + enc(sourceAtStart), null);
			} catch (Exception e) { error = ReaderClient.explain(e); list = null; }
			String result = error;
			JSONObject freshChanges = changes;
			JSONObject freshList = list;
			liveHandler.post(() -> {
				// Cleared first, on every path, so that a dropped or failed reply never blocks
				// later polls.
				pollBusy = false;
				// These two checks run before the staleness test, so removed scans and remote
				// resets apply even when the rest of the reply is dropped.
				if (applyRemovedScan()) session.message("Bu bekleyen okutma kaldırıldı.");
				if (applyRemoteReset()) session.message("Bekleyen barkodlar iki ekrandan temizlendi. Depo, personel ve iş emri seçiminiz korundu.");
				// A reply is dropped, and only rescheduled, if polling stopped, the generation
				// moved, work started, a preview opened or the form changed while the request ran.
				if (!liveActive || generation != liveGeneration || session.state().busy || hasPending() ||
						quote != null || !formAtStart.equals(form.toString())) {
					scheduleLive();
					return;
				}
				if (result != null) {
					liveInfo.setValue("Güncel bilgiler alınamadı; otomatik yeniden kontrol ediliyor. İşleminiz korunuyor.");
					scheduleLive();
					return;
				}
				if (freshChanges == null) { scheduleLive(); return; }
				liveInfo.setValue("Canlı bağlantı · Stok ve iş emirleri otomatik güncellenir");
				// The revision is stored before the unchanged test, so the next "since" always
				// carries the latest value; a missing revision falls back to -1.
				liveRevision = freshChanges.optLong("revision", -1L);
				if (freshChanges.optBoolean("unchanged")) { scheduleLive(); return; }
				bootstrap = freshChanges.optJSONObject("bootstrap");
				observeQueue(bootstrap);
				boolean removedSelection = false;
				// A failure while checking the employee location counts as no removal.
				try { removedSelection = selectEmployeeLocation(); } catch (Exception ignored) {}
				if (removedSelection) liveInfo.setValue("Giysi deposu değişti. Malzemeyi yeniden okutun.");
				// Only a product that was selected when the poll started is replaced, and it
				// becomes null if the reply has no "product".
				if (!removedSelection && !selectedProduct.isEmpty())
					selected = freshChanges.optJSONObject("product");
				if (!removedSelection && freshList != null) {
					results = freshList.optJSONArray("products");
					// A missing products array leaves an empty list instead of null.
					if (results == null) results = new JSONArray();
					moreResults = freshList.optBoolean("more");
				}
				liveRefresh.setValue(liveRevision);
				scheduleLive();
			});
		});
	}
	boolean paired() { return client.hasToken(); }
	boolean hasPending() { return client.prefs.contains("terminalPending"); }
	boolean legacyPending() { return client.prefs.contains("pending"); }
	boolean driverTerminal() { return bootstrap != null && "driver".equals(bootstrap.optString("terminalProfile")); }


	boolean depotTerminal() { return bootstrap != null && "depot".equals(bootstrap.optString("terminalProfile")); }
	String vehicleActionTitle() {
		if (bootstrap != null) return TerminalDepotPresentation.actionTitle(depotTerminal(), bootstrap.optString("depotName"), bootstrap.optBoolean("multiDepot"));
		JSONObject snapshot = offline.catalogue(); JSONArray locations = snapshot == null ? null : snapshot.optJSONArray("locations");
		// The periodic title needs an offline catalogue at supply workflow version 0, which
		// includes a missing value, and at least one location; the loop below also requires every
		// location name to carry the prefix.
		boolean periodicDeposits = snapshot != null && snapshot.optInt("supplyWorkflowVersion") == 0 && locations != null && locations.length() > 0;
		for (int i = 0; periodicDeposits && i < locations.length(); i++) { JSONObject location = locations.optJSONObject(i); periodicDeposits = location != null && location.optString("name").startsWith("Madeni Yağlar / "); }
		return periodicDeposits ? "Periyodik yağlama" : "Araca malzeme çık";
	}

	boolean periodicLubrication() { return "vehicle".equals(mode()) && form.optBoolean("periodicLubrication"); }
	boolean canPeriodicLubrication() { return PeriodicLubrication.available(bootstrap == null ? offline.catalogue() : bootstrap); }

	void choosePeriodicLubrication() { choose("vehicle", "", true); }

	void beginOfflinePeriodic() {
		if (session.state().busy || hasPending() || legacyPending()) return;
		if (!mode().isEmpty() && !periodicLubrication()) {
			session.message("Önce açık işlemi tamamlayın veya işlem ekranından vazgeçin. Taslağınız korunuyor.");
			return;
		}
		if (!PeriodicLubrication.available(offline.catalogue())) {
			session.message("Periyodik yağlama için güncel yetkili liste gerekli."); return;
		}
		try {
			// A new periodic draft keeps only the reset token from the old form; an existing
			// periodic draft is resumed unchanged.
			if (!periodicLubrication()) {
				form = new JSONObject().put("resetToken", form.optString("resetToken"))
						.put("mode", "vehicle").put("periodicLubrication", true);
				selected = null;
			}
			beginOffline("vehicle");
		} catch (Exception e) { session.message(ReaderClient.explain(e)); }
	}

	void beginOfflineStandard(String selectedMode) {
		if ("vehicle".equals(selectedMode) && periodicLubrication()) {
			session.message("Açık periyodik yağlama taslağını tamamlayın veya ana sayfaya dönerek vazgeçin. Araç iş emri ayrı tutulur.");
			return;
		}
		beginOffline(selectedMode);
	}

	boolean allowedMode(String offeredMode) {
		// Driver terminals allow no mode and non-depot terminals allow every mode; depot terminals
		// never allow search and otherwise need the mode in allowedModes, so a missing list allows
		// none.
		if (driverTerminal()) return false;
		if (!depotTerminal()) return true;
		if ("search".equals(offeredMode)) return false;
		JSONArray modes = bootstrap.optJSONArray("allowedModes");
		if (modes != null) for (int i = 0; i < modes.length(); i++)
			if (offeredMode.equals(modes.optString(i))) return true;
		return false;
	}
	String mode() { return form.optString("mode", ""); }
	boolean creating() { return "in".equals(mode()) && "yes".equals(form.optString("newProduct")); }
	String candidateBarcode() { return form.optString("candidateBarcode"); }
	static String modeTitle(String value) {
		if ("search".equals(value)) return "Malzeme Arama";
		if ("employee".equals(value)) return "Personele Giysi ve Koruyucu Teslimi";
		if ("barcode".equals(value)) return "Barkod ve fiyat";
		if ("delete".equals(value)) return "Malzeme Silme";
		if ("in".equals(value)) return "Stok Girişi";
		if ("transfer".equals(value)) return "Depolar Arası Transfer";
		// Any other value, including an empty mode, gets the vehicle issue title.
		return "out".equals(value) ? "Stok Çıkışı" : "Araca Malzeme Çıkışı";
	}

	void put(String key, String value) {
		try {
			boolean parseInput = Arrays.asList("docText", "docYear", "docKind").contains(key);
			// Parsing is requested only when one of the three input fields actually changes value.
			if (parseInput && !form.optString(key).equals(value)) form.put("docNeedsParse", "yes");
			form.put(key, value);
			// Any document field clears both review marks and the open preview, even when the
			// value is unchanged.
			if (key.startsWith("docInvoice") || new HashSet<>(Arrays.asList("docText", "docYear", "docKind", "docVehicleId", "docNo", "docDate", "docEndDate", "docKm", "docHours", "docTime", "docAssignedTo", "docTitle", "docDescription", "docRows")).contains(key)) {
				form.put("docReviewed", ""); form.put("docGroupReviewed", ""); quote = null;
			}
		} catch (Exception ignored) {}
		// The form is saved on every call, including when the update above threw.
		client.prefs.edit().putString("terminalForm", form.toString()).apply();
	}
	private volatile boolean nextVehicleScan = false;

	void pauseAutoScan() { nextVehicleScan = false; }
	boolean vehicleQuick() { return "vehicle".equals(mode()) && "yes".equals(form.optString("vehicleQuick")); }

	boolean canAutomaticallyCreateVehicleOrder() {
		return bootstrap != null && bootstrap.optBoolean("autoVehicleWorkOrder");
	}

	boolean automaticVehicleOrder() {
		return canAutomaticallyCreateVehicleOrder() &&
				(periodicLubrication() || depotTerminal() || form.optString("workOrderId").isEmpty());
	}

	void chooseOpenOrder(String jobId) {
		if (bootstrap == null || session.state().busy || hasPending() || legacyPending() ||
				selected != null || !form.optString("scanId").isEmpty()) return;
		// An empty id clears the work order and keeps the vehicle.
		if (jobId.isEmpty()) { changedSelection("workOrderId", ""); return; }
		JSONObject order = find(bootstrap.optJSONArray("jobs"), jobId);
		// The order must still be listed, must match the supply filter, and its vehicle must still
		// be listed.
		if (order == null || !matchingSupplyOrder(order)
				|| find(bootstrap.optJSONArray("vehicles"), order.optString("vehicleId")) == null) {
			session.message("Bu iş emri artık kullanılabilir değil. Açık iş emirlerini yenileyin.");
			return;
		}
		changedSelection("vehicleId", order.optString("vehicleId"));
		changedSelection("workOrderId", jobId);
		if (depotTerminal() || periodicLubrication()) put("resumeWorkOrderId", jobId);
	}
	String automaticVehicleOrderLabel() {
		// A resumed order takes precedence; after that comes the first matching order for the
		// form's vehicle.
		JSONObject resumed = bootstrap == null ? null : find(bootstrap.optJSONArray("jobs"), form.optString("resumeWorkOrderId"));
		if (resumed != null) return resumed.optString("number");
		JSONArray jobs = bootstrap == null ? null : bootstrap.optJSONArray("jobs");
		if (jobs != null) for (int i = 0; i < jobs.length(); i++) {
			JSONObject job = jobs.optJSONObject(i); if (matchingSupplyOrder(job) &&
					(depotTerminal() || job.optBoolean("automaticForDevice")) &&
					form.optString("vehicleId").equals(job.optString("vehicleId")))
				return job.optString("number");
		}
		return "İlk onayda otomatik iş emri";
	}
	boolean automaticSource() {
		return "vehicle".equals(mode()) && bootstrap != null && bootstrap.optBoolean("autoSource");
	}
	boolean vehicleReady() { if (bootstrap == null) return false;
		JSONObject location = find(bootstrap.optJSONArray("locations"), form.optString("locationId"));
		JSONObject vehicle = find(bootstrap.optJSONArray("vehicles"), form.optString("vehicleId"));
		// While a resume order is set, the chosen work order must be that same order.
		JSONObject order = find(bootstrap.optJSONArray("jobs"), form.optString("workOrderId")); if (!form.optString("resumeWorkOrderId").isEmpty() && (order == null || !form.optString("resumeWorkOrderId").equals(order.optString("id")))) return false;
		// Needs a source (automatic or a known location) and a known vehicle, and either an
		// automatic order or a chosen order for that same vehicle.
		return (automaticSource() || location != null) && vehicle != null &&
				(automaticVehicleOrder() || (order != null && form.optString("vehicleId").equals(order.optString("vehicleId"))));
	}
	static JSONObject find(JSONArray rows, String id) {
		// An empty id never matches, non-object rows are skipped, and the first match wins.
		if (rows == null || id.isEmpty()) return null;
		for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row != null && id.equals(row.optString("id"))) return row; }
		return null;
	}
	JSONObject currentIssueOrder() { if (bootstrap == null) return null; if ("employee".equals(mode())) return employeeJob(); if (!"vehicle".equals(mode())) return null;
		JSONObject selectedOrder = find(bootstrap.optJSONArray("jobs"), form.optString("workOrderId"));
		// A chosen order that no longer matches, or that belongs to another vehicle, gives null;
		// the automatic search below is not used as a fallback.
		if (selectedOrder != null) return matchingSupplyOrder(selectedOrder) &&
				form.optString("vehicleId").equals(selectedOrder.optString("vehicleId")) ? selectedOrder : null;
		if (!automaticVehicleOrder()) return null;
		JSONArray jobs = bootstrap.optJSONArray("jobs"); if (jobs != null) for (int i = 0; i < jobs.length(); i++) { JSONObject row = jobs.optJSONObject(i); if (matchingSupplyOrder(row) && (depotTerminal() || row.optBoolean("automaticForDevice")) && form.optString("vehicleId").equals(row.optString("vehicleId"))) return row; }
		return null;
	}
	void discardSelectedMaterial() {
		discardThen(() -> {}, "Seçili malzeme kaldırıldı; stok değişmedi.");
	}
	/** The form's vehicle source, else the product's default source; empty when either is missing. */
	static String effectiveVehicleSourceId(JSONObject value, JSONObject sourceProduct) {
		if (value == null || sourceProduct == null) return "";
		String source = value.optString("vehicleSource");
		return source.isEmpty() ? sourceProduct.optString("sourceLocationId") : source;
	}

	/** Throws unless the preview summary names the same depot as the form's location. */
	static void verifyVehicleSource(JSONObject value, JSONObject preview) throws IOException {
		JSONObject summary = preview == null ? null : preview.optJSONObject("summary");
		String expected = value == null ? "" : value.optString("locationId");
		if (expected.isEmpty() || summary == null || !expected.equals(summary.optString("locationId")))
			throw new IOException("Çıkış deposu değişti; malzemeyi tekrar kontrol edin. Kayıt yapılmadı.");
	}
	/** The selected product's automatic source location when it is known, allowed and in stock; otherwise null. */
	JSONObject selectedAutomaticVehicleSource() {
		if (!this.automaticSource() || selected == null || bootstrap == null) return null;
		String sourceId = effectiveVehicleSourceId(form, selected);
		JSONObject source = find(selected.optJSONArray("sourceLocations"), sourceId);
		// The source must appear both in the product's source list and in the bootstrap locations.
		if (sourceId.isEmpty() || source == null || find(bootstrap.optJSONArray("locations"), sourceId) == null) return null;
		if (this.periodicLubrication()) {
			boolean periodicSource = false; JSONArray ids = bootstrap.optJSONArray("periodicLubricationLocations");
			if (ids != null) for (int i = 0; i < ids.length(); i++) periodicSource |= sourceId.equals(ids.optString(i));
			if (!periodicSource) return null;
		}
		// A missing stock reads as NaN and is rejected, as are zero and negative stock.
		double stock = source.optDouble("stock", Double.NaN);
		return Double.isFinite(stock) && stock > 0 ? source : null;
	}

	boolean quickVehicleDepotAllowed(String locationId) {
		// Manual depot choice is available only in quick vehicle mode without an automatic source.
		if (bootstrap == null || locationId == null || locationId.isEmpty() || !vehicleQuick()
				|| automaticSource() || find(bootstrap.optJSONArray("locations"), locationId) == null) return false;
		if (!this.periodicLubrication()) return true;
		JSONArray ids = bootstrap.optJSONArray("periodicLubricationLocations");
		if (ids != null) for (int i = 0; i < ids.length(); i++)
			if (locationId.equals(ids.optString(i))) return true;
		return false;
	}

	/** Switches the quick vehicle depot when no scan, selection or preview is in progress. */
	void changeQuickVehicleDepot(String locationId) {
		if (session.state().busy || hasPending() || legacyPending() || quote != null || selected != null ||
				!form.optString("scanId").isEmpty() || !quickVehicleDepotAllowed(locationId)) return;
		if (locationId.equals(form.optString("locationId"))) return;
		changedSelection("locationId", locationId);
		session.message("Depo değiştirildi. Malzemeyi yeniden okutun; stok değişmedi.");
	}
	/** Requests a preview for removing a line from the current issue order. */
	void previewRemoveOrderLine(String issueId) {
		if (session.state().busy || hasPending() || legacyPending()) return;
		JSONObject order = currentIssueOrder(), line = order == null ? null : find(order.optJSONArray("lines"), issueId);
		if (bootstrap == null || !bootstrap.optBoolean("canRemoveOrderLine") || line == null ||
				!line.optBoolean("canRemove")) { session.message("Bu satır düzenlenemiyor. İş emrini yenileyin."); return; }
		// Captured now because the request runs later in the session task.
		String selectedOrderId = order.optString("id"), orderKind = mode(), token = form.optString("resetToken");
		// Automatic scanning pauses so that a scan cannot start during the removal preview.
		nextVehicleScan = false;
		session.start("Malzeme ve geri alınacak stok kontrol ediliyor…", () -> { requireReady();
			quote = client.terminalRequest("preview", new JSONObject().put("mode", "orderLine").put("orderId", selectedOrderId)
					.put("orderKind", orderKind).put("issueId", issueId).put("qty", 0)
					.put("reason", "Terminalde yanlış eklenen malzeme kaldırıldı.").put("resetToken", token));
			return ready("Kaldır dediğinizde malzeme iş emrinden çıkarılır ve miktarı çıktığı depoya geri eklenir."); });
	}

	/** Returns and clears the pending history navigation flag. */
	boolean consumeHistoryNavigation() {
		if (!historyNavigation) return false;
		historyNavigation = false;
		return true;
	}

	boolean hasOrderHistory() {
		return bootstrap != null && !driverTerminal() && bootstrap.optInt("orderHistoryVersion") >= 1;
	}

	/**
	 * Example: device "d1", identity "u", policy 3 and reset token "r" give "d1|u|3|r"; without a
	 * bootstrap the policy and token part is empty.
	 */
	private String historyBinding() {
		return client.prefs.getString("deviceId", "") + "|" + client.prefs.getString("identity", "") + "|" +
				(bootstrap == null ? "" : bootstrap.optInt("policyVersion") + "|" + bootstrap.optString("resetToken"));
	}

	/**
	 * Returns the cached history only when it was loaded for the current
	 * device, identity, policy version and reset token.
	 */
	JSONObject visibleOrderHistory() {
		return hasOrderHistory() && historyOwner.equals(historyBinding()) ? orderHistoryData : null;
	}
}
