// Stand-in for Amazon Device Messaging (not served by any registry): the receiver that starts the
// app's handler service with each ADM intent it gets.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> handlerClass;

    public ADMMessageReceiver(Class<?> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, handlerClass));
    }
}
