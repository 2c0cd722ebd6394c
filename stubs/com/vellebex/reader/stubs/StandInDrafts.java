// STAND-IN for the desktop's external service drafts routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

import com.vellebex.reader.stubs.StandInDesktop.Call;
import com.vellebex.reader.stubs.StandInDesktop.Reply;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Phone-owned external paperwork drafts (invoice / despatch note of an outside service):
 * POST /terminal/external-service-draft/parse       {context, base64, sha256} (UBL-TR XML)
 *      -> {ok, kind: invoice|despatch, documentId: sha256, draft: {header fields…, lines, reviewIssues}}
 * POST /terminal/external-service-draft/parse-text  {context, kind, text} (OCR text or a cropped table)
 *      -> {ok, kind, draft: {header fields found…, lines (≤100), lineEvidence, reviewIssues}}
 * POST /terminal/external-service-draft/validate    the send envelope -> {ok:true} or 400 {error}
 * POST /terminal/external-service-draft             the send envelope -> {ok, requestId, id, revision}
 *      (the same requestId answers the same reply; a retired one 409 {notSaved, code REQUEST_RETIRED})
 * POST /terminal/external-service-draft/resolve     {context, requestId}
 *      -> {ok, saved:true, id, revision} or {ok, saved:false, retired:true, notSaved:true} (retires it)
 */
final class StandInDrafts {
    private static final String[] METER_KEYS = {"vehicleKm", "serviceKm", "engineHours"};
    private static final String[] MONEY_KEYS = {"subtotal", "documentDiscount", "discountedSubtotal", "vatTotal",
            "total", "payable", "withholding", "otv", "gekap", "otherTaxes"};
    private static final Pattern AMOUNT = Pattern.compile("(?<![0-9.,])[0-9]{1,3}(?:\\.[0-9]{3})*(?:,[0-9]{1,6})?(?![0-9])"
            + "|(?<![0-9.,])[0-9]+(?:[.,][0-9]{1,6})?(?![0-9])");
    private static final Pattern QTY_UNIT = Pattern.compile(
            "(?iu)(?<![0-9.,])([0-9]+(?:[.,][0-9]{1,6})?)\\s*(adet|ad|litre|lt|l|kg|metre|mt|m|paket|pk|takım|set|saat|sa)(?![\\p{L}])");

    private final StandInDesktop desktop;
    /** requestId -> the stored draft: {id, revision, reply, envelope}. */
    private final Map<String, JSONObject> saved = new HashMap<>();
    /** Requests the phone asked about that were not saved: they stay closed for good. */
    private final Set<String> retired = new HashSet<>();

    StandInDrafts(StandInDesktop desktop) {
        this.desktop = desktop;
        desktop.route("POST", "/terminal/external-service-draft/parse", this::parse);
        desktop.route("POST", "/terminal/external-service-draft/parse-text", this::parseText);
        desktop.route("POST", "/terminal/external-service-draft/validate", call -> {
            String error = check(call);
            return error != null ? Reply.error(400, error) : Reply.ok(new JSONObject().put("ok", true));
        });
        desktop.route("POST", "/terminal/external-service-draft", this::send);
        desktop.route("POST", "/terminal/external-service-draft/resolve", this::resolve);
    }

    // ---------------------------------------------------------------- parse (XML)

