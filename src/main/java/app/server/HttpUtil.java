/*
 * Fetches a URL's body as one string, using the socket factory from TrustSocketFactory for HTTPS
 * and a plain connection otherwise. fetchResponse reads the body line by line, joins the lines
 * with "|", reports any failure to HTTPConnectController and returns "posterror" instead.
 * closeConnection releases the reader and the connection in its finally block.
 */
package app.server;

import app.net.TrustSocketFactory;
import com.talrotia.network.http.HTTPConnectController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtil {
    /**
     * Method for close the connection and buffer inputer.
     *
     * @param conn  the connection
     * @param inner the buffer inputer
     */
    public static void closeConnection(HttpURLConnection conn, BufferedReader inner) {

        // Either argument may be null; a failure to close the reader is swallowed so that
        // disconnect still runs.
        if (inner != null) {
            try {
                inner.close();
            } catch (IOException e) {
            }
        }

        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Reads the response of the given URL, joining its lines with "|".
     * Returns "posterror" if the request fails.
     */
    public static StringBuffer fetchResponse(String getHttpURL) {
        HttpURLConnection conn = null;
        BufferedReader inner = null;
        StringBuffer returnMsg = new StringBuffer();
        try {
            URL url = new URL(getHttpURL);
            // The protocol is upper-cased, so "https" and "HTTPS" both take the HTTPS branch.
            if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                SSLSocketFactory sslSocketFactory = TrustSocketFactory.defaultSocketFactory();
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                conn = httpsConn;
                httpsConn.setSSLSocketFactory(sslSocketFactory);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // Connect times out after 20 s and reads after 30 s; a timeout throws and leads to the
            // "posterror" result.
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.connect();
            int count = 0;


            inner = new BufferedReader(new InputStreamReader(conn.getInputStream()), 512);
            String strLine = null;

            while ((strLine = inner.readLine()) != null) {
                // The separator is prepended from the second line on, so a body of "a", "b", "c"
                // lines becomes "a|b|c"; an empty body gives an empty buffer.
                if (count != 0) {
                    strLine = '|' + strLine;
                }

                returnMsg.append(strLine);
                count++;
            }

            return returnMsg;

        } catch (Exception e1) {
            HTTPConnectController.reportConnectionError(getHttpURL, "Exception");
            e1.printStackTrace();
            return new StringBuffer("posterror");
        } finally {
            // Runs after the result is computed on both paths, so the reader and the connection
            // are released either way.
            closeConnection(conn, inner);
        }
    }
}
