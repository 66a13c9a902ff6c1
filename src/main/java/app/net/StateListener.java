/*
 * Callback receiving connection state, login state and login return status together.
 */
package app.net;

public interface StateListener
{
  public void onStateChanged(boolean isConnected, boolean isLoggedIn, int loginReturnStatus);
}
