/*
 * Builds a dialog that lists vehicle or person records from a JSON array, filters them as the user
 * types and passes the chosen record's id to a callback. The field name decides whether rows are
 * styled as people or as vehicles. Inside create, the full list, the filtered visible list, the
 * adapter and the filter runnable share state. The filter rebuilds visible from all, the adapter
 * reads visible, and the item click indexes visible, so all three see the same filtered order.
 */
package com.vellebex.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small searchable chooser for vehicle and person records.
 */
final class EntityPicker {
    static boolean isPerson(String field) {
        return "employeeId".equals(field) || "cancelEmployeeId".equals(field);
    }

    static boolean supports(String field) {
        return "vehicleId".equals(field) || "docVehicleId".equals(field)
            || isPerson(field);
    }

    static String icon(JSONObject item, boolean person) {
        // A requested icon is used only when EntitySymbols recognises it; a missing item or an
        // unknown name falls back to the person or truck symbol.
        String requested = item == null ? "" : item.optString("icon");
        if (EntitySymbols.has(requested)) return requested;
        return person ? "person" : "truck";
    }

    static String normalize(String value) {
        return Normalizer.normalize(
            value.toLowerCase(Locale.forLanguageTag("tr-TR")),
            Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .replace('ı', 'i')
            .replaceAll("\\s+", " ")
            .trim();
    }

    static int dp(Context context, int value) {
        // Converts density-independent units to pixels, rounding to the nearest; for example, 12
        // at density 2.5 gives 30.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Select a vehicle/person id. The callback receives an empty id when the
     * operator chooses the blank option.
     */
    static AlertDialog create(
        Context context,
        String title,
        String field,
        JSONArray source,
        String labelKey,
        String selected,
        BiConsumer<DialogInterface, String> callback
    ) {
        boolean person = isPerson(field);
        ArrayList<JSONObject> all = new ArrayList<>();
        ArrayList<JSONObject> visible = new ArrayList<>();
        try {
            // The blank choice is added first with an empty id, so it sits at the top and
            // selecting it reports an empty id.
            all.add(new JSONObject().put("id", "").put(labelKey, "Seçin…"));
        } catch (JSONException ignored) {
        }
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                // Array entries that are not objects are skipped.
                JSONObject object = source.optJSONObject(index);
                if (object != null) all.add(object);
            }
        }

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 12);
        container.setPadding(padding, dp(context, 4), padding, 0);

        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setHint(person
            ? "İsim, personel no veya görev ara"
            : "Plaka, tesis, tür veya model ara");
        search.setContentDescription(search.getHint());
        container.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 52)));

        TextView count = new TextView(context);
        count.setTextSize(12);
        count.setTextColor(Color.rgb(100, 106, 117));
        count.setPadding(dp(context, 10), dp(context, 8), 0, dp(context, 8));
        container.addView(count);

        ListView list = new ListView(context);
        list.setDividerHeight(0);
        // The list height is capped at 360dp or half the screen height, whichever is smaller.
        container.addView(
            list,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(context, 360),
                context.getResources().getDisplayMetrics().heightPixels / 2)));

        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public Object getItem(int position) {
                return visible.get(position);
            }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View old, ViewGroup parent) {
                JSONObject item = visible.get(position);
                // checked compares against the id given at creation, so the highlight does not
                // move when a row is clicked; a null selected matches no row.
                String id = item.optString("id");
                boolean checked = id.equals(selected);
                // A fresh row is built on every call and the recycled view is ignored.
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(context, 70));
                row.setPadding(
                    dp(context, 10), dp(context, 10),
                    dp(context, 6), dp(context, 10));
                row.setBackgroundColor(checked
                    ? Color.rgb(252, 240, 243) : Color.WHITE);

                // The blank option gets neither an icon nor a detail line.
                if (!id.isEmpty()) {
                    ImageView marker = new ImageView(context);
                    marker.setImageDrawable(new EntitySymbols(
                        icon(item, person),
                        person ? Color.rgb(73, 95, 124) : Color.rgb(185, 12, 47)));
                    marker.setPadding(
                        dp(context, 8), dp(context, 8),
                        dp(context, 8), dp(context, 8));
                    GradientDrawable markerBackground = new GradientDrawable();
                    markerBackground.setColor(person
                        ? Color.rgb(237, 241, 247)
                        : Color.rgb(248, 237, 240));
                    markerBackground.setCornerRadius(dp(context, 11));
                    marker.setBackground(markerBackground);
                    marker.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        dp(context, 42), dp(context, 42));
                    iconParams.rightMargin = dp(context, 12);
                    row.addView(marker, iconParams);
                }

                LinearLayout text = new LinearLayout(context);
                text.setOrientation(LinearLayout.VERTICAL);
                TextView primary = new TextView(context);
                // Person rows show fullName and fall back to the label key when it is absent.
                primary.setText(person
                    ? item.optString("fullName", item.optString(labelKey))
                    : item.optString(labelKey));
                primary.setTextSize(16);
                primary.setTextColor(Color.rgb(33, 34, 39));
                primary.setTypeface(null, android.graphics.Typeface.BOLD);
                text.addView(primary);

                // The detail defaults by kind and gets the personnel number prefixed, with a
                // separator, when one is present.
                String detail = item.optString(
                    "detail", person ? "Görev belirtilmemiş" : "Araç");
                String personnel = item.optString("personnelNo");
                if (!personnel.isEmpty()) detail = personnel + " · " + detail;
                if (!id.isEmpty()) {
                    TextView second = new TextView(context);
                    second.setText(detail);
                    second.setTextSize(12);
                    second.setTextColor(Color.rgb(101, 108, 119));
                    second.setPadding(0, dp(context, 4), 0, 0);
                    text.addView(second);
                }
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                RadioButton radio = new RadioButton(context);
                radio.setChecked(checked);
                // The radio is display-only. It is neither clickable nor focusable, so taps reach
                // the list's item click, and it is hidden from accessibility because the row
                // description already states whether the row is selected.
                radio.setClickable(false);
                radio.setFocusable(false);
                radio.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(radio,
                    new LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)));

                row.setContentDescription(primary.getText()
                    + (id.isEmpty() ? "" : " · " + detail)
                    + (checked ? " · Seçili" : ""));
                return row;
            }
        };
        list.setAdapter(adapter);

        Runnable filter = () -> {
            // An empty query matches every row, since every string contains the empty string. The
            // blank option is matched only on its own label, so it drops out once the query no
            // longer fits that label.
            String query = normalize(search.getText().toString());
            visible.clear();
            for (JSONObject item : all) {
                // The query is searched in one normalized string joining label, full name,
                // personnel number and detail, so a match may span two neighbouring fields across
                // the joining space.
                String haystack = normalize(
                    item.optString(labelKey) + " "
                        + item.optString("fullName") + " "
                        + item.optString("personnelNo") + " "
                        + item.optString("detail"));
                if (haystack.contains(query)) visible.add(item);
            }
            count.setText(visible.size() + " seçenek"
                + (visible.isEmpty() ? " · Kayıt bulunamadı" : ""));
            adapter.notifyDataSetChanged();
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(
                CharSequence text, int start, int before, int count) {
                filter.run();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        // Running once before the dialog exists fills visible and the count, so the list is
        // populated when it is first shown.
        filter.run();

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setView(container)
            .setNegativeButton("Vazgeç", null)
            .create();
        // The listener is set after create because it hands the dialog to the callback; clicking a
        // row does not close the dialog unless the callback does.
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The bounds check drops a click whose position is no longer in visible.
            if (position >= 0 && position < visible.size()) {
                callback.accept(dialog, visible.get(position).optString("id"));
            }
        });
        return dialog;
    }
}
