/*
 * Checks kilometre and engine-hour readings entered for an offline vehicle operation. kind settles
 * the supply kind, supported checks the capability versions, policy gets the meter requirements
 * from TerminalMeters.supplyRequirements, and values combines these with the vehicle's last known
 * readings. Readings are only checked when at least one of them is filled in.
 */
package com.vellebex.reader;

import java.io.IOException;

import org.json.JSONObject;

final class OfflineVehicleMeters {
    /**
     * An explicit summary wins. The option's supplyKind is used only when the summary is empty.
     */
    static String kind(JSONObject option, String summary) {
        return summary.isEmpty() && option != null
                ? option.optString("supplyKind") : summary;
    }

    /**
     * vehicleMeterVersion 1 allows meters for every kind. Otherwise only the adblue kind is
     * allowed, and only with supplyMeterVersion 1.
     */
    static boolean supported(JSONObject capabilities, JSONObject product, String supplyKind) {
        if (capabilities == null) return false;
        if (capabilities.optInt("vehicleMeterVersion") == 1) return true;
        return "adblue".equals(kind(product, supplyKind))
                && capabilities.optInt("supplyMeterVersion") == 1;
    }

    static JSONObject policy(JSONObject vehicle, JSONObject product, String supplyKind) {
        if (vehicle == null) return null;
        return TerminalMeters.supplyRequirements(
                vehicle, null, kind(product, supplyKind));
    }

    static JSONObject values(JSONObject capabilities, String mode, JSONObject vehicle, JSONObject product, String supplyKind, String rawKm, String rawHours) throws Exception {
        JSONObject meters = new JSONObject();
        // When both fields are blank, an empty object is returned without checking mode,
        // capabilities or vehicle.
        if (rawKm.trim().isEmpty() && rawHours.trim().isEmpty()) return meters;
        if (!"vehicle".equals(mode) || !supported(capabilities, product, supplyKind)) {
            throw new IOException("Sayaç bilgileri için ana OBLAFEN güncellemesi ve yeni yetkili liste gerekir.");
        }
        JSONObject requirements = policy(vehicle, product, supplyKind);
        if (requirements == null) throw new IOException("Önce yetkili aracı seçin.");
        // A value typed into a meter the requirements do not enable is rejected rather than
        // ignored.
        if (!requirements.optBoolean("km") && !rawKm.trim().isEmpty()
                || !requirements.optBoolean("hours") && !rawHours.trim().isEmpty()) {
            throw new IOException("Seçili araçta kullanılmayan sayaç alanını temizleyin.");
        }
        meters = TerminalMeters.values(requirements, rawKm, rawHours);
        JSONObject last = vehicle.optJSONObject("meterLast");
        // A reading below the last known non-null value fails, and an equal one passes. For
        // example, last km 12000 rejects 11999.5.
        for (String field : new String[]{"km", "hours"}) {
            if (meters.has(field) && last != null && last.has(field)
                    && !last.isNull(field)
                    && meters.getDouble(field) < last.optDouble(field)) {
                throw new IOException((field.equals("km")
                        ? "Kilometre" : "Motor saati")
                        + " son bilinen değerden küçük olamaz. Sayaç değiştiyse yönetici kontrol etmelidir.");
            }
        }
        return meters;
    }
}
