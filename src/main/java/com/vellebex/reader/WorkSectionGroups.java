/*
 * Works on records whose workSectionRoutes link them by sectionId to sections that carry an id, a
 * name and a sourceDepartment. Records can be narrowed to one section or labelled with their
 * routed section names. A company name is derived only when a record's routes reach exactly one
 * distinct name within the oil subset of sections. Null arrays are treated as empty, and null
 * entries are skipped.
 */
package com.vellebex.reader;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkSectionGroups {
    static JSONArray oil(JSONArray sections) {
        JSONArray filtered = new JSONArray();
        for (int index = 0; sections != null && index < sections.length(); index++) {
            JSONObject section = sections.optJSONObject(index);
            if (section != null &&
                    "Madeni Yağlar".equals(section.optString("sourceDepartment"))) filtered.put(section);
        }
        return filtered;
    }

    static JSONArray filter(JSONArray records, String sectionId) {
        JSONArray filtered = new JSONArray();
        for (int index = 0; records != null && index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (record == null) continue;
            // An empty sectionId shows every non-null record; otherwise one matching route is
            // enough, e.g. sectionId "s2" keeps a record routed to s1 and s2.
            boolean visible = sectionId.isEmpty();
            JSONArray routes = record.optJSONArray("workSectionRoutes");
            for (int route = 0; routes != null && route < routes.length(); route++) {
                JSONObject assigned = routes.optJSONObject(route);
                if (assigned != null && sectionId.equals(assigned.optString("sectionId"))) visible = true;
            }
            if (visible) filtered.put(record);
        }
        return filtered;
    }

    static String company(JSONObject record, JSONArray sections) {
        if (record == null) return "";
        JSONArray routes = record.optJSONArray("workSectionRoutes");
        JSONArray oilSections = oil(sections);
        // A set, so several routes or sections sharing one name count once.
        LinkedHashSet<String> companies = new LinkedHashSet<>();
        for (int route = 0; routes != null && route < routes.length(); route++) {
            JSONObject assigned = routes.optJSONObject(route);
            if (assigned == null) continue;
            for (int sectionIndex = 0; sectionIndex < oilSections.length(); sectionIndex++) {
                JSONObject section = oilSections.optJSONObject(sectionIndex);
                if (section != null && section.optString("id")
                        .equals(assigned.optString("sectionId"))) companies.add(section.optString("name"));
            }
        }
        // Routes to oil sections with two different names give "", and so do routes with no oil
        // match.
        return companies.size() == 1 ? companies.iterator().next() : "";
    }

    static String label(JSONObject record) {
        if (record == null) return "";
        JSONArray routes = record.optJSONArray("workSectionRoutes");
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        for (int route = 0; routes != null && route < routes.length(); route++) {
            JSONObject assigned = routes.optJSONObject(route);
            // Empty names are skipped and duplicates collapse, so routes named A, A, B give "A /
            // B".
            if (assigned != null && !assigned.optString("sectionName").isEmpty()) {
                labels.add(assigned.optString("sectionName"));
            }
        }
        return String.join(" / ", labels);
    }
}
