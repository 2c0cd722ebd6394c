// STAND-IN for the desktop's work-order documents and invoices routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

import com.vellebex.reader.stubs.StandInDesktop.Call;
import com.vellebex.reader.stubs.StandInDesktop.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the desktop's document routes, and each of the four POST handlers registered in the
 * constructor first refuses a depot profile. Parsing turns OCR text, or PDF word cells joined into
 * lines, into either vehicle-and-day work-order groups matched against the data set's plates,
 * products and employees, or external-invoice header fields and table lines. Reading decodes up to
 * five base64 page images, runs tesseract on each and keeps the reply in reads by requestId.
 * Preview checks the reviewed groups or invoice and hands desktop.quote a callback that later
 * writes jobs with stock taken out, or an invoice record, into the desktop data.
 */
final class StandInDocuments {
    private static final Locale TR = Locale.forLanguageTag("tr-TR");
    /** The invoice header fields the app keeps besides supplier, buyer, number, date, total and currency. */
    private static final String[][] INVOICE_FIELDS = {{"voucherDate", "Fiş tarihi"}, {"documentDate", "Belge tarihi"},
            {"documentSeries", "Belge seri"}, {"documentSerialNo", "Belge sıra no"}, {"companyCode", "Firma vergi no"},
            {"subtotal", "Mal / hizmet toplamı"}, {"documentDiscount", "Toplam iskonto"},
            {"discountedSubtotal", "İskontolu toplam"}, {"vatTotal", "Hesaplanan KDV"}, {"payable", "Ödenecek tutar"}};
    private static final String[] MONTHS = {"ocak", "subat", "mart", "nisan", "mayis", "haziran", "temmuz", "agustos",
            "eylul", "ekim", "kasim", "aralik"};
    private static final Pattern NUMERIC_DATE = Pattern.compile("(?<![0-9])([0-9]{1,2})\\s?[./-]\\s?([0-9]{1,2})(?:\\s?[./-]\\s?([0-9]{4}|[0-9]{2}))?(?![0-9])");
    private static final Pattern ISO_DATE = Pattern.compile("(?<![0-9])([0-9]{4})-([0-9]{2})-([0-9]{2})(?![0-9])");
    private static final Pattern NAMED_DATE = Pattern.compile("(?<![0-9])([0-9]{1,2})\\s*(" + String.join("|", MONTHS)
            + ")\\s*([0-9]{4})?");
    private static final Pattern TIME = Pattern.compile("(?<![0-9])([01]?[0-9]|2[0-3]):([0-5][0-9])(?![0-9])");
    private static final Pattern QUANTITY = Pattern.compile("(?<![a-z0-9.,])([0-9]+(?:[.,][0-9]+)?)\\s*\\|?\\s*(litre|liter|ltr|lt|l|adet|ad|kg|gram|gr|g|cift|metre|mt|m|ml|takim|set|paket|saat)?(?![a-z0-9])");
    private static final Pattern MONEY = Pattern.compile("(?<![0-9%.,])([0-9]{1,3}(?:\\.[0-9]{3})+,[0-9]{2}|[0-9]+,[0-9]{2}|[0-9]{1,3}(?:,[0-9]{3})+\\.[0-9]{2}|[0-9]+\\.[0-9]{2})(?![0-9])");
    private static final Pattern VAT_RATE = Pattern.compile("%\\s*([0-9]{1,2})(?![0-9])|(?<![0-9.,])([0-9]{1,2})\\s*%");
    private static final Pattern INVOICE_NUMBER = Pattern.compile("(?:fatura|belge|fis)\\s*(?:no|numarasi)\\s*[:.]?\\s*\\|?\\s*([a-z0-9][a-z0-9/-]{2,})");
    private static final Pattern JOB_NUMBER = Pattern.compile("[0-9]{4}-([0-9]+)$");
    private static final Pattern TAX_NUMBER = Pattern.compile("(?:vkn|tckn|vergi\\s*(?:kimlik\\s*)?no(?:su)?)\\s*[:.]?\\s*\\|?\\s*([0-9]{10,11})(?![0-9])");

    private final StandInDesktop desktop;
    /** document-read replies by requestId: a resend with the same id gets the same reply. */
    private final Map<String, JSONObject> reads = new HashMap<>();

    StandInDocuments(StandInDesktop desktop) {
        this.desktop = desktop;
        // The advanced (cloud) reading is this stand-in's tesseract; PDF invoices get their columns from the desktop.
        desktop.bootstrapPart(b -> b.put("documentOcr", new JSONObject().put("ready", true))
                .put("invoicePdfLayoutVersion", 1));
        desktop.route("POST", "/terminal/document-parse", this::parse);
        desktop.route("POST", "/terminal/document-read", this::read);
        desktop.route("POST", "/terminal/document-preview", this::preview);
        desktop.route("POST", "/terminal/invoice-record", this::invoiceRecord);
    }

    /** Documents are read on the main terminal only (the app hides them on depot terminals). */
    private Reply refused() {
        return "depot".equals(desktop.profile())
                ? Reply.error(403, "Evrak tarama yalnızca ana terminalde kullanılabilir.") : null;
    }

    // ---------------------------------------------------------------- document-parse

    private Reply parse(Call call) throws Exception {
        Reply refused = refused();
        if (refused != null) return refused;
        if ("invoicePdfPage".equals(call.body.optString("format"))) return pdfPage(call.body.optJSONArray("cells"));
        String text = call.body.optString("text");
        if (text.trim().isEmpty()) return Reply.error(400, "Evrak metni boş. Evrakı yeniden okutun.");
        if (text.length() > 18_000) return Reply.error(413, "Evrak metni çok uzun. En fazla 18.000 karakter gönderin.");
        int version = call.body.optInt("formatVersion");
        if (version != 4 && version != 5) return Reply.error(400, "Evrak biçimi desteklenmiyor. Uygulamayı güncelleyin.");
        String yearText = call.body.optString("documentYear").trim();
        if (!yearText.isEmpty() && !yearText.matches("(19|20)[0-9]{2}")) {
            return Reply.error(400, "Evrak yılı geçersiz: " + yearText);
        }
        int year = yearText.isEmpty() ? 0 : Integer.parseInt(yearText);
        String kind = call.body.optString("documentKind", "auto");
        boolean invoice = "externalInvoice".equals(kind) || (version >= 5 && "auto".equals(kind) && readsAsInvoice(text));
        if (invoice && version < 5) return Reply.error(409, "Fatura okumak için uygulamayı güncelleyin.");
        return Reply.ok(invoice ? invoiceFields(text, year) : workOrders(text, year));
    }

    private static boolean readsAsInvoice(String text) {
        String all = norm(text);
        return all.contains("fatura") && (all.contains("kdv") || all.contains("fatura no") || all.contains("toplam"));
    }

