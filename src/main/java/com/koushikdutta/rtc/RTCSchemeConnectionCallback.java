/*
 * Connection callback chosen by URI scheme; it accepts every URI unless a subclass overrides
 * shouldAccept.
 */
package com.koushikdutta.rtc;

import android.net.Uri;

public abstract class RTCSchemeConnectionCallback extends RTCConnectionCallback {
    public boolean shouldAccept(Uri uri) {
        return true;
    }
}
