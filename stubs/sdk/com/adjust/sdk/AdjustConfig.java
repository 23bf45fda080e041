// Stand-in for the Adjust SDK's AdjustConfig. Adjust is an ad-attribution service whose SDK talks
// only to its own servers, which can't be reached here; this keeps what the app hands it.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final Context context;
    final String appToken;
    final String environment;

    /**
     * Unlike the real AdjustConfig, this stores token and environment unchecked.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }
}
