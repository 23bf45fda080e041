/*
 * Robolectric tests drive the JavaScript bridge that MainActivity registers on its WebView and
 * check what each call starts or changes. Each test launches the activity through StartApp
 * helpers, fetches a bridge object by its registered name from the shadow WebView, and calls it
 * the way the page would. Results are read from shadows: started intents, requested orientation,
 * toasts, the finishing state and WebView history. Started activities queue on the application
 * shadow, so each nextStarted call consumes one intent and returns null once the queue is empty.
 */
package com.pelrolix.novaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.window.WindowOnBackInvokedDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private static final String PORTAL = "https://h5-api.portal.example/game";

    private Activity activity;
    private WebView web;

    /**
     * Keeps the activity and WebView in fields for the assertions. loadedUrl is called only for
     * its effect before the bridge is looked up, and its result is not used here.
     */
    private MainActivity.JSInterface launch(Intent intent) {
        activity = StartApp.launch(intent);
        web = StartApp.webView(activity);
        StartApp.loadedUrl(activity);
        return bridge("jskit");
    }

    private MainActivity.JSInterface bridge(String name) {
        // Different names can return the same bridge class, which lets the close test reach finish
        // methods under several names.
        return (MainActivity.JSInterface) shadowOf(web).getJavascriptInterface(name);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startExtrasChooseThePageAndLockPortrait() {
        launch(StartApp.launcherIntent().putExtra(MainActivity.EXTRA_URL, PORTAL)
                .putExtra(MainActivity.ORIENTATION, "portrait"));
        // The EXTRA_URL value replaces the default page, and a query that begins with pn=nova&pkg=
        // is appended to it.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(PORTAL + "?pn=nova&pkg="));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void linksOpenPortalPagesInTheAppAndOthersInTheBrowser() {
        MainActivity.JSInterface jskit = launch(StartApp.launcherIntent());
        // A portal URL reopens MainActivity with the URL in EXTRA_URL instead of leaving the app.
        jskit.toBrowser(PORTAL);
        Intent page = nextStarted();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PORTAL, page.getStringExtra(MainActivity.EXTRA_URL));

        jskit.toBrowser("https://example.org/news");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/news"), view.getData());

        // An empty link starts nothing at all.
        jskit.toBrowser("");
        assertNull(nextStarted());

        // Host matching is not a plain prefix test. A host that begins with the portal host but
        // belongs to another domain still goes to the browser as ACTION_VIEW.
        jskit.startPortraitPage("https://h5-api.portal.example.evil.org/x");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // A subdomain of the portal host stays in the app even over http, and startPortraitPage
        // adds the portrait ORIENTATION extra.
        jskit.startPortraitPage("http://cdn.h5-api.portal.example/x");
        Intent portrait = nextStarted();
        assertEquals(MainActivity.class.getName(), portrait.getComponent().getClassName());
        assertEquals("http://cdn.h5-api.portal.example/x", portrait.getStringExtra(MainActivity.EXTRA_URL));
        assertEquals("portrait", portrait.getStringExtra(MainActivity.ORIENTATION));
    }

    @Test
    public void orientationAndToastFromThePage() {
        MainActivity.JSInterface jskit = launch(StartApp.launcherIntent());
        // The page passes 0 for landscape and 1 for portrait.
        jskit.setRequestedOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        jskit.setRequestedOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        jskit.showToast("level up");
        // The toast does not appear within the showToast call itself, so the test loops until it
        // does.
        StartApp.runUntil(() -> "level up".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("level up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyCloseCallFinishesThePage() {
        // Three bridge calls close the page: finish on jskit, closePage on closePage and
        // finishPage on getAppInfo. Each check needs a fresh launch because the previous activity
        // is already finishing.
        launch(StartApp.launcherIntent()).finish();
        assertTrue(activity.isFinishing());
        launch(StartApp.launcherIntent());
        bridge("closePage").closePage();
        assertTrue(activity.isFinishing());
        launch(StartApp.launcherIntent());
        bridge("getAppInfo").finishPage();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsThePageItsResult() {
        launch(StartApp.launcherIntent());
        List<Uri[]> results = new ArrayList<>();
        // Every answer the chooser gives is appended, so results.get(n) is the nth answer, nulls
        // included.
        ValueCallback<Uri[]> page = results::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri a = Uri.parse("content://docs/a.png");
        Uri b = Uri.parse("content://docs/b.png");

        // Returning true tells WebView the app owns the callback. The chooser is then started for
        // a result.
        assertTrue(chrome.onShowFileChooser(web, page, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A single picked file arrives as the result's data URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, results.get(0));

        chrome.onShowFileChooser(web, page, params);
        Intent several = new Intent();
        // Several picked files arrive as ClipData, and they come back in the same order.
        several.setClipData(ClipData.newRawUri("", a));
        several.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, results.get(1));

        chrome.onShowFileChooser(web, page, params);
        // A cancelled pick still answers the page, with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(results.get(2));

        // Opening a second chooser while one is pending answers the first with null, which brings
        // the count to four. Every chooser is started with request code 1001.
        chrome.onShowFileChooser(web, page, params);
        chrome.onShowFileChooser(web, page, params);
        assertEquals(4, results.size());
        assertNull(results.get(3));
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void backGoesBackInTheHistoryThenClosesThePage() {
        // Debian's aapt can't compile android:enableOnBackInvokedCallback, so the opt-in is set here.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        try {
            launch(StartApp.launcherIntent());
            // Two history entries allow exactly one goBack. The first back press therefore steps
            // back and the second one finishes the activity.
            shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
            shadowOf(web).pushEntryToHistory(PORTAL);
            WindowOnBackInvokedDispatcher system =
                    activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();

            // With the opt-in set, back presses reach the top OnBackInvokedCallback. The goBack
            // count staying at 1 after the second press shows that the press finished the page
            // instead of going back.
            system.getTopCallback().onBackInvoked();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            system.getTopCallback().onBackInvoked();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertTrue(activity.isFinishing());
        } finally {
            // The opt-in is static on the application shadow, so it is cleared even when an
            // assertion fails. This keeps later tests on the key-event path.
            ShadowApplication.setEnableOnBackInvokedCallback(false);
        }
    }

    @Test
    public void backKeyWithoutTheOptInGoesBackInTheHistory() {
        launch(StartApp.launcherIntent());
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(PORTAL);
        // Without the opt-in, the down/up back key pair performs the same single history step.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceIdsComeFromSettingsAndTheCachedAdvertisingId() {
        launch(StartApp.launcherIntent());
        // getAid returns ANDROID_ID from Settings.Secure exactly as it was stored.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        assertEquals("a1b2c3d4e5f60708", CommonUtils.getAid(activity));

        String[] first = new String[1];
        // The first gaid callback arrives later, so the test waits for it. The second callback
        // fires before gaid returns and carries the same value, which shows the id was cached.
        CommonUtils.gaid(activity, gaid -> first[0] = gaid);
        StartApp.runUntil(() -> first[0] != null);
        assertEquals(StartApp.advertisingId(activity), first[0]);
        String[] cached = new String[1];
        CommonUtils.gaid(activity, gaid -> cached[0] = gaid);
        assertEquals(first[0], cached[0]);
    }
}
