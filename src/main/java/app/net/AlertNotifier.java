/*
 * Turns alert lists from server updates into Android notifications, one per alert, and also posts
 * single notifications through a static entry point. Callers hand each update to enqueue, which
 * appends it to a shared list under the write lock. Once the thread is started, the run loop
 * drains that list in arrival order under the read lock, formats each alert into a one-line
 * message and passes it to showNotification. showNotification builds a notification that reopens
 * the app at RegisterActivity. It uses a static counter as both the notification id and the
 * request code, and it is synchronized so two callers cannot take the same id.
 */
package app.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Alert;
import com.telvezo.nstd.msg.AlertType;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.register.RegisterActivity;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class displays the received alert.
 * 
 */
public class AlertNotifier extends Thread
{
  /**
   * The counter starts at 100000 and rises by one for each posted notification.
   */
  static
  {
    notificationId = 100000;
  }
  
  private static int notificationId;
  
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * Updates waiting for display, oldest first: enqueue adds at the end and run removes from index
   * 0.
   */
  private List<UpdateResponse> pending = new ArrayList<UpdateResponse>();
  
  public static void showNotification(String title, String message)
  {
    // Posts a notification whose tap opens the app with a null jump2 extra.
    showNotification(title, message, null);
  }

  /** jump: the page a tap opens (MainActivity's "jump2" extra, a push's typeId), or null. */
  public static synchronized void showNotification(String title, String message, String jump)
  {
    Context context = MQS.appContext;
    NotificationManager notificationManager = null;
    Bitmap largeIcon = null;
    Notification notification = null;
    NotificationCompat.Builder builder = null;
    
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
    // Decoded again on every call and used only as the large icon.
    largeIcon = BitmapFactory.decodeResource(MQS.appResources, R.drawable.ic_launcher_nstd2);
    
    Intent intent = new Intent(context, RegisterActivity.class);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setAction(Intent.ACTION_MAIN);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    intent.putExtra("jump2", jump);
    // one request code a notification, so that each keeps its own extras
    PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    
    // From Android 8 a notification must name a channel; creating a channel that already exists
    // with the same settings changes nothing, so calling this each time keeps a single channel.
    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel(context.getPackageName() + ".TradeUpdate", "TradeUpdateChannel", NotificationManager.IMPORTANCE_DEFAULT);
      channel.enableLights(true);
      channel.enableVibration(true);
      channel.setLightColor(4);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationManager.createNotificationChannel(channel);
      
      builder = new NotificationCompat.Builder(context, context.getPackageName() + ".TradeUpdate");
    }
    else
    {
      // Before Android 8 there are no channels, so sound, vibration and lights are set on each
      // notification instead.
      builder = new NotificationCompat.Builder(context);
      builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
    }
    builder.setContentTitle(title);

