/*
 * Holds a fixed table of work clothing and protective gear, each row giving an id, a Turkish
 * display label, a category and the kind of size it takes. Lookups scan the table by id, and
 * options hands out id and label pairs for choosing an item.
 */
package com.vellebex.reader;

/** Fixed PPE and clothing catalog: id, label, category and size kind. */
final class PpeCatalog {
    /**
     * The first nine rows are in the clothing category and all others in ppe; size kind is body,
     * shoe or none, with shoe used only by the three footwear rows. Row order is the order options
     * returns.
     */
    private static final String[][] ITEMS = {
            {"tshirt","Tişört","clothing","body"},{"sweater","Kazak","clothing","body"},{"trousers","Pantolon","clothing","body"},
            {"shirt","Gömlek","clothing","body"},{"jacket","Mont","clothing","body"},{"fleece","Polar","clothing","body"},
            {"vest","Yelek","clothing","body"},{"raincoat","Yağmurluk","clothing","body"},{"coverall","İş tulumu","clothing","body"},
            {"shoes","Ayakkabı","ppe","shoe"},{"boots","Çizme","ppe","shoe"},{"safetyboots","İş botu","ppe","shoe"},
            {"gloves","Eldiven","ppe","body"},{"weldinggloves","Kaynak eldiveni","ppe","body"},
            {"chemicalgloves","Kimyasal koruyucu eldiven","ppe","body"},{"cutgloves","Kesilmeye dayanıklı eldiven","ppe","body"},
            {"helmet","Baret","ppe","none"},{"helmetliner","Baret içliği","ppe","none"},
            {"safetyglasses","Koruyucu gözlük","ppe","none"},{"weldingglasses","Kaynak gözlüğü","ppe","none"},
            {"weldingmask","Kaynak maskesi","ppe","none"},{"faceshield","Yüz siperi","ppe","none"},
            {"weldingsuit","Kaynak elbisesi","ppe","body"},{"weldingapron","Kaynak önlüğü","ppe","body"},
            {"weldingsleeves","Kaynak kolluğu","ppe","body"},{"weldinggaiters","Kaynak tozluğu","ppe","body"},
            {"earplugs","Kulak tıkacı","ppe","none"},{"earmuffs","Kulaklık / kulak koruyucu","ppe","none"},
            {"dustmask","Toz maskesi","ppe","none"},{"respirator","Solunum maskesi","ppe","none"},
            {"respiratorfilter","Maske filtresi","ppe","none"},{"reflector","Reflektörlü yelek","ppe","body"},
            {"harness","Emniyet kemeri / paraşüt tipi","ppe","body"},{"lanyard","Lanyard / bağlantı halatı","ppe","none"},
            {"fallarrester","Düşüş durdurucu","ppe","none"},{"carabiner","Karabina","ppe","none"},
            {"chemicalsuit","Kimyasal koruyucu tulum","ppe","body"},{"disposablecoverall","Tek kullanımlık tulum","ppe","body"},
            {"kneepad","Dizlik","ppe","body"},{"other","Diğer giysi / koruyucu","ppe","none"}};
    /**
     * Linear search by exact, case-sensitive id; returns the table row itself, or null for an
     * unknown id.
     */
    static String[] get(String id){for(String[] row:ITEMS)if(row[0].equals(id))return row;return null;}
    /**
     * Unknown ids fall back to none, the same kind as rows that take no size.
     */
    static String size(String id){String[] row=get(id);return row==null?"none":row[3];}
    /**
     * Builds new two-element arrays holding only id and label, in table order, leaving category
     * and size kind out.
     */
    static String[][] options(){String[][] o=new String[ITEMS.length][2];for(int i=0;i<ITEMS.length;i++){o[i][0]=ITEMS[i][0];o[i][1]=ITEMS[i][1];}return o;}
}
