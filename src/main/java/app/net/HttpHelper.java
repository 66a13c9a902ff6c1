/*
 * Static helpers that each make one HTTP or HTTPS request and return the reply body as a string,
 * or a fixed fallback string when the request fails. For https URLs most methods choose an
 * SSLSocketFactory: either TrustSocketFactory.defaultSocketFactory(), a TrustSocketFactory over
 * the system trust managers, or one over CertValidatingTrustManager. ServerSession.useSsl decides
 * which, and postMessage also checks isCheckVersionUrl. Every request uses a 30 s connect and 60 s
 * read timeout. The HttpURLConnection methods disconnect in a finally block, most through closeAll
 * or closeQuietly. postForm sends a stored "Set-Cookie" preference as the Cookie header and can
 * save the reply's first Set-Cookie value for the next call.
 */
package app.net;

import android.util.Log;

import com.talrotia.global.MQS;
import com.telvezo.tfa.TfaCommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

import app.quote4.AppLogger;
import app.server.ServerSession;
import app.trade.TradeConnection;

public class HttpHelper {
    /**
     * Substrings checked by isCheckVersionUrl; only element 0 is read, so extra entries have no
     * effect.
     */
    private static String[] urlKeywords = {"checkVersion"};

    /**
     * Closes the reader first, swallowing IOException, then disconnects; either argument may be
     * null, so it can run from a finally block whichever step failed.
     */
    public static void closeQuietly(HttpURLConnection conn, BufferedReader reader) {
        if (reader != null)
            try {
                reader.close();
            } catch (IOException e) {
            }
        if (conn != null)
            conn.disconnect();
    }

    /**
     * Same order as closeQuietly with the writer closed first; PrintWriter.close throws no
     * IOException, so only the reader close needs a catch.
     */
    public static void closeAll(HttpURLConnection conn, PrintWriter writer,
                                BufferedReader reader) {
        if (writer != null) {
            writer.close();
        }
        if (reader != null)
            try {
                reader.close();
            } catch (IOException e) {
            }
        if (conn != null)
            conn.disconnect();
    }

