/*
 * Fetches text from the chart servers over HTTP or HTTPS and turns connection failures into a
 * reconnect prompt. httpGet returns the whole body as one buffer, while postForLines and getLines
 * return it line by line, decoding gzip and the requested charset. Before opening anything,
 * postForLines, getLines and probeUrl call checkRequestTiming and then read the shared MQS flags
 * (loginState, isReconnecting, isChartEnabled and, for posts, forceRequest) to decide whether to
 * go out at all. Failures pass through reportConnectionError, which moves those flags into the
 * reconnecting state and opens the reconnect screen; nothing in this class clears isReconnecting
 * again.
 */
package com.talrotia.network.http;

import android.content.Intent;

import com.talrotia.android.CheckReconnect;
import com.talrotia.global.MQS;

import app.server.ServerSession;

import app.net.TrustSocketFactory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HTTPConnectController {
    public static String HOST = "mcontent.example";
    /**
     * These three servlet URLs stay null until initServerUrls runs, and they hold the value of
     * ServerSession.chartHsIp at that moment, so they do not follow later changes to that prefix.
     */
    public static String SEC_SERVLET_URL;
    public static String INDEX_SERVLET_URL;
    public static String FUT_SERVLET_URL;
    /**
     * Each parameter fragment starts with "&", so it can only be appended to a URL that already
     * has a query string.
     */
    public static String CODE_PARAM = "&code=";
    public static String MIN_TYPE_PARAM = "&minType=";
    public static String NOT_TODAY_PARAM = "&isToday=0";
    public static String TODAY_PARAM = "&isToday=1";
    public static String UID_PARAM = "&uid=";
    public static String TOKEN_PARAM = "&token=";
    public enum ReqTypeOfChart{Stock,Future,Index}

    /**
     * Creating an instance rebuilds the static servlet URLs, which every instance and every static
     * caller shares.
     */
    public HTTPConnectController() {
        initServerUrls();
        initServerUrls();
    }

    /**
     * Re-enables charts only after a gap of more than 500 ms between calls, and each call inside
     * the gap restarts it. Example: lastRefreshTime 1000, a call at 1300 sees 300 and moves
     * lastRefreshTime to 1300; a call at 1900 sees 600 and sets isChartEnabled.
     */
    private static void checkRequestTiming(){
        if(!MQS.isChartEnabled){
            Long interval = System.currentTimeMillis() - MQS.lastRefreshTime;
            if(interval > 500L){
                MQS.isChartEnabled = true;
            }else{
                MQS.lastRefreshTime = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Unlike the other fetches, this one ignores the MQS request gate and always opens a
     * connection.
     */
    public static StringBuffer httpGet(String httpUrl) {
        HttpURLConnection connection = null;
        // if connection fail
        StringBuffer msgFail = new StringBuffer("posterror");
        StringBuffer result = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            // create a URL and URLConnection.
            URL url = new URL(httpUrl);
            // get HttpURLConnection by open method.
            if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                connection = (HttpsURLConnection) url.openConnection();

                ((HttpsURLConnection)connection).setSSLSocketFactory(TrustSocketFactory.defaultSocketFactory());
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            // Only the read timeout is set here; the connect timeout keeps the connection's
            // default.
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String line;
            // connect
            connection.connect();
            int count = 0;
            // read, joining the lines with "|"
            bufferedReader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()), 512);
            // Lines are joined with a separator before every line but the first. Example: a body
            // of "a", "b", "c" on three lines gives "a|b|c"; an empty body gives an empty buffer.
            while ((line = bufferedReader.readLine()) != null) {
                if (count != 0) {
                    line = "|" + line;
                }
                result.append(line);
                count++;
            }
            return result;
        } catch (Exception e) {
            // Every failure, timeouts included, is reported under the single label "Exception".
            reportConnectionError(httpUrl, "Exception");
            return msgFail;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {

                }
            }
            if (connection != null) {
                // close
                connection.disconnect();
            }
        }
    }

    /**
     * The prefix and the path are joined with no separator, so chartHsIp must already end with a
     * slash for these URLs to be well formed.
     */
    public static void initServerUrls(){
        SEC_SERVLET_URL = ServerSession.chartHsIp+"HttpServer/TransServer/servlet/SecServlet";
        INDEX_SERVLET_URL = ServerSession.chartHsIp+"HttpServer/TransServer/servlet/IndexServlet";
        FUT_SERVLET_URL = ServerSession.chartHsIp+"HttpServer/TransServer/servlet/FutServlet";
    }
    
    /**
     * Returns null when the request is held back or fails, and a list, possibly empty, once a
     * response stream has been opened. The body is sent as UTF-8 and read with a four-second read
     * timeout.
     */
    public static List<String> postForLines(String httpUrl, String postData,
            String requestLang, boolean isAShare) {
        URL url = null;
        HttpURLConnection connection = null;
        ArrayList<String> lines = null;
        OutputStream out = null;
        BufferedReader bufferreader = null;

        String errName = "ConnectException";

        try {
            // create a URL and URLConnection
            url = new URL(httpUrl);
            // The timing check runs before the gate, so a re-enable it makes counts for this very
            // request.
            checkRequestTiming();
            // Reduces to: logged in, or forceRequest, or (logged out, chart not showing, and
            // charts enabled). In any other state no connection is opened.
            if (!(MQS.loginState || MQS.isReconnecting || !MQS.isChartEnabled) || MQS.forceRequest || MQS.loginState){
                // get HttpURLConnection by open method
                if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                    connection = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection)connection).setSSLSocketFactory(TrustSocketFactory.defaultSocketFactory());
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setReadTimeout(4000);
                connection.setAllowUserInteraction(false);

                // getOutputStream is what opens the connection, so connect failures are caught
                // here and only recorded by name, and the request is not sent when they occur.
                boolean isConnectionNull = true;
                try {
                    out = connection.getOutputStream();
                    isConnectionNull = false;
                } catch (NullPointerException npe) {
                    errName = "NullPointerException";
                } catch (UnknownHostException uhe) {
                    errName = "UnknownHostException";
                } catch (ConnectException ce) {
                    errName = "ConnectException";
                } catch (SocketTimeoutException ste) {
                    errName = "SocketTimeoutException";
                } catch (Exception e) {
                    errName = "Exception";
                }
                if (isConnectionNull) {
                    reportConnectionError(httpUrl, errName);
                } else {

                    // The body has to be written before any response header is read, because
                    // reading the response commits the request and closes it to further output.
                    out.write(postData.getBytes("utf-8"), 0, postData.getBytes("utf-8").length);

                    String encoding = null;
                    // The first getHeaderField call sends the request and waits for the response
                    // headers, so read timeouts can surface from here.
                    if (connection.getHeaderField("Content-Encoding") != null) {
                        encoding = connection.getHeaderField("Content-Encoding");
                    }
                    // The plain big5 name is widened to the Hong Kong supplementary charset before
                    // the reader is built.
                    if (requestLang != null && requestLang.equals("big5")) {
                        requestLang = "big5-HKscs";
                    }

                    // Any Content-Encoding containing "gzip" is unwrapped through GZIPInputStream;
                    // other encodings are read as they arrive.
                    if (encoding != null && encoding.indexOf("gzip") >= 0) {
                        if (requestLang == null) {
                            bufferreader = new BufferedReader(new InputStreamReader(
                                    new GZIPInputStream(connection.getInputStream()), "utf-8"));
                        } else {
                            bufferreader = new BufferedReader(new InputStreamReader(
                                    new GZIPInputStream(connection.getInputStream()), requestLang));
                        }
                    } else if (requestLang == null) {
                        bufferreader = new BufferedReader(new InputStreamReader(connection
                                .getInputStream(), "utf-8"));
                    } else {
                        bufferreader = new BufferedReader(new InputStreamReader(connection
                                .getInputStream(), requestLang));
                    }

                    String line;
                    lines = new ArrayList<String>();
                    while ((line = bufferreader.readLine()) != null) {
                        lines.add(line);
                    }
                }
            } else {
                // requests are held back: no connection is opened
                reportConnectionError(httpUrl, "NullPointerException");
            }
        } catch (SocketTimeoutException ste) {
            // Connect timeouts are already caught above, so a timeout reaching this point comes
            // from waiting for or reading the response.
            reportConnectionError(httpUrl, "SocketTimeoutException");
            ste.printStackTrace();
        } catch (MalformedURLException muex) {
            reportConnectionError(httpUrl, "MalformedURLException");
        } catch (FileNotFoundException fnfe) {
            reportConnectionError(httpUrl, "FileNotFoundException");
            fnfe.printStackTrace();
        } catch (NoRouteToHostException norteh) {
            reportConnectionError(httpUrl, "NoRouteToHostException");
            norteh.printStackTrace();
        } catch (IOException ioe) {
            reportConnectionError(httpUrl, "IOException");
            ioe.printStackTrace();
        } catch (Exception ex) {
            reportConnectionError(httpUrl, "Exception");
            ex.printStackTrace();
        } finally {
            // Cleanup order is reader, then output stream, then disconnect; each close failure is
            // only printed and does not stop the next step.
            if (bufferreader != null) {
                try {
                    bufferreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return lines;
    }

    /**
     * Launches CheckReconnect from MQS.mainActivity with request code 999, so its result arrives
     * in that activity's onActivityResult; neither argument is used.
     */
    private static void showReconnectActivity(String httpUrl,String errorName){
        Intent intent = new Intent();
        intent.setClass(MQS.mainActivity, CheckReconnect.class);
        MQS.mainActivity.startActivityForResult(intent, 999);
    }
    
    // synchronized: fetches failing on several threads at once each counted the period, and
    // none of them then opened the screen
    public static synchronized void reportConnectionError(String httpUrl, String errorName) {
        // Any thread's failure can land here, which is why the flag checks and updates below run
        // under the class lock.
        boolean hasActivity;
        try{
            // hasActivity only gates the state change; showReconnectActivity itself dereferences
            // MQS.mainActivity.
            hasActivity = MQS.mainActivity != null;
        }catch (NullPointerException npe2) {
            hasActivity = false;
        }
        // Runs only in the normal state, and then sets isReconnecting. That closes the request
        // gate for non-A-share callers until something clears the flag, so later failures do not
        // reach this branch.
        if (!MQS.loginState && !MQS.isReconnecting && MQS.isChartEnabled && hasActivity) {
            // currentPeriod is only ever incremented here, never reset. Example: from 0 the first
            // failure makes it 1 and opens the screen; if the flags are later cleared elsewhere,
            // the next failure makes it 2 and no screen opens.
            MQS.currentPeriod++;
            MQS.isIndicatorVisible = false;
            MQS.isReconnecting = true;
            // only the first failure of a period opens the reconnect screen
            if(MQS.currentPeriod == 1){
                showReconnectActivity(httpUrl,errorName);
            }
        }
    }
    
    /**
     * Returns null when the request is held back or fails, otherwise the body lines; compress does
     * not affect the request. Connect and read timeouts are both ten seconds.
     */
    public List<String> getLines(String httpUrl, String requestLang, boolean compress) {
        URL url = null;
        HttpURLConnection connection = null;
        BufferedReader bufferreader = null;
        List<String> lines = null;
        String errName = "Exception";
        try {
            // create a URL and URLConnection.
            url = new URL(httpUrl);
            // The gate is evaluated after the timing check, so a re-enable from that check lets
            // this request through.
            checkRequestTiming();
            // When logged out, the request is dropped while the reconnect screen is up or charts are
            // disabled. When logged in it always proceeds.
            if (!MQS.loginState && MQS.isReconnecting || !MQS.isChartEnabled) {
                if (!MQS.loginState) {
                    // requests are held back: no connection is opened
                    reportConnectionError(httpUrl, "NullPointerException");
                    // In this held-back state either isReconnecting is set or charts are disabled,
                    // so the guard in reportConnectionError is false and the call changes no
                    // flags.
                    return null;
                }
            }
            // get HttpURLConnection by open method.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept-Encoding", "gzip,deflate");

            boolean isConnectionNull = true;
            try {
                // Only a NullPointerException is handled in place; other connect failures go
                // straight to the outer handlers below.
                connection.connect();
                isConnectionNull = false;
            } catch (NullPointerException npe) {
                errName = "NullPointerException";
            }
            if (isConnectionNull) {
                reportConnectionError(httpUrl, errName);
            } else {
                // Reading this header sends the request and waits for the response.
                String encoding = connection.getHeaderField("Content-Encoding");
                if (requestLang != null && requestLang.equals("big5")) {
                    requestLang = "big5-HKscs";
                }
                if (encoding != null && encoding.indexOf("gzip") >= 0) {
                    if (requestLang == null) {
                        bufferreader = new BufferedReader(new InputStreamReader(
                                new GZIPInputStream(connection.getInputStream()), "utf-8"));
                    } else {
                        bufferreader = new BufferedReader(new InputStreamReader(
                                new GZIPInputStream(connection.getInputStream()), requestLang));
                    }
                } else if (requestLang == null) {
                    bufferreader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), "utf-8"));
                } else {
                    bufferreader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), requestLang));
                }
                lines = new ArrayList<String>();
                String line;
                // Read
                while ((line = bufferreader.readLine()) != null) {
                    lines.add(line);
                }
            }
        } catch (SocketTimeoutException ste) {
            reportConnectionError(httpUrl, "SocketTimeoutException");
            ste.printStackTrace();
        } catch (MalformedURLException muex) {
            muex.printStackTrace();
        } catch (FileNotFoundException fnfe) {
            // Error statuses such as 404 raise this from getInputStream; the URL is printed,
            // nothing is reported, and null is returned.
            System.err.println("Cant get data from :" + httpUrl);
        } catch (NoRouteToHostException norteh) {
            System.err.println(" No route to host :" + httpUrl);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            reportConnectionError(httpUrl, "IOException");
        } catch (Exception ex) {
            ex.printStackTrace();
            reportConnectionError(httpUrl, "Exception");
        } finally {
            if (bufferreader != null) {
                try {
                    bufferreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }

        }
        // Null here means a held-back request or a failure; an empty list means the server sent an
        // empty body.
        return lines;
    }

    /**
     * Returns nothing: whatever status comes back, 404 included, leaves no trace, so the only
     * lasting effect is a failure report through reportConnectionError.
     */
    public void probeUrl(String httpUrl, String requestLang, boolean compress) {
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(httpUrl);
            checkRequestTiming();
            // Expanded, the gate opens when logged in, or when charts are enabled and no reconnect
            // is under way.
            if (!(!MQS.loginState && MQS.isReconnecting || !MQS.isChartEnabled) || MQS.loginState) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
                // connect
                connection.connect();
            }
            // while requests are held back the connection stays null and this ends in the Exception branch
            if (connection.getResponseCode() == 404) {
                // file not found
            }
        } catch (SocketTimeoutException ste) {
            reportConnectionError(httpUrl, "SocketTimeoutException");
            ste.printStackTrace();
        } catch (MalformedURLException muex) {
            muex.printStackTrace();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (NoRouteToHostException norteh) {
            norteh.printStackTrace();
        } catch (IOException ioe) {
            // Connect failures and error statuses raised by getResponseCode arrive here as
            // IOExceptions and are reported, while FileNotFoundException and
            // NoRouteToHostException are caught earlier and only printed.
            reportConnectionError(httpUrl, "IOException");
            ioe.printStackTrace();
        } catch (Exception ex) {
            reportConnectionError(httpUrl, "Exception");
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

        }
    }
}
