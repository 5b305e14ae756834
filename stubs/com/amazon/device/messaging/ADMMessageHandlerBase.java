// Stand-in for Amazon Device Messaging (not served by any registry): the handler service. It
// hands the intent it receives to onRegistrationError (extra "error"), onUnregistered (extra
// "unregistered", the old registration id), onRegistered (extra "registration_id"), or else to
// onMessage.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onMessage(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent.hasExtra("error")) {
            onRegistrationError(intent.getStringExtra("error"));
        } else if (intent.hasExtra("unregistered")) {
            onUnregistered(intent.getStringExtra("unregistered"));
        } else if (intent.hasExtra("registration_id")) {
            onRegistered(intent.getStringExtra("registration_id"));
        } else {
            onMessage(intent);
        }
    }
}
