/*
 * Answers help questions offline by checking for short greetings first and then scoring normalized
 * question text against the terms of reviewed notes. normalize() is also used by
 * GuardQuestionQueue to compare queued questions.
 */
package com.vellebex.reader;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

final class GuardKnowledge {
    /**
     * Only notes whose status is exactly "reviewed" take part in answer().
     */
    static final class Note {
        final String status;
        final List<String> terms;
        final String answer;
        Note(String status, List<String> terms, String answer) {
            this.status = status;
            this.terms = terms;
            this.answer = answer;
        }
    }

    static final String OFFLINE_STATUS = "Bağlantısız yardım hazır · Canlı denetim bilgisi alınamıyor.";
    static final String UNKNOWN = "Bu soru için doğrulanmış yardım notu bulunamadı. Ekran adını ve hata mesajını yazabilirsiniz. Canlı kayıt veya sistem durumu doğrulanmadı; işlem yapılmadı.";

    /**
     * Lowercases with Turkish rules, maps dotless ı to i, strips accents through NFD, and turns
     * every other character into single spaces; "Günaydın!" becomes "gunaydin".
     */
    static String normalize(String text) {
        return Normalizer.normalize(text.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i'), Normalizer.Form.NFD)
                .replaceAll("[\\p{M}]", "").replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    static String greeting(String question) {
        String normalized = normalize(question);
        // These patterns match the whole normalized string only, so "merhaba, yazıcı bozuk" falls
        // through to note matching.
        if (normalized.matches("merhaba|selam|selamlar|gunaydin|iyi gunler|iyi aksamlar")) return "Merhaba! OBLAFEN kullanımı ve bilinen sorunların çözümleri için buradayım. Yardım notlarım internetsiz de kullanılabilir.";
        if (normalized.matches("nasilsin|nasilsiniz")) return "Yardım etmeye hazırım. OBLAFEN’te hangi konuda yardımcı olayım?";
        if (normalized.matches("tesekkurler|tesekkur ederim|sag ol|sagol")) return "Rica ederim. İhtiyaç duyduğunuzda buradayım.";
        return null;
    }

    static boolean shouldRequestRemote(boolean attempted, String connectionState, boolean busy) {
        return attempted && "connected".equals(connectionState) && !busy;
    }

    static String answer(List<Note> notes, String question) {
        String conversation = greeting(question);
        if (conversation != null) return conversation;
        // Spaces on both ends let each term match only as whole words, including at the start and
        // end of the question.
        String padded = " " + normalize(question) + " ";
        String best = ""; int score = 0;
        for (Note note : notes) {
            if (!"reviewed".equals(note.status)) continue;
            int candidate = 0;
            for (String term : note.terms) {
                String normalized = normalize(term);
                if (!normalized.isEmpty() && padded.contains(" " + normalized + " ")) {
                    int words = normalized.split(" ").length;
                    // Each matching term scores its word count squared, so a two-word term scoring
                    // 4 outweighs two single-word terms scoring 1 each.
                    candidate += words * words;
                }
            }
            // Because the comparison is strictly greater, the earliest note wins a tie; if no note
            // scores, UNKNOWN is returned.
            if (candidate > score) { score = candidate; best = note.answer; }
        }
        return score > 0 ? best + "\n\nTelefondaki doğrulanmış yardım notu. Canlı kayıtlar kontrol edilmedi; işlem yapılmadı." : UNKNOWN;
    }
}
