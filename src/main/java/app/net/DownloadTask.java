/*
 * Downloads one URL to a file on a background thread and reports to a Handler: message what is 1
 * on success and 0 on failure, with arg1 set to the requestId from the constructor, while
 * cancelDownload sends 3. Each task registers itself in Util.quoteDataMap under its URL and
 * removes that entry when it ends or is cancelled, but only while the entry still points at this
 * task, so a newer task for the same URL keeps its own.
 */
package app.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telvezo.util.Util;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadTask extends AsyncTask<Void, Void, Void>{
	Context context;
	String url;
	String filePath;
	Handler handler;
	volatile boolean cancelled = false;
	int requestId;
	Boolean failed;
	
	public DownloadTask(Context context, String url, String filePath, Handler handler, int idToReturn) {
		this.context = context;
		this.url = url;
		this.filePath = filePath;
		this.handler = handler;
		requestId = idToReturn;
		failed = false;
		
		Util.quoteDataMap.put(url, this);
	}

	@Override
	protected Void doInBackground(Void... params) {
		InputStream streamIn = null;
		OutputStream streamOut = null;
        try {
        
            HttpFetcher fetcher = new HttpFetcher();
        	
        	// 1 = GET
        	streamIn = new BufferedInputStream(fetcher.fetch(url, 1));
    
            byte[] buf = new byte[1024];
            int len = streamIn.read(buf);
            // An empty body never creates the output file and still counts as success, since
            // failed stays false.
            if(len != -1){
            	streamOut = new FileOutputStream(filePath);
            	streamOut.write(buf, 0, len);
            	// cancelled is checked between chunks, so a cancel stops the copy at the next read
            	// and the partial file is deleted.
            	while((len = streamIn.read(buf)) != -1 && !cancelled){
            		streamOut.write(buf, 0, len);
            	}
            	streamOut.flush();
            	streamOut.close();
            	if(cancelled)
            		Util.deleteFile(filePath);
            }
            streamIn.close();
        
        } catch (Exception e) {
        	// Any exception, including a null stream from HttpFetcher making the first read throw,
        	// marks the download failed.
        	failed = true;
            
        } finally{
            
            try {
            	if(streamOut != null)
            		streamOut.close();
            	if(streamIn != null)
            		streamIn.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
        
		return null;
	}

    @Override
    protected void onPreExecute(){
    	super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result){
    	super.onPostExecute(result);
    	
    	if(Util.quoteDataMap.get(url) == this)
    		Util.quoteDataMap.remove(url);
    	
    	// A cancelled task reports nothing here; cancelDownload sends its own message instead.
    	if(cancelled)
    		return;
    	
    	Message msg;
    	if(!failed){
    		msg = handler.obtainMessage();
    		msg.what = 1;
    		
    	}else{
    		msg = handler.obtainMessage();
    		msg.what = 0;
    	}
    	
    	msg.arg1 = requestId;
    	handler.sendMessage(msg);
    }
	
	/** Stops a download still running; a finished file stays. */
	public void release() {
		cancelled = true;
		cancel(true);
	}

    @Override
    protected void onCancelled(){
    	super.onCancelled();
    	if(Util.quoteDataMap.get(url) == this)
    		Util.quoteDataMap.remove(url);
    }

	public void cancelDownload() {
		cancel(true);
		cancelled = true;
		Util.deleteFile(filePath);
		handler.sendEmptyMessage(3);
	}
}
