/*
 * Opens an HTTP response body as a stream: method 2 sends a POST with params form-encoded in UTF-8
 * as the body, method 1 a GET with params UTF-8 encoded into the query string. Encoding, protocol
 * and I/O errors are printed and turn into a null return.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpFetcher {
	
	public InputStream fetch(String url, int method){
		return fetchWithParams(url, method, null);
	}
    
    public InputStream fetchWithParams(String url, int method, List<NameValuePair> params){
        HttpClient httpCient = null;
        HttpResponse response = null;
        
        try {
        	httpCient = new SslHttpClient();
        	
        	// Spaces are escaped before any query string is added, so only spaces already in the
        	// URL are affected; params get their own encoding below.
        	url = url.replace(" ", "%20");
        	
            // method 2 = POST, 1 = GET
            if(method == 2){
                HttpPost post = new HttpPost(url);
                // add parameters
                if(params != null)
                    post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                
                response = httpCient.execute(post);
            }else if(method == 1){
                // For example params a=1 and b="x y" append "?a=1&b=x+y" to the URL.
                if(params != null)
                    url += "?" + URLEncodedUtils.format(params, "utf-8");
                
                HttpGet get = new HttpGet(url);
                response = httpCient.execute(get);
            }
            
            return response.getEntity().getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
