// Stand-in for the device's SmsManager: Robolectric's shadow, plus divideMessage, which it lacks
// (a text of up to 160 characters is one part, a longer one goes in parts of 153).
package com.e1c.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class ShadowSmsManagerParts extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // Ignores encoding; Android splits non-GSM text at 70/67.
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length() || i == 0; i += size)
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        return parts;
    }
}
