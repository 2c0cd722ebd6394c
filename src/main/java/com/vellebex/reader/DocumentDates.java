/*
 * Parses strict yyyy-MM-dd dates limited to the years 1900 through 2099, formats them as Turkish
 * long dates, and chooses a starting date for selection.
 */
package com.vellebex.reader;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class DocumentDates {
  static LocalDate parse(String value) {
    // The regex rejects other shapes up front; calendar-invalid values such as 2023-02-30 make
    // LocalDate.parse throw, and the method returns null.
    if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
    try {
      LocalDate date = LocalDate.parse(value);
      return date.getYear() >= 1900 && date.getYear() <= 2099 ? date : null;
    } catch (Exception e) {
      return null;
    }
  }

  static String display(String value) {
    LocalDate date = parse(value);
    if (date == null) {
      return value == null || value.trim().isEmpty()
          ? "Tarih seçin"
          : "Tarihi kontrol edin: " + value;
    }
    return date.format(DateTimeFormatter.ofPattern("d MMMM uuuu", Locale.forLanguageTag("tr-TR")));
  }

  static LocalDate seed(String selected, String visibleText, LocalDate today) {
    LocalDate exact = parse(selected);
    if (exact != null) return exact;
    // A bare year keeps today's month and clamps the day; for example, year 2023 with today
    // 2024-02-29 gives 2023-02-28.
    if (visibleText != null && visibleText.matches("(19|20)[0-9]{2}")) {
      LocalDate start =
          LocalDate.of(Integer.parseInt(visibleText), today.getMonthValue(), 1);
      return start.withDayOfMonth(Math.min(today.getDayOfMonth(), start.lengthOfMonth()));
    }
    return today;
  }

  private DocumentDates() {}
}