    private Reply parse(Call call) throws Exception {
        String context = context(call);
        if (context != null) return Reply.error(400, context);
        byte[] xml;
        try { xml = Base64.getDecoder().decode(call.body.optString("base64")); }
        catch (IllegalArgumentException e) { return Reply.error(400, "XML dosyası okunamadı."); }
        String sha = call.body.optString("sha256");
        if (xml.length == 0 || xml.length > 2_097_152) return Reply.error(400, "XML dosyası en fazla 2 MB olabilir.");
        if (!sha.equals(StandInDesktop.sha256Hex(xml))) return Reply.error(400, "XML özeti uyuşmuyor.");
        Document doc;
        try { doc = xml(xml); }
        catch (Exception e) { return Reply.error(400, "XML dosyası okunamadı."); }
        Element root = doc.getDocumentElement();
        String kind = "Invoice".equals(root.getLocalName()) ? "invoice"
                : "DespatchAdvice".equals(root.getLocalName()) ? "despatch" : "";
        if (kind.isEmpty() || root.getNamespaceURI() == null
                || !root.getNamespaceURI().startsWith("urn:oasis:names:specification:ubl:schema:xsd:")) {
            return Reply.error(400, "Dosya UBL-TR e-Fatura veya e-İrsaliye değil.");
        }
        boolean invoice = kind.equals("invoice");
        JSONObject draft = new JSONObject()
                .put("documentNo", text(root, "ID")).put("documentDate", text(root, "IssueDate"))
                .put("supplier", party(first(root, invoice ? "AccountingSupplierParty" : "DespatchSupplierParty")))
                .put("buyer", party(first(root, invoice ? "AccountingCustomerParty" : "DeliveryCustomerParty")));
        JSONArray issues = new JSONArray();
        JSONArray lines = new JSONArray();
        String vehicleId = vehicleIn(root.getTextContent());
        if (!vehicleId.isEmpty()) draft.put("headerVehicleId", vehicleId);
        if (invoice) {
            String currency = text(root, "DocumentCurrencyCode").toUpperCase(Locale.ROOT);
            Element totals = first(root, "LegalMonetaryTotal");
            draft.put("currency", currency)
                    .put("subtotal", money(text(totals, "LineExtensionAmount")))
                    .put("documentDiscount", money(text(totals, "AllowanceTotalAmount")))
                    .put("discountedSubtotal", money(text(totals, "TaxExclusiveAmount")))
                    .put("vatTotal", money(tax(root, true, "0015")))
                    .put("otv", money(tax(root, true, "0071")))
                    .put("withholding", money(text(first(root, "WithholdingTaxTotal"), "TaxAmount")))
                    .put("total", money(text(totals, "TaxInclusiveAmount")))
                    .put("payable", money(text(totals, "PayableAmount")));
            if (!currency.isEmpty() && !currency.equals("TRY")) {
                issues.put(issue("Belge para birimi " + currency + "; merkez yalnızca TRY kabul ediyor."));
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (Element row : children(root, "InvoiceLine")) {
                Element item = first(row, "Item");
                Element quantity = first(row, "InvoicedQuantity");
                JSONObject line = new JSONObject()
                        .put("code", itemCode(item)).put("description", text(item, "Name"))
                        .put("detail", text(item, "Description"))
                        .put("qty", decimal(quantity == null ? "" : quantity.getTextContent(), 6))
                        .put("unit", unit(quantity)).put("unitPrice", decimal(text(first(row, "Price"), "PriceAmount"), 6))
                        .put("net", money(text(row, "LineExtensionAmount")))
                        .put("vat", money(tax(row, false, "0015"))).put("vatRate", vatRate(row));
                Element allowance = first(row, "AllowanceCharge");
                if (allowance != null && "false".equals(text(allowance, "ChargeIndicator"))) {
                    line.put("discount", money(text(allowance, "Amount")));
                    String factor = text(allowance, "MultiplierFactorNumeric");
                    if (!factor.isEmpty()) line.put("discountRate", money(new BigDecimal(factor).movePointRight(2).toPlainString()));
                }
                if (!vehicleId.isEmpty()) line.put("vehicleId", vehicleId);
                if (!line.isNull("net")) sum = sum.add(new BigDecimal(line.getString("net")));
                lines.put(line);
            }
            if (!draft.isNull("subtotal") && sum.compareTo(new BigDecimal(draft.getString("subtotal"))) != 0) {
                issues.put(issue("Kalem tutarlarının toplamı mal / hizmet toplamı ile uyuşmuyor."));
            }
        } else {
            for (Element row : children(root, "DespatchLine")) {
                Element item = first(row, "Item");
                Element quantity = first(row, "DeliveredQuantity");
                JSONObject line = new JSONObject().put("code", itemCode(item)).put("description", text(item, "Name"))
                        .put("detail", text(item, "Description"))
                        .put("qty", decimal(quantity == null ? "" : quantity.getTextContent(), 6)).put("unit", unit(quantity));
                if (!vehicleId.isEmpty()) line.put("vehicleId", vehicleId);
                lines.put(line);
            }
        }
        if (lines.length() == 0) issues.put(issue("Belgede kalem bulunamadı."));
        if (vehicleId.isEmpty()) issues.put(issue("Belgede kayıtlı bir araç plakası bulunamadı; kalemlere araç seçin."));
        draft.put("lines", lines).put("reviewIssues", issues);
        return Reply.ok(new JSONObject().put("ok", true).put("kind", kind).put("documentId", sha).put("draft", draft));
    }

    /** Parses without DOCTYPEs or external entities. */
    private static Document xml(byte[] bytes) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && name.equals(element.getLocalName())) out.add(element);
        }
        return out;
    }

    private static Element first(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The trimmed text of the first direct child called name ("" if none). */
    private static String text(Element parent, String name) {
        Element child = first(parent, name);
        return child == null ? "" : child.getTextContent().trim();
    }

    private static String party(Element role) {
        Element party = first(role, "Party");
        String name = text(first(party, "PartyName"), "Name");
        if (!name.isEmpty()) return name;
        Element person = first(party, "Person");
        return (text(person, "FirstName") + " " + text(person, "FamilyName")).trim();
    }

    private static String itemCode(Element item) {
        for (String scheme : new String[]{"SellersItemIdentification", "ManufacturersItemIdentification", "BuyersItemIdentification"}) {
            String id = text(first(item, scheme), "ID");
            if (!id.isEmpty()) return id;
        }
        return "";
    }

    /** The tax amount of one tax type (0015 is KDV, 0071 ÖTV) over a TaxTotal's subtotals. */
    private static String tax(Element parent, boolean sum, String code) {
        BigDecimal total = null;
        for (Element taxTotal : children(parent, "TaxTotal")) {
            for (Element sub : children(taxTotal, "TaxSubtotal")) {
                if (!code.equals(text(first(first(sub, "TaxCategory"), "TaxScheme"), "TaxTypeCode"))) continue;
                String amount = text(sub, "TaxAmount");
                if (amount.isEmpty()) continue;
                total = (total == null ? BigDecimal.ZERO : total).add(new BigDecimal(amount));
                if (!sum) return total.toPlainString();
            }
        }
        return total == null ? "" : total.toPlainString();
    }

    private static String vatRate(Element row) {
        for (Element taxTotal : children(row, "TaxTotal")) {
            for (Element sub : children(taxTotal, "TaxSubtotal")) {
                if ("0015".equals(text(first(first(sub, "TaxCategory"), "TaxScheme"), "TaxTypeCode"))) {
                    return money(text(sub, "Percent"));
                }
            }
        }
        return null;
    }

    /** UN/ECE unit codes as the desktop names them. */
    private static String unit(Element quantity) {
        String code = quantity == null ? "" : quantity.getAttribute("unitCode");
        switch (code) {
            case "C62": case "NIU": case "EA": return "Adet";
            case "LTR": return "Litre";
            case "KGM": return "Kg";
            case "MTR": return "Metre";
            case "HUR": return "Saat";
            case "SET": return "Set";
            case "PA": return "Paket";
            default: return code;
        }
    }

    // ---------------------------------------------------------------- parse-text (OCR)

    private Reply parseText(Call call) throws Exception {
        String context = context(call);
        if (context != null) return Reply.error(400, context);
        String kind = call.body.optString("kind"), text = call.body.optString("text");
        if (!kind.equals("invoice") && !kind.equals("despatch")) return Reply.error(400, "Fatura veya irsaliye türünü seçin.");
        if (text.trim().isEmpty() || text.length() > 18000) return Reply.error(400, "Okunan yazı boş veya çok uzun.");
        JSONObject draft = new JSONObject();
        Matcher number = Pattern.compile("(?iu)(?:fatura|irsaliye|belge)\\s*(?:no|numarası|numarasi)\\s*[:.]?\\s*([A-Z0-9][A-Z0-9/-]{2,30})").matcher(text);
        Matcher ettn = Pattern.compile("\\b[A-Z0-9]{3}20[0-9]{2}[0-9]{9}\\b").matcher(text);
        if (number.find()) draft.put("documentNo", number.group(1));
        else if (ettn.find()) draft.put("documentNo", ettn.group());
        Matcher date = Pattern.compile("\\b([0-3]?[0-9])[./-]([01]?[0-9])[./-](20[0-9]{2})\\b").matcher(text);
        if (date.find()) draft.put("documentDate", String.format(Locale.ROOT, "%s-%02d-%02d", date.group(3),
                Integer.parseInt(date.group(2)), Integer.parseInt(date.group(1))));
        String[] rows = text.split("\\R");
        String buyer = "";
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i].trim();
            if (row.toUpperCase(Locale.forLanguageTag("tr")).startsWith("SAYIN")) {
                buyer = row.substring(5).replaceAll("^[\\s:|]+", "").trim();
                if (buyer.isEmpty() && i + 1 < rows.length) buyer = rows[i + 1].trim();
            } else if (!draft.has("supplier") && company(row)) {
                draft.put("supplier", row.replaceAll("\\s*\\|\\s*", " "));
            }
        }
        if (!buyer.isEmpty()) draft.put("buyer", buyer);
        String[][] totals = {{"subtotal", "mal\\s*hizmet\\s*toplam\\s*tutar"}, {"documentDiscount", "toplam\\s*iskonto"},
                {"vatTotal", "hesaplanan\\s*kdv"}, {"total", "vergiler\\s*dahil\\s*toplam\\s*tutar"}, {"payable", "ödenecek\\s*tutar"}};
        for (String[] total : totals) {
            Matcher label = Pattern.compile("(?iu)" + total[1] + "\\p{L}*([^\\n]*)").matcher(text);
            if (!label.find()) continue;
            String last = null; // the line's last amount, after any "(%20)"
            for (Matcher m = AMOUNT.matcher(label.group(1).replaceAll("%\\s*[0-9]+|[0-9]+\\s*%", " ")); m.find(); ) last = m.group();
            if (last != null) draft.put(total[0], money(amount(last)));
        }
        Matcher currency = Pattern.compile("(?u)(?<![\\p{L}])(TRY|TL|EUR|USD)(?![\\p{L}])|(₺|€|\\$)").matcher(text);
        if (currency.find()) {
            String found = currency.group(1) != null ? currency.group(1) : currency.group(2);
            draft.put("currency", found.equals("TL") || found.equals("₺") ? "TRY" : found.equals("€") ? "EUR" : found.equals("$") ? "USD" : found);
        }
        Matcher km = Pattern.compile("(?iu)\\b(?:km|kilometre)\\s*[:.]?\\s*([0-9][0-9.,]*)").matcher(text);
        if (km.find()) draft.put("vehicleKm", decimal(amount(km.group(1)), 6));
        String vehicleId = vehicleIn(text);
        if (!vehicleId.isEmpty()) draft.put("headerVehicleId", vehicleId);
        JSONArray lines = new JSONArray(), evidence = new JSONArray(), issues = new JSONArray();
        for (String row : rows) {
            JSONObject line = line(row);
            if (line == null) continue;
            evidence.put(line.remove("lineEvidence") == null ? JSONObject.NULL
                    : new JSONObject().put("calculated", new JSONArray().put("net")));
            lines.put(line);
        }
        if (lines.length() > 100) return Reply.error(400, "100'den fazla kalem bulundu; daha küçük bir alan seçin.");
        if (lines.length() == 0) issues.put(issue("Yazıda kalem bulunamadı; kalemleri elle ekleyin."));
        if (draft.has("currency") && !"TRY".equals(draft.getString("currency"))) {
            issues.put(issue("Belge para birimi " + draft.getString("currency") + "; merkez yalnızca TRY kabul ediyor."));
        }
        if (evidence.toString().contains("calculated")) draft.put("lineEvidence", evidence);
        draft.put("lines", lines).put("reviewIssues", issues);
        return Reply.ok(new JSONObject().put("ok", true).put("kind", kind).put("draft", draft));
    }

    private static boolean company(String row) {
        String upper = row.toUpperCase(Locale.forLanguageTag("tr"));
        return upper.contains("A.Ş") || upper.contains("LTD") || upper.contains("ŞTİ") || upper.contains("SAN. VE TİC");
    }

    /**
     * One item row: [no] [code] description qty unit [unit price] [%vat] [net]. Cells may be
     * separated by " | " (a cropped table) or by spaces. Returns null for a row without a quantity.
     */
    private static JSONObject line(String row) throws Exception {
        String plain = row.replace('|', ' ').replaceAll("\\s+", " ").trim();
        Matcher qty = QTY_UNIT.matcher(plain);
        if (!qty.find()) return null;
        String description = plain.substring(0, qty.start()).trim().replaceFirst("^[0-9]{1,3}[.)]?\\s+", "");
        String code = "";
        Matcher codeMatch = Pattern.compile("^([A-Z0-9]+-[A-Z0-9-]+|[A-Z]{2,}[0-9]{2,}[A-Z0-9]*)\\s+").matcher(description);
        if (codeMatch.find()) { code = codeMatch.group(1); description = description.substring(codeMatch.end()).trim(); }
        if (!description.matches("(?s).*\\p{L}{2,}.*")) return null;
        JSONObject line = new JSONObject().put("code", code).put("description", description)
                .put("qty", decimal(qty.group(1).replace(',', '.'), 6)).put("unit", unitWord(qty.group(2)));
        String rest = plain.substring(qty.end());
        // The rate after the percent sign ("% 20"), else before it ("20 %"); never the cents of an amount ("420,00 % 20").
        Matcher vat = Pattern.compile("%\\s*([0-9]{1,3})(?![0-9.,])").matcher(rest);
        boolean rated = vat.find() || (vat = Pattern.compile("(?<![0-9.,])([0-9]{1,3})\\s*%").matcher(rest)).find();
        if (rated) {
            line.put("vatRate", vat.group(1));
            rest = rest.substring(0, vat.start()) + " " + rest.substring(vat.end());
        }
        List<String> amounts = new ArrayList<>();
        for (Matcher m = AMOUNT.matcher(rest); m.find(); ) amounts.add(amount(m.group()));
        if (!amounts.isEmpty()) line.put("unitPrice", decimal(amounts.get(0), 6));
        if (amounts.size() >= 2) line.put("net", money(amounts.get(amounts.size() - 1)));
        else if (!amounts.isEmpty() && !line.isNull("qty")) {
            line.put("net", money(new BigDecimal(line.getString("qty")).multiply(new BigDecimal(amounts.get(0))).toPlainString()));
            line.put("lineEvidence", "calculated");
        }
        return line;
    }

    private static String unitWord(String word) {
        switch (word.toLowerCase(Locale.forLanguageTag("tr"))) {
            case "adet": case "ad": return "Adet";
            case "litre": case "lt": case "l": return "Litre";
            case "kg": return "Kg";
            case "metre": case "mt": case "m": return "Metre";
            case "paket": case "pk": return "Paket";
            case "takım": return "Takım";
            case "set": return "Set";
            default: return "Saat";
        }
    }

    /** "1.234,56" and "1234,56" read as 1234.56; "12.5" stays. */
    private static String amount(String text) {
        String value = text.replaceAll("[.,]+$", "");
        if (value.contains(",")) return value.replace(".", "").replace(',', '.');
        if (value.matches("[0-9]{1,3}(\\.[0-9]{3})+")) return value.replace(".", "");
        return value;
    }

    // ---------------------------------------------------------------- send, validate, resolve

    private Reply send(Call call) throws Exception {
        String context = context(call);
        if (context != null) return Reply.error(400, context);
        String requestId = call.body.optString("requestId");
        JSONObject done = saved.get(requestId);
        if (done != null) return Reply.ok(new JSONObject(done.getJSONObject("reply").toString()));
        if (retired.contains(requestId)) {
            return new Reply(409, new JSONObject().put("error", "Bu istek merkezde kapatıldı; düzenlenebilir kopyayı gönderin.")
                    .put("notSaved", true).put("code", "REQUEST_RETIRED"));
        }
        String error = check(call);
        if (error != null) return Reply.error(400, error);
        String id = String.format(Locale.ROOT, "DIT-%06d", saved.size() + 1);
        JSONObject reply = new JSONObject().put("ok", true).put("requestId", requestId).put("id", id).put("revision", 1);
        saved.put(requestId, new JSONObject().put("id", id).put("revision", 1).put("reply", reply)
                .put("envelope", call.body));
        return Reply.ok(new JSONObject(reply.toString()));
    }

    private Reply resolve(Call call) throws Exception {
        String context = context(call);
        if (context != null) return Reply.error(400, context);
        String requestId = call.body.optString("requestId");
        if (!requestId.matches("[0-9a-f-]{36}")) return Reply.error(400, "İstek kimliği geçersiz.");
        JSONObject done = saved.get(requestId);
        if (done != null) {
            return Reply.ok(new JSONObject().put("ok", true).put("requestId", requestId).put("saved", true)
                    .put("id", done.getString("id")).put("revision", done.getLong("revision")));
        }
        retired.add(requestId);
        return Reply.ok(new JSONObject().put("ok", true).put("requestId", requestId).put("saved", false)
                .put("retired", true).put("notSaved", true));
    }

    /** The checks the desktop runs on a send envelope; returns the error text or null. */
    private String check(Call call) throws Exception {
        JSONObject body = call.body;
        String context = context(call);
        if (context != null) return context;
        if (!body.optString("requestId").matches("[0-9a-f-]{36}")) return "İstek kimliği geçersiz.";
        JSONObject source = body.optJSONObject("source");
        JSONObject header = body.optJSONObject("header"), sourceHeader = body.optJSONObject("sourceHeader");
        JSONArray lines = body.optJSONArray("lines");
        if (source == null || header == null || sourceHeader == null || body.optJSONArray("sourceLines") == null || lines == null) {
            return "Taslak eksik gönderildi.";
        }
        String kind = source.optString("kind"), format = source.optString("format");
        if (!kind.equals("invoice") && !kind.equals("despatch")) return "Belge türü geçersiz.";
        byte[] data;
        try { data = Base64.getDecoder().decode(source.optString("base64")); }
        catch (IllegalArgumentException e) { return "Kaynak belge okunamadı."; }
        if (data.length < 1 || data.length > 8_388_608 || !source.optString("sha256").equals(StandInDesktop.sha256Hex(data))) {
            return "Kaynak belge özeti uyuşmuyor.";
        }
        if (!format.equals(format(data))) return "Kaynak belge biçimi uyuşmuyor.";
        for (JSONObject fields : new JSONObject[]{header, sourceHeader}) {
            for (String key : METER_KEYS) if (!decimalField(fields, key, 6)) return "Sayı alanı geçersiz: " + key;
            for (String key : MONEY_KEYS) if (!decimalField(fields, key, 2)) return "Tutar alanı geçersiz: " + key;
        }
        boolean money = false;
        for (String key : new String[]{"subtotal", "documentDiscount", "vatTotal", "total", "payable"}) money |= !header.isNull(key);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            for (String key : new String[]{"unitPrice", "discount", "net", "vat"}) money |= line != null && !line.isNull(key);
        }
        String sourceCurrency = sourceHeader.optString("currency");
        if (money && (!"TRY".equals(header.optString("currency")) || !(sourceCurrency.isEmpty() || sourceCurrency.equals("TRY")))) {
            return "Merkez bu işlemde yalnızca TRY destekliyor.";
        }
        if (lines.length() < 1 || lines.length() > 100) return "Taslakta 1 ile 100 arasında kalem olmalı.";
        JSONArray vehicles = desktop.array("vehicles");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            String at = (i + 1) + ". kalemde ";
            if (line == null) return at + "bilgi yok.";
            JSONObject vehicle = StandInDesktop.find(vehicles, line.optString("vehicleId"));
            if (vehicle == null || !vehicle.optBoolean("active", true)) return at + "etkin araç veya tesis seçilmeli.";
            if (line.optString("description").trim().isEmpty() || line.optString("description").length() > 200) {
                return at + "açıklama gerekli.";
            }
            if (line.optString("unit").trim().isEmpty()) return at + "birim gerekli.";
            if (!(line.opt("qty") instanceof String) || !decimalField(line, "qty", 6)
                    || new BigDecimal(line.getString("qty")).signum() <= 0) return at + "geçerli miktar gerekli.";
            for (String key : new String[]{"warehouseQty", "unitPrice"}) if (!decimalField(line, key, 6)) return at + "sayı geçersiz.";
            for (String key : new String[]{"vatRate", "discount", "discountRate", "net", "vat"}) {
                if (!decimalField(line, key, 2)) return at + "tutar geçersiz.";
            }
            for (String key : new String[]{"vatRate", "discountRate"}) {
                if (!line.isNull(key) && new BigDecimal(line.getString(key)).compareTo(BigDecimal.valueOf(100)) > 0) {
                    return at + "oran yüzde 100'den büyük olamaz.";
                }
            }
        }
        return null;
    }

    /** The binding every call carries must name this desktop, its company and user, and the calling device. */
    private String context(Call call) throws Exception {
        JSONObject context = call.body.optJSONObject("context");
        JSONObject data = desktop.data();
        if (context == null || !desktop.desktopId().equals(context.optString("centerId"))
                || !data.getString("companyId").equals(context.optString("companyId"))
                || !data.getString("userId").equals(context.optString("userId"))
                || !call.deviceId.equals(context.optString("deviceId"))) {
            return "Taslak bu merkez, şirket, kullanıcı veya terminale ait değil.";
        }
        return null;
    }

    /** Absent/null, or a string [0-9]{1,10}(.[0-9]{1,scale})? of at most 1e9. */
    private static boolean decimalField(JSONObject object, String key, int scale) {
        if (object.isNull(key)) return true;
        Object value = object.opt(key);
        return value instanceof String text && text.matches("[0-9]{1,10}(\\.[0-9]{1," + scale + "})?")
                && new BigDecimal(text).compareTo(BigDecimal.valueOf(1_000_000_000L)) <= 0;
    }

    private static String format(byte[] data) {
        if (data.length >= 3 && (data[0] & 255) == 0xFF && (data[1] & 255) == 0xD8 && (data[2] & 255) == 0xFF) return "photo";
        if (data.length >= 8 && (data[0] & 255) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "photo";
        if (data.length >= 5 && new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) return "pdf";
        String head = new String(data, 0, Math.min(data.length, 256), StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
        return head.startsWith("<") ? "xml" : "";
    }

    // ---------------------------------------------------------------- shared helpers

    /** The id of the active vehicle whose plate appears in text (spaces and case ignored), or "". */
    private String vehicleIn(String text) {
        String squeezed = text.replaceAll("\\s+", "").toUpperCase(Locale.forLanguageTag("tr"));
        JSONArray vehicles = desktop.array("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            String plate = vehicle.optString("plate").replaceAll("\\s+", "").toUpperCase(Locale.forLanguageTag("tr"));
            if (!plate.isEmpty() && vehicle.optBoolean("active", true) && squeezed.contains(plate)) return vehicle.optString("id");
        }
        return "";
    }

    private static JSONObject issue(String message) throws Exception { return new JSONObject().put("message", message); }

    /** A plain decimal string rounded to scale places without trailing zeros; null when blank or unreadable. */
    private static Object decimal(String text, int scale) {
        try {
            if (text == null || text.trim().isEmpty()) return JSONObject.NULL;
            BigDecimal value = new BigDecimal(text.trim()).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
            return value.signum() < 0 ? JSONObject.NULL : value.toPlainString();
        } catch (NumberFormatException e) {
            return JSONObject.NULL;
        }
    }

    private static String money(String text) {
        Object value = decimal(text, 2);
        return value == JSONObject.NULL ? null : (String) value;
    }
}
