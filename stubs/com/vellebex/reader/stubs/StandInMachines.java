// STAND-IN for the desktop's machine workspaces routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

import com.vellebex.reader.stubs.StandInDesktop.Call;
import com.vellebex.reader.stubs.StandInDesktop.Reply;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The four machine workspaces the phone reaches through ReaderClient.machineRequest. An image is
 * always {name, sha256 (lowercase hex of the bytes), base64} with a JPEG or PNG inside; the phone's
 * camera files are named machine-<uuid>.jpg. "confirmed" lists the {name, sha256} the desktop has
 * stored, so the phone may delete exactly those files (MachineCaptureStore.removeIfConfirmed).
 *
 * machine-parts (tile "Parça ve tesis tanıtımı"):
 *   POST {op:"ocr", images:[1–4]} -> {ok, op, text, card:{kind: part|facility, title, vehicleId,
 *        productId, code, barcode, serialNo}}  (text read from the photos, matched to the data set)
 *   POST {op:"internet-suggestions", query (2–120)} -> {ok, op, query,
 *        suggestions:[{title, url, host}]}  (one link is on a host the phone does not open)
 *   POST {op:"save", requestId (uuid), card:{kind, title, vehicleId?, productId?, code?, serialNo?,
 *        note?}, images:[0–8]} -> {ok, op, requestId, id, revision, confirmed:[{name, sha256}]};
 *        the same requestId answers the same reply
 * stock-identify:
 *   POST {images:[1–4], locationId?} -> {ok, text, products:[{id, name, code, barcode, unit,
 *        stock, matchedBy: barcode|code|name}]}  (best match first; stock at locationId or in total)
 * model-workshop (tile "Model atölyesi"):
 *   POST {requestId (uuid), images:[3–12]} -> {ok, requestId, id, status:"ready", total, sha256,
 *        chunkSize, confirmed}  (a binary glTF 2.0 box textured with the first photo)
 *   GET  model-workshop?id=<job>&offset=<n>[&limit=<bytes ≤ 512 KiB>] -> {ok, id, offset, total,
 *        sha256, data (base64 of bytes offset…), done}  (chunks as Photo3DChunkAssembler takes them)
 * sketch-purchase (tile "Krokili talep"):
 *   POST {requestId (uuid), flow: vehicle|employee, vehicleId | employeeId, sketch: image, note,
 *        items:[1–50 {description, qty (decimal string > 0), unit, productId?}]}
 *        -> {ok, requestId, number, confirmed}; the same requestId answers the same reply
 */
final class StandInMachines {
    private static final int MAX_IMAGE = 8 * 1024 * 1024;
    private static final int MAX_CHUNK = 512 * 1024;
    private static final Locale TR = Locale.forLanguageTag("tr");

    private final StandInDesktop desktop;
    private final List<JSONObject> cards = new ArrayList<>();
    private final Map<String, JSONObject> replies = new HashMap<>();   // route + requestId -> reply
    private final Map<String, byte[]> models = new HashMap<>();        // job id -> glb
    private final List<JSONObject> purchases = new ArrayList<>();

    StandInMachines(StandInDesktop desktop) {
        this.desktop = desktop;
        desktop.route("POST", "/terminal/machine-parts", this::machineParts);
        desktop.route("POST", "/terminal/stock-identify", this::stockIdentify);
        desktop.route("POST", "/terminal/model-workshop", this::workshop);
        desktop.route("GET", "/terminal/model-workshop", this::chunk);
        desktop.route("POST", "/terminal/sketch-purchase", this::sketch);
    }

    // ---------------------------------------------------------------- machine-parts

    private Reply machineParts(Call call) throws Exception {
        String op = call.body.optString("op");
        switch (op) {
            case "ocr": {
                List<byte[]> images = new ArrayList<>();
                String error = images(call.body.optJSONArray("images"), 1, 4, images, null);
                if (error != null) return Reply.error(400, error);
                String text = ocr(images);
                if (text == null) return Reply.error(503, "Bilgisayarda yazı tanıma çalışmıyor.");
                return Reply.ok(new JSONObject().put("ok", true).put("op", op).put("text", text).put("card", card(text)));
            }
            case "internet-suggestions": {
                String query = call.body.optString("query").trim().replaceAll("\\s+", " ");
                if (query.length() < 2 || query.length() > 120 || fold(query).isEmpty()) return Reply.error(400, "Aranacak parça adını yazın (2–120 karakter).");
                return Reply.ok(new JSONObject().put("ok", true).put("op", op).put("query", query)
                        .put("suggestions", suggestions(query)));
            }
            case "save":
                return saveCard(call);
            default:
                return Reply.error(400, "Bu parça işlemi bilgisayarda tanımlı değil.");
        }
    }

