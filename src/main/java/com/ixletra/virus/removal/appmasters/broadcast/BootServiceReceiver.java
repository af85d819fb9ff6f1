/*
 * Asks ServiceStarter to start the app's services. The intent's action is not checked, so every
 * broadcast delivered here has the same effect.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.manager.ServiceStarter;

public class BootServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceStarter.startAllServiceIfNeed(context);
    }
}