    /** One PDF page's positioned words ([text, left, top, width, height]) joined into lines by position. */
    private Reply pdfPage(JSONArray cells) throws JSONException {
        if (cells == null) return Reply.error(400, "PDF sayfa hücreleri eksik.");
        if (cells.length() > 4200) return Reply.error(413, "PDF sayfası çok yoğun.");
        record Cell(String text, double left, double top, double width, double height) {
            double centre() { return top + height / 2; }
        }
        List<Cell> items = new ArrayList<>();
        List<Double> heights = new ArrayList<>();
        for (int i = 0; i < cells.length(); i++) {
            JSONArray cell = cells.optJSONArray(i);
            if (cell == null || cell.length() != 5 || !(cell.opt(0) instanceof String)) {
                return Reply.error(400, "PDF hücresi geçersiz.");
            }
            Cell item = new Cell(cell.getString(0).trim(), cell.getDouble(1), cell.getDouble(2), cell.getDouble(3),
                    cell.getDouble(4));
            if (item.text().isEmpty() || !(item.width() > 0) || !(item.height() > 0)) {
                return Reply.error(400, "PDF hücresi geçersiz.");
            }
            items.add(item);
            heights.add(item.height());
        }
        heights.sort(null);
        double height = heights.isEmpty() ? 1 : heights.get(heights.size() / 2);
        items.sort(Comparator.comparingDouble(Cell::centre));
        List<List<Cell>> lines = new ArrayList<>();
        for (Cell item : items) {
            List<Cell> line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            double centre = line == null ? 0 : line.stream().mapToDouble(Cell::centre).average().orElse(0);
            if (line == null || Math.abs(item.centre() - centre) > height * 0.5) lines.add(line = new ArrayList<>());
            line.add(item);
        }
        StringBuilder text = new StringBuilder();
        for (List<Cell> line : lines) {
            line.sort(Comparator.comparingDouble(Cell::left));
            if (text.length() > 0) text.append('\n');
            for (int i = 0; i < line.size(); i++) {
                if (i > 0) {
                    Cell previous = line.get(i - 1);
                    text.append(line.get(i).left() - (previous.left() + previous.width()) > height * 0.9 ? " | " : " ");
                }
                text.append(line.get(i).text());
            }
        }
        if (text.length() > 18_000) return Reply.error(413, "PDF sayfa metni çok uzun.");
        return Reply.ok(new JSONObject().put("text", text.toString()));
    }

    // ---------------------------------------------------------------- work orders from the text

    /** Column roles of a table header row, or null when the row is not a header. */
    private static String[] header(String[] cells) {
        String[] roles = new String[cells.length];
        int known = 0;
        for (int i = 0; i < cells.length; i++) {
            String cell = compact(cells[i]);
            String role = cell.contains("cinsi") || cell.startsWith("malzeme") || cell.startsWith("urun") ? "product"
                    : cell.equals("adet") || cell.equals("miktar") || cell.endsWith("kg") ? "qty"
                    : cell.equals("birim") ? "unit" : cell.equals("km") ? "km"
                    : cell.equals("ms") || cell.equals("motorsaati") || cell.equals("calismasaati") ? "hours"
                    : cell.startsWith("baslangic") ? "start" : cell.startsWith("bitis") ? "end"
                    : cell.equals("tarih") ? "date" : cell.equals("plaka") ? "plate"
                    : cell.equals("aciklama") ? "description" : null;
            if (role != null) known++;
            roles[i] = role;
        }
        boolean hasProduct = Arrays.asList(roles).contains("product");
        return known >= 3 || (hasProduct && known >= 2) ? roles : null;
    }

