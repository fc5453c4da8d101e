// Stand-in for Firebase's RemoteMessage: a push's data map, parcelled as string pairs.
package com.google.firebase.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries only the data map, and is built from a map, unlike Firebase's RemoteMessage, which also
 * has a sender, message id and notification.
 */
public class RemoteMessage implements Parcelable {
    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel source) {
            int size = source.readInt();
            Map<String, String> data = new HashMap<>();
            for (int i = 0; i < size; i++)
                data.put(source.readString(), source.readString());
            return new RemoteMessage(data);
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
