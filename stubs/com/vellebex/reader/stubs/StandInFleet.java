// STAND-IN for the desktop's vehicle QR, maintenance card and stock count routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

import com.vellebex.reader.stubs.StandInDesktop.Call;
import com.vellebex.reader.stubs.StandInDesktop.Reply;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vehicle maintenance cards (opened by a vehicle's QR or listed on the fleet board, edited with
 * the maintenance editor) and blind stock counts per depot that central staff approve. Cards,
 * records, open maintenance orders and the two revisions live in the data set; counts are kept
 * under "stockCounts" once the first one starts.
 */
public final class StandInFleet {
    private static final Locale TR = Locale.forLanguageTag("tr-TR");
    private static final String QR_PREFIX = "vellebex://vehicle/v1/";
    private static final int BOARD_PAGE = 20, HISTORY_PAGE = 10, COUNT_PAGE = 50;

    private final StandInDesktop desktop;
    private final JSONObject data;
    private final Map<String, JSONObject> submits = new HashMap<>();  // maintenance requestId -> reply
    private final Map<String, String> countWrites = new HashMap<>();  // count write requestId -> count id

    StandInFleet(StandInDesktop desktop) {
        this.desktop = desktop;
        this.data = desktop.data();
        desktop.bootstrapPart(b -> {
            b.put("terminalMaintenanceEditor", true);
            JSONArray vehicles = b.getJSONArray("vehicles"); // a vehicle's QR token stays on the desktop
            for (int i = 0; i < vehicles.length(); i++) vehicles.getJSONObject(i).remove("qrToken");
        });
        desktop.pingPart((call, ping) -> {
            ping.put("fleetRevision", data.optLong("fleetRevision", 1))
                    .put("vehicleQrRevision", data.optLong("vehicleQrRevision", 1));
            return null;
        });
        desktop.route("POST", "/terminal/vehicle-qr", this::vehicleQr);
        desktop.route("GET", "/terminal/section/maintenance", this::board);
        desktop.route("POST", "/terminal/maintenance/options", this::options);
        desktop.route("POST", "/terminal/maintenance/catalog", this::catalog);
        desktop.route("POST", "/terminal/maintenance/submit", this::submit);
        desktop.route("POST", "/terminal/counts/options", this::countOptions);
        desktop.route("POST", "/terminal/counts/detail", this::countDetail);
        desktop.route("POST", "/terminal/counts/start", this::countStart);
        desktop.route("POST", "/terminal/counts/save", this::countSave);
        desktop.route("POST", "/terminal/counts/submit", this::countSubmit);
    }

    // ---------------------------------------------------------------- desktop-side actions

    /** Central staff approve (stock is set to the counted totals) or cancel a count sent for approval. */
    public static void settleCount(StandInDesktop desktop, String number, boolean approve) throws JSONException {
        synchronized (desktop) {
            JSONArray counts = desktop.array("stockCounts");
            for (int i = 0; i < counts.length(); i++) {
                JSONObject count = counts.getJSONObject(i);
                if (!number.equals(count.getString("number")) || !"pending".equals(count.getString("status"))) continue;
                if (approve) {
                    JSONObject counted = count.getJSONObject("counted");
                    for (String productId : keys(counted)) {
                        double delta = counted.getDouble(productId) - desktop.stock(productId, count.getString("locationId"));
                        if (delta != 0) desktop.addStock(productId, count.getString("locationId"), delta);
                    }
                }
                count.put("status", approve ? "approved" : "cancelled").put("revision", count.getLong("revision") + 1);
                return;
            }
            throw new JSONException("no pending count " + number);
        }
    }

    // ---------------------------------------------------------------- vehicle QR and fleet board

