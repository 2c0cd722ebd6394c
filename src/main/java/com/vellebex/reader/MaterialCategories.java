package com.vellebex.reader;

/** Sınırlı malzeme kategorileri. */
final class MaterialCategories {
  static final String[] NAMES = {"Yedek parça", "Mekanik", "Sarf malzeme", "Sıvı yağ", "Katı yağ", "İşçilik", "Diğer"};

  /** Eşleşen kategoriyi büyük/küçük harf gözetmeden seçer; geçersiz/boş değeri Diğer'e indirger. */
  static String selection(String current) {
    // A null or unmatched value never equals a name, so it falls through to Diğer.
    for (String name : NAMES) if (name.equalsIgnoreCase(current)) return name;
    return "Diğer";
  }
  static String[][] options() {
    String[][] result = new String[NAMES.length][2];
    // Value and label are the same text.
    for (int index = 0; index < NAMES.length; index++) { result[index][0] = NAMES[index]; result[index][1] = NAMES[index]; }
    return result;
  }
}
