/*
 * Extends the Apache HTTP SSLSocketFactory so that both createSocket overrides take sockets from
 * the class's own TLS context. Each socket has its protocol versions set by enableProtocols before
 * it is returned.
 */
package app.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
  /**
   * Created with the instance; the protocol versions a socket offers are set on each socket by
   * enableProtocols.
   */
  SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
  
  public TlsSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    super(truststore);
    
    // Validate server certificates against the platform's default trust store
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init((KeyStore) null);
    
    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
  }
  
  /**
   * The cast holds because both callers pass sockets made by an SSLContext socket factory.
   */
  private Socket enableProtocols(Socket socket)
  {
    ((SSLSocket)socket).setEnabledProtocols(new String[] { "TLSv1", "TLSv1.2", "TLSv1.1" });
    return socket;
  }

  /* (non-Javadoc)
   * @see org.apache.http.conn.ssl.SSLSocketFactory#createSocket()
   */
  @Override
  public Socket createSocket() throws IOException
  {
    return enableProtocols(sslContext.getSocketFactory().createSocket());
  }

  /* (non-Javadoc)
   * @see org.apache.http.conn.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
   */
  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
  {
    // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
    // socket also closes the underlying one.
    return enableProtocols(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
  }
}
