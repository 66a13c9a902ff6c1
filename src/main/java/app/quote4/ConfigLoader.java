/*
 * Reads a properties resource from the classpath under "config/" and copies every key and value
 * into a new HashMap; splitValues then turns such a map into comma-split arrays. loadConfig,
 * loadConfigEntries and loadConfigValues take the same steps and keep no state, so they can be
 * called in any order. A load failure is printed, and the caller gets whatever was read, normally
 * an empty map.
 */
package app.quote4;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConfigLoader {
	
	/**
	 * Each value is split on commas with String.split, so "a,b" gives ["a","b"]. Trailing empty
	 * fields are dropped, so "a,b," also gives two items, and an empty value gives one empty
	 * string.
	 */
	public static Map<String, String[]> splitValues(Map<String, String> m) {
		Map<String, String[]> mm = new HashMap<String, String[]>();
		for (Map.Entry<String, String> entry : m.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			mm.put(key, value.split(","));
		}
		return mm;
	}
	

	public static Map<String, String> loadConfig(String configName) {
		Properties props = new Properties();
		Map<String, String> hash = new HashMap<String,String>();
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(ConfigLoader.class.getClassLoader()
					.getResourceAsStream("config/" + configName));           

			// A missing or unreadable resource throws here or in the loop. The catch below prints
			// it, and the map is returned as filled so far.
			props.load(is);

			Set<?> keys = props.keySet(); // Get set of all keys
		    for (Iterator<?> it = keys.iterator(); it.hasNext(); ) {
		      String key = (String)it.next();
		      hash.put(key, props.getProperty(key)); // add the key and its value.
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closing in finally releases the stream whether loading worked or not; a failed close
			// is only printed.
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return hash;
	}
	
	/**
	 * Reads and copies the resource exactly as loadConfig does.
	 */
	public static Map<String, String> loadConfigEntries(String configName) {
		Properties props = new Properties();
		Map<String, String> hash = new HashMap<String,String>();
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(ConfigLoader.class.getClassLoader()
					.getResourceAsStream("config/" + configName));           

			props.load(is);

			Set<?> keys = props.keySet(); // Get set of all keys
		    for (Iterator<?> it = keys.iterator(); it.hasNext(); ) {
		      String key = (String)it.next();
		      hash.put(key, props.getProperty(key)); // add the key and its value.
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return hash;
	}
	
	public static Map<String, String> loadConfigValues(String configName) {
		Properties props = new Properties();
		Map<String, String> hash = new HashMap<String,String>();         
		BufferedInputStream is = null;
		try 
		{
			is = new BufferedInputStream(ConfigLoader.class.getClassLoader()
					.getResourceAsStream("config/" + configName));          		
			props.load(is);

			Set<?> keys = props.keySet(); // Get set of all keys
		    for (Iterator<?> it = keys.iterator(); it.hasNext(); ) {
		      String key = (String)it.next();
		      hash.put(key, props.getProperty(key)); // add the key and its value.
		    }
		
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
			{
				try 
				{
					is.close();
				} 
				catch (IOException e) 
				{	
					e.printStackTrace();
				}
			}
		}
		
		return hash;
	}

}
