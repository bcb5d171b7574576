/*
 * Builds and posts the app's connection status notification. The connected and disconnected
 * notifications share one notification id, so posting either one replaces whatever is showing, and
 * cancelConnectivityStatusNotification removes both kinds. Each notify method first registers its
 * channel on Android O and later, plus the group for disconnects, then builds on the matching
 * channel. On older versions, priority, visibility, sound and vibration set on the builder take
 * the channel's place. The connected notification opens the panels screen and carries a disconnect
 * action that broadcasts to DisconnectReceiver.
 */
package com.teldeza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.teldeza.Activities.MainActivity;

public class NotificationUtils {

    /**
     * Action set on the intent that opens MainActivity from the connected notification; it also
     * keeps that PendingIntent distinct from the one the disconnected notification uses.
     */
    public static final String SHOW_PANELS_ACTION = "show_panels";
    private static final String DISCONNECT_ACTION = "disconnect";

    private static final String CONNECTED_NOTIFICATION_CHANNEL_ID = "connected_notification_channel_id";
    private static final String DISCONNECTED_NOTIFICATION_CHANNEL_GROUP_ID = "disconnected_notification_channel_group_id";
    private static final String DISCONNECTED_NOTIFICATION_CHANNEL_ID = "disconnected_notification_channel_id";
    private static final String MANUAL_DISCONNECTED_NOTIFICATION_CHANNEL_ID = "manual_disconnected_notification_channel_id";

    /**
     * One id shared by every connectivity notification, so only one of them can show at a time.
     */
    private static final int CONNECTIVITY_STATUS_NOTIFICATION_ID = 0;