    /** What the photos' text names: a product of the data set and/or a vehicle or facility. */
    private JSONObject card(String text) throws Exception {
        JSONArray products = matches(text, "");
        JSONObject product = products.length() == 0 ? null : products.getJSONObject(0);
        JSONObject vehicle = vehicleIn(text);
        boolean facility = vehicle != null && product == null && "plant".equals(vehicle.optString("icon"));
        String title = product != null ? product.getString("name") : vehicle != null ? vehicle.optString("name") : "";
        for (String row : text.split("\\R")) {
            if (title.isEmpty() && row.trim().matches(".*\\p{L}{3,}.*")) title = row.trim();
        }
        Matcher serial = Pattern.compile("(?iu)(?:seri\\s*no|s/n|serial\\s*no)\\s*[:.]?\\s*([A-Z0-9][A-Z0-9-]{2,29})").matcher(text);
        Matcher code = Pattern.compile("(?iu)(?:parça\\s*no|parca\\s*no|part\\s*no|p/n)\\s*[:.]?\\s*([A-Z0-9][A-Z0-9-]{2,29})").matcher(text);
        return new JSONObject().put("kind", facility ? "facility" : "part").put("title", title)
                .put("vehicleId", vehicle == null ? "" : vehicle.optString("id"))
                .put("productId", product == null ? "" : product.getString("id"))
                .put("code", product != null ? product.optString("code") : code.find() ? code.group(1) : "")
                .put("barcode", product == null ? "" : product.optString("barcode"))
                .put("serialNo", serial.find() ? serial.group(1) : "");
    }

    /** Shop search pages for the query; lubricants go to the lubricant sellers. */
    private JSONArray suggestions(String query) throws Exception {
        String slug = fold(query).replace(' ', '-');
        boolean lubricant = (" " + slug.replace('-', ' ') + " ").matches(".* (yag|yagi|gres|antifriz|15w|10w) .*");
        JSONArray products = matches(query, "");
        for (int i = 0; i < products.length(); i++) lubricant |= "Madeni Yağlar".equals(products.getJSONObject(i).optString("category"));
        List<String[]> shops = new ArrayList<>();
        if (lubricant) {
            shops.add(new String[]{"Otolub", "https://www.otolub.com.tr/arama/" + slug});
            shops.add(new String[]{"Lubegross", "https://www.lubegross.com/arama/" + slug});
        }
        shops.add(new String[]{"n11", "https://www.n11.com/arama/" + slug});
        shops.add(new String[]{"Pazarama", "https://www.pazarama.com/arama/" + slug});
        if (!lubricant) shops.add(new String[]{"Avansas", "https://www.avansas.com/arama/" + slug});
        shops.add(new String[]{"Yedek Parça Burada", "https://www.yedekparcaburada.com/ara?q=" + slug});
        JSONArray out = new JSONArray();
        for (String[] shop : shops) {
            out.put(new JSONObject().put("title", query + " · " + shop[0]).put("url", shop[1])
                    .put("host", java.net.URI.create(shop[1]).getHost()));
        }
        return out;
    }

