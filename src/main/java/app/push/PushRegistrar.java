/*
 * Sends form-encoded POST requests to a push-messaging server to register or switch off message
 * types for a device token, to unregister it, or to delete it. Every request goes through
 * postForm. postForm returns true only when the first response line parses as JSON with resultCode
 * "0", and it turns non-200 statuses and transport failures into IOException. registerMessageTypes
 * retries up to five times with a randomized, doubling delay, while the other methods try once. A
 * successful register sets the PushSettings registered flag and a successful unregister or disable
 * clears it, with progress reported through StatusNotifier.
 */
package app.push;

import android.content.Context;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import app.server.ServerSession;
import app.settings.PushSettings;
import json.JsonData;

public final class PushRegistrar
{
    /**
     * Shared source of the random part of the registration retry delay.
     */
    private static final Random random = new Random();
    
    public static void unregisterDevice(Context context, String deviceId)
    {
    	// Language code sent as lang: "sc" or "eng" when MQS.isLanguage matches, otherwise "tc".
    	// registerMessageTypes and disableMessageTypes use the same mapping.
    	String language="tc";
        if(MQS.isLanguage("sc")){
        	language="sc";
        }
        else if(MQS.isLanguage("en")){
        	language="eng";
        }
        Map<String, String> vars = new HashMap<String, String>();       
    	vars.put("product", MQS.pushFcmKey);
    	vars.put("token", deviceId);
    	// uid is sent only for a non-null, non-empty account id.
    	if(ServerSession.accountId!=null&&!ServerSession.accountId.equals("")){
    		vars.put("uid", ServerSession.accountId);
    	}
    	vars.put("lang", language);
    	vars.put("clientChannel", "ADR");
    	try
        {
            // Reached only when the server answers resultCode 0.
            if (postForm("http://gateway2.push-server.example/MessageManager/MobileInfoServlet", vars)) {
                PushSettings.setServerRegistered(context, false);
                StatusNotifier.showStatus(context, context.getString(R.string.server_unregistered));
            }
        } 
    	catch (IOException e)
        {
            // A false result without an exception changes neither the stored flag nor the status;
            // only IOExceptions from postForm show this error.
            StatusNotifier.showStatus(context, context.getString(R.string.server_unregister_error, e.getMessage()));
        }   
    }
    /**
     * Issue a POST request to the server.
     * 
     * @param endpoint POST address.
     * @param params request parameters.
     */
    private static boolean postForm(String endpoint, Map<String, String> params) throws IOException
    {
        URL url;
        boolean result=false;
        try 
        {
            url = new URL(endpoint);
        } catch (MalformedURLException e) 
        {
            // Rethrown as an unchecked exception, so it passes through callers that catch only
            // IOException.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        
        // constructs the POST body using the parameters
        while (iterator.hasNext()) 
        {
            Map.Entry<String, String> param = iterator.next();
            // Pairs are written as key=value joined by '&' in the map's iteration order, with no
            // encoding applied, e.g. token=T&lang=tc.
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) 
            {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try
        {
        	conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(false);
            // The fixed length must equal the bytes written below, so the body is streamed without
            // buffering.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");    
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // HttpURLConnection.getInputStream throws for statuses of 400 and above, so those
            // reach the IOException handler at the next line rather than the status check below.
            int status = conn.getResponseCode();
            BufferedReader reader= new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
            ArrayList<String> tmpList = new ArrayList<String>();
			String str="";
			while ((str = reader.readLine()) != null)
			{
				tmpList.add(str);
				System.err.println("GCM Return"+str);
			}
			
			// Only the first line is inspected; any exception while parsing it or reading
			// resultCode is swallowed, leaving result false.
			if(!tmpList.get(0).equals("")){
				try{
					JsonData retJsonObj;
					retJsonObj=new JsonData(tmpList.get(0));
					String resultCode=retJsonObj.getString("resultCode");
					if (resultCode.equals("0"))
						result=true;
				}catch(Exception e){

				}
			}
            // handle the response
            System.err.println("GCM,status:"+status);
            // A non-200 status reaches callers as an IOException.
            if (status != 200)
            {	
                throw new IOException("Post failed with error code " + status);
            }
            conn.disconnect();
            return result;
        }
        catch (IOException e)
        {
        	// Disconnects before rethrowing; the generic catch instead falls through to the
        	// disconnect after the try.
        	if(conn!=null){
        		conn.disconnect();
        	}
        	throw e;
        }
        catch (Exception e)
        {
        	// Other failures inside the request end here and yield false, including an empty
        	// response.
        	e.printStackTrace();
        	result=false;
        }
		if(conn!=null){
			conn.disconnect();
		}
		
        return result;
    }
    
	public static boolean registerMessageTypes(final Context context,final String registrationId,String...messageTypeID)
    {
		Map<String, String> vars = new HashMap<String, String>();
		String language="tc";
		if(MQS.isLanguage("sc")){
			language="sc";
		}
		else if(MQS.isLanguage("en")){
			language="eng";
		}
    	vars.put("product", MQS.pushFcmKey);
    	vars.put("token", registrationId);
    	if(ServerSession.accountId!=null&&!ServerSession.accountId.equals("")){
    		vars.put("uid", ServerSession.accountId);
    	}
    	// One to four ids are joined with commas and paired with one "on" per id, e.g. ids 3 and 7
    	// give messageTypeID 3,7 and status on,on. Any other count sends neither field.
    	switch(messageTypeID.length){
    		case 1:
    			vars.put("messageTypeID", messageTypeID[0]);
    			vars.put("status","on");
    			break;
    		case 2:
    			vars.put("messageTypeID", messageTypeID[0]+","+messageTypeID[1]);
    			vars.put("status","on,on");
    			break;
    		case 3:	
    			vars.put("messageTypeID", messageTypeID[0]+","+messageTypeID[1]+","+messageTypeID[2]);
    			vars.put("status","on,on,on");
    			break;
    		case 4:	
    			vars.put("messageTypeID", messageTypeID[0]+","+messageTypeID[1]+","+messageTypeID[2]+","+messageTypeID[3]);
    			vars.put("status","on,on,on,on");
    			break;
    	}
    	
    	vars.put("lang", language);
    	vars.put("clientChannel", "ADR");
    	// The first delay is 2000 to 2999 ms and doubles after each failed attempt. Starting at
    	// 2500, the sleeps are 2500, 5000, 10000 and 20000 ms, four at most, since the fifth
    	// failure stops without sleeping.
    	long backoff = random.nextInt(1000) + 2000;
        // As the server might be down, we will retry it a couple
        // times.
        for (int i = 1; i <= 5; i++)
        {
            try
            {
            	StatusNotifier.showStatus(context,context.getString(R.string.server_registering, i, 5));
            	// Register on our server
            	
                if(postForm("http://gateway2.push-server.example/MessageManager/MobileInfoServlet", vars))
                {
                	PushSettings.setServerRegistered(context, true);
                	StatusNotifier.showStatus(context,context.getString(R.string.server_registered));
                	return true;
                }
                // A server answer other than resultCode 0 returns false at once; only IOExceptions
                // are retried.
                return false;
            } 
            catch (IOException e)
            {
                if (i == 5)
                {
                	StatusNotifier.showStatus(context,context.getString(R.string.server_register_error, 5));
                    break;
                }
                try
                {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1)
                {
                    // Restores the interrupt flag and gives up, returning false.
                    Thread.currentThread().interrupt();
                    break;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return false;
    }
	
	public static void deleteDevice(Context context,final String registrationId, final boolean usesGcm)
    {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("token", registrationId);
		// Picks the product key by usesGcm. The outcome of the post is not checked, and only
		// IOExceptions show an error status.
		vars.put("product", usesGcm ? MQS.pushFcmKey : MQS.pushAppKey);

        try
        {
            postForm("http://gateway2.push-server.example/MessageManager/DeleteDeviceServlet", vars);
        }
        catch (IOException e)
        {
        	StatusNotifier.showStatus(context,context.getString(R.string.server_unregister_error, e.getMessage()));
        }
    }
    
    public static boolean disableMessageTypes(final Context context,final String registrationId,String...messageTypeID)
    {
    	String language="tc";
        if(MQS.isLanguage("sc")){
        	language="sc";
        }
        else if(MQS.isLanguage("en")){
        	language="eng";
        }
        
        Map<String, String> vars = new HashMap<String, String>();       
    	vars.put("product", MQS.pushFcmKey);
    	vars.put("token", registrationId);
    	if(ServerSession.accountId!=null&&!ServerSession.accountId.equals("")){
    		vars.put("uid", ServerSession.accountId);
    	}
    	switch(messageTypeID.length){
			case 1:
				// Only one or two ids are handled here, each paired with "off"; other counts send
				// neither field.
				vars.put("messageTypeID", messageTypeID[0]);
				vars.put("status","off");
				break;
			case 2:
				vars.put("messageTypeID", messageTypeID[0]+","+messageTypeID[1]);
				vars.put("status","off,off");
				break;
		}
    	vars.put("lang", language);
    	vars.put("clientChannel", "ADR");
    	boolean result=false;
    	try
        {
            if (postForm("http://gateway2.push-server.example/MessageManager/MobileInfoServlet", vars)){
				// Success clears the registered flag just as unregisterDevice does.
				PushSettings.setServerRegistered(context, false);
				StatusNotifier.showStatus(context, context.getString(R.string.server_unregistered));
				result=true;
			}
        	else{
        		result=false;
			}

        }
    	catch (IOException e)
        {
            StatusNotifier.showStatus(context,context.getString(R.string.server_unregister_error, e.getMessage()));
        }
		return result;
    }

}
