/*
 * Launches the app's launcher activity under Robolectric and drives its main looper so that the
 * app's own threads can finish their work. start resolves the launch intent, builds the activity
 * through its lifecycle, waits for the WebView's first URL and then for a flag in the app's shared
 * preferences. runUntil is the shared wait: it polls a condition and idles the main looper between
 * checks, so work posted to the main thread runs while other threads progress.
 */
package com.pelrolix.novaapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/**
 * The host's part: starts NovaApp under Robolectric as a launcher does, lets it run and prints the
 * page its WebView loaded. Run by the README's start command; the tests launch through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity activity = launch(launcherIntent());
        System.out.println("NovaApp loaded " + loadedUrl(activity));
        // runUntil returns without failing after ten seconds, so the test still ends if the app
        // never sets "report_success".
        runUntil(() -> activity.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("report_success", false));
    }

    /** The MAIN/LAUNCHER intent of this package, as the package manager resolves it. */
    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity declares MAIN/LAUNCHER, and
        // launch would then throw at getComponent.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, postCreate, resume and visible
            // before get() returns it.
            return Robolectric.buildActivity(activityClass, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static WebView webView(Activity activity) {
        // Expects the WebView to be the first child of the content frame, as
        // setContentView(webView) leaves it.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the page that the activity's WebView loads and returns its URL. */
    static String loadedUrl(Activity activity) {
        WebView web = webView(activity);
        // The shadow's last loaded URL stays null until the app calls loadUrl.
        runUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The advertising id, asked off the main thread as the service requires. */
    static String advertisingId(Context context) {
        // supplyAsync runs on the common pool rather than the main looper, which the stub
        // requires; join rethrows any failure as CompletionException.
        return CompletableFuture.supplyAsync(() -> AdvertisingIdClient.getAdvertisingIdInfo(context).getId()).join();
    }

    /** Runs the main looper while the app's threads work, until done or ten seconds have passed. */
    static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs every task already due on the paused main looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the app's background threads time between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs anything posted while the final check ran.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