    /** Reads plates, dates, meters and material lines and groups them by vehicle and day. */
    private JSONObject workOrders(String text, int documentYear) throws JSONException {
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        JSONArray unassigned = new JSONArray(), warnings = new JSONArray();
        JSONObject preamble = new JSONObject(); // fields read before the first plate
        String vehicleId = "", date = "", documentNo = "";
        String[] columns = null;
        boolean kgColumn = false, yearGuessed = false;
        for (String original : text.split("\n")) {
            String line = norm(original);
            if (line.isEmpty() || line.matches("-+ sayfa [0-9]+ -+")) continue;
            String[] cells = original.trim().split("\\s*\\|\\s*", -1);
            String[] roles = cells.length > 1 ? header(cells) : null;
            if (roles != null) {
                columns = roles;
                kgColumn = compact(original).contains("kg");
                continue;
            }
            Map<String, String> column = new HashMap<>(); // role -> text, for a row of the table
            if (columns != null && cells.length == columns.length) {
                for (int i = 0; i < cells.length; i++) if (columns[i] != null) column.put(columns[i], cells[i]);
            }
            // Text fields ("Konu: …") take the whole line.
            String label = label(original);
            if (label.matches("konu|yapilan is|isin tanimi|is tanimi|yapilacak is|aciklama|is emri no|belge no|evrak no|form no|no")) {
                JSONObject target = vehicleId.isEmpty() ? preamble : group(groups, vehicleId, date, preamble);
                if (label.equals("aciklama")) target.put("description", value(original));
                else if (label.endsWith("no")) documentNo = value(original);
                else target.put("title", value(original));
                continue;
            }
            // The vehicle: a plate of the data set anywhere on the line.
            JSONObject vehicle = plate(column.containsKey("plate") ? column.get("plate") : original);
            if (vehicle != null) vehicleId = vehicle.getString("id");
            // The day: after a date label, in a date or start column, or any full date.
            String endDate = "";
            String[] dateSources = column.isEmpty() ? new String[]{original}
                    : new String[]{column.getOrDefault("date", ""), column.getOrDefault("start", "")};
            for (String source : dateSources) {
                String sourceNorm = norm(source);
                int end = sourceNorm.indexOf("bitis");
                String startPart = end < 0 ? sourceNorm : sourceNorm.substring(0, end);
                boolean labelled = !column.isEmpty() || sourceNorm.contains("tarih") || sourceNorm.contains("baslangic");
                Object[] found = date(startPart, labelled, documentYear);
                if (found != null) {
                    date = (String) found[0];
                    yearGuessed |= (Boolean) found[1];
                }
                if (end >= 0) {
                    Object[] until = date(sourceNorm.substring(end), true, documentYear);
                    if (until != null) endDate = (String) until[0];
                }
            }
            if (column.containsKey("end")) {
                Object[] until = date(norm(column.get("end")), true, documentYear);
                if (until != null) endDate = (String) until[0];
            }
            JSONObject group = vehicleId.isEmpty() ? preamble : group(groups, vehicleId, date, preamble);
            if (!endDate.isEmpty()) group.put("endDate", endDate);
            // Meters, start time, description and the person who took the work.
            Double km = meter(column.containsKey("km") ? "km " + norm(column.get("km")) : line, "km");
            if (km != null) group.put("km", number(km));
            Double hours = meter(column.containsKey("hours") ? "ms " + norm(column.get("hours")) : line, "hours");
            if (hours != null) group.put("hours", number(hours));
            Matcher time = TIME.matcher(column.containsKey("start") ? column.get("start") : line);
            if ((column.containsKey("start") || line.contains("saat")) && !line.contains("motor saat") && time.find()) {
                group.put("time", String.format(Locale.ROOT, "%02d:%s", Integer.parseInt(time.group(1)), time.group(2)));
            }
            String description = column.getOrDefault("description", "").trim();
            if (!description.isEmpty()) group.put("description", description);
            String person = person(original);
            if (person != null) group.put("assignedTo", person);
            // A material line: a product of the data set with a quantity.
            String productText = column.containsKey("product") ? column.get("product") : original;
            Object[] match = product(norm(productText));
            if (match == null) {
                if (QUANTITY.matcher(line).find()
                        && line.matches(".*[0-9]+\\s*\\|?\\s*(lt|ltr|litre|adet|ad|kg|cift|metre|takim|set)\\b.*")
                        && vehicle == null && label.isEmpty()) {
                    unassigned.put(original.trim());
                }
                continue;
            }
            String rest = column.containsKey("qty") ? norm(column.get("qty")) + " " + norm(column.getOrDefault("unit", ""))
                    : (String) match[1];
            if (column.containsKey("qty") && kgColumn && !rest.matches(".*[a-z].*")) rest = rest.trim() + " kg";
            JSONObject row = row((JSONObject) match[0], rest);
            if (vehicleId.isEmpty()) {
                unassigned.put(original.trim());
                continue;
            }
            group.getJSONArray("rows").put(row);
            JSONArray rowWarnings = group.getJSONArray("warnings");
            String name = row.getString("name");
            if (row.isNull("qty")) rowWarnings.put(name + ": miktar veya birim okunamadı; evrakla karşılaştırın.");
            if (row.optString("locationId").isEmpty()) rowWarnings.put(name + ": hiçbir depoda stok yok.");
        }
        JSONArray out = new JSONArray();
        for (JSONObject group : groups.values()) {
            JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), group.getString("vehicleId"));
            JSONArray groupWarnings = group.getJSONArray("warnings");
            if (group.optString("date").isEmpty()) groupWarnings.put("Tarih okunamadı; evraktaki tarihi girin.");
            JSONObject meters = vehicle == null ? null : vehicle.optJSONObject("meterRequirements");
            if (meters != null && !meters.optBoolean("optional")) {
                if (meters.optBoolean("km") && group.isNull("km")) {
                    groupWarnings.put("KM okunamadı; evraktaki kilometreyi girin.");
                }
                if (meters.optBoolean("hours") && group.isNull("hours")) {
                    groupWarnings.put("Motor saati okunamadı; evraktaki değeri girin.");
                }
            }
            if (group.getJSONArray("rows").length() == 0) groupWarnings.put("Malzeme satırı okunamadı; malzemeleri ekleyin.");
            if (group.optString("title").isEmpty()) group.put("title", "Evraktan araç iş emri");
            out.put(group);
        }
        if (groups.isEmpty()) warnings.put("Evrakta kayıtlı bir araç plakası bulunamadı.");
        if (yearGuessed) {
            int year = documentYear > 0 ? documentYear : LocalDate.now().getYear();
            warnings.put("Bazı tarihlerde yıl yazılı değil; " + year + " yılı kullanıldı. Evrak yılını kontrol edin.");
        }
        if (unassigned.length() > 0) warnings.put(unassigned.length() + " satır bir araca veya malzeme kartına eşleşmedi.");
        String firstVehicle = out.length() == 0 ? "" : out.getJSONObject(0).getString("vehicleId");
        return new JSONObject().put("groups", out).put("vehicleId", firstVehicle).put("documentNo", documentNo)
                .put("unassigned", unassigned).put("warnings", warnings);
    }

    /** The group for vehicle and date, made on first use with the fields read before the first plate. */
    private static JSONObject group(Map<String, JSONObject> groups, String vehicleId, String date, JSONObject preamble)
            throws JSONException {
        JSONObject group = groups.get(vehicleId + "|" + date);
        if (group != null) return group;
        // A vehicle first seen without a date takes the day when it is read.
        JSONObject undated = groups.remove(vehicleId + "|");
        if (undated != null && !date.isEmpty()) {
            groups.put(vehicleId + "|" + date, undated.put("date", date));
            return undated;
        }
        group = new JSONObject().put("vehicleId", vehicleId).put("date", date).put("endDate", "")
                .put("km", JSONObject.NULL).put("hours", JSONObject.NULL).put("time", "").put("assignedTo", "")
                .put("title", "").put("description", "").put("rows", new JSONArray())
                .put("warnings", new JSONArray()).put("reviewed", false);
        if (groups.isEmpty()) {
            for (Iterator<String> keys = preamble.keys(); keys.hasNext(); ) {
                String key = keys.next();
                group.put(key, preamble.get(key));
            }
        }
        groups.put(vehicleId + "|" + date, group);
        return group;
    }

    /** The data set's vehicle whose plate is on the line (spaces and case ignored), or null. */
    private JSONObject plate(String text) throws JSONException {
        String line = norm(text);
        JSONArray vehicles = desktop.array("vehicles");
        JSONObject best = null;
        int bestLength = 0;
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            String plate = compact(vehicle.optString("plate"));
            if (plate.isEmpty() || plate.length() <= bestLength) continue;
            if (Pattern.compile("(?<![a-z0-9])" + String.join("[^a-z0-9]{0,2}", plate.split(""))
                    + "(?![a-z0-9])").matcher(line).find()) {
                best = vehicle;
                bestLength = plate.length();
            }
        }
        return best;
    }

    /** The first date on a normalised text as {iso, yearGuessed}, or null. Dates without a year need a label. */
    private static Object[] date(String line, boolean labelled, int documentYear) {
        Matcher iso = ISO_DATE.matcher(line);
        if (iso.find()) {
            LocalDate day = day(Integer.parseInt(iso.group(1)), Integer.parseInt(iso.group(2)),
                    Integer.parseInt(iso.group(3)));
            if (day != null) return new Object[]{day.toString(), false};
        }
        Matcher named = NAMED_DATE.matcher(line);
        if (named.find() && (named.group(3) != null || labelled)) {
            int month = Arrays.asList(MONTHS).indexOf(named.group(2)) + 1;
            boolean guessed = named.group(3) == null;
            int year = guessed ? (documentYear > 0 ? documentYear : LocalDate.now().getYear())
                    : Integer.parseInt(named.group(3));
            LocalDate day = day(year, month, Integer.parseInt(named.group(1)));
            if (day != null) return new Object[]{day.toString(), guessed};
        }
        Matcher numeric = NUMERIC_DATE.matcher(line);
        while (numeric.find()) {
            String yearText = numeric.group(3);
            if (yearText == null && !labelled) continue;
            boolean guessed = yearText == null;
            int year = guessed ? (documentYear > 0 ? documentYear : LocalDate.now().getYear())
                    : yearText.length() == 2 ? 2000 + Integer.parseInt(yearText) : Integer.parseInt(yearText);
            LocalDate day = day(year, Integer.parseInt(numeric.group(2)), Integer.parseInt(numeric.group(1)));
            if (day != null) return new Object[]{day.toString(), guessed};
        }
        return null;
    }

    private static LocalDate day(int year, int month, int day) {
        try {
            LocalDate date = LocalDate.of(year, month, day);
            return year >= 1900 && year <= 2099 ? date : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A km or engine-hours reading after (or before) its label on a normalised line. */
    private static Double meter(String line, String kind) {
        String labels = "km".equals(kind) ? "km|kilometre" : "ms|motor saati|calisma saati|saat sayaci|mtsa";
        Matcher after = Pattern.compile("(?<![a-z0-9])(?:" + labels
                + ")(?![a-z0-9])\\s*[:.=]?\\s*\\|?\\s*([0-9][0-9.,]*)").matcher(line);
        if (after.find()) return decimal(after.group(1));
        Matcher before = Pattern.compile("(?<![0-9.,])([0-9][0-9.,]*)\\s*(?:" + labels + ")(?![a-z0-9])").matcher(line);
        return before.find() ? decimal(before.group(1)) : null;
    }

    /** The employee of the data set named on the line, or the text after a person label. */
    private String person(String original) throws JSONException {
        String line = norm(original);
        JSONArray employees = desktop.array("employees");
        for (int i = 0; i < employees.length(); i++) {
            String name = employees.getJSONObject(i).optString("fullName");
            if (!name.isEmpty() && line.contains(norm(name))) return name;
        }
        return label(original).matches("teslim alan|usta|personel|sofor|operator|teknisyen|yapan") ? value(original) : null;
    }

    /** The longest matching product name (or code) on a normalised line: {product, the text after it}, or null. */
    private Object[] product(String line) throws JSONException {
        JSONArray products = desktop.array("products");
        Object[] best = null;
        int bestLength = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            for (String name : new String[]{product.optString("name"), product.optString("code")}) {
                String[] tokens = norm(name).split("[^a-z0-9]+");
                List<String> parts = new ArrayList<>();
                for (String token : tokens) if (!token.isEmpty()) parts.add(Pattern.quote(token));
                if (parts.isEmpty()) continue;
                Matcher match = Pattern.compile("(?<![a-z0-9])" + String.join("[^a-z0-9]*", parts)).matcher(line);
                if (match.find() && match.end() - match.start() > bestLength) {
                    bestLength = match.end() - match.start();
                    best = new Object[]{product, line.substring(match.end())};
                }
            }
        }
        return best;
    }

    /** A document row for product from the text after its name: the quantity in the card's unit if it can be. */
    private JSONObject row(JSONObject product, String rest) throws JSONException {
        Matcher quantity = QUANTITY.matcher(rest);
        Double observed = null;
        String observedUnit = "";
        while (quantity.find()) {
            observed = decimal(quantity.group(1));
            observedUnit = quantity.group(2) == null ? "" : quantity.group(2);
            if (observed != null) break;
        }
        String unit = product.optString("unit");
        boolean sameUnit = observedUnit.isEmpty() || unit(observedUnit).equals(unit(unit));
        Double qty = observed != null && observed > 0 && sameUnit ? observed : null;
        String productId = product.getString("id");
        // A depot holding it: the one with the most stock.
        String locationId = "";
        double held = 0;
        JSONObject stock = product.optJSONObject("stock");
        for (Iterator<String> it = stock == null ? Collections.emptyIterator() : stock.keys(); it.hasNext(); ) {
            String location = it.next();
            double amount = desktop.stock(productId, location);
            if (amount > held) { locationId = location; held = amount; }
        }
        return new JSONObject().put("productId", productId).put("name", product.optString("name"))
                .put("locationId", locationId).put("qty", qty == null ? JSONObject.NULL : number(qty))
                .put("unit", unit).put("observedQty", observed == null ? JSONObject.NULL : number(observed))
                .put("observedUnit", observedUnit).put("confirmed", false);
    }

    // ---------------------------------------------------------------- external invoice from the text

    private JSONObject invoiceFields(String text, int documentYear) throws JSONException {
        List<String> originals = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.isBlank() && !norm(line).matches("-+ sayfa [0-9]+ -+")) originals.add(line.replaceAll("\\s+",
                    " ").trim());
        }
        List<String> lines = new ArrayList<>();
        for (String line : originals) lines.add(norm(line));
        JSONObject invoice = new JSONObject();
        String company = norm(desktop.data().optString("company"));
        String supplier = "", buyer = "", number = "", date = "", taxNumber = "";
        Set<String> numbers = new LinkedHashSet<>();
        BigDecimal subtotal = null, discount = null, vatTotal = null, total = null, payable = null;
        String currency = "";
        int tableStart = -1, tableEnd = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i), label = label(originals.get(i));
            if (supplier.isEmpty() && label.matches("satici|satici firma|firma|duzenleyen|tedarikci|gonderen")) {
                supplier = value(originals.get(i));
            }
            if (buyer.isEmpty() && label.matches("alici|musteri|sayin")) buyer = value(originals.get(i));
            if (buyer.isEmpty() && line.matches("sayin\\b.*")) {
                String rest = originals.get(i).replaceFirst("(?iu)^say[ıi]n[:\\s]*", "").trim();
                buyer = !rest.isEmpty() ? rest : i + 1 < originals.size() ? originals.get(i + 1) : "";
            }
            Matcher no = INVOICE_NUMBER.matcher(line);
            if (no.find()) {
                numbers.add(no.group(1).toUpperCase(Locale.ROOT));
                if (number.isEmpty()) number = no.group(1).toUpperCase(Locale.ROOT);
            }
            if (date.isEmpty() && (line.contains("fatura tarihi") || line.contains("duzenleme tarihi")
                    || label.equals("tarih"))) {
                Object[] found = date(line, true, documentYear);
                if (found != null) date = (String) found[0];
            }
            Matcher tax = TAX_NUMBER.matcher(line);
            if (taxNumber.isEmpty() && tax.find()) taxNumber = tax.group(1);
            if (tableStart < 0 && line.contains("miktar") && (line.contains("mal hizmet") || line.contains("aciklama")
                    || line.contains("urun") || line.contains("cinsi"))) tableStart = i + 1;
            boolean totalLine = line.matches("(ara |genel |mal hizmet |vergiler dahil |toplam |hesaplanan |odenecek |kdv ).*")
                    && (line.contains("toplam") || line.contains("tutar") || line.contains("kdv"));
            if (tableStart >= 0 && tableEnd < 0 && i >= tableStart && totalLine) tableEnd = i;
            BigDecimal amount = lastMoney(line);
            if (amount == null) continue;
            if (line.contains("mal hizmet toplam") || line.startsWith("ara toplam")) subtotal = amount;
            else if (line.contains("iskonto") && line.contains("toplam")) discount = amount;
            else if (line.contains("hesaplanan kdv") || line.startsWith("toplam kdv")
                    || line.startsWith("kdv tutari")) vatTotal = amount;
            else if (line.contains("odenecek")) payable = amount;
            else if (line.contains("vergiler dahil") || line.contains("genel toplam")
                    || line.contains("kdv dahil")) total = amount;
            if (totalLine && currency.isEmpty()) currency = currency(line);
        }
        if (supplier.isEmpty()) {
            for (int i = 0; i < Math.min(8, lines.size()); i++) {
                String line = lines.get(i);
                if (line.matches(".*\\b(a\\.s|ltd|sti|san|tic|ticaret|limited|anonim)\\b.*") && !line.contains(company)
                        && !company.contains(line)) {
                    supplier = originals.get(i);
                    break;
                }
            }
        }
        if (currency.isEmpty()) currency = currency(norm(text));
        if (total == null) total = payable;
        if (payable == null) payable = total;
        if (date.isEmpty()) {
            for (String line : lines) {
                Object[] found = date(line, false, documentYear);
                if (found != null) { date = (String) found[0]; break; }
            }
        }
        // The vehicle: a plate of the data set in the text.
        JSONObject vehicle = plate(text.replace('\n', ' '));
        String vehicleId = vehicle == null ? "" : vehicle.getString("id");
        // Lines between the table header and the first totals line.
        JSONArray items = new JSONArray();
        BigDecimal linesGross = BigDecimal.ZERO;
        int last = tableEnd < 0 ? lines.size() : tableEnd;
        for (int i = Math.max(0, tableStart); tableStart >= 0 && i < last; i++) {
            JSONObject item = invoiceLine(originals.get(i), lines.get(i), vehicleId);
            if (item == null) continue;
            items.put(item);
            BigDecimal net = money(item.optString("net")), vat = money(item.optString("vat"));
            if (net != null) linesGross = linesGross.add(net).add(vat == null ? BigDecimal.ZERO : vat);
        }
        BigDecimal discounted = subtotal == null ? null : subtotal.subtract(discount == null ? BigDecimal.ZERO : discount);
        invoice.put("reportDetected", numbers.size() > 1).put("supplier", supplier).put("buyer", buyer)
                .put("documentNo", number).put("date", date).put("vehicleId", vehicleId)
                .put("total", plain(total)).put("currency", currency)
                .put("voucherDate", date).put("documentDate", date)
                .put("documentSeries", number.matches("[A-Z0-9]{3}[0-9]{13}") ? number.substring(0, 3) : "")
                .put("documentSerialNo", number.matches("[A-Z0-9]{3}[0-9]{13}") ? number.substring(3) : "")
                .put("companyCode", taxNumber).put("subtotal", plain(subtotal))
                .put("documentDiscount", plain(discount == null && subtotal != null ? BigDecimal.ZERO : discount))
                .put("discountedSubtotal", plain(discounted)).put("vatTotal", plain(vatTotal))
                        .put("payable", plain(payable))
                .put("lines", items);
        JSONArray unread = new JSONArray();
        String[][] main = {{"supplier", "Faturayı kesen firma"}, {"buyer", "Alıcı"}, {"documentNo", "Fatura numarası"},
                {"date", "Fatura tarihi"}, {"total", "KDV dahil toplam"}, {"currency", "Para birimi"}};
        for (String[][] fields : new String[][][]{main, INVOICE_FIELDS}) {
            for (String[] field : fields) if (invoice.optString(field[0]).isEmpty()) unread.put(field[1]);
        }
        JSONArray issues = new JSONArray();
        if (items.length() == 0) issues.put(issue("Fatura kalemleri okunamadı; kalemleri faturadan ekleyin."));
        if (total != null && items.length() > 0 && linesGross.subtract(total).abs().compareTo(new BigDecimal("0.05")) > 0) {
            issues.put(issue("Kalemlerin KDV dahil toplamı (" + plain(linesGross.setScale(2, RoundingMode.HALF_UP))
                    + ") fatura toplamından (" + plain(total) + ") farklı; kalemleri kontrol edin."));
        }
        if (vehicleId.isEmpty()) {
            issues.put(issue("Faturada kayıtlı bir plaka bulunamadı; her kalem için araç / tesis seçin."));
        }
        if (!currency.isEmpty() && !"TRY".equals(currency)) {
            issues.put(issue("Para birimi " + currency + "; merkez bu işlemde yalnızca TRY kabul ediyor."));
        }
        invoice.put("unread", unread).put("reviewIssues", issues);
        return new JSONObject().put("documentKind", "externalInvoice").put("invoice", invoice);
    }

    /** One invoice table line as InvoiceLineEditor reads it, or null when it holds no quantity or amount. */
    private JSONObject invoiceLine(String original, String line, String invoiceVehicleId) throws JSONException {
        Matcher quantity = Pattern.compile("(?<![a-z0-9.,])([0-9]+(?:,[0-9]+)?)\\s*\\|?\\s*(adet|ad|litre|lt|l|kg|saat|set|takim|paket|metre|mt|m|gun|ay)(?![a-z0-9])").matcher(line);
        List<BigDecimal> amounts = new ArrayList<>();
        Matcher money = MONEY.matcher(line);
        int qtyEnd = 0;
        boolean hasQty = quantity.find();
        if (hasQty) qtyEnd = quantity.end();
        money.region(qtyEnd, line.length());
        while (money.find()) amounts.add(money(money.group(1)));
        if (!hasQty || amounts.isEmpty()) return null;
        // norm keeps the length of Turkish text, so the match's index points into the original too.
        String source = original.length() == line.length() ? original : line;
        String description = source.substring(0, quantity.start())
                .replaceAll("^\\s*[0-9]{1,3}\\s*[|.)-]?\\s*", "").replace("|", " ").replaceAll("\\s+", " ").trim();
        if (description.isEmpty()) return null;
        BigDecimal qty = money(quantity.group(1));
        BigDecimal unitPrice = amounts.get(0);
        Matcher rate = VAT_RATE.matcher(line);
        String vatRate = rate.find() ? (rate.group(1) != null ? rate.group(1) : rate.group(2)) : "";
        JSONArray calculated = new JSONArray();
        BigDecimal net;
        if (amounts.size() >= 2) net = amounts.get(amounts.size() - 1);
        else {
            net = qty.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
            calculated.put("net");
        }
        BigDecimal vat = null;
        if (!vatRate.isEmpty()) {
            vat = net.multiply(new BigDecimal(vatRate)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            calculated.put("vat");
        }
        JSONObject vehicle = plate(original);
        JSONObject item = new JSONObject().put("code", "").put("description", description).put("detail", "")
                .put("qty", plain(qty)).put("unit", unitLabel(quantity.group(2))).put("unitPrice", plain(unitPrice))
                .put("discount", "").put("vatRate", vatRate).put("net", plain(net)).put("vat", plain(vat))
                .put("vehicleId", vehicle != null ? vehicle.getString("id") : invoiceVehicleId);
        if (calculated.length() > 0) item.put("lineEvidence", new JSONObject().put("calculated", calculated));
        return item;
    }

    private static JSONObject issue(String message) throws JSONException {
        return new JSONObject().put("message", message);
    }

    private static String currency(String line) {
        if (line.matches(".*(\\btl\\b|\\btry\\b|₺|turk lirasi).*")) return "TRY";
        if (line.matches(".*(\\beur\\b|€|euro).*")) return "EUR";
        if (line.matches(".*(\\busd\\b|\\$|dolar).*")) return "USD";
        return "";
    }

    // ---------------------------------------------------------------- document-read (advanced reading)

    private Reply read(Call call) throws Exception {
        Reply refused = refused();
        if (refused != null) return refused;
        String requestId = call.body.optString("requestId"), fingerprint = call.body.optString("fingerprint");
        if (!requestId.matches("[0-9a-f-]{36}")) return Reply.error(400, "Okuma isteği kimliği geçersiz.");
        if (!fingerprint.matches("[0-9a-f]{64}")) return Reply.error(400, "Evrak parmak izi geçersiz.");
        if (!call.body.optBoolean("consent")) {
            return Reply.error(400, "Gelişmiş okuma için evrakın gönderilmesine onay verin.");
        }
        JSONObject done = reads.get(requestId);
        if (done != null) {
            return fingerprint.equals(done.getString("fingerprint")) ? Reply.ok(new JSONObject(done.toString()))
                    : Reply.error(409, "Bu okuma kimliği başka bir evrak için kullanıldı. Yeniden okutun.");
        }
        JSONArray pages = call.body.optJSONArray("pages");
        if (pages == null || pages.length() < 1 || pages.length() > 5) return Reply.error(400, "1–5 sayfa gönderin.");
        List<byte[]> images = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < pages.length(); i++) {
            byte[] image;
            try { image = Base64.getDecoder().decode(pages.optString(i)); }
            catch (IllegalArgumentException e) { return Reply.error(400, (i + 1) + ". sayfa okunamadı."); }
            if (image.length > 3 * 1024 * 1024) return Reply.error(413, (i + 1) + ". sayfa 3 MB sınırını aşıyor.");
            total += image.length;
            images.add(image);
        }
        if (total > 8 * 1024 * 1024) return Reply.error(413, "Sayfalar toplam 8 MB sınırını aşıyor.");
        StringBuilder text = new StringBuilder();
        int lines = 0;
        for (int i = 0; i < images.size(); i++) {
            BufferedImage page = ImageIO.read(new ByteArrayInputStream(images.get(i)));
            if (page == null) return Reply.error(400, (i + 1) + ". sayfa görüntü olarak açılamadı.");
            File png = File.createTempFile("document-read-", ".png");
            String pageText;
            try {
                ImageIO.write(page, "png", png);
                pageText = TesseractOcr.text(TesseractOcr.read(png.toPath()));
            } catch (Exception e) {
                return Reply.error(502, "Okuma servisi yanıt vermedi. Yeniden deneyin.");
            } finally {
                png.delete();
            }
            if (i > 0) text.append("\n--- SAYFA ").append(i + 1).append(" ---\n");
            text.append(pageText);
            lines += pageText.isEmpty() ? 0 : pageText.split("\n").length;
        }
        if (text.toString().trim().isEmpty()) {
            return Reply.error(422, "Evrakta okunabilir yazı bulunamadı. Daha net bir fotoğraf seçin.");
        }
        if (text.length() > 18_000) return Reply.error(413, "Okunan metin 18.000 karakteri aşıyor. Sayfaları ayrı okutun.");
        JSONObject reply = new JSONObject().put("requestId", requestId).put("fingerprint", fingerprint)
                .put("text", text.toString())
                .put("details", images.size() + " sayfa · " + lines
                        + " metin satırı (gelişmiş okuma)\nPlaka, tarih ve miktarları evrak görüntüsüyle karşılaştırın.");
        reads.put(requestId, reply);
        return Reply.ok(new JSONObject(reply.toString()));
    }

    // ---------------------------------------------------------------- document-preview

    private Reply preview(Call call) throws Exception {
        Reply refused = refused();
        if (refused != null) return refused;
        JSONObject body = call.body;
        if (!"document".equals(body.optString("mode"))) return Reply.error(400, "Evrak önizlemesi biçimi geçersiz.");
        String resetToken = body.optString("resetToken");
        if (!resetToken.isEmpty() && !resetToken.equals(desktop.resetToken())) {
            return Reply.error(409, "Bilgisayarda terminal sıfırlandı. Evrakı yeniden tarayın.");
        }
        if (!body.optString("documentId").matches("[0-9a-f]{64}")) {
            return Reply.error(400, "Evrak kimliği geçersiz. Evrakı yeniden tarayın.");
        }
        return "externalInvoice".equals(body.optString("documentKind")) ? invoicePreview(call) : orderPreview(body);
    }

    /** Work orders from paper: every group becomes one vehicle work order with its lines; stock is taken out. */
    private Reply orderPreview(JSONObject body) throws Exception {
        if (body.optInt("formatVersion") != 4) {
            return Reply.error(400, "Evrak biçimi desteklenmiyor. Uygulamayı güncelleyin.");
        }
        String documentId = body.getString("documentId");
        JSONArray jobs = desktop.array("jobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            if (documentId.equals(job.optString("documentId"))) {
                return Reply.error(409, "Bu evrak daha önce kaydedildi: " + job.optString("number") + ".");
            }
        }
        JSONArray groups = body.optJSONArray("groups");
        if (groups == null || groups.length() == 0) return Reply.error(400, "Evrakta iş emri grubu yok.");
        if (groups.length() > 20) return Reply.error(400, "Tek evrakta en fazla 20 iş emri oluşturulabilir.");
        if (!body.optBoolean("reviewed")) return Reply.error(409, "İş emri kağıtlarını evrakla karşılaştırıp doğrulayın.");
        Map<String, Double> wanted = new LinkedHashMap<>(); // productId|locationId -> qty over all groups
        JSONArray orders = new JSONArray(), lines = new JSONArray();
        Set<String> days = new HashSet<>();
        for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.getJSONObject(g);
            String where = groups.length() > 1 ? (g + 1) + ". iş emri: " : "";
            JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), group.optString("vehicleId"));
            if (vehicle == null || !vehicle.optBoolean("active", true)) {
                return Reply.error(409, where + "Araç / tesis bulunamadı veya pasif.");
            }
            String plate = vehicle.optString("plate");
            LocalDate date = iso(group.optString("date"));
            if (date == null) return Reply.error(400, where + plate + " için geçerli bir tarih girin.");
            if (date.isAfter(LocalDate.now())) {
                return Reply.error(400, where + plate + " için ileri tarihli iş emri açılamaz.");
            }
            String endText = group.optString("endDate");
            LocalDate end = endText.isEmpty() ? null : iso(endText);
            if (!endText.isEmpty() && (end == null || end.isBefore(date))) {
                return Reply.error(400, where + "Bitiş tarihi başlangıçtan önce olamaz.");
            }
            if (!days.add(vehicle.getString("id") + "|" + date)) {
                return Reply.error(400, where + plate + " için aynı gün iki iş emri var; günleri birleştirin.");
            }
            if (group.optString("title").trim().isEmpty()) return Reply.error(400, where + "İş emrinin konusunu girin.");
            if (!group.optBoolean("reviewed")) {
                return Reply.error(409, where + plate + " iş emri kağıdı henüz doğrulanmadı.");
            }
            JSONObject meters = vehicle.optJSONObject("meterRequirements");
            boolean optional = meters == null || meters.optBoolean("optional");
            for (String meter : new String[]{"km", "hours"}) {
                Object value = group.opt(meter);
                boolean missing = value == null || value == JSONObject.NULL;
                if (!missing && (!(value instanceof Number) || ((Number) value).doubleValue() < 0)) {
                    return Reply.error(400, where + "KM / motor saati sıfır veya pozitif olmalı.");
                }
                if (missing && !optional && meters.optBoolean(meter)) {
                    String what = "km".equals(meter) ? "KM" : "motor saati";
                    return Reply.error(400, where + plate + " için " + what + " girin.");
                }
            }
            JSONArray rows = group.optJSONArray("rows");
            if (rows == null || rows.length() == 0) {
                return Reply.error(400, where + plate + " için en az bir malzeme ekleyin.");
            }
            if (rows.length() > 40) return Reply.error(400, where + "En fazla 40 malzeme satırı olabilir.");
            JSONArray orderLines = new JSONArray();
            for (int r = 0; r < rows.length(); r++) {
                JSONObject row = rows.getJSONObject(r);
                String at = where + (r + 1) + ". malzeme: ";
                JSONObject product = StandInDesktop.find(desktop.array("products"), row.optString("productId"));
                if (product == null) return Reply.error(409, at + "Malzeme kartı bulunamadı.");
                JSONObject location = StandInDesktop.find(desktop.array("locations"), row.optString("locationId"));
                if (location == null) return Reply.error(409, at + "Depo bulunamadı.");
                double qty = row.optDouble("qty", Double.NaN);
                if (!(row.opt("qty") instanceof Number) || !Double.isFinite(qty) || qty <= 0) {
                    return Reply.error(400, at + "Miktar sıfırdan büyük olmalı.");
                }
                if (!row.optBoolean("confirmed")) return Reply.error(409, at + "Satır evrakla doğrulanmadı.");
                wanted.merge(product.getString("id") + "|" + location.getString("id"), qty, Double::sum);
                JSONObject line = new JSONObject().put("productId", product.getString("id"))
                        .put("productName", product.optString("name")).put("qty", number(qty))
                        .put("unit", product.optString("unit")).put("size", product.optString("size"))
                        .put("locationId", location.getString("id")).put("locationName", location.optString("name"))
                        .put("plate", plate).put("date", date.toString());
                orderLines.put(line);
                lines.put(line);
            }
            orders.put(new JSONObject().put("vehicleId", vehicle.getString("id")).put("plate", plate)
                    .put("date", date.toString()).put("endDate", end == null ? "" : end.toString())
                    .put("title", group.optString("title").trim()).put("description", group.optString("description"))
                    .put("time", group.optString("time")).put("assignedTo", group.optString("assignedTo"))
                    .put("km", group.opt("km")).put("hours", group.opt("hours")).put("lines", orderLines));
        }
        for (Map.Entry<String, Double> entry : wanted.entrySet()) {
            String[] key = entry.getKey().split("\\|");
            double stock = desktop.stock(key[0], key[1]);
            if (stock + 1e-9 < entry.getValue()) {
                JSONObject product = StandInDesktop.find(desktop.array("products"), key[0]);
                JSONObject location = StandInDesktop.find(desktop.array("locations"), key[1]);
                String unit = product.optString("unit");
                return Reply.error(409, "Yetersiz stok: " + product.optString("name") + " · " + location.optString("name")
                        + " (stok " + number(stock) + " " + unit + ", istenen " + number(entry.getValue()) + " " + unit + ").");
            }
        }
        JSONObject first = orders.getJSONObject(0);
        JSONObject summary = new JSONObject().put("mode", "document").put("documentNo", body.optString("documentNo"))
                .put("orderCount", orders.length())
                .put("plate", orders.length() == 1 ? first.getString("plate") : orders.length() + " iş emri")
                .put("date", first.getString("date")).put("lineCount", lines.length()).put("lines", lines)
                .put("orders", orders);
        JSONObject quoted = new JSONObject(summary.toString());
        String quoteId = desktop.quote(summary, () -> createOrders(documentId, body.optString("documentNo"), quoted));
        return Reply.ok(new JSONObject().put("quoteId", quoteId).put("summary", summary));
    }

    /** Commits a work-order document: one vehicle work order per group in jobs, stock out of each line's depot. */
    private JSONObject createOrders(String documentId, String documentNo, JSONObject quoted) throws Exception {
        JSONArray jobs = desktop.array("jobs");
        if (!desktop.data().has("jobs")) desktop.data().put("jobs", jobs);
        JSONArray orders = quoted.getJSONArray("orders"), lines = new JSONArray();
        List<String> numbers = new ArrayList<>(), plates = new ArrayList<>();
        JSONObject lastOrder = null;
        String now = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            String number = nextJobNumber(jobs), id = "job-" + UUID.randomUUID().toString().substring(0, 8);
            JSONArray jobLines = new JSONArray();
            JSONArray orderLines = order.getJSONArray("lines");
            for (int j = 0; j < orderLines.length(); j++) {
                JSONObject line = orderLines.getJSONObject(j);
                desktop.addStock(line.getString("productId"), line.getString("locationId"), -line.getDouble("qty"));
                JSONObject jobLine = new JSONObject(line.toString()).put("id", id + "-" + (j + 1))
                        .put("name", line.getString("productName")).put("canEdit", true).put("canRemove", true)
                        .put("createdAt", now);
                jobLines.put(jobLine);
                lines.put(jobLine);
            }
            JSONObject job = new JSONObject().put("id", id).put("number", number)
                    .put("vehicleId", order.getString("vehicleId")).put("title", order.getString("title"))
                    .put("date", order.getString("date")).put("endDate", order.getString("endDate"))
                    .put("time", order.getString("time")).put("assignedTo", order.getString("assignedTo"))
                    .put("description", order.getString("description")).put("km", order.opt("km"))
                    .put("hours", order.opt("hours")).put("supplyKind", "").put("periodicLubrication", false).put("automaticForDevice", false)
                    .put("orderCategory", "vehicle").put("documentId", documentId).put("documentNo", documentNo)
                    .put("createdAt", now).put("lines", jobLines);
            jobs.put(job);
            numbers.add(number);
            plates.add(order.getString("plate"));
            lastOrder = new JSONObject(job.toString()).put("mode", "vehicle").put("state", "open").put("editable", true)
                    .put("locationId", jobLines.getJSONObject(0).getString("locationId"));
        }
        desktop.touch();
        JSONObject summary = new JSONObject().put("mode", "document").put("orderCount", numbers.size())
                .put("orderNumber", String.join(", ", numbers)).put("orderLabel", String.join(", ", plates))
                .put("date", orders.getJSONObject(0).getString("date")).put("lines", lines)
                .put("lineCount", lines.length());
        return new JSONObject().put("documentOrderCreated", true).put("documentOrderOpen", true)
                .put("summary", summary).put("lastOrder", lastOrder);
    }

    /** The next work-order number İE-<year>-NNNN after the highest one in jobs. */
    private static String nextJobNumber(JSONArray jobs) {
        int year = LocalDate.now().getYear(), highest = 0;
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.optJSONObject(i);
            Matcher number = JOB_NUMBER.matcher(job == null ? "" : job.optString("number"));
            if (number.find()) highest = Math.max(highest, Integer.parseInt(number.group(1)));
        }
        return String.format(Locale.ROOT, "İE-%d-%04d", year, highest + 1);
    }

    /** The external invoice (Hizmet / İşçilik): checks its header and lines; the commit stores an invoice record. */
    private Reply invoicePreview(Call call) throws Exception {
        JSONObject body = call.body;
        String currency = body.optString("currency").trim().toUpperCase(Locale.ROOT);
        if (!"TRY".equals(currency)) return Reply.error(409, "Merkez bu işlemde yalnızca TRY destekliyor.");
        String supplier = body.optString("supplier").trim(),
                number = body.optString("documentNo").trim().toUpperCase(Locale.ROOT);
        if (supplier.isEmpty()) return Reply.error(400, "Faturayı kesen firmayı girin.");
        if (number.isEmpty()) return Reply.error(400, "Fatura numarasını girin.");
        LocalDate date = anyDate(body.optString("date"));
        if (date == null) return Reply.error(400, "Fatura tarihini gg.aa.yyyy biçiminde girin.");
        if (date.isAfter(LocalDate.now())) return Reply.error(400, "Fatura tarihi ileri bir gün olamaz.");
        BigDecimal total = money(body.optString("total"));
        if (total == null || total.signum() <= 0) return Reply.error(400, "Faturadaki KDV dahil toplamı girin.");
        JSONArray records = desktop.array("invoiceRecords");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (number.equals(record.optString("documentNo"))
                    && norm(supplier).equals(norm(record.optString("supplier")))) {
                return Reply.error(409, "Bu fatura daha önce kaydedildi (" + record.optString("recordId") + ").");
            }
        }
        JSONArray lines = body.optJSONArray("lines");
        if (lines == null || lines.length() == 0) return Reply.error(400, "En az bir fatura kalemi ekleyin.");
        if (lines.length() > 100) return Reply.error(400, "En fazla 100 kalem olabilir.");
        JSONArray clean = new JSONArray();
        BigDecimal gross = BigDecimal.ZERO;
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            String at = (i + 1) + ". kalem: ";
            if (line == null) return Reply.error(400, at + "Kalem geçersiz.");
            JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), line.optString("vehicleId"));
            if (vehicle == null) return Reply.error(409, at + "Araç / tesis bulunamadı.");
            String description = line.optString("description").trim();
            if (description.isEmpty()) return Reply.error(400, at + "Mal / hizmet adını girin.");
            BigDecimal qty = money(line.optString("qty"));
            if (qty == null || qty.signum() <= 0) return Reply.error(400, at + "Miktar sıfırdan büyük olmalı.");
            if (line.optString("unit").trim().isEmpty()) return Reply.error(400, at + "Birimi girin.");
            BigDecimal unitPrice = money(line.optString("unitPrice")), discount = money(line.optString("discount"));
            BigDecimal rate = money(line.optString("vatRate")), net = money(line.optString("net")),
                    vat = money(line.optString("vat"));
            if (rate != null && (rate.signum() < 0 || rate.compareTo(new BigDecimal(100)) > 0)) {
                return Reply.error(400, at + "KDV oranı 0–100 arasında olmalı.");
            }
            if (net == null && unitPrice != null) {
                net = qty.multiply(unitPrice).subtract(discount == null ? BigDecimal.ZERO : discount).setScale(2,
                        RoundingMode.HALF_UP);
            }
            if (net == null || net.signum() < 0) return Reply.error(400, at + "Birim fiyat veya KDV hariç tutarı girin.");
            if (vat == null) vat = rate == null ? BigDecimal.ZERO : net.multiply(rate).divide(new BigDecimal(100), 2,
                    RoundingMode.HALF_UP);
            gross = gross.add(net).add(vat);
            if (!plates.contains(vehicle.optString("plate"))) plates.add(vehicle.optString("plate"));
            clean.put(new JSONObject(line.toString()).put("plate", vehicle.optString("plate")).put("net", plain(net))
                    .put("vat", plain(vat)));
        }
        JSONObject summary = new JSONObject().put("mode", "externalInvoice").put("supplier", supplier)
                .put("buyer", body.optString("buyer")).put("documentNo", number).put("date", date.toString())
                .put("currency", currency).put("total", plain(total)).put("linesTotal", plain(gross))
                .put("lineCount", clean.length()).put("plate", String.join(", ", plates));
        if (gross.subtract(total).abs().compareTo(new BigDecimal("0.05")) > 0) {
            summary.put("warning", "Kalemlerin KDV dahil toplamı " + plain(gross) + " TL, fatura toplamı "
                    + plain(total) + " TL.");
        }
        JSONObject record = new JSONObject(summary.toString()).put("lines", clean)
                .put("documentId", body.getString("documentId")).put("vehicleId", body.optString("vehicleId")).put("deviceId", call.deviceId)
                .put("sourceText", body.optString("sourceText"));
        for (String[] field : INVOICE_FIELDS) record.put(field[0], body.optString(field[0]));
        String quoteId = desktop.quote(summary, () -> saveInvoice(record));
        return Reply.ok(new JSONObject().put("quoteId", quoteId).put("summary", summary));
    }

    private JSONObject saveInvoice(JSONObject record) throws Exception {
        JSONArray records = desktop.array("invoiceRecords");
        if (!desktop.data().has("invoiceRecords")) desktop.data().put("invoiceRecords", records);
        String recordId = String.format(Locale.ROOT, "HI-%d-%04d", LocalDate.now().getYear(), records.length() + 1);
        JSONObject saved = new JSONObject(record.toString()).put("recordId", recordId).put("status", "Kaydedildi")
                .put("savedAt", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        records.put(saved);
        JSONObject summary = new JSONObject(saved.toString());
        summary.remove("sourceText");
        summary.remove("lines");
        summary.remove("deviceId");
        return new JSONObject().put("externalInvoiceSaved", true).put("recordId", recordId).put("summary", summary);
    }

    // ---------------------------------------------------------------- invoice-record

    private Reply invoiceRecord(Call call) throws Exception {
        Reply refused = refused();
        if (refused != null) return refused;
        String recordId = call.body.optString("recordId");
        JSONObject record = null;
        JSONArray records = desktop.array("invoiceRecords");
        for (int i = 0; i < records.length(); i++) {
            if (recordId.equals(records.getJSONObject(i).optString("recordId"))) record = records.getJSONObject(i);
        }
        if (record == null) return Reply.error(404, "Hizmet / İşçilik kaydı bulunamadı.");
        JSONObject reply = new JSONObject(record.toString()).put("recordId", recordId);
        reply.remove("sourceText");
        reply.remove("deviceId");
        return Reply.ok(reply);
    }

    // ---------------------------------------------------------------- text helpers

    /** Lower case by Turkish rules, marks removed, ı as i, spaces collapsed. */
    static String norm(String text) {
        return Normalizer.normalize(text.toLowerCase(TR), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('ı', 'i').replaceAll("\\s+", " ").trim();
    }

    /** Letters and digits only, normalised. */
    private static String compact(String text) { return norm(text).replaceAll("[^a-z0-9]", ""); }

    /** The normalised text before the first colon of a line ("" when it has none). */
    private static String label(String original) {
        int colon = original.indexOf(':');
        return colon < 0 ? "" : norm(original.substring(0, colon).replace("|", " ")).replaceAll("[^a-z0-9 ]", "").trim();
    }

    /** The text after the first colon of a line. */
    private static String value(String original) {
        int colon = original.indexOf(':');
        return colon < 0 ? "" : original.substring(colon + 1).replace("|", " ").replaceAll("\\s+", " ").trim();
    }

    /** A unit as the app compares them (TerminalViewModel.documentUnit). */
    private static String unit(String value) {
        String unit = value.trim().toLowerCase(TR).replace(".", "");
        switch (unit) {
            case "ad": return "adet";
            case "kilogram": return "kg";
            case "gr": case "g": return "gram";
            case "l": case "lt": case "ltr": case "liter": return "litre";
            case "mililitre": return "ml";
            case "m": case "mt": return "metre";
            case "çift": return "cift";
            default: return unit;
        }
    }

    private static String unitLabel(String unit) {
        switch (unit(unit)) {
            case "adet": return "Adet";
            case "litre": return "L";
            case "metre": return "m";
            default: return unit.substring(0, 1).toUpperCase(TR) + unit.substring(1);
        }
    }

    /** A number as written on paper: 152.340 and 1.250,5 in the Turkish way, 12.5 and 12,5 as decimals. */
    private static Double decimal(String text) {
        BigDecimal value = money(text);
        return value == null ? null : value.doubleValue();
    }

    /** A number as written on paper, or null. */
    private static BigDecimal money(String text) {
        String value = text == null ? "" : text.replaceAll("[\\s₺]|tl|TL|TRY", "").replaceAll("[.,]+$", "");
        if (!value.matches("[0-9][0-9.,]*")) return null;
        int dot = value.lastIndexOf('.'), comma = value.lastIndexOf(',');
        if (dot >= 0 && comma >= 0) {
            value = comma > dot ? value.replace(".", "").replace(',', '.') : value.replace(",", "");
        } else if (comma >= 0) {
            value = value.matches("[0-9]{1,3}(,[0-9]{3}){2,}") ? value.replace(",", "") : value.replace(',', '.');
        } else if (dot >= 0 && value.matches("[0-9]{1,3}(\\.[0-9]{3})+")) {
            value = value.replace(".", "");
        }
        try { return new BigDecimal(value); } catch (NumberFormatException e) { return null; }
    }

    private static BigDecimal lastMoney(String line) {
        Matcher money = MONEY.matcher(line);
        BigDecimal last = null;
        while (money.find()) last = money(money.group(1));
        return last;
    }

    /** A decimal without trailing zeros ("" for none): 2500.00 is "2500", 12.50 is "12.5". */
    private static String plain(BigDecimal value) {
        if (value == null) return "";
        BigDecimal stripped = value.stripTrailingZeros();
        return (stripped.scale() < 0 ? stripped.setScale(0) : stripped).toPlainString();
    }

    /** A whole number as a long, so the app shows 152340 rather than 152340.0. */
    private static Object number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? (Object) (long) value : (Object) value;
    }

    private static LocalDate iso(String value) {
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
        try {
            LocalDate date = LocalDate.parse(value);
            return date.getYear() >= 1900 && date.getYear() <= 2099 ? date : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** An invoice date as the user may type it: yyyy-mm-dd or dd.mm.yyyy. */
    private static LocalDate anyDate(String value) {
        LocalDate date = iso(value.trim());
        if (date != null) return date;
        Object[] found = date(norm(value), false, 0);
        return found == null ? null : iso((String) found[0]);
    }
}