    /**
     * Sends one GET without following redirects and returns the Location header only for 302 or
     * 303; any other status gives "", and an exception gives the RTN00001 error string, so callers
     * must tell these three results apart. For example, a 301 reply returns "".
     */
    public static String getRedirectLocation(String urlPath){
        String location = "";
        try {
            URL url = new URL(urlPath);
            // Rebuild the URI from its parts so that illegal characters get quoted
            URI uri = new URI(url.getProtocol(),
                    url.getUserInfo(),
                    url.getHost(),
                    url.getPort(),
                    url.getPath(),
                    url.getQuery(),
                    url.getRef());
            BasicHttpParams httpparams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpparams, 30000);
            HttpConnectionParams.setSoTimeout(httpparams, 60000);
            DefaultHttpClient httpclient = (DefaultHttpClient) ServerSession.createHttpClient(httpparams);
            // Reporting that no redirect is wanted makes execute return the 3xx response itself,
            // so its Location header can be read here instead of being followed by the client.
            httpclient.setRedirectHandler(new RedirectHandler() {
                @Override
                public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                    return false;
                }
                @Override
                public URI getLocationURI(HttpResponse response, HttpContext context) {
                    return null;
                }
            });
            HttpGet httpGet = new HttpGet(uri.toASCIIString());
            httpGet.addHeader("Accept-Charset", "UTF-8;");
            HttpResponse response = httpclient.execute(httpGet);
            int httpStatusCode = response.getStatusLine().getStatusCode();
            // A 302 or 303 reply without a Location header makes getFirstHeader return null; the
            // resulting exception is caught below and yields the error string.
            if(httpStatusCode == HttpStatus.SC_MOVED_TEMPORARILY || httpStatusCode == HttpStatus.SC_SEE_OTHER)
                location = response.getFirstHeader("Location").getValue();
        } catch (Exception e) {
            AppLogger.error("APIMsgThread", "Exception:" + e.getMessage());
            return "{\"errorCode\":RTN00001,\"errorMessage\":\"\"}";
        }
        return location;
    }

	/**
	 * @return the response body; if exception or non-200 response return "{\"disVer\":\"-1\",\"imgVer\":\"-1\"}"
	 */
	public static String fetchVersionInfo(String urlPath) {
		String response = "{\"disVer\":\"-1\",\"imgVer\":\"-1\"}";
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlPath);
			// toUpperCase makes the scheme test case-insensitive, so both "https" and "HTTPS" take
			// the TLS branch.
			if (url.getProtocol().toUpperCase().equals("HTTPS"))
			{
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				SSLSocketFactory socketFactory = TrustSocketFactory.defaultSocketFactory();
				httpsConn.setSSLSocketFactory(socketFactory);
				conn = httpsConn;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			
			// getResponseCode connects and sends the request with the default GET method; any
			// status other than 200 leaves the fallback string in place.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream responseInputStream = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(responseInputStream));
				StringBuffer buffer = new StringBuffer();
				String line;
				// readLine strips line terminators, so a multi-line body is returned joined with
				// no separator.
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				response = buffer.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return response;
	}

	/**
	 * Returns true when urlPath contains the first keyword, e.g. ".../api/checkVersion?x=1" gives
	 * true; postMessage uses this to choose the default socket factory for such URLs. A null
	 * urlPath throws a NullPointerException while the array is non-empty.
	 */
	public static boolean isCheckVersionUrl(String urlPath) {
	    if (urlKeywords == null) return false;
	    int keywordCount = urlKeywords.length;
	    if (keywordCount > 0) {
            return urlPath.contains(urlKeywords[0]);
        } else {
            return false;
        }
    }

	/**
	 * Accepts a server chain only when TradeConnection.verifyServerChain returns true; otherwise
	 * the CertificateException makes the TLS handshake fail with an SSLException.
	 */
	public static class CertValidatingTrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] cert, String s) {
		}

		public void checkServerTrusted(X509Certificate[] cert, String s)
				throws CertificateException {

			if (!TradeConnection.verifyServerChain(cert)) {
				throw new CertificateException("Invalid certificate");
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	/**
	 * GETs the URL and joins the body lines with "|", e.g. lines "a", "b", "c" give "a|b|c". An
	 * empty body or any exception returns "", because response is assigned only after reading
	 * finishes.
	 */
	public static String getPipeDelimited(String urlPath) {
		StringBuilder sb = new StringBuilder();
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		String response = "";
		try {
			URL url = new URL(urlPath);
			if (url.getProtocol().toUpperCase().equals("HTTPS"))
			{
			    SSLSocketFactory socketFactory;
				// With useSsl set, the default factory is used; otherwise each server chain is
				// checked by CertValidatingTrustManager.
				if (ServerSession.useSsl) {
					socketFactory = TrustSocketFactory.defaultSocketFactory();
				}
				else {
					TrustManager[] trustManagers =  new TrustManager[] {new CertValidatingTrustManager()};
					socketFactory = new TrustSocketFactory(trustManagers);
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				httpsConn.setSSLSocketFactory(socketFactory);
				conn = httpsConn;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.connect();

			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()), 512);

			String line = "";
			int lineCount = 0;
			while ((line = reader.readLine()) != null) {
				// The separator goes before every line except the first, so the result has no
				// leading or trailing "|".
				if (lineCount != 0) {
					sb.append("|");
				}
				++lineCount;
				sb.append(line);
			}

			response = sb.toString();
		} catch (Exception e) {
			AppLogger.error("APIMsgThread", "Exception:" + e.getMessage());
		} finally {
			closeAll(conn, null, reader);
		}
		return response;
	}

	public static String postWithCookies(String urlPath, String msg) {
		// Same as postForm, but a Set-Cookie value in the reply is also saved.
		return postForm(urlPath, msg, true);
	}

	/**
	 * POSTs msg and returns the body lines joined with no separator. It returns "" on a writer
	 * error or a general exception, and "Invalid certificate" on any SSLException. withCookies
	 * only controls whether a reply cookie is saved; any stored cookie is always sent.
	 */
	public static String postForm(String urlPath, String msg, boolean withCookies) {
		String response = "";
		StringBuilder sb = new StringBuilder();
		String cookie = TfaCommonUtils.getPref(MQS.appContext, "Set-Cookie");
		HttpURLConnection conn = null;
		PrintWriter writer = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlPath);
			if (url.getProtocol().toUpperCase().equals("HTTPS"))
			{
				TrustSocketFactory socketFactory;
				if (ServerSession.useSsl == true) {
					// Validate the server chain against the system trust store
					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init((KeyStore) null);
					socketFactory = new TrustSocketFactory(trustManagerFactory.getTrustManagers());
				} else {
					socketFactory = new TrustSocketFactory(new TrustManager[] {new CertValidatingTrustManager()});
				}

				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				httpsConn.setSSLSocketFactory(socketFactory);
				conn = httpsConn;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			// Request properties must be set before connect(), since HttpURLConnection rejects
			// changes once connected.
			if (cookie != null && cookie.length() > 0)
				conn.setRequestProperty ("Cookie",cookie);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.connect();

			writer = new PrintWriter(conn.getOutputStream());
			// checkError flushes and reports whether the stream has failed; the early return still
			// runs the finally block, which closes everything.
			if (writer.checkError()) {
				return response;
			}

			if (msg != null) {
				writer.write(msg);
			}
			// The flush pushes the body out before getInputStream waits for the reply.
			writer.flush();
			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()), 512);

			String line = "";
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			response = sb.toString();
			if (withCookies) {
				// Only the first Set-Cookie value is saved, overwriting the stored one; a reply
				// without Set-Cookie leaves the stored value as it is.
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				List<String> cookies = headerFields.get("Set-Cookie");
				if (cookies != null && cookies.size() > 0) {
					line = cookies.get(0);
					TfaCommonUtils.savePrefString(MQS.appContext, "Set-Cookie", line);
				}
			}
		} catch (SSLException ex) {
			response = "Invalid certificate";
		} catch (Exception e) {
			AppLogger.error("APIMsgThread", "Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			closeAll(conn, writer, reader);
		}
		return response;
	}

	/**
	 * Like postForm but with no cookies. It logs the URL and request, then returns the body, or
	 * "RTN_CONNECTION" on a writer error, or the RTN00001 error string on any exception.
	 */
	public static String postMessage(String urlPath, String requestMsg) {
		AppLogger.debug("APIMsgThread", "urlPath [" + urlPath + "]");
		AppLogger.debug("APIMsgThread", "requestMsg [" + requestMsg + "]");
		StringBuffer sbf = new StringBuffer();
		String response = "";
		HttpURLConnection conn = null;
		PrintWriter writer = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlPath);
			if (url.getProtocol().toUpperCase().equals("HTTPS"))
			{
				SSLSocketFactory socketFactory;

				// Check-version URLs use the default factory even when useSsl is false.
				if (ServerSession.useSsl || isCheckVersionUrl(urlPath)) {
					socketFactory = TrustSocketFactory.defaultSocketFactory();
				} else {
					TrustManager[] trustManagers = new TrustManager[] { new CertValidatingTrustManager() };
					socketFactory = new TrustSocketFactory(trustManagers);
				}

				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				httpsConn.setSSLSocketFactory(socketFactory);
				conn = httpsConn;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.connect();

			writer = new PrintWriter(conn.getOutputStream());
			if (writer.checkError()) {
				return "RTN_CONNECTION";
			}

			if (requestMsg != null) {
				writer.print(requestMsg);
			}
			writer.flush();
			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()), 512);

			String line = "";
			while ((line = reader.readLine()) != null) {
				sbf.append(line);
			}
			response = sbf.toString();
			// The full response is logged only when the "APIMsgThread" tag is loggable at VERBOSE.
			if (Log.isLoggable("APIMsgThread", Log.VERBOSE)) {
				AppLogger.debug("APIMsgThread", "responseMsg [" + response + "]");
			}
		} catch (Exception e) {
			AppLogger.error("APIMsgThread", "Exception:" + e.getMessage());
			response = "{\"errorCode\":RTN00001,\"errorMessage\":\"\"}";
		} finally {
			closeAll(conn, writer, reader);
		}

		return response;
	}

	/**
	 * Fetches the URL and returns its lines joined with "|" as a StringBuffer, or "posterror" on
	 * any exception; no request method is set, so the connection default applies.
	 */
	public static StringBuffer getLines(String urlPath) {
		AppLogger.debug("APIMsgThread", "urlPath [" + urlPath + "]");
		StringBuffer sbf = new StringBuffer();
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlPath);
			if (url.getProtocol().toUpperCase().equals("HTTPS"))
			{
				SSLSocketFactory socketFactory;
				socketFactory = TrustSocketFactory.defaultSocketFactory();

				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				httpsConn.setSSLSocketFactory(socketFactory);
				conn = httpsConn;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.connect();

			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()), 512);

			String line = "";
			int lineCount = 0;
			while ((line = reader.readLine()) != null) {
				if (lineCount != 0) {
					sbf.append("|");
				}
				++lineCount;
				sbf.append(line);
			}

		} catch (Exception e) {
			// Replacing the buffer discards any lines read before the failure, so callers see only
			// "posterror".
			sbf = new StringBuffer("posterror");
		} finally {
			closeQuietly(conn, reader);
		}

		return sbf;
	}
}