    /** {code, offset}: the scanned vehicle's card with one page of its maintenance history. */
    private Reply vehicleQr(Call call) throws Exception {
        String code = call.body.optString("code");
        if (!code.matches("vellebex://vehicle/v1/[0-9a-f]{48}")) return Reply.error(400, "Araç QR kodu geçersiz.");
        String token = code.substring(QR_PREFIX.length());
        JSONObject vehicle = null;
        JSONArray vehicles = desktop.array("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            if (token.equals(vehicles.getJSONObject(i).optString("qrToken"))) vehicle = vehicles.getJSONObject(i);
        }
        if (vehicle == null) {
            return Reply.error(403, "Bu araç QR kodu bilgisayarda kayıtlı değil ya da yenilendi. Araç kartındaki güncel QR kodunu okutun.");
        }
        if (!vehicle.optBoolean("active", true)) return Reply.error(403, "Bu araç pasif; bakım kartı açılamaz.");
        int offset = call.body.optInt("offset", 0);
        if (offset < 0) return Reply.error(400, "Sayfa bilgisi geçersiz.");
        List<JSONObject> records = records(vehicle.getString("id"));
        JSONArray history = new JSONArray();
        for (int i = offset; i < Math.min(records.size(), offset + HISTORY_PAGE); i++) {
            JSONObject record = records.get(i);
            history.put(new JSONObject().put("id", record.getString("id")).put("number", record.getString("number"))
                    .put("date", record.getString("date")).put("km", or(record.opt("km"))).put("hours", or(record.opt("hours")))
                    .put("tasks", taskNames(record.optJSONArray("tasks"))));
        }
        return Reply.ok(new JSONObject().put("vehicleId", vehicle.getString("id"))
                .put("qrRevision", data.optLong("vehicleQrRevision", 1)).put("revision", data.optLong("fleetRevision", 1))
                .put("section", "maintenance").put("policyVersion", desktop.policyVersion())
                .put("offset", offset).put("hasMore", offset + HISTORY_PAGE < records.size())
                .put("cards", new JSONArray().put(card(vehicle).put("history", history))));
    }

