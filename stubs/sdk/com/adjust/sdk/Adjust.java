// Stand-in for the Adjust SDK's entry point (an ad-attribution service that can't be reached
// here): it logs what the app hands it and sends nothing.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "onCreate token=" + config.appToken + " environment=" + config.environment);
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }
}
