/*
 * Straightens a page of positioned text cells and renders it as text. It estimates skew from wide,
 * nearly level cells and rotates every non-blank cell by that angle. It then asks DocumentGrid for
 * a structured table and also builds a plain line-by-line version as the fallback. norm and median
 * are shared with DocumentGrid, and score rates a cell list by how level its text is and which
 * known header words it contains.
 */
package com.vellebex.reader;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class DocumentLayout {
    /**
     * The code treats x and y as the box centre, w and h as its size and angle as its tilt in
     * degrees.
     */
    static final class Cell {
        final String text;
        final double x, y, w, h, angle;

        Cell(String text, double x, double y, double w, double h, double angle) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.angle = angle;
        }
    }

    /**
     * text is the table when one was found, otherwise the plain lines; rawText is always the plain
     * lines; rows counts table records or plain lines to match.
     */
    static final class Result {
        final String text, rawText;
        final double skew;
        final int rows;

        Result(String text, String rawText, double skew, int rows) {
            this.text = text;
            this.rawText = rawText;
            this.skew = skew;
            this.rows = rows;
        }
    }

    static String norm(String text) {
        return Normalizer.normalize(text.toLowerCase(new Locale("tr", "TR")), Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").replace('ı', 'i').trim();
    }

    /**
     * Returns 0 for an empty list and otherwise the upper middle value, for example 3 for [4, 1,
     * 3, 2]; it sorts the given list in place.
     */
    static double median(List<Double> values) {
        if (values.isEmpty()) return 0;
        Collections.sort(values);
        return values.get(values.size() / 2);
    }

    static Result arrange(List<Cell> cells) {
        List<Double> angles = new ArrayList<>(), heights = new ArrayList<>();
        for (Cell cell : cells) {
            // Only text of four or more characters, tilted at most 15 degrees and wider than 1.8
            // times its height votes on skew, so short or vertical fragments cannot sway it.
            if (cell.text.length() >= 4 && Math.abs(cell.angle) <= 15 && cell.w > cell.h * 1.8) angles.add(cell.angle);
            if (cell.h > 0) heights.add(cell.h);
        }
        double skew = median(angles), radians = Math.toRadians(skew), height = Math.max(5, median(heights));
        List<Cell> items = new ArrayList<>();
        for (Cell cell : cells) if (!cell.text.trim().isEmpty()) {
            items.add(new Cell(cell.text, cell.x * Math.cos(radians) + cell.y * Math.sin(radians),
                -cell.x * Math.sin(radians) + cell.y * Math.cos(radians), cell.w, cell.h, 0));
        }
        // Runs before items is sorted, so DocumentGrid's anchor picks the first match in input
        // order rather than the topmost.
        DocumentGrid.Output table = DocumentGrid.arrange(items, height);
        items.sort(Comparator.comparingDouble(cell -> cell.y));
        List<List<Cell>> lines = new ArrayList<>();
        for (Cell cell : items) {
            List<Cell> line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            double center = line == null ? 0 : line.stream().mapToDouble(value -> value.y).average().orElse(0);
            // With height 20 and a 12-high cell the limit is max(4, 12 × 0.55) = 6.6 from the
            // line's mean y.
            double tolerance = Math.max(4, Math.min(height, cell.h) * 0.55);
            if (line == null || Math.abs(cell.y - center) > tolerance) {
                line = new ArrayList<>();
                lines.add(line);
            }
            line.add(cell);
        }
        StringBuilder fallback = new StringBuilder();
        for (List<Cell> line : lines) {
            line.sort(Comparator.comparingDouble(cell -> cell.x));
            if (fallback.length() > 0) fallback.append('\n');
            for (int index = 0; index < line.size(); index++) {
                Cell cell = line.get(index);
                if (index > 0) {
                    Cell previous = line.get(index - 1);
                    // A gap between box edges over max(8, 0.9 × height), so over 18 when height is
                    // 20, becomes a column separator.
                    fallback.append(cell.x - cell.w / 2 - (previous.x + previous.w / 2) > Math.max(8, height * 0.9)
                        ? " | " : " ");
                }
                fallback.append(cell.text);
            }
        }
        return new Result(table == null ? fallback.toString() : table.text, fallback.toString(), skew,
            table == null ? lines.size() : table.rows);
    }

    /**
     * Adds each cell's text length, capped at 40, when tilted under 18 degrees and subtracts it
     * otherwise, then adds 80 per header word found in the joined normalized text.
     */
    static int score(List<Cell> cells) {
        StringBuilder text = new StringBuilder();
        int score = 0;
        for (Cell cell : cells) {
            text.append(cell.text).append(' ');
            double angle = Math.abs(cell.angle);
            int length = Math.min(cell.text.length(), 40);
            if (angle < 18) score += length;
            else score -= length;
        }
        String normalized = norm(text.toString());
        String[] anchors = {"plaka", "tarih", "baslangic", "bitis", "yaglama", "bakim", "aciklama", "adet", "cinsi"};
        for (String anchor : anchors) if (normalized.contains(anchor)) score += 80;
        return score;
    }
}