    public static void cancelConnectivityStatusNotification() {
        NotificationManager notificationManager = (NotificationManager) TeldeZaApp.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CONNECTIVITY_STATUS_NOTIFICATION_ID);
    }

    /**
     * Registers the silent connected channel, then posts the ongoing notification in the shared
     * slot.
     */
    public static void notifyConnected(String serverName) {
        Context context = TeldeZaApp.getAppContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        createConnectedNotificationChannel(context, notificationManager);

        Notification notification = getConnectedNotification(context, serverName);
        notificationManager.notify(CONNECTIVITY_STATUS_NOTIFICATION_ID, notification);
    }

    public static void notifyDisconnected(String serverName) {
        notifyDisconnected(serverName, false);
    }

    public static void notifyDisconnectedManual(String serverName) {
        notifyDisconnected(serverName, true);
    }

    /**
     * isManual picks the channel: a manual disconnect uses a silent channel, and any other
     * disconnect uses one with the disconnected sound and vibration.
     */
    public static void notifyDisconnected(String serverName, boolean isManual) {
        Context context = TeldeZaApp.getAppContext();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The group is registered first; both disconnect channels join it through setGroup.
        createDisconnectNotificationChannelGroup(context, notificationManager);
        if (isManual) {
            createManualDisconnectNotificationChannel(context, notificationManager);
        } else {
            createDisconnectNotificationChannel(context, notificationManager);
        }

        Notification notification = getDisconnectedNotification(context, serverName, isManual);
        notificationManager.notify(CONNECTIVITY_STATUS_NOTIFICATION_ID, notification);
    }

    private static void createConnectedNotificationChannel(Context context, NotificationManager notificationManager) {
        // Channels exist only on Android O and later. Re-creating a channel that already exists
        // does not change its sound or vibration, so edits here only reach devices where the
        // channel does not exist yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CONNECTED_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.connected_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);

            // Sound and vibration are turned off so the connected status posts silently.
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private static Notification getConnectedNotification(Context context, String serverName) {
        // The notification is ongoing, so it cannot be swiped away, and its chronometer counts up
        // from when it was posted; the server name is appended to the text with no separator.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                CONNECTED_NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setColor(Helper.getPrimaryColor(context))
                .setSmallIcon(R.drawable.ic_phonelink_white_24dp)
                .setTicker(context.getString(R.string.notification_connected_title))
                .setContentTitle(context.getString(R.string.notification_connected_title))
                .setContentText(context.getString(R.string.notification_connected_text) + serverName)
                .setContentIntent(getShowPanelsPendingIntent(context))
                .setCategory(Notification.CATEGORY_STATUS)
                .setUsesChronometer(true);

        builder.addAction(createDisconnectAction());

        // Before O there are no channels, so priority and lockscreen visibility are set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_DEFAULT)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        return builder.build();
    }

    private static PendingIntent getShowPanelsPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(SHOW_PANELS_ACTION);
        // Request code 999 is reused by the disconnected notification's activity intent. The two
        // stay separate PendingIntents because their actions differ, and FLAG_UPDATE_CURRENT
        // refreshes an existing one instead of creating another.
        return PendingIntent.getActivity(context, 999, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static NotificationCompat.Action createDisconnectAction() {
        Context context = TeldeZaApp.getAppContext();

        PendingIntent disconnectPendingIntent = getDisconnectPendingIntent(context);

        return new NotificationCompat.Action.Builder(R.drawable.ic_phonelink_off_white_24dp,
                context.getString(R.string.nav_disconnect), disconnectPendingIntent)
                .build();
    }

    private static PendingIntent getDisconnectPendingIntent(Context applicationContext) {
        Intent disconnectIntent = new Intent(applicationContext, DisconnectReceiver.class);
        disconnectIntent.setAction(DISCONNECT_ACTION);
        // A broadcast PendingIntent, so tapping Disconnect runs DisconnectReceiver without opening
        // any screen.
        return PendingIntent.getBroadcast(applicationContext, 999, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void createDisconnectNotificationChannelGroup(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.disconnect_notification_channel_group_name);
            NotificationChannelGroup group = new NotificationChannelGroup(DISCONNECTED_NOTIFICATION_CHANNEL_GROUP_ID, name);
            notificationManager.createNotificationChannelGroup(group);
        }
    }

    private static void createManualDisconnectNotificationChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MANUAL_DISCONNECTED_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.manual_disconnected_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);

            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setGroup(DISCONNECTED_NOTIFICATION_CHANNEL_GROUP_ID);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private static void createDisconnectNotificationChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DISCONNECTED_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.disconnected_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);

            // The sound is the raw disconnected resource, addressed by an android.resource URI and
            // played with sonification attributes.
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.disconnected),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .build());
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setGroup(DISCONNECTED_NOTIFICATION_CHANNEL_GROUP_ID);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private static Notification getDisconnectedNotification(Context context, String serverName, boolean isManual) {
        // This must match the channel notifyDisconnected just created for the same isManual value.
        String channelId = isManual
                ? MANUAL_DISCONNECTED_NOTIFICATION_CHANNEL_ID : DISCONNECTED_NOTIFICATION_CHANNEL_ID;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setColor(Helper.getPrimaryColor(context))
                .setSmallIcon(R.drawable.ic_phonelink_off_white_24dp)
                .setTicker(context.getString(R.string.notification_disconnected_title))
                .setContentTitle(context.getString(R.string.notification_disconnected_title))
                .setContentText(serverName == null ? context.getString(R.string.notification_disconnected_text_empty) :
                        context.getString(R.string.notification_disconnected_text) + "  " + serverName)
                .setContentIntent(getShowLoginPendingIntent())
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_DEFAULT)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // Pre-O devices get the sound and vibration from the builder; on O and later the channel's
        // settings apply, and the manual variant stays silent on both.
        if (!isManual) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.disconnected));
        }

        return builder.build();
    }

    private static PendingIntent getShowLoginPendingIntent() {
        Intent showLoginIntent = new Intent(TeldeZaApp.getAppContext(), MainActivity.class);
        showLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The empty action keeps this intent from matching the show-panels one, so both can share
        // request code 999.
        showLoginIntent.setAction("");
        return PendingIntent.getActivity(TeldeZaApp.getAppContext(), 999, showLoginIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
