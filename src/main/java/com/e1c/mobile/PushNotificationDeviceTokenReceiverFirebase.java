/*
 * Saves each refreshed Firebase token under "deviceid" in the private "notifications" preferences,
 * skipping empty tokens.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PushNotificationDeviceTokenReceiverFirebase extends FirebaseInstanceIdService{

    @Override
    public void onTokenRefresh() {
        
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences sharedPreferences = this.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        if (!deviceToken.isEmpty()){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("deviceid", deviceToken);
            // commit writes synchronously, so the token is stored before the callback returns.
            editor.commit();
        }
    }
}
