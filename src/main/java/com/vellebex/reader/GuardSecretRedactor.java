/*
 * Masks likely secrets in free text, covering bearer values, private key blocks, label-colon-value
 * pairs, and label-space-value pairs whose value looks secret.
 */
package com.vellebex.reader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GuardSecretRedactor {
    /**
     * Group 1 captures the start of the text or the preceding non-word character, so labels inside
     * longer words are skipped and the separator is put back.
     */
    private static final String START = "(^|[^\\p{L}\\p{N}_])";
    private static final String LABEL = "(?:parola(?:m|niz|nız)?|şifre(?:m|niz|nız|si)?|sifre(?:m|niz|si)?|pin(?:['’]?(?:im|i))?|password|secret|token|api[_ -]?key|authorization)";
    /**
     * The closing quote is optional, so an unterminated quoted value is taken up to the end of the
     * line.
     */
    private static final String QUOTED = "(?:\"[^\"\\r\\n]*\"?|'[^'\\r\\n]*'?)";
    private static final Pattern EXPLICIT = Pattern.compile(
            START + LABEL + "[\"']?\\s*[:=]\\s*(?:" + QUOTED + "|[^\\s,;]+)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern SPACED = Pattern.compile(
            START + LABEL + "\\s+(" + QUOTED + "|[^\\s,;]+)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    static String redact(String value) {
        String redacted = value
                .replaceAll("(?i)\\bBearer\\s+[^\\s,;]+", "[gizlendi]")
                .replaceAll("-----BEGIN [^\\r\\n]*PRIVATE KEY-----[\\s\\S]*?-----END [^\\r\\n]*PRIVATE KEY-----", "[gizlendi]");
        // Labelled values with a colon or equals sign are always hidden, and this happens before
        // the spaced pass sees them.
        redacted = EXPLICIT.matcher(redacted).replaceAll("$1[gizlendi]");
        Matcher spaced = SPACED.matcher(redacted);
        StringBuffer output = new StringBuffer();
        while (spaced.find()) {
            String secret = spaced.group(2);
            // A label followed by a plain word is kept; quoted or symbol/digit values are hidden.
            boolean sensitive = secret.startsWith("\"")
                    || secret.startsWith("'")
                    || Pattern.compile("[0-9@#!$%&*_=+]").matcher(secret).find();
            // quoteReplacement is needed because kept text may contain $ or a backslash; "şifre
            // abc123" becomes "[gizlendi]" while "şifre yanlış" is kept.
            spaced.appendReplacement(output, Matcher.quoteReplacement(
                    sensitive ? spaced.group(1) + "[gizlendi]" : spaced.group()));
        }
        spaced.appendTail(output);
        return output.toString();
    }
}
