/*
 * Sorts vehicle JSON objects into two groups by ownership: "guest" when ownership is exactly that
 * value, and "fleet" otherwise, including a missing field or a null vehicle.
 */
package com.vellebex.reader;

import org.json.JSONArray;
import org.json.JSONObject;

final class VehicleGroups {
    static String group(JSONObject vehicle) {
        return vehicle != null && "guest".equals(vehicle.optString("ownership"))
                ? "guest" : "fleet";
    }

    static JSONArray filter(JSONArray vehicles, String selectedGroup) {
        JSONArray filtered = new JSONArray();
        for (int index = 0; vehicles != null && index < vehicles.length(); index++) {
            JSONObject vehicle = vehicles.optJSONObject(index);
            // Null entries are skipped, and a selected group other than guest or fleet matches
            // nothing.
            if (vehicle != null && group(vehicle).equals(selectedGroup)) filtered.put(vehicle);
        }
        return filtered;
    }

    static String label(String selectedGroup) {
        // Any value other than "guest" gets the fleet label.
        return "guest".equals(selectedGroup) ? "Misafir araçlar" : "Kendi araçlarımız";
    }
}
