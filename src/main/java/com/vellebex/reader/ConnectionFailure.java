/*
 * Turns an HTTP status or an exception into a short Turkish message for the user. Known statuses
 * are checked first, and any other positive status is reported with its number. Only when status
 * is zero or less does the code walk the exception's cause chain.
 */
package com.vellebex.reader;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/** Maps Android/Java network exceptions to truthful, non-secret messages. */
final class ConnectionFailure {
    static String describe(Exception error, int status) {
        Throwable cause = error;
        if (status == 401) return "Eşleşme yetkisi doğrulanamadı (401)";
        if (status == 403) return "Terminal erişimine izin verilmedi (403)";
        if (status == 423) return "Uygulama PIN doğrulaması gerekli (423)";
        if (status == 503) return "Bilgisayar hizmeti geçici olarak hazır değil (503)";
        if (status > 0) return "Bilgisayar yanıt kodu: " + status;
        // At most six links of the chain are examined, and the first matching type wins.
        for (int depth = 0; cause != null && depth < 6;
             depth++, cause = cause.getCause()) {
            if (cause instanceof SSLException) return "Güvenli bağlantı doğrulanamadı";
            if (cause instanceof SocketTimeoutException)
                return "Bağlantı kontrolü zaman aşımına uğradı";
            // ConnectException and NoRouteToHostException are subclasses of SocketException, so
            // this test must come before the broader SocketException branch.
            if (cause instanceof ConnectException)
                return "Bilgisayarla bağlantı kurulamadı";
            if (cause instanceof NoRouteToHostException ||
                    cause instanceof SocketException)
                return "Yerel ağ bağlantısı kesildi veya değişti";
        }
        return "Bilgisayardan bağlantı doğrulaması alınamadı";
    }

}
