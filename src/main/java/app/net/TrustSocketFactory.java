/*
 * Builds a TLS socket factory from a fresh SSLContext set up with the caller's trust managers and
 * the provider's default key managers and random source. Every cipher-suite query and createSocket
 * overload is handed unchanged to that context's factory. The delegate is set only in the
 * constructor, so construction must succeed before any socket can be made. defaultSocketFactory
 * does not use this class at all and returns the platform's default factory.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS socket factory that checks server certificates with the given trust managers (the
 * platform's trust store when they are null).
 */
public class TrustSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	/**
	 * Throws GeneralSecurityException when no TLS provider is available or the context cannot be
	 * initialised, so no half-built factory exists.
	 */
	public TrustSocketFactory(TrustManager[] trustManagers) throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers, null);
		delegate = context.getSocketFactory();
	}

	/** The factory that validates against the platform's trust store. */
	public static SSLSocketFactory defaultSocketFactory() {
		// The cast is needed because getDefault is declared to return a plain SocketFactory.
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}
}
