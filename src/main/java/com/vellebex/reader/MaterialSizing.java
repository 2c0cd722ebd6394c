/*
 * Applies size rules for materials: only the "clothing" and "ppe" categories have a size type,
 * clothing defaults to "body", and the type "none" blanks the size value. choices builds
 * value/label pairs for a picker, using half sizes for shoes and a fixed list otherwise, and keeps
 * an unlisted current value as an extra marked entry.
 */
package com.vellebex.reader;

import java.util.ArrayList;

/** Giyim, ayakkabı ve KKD beden kuralları. */
final class MaterialSizing {
  static boolean personal(String category) { return "clothing".equals(category) || "ppe".equals(category); }

  static String type(String category, String current) {
    if (!personal(category)) return "none";
    if (current != null && !current.isEmpty()) return current;
    return "clothing".equals(category) ? "body" : "none";
  }

  static String value(String category, String type, String current) {
    return "none".equals(type(category, type)) ? "" : current;
  }

  static String[][] choices(String type, String current) {
    ArrayList<String[]> values = new ArrayList<>();
    if ("shoe".equals(type)) for (int size = 60; size <= 100; size++) {
      // Steps 60 to 100 halved give shoe sizes 30 to 50 in half steps, e.g. 61 gives "30,5" and 60
      // gives "30".
      String text = size % 2 == 0 ? String.valueOf(size / 2) : size / 2 + ",5";
      values.add(new String[]{text, text});
    } else {
      String[] letters = {"XXS", "XS", "S", "M", "L", "XL", "2XL", "3XL", "4XL", "5XL", "6XL", "Standart", "6", "7", "8", "9", "10", "11", "12", "44", "46", "48", "50", "52", "54", "56", "58", "60", "62", "64"};
      for (String value : letters) values.add(new String[]{value, value});
    }
    // A null or empty current value needs no extra entry; an unlisted value such as "XXL" is
    // appended with the label "XXL (mevcut seçim)".
    boolean found = current == null || current.isEmpty();
    for (String[] value : values) found |= value[0].equals(current);
    if (!found) values.add(new String[]{current, current + " (mevcut seçim)"});
    return values.toArray(new String[0][]);
  }
}
