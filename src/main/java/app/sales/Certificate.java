/*
 * Loads a PKCS12 key store once into a TLS socket factory whose key managers present its key.
 * urlFor then wraps addresses in URLs whose custom handler opens an ordinary connection and, for
 * HTTPS, installs that factory. The socket factory is shared by every URL the same Certificate
 * gives out.
 */
package app.sales;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.sql.SQLException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The digital certificate (a PKCS12 key store) that identifies the taxpayer to the tax agency:
 * the addresses it gives open their HTTPS connections presenting it.
 */
public class Certificate {

   private final SSLSocketFactory socketFactory;

   public Certificate(byte[] keystore, String password) throws SQLException {
      try {
         KeyStore store = KeyStore.getInstance("PKCS12");
         // The one password opens both the store and its private keys, so a key with a different
         // password fails here.
         store.load(new ByteArrayInputStream(keystore), password.toCharArray());
         KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keys.init(store, password.toCharArray());
         SSLContext context = SSLContext.getInstance("TLS");
         // Null trust managers and random source make JSSE use its default trust store and secure
         // random.
         context.init(keys.getKeyManagers(), null, null);
         socketFactory = context.getSocketFactory();
      } catch (Exception e) {
         // Any failure (bad bytes, wrong password, missing algorithm) becomes an SQLException that
         // carries the cause.
         throw new SQLException("No se puede cargar el certificado digital: " + e.getMessage(), e);
      }
   }

   /** The address, whose HTTPS connections present this certificate. */
   public URL urlFor(String address) {
      try {
         return new URL(null, address, new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
               // Re-parsing the external form uses the JDK's default handler for the scheme, so
               // the connection is real and this handler is not called again.
               URLConnection connection = new URL(url.toExternalForm()).openConnection();
               if (connection instanceof HttpsURLConnection)
                  ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
               return connection;
            }
         });
      } catch (MalformedURLException e) {
         // A malformed address is turned into an unchecked exception, so callers need not catch
         // it.
         throw new IllegalArgumentException(e);
      }
   }
}