    private Reply saveCard(Call call) throws Exception {
        Reply earlier = earlier(call, "machine-parts");
        if (earlier != null) return earlier;
        String requestId = call.body.optString("requestId");
        JSONObject card = call.body.optJSONObject("card");
        if (card == null) return Reply.error(400, "Parça kartı eksik.");
        String kind = card.optString("kind"), title = card.optString("title").trim();
        if (!kind.equals("part") && !kind.equals("facility")) return Reply.error(400, "Parça veya tesis seçin.");
        if (title.isEmpty() || title.length() > 200) return Reply.error(400, "Parça veya tesis adını yazın.");
        String vehicleId = card.optString("vehicleId"), productId = card.optString("productId");
        JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), vehicleId);
        if (!vehicleId.isEmpty() && (vehicle == null || !vehicle.optBoolean("active", true))) {
            return Reply.error(400, "Araç veya tesis bilgisayarda bulunamadı.");
        }
        if (kind.equals("facility") && vehicle == null) return Reply.error(400, "Tesis kartı için tesisi seçin.");
        if (!productId.isEmpty() && StandInDesktop.find(desktop.array("products"), productId) == null) {
            return Reply.error(400, "Malzeme kartı bilgisayarda bulunamadı.");
        }
        if (card.optString("note").length() > 1000) return Reply.error(400, "Not en fazla 1000 karakter olabilir.");
        JSONArray confirmed = new JSONArray();
        String error = images(call.body.optJSONArray("images"), 0, 8, new ArrayList<>(), confirmed);
        if (error != null) return Reply.error(400, error);
        String id = String.format(Locale.ROOT, "PTK-%06d", cards.size() + 1);
        cards.add(new JSONObject().put("id", id).put("revision", 1).put("kind", kind).put("title", title)
                .put("vehicleId", vehicleId).put("productId", productId).put("code", card.optString("code"))
                .put("serialNo", card.optString("serialNo")).put("note", card.optString("note"))
                .put("images", confirmed).put("savedAt", Instant.now().toString()));
        JSONObject reply = new JSONObject().put("ok", true).put("op", "save").put("requestId", requestId)
                .put("id", id).put("revision", 1).put("confirmed", confirmed);
        replies.put("machine-parts " + requestId, reply);
        return Reply.ok(new JSONObject(reply.toString()));
    }

    // ---------------------------------------------------------------- stock-identify

    private Reply stockIdentify(Call call) throws Exception {
        List<byte[]> images = new ArrayList<>();
        String error = images(call.body.optJSONArray("images"), 1, 4, images, null);
        if (error != null) return Reply.error(400, error);
        String locationId = call.body.optString("locationId");
        if (!locationId.isEmpty() && StandInDesktop.find(desktop.array("locations"), locationId) == null) {
            return Reply.error(400, "Depo bilgisayarda bulunamadı.");
        }
        String text = ocr(images);
        if (text == null) return Reply.error(503, "Bilgisayarda yazı tanıma çalışmıyor.");
        return Reply.ok(new JSONObject().put("ok", true).put("text", text).put("products", matches(text, locationId)));
    }

    /** Products whose barcode, code or name appears in text, best first (barcode 4, code 2, name 1). */
    private JSONArray matches(String text, String locationId) throws Exception {
        String digits = text.replaceAll("[^0-9]", " "), folded = " " + fold(text) + " ";
        JSONArray products = desktop.array("products");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            String barcode = product.optString("barcode"), code = fold(product.optString("code")), name = fold(product.optString("name"));
            int score = 0;
            String by = "";
            if (barcode.length() >= 8 && (" " + digits + " ").contains(" " + barcode + " ")) { score += 4; by = "barcode"; }
            if (!code.isEmpty() && folded.contains(" " + code + " ")) { score += 2; if (by.isEmpty()) by = "code"; }
            if (!name.isEmpty() && folded.contains(" " + name + " ")) { score += 1; if (by.isEmpty()) by = "name"; }
            if (score == 0) continue;
            JSONObject view = desktop.product(product.getString("id"), locationId);
            found.add(new JSONObject().put("id", view.getString("id")).put("name", view.optString("name"))
                    .put("code", view.optString("code")).put("barcode", view.optString("barcode"))
                    .put("unit", view.optString("unit")).put("category", view.optString("category"))
                    .put("stock", view.optDouble("stock", 0)).put("matchedBy", by).put("score", score));
        }
        found.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        JSONArray out = new JSONArray();
        for (JSONObject match : found) { match.remove("score"); out.put(match); }
        return out;
    }

    // ---------------------------------------------------------------- model-workshop

    private Reply workshop(Call call) throws Exception {
        Reply earlier = earlier(call, "model-workshop");
        if (earlier != null) return earlier;
        String requestId = call.body.optString("requestId");
        JSONArray photos = call.body.optJSONArray("images");
        if (photos == null || photos.length() < 3) return Reply.error(400, "Modeli oluşturmak için farklı açılardan en az 3 fotoğraf çekin.");
        List<byte[]> images = new ArrayList<>();
        JSONArray confirmed = new JSONArray();
        String error = images(photos, 3, 12, images, confirmed);
        if (error != null) return Reply.error(400, error);
        byte[] glb = glb(images.get(0));
        String id = String.format(Locale.ROOT, "MA-%06d", models.size() + 1);
        models.put(id, glb);
        JSONObject reply = new JSONObject().put("ok", true).put("requestId", requestId).put("id", id).put("status", "ready")
                .put("total", glb.length).put("sha256", StandInDesktop.sha256Hex(glb)).put("chunkSize", MAX_CHUNK)
                .put("confirmed", confirmed);
        replies.put("model-workshop " + requestId, reply);
        return Reply.ok(new JSONObject(reply.toString()));
    }

    private Reply chunk(Call call) throws Exception {
        byte[] glb = models.get(call.param("id"));
        if (glb == null) return Reply.error(404, "3B model işi bulunamadı.");
        int offset, limit;
        try {
            offset = Integer.parseInt(call.param("offset").isEmpty() ? "0" : call.param("offset"));
            limit = call.param("limit").isEmpty() ? MAX_CHUNK : Integer.parseInt(call.param("limit"));
        } catch (NumberFormatException e) { return Reply.error(400, "Parça konumu geçersiz."); }
        if (offset < 0 || offset >= glb.length || limit < 1) return Reply.error(400, "Parça konumu geçersiz.");
        int end = Math.min(glb.length, offset + Math.min(limit, MAX_CHUNK));
        return Reply.ok(new JSONObject().put("ok", true).put("id", call.param("id")).put("offset", offset)
                .put("total", glb.length).put("sha256", StandInDesktop.sha256Hex(glb))
                .put("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(glb, offset, end)))
                .put("done", end == glb.length));
    }

    /** A binary glTF 2.0: one unit box (24 vertices with normals and UVs) textured with the photo. */
    static byte[] glb(byte[] photo) throws Exception {
        float[][][] faces = { // normal, u axis, v axis (u × v = normal)
                {{1, 0, 0}, {0, 0, -1}, {0, 1, 0}}, {{-1, 0, 0}, {0, 0, 1}, {0, 1, 0}},
                {{0, 1, 0}, {1, 0, 0}, {0, 0, -1}}, {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}},
                {{0, 0, 1}, {1, 0, 0}, {0, 1, 0}}, {{0, 0, -1}, {-1, 0, 0}, {0, 1, 0}}};
        int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        ByteBuffer positions = le(288), normals = le(288), uvs = le(192), indices = le(72);
        for (int f = 0; f < 6; f++) {
            float[] n = faces[f][0], u = faces[f][1], v = faces[f][2];
            for (int[] c : corners) {
                for (int k = 0; k < 3; k++) positions.putFloat(0.5f * (n[k] + c[0] * u[k] + c[1] * v[k]));
                for (int k = 0; k < 3; k++) normals.putFloat(n[k]);
                uvs.putFloat((c[0] + 1) / 2f).putFloat((1 - c[1]) / 2f);
            }
            for (int i : new int[]{0, 1, 2, 0, 2, 3}) indices.putShort((short) (f * 4 + i));
        }
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        for (ByteBuffer part : new ByteBuffer[]{positions, normals, uvs, indices}) bin.write(part.array());
        bin.write(photo);
        while (bin.size() % 4 != 0) bin.write(0);
        String mime = (photo[0] & 255) == 0x89 ? "image/png" : "image/jpeg";
        JSONObject json = new JSONObject()
                .put("asset", new JSONObject().put("version", "2.0").put("generator", "Vellebex stand-in desktop"))
                .put("scene", 0).put("scenes", new JSONArray().put(new JSONObject().put("nodes", new JSONArray().put(0))))
                .put("nodes", new JSONArray().put(new JSONObject().put("mesh", 0).put("name", "Model")))
                .put("meshes", new JSONArray().put(new JSONObject().put("primitives", new JSONArray().put(new JSONObject()
                        .put("attributes", new JSONObject().put("POSITION", 0).put("NORMAL", 1).put("TEXCOORD_0", 2))
                        .put("indices", 3).put("material", 0)))))
                .put("materials", new JSONArray().put(new JSONObject().put("pbrMetallicRoughness", new JSONObject()
                        .put("baseColorTexture", new JSONObject().put("index", 0)).put("metallicFactor", 0).put("roughnessFactor", 1))))
                .put("textures", new JSONArray().put(new JSONObject().put("source", 0).put("sampler", 0)))
                .put("samplers", new JSONArray().put(new JSONObject().put("magFilter", 9729).put("minFilter", 9729)))
                .put("images", new JSONArray().put(new JSONObject().put("bufferView", 4).put("mimeType", mime)))
                .put("buffers", new JSONArray().put(new JSONObject().put("byteLength", bin.size())))
                .put("bufferViews", new JSONArray()
                        .put(view(0, 288).put("target", 34962)).put(view(288, 288).put("target", 34962))
                        .put(view(576, 192).put("target", 34962)).put(view(768, 72).put("target", 34963))
                        .put(view(840, photo.length)))
                .put("accessors", new JSONArray()
                        .put(accessor(0, 5126, 24, "VEC3").put("min", new JSONArray("[-0.5,-0.5,-0.5]")).put("max", new JSONArray("[0.5,0.5,0.5]")))
                        .put(accessor(1, 5126, 24, "VEC3")).put(accessor(2, 5126, 24, "VEC2")).put(accessor(3, 5123, 36, "SCALAR")));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.write(json.toString().getBytes(StandardCharsets.UTF_8));
        while (text.size() % 4 != 0) text.write(' ');
        ByteBuffer out = le(12 + 8 + text.size() + 8 + bin.size());
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity());
        out.putInt(text.size()).putInt(0x4E4F534A).put(text.toByteArray());
        out.putInt(bin.size()).putInt(0x004E4942).put(bin.toByteArray());
        return out.array();
    }

    private static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

    private static JSONObject view(int offset, int length) throws Exception {
        return new JSONObject().put("buffer", 0).put("byteOffset", offset).put("byteLength", length);
    }

    private static JSONObject accessor(int view, int type, int count, String shape) throws Exception {
        return new JSONObject().put("bufferView", view).put("componentType", type).put("count", count).put("type", shape);
    }

    /** A request id that is not a UUID is refused; a request already handled gets its reply again. Else null. */
    private Reply earlier(Call call, String route) throws Exception {
        String requestId = call.body.optString("requestId");
        if (!requestId.matches("[0-9a-f-]{36}")) return Reply.error(400, "İstek kimliği geçersiz.");
        JSONObject done = replies.get(route + " " + requestId);
        return done == null ? null : Reply.ok(new JSONObject(done.toString()));
    }

    // ---------------------------------------------------------------- sketch-purchase

    private Reply sketch(Call call) throws Exception {
        JSONObject body = call.body;
        Reply earlier = earlier(call, "sketch-purchase");
        if (earlier != null) return earlier;
        String requestId = body.optString("requestId");
        String flow = body.optString("flow");
        JSONObject permissions = desktop.bootstrap().getJSONObject("sectionPermissions");
        String target;
        if (flow.equals("vehicle")) {
            target = body.optString("vehicleId");
            JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), target);
            if (vehicle == null || !vehicle.optBoolean("active", true)) return Reply.error(400, "Araç veya tesis seçin.");
            if (!permissions.optBoolean("writeVehicle") || (permissions.optBoolean("restricted")
                    && !permissions.getJSONArray("vehicleIds").toString().contains("\"" + target + "\""))) {
                return Reply.error(403, "Bu araç için talep açma yetkiniz yok.");
            }
        } else if (flow.equals("employee")) {
            target = body.optString("employeeId");
            if (StandInDesktop.find(desktop.array("employees"), target) == null) return Reply.error(400, "Personel seçin.");
            if (!permissions.optBoolean("writeEmployee")) return Reply.error(403, "Personel için talep açma yetkiniz yok.");
        } else {
            return Reply.error(400, "Araç veya personel talebi seçin.");
        }
        JSONArray confirmed = new JSONArray();
        JSONObject sketch = body.optJSONObject("sketch");
        String error = images(sketch == null ? null : new JSONArray().put(sketch), 1, 1, new ArrayList<>(), confirmed);
        if (error != null) return Reply.error(400, sketch == null ? "Kroki çizimi veya fotoğrafı ekleyin." : error);
        String note = body.optString("note").trim();
        if (note.length() > 1000) return Reply.error(400, "Not en fazla 1000 karakter olabilir.");
        JSONArray items = body.optJSONArray("items");
        if (items == null || items.length() < 1 || items.length() > 50) return Reply.error(400, "Talebe 1 ile 50 arasında kalem ekleyin.");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String at = (i + 1) + ". kalemde ";
            if (item == null || item.optString("description").trim().isEmpty() || item.optString("description").length() > 200) {
                return Reply.error(400, at + "malzeme adı gerekli.");
            }
            Object qty = item.opt("qty");
            if (!(qty instanceof String text) || !text.matches("[0-9]{1,10}(\\.[0-9]{1,6})?") || new BigDecimal(text).signum() <= 0) {
                return Reply.error(400, at + "geçerli miktar gerekli.");
            }
            if (item.optString("unit").trim().isEmpty() || item.optString("unit").length() > 20) return Reply.error(400, at + "birim gerekli.");
            String productId = item.optString("productId");
            if (!productId.isEmpty() && StandInDesktop.find(desktop.array("products"), productId) == null) {
                return Reply.error(400, at + "malzeme kartı bulunamadı.");
            }
        }
        String number = String.format(Locale.ROOT, "KT-%d-%04d", LocalDate.now().getYear(), purchases.size() + 1);
        purchases.add(new JSONObject().put("number", number).put("flow", flow).put(flow + "Id", target).put("note", note)
                .put("items", items).put("sketch", confirmed.getJSONObject(0)).put("createdAt", Instant.now().toString()));
        JSONObject reply = new JSONObject().put("ok", true).put("requestId", requestId).put("number", number).put("confirmed", confirmed);
        replies.put("sketch-purchase " + requestId, reply);
        return Reply.ok(new JSONObject(reply.toString()));
    }

    // ---------------------------------------------------------------- shared helpers

    /**
     * Checks an images array (min–max entries of {name, sha256, base64}, JPEG or PNG, ≤ 8 MiB each),
     * adds the bytes to out and {name, sha256} to confirmed (if given). Returns the error text or null.
     */
    private static String images(JSONArray list, int min, int max, List<byte[]> out, JSONArray confirmed) throws Exception {
        int count = list == null ? 0 : list.length();
        if (count < min) return "En az " + min + " fotoğraf ekleyin.";
        if (count > max) return "En fazla " + max + " fotoğraf gönderilebilir.";
        for (int i = 0; i < count; i++) {
            JSONObject image = list.optJSONObject(i);
            String name = image == null ? "" : image.optString("name"), sha = image == null ? "" : image.optString("sha256");
            if (!name.matches("[A-Za-z0-9_.-]{1,100}")) return (i + 1) + ". fotoğrafın adı geçersiz.";
            byte[] bytes;
            try { bytes = Base64.getDecoder().decode(image.optString("base64")); }
            catch (IllegalArgumentException e) { return (i + 1) + ". fotoğraf okunamadı."; }
            if (bytes.length < 8 || bytes.length > MAX_IMAGE) return (i + 1) + ". fotoğrafın boyutu geçersiz.";
            if (!sha.equals(StandInDesktop.sha256Hex(bytes))) return (i + 1) + ". fotoğrafın özeti uyuşmuyor.";
            boolean jpeg = (bytes[0] & 255) == 0xFF && (bytes[1] & 255) == 0xD8 && (bytes[2] & 255) == 0xFF;
            boolean png = (bytes[0] & 255) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            if (!jpeg && !png) return (i + 1) + ". dosya JPEG veya PNG fotoğraf değil.";
            out.add(bytes);
            if (confirmed != null) confirmed.put(new JSONObject().put("name", name).put("sha256", sha));
        }
        return null;
    }

    /** The photos' text from tesseract (Turkish and English), or null when it cannot run. */
    private static String ocr(List<byte[]> images) {
        StringBuilder text = new StringBuilder();
        for (byte[] image : images) {
            Path file = null;
            try {
                file = Files.createTempFile("stand-in-ocr", ".img");
                Files.write(file, image);
                Process process = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "tur+eng")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) return null;
                if (text.length() > 0) text.append('\n');
                text.append(out.strip());
            } catch (Exception e) {
                return null;
            } finally {
                try { if (file != null) Files.deleteIfExists(file); } catch (Exception ignored) { }
            }
        }
        return text.toString();
    }

    /** The active vehicle or facility whose plate (spaces ignored) or name appears in text, or null. */
    private JSONObject vehicleIn(String text) {
        String squeezed = text.replaceAll("\\s+", "").toUpperCase(TR), folded = " " + fold(text) + " ";
        JSONArray vehicles = desktop.array("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            String plate = vehicle.optString("plate").replaceAll("\\s+", "").toUpperCase(TR);
            if (!vehicle.optBoolean("active", true)) continue;
            if ((!plate.isEmpty() && squeezed.contains(plate)) || folded.contains(" " + fold(vehicle.optString("name")) + " ")) return vehicle;
        }
        return null;
    }

    /** Lower case without Turkish letters' marks, words of letters and digits split by single spaces. */
    static String fold(String text) {
        String lower = text.toLowerCase(TR).replace('ı', 'i');
        String plain = Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.replaceAll("[^a-z0-9]+", " ").trim();
    }
}
