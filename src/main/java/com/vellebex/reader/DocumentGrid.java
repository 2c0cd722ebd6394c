/*
 * Turns positioned text cells into a pipe-separated table by finding header words, deriving column
 * bounds from their x positions and grouping the cells below into rows. arrange handles the form
 * whose headers are adet, km, ms, baslangic and bitis, with an optional plaka block. When any of
 * those headers is missing, it hands the same cells to lubrication, which handles a six-column
 * sheet. Both find headers through anchor and compact, and group rows by comparing each cell's y with
 * the median y of the row being built. Both return null when headers are misaligned or no row
 * results, so the caller can fall back to plain text.
 */
package com.vellebex.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class DocumentGrid {
    /**
     * Holds the built table text with the number of data rows written into it; the heading lines
     * are not counted.
     */
    static final class Output {
        final String text;
        final int rows;

        Output(String text, int rows) {
            this.text = text;
            this.rows = rows;
        }
    }

    /**
     * Reduces text to lowercase letters and digits after norm. For example, Başlangıç: becomes
     * baslangic: norm strips the cedillas and maps ı to i, and this step drops the colon.
     */
    static String compact(String text) {
        return DocumentLayout.norm(text).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Copying the y values into a new list keeps median's in-place sort from touching the caller's
     * cells. For an even count the upper middle value wins.
     */
    static double middleY(List<DocumentLayout.Cell> cells) {
        List<Double> values = new ArrayList<>();
        for (DocumentLayout.Cell cell : cells) values.add(cell.y);
        return DocumentLayout.median(values);
    }

    /**
     * Returns the first cell in list order whose reduced text equals expected, or null. Only
     * baslangic and bitis also accept a prefix, so bitis saati still matches while km must match
     * exactly.
     */
    static DocumentLayout.Cell anchor(List<DocumentLayout.Cell> cells, String expected) {
        for (DocumentLayout.Cell cell : cells) {
            String token = compact(cell.text);
            if (token.equals(expected) || ((expected.equals("baslangic") || expected.equals("bitis")) && token.startsWith(expected))) {
                return cell;
            }
        }
        return null;
    }

    static Output arrange(List<DocumentLayout.Cell> cells, double unit) {
        DocumentLayout.Cell qty = anchor(cells, "adet"), start = anchor(cells, "baslangic"), end = anchor(cells, "bitis"),
            km = anchor(cells, "km"), hours = anchor(cells, "ms");
        // Any missing header means this is not the maintenance layout, so the other layout is
        // tried instead of failing outright.
        if (qty == null || start == null || end == null || km == null || hours == null)
            return lubrication(cells, unit);
        List<DocumentLayout.Cell> tableAnchors = Arrays.asList(qty, km, hours, start, end);
        double y = middleY(tableAnchors);
        // All five headers must sit within four units of their median y; otherwise the match is
        // treated as accidental.
        if (tableAnchors.stream().anyMatch(cell -> Math.abs(cell.y - y) > unit * 4)) return null;
        if (!(qty.x < km.x && km.x < hours.x && hours.x < start.x && start.x < end.x)) return null;
        // The qty-to-km spacing is taken as the numeric column width and must exceed 1.3 units.
        // With unit 20 and headers at x 100, 160, 220, 300 and 380, columnWidth is 60, giving code 70,
        // quantity 130, kmB 190, hoursB 250, startB 260, endB 340 and workB 420.
        double columnWidth = km.x - qty.x;
        if (columnWidth < unit * 1.3) return null;
        double code = qty.x - columnWidth / 2, quantity = (qty.x + km.x) / 2, kmB = (km.x + hours.x) / 2, hoursB = hours.x + columnWidth / 2,
            startB = start.x - (end.x - start.x) / 2, endB = (start.x + end.x) / 2, workB = end.x + (end.x - start.x) / 2;
        DocumentLayout.Cell plate = anchor(cells, "plaka");
        double plateEnd = Double.NEGATIVE_INFINITY;
        // A plate label left of the first column reserves the strip up to its right side, at least
        // 1.5 units, so its values are not read as row text. Without one, plateEnd stays at
        // negative infinity and excludes nothing.
        if (plate != null && plate.x < code) plateEnd = plate.x + Math.max(plate.w / 2, unit * 1.5);
        List<DocumentLayout.Cell> bodyCells = new ArrayList<>(), plateParts = new ArrayList<>();
        // Body cells must lie more than 1.5 units below the lowest header's bottom edge, taking y
        // as the box centre.
        double bodyTop = tableAnchors.stream().mapToDouble(cellValue -> cellValue.y + cellValue.h / 2).max().orElse(y) + unit * 1.5;
        for (DocumentLayout.Cell item : cells) {
            if (item.y <= bodyTop) continue;
            // Short alphanumeric cells near the plate label's x become plate fragments; other
            // cells count only between plateEnd and workB.
            if (plate != null && Math.abs(item.x - plate.x) < Math.max(plate.w * 0.7, unit * 1.7) && compact(item.text).matches("[a-z0-9]{1,8}")) plateParts.add(item);
            else if (item.x > plateEnd && item.x < workB) bodyCells.add(item);
        }
        bodyCells.sort(Comparator.comparingDouble(cellValue -> cellValue.y));
        List<List<DocumentLayout.Cell>> lines = new ArrayList<>();
        for (DocumentLayout.Cell item : bodyCells) {
            List<DocumentLayout.Cell> current = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            double currentY = current == null ? 0 : middleY(current);
            // Because bodyCells are sorted by y, a gap over 0.65 units from the current line's median
            // starts a new line, and each cell is compared only with the latest line.
            if (current == null || Math.abs(item.y - currentY) > unit * .65) {
                current = new ArrayList<>();
                lines.add(current);
            }
            current.add(item);
        }
        StringBuilder result = new StringBuilder("ARAÇ VE İŞ MAKİNESİ BAKIM FORMU\n");
        // Fragments are read top to bottom, then left to right, and joined with all whitespace
        // removed.
        plateParts.sort(Comparator.comparingDouble((DocumentLayout.Cell cellValue) -> cellValue.y).thenComparingDouble(cellValue -> cellValue.x));
        StringBuilder plateValue = new StringBuilder();
        for (DocumentLayout.Cell part : plateParts) plateValue.append(part.text.replaceAll("\\s+", ""));
        // A value like 06AB1234 (two digits, one to three letters, two to five digits) is labelled
        // as a plate; anything else is flagged for checking.
        if (plateValue.length() > 0)
            result.append(plateValue.toString().matches("[0-9]{2}[A-Za-zÇĞİÖŞÜçğıöşü]{1,3}[0-9]{2,5}") ? "PLAKA: " : "Plaka kontrolü: ")
                .append(plateValue).append('\n');
        result.append("ÜRÜNÜN CİNSİ | ADET | KM | MS | BAŞLANGIÇ | BİTİŞ");
        int records = 0;
        for (List<DocumentLayout.Cell> line : lines) {
            line.sort(Comparator.comparingDouble(cellValue -> cellValue.x));
            String[] columns = {"", "", "", "", "", ""};
            StringBuilder leftover = new StringBuilder();
            for (DocumentLayout.Cell cellValue : line) {
                // In the example above, a cell at x 255 lies between hoursB 250 and startB 260, so
                // it gets -1 and is reported as leftover.
                int index = cellValue.x < code ? 0 : cellValue.x < quantity ? 1 : cellValue.x < kmB ? 2 : cellValue.x < hoursB ? 3
                    : cellValue.x >= startB && cellValue.x < endB ? 4 : cellValue.x >= endB ? 5 : -1;
                if (index >= 0) columns[index] += (columns[index].isEmpty() ? "" : " ") + cellValue.text;
                else leftover.append(cellValue.text).append(' ');
            }
            String record = String.join(" | ", columns);
            String normalized = compact(record);
            // A line with no letters or digits in any column adds only its leftover text and is
            // not counted as a record.
            if (normalized.isEmpty()) {
                if (leftover.length() > 0) result.append("\nKontrol edilecek: ").append(leftover.toString().trim());
                continue;
            }
            // A line starting with hazirlayan or onay ends the table, and every line after it is
            // dropped.
            if (normalized.startsWith("hazirlayan") || normalized.startsWith("onay")) break;
            result.append('\n').append(record);
            records++;
            if (leftover.length() > 0) result.append("\nKontrol edilecek: ").append(leftover.toString().trim());
        }
        if (records == 0) return null;
        return new Output(result.toString(), records);
    }

    /**
     * Needs all six words in this left-to-right order, within four units of their median y and
     * each more than one unit right of the previous; any miss returns null.
     */
    static Output lubrication(List<DocumentLayout.Cell> cells, double unit) {
        String[] labels = {"tarih", "plaka", "yikama", "kg", "cinsi", "aciklama"};
        List<DocumentLayout.Cell> headers = new ArrayList<>();
        for (String label : labels) {
            DocumentLayout.Cell header = anchor(cells, label);
            if (header == null) return null;
            headers.add(header);
        }
        double headerY = middleY(headers);
        for (int index = 0; index < headers.size(); index++) {
            if (Math.abs(headers.get(index).y - headerY) > unit * 4) return null;
            if (index > 0 && headers.get(index).x <= headers.get(index - 1).x + unit) return null;
        }
        double[] boundaries = new double[5];
        // Column k ends halfway between header k and header k+1, giving five bounds for six
        // columns.
        for (int index = 0; index < boundaries.length; index++) boundaries[index] = (headers.get(index).x + headers.get(index + 1).x) / 2;
        // Unlike arrange, the body starts one unit below the headers, and every body line is
        // written and counted, with no plate handling or stop words.
        double bodyTop = headers.stream().mapToDouble(cell -> cell.y + cell.h / 2).max().orElse(headerY) + unit;
        List<DocumentLayout.Cell> body = new ArrayList<>();
        for (DocumentLayout.Cell cell : cells) if (cell.y > bodyTop) body.add(cell);
        body.sort(Comparator.comparingDouble(cell -> cell.y));
        List<List<DocumentLayout.Cell>> lines = new ArrayList<>();
        for (DocumentLayout.Cell cell : body) {
            List<DocumentLayout.Cell> line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            if (line == null || Math.abs(cell.y - middleY(line)) > unit * 0.65) {
                line = new ArrayList<>();
                lines.add(line);
            }
            line.add(cell);
        }
        StringBuilder result = new StringBuilder("MİKSER VE POMPA YAĞLAMA\nTARİH | PLAKA | YIKAMA | YAĞLAMA KG | YAĞ CİNSİ | AÇIKLAMA");
        int records = 0;
        for (List<DocumentLayout.Cell> line : lines) {
            line.sort(Comparator.comparingDouble(cell -> cell.x));
            String[] columns = {"", "", "", "", "", ""};
            for (DocumentLayout.Cell cell : line) {
                int index = 0;
                while (index < boundaries.length && cell.x > boundaries[index]) index++;
                columns[index] += (columns[index].isEmpty() ? "" : " ") + cell.text;
            }
            result.append('\n').append(String.join(" | ", columns));
            records++;
        }
        if (records == 0) return null;
        return new Output(result.toString(), records);
    }
}
