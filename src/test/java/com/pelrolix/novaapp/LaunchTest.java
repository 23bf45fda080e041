/*
 * Checks that a launcher start loads the configured page with package, channel and advertising id
 * in its query, and that it registers the bridge under jskit.
 */
package com.pelrolix.novaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsThePortalPageWithTheBridge() {
        Activity activity = StartApp.launch(StartApp.launcherIntent());
        String loaded = StartApp.loadedUrl(activity);

        String gaid = StartApp.advertisingId(activity);
        assertTrue(loaded, loaded.startsWith(activity.getString(R.string.url)
                + "?pn=nova&pkg=com.pelrolix.novaapp&channel=nv_1200003&gaid=" + gaid));
        // An exact class comparison, so a subclass registered under jskit would fail it.
        assertEquals(MainActivity.JSInterface.class, shadowOf(StartApp.webView(activity)).getJavascriptInterface("jskit").getClass());
    }
}