    // BigTextStyle lets a long alert expand to its full text; the content text is the collapsed
    // one-line form.
    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);
    builder.setStyle(style);
    builder.setContentText(message);
    builder.setSmallIcon(R.drawable.ic_launcher_nstd2_alpha);
    builder.setLargeIcon(largeIcon);
    builder.setContentIntent(pendingIntent);
    builder.setAutoCancel(true);
    builder.setTicker(message);

    notification = builder.build();
    // Notifies with the current id and then increments it, so the next call gets a new id and a
    // separate PendingIntent request code; reusing an id would replace the earlier notification.
    notificationManager.notify(notificationId, notification);
    notificationId++;
  }

  /**
   * Handle the update from the backend server.
   * @param updateResponse holds the update information received from the backend server.
   */
  private void notifyAlerts(UpdateResponse updateResponse)
  {
    Context context = MQS.appContext;
    Resources res = context.getResources();
    List<Alert> alerts = updateResponse.getAlerts();
    
    String title = "";
    String message = "";
    
    // An update with a null or empty alert list posts nothing.
    if(alerts == null)
    {
      return;
    }
    
    if(alerts.size() == 0)
    {
      return;
    }
    
    Alert alert;
    AlertType type;
    String time;
    
    for(int i = 0; i < alerts.size(); i++)
    {
      alert = alerts.get(i);
      
      title = context.getString(R.string.app_name);
      message = "";
      
      type = AlertType.getType(alert.getAlertType());
      // When Util.isEmptyOrPlaceholder accepts the time, the message shows empty brackets, as in
      // "Alert: [][Q] ...".
      time = Util.isEmptyOrPlaceholder(alert.getTime()) ? "" : alert.getTime();
      
      if(type.equals(AlertType.Queued))
      {
        // Currency and price are joined with no space: time 10:15, stock 0005, side B, currency
        // HKD, price 60.5 and quantity 400 give "Alert: [10:15][Q] 0005 B HKD60.5 400".
        message = String.format(Locale.getDefault(), "Alert: [%s][Q] %s %s %s%s %s", time, alert.getStockCode(), alert.getSide(), alert.getCcy(), alert.getPrice(), alert.getQty());
      }
      else if(type.equals(AlertType.Cancelled))
      {
        message = String.format(Locale.getDefault(), "Alert: [%s][CN] %s %s %s%s %s", time, alert.getStockCode(), alert.getSide(), alert.getCcy(), alert.getPrice(), alert.getQty());
      }
      else if(type.equals(AlertType.Rejected))
      {
        message = String.format(Locale.getDefault(), "Alert: [%s][Rej] %s %s %s%s %s, %s", time, alert.getStockCode(), alert.getSide(), alert.getCcy(), alert.getPrice(), alert.getQty(), alert.getRejectReason());
      }
      else if(type.equals(AlertType.PartiallyFilled))
      {
        // Fill alerts put the localized filled label and the trade's fill quantity before the
        // order details, so they need getTrade() to return a trade.
        message = String.format(Locale.getDefault(), "Alert: [%s][PF] %s %s, %s %s %s%s %s", time, res.getText(R.string.noti_filled), alert.getTrade().getFillQty(), alert.getStockCode(), alert.getSide(), alert.getCcy(), alert.getPrice(), alert.getQty());
      }
      else if(type.equals(AlertType.Filled))
      {
        message = String.format(Locale.getDefault(), "Alert: [%s][FF] %s %s, %s %s %s%s %s", time, res.getText(R.string.noti_filled), alert.getTrade().getFillQty(), alert.getStockCode(), alert.getSide(), alert.getCcy(), alert.getPrice(), alert.getQty());
      }
      else if(type.equals(AlertType.OBOCancelled))
      {
        message = String.format(Locale.getDefault(), "[%s][OBO] %s, %s %s %s%s %s", time, res.getText(R.string.noti_obocancelled), alert.getStockCode(), alert.getSide(), alert.getCcy(), alert.getPrice(), alert.getQty());
      }
      
      // Each alert gets its own notification and id, in list order, all with the app name as
      // title.
      showNotification(title, message);
    }
  }
  
  /**
   * Called by application when an alert has been received.
   * The thread will then call {@link #notifyAlerts(UpdateResponse)}
   * for actual alert display.
   * 
   * @param response the alert information.
   */
  public void enqueue(UpdateResponse response)
  {
    // The write lock excludes the run loop's read lock, so an update can be added only between
    // drain passes.
    lock.writeLock().lock();
    try
    {
      pending.add(response);
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  /** Processes queued updates until the thread ends. */
  @Override
  public void run()
  {
    // Loops for the life of the thread; it sleeps 50 ms at the end of each pass while still
    // holding the read lock, so enqueue waits until that pass ends.
    while(true)
    {
      lock.readLock().lock();
      try
      {
        // Drains every pending update, oldest first, before sleeping.
        while(pending.size() > 0)
          notifyAlerts(pending.remove(0));
        Thread.sleep(50);
      }
      catch(InterruptedException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        lock.readLock().unlock();
      }
    }
  }
}
