package app.net;

public class NetworkConfig {

	public static boolean defaultTrust = true;
	public static int defaultOrderTypeIndex = 0;
	
}
