/*
 * Static, mutable defaults: a boolean flag that starts true and an index that starts at 0.
 */
package app.net;

public class NetworkConfig {

	public static boolean selectAllOnFocus = true;
	public static int defaultOrderTypeIndex = 0;
	
}
