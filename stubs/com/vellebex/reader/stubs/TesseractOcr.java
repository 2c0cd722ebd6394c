// STAND-IN text reader: hands an image to Debian's tesseract (tur+eng) and returns its words with their
// boxes. It stands in for the recognisers the app and the desktop use (ML Kit on the phone, the desktop's
// advanced reading); it is not part of the app. Plain JDK, so the stand-in desktop can use it on its own.
package com.vellebex.reader.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class TesseractOcr {
    /** One recognised word: its text, tesseract's block/paragraph/line numbers, its box and confidence 0..1. */
    public record Word(String text, int block, int paragraph, int line, int left, int top, int width, int height,
                       float confidence) {
        /** True when other lies on the same tesseract line. */
        public boolean sameLine(Word other) {
            return block == other.block && paragraph == other.paragraph && line == other.line;
        }
    }

    private TesseractOcr() {}

    /** Runs `tesseract <image> stdout -l tur+eng tsv` and returns the words in reading order. */
    public static List<Word> read(Path image) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("tesseract", image.toString(), "stdout", "-l", "tur+eng", "tsv");
        builder.environment().put("OMP_THREAD_LIMIT", "1"); // the machine is shared
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        byte[] out = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("tesseract did not finish");
        }
        if (process.exitValue() != 0) throw new IOException("tesseract failed with " + process.exitValue());
        List<Word> words = new ArrayList<>();
        // level page block par line word left top width height conf text
        for (String row : new String(out, StandardCharsets.UTF_8).split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0])) continue;
            String text = f[11].trim();
            if (text.isEmpty()) continue;
            words.add(new Word(text, Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                    Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]), Integer.parseInt(f[9]),
                    Math.max(0, Float.parseFloat(f[10])) / 100f));
        }
        return words;
    }

    /** The words as plain text: one line per tesseract line, words joined by spaces. */
    public static String text(List<Word> words) {
        StringBuilder text = new StringBuilder();
        Word previous = null;
        for (Word word : words) {
            if (previous != null) text.append(word.sameLine(previous) ? " " : "\n");
            text.append(word.text());
            previous = word;
        }
        return text.toString();
    }
}
