/*
 * Loosens TLS checks on one connection, chosen by two flags. An https connection can get a socket
 * factory whose trust manager accepts every certificate chain, a host name verifier that accepts
 * every name, or both. Only the given connection is changed, not the HttpsURLConnection defaults,
 * so the call must come before that connection connects.
 */
package com.nortetix.io;

import java.io.IOException;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpClientUtils {
  /**
   * For an https connection, accepts any certificate and/or any host name; a plain http
   * connection is left as it is.
   */
  public static void trustInvalidCertificates(URLConnection connection,
                                              boolean trustAllCertificates,
                                              boolean trustAllHostnames)
      throws IOException
  {
    if(!(connection instanceof HttpsURLConnection)) {
      return;
    }
    HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
    if(trustAllCertificates) {
      TrustManager trustAll = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      };
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom mean the defaults; the one trust manager has
        // empty checks, so no chain is ever rejected.
        context.init(null, new TrustManager[]{trustAll}, null);
        httpsConnection.setSSLSocketFactory(context.getSocketFactory());
      }
      catch (GeneralSecurityException e) {
        // Wrapped so callers only handle the IOException they already expect from connection work.
        throw new IOException("Could not set up an SSL context that trusts all certificates", e);
      }
    }
    if(trustAllHostnames) {
      httpsConnection.setHostnameVerifier((hostname, session) -> true);
    }
  }
}
