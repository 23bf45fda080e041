/*
 * Hosts a full-screen WebView and exposes native actions to the page through one JavaScript bridge
 * class registered under three names. onCreate sets up the Adjust SDK, shared preferences, the
 * WebView and the install report. It takes the start URL from an intent extra or a string
 * resource, and loads it with package, advertising ID and device ID parameters once a worker
 * thread has looked up the advertising ID. Back navigation goes through WebView history before
 * closing. File inputs use a system chooser whose result comes back through onActivityResult to
 * the single pending callback.
 */
package com.pelrolix.novaapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.pelrolix.novaapp.share.SPUtil;
import com.pelrolix.novaapp.share.ShareLinkEntity;
import com.pelrolix.novaapp.share.ShareUtil;

import java.util.Locale;

public class MainActivity extends Activity {

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_NovaApp);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Immersive sticky mode keeps the status and navigation bars hidden, showing them only
        // briefly after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        initAdjust();
        SPUtil.init(this);
        // The WebView is the whole content view. Its settings and bridges are applied before the
        // first loadUrl posted below.
        web = new WebView(getApplicationContext());
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(true);
        // The same bridge class is registered under three names, so page scripts can reach every
        // bridge method through jskit, closePage or getAppInfo.
        web.addJavascriptInterface(new JSInterface(), "jskit");
        web.addJavascriptInterface(new JSInterface(), "closePage");
        web.addJavascriptInterface(new JSInterface(), "getAppInfo");
        // An extra containing "portrait", as startPortraitPage sets it, locks portrait. Otherwise
        // the orientation is left unchanged.
        String orientation = getIntent().getStringExtra(ORIENTATION);
        if (!TextUtils.isEmpty(orientation) && orientation.contains("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Returns at once: the report runs on background threads and is skipped after an earlier
        // HTTP 200.
        CommonUtils.reportCode(this);
        // From Android 13, back gestures go through this dispatcher callback, which uses the same
        // history-first rule as onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    if (web.canGoBack()) {
                        web.goBack();
                    } else {
                        finish();
                    }
                }
            });
        }


        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only one chooser can be pending, so an older callback is answered with null
                // before the new one replaces it, because the WebView waits for each callback to
                // complete.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    // If the chooser cannot start, the callback is dropped and false tells the
                    // WebView that no chooser was shown.
                    startActivityForResult(Intent.createChooser(intent, "Choose"), FILE_CHOOSER_REQUEST_CODE);
                } catch (Throwable e) {
                    fileCallback = null;
                    return false;
                }
                return true;
            }
        });
        // EXTRA_URL, set when the bridge opens a portal page, overrides the default start URL from
        // resources.
        url = TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_URL)) ? getString(R.string.url) : getIntent().getStringExtra(EXTRA_URL);
        // getGAID blocks on the advertising ID service, so it runs here and the load is posted
        // back to the UI thread. The ID is empty if the lookup fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String gaid = getGAID();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web.loadUrl(url + "?pn=" + pn+"&pkg="+getPackageName() + "&channel=nv_1200003&gaid=" + gaid + "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                });
            }
        }).start();

    }


    /**
     * The Adjust app token comes from resources, and the environment is fixed to production.
     */
    private void initAdjust() {
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.app_token), "production"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adjust session tracking relies on these resume and pause calls being paired with the
        // activity lifecycle.
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    /**
     * Back handling used before Android 13, with the same history-first rule.
     */
    @Override
    public void onBackPressed() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }


    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;
    /**
     * Non-null only between onShowFileChooser and the moment its result is delivered.
     */
    private ValueCallback<Uri[]> fileCallback;
    public static String EXTRA_INTENT = "extra_intent";
    /**
     * EXTRA_URL and ORIENTATION are the keys read in onCreate when the bridge starts a new
     * instance of this activity.
     */
    public static String EXTRA_URL = "extra_url";
    public static String ORIENTATION = "orientation";
    private String url = "";
    private final String pn="nova";
    private final String channel=CommonUtils.channel;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel or missing data gives null results, which the WebView treats as no selection.
        // Several picks arrive as clip data, and a single pick arrives through getData.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && fileCallback != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    results = new Uri[data.getClipData().getItemCount()];
                    for (int position = 0; position < results.length; position++) {
                        results[position] = data.getClipData().getItemAt(position).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }

            // Cleared after answering, because each callback may be completed only once.
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        }
    }


    /**
     * True only for http or https URLs whose host, compared in lower case, is exactly the portal
     * host or a subdomain of it. The dot in the suffix check means a host that merely ends in the
     * same letters without the dot fails.
     */
    private static boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        return lowerHost.equals("h5-api.portal.example") || lowerHost.endsWith(".h5-api.portal.example");
    }

    /**
     * Blocks, so it must run off the main thread. Unlike CommonUtils.getGaid it does not cache. It
     * returns an empty string on any throwable, including one caused by a null info.
     */
    private String getGAID() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            return adInfo.getId();
        } catch (Throwable e) {
        }
        return "";
    }

    class JSInterface {
        @JavascriptInterface
        public void toBrowser(String url) {
            if (url != null && !url.isEmpty()) {
                runOnUiThread(() -> {
                    if (isPortalUrl(url)) {
                        Intent target = new Intent(getApplicationContext(), MainActivity.class);
                        target.putExtra(EXTRA_URL, url);
                        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(target);
                        return;
                    }
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(url));
                    startActivity(urlIntent);
                });
            }
        }

        @JavascriptInterface
        public void setRequestedOrientation(int orientation) {
            if (orientation == 0) {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            }
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @JavascriptInterface
        public void finish() {
            MainActivity.this.finish();
        }

        @JavascriptInterface
        public void closePage() {
            runOnUiThread(this::finish);

        }

        @JavascriptInterface
        public void finishPage() {
            runOnUiThread(this::finish);
        }

        @JavascriptInterface
        public void showToast(final String msg) {
            if (!(getWindow() == null || getWindow().getDecorView() == null || getWindow().getDecorView().getHandler() == null)) {
                getWindow().getDecorView().getHandler().post(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
            }
        }

        @JavascriptInterface
        public void startPortraitPage(String url) {
            if (url != null && !url.isEmpty() && !isPortalUrl(url)) {
                runOnUiThread(() -> {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse(url));
                    startActivity(viewIntent);
                });
                return;
            }
            Intent urlIntent = new Intent(getApplicationContext(), MainActivity.class);
            urlIntent.putExtra(EXTRA_URL, url);
            urlIntent.putExtra(ORIENTATION, "portrait");
            urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(urlIntent);
        }

        @JavascriptInterface
        public void share(String type, String link) {

            if (link == null || link.isEmpty() || "undefined".equals(link)) {
                return;
            }
            Gson gson = new Gson();
            ShareLinkEntity entity = gson.fromJson(link, ShareLinkEntity.class);
            if (type.contains("instagram")) {
                ShareUtil.INSTANCE.shareToInstagramApp(entity, MainActivity.this);

            } else if (type.contains("telegram")) {
                ShareUtil.INSTANCE.shareToTelegramApp(entity, MainActivity.this);
            } else if (type.contains("facebook")) {
                ShareUtil.INSTANCE.shareToFacebook(entity, MainActivity.this);
            } else if (type.contains("whatsapp")) {
                ShareUtil.INSTANCE.shareToWhatsapp(entity, MainActivity.this);
            } else if (type.contains("system")) {
                ShareUtil.INSTANCE.more(entity, MainActivity.this);
            }
        }
    }
}
