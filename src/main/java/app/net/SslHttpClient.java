/*
 * An Apache DefaultHttpClient whose connection manager registers plain http on port 80 and https
 * on port 443. The TLS socket factory depends on the API level: TlsSocketFactory at 21 or below,
 * Tls12SocketFactory above that. SingleClientConnManager serves one connection at a time.
 */
package app.net;

import android.os.Build;

import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class SslHttpClient extends DefaultHttpClient {
	
	protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
		     new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", createSslSocketFactory(), 443));
        return new SingleClientConnManager(getParams(), registry);
    }

	private SSLSocketFactory createSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null arguments creates an empty keystore, which is then passed to the
			// socket factory constructors.
			trusted.load(null, null);

			if (Build.VERSION.SDK_INT <= 21) {
				return new TlsSocketFactory(trusted);
			} else {
				return new Tls12SocketFactory(trusted);
			}
		} catch (Exception e) {
			// Any setup failure is rethrown as an AssertionError, an Error, which catch
			// (Exception) blocks do not catch.
			throw new AssertionError(e);
		}
	}
}
