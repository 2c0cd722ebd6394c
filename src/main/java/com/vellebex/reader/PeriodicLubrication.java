/*
 * Decides whether periodic lubrication can be offered and checks the flag on a submitted input.
 * available needs capability version 1 plus the permission flag. product additionally needs a
 * product with no supplyKind whose vehicle locations include at least one location the
 * capabilities allow. The other helpers validate the flag, compare it between a reviewed and a
 * current input, and mark meter requirements optional.
 */
package com.vellebex.reader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class PeriodicLubrication {
    static boolean available(JSONObject capabilities) {
        return capabilities != null
                && capabilities.optInt("periodicLubricationVersion") == 1
                && capabilities.optBoolean("canPeriodicLubrication");
    }

    /**
     * Missing capabilities or a missing location list give false. locationId must not be null,
     * because equals is called on it.
     */
    static boolean location(JSONObject capabilities, String locationId) {
        JSONArray locations = capabilities == null
                ? null : capabilities.optJSONArray("periodicLubricationLocations");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            if (locationId.equals(locations.optString(i))) return true;
        }
        return false;
    }

    /**
     * Products with a supplyKind are excluded.
     */
    static boolean product(JSONObject capabilities, JSONObject option) {
        if (!available(capabilities) || option == null
                || !option.optString("supplyKind").isEmpty()) return false;
        JSONObject choices = option.optJSONObject("choices");
        JSONArray locations = choices == null
                ? null : choices.optJSONArray("vehicle");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            if (location(capabilities, locations.optString(i))) return true;
        }
        return false;
    }

    /**
     * An absent key is accepted. A present value must be a real Boolean, so the string "true"
     * fails. True is only allowed in vehicle mode with an empty supplyKind.
     */
    static void validate(JSONObject input) throws IOException {
        if (!input.has("periodicLubrication")) return;
        Object value = input.opt("periodicLubrication");
        if (!(value instanceof Boolean)
                || Boolean.TRUE.equals(value) && (!"vehicle".equals(input.optString("mode"))
                        || !input.optString("supplyKind").isEmpty())) {
            throw new IOException(
                    "Periyodik yağlama için ayrı araç işlemini seçin.");
        }
    }

    /**
     * A missing flag reads as false, so absent and false count as the same workflow.
     */
    static boolean sameWorkflow(JSONObject reviewed, JSONObject current) {
        return reviewed != null && current != null
                && reviewed.optBoolean("periodicLubrication")
                        == current.optBoolean("periodicLubrication");
    }

    /**
     * When required, returns a copy made by a JSON text round trip with optional set to true,
     * leaving the caller's requirements untouched. If copying fails, the result is null.
     */
    static JSONObject meters(JSONObject requirements, boolean required) {
        if (!required || requirements == null) return requirements;
        try {
            return new JSONObject(requirements.toString()).put("optional", true);
        } catch (Exception error) {
            return null;
        }
    }
}