    /** section?section=maintenance[&q=&offset=&vehicleId=]: every vehicle's card, most urgent first. */
    private Reply board(Call call) throws Exception {
        String query = call.param("q").toUpperCase(TR).replaceAll("\\s+", "");
        Set<String> only = new HashSet<>();
        for (String id : call.param("vehicleId").split(",")) if (!id.isBlank()) only.add(id.trim());
        int offset = Math.max(0, integer(call.param("offset")));
        List<JSONObject> cards = new ArrayList<>();
        JSONArray vehicles = desktop.array("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (!vehicle.optBoolean("active", true) || !only.isEmpty() && !only.contains(vehicle.getString("id"))) continue;
            JSONObject card = card(vehicle);
            String searchable = card.optString("plate") + card.optString("brand") + card.optString("model");
            if (searchable.toUpperCase(TR).replaceAll("\\s+", "").contains(query)) cards.add(card);
        }
        List<String> urgency = List.of("due", "soon", "planned", "");
        cards.sort(Comparator.comparingInt((JSONObject card) -> urgency.indexOf(card.optString("status")))
                .thenComparing(card -> card.optString("plate")));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(cards.size(), offset + BOARD_PAGE); i++) page.put(cards.get(i));
        return Reply.ok(new JSONObject().put("section", "maintenance").put("revision", data.optLong("fleetRevision", 1))
                .put("policyVersion", desktop.policyVersion()).put("offset", offset)
                .put("hasMore", offset + BOARD_PAGE < cards.size()).put("cards", page));
    }

    /**
     * A vehicle's card: id (the vehicle id), plate, brand, model, status (due/soon/planned, absent
     * without a plan), current km/hours, date and tasks of the last maintenance, plan {date,km,hours}.
     */
    private JSONObject card(JSONObject vehicle) throws JSONException {
        JSONObject state = cardState(vehicle.getString("id"));
        JSONObject plan = state.getJSONObject("plan");
        List<JSONObject> records = records(vehicle.getString("id"));
        JSONObject last = records.isEmpty() ? null : records.get(0);
        JSONObject card = new JSONObject().put("id", vehicle.getString("id")).put("plate", vehicle.optString("plate"))
                .put("brand", vehicle.optString("brand")).put("model", vehicle.optString("model"))
                .put("km", or(state.opt("km"))).put("hours", or(state.opt("hours")))
                .put("date", last == null ? "" : last.getString("date"))
                .put("tasks", taskNames(last == null ? null : last.optJSONArray("tasks")))
                .put("plan", new JSONObject().put("date", plan.optString("date"))
                        .put("km", or(plan.opt("km"))).put("hours", or(plan.opt("hours"))));
        String status = status(state);
        if (!status.isEmpty()) card.put("status", status);
        return card;
    }

    /** due: the plan's date or meter is reached; soon: within 30 days, 2 000 km or 50 hours; else planned. */
    private static String status(JSONObject state) {
        JSONObject plan = state.optJSONObject("plan");
        LocalDate date = date(plan == null ? "" : plan.optString("date"));
        Double km = number(state, "km"), hours = number(state, "hours");
        Double planKm = number(plan, "km"), planHours = number(plan, "hours");
        if (date == null && planKm == null && planHours == null) return "";
        LocalDate today = LocalDate.now();
        double kmLeft = km == null || planKm == null ? Double.MAX_VALUE : planKm - km;
        double hoursLeft = hours == null || planHours == null ? Double.MAX_VALUE : planHours - hours;
        if (date != null && !date.isAfter(today) || kmLeft <= 0 || hoursLeft <= 0) return "due";
        if (date != null && !date.isAfter(today.plusDays(30)) || kmLeft <= 2000 || hoursLeft <= 50) return "soon";
        return "planned";
    }

    /** The vehicle's maintenance state {vehicleId, revision, km, hours, plan}; made on first use. */
    private JSONObject cardState(String vehicleId) throws JSONException {
        JSONArray cards = data.optJSONArray("maintenanceCards");
        if (cards == null) data.put("maintenanceCards", cards = new JSONArray());
        for (int i = 0; i < cards.length(); i++) {
            if (vehicleId.equals(cards.getJSONObject(i).optString("vehicleId"))) return cards.getJSONObject(i);
        }
        JSONObject state = new JSONObject().put("vehicleId", vehicleId).put("revision", 1)
                .put("km", JSONObject.NULL).put("hours", JSONObject.NULL)
                .put("plan", new JSONObject().put("date", "").put("km", JSONObject.NULL).put("hours", JSONObject.NULL));
        cards.put(state);
        return state;
    }

    /** The vehicle's maintenance records, newest first. */
    private List<JSONObject> records(String vehicleId) throws JSONException {
        List<JSONObject> records = new ArrayList<>();
        JSONArray all = desktop.array("maintenanceRecords");
        for (int i = 0; i < all.length(); i++) {
            if (vehicleId.equals(all.getJSONObject(i).optString("vehicleId"))) records.add(all.getJSONObject(i));
        }
        records.sort(Comparator.comparing((JSONObject record) -> record.optString("date"))
                .thenComparing(record -> record.optString("number")).reversed());
        return records;
    }

    private JSONArray taskNames(JSONArray ids) throws JSONException {
        JSONArray names = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject task = StandInDesktop.find(desktop.array("maintenanceTasks"), ids.getString(i));
            if (task != null) names.put(task.getString("name"));
        }
        return names;
    }

    // ---------------------------------------------------------------- maintenance editor

    /** {vehicleId}: what the editor needs to record a maintenance on the vehicle. */
    private Reply options(Call call) throws Exception {
        JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), call.body.optString("vehicleId"));
        if (vehicle == null) return Reply.error(400, "Araç bulunamadı.");
        JSONObject state = cardState(vehicle.getString("id"));
        JSONObject plan = state.getJSONObject("plan");
        JSONArray orders = new JSONArray(), all = desktop.array("maintenanceOrders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            if (!vehicle.getString("id").equals(order.optString("vehicleId"))) continue;
            orders.put(new JSONObject().put("id", order.getString("id")).put("number", order.getString("number"))
                    .put("date", order.optString("date")).put("title", order.optString("title"))
                    .put("tasks", order.optJSONArray("tasks")).put("km", or(order.opt("km"))).put("hours", or(order.opt("hours")))
                    .put("next", order.optJSONObject("next")).put("returnedRows", order.optJSONArray("returnedRows")));
        }
        JSONArray tasks = new JSONArray(), locations = new JSONArray();
        JSONArray known = desktop.array("maintenanceTasks");
        for (int i = 0; i < known.length(); i++) {
            tasks.put(new JSONObject().put("id", known.getJSONObject(i).getString("id")).put("name", known.getJSONObject(i).getString("name")));
        }
        JSONArray depots = desktop.array("locations");
        for (int i = 0; i < depots.length(); i++) {
            locations.put(new JSONObject().put("id", depots.getJSONObject(i).getString("id")).put("name", depots.getJSONObject(i).getString("name")));
        }
        JSONObject requirements = vehicle.optJSONObject("meterRequirements");
        return Reply.ok(new JSONObject().put("plate", vehicle.optString("plate")).put("revision", state.getLong("revision"))
                .put("today", LocalDate.now().toString())
                .put("meters", new JSONObject().put("km", or(state.opt("km"))).put("hours", or(state.opt("hours"))))
                .put("hasHours", requirements != null && requirements.optBoolean("hours"))
                .put("plan", new JSONObject().put("date", plan.optString("date")).put("km", or(plan.opt("km"))).put("hours", or(plan.opt("hours"))))
                .put("tasks", tasks).put("locations", locations).put("orders", orders));
    }

    /** {vehicleId, locationId, query}: products in stock at the depot (at most 100). */
    private Reply catalog(Call call) throws Exception {
        if (StandInDesktop.find(desktop.array("vehicles"), call.body.optString("vehicleId")) == null) return Reply.error(400, "Araç bulunamadı.");
        String location = call.body.optString("locationId");
        if (StandInDesktop.find(desktop.array("locations"), location) == null) return Reply.error(400, "Depo bulunamadı.");
        String query = call.body.optString("query").trim().toLowerCase(TR);
        JSONArray products = new JSONArray(), all = desktop.array("products");
        for (int i = 0; i < all.length() && products.length() < 100; i++) {
            JSONObject product = all.getJSONObject(i);
            double stock = desktop.stock(product.getString("id"), location);
            if (stock <= 0 || !matches(product, query)) continue;
            products.put(new JSONObject().put("id", product.getString("id")).put("name", product.getString("name"))
                    .put("stock", num(stock)).put("unit", product.optString("unit")));
        }
        return Reply.ok(new JSONObject().put("products", products));
    }

    /**
     * Records a maintenance on the vehicle's card: the desktop approves it at once, takes the
     * materials out of their depots and advances the card and fleet revisions. Once per requestId.
     */
    private Reply submit(Call call) throws Exception {
        JSONObject body = call.body;
        String requestId = body.optString("requestId");
        if (!requestId.matches("[0-9a-f-]{36}")) return Reply.error(400, "İstek kimliği geçersiz.");
        JSONObject done = submits.get(requestId);
        if (done != null) return Reply.ok(new JSONObject(done.toString()));
        JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), body.optString("vehicleId"));
        if (vehicle == null) return Reply.error(400, "Araç bulunamadı.");
        String vehicleId = vehicle.getString("id");
        JSONObject state = cardState(vehicleId);
        if (!(body.opt("revision") instanceof Number)) return Reply.error(400, "Bakım kartı sürümü eksik.");
        if (body.getLong("revision") != state.getLong("revision")) {
            return Reply.error(409, "Bakım kartı bu arada değişti. Güncel kartı açıp yeniden gönderin.");
        }
        JSONObject order = null;
        JSONArray orders = desktop.array("maintenanceOrders");
        if (!body.optString("orderId").isEmpty()) {
            order = StandInDesktop.find(orders, body.optString("orderId"));
            if (order == null || !vehicleId.equals(order.optString("vehicleId"))) {
                return Reply.error(409, "Bu açık bakım artık bulunmuyor. Güncel kartı açın.");
            }
        }
        JSONArray tasks = body.optJSONArray("tasks");
        if (tasks == null || tasks.length() == 0) return Reply.error(400, "En az bir bakım işlemi seçin.");
        for (int i = 0; i < tasks.length(); i++) {
            if (StandInDesktop.find(desktop.array("maintenanceTasks"), tasks.optString(i)) == null) return Reply.error(400, "Bakım işlemi tanımlı değil.");
        }
        LocalDate date = date(body.optString("date"));
        if (date == null || date.isAfter(LocalDate.now())) return Reply.error(400, "Yapılan bakım tarihi geçersiz; ileri bir tarih olamaz.");
        String nextDate = body.optString("nextDate");
        if (!nextDate.isEmpty() && (date(nextDate) == null || !date(nextDate).isAfter(date))) {
            return Reply.error(400, "Sonraki bakım tarihi, yapılan bakımdan sonra olmalı.");
        }
        JSONObject requirements = vehicle.optJSONObject("meterRequirements");
        boolean hasHours = requirements != null && requirements.optBoolean("hours");
        boolean required = requirements != null && !requirements.optBoolean("optional");
        Object km = meter(body, "km"), hours = meter(body, "hours"), nextKm = meter(body, "nextKm"), nextHours = meter(body, "nextHours");
        if (km == null || hours == null || nextKm == null || nextHours == null
                || !hasHours && (hours != JSONObject.NULL || nextHours != JSONObject.NULL)) {
            return Reply.error(400, "Sayaç değerlerini kontrol edin.");
        }
        if (required && requirements.optBoolean("km") && km == JSONObject.NULL) return Reply.error(400, "Bakım kilometresini girin.");
        if (required && hasHours && hours == JSONObject.NULL) return Reply.error(400, "Bakım motor saatini girin.");
        // Materials: known depot and product, a positive amount, and enough stock for all rows together.
        JSONArray rows = body.optJSONArray("rows") == null ? new JSONArray() : body.getJSONArray("rows");
        JSONArray used = new JSONArray();
        Map<String, Double> need = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject location = row == null ? null : StandInDesktop.find(desktop.array("locations"), row.optString("locationId"));
            JSONObject product = row == null ? null : StandInDesktop.find(desktop.array("products"), row.optString("productId"));
            double qty = row == null || !(row.opt("qty") instanceof Number) ? Double.NaN : row.getDouble("qty");
            if (location == null || product == null || !Double.isFinite(qty) || qty <= 0) return Reply.error(400, "Malzeme satırı geçersiz.");
            String key = product.getString("id") + "\n" + location.getString("id");
            need.merge(key, qty, Double::sum);
            if (need.get(key) > desktop.stock(product.getString("id"), location.getString("id")) + 1e-9) {
                return Reply.error(409, "Depoda yeterli stok yok: " + product.getString("name") + " · " + location.getString("name") + ".");
            }
            used.put(new JSONObject().put("locationId", location.getString("id")).put("productId", product.getString("id"))
                    .put("name", product.getString("name")).put("qty", num(qty)).put("unit", product.optString("unit")));
        }
        for (int i = 0; i < used.length(); i++) {
            JSONObject row = used.getJSONObject(i);
            desktop.addStock(row.getString("productId"), row.getString("locationId"), -row.getDouble("qty"));
        }
        String number = order != null ? order.getString("number") : nextNumber();
        JSONArray records = data.optJSONArray("maintenanceRecords");
        if (records == null) data.put("maintenanceRecords", records = new JSONArray());
        records.put(new JSONObject().put("id", "mr-" + (records.length() + 1)).put("number", number).put("vehicleId", vehicleId)
                .put("date", date.toString()).put("km", whole(km)).put("hours", whole(hours)).put("tasks", tasks).put("rows", used)
                .put("requestId", requestId).put("deviceId", call.deviceId));
        for (int i = 0; order != null && i < orders.length(); i++) {
            if (order == orders.get(i)) { orders.remove(i); break; }
        }
        if (km != JSONObject.NULL && (state.isNull("km") || state.getDouble("km") < (Double) km)) state.put("km", whole(km));
        if (hours != JSONObject.NULL && (state.isNull("hours") || state.getDouble("hours") < (Double) hours)) state.put("hours", whole(hours));
        state.put("plan", new JSONObject().put("date", nextDate).put("km", whole(nextKm)).put("hours", whole(nextHours)))
                .put("revision", state.getLong("revision") + 1);
        data.put("fleetRevision", data.optLong("fleetRevision", 1) + 1);
        JSONObject reply = new JSONObject().put("status", "approved").put("number", number);
        submits.put(requestId, reply);
        return Reply.ok(new JSONObject(reply.toString()));
    }

    /** The next BK-<year>-NNNN number after those of this year's records and orders. */
    private String nextNumber() throws JSONException {
        String prefix = "BK-" + LocalDate.now().getYear() + "-";
        int last = 0;
        for (String key : new String[]{"maintenanceRecords", "maintenanceOrders"}) {
            JSONArray items = desktop.array(key);
            for (int i = 0; i < items.length(); i++) {
                String number = items.getJSONObject(i).optString("number");
                if (number.startsWith(prefix)) last = Math.max(last, integer(number.substring(prefix.length())));
            }
        }
        return prefix + String.format("%04d", last + 1);
    }

    /** A meter field: a non-negative finite number as a Double, JSON null when blank, null when invalid. */
    private static Object meter(JSONObject body, String key) {
        Object value = body.opt(key);
        if (value == null || value == JSONObject.NULL) return JSONObject.NULL;
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 0 && number <= 1e9 ? number : null;
    }

    // ---------------------------------------------------------------- stock counts

    /** {}: the depots that hold stock and this terminal's counts, newest first. */
    private Reply countOptions(Call call) throws Exception {
        JSONArray locations = new JSONArray();
        for (JSONObject location : depots()) {
            if (!stocked(location.getString("id")).isEmpty()) {
                locations.put(new JSONObject().put("id", location.getString("id")).put("name", location.getString("name")));
            }
        }
        JSONArray mine = new JSONArray(), counts = desktop.array("stockCounts");
        for (int i = counts.length() - 1; i >= 0; i--) {
            JSONObject count = counts.getJSONObject(i);
            if (!call.deviceId.equals(count.getString("deviceId"))) continue;
            mine.put(new JSONObject().put("id", count.getString("id")).put("number", count.getString("number"))
                    .put("locationName", count.getString("locationName")).put("status", count.getString("status")));
        }
        return Reply.ok(new JSONObject().put("locations", locations).put("counts", mine));
    }

    /** {id, query, offset}: one page of the count sheet. */
    private Reply countDetail(Call call) throws Exception {
        JSONObject count = own(call);
        if (count == null) return notFound();
        return Reply.ok(document(count, call.body.optString("query"), Math.max(0, call.body.optInt("offset", 0))));
    }

    /** {locationId, requestId}: a new count sheet of the products stocked at the depot. */
    private Reply countStart(Call call) throws Exception {
        Reply replay = replay(call);
        if (replay != null) return replay;
        String requestId = call.body.optString("requestId");
        if (!requestId.matches("[0-9a-f-]{36}")) return notSaved(400, "İstek kimliği geçersiz.");
        JSONObject location = null;
        for (JSONObject depot : depots()) if (depot.getString("id").equals(call.body.optString("locationId"))) location = depot;
        if (location == null) return notSaved(400, "Depo bulunamadı.");
        List<String> products = stocked(location.getString("id"));
        if (products.isEmpty()) return notSaved(400, "Bu depoda sayılacak malzeme yok.");
        JSONArray counts = data.optJSONArray("stockCounts");
        if (counts == null) data.put("stockCounts", counts = new JSONArray());
        for (int i = 0; i < counts.length(); i++) {
            JSONObject open = counts.getJSONObject(i);
            if (!open.getString("locationId").equals(location.getString("id")) || !"editing".equals(open.getString("status"))) continue;
            if (!call.deviceId.equals(open.getString("deviceId"))) {
                return notSaved(409, "Bu depoda başka bir terminalin açık sayımı var (" + open.getString("number") + ").");
            }
            countWrites.put(requestId, open.getString("id"));
            return Reply.ok(document(open, "", 0));
        }
        JSONObject count = new JSONObject().put("id", "count-" + (counts.length() + 1))
                .put("number", String.format("SY-%d-%04d", LocalDate.now().getYear(), counts.length() + 1))
                .put("locationId", location.getString("id")).put("locationName", location.getString("name"))
                .put("deviceId", call.deviceId).put("status", "editing").put("revision", 1)
                .put("products", new JSONArray(products)).put("counted", new JSONObject());
        counts.put(count);
        countWrites.put(requestId, count.getString("id"));
        return Reply.ok(document(count, "", 0));
    }

    /** {id, signature, productId, counted, requestId}: the counted total of one product. */
    private Reply countSave(Call call) throws Exception {
        Reply replay = replay(call);
        if (replay != null) return replay;
        JSONObject count = own(call);
        if (count == null) return notFound();
        Reply refused = writable(call, count);
        if (refused != null) return refused;
        String productId = call.body.optString("productId");
        if (!contains(count.getJSONArray("products"), productId)) return notSaved(400, "Bu malzeme sayım fişinde yok.");
        Object value = call.body.opt("counted");
        double counted = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
        if (!Double.isFinite(counted) || counted < 0 || counted > 1e12) {
            return notSaved(400, "Sayılan miktar geçersiz. 0 ile 1.000.000.000.000 arasında bir sayı girin.");
        }
        count.getJSONObject("counted").put(productId, num(counted));
        return Reply.ok(document(changed(call, count), "", 0));
    }

    /** {id, signature, requestId}: sends a fully counted sheet for central approval. */
    private Reply countSubmit(Call call) throws Exception {
        Reply replay = replay(call);
        if (replay != null) return replay;
        JSONObject count = own(call);
        if (count == null) return notFound();
        Reply refused = writable(call, count);
        if (refused != null) return refused;
        if (count.getJSONObject("counted").length() < count.getJSONArray("products").length()) {
            return notSaved(400, "Tüm malzemeler sayılmadan sayım merkeze gönderilemez.");
        }
        count.put("status", "pending");
        return Reply.ok(document(changed(call, count), "", 0));
    }

    /** The count as the app reads it: count, one page of rows (50), hasMore and the signature. */
    private JSONObject document(JSONObject count, String query, int offset) throws JSONException {
        JSONArray products = count.getJSONArray("products");
        JSONObject counted = count.getJSONObject("counted");
        String wanted = query.trim().toLowerCase(TR);
        List<JSONObject> matching = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = StandInDesktop.find(desktop.array("products"), products.getString(i));
            if (product != null && matches(product, wanted)) matching.add(product);
        }
        JSONArray rows = new JSONArray();
        for (int i = offset; i < Math.min(matching.size(), offset + COUNT_PAGE); i++) {
            JSONObject product = matching.get(i);
            String id = product.getString("id");
            JSONObject row = new JSONObject().put("productId", id).put("name", product.getString("name"))
                    .put("code", product.optString("code")).put("unit", product.optString("unit"))
                    .put("counted", counted.has(id) ? counted.get(id) : JSONObject.NULL);
            if (!product.optString("barcode").isEmpty()) row.put("barcode", product.getString("barcode"));
            rows.put(row);
        }
        return new JSONObject()
                .put("count", new JSONObject().put("id", count.getString("id")).put("number", count.getString("number"))
                        .put("locationName", count.getString("locationName")).put("status", count.getString("status"))
                        .put("counted", counted.length()).put("total", products.length()))
                .put("rows", rows).put("hasMore", offset + COUNT_PAGE < matching.size()).put("signature", signature(count));
    }

    private static String signature(JSONObject count) throws JSONException {
        return StandInDesktop.sha256Hex((count.getString("id") + ":" + count.getLong("revision")).getBytes(StandardCharsets.UTF_8));
    }

    /** This terminal's count named by the body's id, or null. */
    private JSONObject own(Call call) throws JSONException {
        JSONObject count = StandInDesktop.find(desktop.array("stockCounts"), call.body.optString("id"));
        return count != null && call.deviceId.equals(count.getString("deviceId")) ? count : null;
    }

    /** A write already applied under this requestId: the count as it is now. */
    private Reply replay(Call call) throws JSONException {
        String countId = countWrites.get(call.body.optString("requestId"));
        JSONObject count = countId == null ? null : StandInDesktop.find(desktop.array("stockCounts"), countId);
        return count == null || !call.deviceId.equals(count.getString("deviceId")) ? null : Reply.ok(document(count, "", 0));
    }

    /** Why a save or submit may not change the count (null: it may). */
    private static Reply writable(Call call, JSONObject count) throws JSONException {
        if (!call.body.optString("requestId").matches("[0-9a-f-]{36}")) return notSaved(400, "İstek kimliği geçersiz.");
        if (!"editing".equals(count.getString("status"))) return notSaved(409, "Sayım merkeze gönderildi; artık değiştirilemez.");
        if (!signature(count).equals(call.body.optString("signature"))) {
            return notSaved(409, "Sayım başka bir yerde değişti. Güncel durumu kontrol edip yeniden kaydedin.");
        }
        return null;
    }

    /** Advances the count's revision (so its signature) and remembers the write's requestId. */
    private JSONObject changed(Call call, JSONObject count) throws JSONException {
        count.put("revision", count.getLong("revision") + 1);
        countWrites.put(call.body.getString("requestId"), count.getString("id"));
        return count;
    }

    /** Stock depots and employee stores. */
    private List<JSONObject> depots() throws JSONException {
        List<JSONObject> depots = new ArrayList<>();
        for (String key : new String[]{"locations", "employeeLocations"}) {
            JSONArray items = desktop.array(key);
            for (int i = 0; i < items.length(); i++) depots.add(items.getJSONObject(i));
        }
        return depots;
    }

    /** The ids of the products that have a stock entry at the location. */
    private List<String> stocked(String locationId) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray products = desktop.array("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject stock = products.getJSONObject(i).optJSONObject("stock");
            if (stock != null && stock.has(locationId)) ids.add(products.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static Reply notFound() {
        return notSaved(403, "Bu sayım bilgisayarda bu terminale ait değil veya bulunamadı.");
    }

    private static Reply notSaved(int status, String message) {
        try { return new Reply(status, new JSONObject().put("error", message).put("notSaved", true)); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    // ---------------------------------------------------------------- small helpers

    /** Name, barcode or code contains the (lower-case) query; an empty query matches. */
    private static boolean matches(JSONObject product, String query) {
        return query.isEmpty() || product.optString("name").toLowerCase(TR).contains(query)
                || product.optString("barcode").contains(query) || product.optString("code").toLowerCase(TR).contains(query);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private static Double number(JSONObject object, String key) {
        Object value = object == null ? null : object.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    private static LocalDate date(String text) {
        try { return text.isEmpty() ? null : LocalDate.parse(text); }
        catch (Exception e) { return null; }
    }

    private static int integer(String text) {
        try { return Integer.parseInt(text.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Whole numbers as longs, so they read "58740" rather than "58740.0". */
    private static Object num(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? (Object) (long) value : (Object) value;
    }

    /** A meter from meter(): JSON null stays, a Double goes through num(). */
    private static Object whole(Object meter) { return meter instanceof Double ? num((Double) meter) : meter; }

    private static Object or(Object value) { return value == null ? JSONObject.NULL : value; }
}
