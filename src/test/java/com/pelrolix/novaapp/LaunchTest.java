package com.pelrolix.novaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsThePortalPageWithTheBridge() {
        Activity activity = StartApp.launch(StartApp.launcherIntent());
        WebView web = StartApp.webView(activity);
        StartApp.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null);

        String gaid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(activity.getString(R.string.url)
                + "?pn=nova&pkg=com.pelrolix.novaapp&channel=nv_1200003&gaid=" + gaid));
        assertEquals(MainActivity.JSInterface.class, shadowOf(web).getJavascriptInterface("jskit").getClass());
    }
}
