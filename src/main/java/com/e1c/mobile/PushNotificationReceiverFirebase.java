package com.e1c.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationReceiverFirebase extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message){
        // The notification is handed on with this service as context; the message's data payload
        // is passed to it as it is.
        PushNotificationService.handlePushNotification(this, message.getData());
    }

}
