/*
 * Keeps a started service alive so its onTaskRemoved callback can act when the app's task is
 * swiped away. When control is permitted, it swaps the status notification for a disconnected one
 * naming the connected server, then stops itself.
 */
package com.teldeza;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.teldeza.Networking.Network;

public class CloseService extends Service {

    public CloseService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        try {
            if (Network.isControlPermitted()) {
                try {
                    // Any exception here, such as there being no connected server to name, falls
                    // back to removing the status notification.
                    NotificationUtils.notifyDisconnected(Network.getConnectedServer().getName());
                } catch (Exception ignored) {
                    NotificationUtils.cancelConnectivityStatusNotification();
                }
            }
        } catch (Exception ignored) {
        }

        stopSelf();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
    }
}
