package app.push;

import android.content.Context;

public final class StatusNotifier
{
	/**
	 * Does nothing, though callers still build the message strings first.
	 */
	public static void showStatus(Context context, String status)
	{
		// status messages are not displayed
	}
}
