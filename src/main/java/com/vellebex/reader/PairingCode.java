/*
 * Turns pairing text into a JSON object. Text starting with "{" is parsed as JSON and returned
 * directly. Otherwise it must be a vellebex-terminal link or an https link on a ts.net host. Its
 * base64url payload is decoded as UTF-8 JSON and must carry the expected version, port, flags,
 * secret, fingerprint and desktop id.
 */
package com.vellebex.reader;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

final class PairingCode {
    static JSONObject parse(String raw) throws Exception {
        if (raw == null || raw.length() > 12000) {
            throw new Exception("Eşleştirme kodu geçersiz.");
        }
        String value = raw.trim();
        if (value.startsWith("{")) return new JSONObject(value);

        URI uri = new URI(value);
        String encoded;
        if ("vellebex-terminal".equals(uri.getScheme())
                && "pair".equals(uri.getHost())
                && (uri.getPath() == null || uri.getPath().isEmpty())
                && uri.getRawQuery() == null) {
            encoded = uri.getRawFragment();
        } else if ("https".equals(uri.getScheme())
                && uri.getHost() != null
                && uri.getHost().matches("[-a-z0-9]+\\.[-a-z0-9]+\\.ts\\.net")
                && "/telefon".equals(uri.getPath())
                && ("app=terminal".equals(uri.getRawQuery()) || uri.getRawQuery() == null)
                && uri.getRawFragment() != null
                && uri.getRawFragment().startsWith("terminal=")) {
            // The https form needs a host of two lowercase labels followed by ts.net, the path
            // /telefon, no query or exactly app=terminal, and a fragment starting with
            // "terminal=". Those 9 characters are stripped off.
            encoded = uri.getRawFragment().substring(9);
        } else {
            throw new Exception("Vellebex eşleştirme bağlantısı gerekli.");
        }
        // Links with user info or an explicit port are refused. The payload must be 1 to 8000
        // characters of the base64url alphabet, with no padding.
        if (uri.getUserInfo() != null || uri.getPort() != -1
                || encoded == null || encoded.length() > 8000
                || !encoded.matches("[A-Za-z0-9_-]+")) {
            throw new Exception("Eşleştirme bağlantısı geçersiz.");
        }
        JSONObject pairing = new JSONObject(
                new String(Base64.getUrlDecoder().decode(encoded),
                        StandardCharsets.UTF_8));
        // The port must equal this build's READER_PORT. The secret and fingerprint must each be 64
        // lowercase hex characters.
        if (pairing.optInt("version") != 1
                || pairing.optInt("port") != BuildConfig.READER_PORT
                || !pairing.optBoolean("terminal")
                || !pairing.optString("secret").matches("[a-f0-9]{64}")
                || !pairing.optString("fingerprint").matches("[a-f0-9]{64}")
                || pairing.optString("desktopId").isEmpty()) {
            throw new Exception("Eşleştirme bilgisi eksik.");
        }
        return pairing;
    }
}
