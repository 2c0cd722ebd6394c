/*
 * Builds an Android dialog for editing one invoice line held as JSON, with a warning text at the
 * top made from the line's evidence entries. create fills a vehicle spinner and one input per
 * FIELDS row from the line. The positive button copies the line, writes the chosen vehicle id and
 * each trimmed input as a string, and passes the copy to apply. The caller's object is left
 * unchanged, and the dialog stays open when a check fails.
 */
package com.vellebex.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class InvoiceLineEditor {
    /**
     * Row order sets the input order and the index shared with the inputs array in create; the
     * first entry of each row is the JSON key that is read and written back.
     */
    private static final String[][] FIELDS = {
            {"code", "Mal / hizmet kodu"}, {"description", "Mal / hizmet adı"}, {"detail", "Açıklama"},
            {"qty", "Miktar"}, {"unit", "Birim"}, {"unitPrice", "Birim fiyat (KDV hariç)"},
            {"discount", "İskonto tutarı"}, {"vatRate", "KDV oranı (%)"},
            {"net", "Mal / hizmet tutarı (KDV hariç)"}, {"vat", "KDV tutarı"}
    };

    /**
     * Yields an empty string when nothing applies, and create uses that to skip the notice.
     * Example: calculated ["net","qty","vat"] gives two lines, net then vat, because other names
     * are ignored.
     */
    static String evidenceNotice(JSONObject line) {
        StringBuilder notice = new StringBuilder();
        JSONObject evidence = line.optJSONObject("lineEvidence");
        JSONArray calculated = evidence == null ? null : evidence.optJSONArray("calculated");
        if (calculated != null) {
            for (int i = 0; i < calculated.length(); i++) {
                String field = calculated.optString(i);
                String label = "vat".equals(field) ? "KDV tutarı" : "net".equals(field)
                        ? "Mal / hizmet tutarı" : null;
                if (label != null) {
                    if (notice.length() > 0) notice.append("\n");
                    notice.append(label).append(" hesaplandı; evraktan kontrol edin.");
                }
            }
        }
        JSONObject amounts = line.optJSONObject("amountEvidence");
        JSONObject unitPrice = amounts == null ? null : amounts.optJSONObject("unitPrice");
        if (unitPrice != null) {
            if (notice.length() > 0) notice.append("\n");
            notice.append("Birim fiyat ").append(unitPrice.optString("original", "")).append("; ");
            // A kind of "ambiguous" picks the first message; any other kind, or none, picks the
            // second.
            notice.append("ambiguous".equals(unitPrice.optString("kind"))
                    ? "belirsiz, evraktan doğrulayarak girin."
                    : "satır tutarına göre yorumlandı, evraktan kontrol edin.");
        }
        return notice.toString();
    }

    static void amountKeyboard(EditText input) {
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        // Sets the numeric decimal keyboard without replacing the digits-and-separators listener
        // above, so both a dot and a comma can be typed.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    static AlertDialog create(Context context, JSONObject line, JSONArray vehicles, Consumer<JSONObject> apply) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(18 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding);
        String notice = evidenceNotice(line);
        if (!notice.isEmpty()) {
            TextView evidence = new TextView(context); evidence.setText(notice); layout.addView(evidence);
        }
        TextView vehicleLabel = new TextView(context); vehicleLabel.setText("Bu kalemin aracı / tesisi");
        layout.addView(vehicleLabel);
        Spinner vehicle = new Spinner(context);
        ArrayList<String> ids = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
        // Index 0 is a placeholder with an empty id, so ids and labels stay aligned with spinner
        // positions and position 0 means nothing is chosen.
        ids.add(""); labels.add("Araç / tesis seçin"); int current = 0;
        for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
            // Only an explicit false in active hides a vehicle; if the line's vehicleId belongs to
            // a hidden or unlisted vehicle, current stays 0 and the placeholder is shown.
            JSONObject item = vehicles.optJSONObject(i); if (item == null || !item.optBoolean("active", true)) continue;
            String id = item.optString("id"); String plate = item.optString("plate");
            if (!id.isEmpty()) { ids.add(id); labels.add(plate.isEmpty() ? id : plate); if (id.equals(line.optString("vehicleId"))) current = ids.size() - 1; }
        }
        vehicle.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, labels));
        vehicle.setSelection(current); layout.addView(vehicle);
        EditText[] inputs = new EditText[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            String key = FIELDS[i][0]; TextView label = new TextView(context); label.setText(FIELDS[i][1]); layout.addView(label);
            EditText input = new EditText(context); input.setSingleLine(true); inputs[i] = input;
            boolean numeric = Arrays.asList("qty", "unitPrice", "discount", "vatRate", "net", "vat").contains(key);
            input.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
            if (numeric) amountKeyboard(input);
            // Caps are description 240, detail 500, code 120, and 24 for every other field, unit
            // included.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter("description".equals(key) ? 240 : "detail".equals(key) ? 500 : "code".equals(key) ? 120 : 24)});
            // isNull keeps a JSON null from being shown as text.
            input.setText(line.isNull(key) ? "" : line.optString(key, "")); input.setContentDescription(FIELDS[i][1]); layout.addView(input);
        }
        ScrollView scroll = new ScrollView(context); scroll.addView(layout);
        // Both buttons get null listeners here, and the positive one is replaced in the show
        // listener, because the default handler would close the dialog even when a check below
        // returns.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Fatura kalemi").setView(scroll)
                .setNegativeButton("Vazgeç", null).setPositiveButton("Taslağa uygula", null).create();
        dialog.setOnShowListener(declaredDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Any exception while copying or writing the JSON shows a generic toast and leaves the
            // dialog open.
            try {
                JSONObject updated = new JSONObject(line.toString());
                int position = vehicle.getSelectedItemPosition();
                if (position < 1 || position >= ids.size()) {
                    Toast.makeText(context, "Bu kalem için araç / tesis seçin.", Toast.LENGTH_LONG).show(); return;
                }
                updated.put("vehicleId", ids.get(position));
                for (int i = 0; i < FIELDS.length; i++) {
                    String value = inputs[i].getText().toString().trim(); String key = FIELDS[i][0];
                    // description, qty and unit must be non-blank; the first empty one gets the
                    // error and focus, and later fields are not checked. Every value is stored as
                    // a string.
                    if (value.isEmpty() && Arrays.asList("description", "qty", "unit").contains(key)) {
                        inputs[i].setError("Bu alan gerekli."); inputs[i].requestFocus(); return;
                    }
                    updated.put(key, value);
                }
                apply.accept(updated); dialog.dismiss();
            } catch (Exception ignored) { Toast.makeText(context, "Kalem düzenlenemedi.", Toast.LENGTH_LONG).show(); }
        }));
        // FLAG_SECURE keeps the dialog's content out of screenshots and off non-secure displays.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); return dialog;
    }
}
