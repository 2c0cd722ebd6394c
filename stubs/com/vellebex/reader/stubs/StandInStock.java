// STAND-IN for the desktop's stock, sections, orders, values and offline queue routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

import com.vellebex.reader.stubs.StandInDesktop.Apply;
import com.vellebex.reader.stubs.StandInDesktop.Call;
import com.vellebex.reader.stubs.StandInDesktop.Reply;
import com.vellebex.reader.stubs.StandInDesktop.Route;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Products and scans, preview of every stock movement (committed by the core's /terminal/movement),
 * order history, read-only sections, values and the offline queue. Open vehicle orders live in the
 * data set's "jobs", open personnel orders in "employeeJobs"; submitted, closed and cancelled
 * orders move to "orderHistory" (with a "kind"), so bootstrap lists only open orders.
 */
final class StandInStock {
    private static final Locale TR = Locale.forLanguageTag("tr-TR");
    private static final ZoneId ISTANBUL = ZoneId.of("Europe/Istanbul");
    /** Section and value rows come 8 a page, so the data set's stock list has a second page. */
    private static final int PRODUCT_PAGE = 40, ROW_PAGE = 8, ORDER_PAGE = 20;
    private static final List<String> TIRE_CONDITIONS = List.of("Sıfır lastik", "Kaplama", "Tamirli");

    private final StandInDesktop desktop;
    /** Scans recorded by product lookups: id, device, code, mode, location, product, createdAt, state. */
    private final List<JSONObject> scans = new ArrayList<>();
    /** Offline intents already applied: intent id -> the saved reply. */
    private final Map<String, JSONObject> offlineSaved = new HashMap<>();
    /** Offline reviews waiting for submit: quoteId -> the checked intent. */
    private final Map<String, OfflineQuote> offlineQuotes = new HashMap<>();
    private String lastOrderId = "";

    /** A request that fails its checks: answered with the status and a Turkish message. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    /** A checked request: the summary the phone shows and what commit does. */
    private record Checked(JSONObject summary, Apply apply) {}

    private record OfflineQuote(String intentId, String device, JSONObject body, long expires) {}

    StandInStock(StandInDesktop desktop) {
        this.desktop = desktop;
        route("GET", "/terminal/products", this::products);
        route("GET", "/terminal/employee-catalog", this::employeeCatalog);
        route("POST", "/terminal/discard-scan", this::discardScan);
        route("POST", "/terminal/remove-scan", this::removeScan);
        route("POST", "/terminal/preview", this::preview);
        route("GET", "/terminal/orders", this::orders);
        route("GET", "/terminal/order", this::order);
        route("GET", "/terminal/section", this::section);
        route("GET", "/terminal/values", this::values);
        route("POST", "/terminal/offline/catalog", this::offlineCatalog);
        route("POST", "/terminal/offline/prepare", this::offlinePrepare);
        route("POST", "/terminal/offline/submit", this::offlineSubmit);
        desktop.bootstrapPart(this::bootstrapFields);
        desktop.pingPart((call, ping) -> {
            ping.put("scans", openScans(call.deviceId)).put("scanStates", scanStates(call.deviceId));
            return null;
        });
    }

    /** Registers a route whose Refusal becomes an error reply. */
    private void route(String method, String path, Route route) {
        desktop.route(method, path, call -> {
            try { return route.handle(call); }
            catch (Refusal refusal) { return Reply.error(refusal.status, refusal.getMessage()); }
        });
    }

    // ---------------------------------------------------------------- bootstrap and ping

    private void bootstrapFields(JSONObject b) throws JSONException {
        b.put("canCancelEmployeeOrder", true).put("canRemoveOrderLine", true).put("canReviewLastOrder", true)
                .put("canSubmitVehicleOrder", true).put("autoVehicleWorkOrder", true).put("canEditBarcodePrice", true)
                .put("depotStockView", true).put("supplyMeterVersion", 1)
                .put("periodicLubricationVersion", 1).put("canPeriodicLubrication", true)
                .put("periodicLubricationLocations", copy(desktop.array("periodicLubricationLocations")))
                // A depot terminal issues from its own depot; the others find the source from the material.
                .put("autoSource", desktop.data().optBoolean("autoSource") && !"depot".equals(b.optString("terminalProfile")));
        JSONArray cancelable = new JSONArray();
        JSONArray open = desktop.array("employeeJobs");
        for (int i = 0; i < open.length(); i++) cancelable.put(copy(open.getJSONObject(i)));
        b.put("employeeCancelableJobs", cancelable);
        JSONObject last = findOrder(lastOrderId, "");
        if (last != null) b.put("lastOrder", orderView(last));
    }

    // ---------------------------------------------------------------- products and scans

    private Reply products(Call call) throws Exception {
        String mode = call.param("mode"), q = call.param("q").trim(), location = call.param("location");
        boolean barcode = "1".equals(call.param("barcode")), periodic = "1".equals(call.param("periodicLubrication"));
        JSONArray found = new JSONArray(), all = desktop.array("products");
        int count = 0;
        boolean archivedMatch = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject product = all.getJSONObject(i);
            if (!textMatch(product, q, barcode)) continue;
            if (product.optBoolean("archived")) { archivedMatch = true; continue; }
            // A scanned barcode names its card; the phone itself refuses one that is not clothing or PPE.
            if (!(barcode && "employee".equals(mode)) && !fitsMode(product, mode, location, periodic)) continue;
            if (!inLane(product, call.workspace)) continue;
            if (++count <= PRODUCT_PAGE) found.put(productView(product, location, "vehicle".equals(mode) && periodic));
        }
        if (!"search".equals(mode) && !call.param("scanId").isEmpty()) {
            recordScan(call, mode, q, location, count == 1 ? found.getJSONObject(0) : null);
        }
        return Reply.ok(new JSONObject().put("products", found).put("more", count > PRODUCT_PAGE)
                .put("archivedMatch", archivedMatch)
                .put("canCreateProduct", "in".equals(mode) && count == 0 && !archivedMatch
                        && q.matches("[\\x20-\\x7e]{1,80}")));
    }

    private Reply employeeCatalog(Call call) throws Exception {
        String location = call.param("location"), type = lower(call.param("type").trim()),
                size = lower(call.param("size").trim()), q = call.param("q").trim();
        JSONArray found = new JSONArray(), all = desktop.array("products");
        int count = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject product = all.getJSONObject(i);
            if (product.optBoolean("archived") || !fitsMode(product, "employee", location, false)
                    || !type.isEmpty() && !type.equals(lower(product.optString("garmentType")))
                    || !size.isEmpty() && !size.equals(lower(product.optString("size")))
                    || !textMatch(product, q, false)) continue;
            if (++count <= PRODUCT_PAGE) found.put(productView(product, location, false));
        }
        return Reply.ok(new JSONObject().put("products", found).put("more", count > PRODUCT_PAGE));
    }

    /** Name or code contains q (Turkish case rules), or the barcode is q; with barcode only the barcode. */
    private static boolean textMatch(JSONObject product, String q, boolean barcode) {
        if (barcode) return !q.isEmpty() && q.equals(product.optString("barcode"));
        String needle = lower(q);
        return needle.isEmpty() || lower(product.optString("name")).contains(needle)
                || lower(product.optString("code")).contains(needle) || q.equals(product.optString("barcode"));
    }

    /** Whether the personnel lane the phone works in lists the card: tyre cards in the tyre lane, oils in the oil lanes. */
    private boolean inLane(JSONObject product, String lane) {
        JSONObject stock = product.optJSONObject("stock");
        switch (lane) {
            case "tyre":
                for (Iterator<String> it = stock == null ? Collections.emptyIterator() : stock.keys(); it.hasNext(); ) {
                    if (tireLocation(it.next())) return true;
                }
                return false;
            case "materialOil": case "oil": return "Madeni Yağlar".equals(product.optString("category"));
            default: return true;
        }
    }

    /** Which cards a mode lists: personal items for employee issues, cards held at the depot for issues. */
    private boolean fitsMode(JSONObject product, String mode, String location, boolean periodic) throws JSONException {
        JSONObject stock = product.optJSONObject("stock");
        boolean held = location.isEmpty() || stock != null && stock.has(location);
        switch (mode) {
            case "employee": return personal(product) && held;
            case "vehicle":
                if (!periodic) return held;
                if (!product.optString("supplyKind").isEmpty()) return false;
                for (String id : periodicLocations()) {
                    if ((location.isEmpty() || location.equals(id)) && stock != null && stock.has(id)) return true;
                }
                return false;
            case "out": case "transfer": return held;
            default: return true;
        }
    }

    /** The product as the app reads it; a periodic issue takes its source from the periodic depots. */
    private JSONObject productView(JSONObject stored, String location, boolean periodic) throws JSONException {
        JSONObject product = desktop.product(stored.getString("id"), location);
        if (periodic && location.isEmpty()) {
            String best = "";
            double most = 0;
            for (String id : periodicLocations()) {
                double stock = desktop.stock(stored.getString("id"), id);
                if (stock > most) { best = id; most = stock; }
            }
            product.put("sourceLocationId", best);
        }
        return product;
    }

    /** Records this terminal's scan; an existing id is updated, replaceScanId is closed as removed. */
    private void recordScan(Call call, String mode, String code, String location, JSONObject product) throws JSONException {
        String id = call.param("scanId"), replaced = call.param("replaceScanId");
        JSONObject old = scan(replaced, call.deviceId);
        if (old != null && !replaced.equals(id) && "open".equals(old.optString("state"))) old.put("state", "removed");
        JSONObject scan = scan(id, call.deviceId);
        if (scan == null) {
            scan = new JSONObject().put("id", id).put("device", call.deviceId).put("state", "open");
            scans.add(scan);
        }
        scan.put("code", code).put("mode", mode).put("locationId", location).put("locationName", locationName(location))
                .put("productId", product == null ? "" : product.optString("id"))
                .put("productName", product == null ? "" : product.optString("name")).put("createdAt", now());
        while (scans.size() > 500) scans.remove(0);
    }

    private JSONObject scan(String id, String device) {
        for (JSONObject scan : scans) {
            if (scan.optString("id").equals(id) && scan.optString("device").equals(device)) return scan;
        }
        return null;
    }

    private void markScanSaved(String id) throws JSONException {
        for (JSONObject scan : scans) {
            if (scan.optString("id").equals(id) && "open".equals(scan.optString("state"))) scan.put("state", "saved");
        }
    }

    /** This terminal's open scans as its pending-scan list shows them. */
    private JSONArray openScans(String device) throws JSONException {
        JSONArray open = new JSONArray();
        for (JSONObject scan : scans) {
            if (!device.equals(scan.optString("device")) || !"open".equals(scan.optString("state"))) continue;
            JSONObject row = new JSONObject();
            for (String key : new String[]{"id", "code", "mode", "productId", "productName", "locationId", "locationName", "createdAt"}) {
                row.put(key, scan.optString(key));
            }
            open.put(row);
        }
        return open;
    }

    private JSONObject scanStates(String device) throws JSONException {
        JSONObject states = new JSONObject();
        for (JSONObject scan : scans) {
            if (device.equals(scan.optString("device")) && !"open".equals(scan.optString("state"))) {
                states.put(scan.getString("id"), scan.getString("state"));
            }
        }
        return states;
    }

    private Reply discardScan(Call call) throws Exception {
        JSONObject scan = scan(call.body.optString("id"), call.deviceId);
        boolean removed = scan != null && "open".equals(scan.optString("state"));
        if (removed) scan.put("state", "removed");
        return Reply.ok(new JSONObject().put("ok", true).put("removed", removed));
    }

    private Reply removeScan(Call call) throws Exception {
        JSONObject scan = scan(call.body.optString("id"), call.deviceId);
        if (scan != null && "open".equals(scan.optString("state"))) scan.put("state", "removed");
        return Reply.ok(new JSONObject().put("removed", scan != null && "removed".equals(scan.optString("state")))
                .put("scans", openScans(call.deviceId)).put("scanStates", scanStates(call.deviceId)));
    }

    // ---------------------------------------------------------------- preview

    /** Checks the request and stores it; commit checks it again against the data as it is then. */
    private Reply preview(Call call) throws Exception {
        JSONObject body = call.body;
        JSONObject card = StandInDesktop.find(desktop.array("products"), body.optString("productId"));
        if (card != null && !inLane(card, call.workspace)) throw new Refusal(409, "Bu malzeme seçili iş bölümünde çıkılamaz.");
        Checked checked = check(body);
        String quoteId = desktop.quote(checked.summary(), () -> check(body).apply().apply());
        return Reply.ok(new JSONObject().put("quoteId", quoteId).put("summary", checked.summary()));
    }

    private Checked check(JSONObject body) throws Exception {
        switch (body.optString("mode")) {
            case "in": return stockIn(body);
            case "out": return stockOut(body);
            case "transfer": return transfer(body);
            case "vehicle": return vehicleIssue(body);
            case "employee": return employeeIssue(body);
            case "barcode": return barcode(body);
            case "delete": return delete(body);
            case "orderLine": return orderLine(body);
            case "orderReviewSubmit": return orderSubmit(body);
            case "employeeClose": return employeeClose(body);
            case "employeeCancel": return employeeCancel(body);
            default: throw new Refusal(400, "Bu işlem türü bilgisayarda tanımlı değil.");
        }
    }

    private Checked stockIn(JSONObject body) throws Exception {
        String locationId = body.optString("locationId");
        if (location(locationId) == null) throw new Refusal(409, "Giriş deposu bulunamadı.");
        double qty = qty(body, false);
        JSONObject newCard = body.optJSONObject("newProduct"), product = null;
        if (newCard == null) product = activeProduct(body.optString("productId"));
        else checkNewCard(newCard);
        String name = newCard == null ? product.getString("name") : newCard.getString("name").trim();
        String unit = newCard == null ? product.optString("unit") : newCard.getString("unit").trim();
        double stock = product == null ? 0 : desktop.stock(product.getString("id"), locationId);
        JSONObject summary = new JSONObject().put("mode", "in").put("productId", product == null ? "" : product.getString("id"))
                .put("productName", name).put("qty", body.get("qty")).put("unit", unit)
                .put("barcode", newCard == null ? product.optString("barcode") : newCard.getString("barcode"))
                .put("locationId", locationId).put("locationName", locationName(locationId))
                .put("stock", stock).put("remaining", round(stock + qty)).put("note", body.optString("note"))
                .put("newProduct", newCard != null);
        if (tireLocation(locationId)) {
            String condition = newCard == null ? product.optString("category").trim() : newCard.optString("category");
            if (newCard != null && !TIRE_CONDITIONS.contains(condition)) {
                throw new Refusal(409, "Yeni lastik kartı için lastik durumunu seçin.");
            }
            if (!lower(body.optString("expectedTireCondition")).equals(lower(condition))) {
                throw new Refusal(409, "Bu barkod seçilen lastik durumuna ait değil. Lastik kartı: " + condition + ".");
            }
            summary.put("tireCondition", condition);
        }
        String qtyText = body.get("qty").toString();
        JSONObject vat = null;
        if (newCard != null && newCard.has("vatInput")) {
            vat = vatInput(newCard.getJSONObject("vatInput"));
            summary.put("materialVatVersion", 1).put("vatInput", vat).put("materialVat", vatBreakdown(vat, qtyText));
        }
        Object price = JSONObject.NULL;
        boolean updatePrice = false;
        if (newCard == null && body.has("stockInPricingVersion")) {
            if (body.optInt("stockInPricingVersion") != 1) throw new Refusal(400, "Alış fiyatı sürümü desteklenmiyor.");
            price = body.isNull("stockInUnitPrice") ? JSONObject.NULL : price(body.get("stockInUnitPrice"));
            updatePrice = body.optBoolean("updateCardPrice");
            if (updatePrice && price == JSONObject.NULL) throw new Refusal(409, "Kart fiyatını güncellemek için birim alış fiyatı girin.");
            summary.put("stockInPricingVersion", 1).put("stockInUnitPrice", price).put("updateCardPrice", updatePrice);
            if (body.has("stockInVatInput")) {
                vat = vatInput(body.getJSONObject("stockInVatInput"));
                if (price == JSONObject.NULL || vatGross(vat).compareTo(decimal(price)) != 0) {
                    throw new Refusal(409, "Alış fiyatı KDV hesabıyla uyuşmuyor. Yeniden kontrol edin.");
                }
                summary.put("materialVatVersion", 1).put("stockInVatInput", vat).put("stockInVat", vatBreakdown(vat, qtyText));
            }
        }
        JSONObject existing = product, vatFinal = vat;
        Object priceFinal = price;
        boolean updateFinal = updatePrice;
        return new Checked(summary, () -> {
            JSONObject reply = new JSONObject(), done = copy(summary);
            JSONObject card = existing;
            if (card == null) {
                card = newProduct(newCard, vatFinal);
                done.put("productId", card.getString("id"));
                reply.put("createdProduct", true);
            } else if (updateFinal) {
                card.put("unitPrice", priceFinal);
                if (vatFinal != null && !vatFinal.isNull("rate")) card.put("vatRate", vatFinal.get("rate"));
            }
            desktop.addStock(card.getString("id"), locationId, qty);
            markScanSaved(body.optString("scanId"));
            return reply.put("summary", done);
        });
    }

    private void checkNewCard(JSONObject card) throws Exception {
        String barcode = card.optString("barcode").trim();
        if (!barcode.matches("[\\x20-\\x7e]{1,80}")) throw new Refusal(400, "Barkod 1–80 görünür karakter olmalı.");
        JSONObject owner = byBarcode(barcode, "");
        if (owner != null) throw new Refusal(409, "Bu barkod başka bir malzeme kartında kayıtlı: " + owner.optString("name") + ".");
        if (card.optString("name").trim().isEmpty()) throw new Refusal(400, "Malzeme adını yazın.");
        if (card.optString("unit").trim().isEmpty()) throw new Refusal(400, "Birim seçin.");
        price(card.opt("unitPrice"));
    }

    /** Opens a new card from the stock-in request; its price is the gross price of the VAT input. */
    private JSONObject newProduct(JSONObject card, JSONObject vat) throws Exception {
        JSONObject product = new JSONObject().put("id", nextId(desktop.array("products"), "prd-"))
                .put("name", card.getString("name").trim()).put("unit", card.getString("unit").trim())
                .put("barcode", card.getString("barcode").trim()).put("code", "")
                .put("itemKind", card.optString("itemKind", "general")).put("category", card.optString("category"))
                .put("size", card.optString("size")).put("sizeType", card.optString("sizeType"))
                .put("structureGroup", card.optString("structureGroup")).put("garmentType", card.optString("garmentType"))
                .put("supplyKind", "")
                .put("unitPrice", vat == null ? price(card.opt("unitPrice")) : vatGross(vat).doubleValue())
                .put("vatRate", vat == null ? JSONObject.NULL : vat.get("rate")).put("stock", new JSONObject());
        desktop.array("products").put(product);
        return product;
    }

    private Checked stockOut(JSONObject body) throws Exception {
        JSONObject product = activeProduct(body.optString("productId"));
        String locationId = body.optString("locationId");
        if (location(locationId) == null) throw new Refusal(409, "Çıkış deposu bulunamadı.");
        double qty = qty(body, false), stock = needStock(product, locationId, qty);
        JSONObject summary = stockSummary("out", body, product, locationId, stock, stock - qty);
        return new Checked(summary, () -> {
            desktop.addStock(product.getString("id"), locationId, -qty);
            markScanSaved(body.optString("scanId"));
            return new JSONObject().put("summary", copy(summary));
        });
    }

    private Checked transfer(JSONObject body) throws Exception {
        JSONObject product = activeProduct(body.optString("productId"));
        String from = body.optString("locationId"), to = body.optString("targetLocationId");
        if (location(from) == null) throw new Refusal(409, "Çıkış deposu bulunamadı.");
        if (location(to) == null || to.equals(from)) throw new Refusal(409, "Çıkış deposundan farklı bir hedef depo seçin.");
        double qty = qty(body, false), stock = needStock(product, from, qty), target = desktop.stock(product.getString("id"), to);
        JSONObject summary = stockSummary("transfer", body, product, from, stock, stock - qty)
                .put("targetLocationId", to).put("targetLocationName", locationName(to))
                .put("targetStock", target).put("targetRemaining", round(target + qty));
        return new Checked(summary, () -> {
            desktop.addStock(product.getString("id"), from, -qty);
            desktop.addStock(product.getString("id"), to, qty);
            markScanSaved(body.optString("scanId"));
            return new JSONObject().put("summary", copy(summary));
        });
    }

    private Checked vehicleIssue(JSONObject body) throws Exception {
        JSONObject product = activeProduct(body.optString("productId"));
        JSONObject vehicle = vehicle(body.optString("vehicleId"));
        String locationId = body.optString("locationId"), supplyKind = body.optString("supplyKind");
        boolean periodic = body.optBoolean("periodicLubrication");
        if (StandInDesktop.find(desktop.array("locations"), locationId) == null) throw new Refusal(409, "Çıkış deposu bulunamadı.");
        if (!supplyKind.isEmpty() && !supplyKind.equals(product.optString("supplyKind"))) {
            throw new Refusal(409, "Bu malzeme seçili Yakıt / AdBlue işlemine ait değil.");
        }
        if (periodic && (!supplyKind.isEmpty() || !product.optString("supplyKind").isEmpty()
                || !periodicLocations().contains(locationId))) {
            throw new Refusal(409, "Periyodik yağlama bu depodan ve bu malzemeyle yapılamaz.");
        }
        JSONObject meters = meters(body, vehicle, true);
        double qty = qty(body, false), stock = needStock(product, locationId, qty);
        JSONObject job;
        String orderId = body.optString("workOrderId");
        if (!orderId.isEmpty()) {
            job = StandInDesktop.find(desktop.array("jobs"), orderId);
            if (job == null || !vehicle.getString("id").equals(job.optString("vehicleId"))) {
                throw new Refusal(409, "İş emri kapatılmış veya başka araca ait. Açık iş emirlerini yenileyin.");
            }
            if (!supplyKind.equals(job.optString("supplyKind")) || periodic != job.optBoolean("periodicLubrication")) {
                throw new Refusal(409, "Seçilen iş emri bu işleme ait değil.");
            }
        } else if (body.optBoolean("autoWorkOrder")) {
            job = automaticJob(vehicle.getString("id"), body.optString("resumeWorkOrderId"), supplyKind, periodic);
        } else {
            throw new Refusal(400, "Araç için açık iş emri seçin.");
        }
        JSONObject summary = stockSummary("vehicle", body, product, locationId, stock, stock - qty)
                .put("vehicleId", vehicle.getString("id")).put("plate", vehicle.optString("plate"))
                .put("workOrderId", job == null ? "" : job.getString("id"))
                .put("jobNumber", job == null ? "Yeni otomatik iş emri" : job.optString("number"))
                .put("supplyKind", supplyKind).put("periodicLubrication", periodic).put("date", today());
        // The plate's work section from this depot (the last route that matches); a fuel or AdBlue supply without one has its own.
        JSONArray routes = vehicle.optJSONArray("workSectionRoutes");
        JSONObject section = supplyKind.isEmpty() ? null : new JSONObject().put("sectionId", "").put("sectionName", "fuel".equals(supplyKind) ? "Yakıt" : "AdBlue");
        for (int i = 0; routes != null && i < routes.length(); i++) {
            if (locationId.equals(routes.getJSONObject(i).optString("locationId"))) section = routes.getJSONObject(i);
        }
        if (section != null) summary.put("workSectionId", section.optString("sectionId")).put("workSectionName", section.optString("sectionName"));
        for (Iterator<String> it = meters.keys(); it.hasNext(); ) {
            String key = it.next();
            summary.put(key, meters.get(key));
        }
        return new Checked(summary, () -> {
            desktop.addStock(product.getString("id"), locationId, -qty);
            JSONObject order = job != null ? job : newVehicleJob(vehicle, supplyKind, periodic);
            if (order.optString("locationId").isEmpty()) order.put("locationId", locationId);
            for (Iterator<String> it = meters.keys(); it.hasNext(); ) {
                String key = it.next();
                order.put(key, Math.max(order.optDouble(key, 0), meters.getDouble(key)));
            }
            JSONObject line = addLine(order, product, qty, locationId);
            lastOrderId = order.getString("id");
            markScanSaved(body.optString("scanId"));
            JSONObject done = copy(summary).put("workOrderId", order.getString("id"))
                    .put("jobNumber", order.getString("number")).put("createdAt", line.getString("createdAt"));
            return new JSONObject().put("summary", done).put("workOrder", copy(order)).put("lastOrder", orderView(order));
        });
    }

    /** The resumed order, else this vehicle's open automatic order of the same kind; null opens a new one. */
    private JSONObject automaticJob(String vehicleId, String resumeId, String supplyKind, boolean periodic) throws Refusal {
        JSONArray jobs = desktop.array("jobs");
        JSONObject resumed = StandInDesktop.find(jobs, resumeId);
        if (!resumeId.isEmpty() && (resumed == null || !vehicleId.equals(resumed.optString("vehicleId")))) {
            throw new Refusal(409, "Devam edilen iş emri kapatılmış. Açık iş emirlerini yenileyin.");
        }
        if (resumed != null) return resumed;
        for (int i = jobs.length() - 1; i >= 0; i--) {
            JSONObject job = jobs.optJSONObject(i);
            if (job != null && vehicleId.equals(job.optString("vehicleId")) && job.optBoolean("automaticForDevice")
                    && supplyKind.equals(job.optString("supplyKind")) && periodic == job.optBoolean("periodicLubrication")) return job;
        }
        return null;
    }

    private JSONObject newVehicleJob(JSONObject vehicle, String supplyKind, boolean periodic) throws Exception {
        String title = periodic ? "Periyodik yağlama" : "fuel".equals(supplyKind) ? "Yakıt çıkışı"
                : "adblue".equals(supplyKind) ? "AdBlue çıkışı" : "Terminalden malzeme çıkışı";
        JSONObject job = new JSONObject().put("id", nextId(allOrders(), "job-")).put("number", nextNumber("İE-", "vehicle"))
                .put("vehicleId", vehicle.getString("id")).put("title", title).put("date", today())
                .put("supplyKind", supplyKind).put("periodicLubrication", periodic).put("automaticForDevice", true)
                .put("orderCategory", periodic ? "lubrication" : "vehicle").put("state", "open")
                .put("locationId", "").put("lines", new JSONArray());
        desktop.array("jobs").put(job);
        return job;
    }

    private Checked employeeIssue(JSONObject body) throws Exception {
        JSONObject product = activeProduct(body.optString("productId"));
        JSONObject employee = employee(body.optString("employeeId"));
        String locationId = body.optString("locationId"), flowId = body.optString("employeeFlowId");
        if (StandInDesktop.find(desktop.array("employeeLocations"), locationId) == null) {
            throw new Refusal(409, "Giysi deposu bulunamadı.");
        }
        if (!personal(product)) throw new Refusal(409, "Yalnızca giysi ve koruyucu malzeme teslim edilebilir.");
        double qty = qty(body, false), stock = needStock(product, locationId, qty);
        JSONObject order = null;
        String orderId = body.optString("employeeOrderId");
        if (!orderId.isEmpty()) {
            order = StandInDesktop.find(desktop.array("employeeJobs"), orderId);
            if (order == null || !employee.getString("id").equals(order.optString("employeeId"))) {
                throw new Refusal(409, "Personel iş emri kapatılmış veya başka personele ait. İş emrini yeniden seçin.");
            }
        } else if (!body.optBoolean("newEmployeeOrder")) {
            throw new Refusal(400, "Personel iş emri seçin.");
        } else if (!flowId.isEmpty()) {
            JSONArray open = desktop.array("employeeJobs");
            for (int i = 0; i < open.length(); i++) {
                JSONObject job = open.getJSONObject(i);
                if (flowId.equals(job.optString("flowId")) && employee.getString("id").equals(job.optString("employeeId"))) order = job;
            }
        }
        JSONObject existing = order;
        JSONObject summary = stockSummary("employee", body, product, locationId, stock, stock - qty)
                .put("garmentType", product.optString("garmentType"))
                .put("employeeId", employee.getString("id")).put("employeeName", employee.optString("fullName"))
                .put("employeeOrderId", existing == null ? "" : existing.getString("id"))
                .put("employeeOrderNumber", existing == null ? "Yeni personel iş emri" : existing.optString("number"))
                .put("date", today());
        return new Checked(summary, () -> {
            desktop.addStock(product.getString("id"), locationId, -qty);
            JSONObject target = existing;
            if (target == null) {
                target = new JSONObject().put("id", nextId(allOrders(), "ejob-")).put("number", nextNumber("PİE-", "employee"))
                        .put("employeeId", employee.getString("id")).put("employeeName", employee.optString("fullName"))
                        .put("date", today()).put("state", "open").put("locationId", locationId).put("flowId", flowId)
                        .put("lines", new JSONArray());
                desktop.array("employeeJobs").put(target);
            }
            JSONObject line = addLine(target, product, qty, locationId);
            lastOrderId = target.getString("id");
            markScanSaved(body.optString("scanId"));
            JSONObject done = copy(summary).put("employeeOrderId", target.getString("id"))
                    .put("employeeOrderNumber", target.getString("number")).put("createdAt", line.getString("createdAt"));
            return new JSONObject().put("summary", done).put("employeeOrderId", target.getString("id"))
                    .put("employeeOrder", copy(target)).put("lastOrder", orderView(target));
        });
    }

    private Checked barcode(JSONObject body) throws Exception {
        JSONObject product = activeProduct(body.optString("productId"));
        String code = body.optString("barcode").trim();
        if (!code.matches("[\\x20-\\x7e]{1,80}")) throw new Refusal(400, "Barkod 1–80 görünür karakter olmalı.");
        JSONObject owner = byBarcode(code, product.getString("id"));
        if (owner != null) throw new Refusal(409, "Bu barkod başka bir malzeme kartında kayıtlı: " + owner.optString("name") + ".");
        JSONObject summary = new JSONObject().put("mode", "barcode").put("productId", product.getString("id"))
                .put("productName", product.getString("name")).put("unit", product.optString("unit"))
                .put("barcode", code).put("oldBarcode", product.optString("barcode")).put("priceUpdated", false);
        JSONObject vat = null;
        if (body.optInt("barcodeCardVersion") == 1) {
            summary.put("barcodeCardVersion", 1);
            if (body.optBoolean("updateBarcodePrice")) {
                if (!body.has("barcodeVatInput")) throw new Refusal(400, "Kart fiyatı için birim fiyat girin.");
                vat = vatInput(body.getJSONObject("barcodeVatInput"));
                summary.put("priceUpdated", true).put("barcodeVatInput", vat).put("barcodeVat", vatBreakdown(vat, "1"))
                        .put("oldCardPrice", product.opt("unitPrice")).put("cardPrice", vatGross(vat).doubleValue());
            }
        } else if (body.optBoolean("updateBarcodePrice")) {
            throw new Refusal(400, "Barkodla fiyat girişi için barkod kartı sürümü gerekli.");
        }
        JSONObject vatFinal = vat;
        return new Checked(summary, () -> {
            product.put("barcode", code);
            if (vatFinal != null) {
                product.put("unitPrice", vatGross(vatFinal).doubleValue());
                if (!vatFinal.isNull("rate")) product.put("vatRate", vatFinal.get("rate"));
            }
            desktop.touch();
            markScanSaved(body.optString("scanId"));
            return new JSONObject().put("barcodeUpdated", true).put("summary", copy(summary));
        });
    }

    /** A card with history (depot entries or order lines) is archived, one without is deleted. */
    private Checked delete(JSONObject body) throws Exception {
        JSONObject product = activeProduct(body.optString("productId"));
        String id = product.getString("id");
        JSONObject stock = product.optJSONObject("stock");
        double total = 0;
        for (Iterator<String> it = stock == null ? List.<String>of().iterator() : stock.keys(); it.hasNext(); ) {
            total += stock.getDouble(it.next());
        }
        if (total > 0) {
            throw new Refusal(409, "Depolarda " + amount(total) + " " + product.optString("unit")
                    + " stoğu olan malzeme silinemez. Önce stoğu sıfırlayın.");
        }
        boolean archive = stock != null && stock.length() > 0 || usedInOrders(id);
        JSONObject summary = new JSONObject().put("mode", "delete").put("productId", id)
                .put("productName", product.getString("name")).put("unit", product.optString("unit"))
                .put("barcode", product.optString("barcode")).put("archived", archive);
        return new Checked(summary, () -> {
            if (archive) product.put("archived", true);
            else {
                JSONArray products = desktop.array("products");
                for (int i = products.length() - 1; i >= 0; i--) {
                    if (id.equals(products.getJSONObject(i).optString("id"))) products.remove(i);
                }
            }
            desktop.touch();
            markScanSaved(body.optString("scanId"));
            return new JSONObject().put("deleted", true).put("archived", archive).put("summary", copy(summary));
        });
    }

    /** Sets an open order line's total; the difference leaves or returns to the line's depot (0 removes it). */
    private Checked orderLine(JSONObject body) throws Exception {
        JSONObject order = openOrder(body.optString("orderId"), body.optString("orderKind"));
        JSONObject line = StandInDesktop.find(order.optJSONArray("lines"), body.optString("issueId"));
        if (line == null) throw new Refusal(409, "Bu satır iş emrinde bulunamadı. İş emrini yenileyin.");
        double qty = qty(body, true), old = line.optDouble("qty", 0), delta = qty - old;
        if (qty == 0 ? !line.optBoolean("canRemove") : !line.optBoolean("canEdit")) {
            throw new Refusal(409, "Bu satır terminalden düzenlenemiyor.");
        }
        JSONObject product = StandInDesktop.find(desktop.array("products"), line.optString("productId"));
        if (product == null) throw new Refusal(409, "Satırın malzeme kartı bulunamadı.");
        String locationId = line.optString("locationId");
        double stock = delta > 0 ? needStock(product, locationId, delta) : desktop.stock(product.getString("id"), locationId);
        boolean vehicle = isVehicleOrder(order);
        JSONObject summary = new JSONObject().put("mode", "orderLine").put("orderId", order.getString("id"))
                .put("orderKind", vehicle ? "vehicle" : "employee").put("issueId", line.getString("id"))
                .put("productId", product.getString("id")).put("productName", line.optString("name"))
                .put("unit", line.optString("unit")).put("oldQty", old).put("qty", body.get("qty"))
                .put("locationId", locationId).put("locationName", locationName(locationId))
                .put("stock", stock).put("remaining", round(stock - delta)).put("reason", body.optString("reason"))
                .put(vehicle ? "jobNumber" : "employeeOrderNumber", order.optString("number"))
                .put(vehicle ? "plate" : "employeeName", orderLabel(order));
        return new Checked(summary, () -> {
            desktop.addStock(product.getString("id"), locationId, -delta);
            JSONArray lines = order.getJSONArray("lines");
            for (int i = lines.length() - 1; i >= 0; i--) {
                if (line == lines.opt(i) && qty == 0) lines.remove(i);
            }
            if (qty > 0) line.put("qty", qty);
            lastOrderId = order.getString("id");
            JSONObject view = orderView(order), reply = new JSONObject().put("orderLineUpdated", true)
                    .put("summary", copy(summary)).put("reviewOrder", view).put("lastOrder", view);
            if (vehicle) reply.put("workOrder", copy(order));
            else reply.put("employeeOrderId", order.getString("id")).put("employeeOrder", copy(order));
            return reply;
        });
    }

    /** Sends an open order to the manager's approval with the meters its vehicle asks for. */
    private Checked orderSubmit(JSONObject body) throws Exception {
        JSONObject order = openOrder(body.optString("orderId"), body.optString("orderKind"));
        JSONArray lines = order.optJSONArray("lines");
        if (lines == null || lines.length() == 0) throw new Refusal(409, "İş emrinde malzeme yok; onaya gönderilemez.");
        boolean vehicle = isVehicleOrder(order);
        JSONObject meters = new JSONObject();
        if (vehicle) {
            meters = meters(body, vehicle(order.optString("vehicleId")), order.optBoolean("periodicLubrication"));
        }
        String orderDate = body.optString("orderDate"), orderTime = body.optString("orderTime");
        if (!orderDate.isEmpty() && !orderDate.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Refusal(400, "İş emri tarihi geçersiz.");
        if (!orderTime.isEmpty() && !orderTime.matches("\\d{2}:\\d{2}")) throw new Refusal(400, "İş emri saati geçersiz.");
        JSONObject summary = new JSONObject().put("mode", "orderReviewSubmit").put("orderId", order.getString("id"))
                .put("orderKind", vehicle ? "vehicle" : "employee").put("orderNumber", order.optString("number"))
                .put("orderLabel", orderLabel(order)).put("date", orderDate.isEmpty() ? order.optString("date") : orderDate)
                .put("lineCount", lines.length()).put("lines", summaryLines(lines));
        if (!orderDate.isEmpty()) summary.put("orderDate", orderDate);
        if (!orderTime.isEmpty()) summary.put("orderTime", orderTime);
        for (Iterator<String> it = meters.keys(); it.hasNext(); ) {
            String key = it.next();
            summary.put(key, meters.get(key));
        }
        JSONObject metersFinal = meters;
        return new Checked(summary, () -> {
            for (Iterator<String> it = metersFinal.keys(); it.hasNext(); ) {
                String key = it.next();
                order.put(key, metersFinal.get(key));
            }
            if (!orderDate.isEmpty()) order.put("orderDate", orderDate);
            if (!orderTime.isEmpty()) order.put("orderTime", orderTime);
            close(order, "submitted");
            return new JSONObject().put("orderSubmitted", true).put("summary", copy(summary)).put("lastOrder", orderView(order));
        });
    }

    private Checked employeeClose(JSONObject body) throws Exception {
        JSONObject order = employeeOrder(body);
        JSONArray lines = order.optJSONArray("lines");
        if (lines == null || lines.length() == 0) throw new Refusal(409, "Kapatmadan önce iş emrine malzeme ekleyin.");
        JSONObject summary = employeeOrderSummary("employeeClose", order);
        return new Checked(summary, () -> {
            close(order, "submitted");
            return new JSONObject().put("employeeOrderSubmitted", true).put("employeeOrderId", order.getString("id"))
                    .put("summary", copy(summary)).put("lastOrder", orderView(order));
        });
    }

    /** Cancels an open personnel order; every issued line goes back to the depot it left. */
    private Checked employeeCancel(JSONObject body) throws Exception {
        JSONObject order = employeeOrder(body);
        String reason = body.optString("reason").trim();
        if (reason.isEmpty() || reason.length() > 300) throw new Refusal(400, "İptal nedenini yazın (en fazla 300 karakter).");
        JSONObject summary = employeeOrderSummary("employeeCancel", order).put("reason", reason);
        return new Checked(summary, () -> {
            JSONArray lines = order.getJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                desktop.addStock(line.getString("productId"), line.getString("locationId"), line.getDouble("qty"));
            }
            order.put("cancelReason", reason);
            close(order, "cancelled");
            return new JSONObject().put("employeeOrderCancelled", true).put("employeeOrderId", order.getString("id"))
                    .put("summary", copy(summary)).put("lastOrder", orderView(order));
        });
    }

    private JSONObject employeeOrder(JSONObject body) throws Exception {
        JSONObject employee = employee(body.optString("employeeId"));
        JSONObject order = StandInDesktop.find(desktop.array("employeeJobs"), body.optString("employeeOrderId"));
        if (order == null || !employee.getString("id").equals(order.optString("employeeId"))) {
            throw new Refusal(409, "Personel iş emri kapatılmış veya başka personele ait. İş emrini yeniden seçin.");
        }
        return order;
    }

    private JSONObject employeeOrderSummary(String mode, JSONObject order) throws JSONException {
        JSONArray lines = order.optJSONArray("lines");
        return new JSONObject().put("mode", mode).put("employeeOrderId", order.getString("id"))
                .put("employeeOrderNumber", order.optString("number")).put("employeeId", order.optString("employeeId"))
                .put("employeeName", orderLabel(order)).put("date", order.optString("date"))
                .put("lineCount", lines == null ? 0 : lines.length()).put("lines", summaryLines(lines));
    }

    private static JSONArray summaryLines(JSONArray lines) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject row = new JSONObject();
            for (String key : new String[]{"name", "qty", "unit", "size", "locationName", "createdAt"}) row.put(key, line.opt(key));
            out.put(row);
        }
        return out;
    }

    private JSONObject stockSummary(String mode, JSONObject body, JSONObject product, String locationId,
            double stock, double remaining) throws JSONException {
        return new JSONObject().put("mode", mode).put("productId", product.getString("id"))
                .put("productName", product.getString("name")).put("qty", body.get("qty"))
                .put("unit", product.optString("unit")).put("size", product.optString("size"))
                .put("locationId", locationId).put("locationName", locationName(locationId))
                .put("stock", stock).put("remaining", round(remaining)).put("note", body.optString("note"));
    }

    /** The km / hours readings sent for a vehicle, checked against what its meters require. */
    private JSONObject meters(JSONObject body, JSONObject vehicle, boolean optional) throws Exception {
        JSONObject rules = vehicle.optJSONObject("meterRequirements"), meters = new JSONObject();
        if (rules == null) rules = new JSONObject();
        for (String key : new String[]{"km", "hours"}) {
            String label = "km".equals(key) ? "Kilometre" : "Motor saati";
            if (body.has(key) && !body.isNull(key)) {
                Object value = body.get(key);
                if (!rules.optBoolean(key)) throw new Refusal(409, "Bu araçta " + label.toLowerCase(TR) + " sayacı kullanılmıyor.");
                if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
                        || ((Number) value).doubleValue() < 0) throw new Refusal(400, label + " geçerli bir sayı olmalı.");
                meters.put(key, value);
            } else if (rules.optBoolean(key) && !rules.optBoolean("optional") && !optional) {
                throw new Refusal(409, label + " bilgisi gerekli.");
            }
        }
        return meters;
    }

    // ---------------------------------------------------------------- orders

    /** Open orders (jobs, employeeJobs) and closed ones (orderHistory), each with its kind. */
    private JSONArray allOrders() throws JSONException {
        JSONArray all = new JSONArray();
        for (String key : new String[]{"jobs", "employeeJobs", "orderHistory"}) {
            JSONArray orders = desktop.array(key);
            for (int i = 0; i < orders.length(); i++) all.put(orders.getJSONObject(i));
        }
        return all;
    }

    private boolean isVehicleOrder(JSONObject order) {
        return order.has("vehicleId") || "vehicle".equals(order.optString("kind"));
    }

    private JSONObject findOrder(String id, String kind) throws JSONException {
        JSONArray all = allOrders();
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            if (!id.isEmpty() && id.equals(order.optString("id"))
                    && (kind.isEmpty() || kind.equals(isVehicleOrder(order) ? "vehicle" : "employee"))) return order;
        }
        return null;
    }

    private JSONObject openOrder(String id, String kind) throws Exception {
        if (!kind.isEmpty() && !"vehicle".equals(kind) && !"employee".equals(kind)) throw new Refusal(400, "İş emri türü geçersiz.");
        JSONObject order = findOrder(id, kind);
        if (order == null) throw new Refusal(409, "İş emri bulunamadı. Listeyi yenileyin.");
        if (!"open".equals(state(order))) throw new Refusal(409, "İş emri kapatılmış; değiştirilemez.");
        return order;
    }

    private static String state(JSONObject order) {
        String state = order.optString("state");
        return state.isEmpty() ? "open" : state;
    }

    /** Moves an open order to the history with its new state. */
    private void close(JSONObject order, String state) throws JSONException {
        String key = isVehicleOrder(order) ? "jobs" : "employeeJobs";
        JSONArray open = desktop.array(key);
        for (int i = open.length() - 1; i >= 0; i--) if (open.opt(i) == order) open.remove(i);
        JSONArray history = desktop.data().optJSONArray("orderHistory");
        if (history == null) desktop.data().put("orderHistory", history = new JSONArray());
        history.put(order.put("state", state).put("kind", isVehicleOrder(order) ? "vehicle" : "employee"));
        lastOrderId = order.getString("id");
        desktop.touch();
    }

    private String orderLabel(JSONObject order) {
        if (isVehicleOrder(order)) {
            JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), order.optString("vehicleId"));
            return vehicle == null ? "" : vehicle.optString("plate");
        }
        JSONObject employee = StandInDesktop.find(desktop.array("employees"), order.optString("employeeId"));
        return employee == null ? order.optString("employeeName") : employee.optString("fullName");
    }

    /** An order as /terminal/order, bootstrap's lastOrder and reviewOrder show it. */
    private JSONObject orderView(JSONObject order) throws JSONException {
        boolean vehicle = isVehicleOrder(order);
        String kind = vehicle ? "vehicle" : "employee";
        JSONArray lines = order.optJSONArray("lines");
        JSONObject view = new JSONObject().put("id", order.getString("id")).put("mode", kind).put("kind", kind)
                .put("number", order.optString("number")).put("title", order.optString("title"))
                .put("date", order.optString("date")).put("state", state(order))
                .put("editable", "open".equals(state(order))).put("locationId", order.optString("locationId"))
                .put("periodicLubrication", order.optBoolean("periodicLubrication"))
                .put("supplyKind", order.optString("supplyKind"))
                .put("lines", lines == null ? new JSONArray() : copy(lines)).put("lineCount", lines == null ? 0 : lines.length());
        if (vehicle) {
            view.put("vehicleId", order.optString("vehicleId")).put("plate", orderLabel(order));
            JSONObject vehicleRow = StandInDesktop.find(desktop.array("vehicles"), order.optString("vehicleId"));
            JSONObject rules = vehicleRow == null ? null : vehicleRow.optJSONObject("meterRequirements");
            if (rules != null) {
                rules = copy(rules);
                if (order.optBoolean("periodicLubrication")) rules.put("optional", true);
                view.put("meterRequirements", rules);
            }
        } else {
            view.put("employeeId", order.optString("employeeId")).put("employeeName", orderLabel(order));
        }
        for (String key : new String[]{"km", "hours", "orderDate", "orderTime", "cancelReason"}) {
            if (order.has(key)) view.put(key, order.get(key));
        }
        return view;
    }

    private JSONObject addLine(JSONObject order, JSONObject product, double qty, String locationId) throws JSONException {
        int next = 0;
        JSONArray all = allOrders();
        for (int i = 0; i < all.length(); i++) next = Math.max(next, maxSuffix(all.getJSONObject(i).optJSONArray("lines"), "iss-"));
        JSONObject line = new JSONObject().put("id", "iss-" + (next + 1)).put("productId", product.getString("id"))
                .put("name", product.getString("name")).put("size", product.optString("size")).put("qty", qty)
                .put("unit", product.optString("unit")).put("locationId", locationId)
                .put("locationName", locationName(locationId)).put("canEdit", true).put("canRemove", true)
                .put("createdAt", now());
        order.getJSONArray("lines").put(line);
        return line;
    }

    private boolean usedInOrders(String productId) throws JSONException {
        JSONArray all = allOrders();
        for (int i = 0; i < all.length(); i++) {
            JSONArray lines = all.getJSONObject(i).optJSONArray("lines");
            for (int j = 0; lines != null && j < lines.length(); j++) {
                if (productId.equals(lines.getJSONObject(j).optString("productId"))) return true;
            }
        }
        return false;
    }

    /** "İE-2026-0144": this year and one more than the highest sequence of that kind. */
    private String nextNumber(String prefix, String kind) throws JSONException {
        Pattern pattern = Pattern.compile("^" + Pattern.quote(prefix) + "\\d{4}-(\\d+)$");
        int max = 0;
        JSONArray all = allOrders();
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            Matcher matcher = pattern.matcher(order.optString("number"));
            if (kind.equals(isVehicleOrder(order) ? "vehicle" : "employee") && matcher.matches()) {
                max = Math.max(max, Integer.parseInt(matcher.group(1)));
            }
        }
        return prefix + LocalDate.now(ISTANBUL).getYear() + "-" + String.format(Locale.ROOT, "%04d", max + 1);
    }

    private Reply orders(Call call) throws Exception {
        String q = lower(call.param("q").trim()), status = call.param("status"), from = call.param("from"), to = call.param("to");
        int offset = offset(call);
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = allOrders();
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            boolean vehicle = isVehicleOrder(order);
            String date = order.optString("date"), label = orderLabel(order);
            if (!status.isEmpty() && !"all".equals(status) && !status.equals(state(order))
                    || !from.isEmpty() && date.compareTo(from) < 0 || !to.isEmpty() && date.compareTo(to) > 0
                    || !q.isEmpty() && !(lower(order.optString("number")) + " " + lower(label) + " "
                    + lower(order.optString("title"))).contains(q)) continue;
            JSONArray lines = order.optJSONArray("lines");
            rows.add(new JSONObject().put("id", order.getString("id")).put("kind", vehicle ? "vehicle" : "employee")
                    .put("mode", vehicle ? "vehicle" : "employee").put("number", order.optString("number"))
                    .put(vehicle ? "plate" : "employeeName", label).put("title", order.optString("title"))
                    .put("date", date).put("state", state(order)).put("lineCount", lines == null ? 0 : lines.length()));
        }
        rows.sort((a, b) -> {
            int byDate = b.optString("date").compareTo(a.optString("date"));
            return byDate != 0 ? byDate : b.optString("number").compareTo(a.optString("number"));
        });
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(rows.size(), offset + ORDER_PAGE); i++) page.put(rows.get(i));
        return Reply.ok(new JSONObject().put("policyVersion", desktop.policyVersion()).put("offset", offset)
                .put("rows", page).put("total", rows.size()).put("more", offset + ORDER_PAGE < rows.size()));
    }

    private Reply order(Call call) throws Exception {
        String kind = call.param("kind");
        if (!"vehicle".equals(kind) && !"employee".equals(kind)) throw new Refusal(400, "İş emri türü geçersiz.");
        JSONObject order = findOrder(call.param("id"), kind);
        if (order == null) throw new Refusal(409, "İş emri bulunamadı. Listeyi yenileyin.");
        return Reply.ok(orderView(order));
    }

    // ---------------------------------------------------------------- sections and values

    private Reply section(Call call) throws Exception {
        String section = call.param("section");
        if (!List.of("stock", "vehicle", "employee").contains(section)) {
            Route other = desktop.route("GET", "/terminal/section/" + section);
            if (other == null) return Reply.error(404, "Bu bölüm bilgisayarda tanımlı değil: " + section);
            return other.handle(call);
        }
        JSONObject permissions = desktop.bootstrap().optJSONObject("sectionPermissions");
        if (permissions == null || !permissions.optBoolean(section)) return Reply.error(403, "Bu bölümü görme yetkiniz yok.");
        String q = call.param("q").trim(), location = call.param("location");
        int offset = offset(call);
        List<JSONObject> rows = new ArrayList<>();
        if ("stock".equals(section)) {
            JSONArray all = desktop.array("products");
            for (int i = 0; i < all.length(); i++) {
                JSONObject product = all.getJSONObject(i);
                JSONObject stock = product.optJSONObject("stock");
                if (product.optBoolean("archived") || !textMatch(product, q, false)
                        || !location.isEmpty() && (stock == null || !stock.has(location))) continue;
                JSONArray places = new JSONArray();
                double total = 0;
                for (Iterator<String> it = stock == null ? List.<String>of().iterator() : stock.keys(); it.hasNext(); ) {
                    String id = it.next();
                    places.put(new JSONObject().put("id", id).put("name", locationName(id)).put("stock", stock.getDouble(id)));
                    total += stock.getDouble(id);
                }
                rows.add(new JSONObject().put("id", product.getString("id")).put("name", product.optString("name"))
                        .put("unit", product.optString("unit")).put("code", product.optString("code"))
                        .put("barcode", product.optString("barcode"))
                        .put("stock", location.isEmpty() ? round(total) : stock.getDouble(location)).put("locations", places));
            }
        } else if ("vehicle".equals(section)) {
            List<String> ids = call.param("vehicleId").isEmpty() ? List.of() : List.of(call.param("vehicleId").split(","));
            // A plate list (list=plates) names work sections (the companies vehicles work for) in companyId.
            String company = call.param("companyId");
            boolean plates = "plates".equals(call.param("list"));
            JSONArray all = desktop.array("vehicles");
            for (int i = 0; i < all.length(); i++) {
                JSONObject vehicle = all.getJSONObject(i);
                if (!ids.isEmpty() && !ids.contains(vehicle.optString("id"))
                        || !company.isEmpty() && !(plates ? routed(vehicle, List.of(company.split(",")))
                                : company.equals(vehicle.optString("companyId", desktop.data().optString("companyId"))))
                        || !lower(vehicle.optString("plate") + " " + vehicle.optString("name")).contains(lower(q))) continue;
                rows.add(new JSONObject().put("id", vehicle.getString("id")).put("plate", vehicle.optString("plate"))
                        .put("name", vehicle.optString("name")).put("detail", vehicle.optString("detail")));
            }
        } else {
            JSONArray all = desktop.array("employees");
            for (int i = 0; i < all.length(); i++) {
                JSONObject employee = all.getJSONObject(i);
                if (!lower(employee.optString("fullName") + " " + employee.optString("personnelNo")).contains(lower(q))) continue;
                rows.add(new JSONObject().put("id", employee.getString("id")).put("name", employee.optString("fullName"))
                        .put("personnelNo", employee.optString("personnelNo")).put("detail", employee.optString("detail")));
            }
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(rows.size(), offset + ROW_PAGE); i++) page.put(rows.get(i));
        return Reply.ok(new JSONObject().put("section", section).put("policyVersion", desktop.policyVersion())
                .put("readOnly", true).put("q", q).put("location", location).put("offset", offset)
                .put("rows", page).put("total", rows.size()).put("more", offset + ROW_PAGE < rows.size()));
    }

    /** Whether one of the vehicle's work-section routes leads to one of the sections. */
    private static boolean routed(JSONObject vehicle, List<String> sections) {
        JSONArray routes = vehicle.optJSONArray("workSectionRoutes");
        for (int i = 0; routes != null && i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            if (route != null && sections.contains(route.optString("sectionId"))) return true;
        }
        return false;
    }

    /** Stock values: total stock times the card's unit price, per card and for all matching cards. */
    private Reply values(Call call) throws Exception {
        if (!desktop.canViewValues()) {
            return Reply.ok(new JSONObject().put("allowed", false)
                    .put("message", "Tutarları görme yetkiniz yok. Yetkiyi bilgisayardaki yönetici verir."));
        }
        String q = call.param("q").trim();
        int offset = offset(call), count = 0;
        BigDecimal total = BigDecimal.ZERO;
        JSONArray rows = new JSONArray(), all = desktop.array("products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject product = all.getJSONObject(i);
            if (product.optBoolean("archived") || !textMatch(product, q, false)) continue;
            double stock = desktop.product(product.getString("id"), "").getDouble("stock");
            BigDecimal unitPrice = product.isNull("unitPrice") ? BigDecimal.ZERO : decimal(product.opt("unitPrice"));
            BigDecimal value = unitPrice.multiply(BigDecimal.valueOf(stock)).setScale(2, RoundingMode.HALF_UP);
            total = total.add(value);
            if (count++ >= offset && rows.length() < ROW_PAGE) {
                rows.put(new JSONObject().put("id", product.getString("id")).put("name", product.optString("name"))
                        .put("unit", product.optString("unit")).put("stock", stock)
                        .put("unitPrice", unitPrice.doubleValue()).put("value", value.doubleValue()));
            }
        }
        return Reply.ok(new JSONObject().put("allowed", true).put("offset", offset).put("rows", rows)
                .put("total", total.doubleValue()).put("more", offset + ROW_PAGE < count));
    }

    // ---------------------------------------------------------------- offline queue

    private Reply offlineCatalog(Call call) throws Exception {
        JSONObject bootstrap = desktop.bootstrap();
        JSONObject permissions = bootstrap.optJSONObject("sectionPermissions");
        JSONArray modes = new JSONArray(), vehicles = new JSONArray(), employees = new JSONArray(), locations = new JSONArray();
        if (permissions != null && permissions.optBoolean("writeVehicle")) modes.put("vehicle");
        if (permissions != null && permissions.optBoolean("writeEmployee")) modes.put("employee");
        JSONArray source = bootstrap.getJSONArray("vehicles");
        for (int i = 0; i < source.length(); i++) {
            JSONObject vehicle = source.getJSONObject(i);
            if (!vehicle.optBoolean("active", true)) continue;
            // The queue shows a vehicle by name and checks it against the preview's plate.
            JSONObject row = new JSONObject().put("id", vehicle.getString("id")).put("name", vehicle.optString("plate"))
                    .put("ownership", vehicle.optString("ownership"))
                    .put("meterRequirements", vehicle.optJSONObject("meterRequirements"))
                    .put("workSectionRoutes", vehicle.optJSONArray("workSectionRoutes"));
            JSONObject last = meterLast(vehicle.getString("id"));
            if (last.length() > 0) row.put("meterLast", last);
            vehicles.put(row);
        }
        source = bootstrap.getJSONArray("employees");
        for (int i = 0; i < source.length(); i++) {
            JSONObject employee = source.getJSONObject(i);
            employees.put(new JSONObject().put("id", employee.getString("id")).put("name", employee.optString("fullName")));
        }
        JSONArray vehicleDepots = bootstrap.getJSONArray("locations"), employeeDepots = bootstrap.getJSONArray("employeeLocations");
        for (JSONArray depots : new JSONArray[]{vehicleDepots, employeeDepots}) {
            for (int i = 0; i < depots.length(); i++) {
                JSONObject depot = depots.getJSONObject(i);
                if (StandInDesktop.find(locations, depot.getString("id")) == null) {
                    locations.put(new JSONObject().put("id", depot.getString("id")).put("name", depot.optString("name")));
                }
            }
        }
        JSONArray products = new JSONArray(), all = desktop.array("products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject product = all.getJSONObject(i);
            if (product.optBoolean("archived")) continue;
            JSONArray forVehicle = heldAt(product, vehicleDepots), forEmployee = personal(product) ? heldAt(product, employeeDepots) : new JSONArray();
            JSONObject choices = new JSONObject();
            if (forVehicle.length() > 0) choices.put("vehicle", forVehicle);
            if (forEmployee.length() > 0) choices.put("employee", forEmployee);
            if (choices.length() == 0) continue;
            products.put(new JSONObject().put("id", product.getString("id")).put("name", product.optString("name"))
                    .put("barcode", product.optString("barcode")).put("size", product.optString("size"))
                    .put("unit", product.optString("unit")).put("supplyKind", product.optString("supplyKind"))
                    .put("choices", choices));
        }
        Instant issued = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return Reply.ok(new JSONObject().put("format", 1).put("deviceId", call.deviceId)
                .put("issuedAt", issued.toString()).put("expiresAt", issued.plus(8, ChronoUnit.HOURS).toString())
                .put("context", bootstrap.getJSONObject("offlineContext")).put("policyVersion", desktop.policyVersion())
                .put("automaticWorkflowVersion", 1).put("vehicleMeterVersion", 1).put("supplyMeterVersion", 1)
                .put("supplyWorkflowVersion", bootstrap.optInt("supplyWorkflowVersion"))
                .put("periodicLubricationVersion", bootstrap.optInt("periodicLubricationVersion"))
                .put("canPeriodicLubrication", bootstrap.optBoolean("canPeriodicLubrication"))
                .put("periodicLubricationLocations", bootstrap.optJSONArray("periodicLubricationLocations"))
                .put("modes", modes).put("truncated", false).put("vehicles", vehicles).put("employees", employees)
                .put("locations", locations).put("products", products).put("workSections", bootstrap.getJSONArray("workSections")));
    }

    /** Depots of the list where the product has stock. */
    private JSONArray heldAt(JSONObject product, JSONArray depots) throws JSONException {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < depots.length(); i++) {
            String id = depots.getJSONObject(i).getString("id");
            if (desktop.stock(product.getString("id"), id) > 0) ids.put(id);
        }
        return ids;
    }

    /** The highest km / hours recorded on the vehicle's orders. */
    private JSONObject meterLast(String vehicleId) throws JSONException {
        JSONObject last = new JSONObject();
        JSONArray all = allOrders();
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            if (!vehicleId.equals(order.optString("vehicleId"))) continue;
            for (String key : new String[]{"km", "hours"}) {
                if (order.has(key)) last.put(key, Math.max(last.optDouble(key, 0), order.getDouble(key)));
            }
        }
        return last;
    }

    /** Checks an intent like the vehicle / employee preview; "saved" when it was applied before. */
    private Reply offlinePrepare(Call call) throws Exception {
        String id = offlineIntent(call);
        JSONObject saved = offlineSaved.get(id);
        if (saved != null) return Reply.ok(copy(saved));
        JSONObject data = call.body.optJSONObject("data");
        if (data == null) throw new Refusal(400, "Kuyruk kaydı eksik.");
        JSONObject body = offlineRequest(data, id);
        JSONObject summary = check(body).summary();
        offlineQuotes.values().removeIf(quote -> quote.intentId().equals(id) || quote.expires() < System.currentTimeMillis());
        String quoteId = UUID.randomUUID().toString();
        offlineQuotes.put(quoteId, new OfflineQuote(id, call.deviceId, body, System.currentTimeMillis() + 600_000));
        return Reply.ok(new JSONObject().put("id", id).put("state", "review").put("quoteId", quoteId)
                .put("summary", summary).put("capturedAt", call.body.optString("createdAt"))
                .put("note", "Henüz stoktan düşülmedi. Onaylarsanız bugünün tarihiyle kaydedilir."));
    }

    /** Applies a reviewed intent once; the receipt's requestId is the one the phone derives. */
    private Reply offlineSubmit(Call call) throws Exception {
        String id = offlineIntent(call);
        JSONObject saved = offlineSaved.get(id);
        if (saved != null) return Reply.ok(copy(saved));
        OfflineQuote quote = offlineQuotes.get(call.body.optString("quoteId"));
        if (quote == null || !quote.intentId().equals(id) || !quote.device().equals(call.deviceId)
                || quote.expires() < System.currentTimeMillis()) {
            return new Reply(409, new JSONObject().put("error", "Onay süresi doldu. Kaydı yeniden kontrol edin.")
                    .put("notSaved", true).put("code", "QUOTE_EXPIRED"));
        }
        if (!call.body.optBoolean("approve")) throw new Refusal(400, "Kayıt onaylanmadı.");
        offlineQuotes.remove(call.body.optString("quoteId"));
        JSONObject result;
        try { result = check(quote.body()).apply().apply(); }
        catch (Refusal changed) { // stock or orders changed since the review: the phone reviews it again
            return new Reply(changed.status, new JSONObject().put("error", changed.getMessage()).put("notSaved", true));
        }
        JSONObject summary = result.getJSONObject("summary");
        JSONObject context = desktop.bootstrap().getJSONObject("offlineContext");
        String mandate = "{\"context\":{\"companyId\":" + JSONObject.quote(context.getString("companyId"))
                + ",\"epoch\":" + JSONObject.quote(context.getString("epoch"))
                + ",\"nodeId\":" + JSONObject.quote(context.getString("nodeId"))
                + "},\"device\":" + JSONObject.quote(call.deviceId) + ",\"id\":" + JSONObject.quote(id) + "}";
        JSONObject receipt = new JSONObject().put("ok", true)
                .put("requestId", "offline-" + StandInDesktop.sha256Hex(mandate.getBytes(StandardCharsets.UTF_8)))
                .put("summary", summary);
        for (String key : new String[]{"workOrderId", "employeeOrderId"}) {
            if (!summary.optString(key).isEmpty()) receipt.put(key, summary.getString(key));
        }
        JSONObject reply = new JSONObject().put("id", id).put("state", "saved").put("receipt", receipt);
        offlineSaved.put(id, reply);
        return Reply.ok(copy(reply));
    }

    /** The intent id, after checking that the intent belongs to this desktop's offline context. */
    private String offlineIntent(Call call) throws Exception {
        String id = call.body.optString("id");
        try { UUID.fromString(id); } catch (IllegalArgumentException e) { throw new Refusal(400, "Kuyruk işlem kimliği geçersiz."); }
        JSONObject sent = call.body.optJSONObject("context"), context = desktop.bootstrap().getJSONObject("offlineContext");
        for (String key : new String[]{"companyId", "nodeId", "epoch"}) {
            if (sent == null || !context.getString(key).equals(sent.optString(key))) {
                throw new Refusal(409, "Kuyruk kaydı bu bilgisayarın bağlantısız listesine ait değil.");
            }
        }
        return id;
    }

    /** The preview request an intent stands for: a vehicle issue or a personnel issue. */
    private JSONObject offlineRequest(JSONObject data, String id) throws Exception {
        String mode = data.optString("mode");
        JSONObject body = new JSONObject().put("mode", mode).put("productId", data.optString("productId"))
                .put("locationId", data.optString("locationId")).put("qty", data.opt("qty")).put("note", data.optString("note"))
                .put("scanId", data.optString("scanId"));
        if ("vehicle".equals(mode)) {
            body.put("vehicleId", data.optString("vehicleId"));
            for (String key : new String[]{"periodicLubrication", "supplyKind", "km", "hours", "resumeWorkOrderId"}) {
                if (data.has(key)) body.put(key, data.get(key));
            }
            if (!data.optString("workOrderId").isEmpty()) body.put("workOrderId", data.getString("workOrderId"));
            else body.put("autoWorkOrder", true);
        } else if ("employee".equals(mode)) {
            String employeeId = data.optString("employeeId"), orderId = data.optString("employeeOrderId");
            if (orderId.isEmpty()) { // the person's newest open order, else a new one for this flow
                JSONArray open = desktop.array("employeeJobs");
                for (int i = 0; i < open.length(); i++) {
                    if (employeeId.equals(open.getJSONObject(i).optString("employeeId"))) orderId = open.getJSONObject(i).getString("id");
                }
            }
            body.put("employeeId", employeeId).put("employeeOrderId", orderId).put("newEmployeeOrder", orderId.isEmpty())
                    .put("employeeFlowId", data.optString("employeeFlowId", "offline-" + id));
        } else {
            throw new Refusal(400, "Kuyrukta yalnızca araç çıkışı ve personel teslimi olabilir.");
        }
        return body;
    }

    // ---------------------------------------------------------------- data helpers

    private JSONObject activeProduct(String id) throws Refusal {
        JSONObject product = StandInDesktop.find(desktop.array("products"), id);
        if (product == null || product.optBoolean("archived")) throw new Refusal(409, "Malzeme kartı bulunamadı veya arşivde.");
        return product;
    }

    private JSONObject vehicle(String id) throws Refusal {
        JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), id);
        if (vehicle == null || !vehicle.optBoolean("active", true)) throw new Refusal(409, "Araç bulunamadı veya pasif.");
        return vehicle;
    }

    private JSONObject employee(String id) throws Refusal {
        JSONObject employee = StandInDesktop.find(desktop.array("employees"), id);
        if (employee == null) throw new Refusal(409, "Personel bulunamadı.");
        return employee;
    }

    /** The card (any state) carrying this barcode, other than the given product. */
    private JSONObject byBarcode(String barcode, String except) {
        JSONArray all = desktop.array("products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject product = all.optJSONObject(i);
            if (product != null && barcode.equals(product.optString("barcode")) && !except.equals(product.optString("id"))) return product;
        }
        return null;
    }

    private JSONObject location(String id) {
        JSONObject location = StandInDesktop.find(desktop.array("locations"), id);
        return location != null ? location : StandInDesktop.find(desktop.array("employeeLocations"), id);
    }

    private String locationName(String id) {
        JSONObject location = location(id);
        return location == null ? "" : location.optString("name");
    }

    /** A tyre depot is one whose name before " / " is "Lastik", as the app reads it. */
    private boolean tireLocation(String id) {
        JSONObject location = StandInDesktop.find(desktop.array("locations"), id);
        return location != null && "lastik".equals(lower(location.optString("name").split(" / ", 2)[0].trim()));
    }

    private List<String> periodicLocations() {
        JSONArray ids = desktop.array("periodicLubricationLocations");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) list.add(ids.optString(i));
        return list;
    }

    private static boolean personal(JSONObject product) {
        return "clothing".equals(product.optString("itemKind")) || "ppe".equals(product.optString("itemKind"));
    }

    /** The stock at the depot, refusing when it is less than qty. */
    private double needStock(JSONObject product, String locationId, double qty) throws Exception {
        double stock = desktop.stock(product.getString("id"), locationId);
        if (stock + 1e-9 < qty) {
            String unit = product.optString("unit");
            throw new Refusal(409, "Stok yetersiz: " + locationName(locationId) + " içinde " + amount(stock) + " " + unit
                    + " " + product.optString("name") + " var; " + amount(qty) + " " + unit + " istendi.");
        }
        return stock;
    }

    private static double qty(JSONObject body, boolean zero) throws Refusal {
        Object value = body.opt("qty");
        double qty = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
        if (!Double.isFinite(qty) || qty < 0 || qty == 0 && !zero || qty > 1e9) throw new Refusal(400, "Geçerli miktar yazın. Örnek: 1 veya 1,5");
        return qty;
    }

    private static Object price(Object value) throws Refusal {
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
                || ((Number) value).doubleValue() < 0 || ((Number) value).doubleValue() > 1e9) {
            throw new Refusal(400, "Birim fiyatı geçersiz.");
        }
        return value;
    }

    /** A VAT input {price, mode included|excluded, rate null|0..100} as the app sends it. */
    private static JSONObject vatInput(JSONObject input) throws Exception {
        Object price = price(input.opt("price")), rate = input.isNull("rate") ? JSONObject.NULL : input.opt("rate");
        String mode = input.optString("mode");
        if (!"included".equals(mode) && !"excluded".equals(mode)) throw new Refusal(400, "KDV dahil veya hariç seçin.");
        if (rate != JSONObject.NULL && (!(rate instanceof Number) || decimal(rate).signum() < 0
                || decimal(rate).compareTo(BigDecimal.valueOf(100)) > 0 || decimal(rate).scale() > 2)) {
            throw new Refusal(400, "KDV oranı 0–100 arasında olmalı.");
        }
        if (rate == JSONObject.NULL && "excluded".equals(mode)) throw new Refusal(400, "KDV hariç fiyat için KDV oranını seçin.");
        return new JSONObject().put("price", price).put("mode", mode).put("rate", rate);
    }

    /** The gross unit price: the price, or price × (1 + rate/100) when excluded; 6 decimals, half up. */
    private static BigDecimal vatGross(JSONObject input) throws JSONException {
        BigDecimal price = decimal(input.get("price"));
        BigDecimal gross = "excluded".equals(input.getString("mode"))
                ? price.multiply(BigDecimal.ONE.add(decimal(input.get("rate")).movePointLeft(2))) : price;
        return gross.setScale(6, RoundingMode.HALF_UP);
    }

    /** The VAT breakdown for qty units, rounded to the cent as the phone recomputes it. */
    private static JSONObject vatBreakdown(JSONObject input, String qty) throws JSONException {
        BigDecimal gross = vatGross(input), grossAmount = gross.multiply(new BigDecimal(qty)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal net = input.isNull("rate") ? null : grossAmount.divide(
                BigDecimal.ONE.add(decimal(input.get("rate")).movePointLeft(2)), 2, RoundingMode.HALF_UP);
        return new JSONObject().put("rate", input.get("rate")).put("grossUnitPrice", gross.doubleValue())
                .put("grossAmount", grossAmount.doubleValue())
                .put("netAmount", net == null ? JSONObject.NULL : net.doubleValue())
                .put("taxAmount", net == null ? JSONObject.NULL : grossAmount.subtract(net).doubleValue());
    }

    private static BigDecimal decimal(Object number) { return new BigDecimal(number.toString()); }

    private static int offset(Call call) {
        try { return Math.max(0, Integer.parseInt(call.param("offset"))); } catch (NumberFormatException e) { return 0; }
    }

    private static int maxSuffix(JSONArray rows, String prefix) {
        int max = 0;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            String id = rows.optJSONObject(i) == null ? "" : rows.optJSONObject(i).optString("id");
            if (id.matches(Pattern.quote(prefix) + "\\d+")) max = Math.max(max, Integer.parseInt(id.substring(prefix.length())));
        }
        return max;
    }

    private static String nextId(JSONArray rows, String prefix) { return prefix + (maxSuffix(rows, prefix) + 1); }

    private static String lower(String value) { return value.toLowerCase(TR); }

    private static double round(double value) { return Math.round(value * 1e6) / 1e6; }

    /** A quantity as people write it in Turkish: 1,5 or 12. */
    private static String amount(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private static String today() { return LocalDate.now(ISTANBUL).toString(); }

    private static String now() { return OffsetDateTime.now(ISTANBUL).truncatedTo(ChronoUnit.SECONDS).toString(); }

    private static JSONObject copy(JSONObject value) throws JSONException { return new JSONObject(value.toString()); }

    private static JSONArray copy(JSONArray value) throws JSONException { return new JSONArray(value.toString()); }
}
