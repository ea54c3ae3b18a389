// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase cannot run here): the raw extras, and the data map the receiver fills from them.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;
    private Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
