/*
 * Static Android-side helpers: byte-to-hex text, a notification channel, and an alert that leads
 * the user to the overlay-permission settings. They also build RDP bookmarks from a DecoderConfig
 * and the RdpAuthSession credentials, and check for ARC devices and tablet-sized screens. The
 * methods share no state; the two notification helpers agree only through the channel id string
 * both use.
 */
package app.remote.decoder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.freerdp.freerdpcore.R;
import com.freerdp.freerdpcore.domain.ManualBookmark;

public class DeviceUtils {
    public final static char[] hexChars = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xf drops the
     * sign bits the shift carries in, so byte -1 gives "FF" and 0x3C gives "3C". An empty array
     * gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int i = (b >> 4) & 0xf;
            sb.append(hexChars[i]);
            i = b & 0xf;
            sb.append(hexChars[i]);
        }

        return sb.toString();
    }
    public static String ensureNotificationChannel(final Context context )
    {
        String notificationChannelid = "ZenveTra_ID";
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it does not exist yet, so repeated calls keep the first
        // channel's settings.
        if (nm.getNotificationChannel(notificationChannelid) == null)
        {
            String notificationChannelName = "ZenveTra_NAME";
            NotificationChannel channel = new NotificationChannel(notificationChannelid,
                    notificationChannelName,
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }
        return notificationChannelid;
    }


    public static void showOverlayPermissionNotification(Context context , int strResourceID)
    {
        Resources resources = context.getResources();
        Uri uri = Uri.parse("package:" + context.getPackageName());
        Intent it = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        it.setData(uri);

        // Tapping the notification fires this pending intent, which opens the system
        // overlay-permission screen for this package.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel must exist before a notification is posted to it, and the id below has to
        // match the one ensureNotificationChannel creates.
        ensureNotificationChannel(context);
        String notificationChannelid = "ZenveTra_ID";
        final Notification.Builder notificationBuilder =
                new Notification.Builder(context,notificationChannelid)
                        .setOngoing(false)
                        .setSmallIcon(R.drawable.ic_floating_desktop)
                        .setContentTitle(resources.getString(R.string.title_alert_window_permission_denied))
                        .setContentText(resources.getString(strResourceID))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 2 makes a new alert replace an earlier one still showing instead of
        // stacking; auto-cancel removes it once tapped.
        notificationManager.notify(2, notificationBuilder.build());
    }


    /**
     * Sets up a GFX and H.264 session at the config's size with resolution mode 0. It takes the
     * credentials from the shared RdpAuthSession, so the login matches the user and pass that
     * buildAuthJson puts in its JSON.
     */
    public static ManualBookmark buildBookmark(DecoderConfig decConfig) {
        Log.d("Utils","decConfig.width:" + decConfig.width + ",height:" + decConfig.height) ;
        ManualBookmark bookmark = new ManualBookmark();
        bookmark.setLabel("RemoteRDP");
        bookmark.getActivePerformanceFlags().setGfx(true);
        bookmark.getActivePerformanceFlags().setH264(true);
        bookmark.getActiveScreenSettings().setResolution(0);
        bookmark.getActiveScreenSettings().setHeight(decConfig.height);
        bookmark.getActiveScreenSettings().setWidth(decConfig.width);
        bookmark.setUsername(RdpAuthSession.getInstance().user);
        bookmark.setPassword(RdpAuthSession.getInstance().pass);
        bookmark.getDebugSettings().setDebugLevel("TRACE");
        return bookmark;
    }

    /**
     * Same settings as buildBookmark; the only difference is that resolution mode 0 is set after
     * width and height rather than before.
     */
    public static ManualBookmark buildBookmarkAlt(DecoderConfig decConfig) {
        Log.d("Utils","decConfig.width:" + decConfig.width + ",height:" + decConfig.height) ;
        ManualBookmark bookmark = new ManualBookmark();
        bookmark.setLabel("RemoteRDP");
        bookmark.getActivePerformanceFlags().setGfx(true);
        bookmark.getActivePerformanceFlags().setH264(true);
        bookmark.getActiveScreenSettings().setHeight(decConfig.height);
        bookmark.getActiveScreenSettings().setWidth(decConfig.width);
        bookmark.getActiveScreenSettings().setResolution(0);
        bookmark.setUsername(RdpAuthSession.getInstance().user);
        bookmark.setPassword(RdpAuthSession.getInstance().pass);
        bookmark.getDebugSettings().setDebugLevel("TRACE");
        return bookmark;
    }

    public static boolean isArcDevice(Context context) {
        final PackageManager pm = context.getPackageManager();
        boolean isArc = pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
        Log.i("Utils","isArc:" + isArc) ;
        return isArc;
    }
    public static boolean isTablet(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        {
            display.getRealMetrics(metrics);
        }
        // Physical size is real pixels over dots per inch on each axis. For example, 1600 by 2560
        // pixels at 320 dpi is 5 by 8 inches, a diagonal of about 9.4, so the device counts as a
        // tablet.
        float screenWidth = metrics.widthPixels / metrics.xdpi;
        float screenHeight = metrics.heightPixels / metrics.ydpi;
        double inches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
        return inches >= 7.0;
    }
}
