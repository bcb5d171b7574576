/*
 * Handles the disconnect broadcast from the connected notification's action: it disconnects
 * through Network when control is permitted and otherwise only removes the status notification.
 */
package com.teldeza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldeza.Networking.Network;

public class DisconnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Network.isControlPermitted())
            NotificationUtils.cancelConnectivityStatusNotification();
        else {
            Network.disconnectTcpManual();
        }
    }

}
