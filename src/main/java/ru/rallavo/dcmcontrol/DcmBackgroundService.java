/*
 * Runs as a foreground service that keeps the DCM Node backend alive while the app is in the
 * background. On each start command it handles a "stop" action sent from its notification's
 * button. If the manager is disabled, it shuts itself down. Otherwise it goes to the foreground
 * with a connected-device notification, takes a timed partial wake lock and hands itself to the
 * manager through serviceStarted. updateNotification, finish and renewWakeLock are package-private
 * so other classes in the package can call them. onDestroy releases the lock and tells the
 * manager.
 */
package ru.rallavo.dcmcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

public class DcmBackgroundService extends Service {
  private static final String CHANNEL = "dcm-background";
  private static final int NOTIFICATION_ID = 201;
  private DcmNodeManager manager;
  private PowerManager.WakeLock wakeLock;

  @Override
  public void onCreate() {
    super.onCreate();
    manager = DcmNodeManager.get(this);
    // Notification channels exist only from Android O, and from then on a notification cannot be
    // posted without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL, "Фоновая служба DCM", NotificationManager.IMPORTANCE_LOW);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification's stop button delivers this action. If the manager owns this instance,
    // stopping the service is left to the manager.
    if (intent != null && "stop".equals(intent.getAction())) {
      manager.stop();
      if (!manager.owns(this)) stopSelf();
      return START_NOT_STICKY;
    }
    // Covers a sticky restart with a null intent after the background mode was switched off.
    if (!manager.isEnabled()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      int foregroundType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        : 0;
      // A service started as foreground must call startForeground promptly. Failures here fall
      // through to the catch block.
      ServiceCompat.startForeground(this, NOTIFICATION_ID, notification("Запуск бэкенда"), foregroundType);
      // The lock is made once and is not reference counted, so repeated acquires do not stack and
      // a single release frees it.
      if (wakeLock == null) {
        wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DCMControl:Node");
        wakeLock.setReferenceCounted(false);
      }
      // Acquires for 120 s. Unless renewWakeLock is called again, the lock lapses after two
      // minutes.
      renewWakeLock();
      manager.serviceStarted(this);
      return START_STICKY;
    } catch (Exception error) {
      // Any startup failure is reported to the manager before the service removes its notification
      // and stops.
      manager.serviceFailed(error);
      finish();
      return START_NOT_STICKY;
    }
  }

  private Notification notification(String text) {
    // The request codes differ (0 for the activity, 1 for the service), so the two PendingIntents
    // stay distinct. FLAG_IMMUTABLE is required from API 31.
    PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Intent stopIntent = new Intent(this, DcmBackgroundService.class).setAction("stop");
    PendingIntent stop = PendingIntent.getService(this, 1, stopIntent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_dcm_service)
      .setContentTitle("DCM Control Node")
      .setContentText(text)
      .setContentIntent(content)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .addAction(0, "Остановить", stop)
      .build();
  }

  void updateNotification(JSObject status) {
    JSONObject node = status.optJSONObject("node");
    JSONObject hub = node == null ? null : node.optJSONObject("hub");
    // The states stopping, checking and recovering take precedence, then an error, then hub
    // status. For example, with any other state, a null error, nodeAvailable true and
    // hub.connected false, the text is "Нет соединения с хабом". Without a hub object it is
    // "Бэкенд запускается".
    String text = "stopping".equals(status.optString("state")) ? "Остановка бэкенда"
      : "checking".equals(status.optString("state")) ? "Проверка связи с бэкендом"
      : "recovering".equals(status.optString("state")) ? "Восстановление связи с бэкендом"
      : !status.isNull("error") ? status.optString("error")
      : status.optBoolean("nodeAvailable") && hub != null
        ? (hub.optBoolean("connected") ? "Хаб подключён" : "Нет соединения с хабом")
        : "Бэкенд запускается";
    // Reusing NOTIFICATION_ID replaces the foreground notification in place. setOnlyAlertOnce
    // keeps updates silent.
    getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(text));
  }

  void finish() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  void renewWakeLock() {
    // On a lock that is not reference counted, each timed acquire restarts the 120 s timeout.
    if (wakeLock != null) wakeLock.acquire(120_000);
  }

  @Override
  public void onDestroy() {
    // Releases here too, because the service can be destroyed without finish() being called.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    manager.serviceDestroyed(this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
