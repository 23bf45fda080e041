// Stand-in for Google Play services' AdvertisingIdClient, an ad service that isn't on this
// machine: it answers with one random id made for the run and, like the real one, refuses the
// main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
    /**
     * One id for the whole run and every context; the real client queries Play services on each
     * call.
     */
    private static final Info INFO = new Info(UUID.randomUUID().toString());

    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("advertising id asked for on the main thread");
        }
        return INFO;
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
