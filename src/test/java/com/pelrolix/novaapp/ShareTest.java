/*
 * Robolectric tests for sharing from the page: the bridge's share call, ShareUtil's per-target
 * helpers, Share.Builder, the MediaStore save and SimpleFileDownloader. A local HttpServer answers
 * every path with the path itself as the body. It returns 404 for /missing, a chunked reply for
 * /chunked, and holds /slow until the test releases it. Images are downloaded before the share
 * intent starts. APKs and videos are fetched in the background and attached only on a later share,
 * once SPUtil maps their URL to a cached file. Cached files reach the target as FileProvider
 * content URIs under /share/.
 */
package com.pelrolix.novaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.pelrolix.novaapp.share.SPUtil;
import com.pelrolix.novaapp.share.Share;
import com.pelrolix.novaapp.share.ShareLinkEntity;
import com.pelrolix.novaapp.share.ShareUtil;
import com.pelrolix.novaapp.share.SimpleFileDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private HttpServer server;
    private String base;
    private Activity activity;
    private MainActivity.JSInterface jskit;
    /**
     * slowAsked opens when the server receives a /slow request, and slowAnswer holds that reply
     * until the test releases it, keeping a download in flight.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    private final CountDownLatch slowAnswer = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Each test gets new cache folders, but FileProvider keeps the roots of the first it saw.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Echoing the path as the body lets tests tell which download produced a file.
            byte[] body = path.getBytes();
            if (path.startsWith("/slow")) {
                slowAsked.countDown();
                try {
                    slowAnswer.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            int code = path.startsWith("/missing") ? 404 : 200;
            // A length of 0 makes HttpServer use chunked encoding, so the client gets no
            // Content-Length.
            exchange.sendResponseHeaders(code, path.startsWith("/chunked") ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = StartApp.launch(StartApp.launcherIntent());
        jskit = (MainActivity.JSInterface) shadowOf(StartApp.webView(activity)).getJavascriptInterface("jskit");
    }

    @After
    public void tearDown() {
        // Releases a /slow handler that is still held, so its thread is not left blocked when the
        // server stops.
        slowAnswer.countDown();
        server.stop(0);
    }

    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls the application's started queue until an intent appears. It is used for shares that
     * start only after a background download.
     */
    private Intent awaitStarted() {
        Intent[] started = new Intent[1];
        StartApp.runUntil(() -> (started[0] = app().getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void instagramDownloadsTheImageThenSharesItFromTheCache() {
        // The image is fetched from the local server before the intent starts, which is why
        // awaitStarted is used.
        String json = "{\"link\":\"https://h5-api.portal.example/r/1\",\"img\":\"" + base + "/img.png\"}";
        jskit.share("instagram", json);
        Intent first = awaitStarted();
        assertEquals("com.instagram.android", first.getPackage());
        assertEquals(Intent.ACTION_SEND, first.getAction());
        assertEquals("image/*", first.getType());
        assertEquals(Uri.parse("content://com.pelrolix.novaapp.fileprovider/share/img.png"),
                first.getParcelableExtra(Intent.EXTRA_STREAM));

        // A second share of the same URL finds the cached file through SPUtil and starts at once,
        // so no wait is needed here.
        jskit.share("instagram", json);
        Intent second = app().getNextStartedActivity();
        assertEquals(first.getParcelableExtra(Intent.EXTRA_STREAM), (Uri) second.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("https://h5-api.portal.example/r/1", clipboard());
    }

    /**
     * Builds an entity directly for ShareUtil calls that skip JSON. Passing no APK arguments
     * leaves apks null rather than an empty list.
     */
    private ShareLinkEntity entity(String platform, String img, String video, String... apks) {
        ShareLinkEntity entity = new ShareLinkEntity();
        entity.title = "Nova";
        entity.platform = platform;
        entity.link = "https://h5-api.portal.example/r/1";
        entity.img = img;
        entity.video = video;
        entity.apks = apks.length == 0 ? null : Arrays.asList(apks);
        return entity;
    }

    private static Uri cached(String name) {
        return Uri.parse("content://com.pelrolix.novaapp.fileprovider/share/" + name);
    }

    @Test
    public void eachTargetSetsItsPackageTypeLinkAndStream() {
        // The first share goes out with the image but does not wait for the APK. The APK is
        // attached only after its URL appears in SPUtil.
        String tg = "{\"link\":\"https://h5-api.portal.example/r/1\",\"img\":\"" + base + "/tg.png\",\"apks\":[\"" + base + "/tg.apk\"]}";
        jskit.share("telegram", tg);
        Intent telegram = awaitStarted();
        assertEquals("org.telegram.messenger", telegram.getPackage());
        assertEquals("image/*", telegram.getType());
        assertEquals("https://h5-api.portal.example/r/1", telegram.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(cached("tg.png"), telegram.getParcelableExtra(Intent.EXTRA_STREAM));
        StartApp.runUntil(() -> SPUtil.getString(base + "/tg.apk") != null);
        jskit.share("telegram", tg);
        Intent both = app().getNextStartedActivity();
        // With two files the action becomes ACTION_SEND_MULTIPLE, and the APK is listed before the
        // image.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, both.getAction());
        assertEquals(Arrays.asList(cached("tg.apk"), cached("tg.png")), both.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // The platform field names the target package. With only a link, the type is text/plain
        // and the intent starts at once.
        jskit.share("facebook", "{\"platform\":\"com.facebook.katana\",\"link\":\"https://h5-api.portal.example/r/2\"}");
        Intent facebook = app().getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("text/plain", facebook.getType());
        assertEquals("https://h5-api.portal.example/r/2", facebook.getStringExtra(Intent.EXTRA_TEXT));

        jskit.share("whatsapp", "{\"platform\":\"com.whatsapp\",\"link\":\"https://h5-api.portal.example/r/3\",\"img\":\"" + base + "/wa.png\"}");
        Intent whatsapp = awaitStarted();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("https://h5-api.portal.example/r/3", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(cached("wa.png"), whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));

        // The system target leaves the package unset, so any app can answer the intent.
        jskit.share("system", "{\"link\":\"https://h5-api.portal.example/r/4\"}");
        Intent system = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, system.getAction());
        assertNull(system.getPackage());
        assertEquals("text/plain", system.getType());
        assertEquals("https://h5-api.portal.example/r/4", system.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void youtubeDownloadsTheVideoFirstThenSharesAndCopiesTheLink() {
        ShareLinkEntity entity = entity("com.google.android.youtube", null, base + "/clip.mp4");
        // The video is not cached yet, so this call shows a failure toast, starts nothing, and
        // lets the download run in the background.
        ShareUtil.INSTANCE.shareToYoutube(entity, activity);
        assertEquals(activity.getString(R.string.share_fail_tip), ShadowToast.getTextOfLatestToast());
        assertNull(app().getNextStartedActivity());
        StartApp.runUntil(() -> SPUtil.getString(base + "/clip.mp4") != null);

        // Once the video is cached, it is shared to the package, the link goes to the clipboard,
        // and a tip toast is shown.
        ShareUtil.INSTANCE.shareToYoutube(entity, activity);
        Intent youtube = app().getNextStartedActivity();
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals(cached("clip.mp4"), youtube.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(entity.link, clipboard());
        assertEquals(activity.getString(R.string.share_youtube_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyAndSendPutsTheLinkOnTheClipboard() {
        // Only the link matters here: it lands on the clipboard and the copied toast is shown.
        ShareUtil.INSTANCE.copyAndSend(entity(null, null, null), activity);
        assertEquals("https://h5-api.portal.example/r/1", clipboard());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void imagesAndVideosAreSavedAndPublishedInTheMediaStore() throws Exception {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        // Registers the jpg and mp4 extensions in the shadow MIME map for this test.
        shadowOf(map).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(map).addExtensionMimeTypeMapping("mp4", "video/mp4");
        for (String name : new String[]{"photo.jpg", "clip.mp4"}) {
            File file = new File(activity.getExternalCacheDir(), name);
            Files.write(file.toPath(), name.getBytes());
            // The boolean argument is true only for the mp4.
            Uri saved = ShareUtil.INSTANCE.saveFileToMediaStore(activity, file, name.endsWith("mp4"));
            ContentResolver resolver = activity.getContentResolver();
            try (Cursor row = resolver.query(saved, new String[]{MediaStore.MediaColumns.IS_PENDING}, null, null, null);
                 InputStream in = resolver.openInputStream(saved)) {
                row.moveToFirst();
                // IS_PENDING of 0 shows that the row was published after writing. The stored
                // content matches the bytes of the cache file.
                assertEquals(0, row.getInt(0));
                assertEquals(name, new String(in.readAllBytes()));
            }
        }
    }

    @Test
    public void shareBuilderSendsTextImageOrFileListThroughTheChooser() {
        Uri image = cached("a.png");
        new Share.Builder(activity).setContentType("text/plain").setTextContent("hi").build().shareBySystem();
        // shareBySystem starts a chooser, and the actual share intent is carried in its
        // EXTRA_INTENT.
        Intent text = app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("hi", text.getStringExtra(Intent.EXTRA_TEXT));

        new Share.Builder(activity).setContentType("text/plain").setTextContent("hi")
                .setShareFileUri(image).setShareToComponent("com.whatsapp", null).build().shareBySystem();
        Intent withImage = app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", withImage.getType());
        assertEquals("com.whatsapp", withImage.getPackage());
        assertEquals(image, withImage.getParcelableExtra(Intent.EXTRA_STREAM));

        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(image, cached("b.apk")));
        new Share.Builder(activity).setContentType("text/plain").setTextContent("hi")
                .setShareFileUriList(files).build().shareBySystem();
        Intent withFiles = app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", withFiles.getType());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, withFiles.getAction());
        assertEquals(files, withFiles.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // A text type with no text content and no file starts nothing.
        new Share.Builder(activity).setContentType("text/plain").build().shareBySystem();
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void badInputStartsNothingAndAFailedDownloadSharesTextOnly() {
        // The strings undefined and empty are dropped without a toast. The literal null shows the
        // failure toast instead.
        jskit.share("system", "undefined");
        jskit.share("system", "");
        assertNull(app().getNextStartedActivity());

        jskit.share("facebook", "null");
        assertEquals(activity.getString(R.string.share_fail_tip), ShadowToast.getTextOfLatestToast());
        assertNull(app().getNextStartedActivity());

        // An image URL that returns 404 still produces a share, just without a stream.
        jskit.share("instagram", "{\"img\":\"" + base + "/missing.png\"}");
        Intent textOnly = awaitStarted();
        assertEquals("com.instagram.android", textOnly.getPackage());
        assertNull(textOnly.getParcelableExtra(Intent.EXTRA_STREAM));

        // A chunked reply also yields no stream and leaves no file in the cache.
        jskit.share("instagram", "{\"img\":\"" + base + "/chunked.png\"}");
        assertNull(awaitStarted().getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(new File(activity.getExternalCacheDir(), "chunked.png").exists());
    }

    @Test
    public void oneDownloaderReportsEachDownloadsOwnPath() throws Exception {
        List<String> done = new CopyOnWriteArrayList<>();
        SimpleFileDownloader downloader = new SimpleFileDownloader(new SimpleFileDownloader.DownloadListener() {
            @Override public void onProgressChange(int percent) { }
            @Override public void onError(SimpleFileDownloader.Error error) { }
            @Override public void onComplete(String request, String path) { done.add(path); }
        });
        File a = new File(activity.getExternalCacheDir(), "a.png");
        File b = new File(activity.getExternalCacheDir(), "b.png");
        downloader.download(base + "/a.png", a.getPath());
        // Polls for up to about ten seconds until the first file exists before starting the second
        // download.
        for (int i = 0; i < 1000 && !a.exists(); i++) {
            Thread.sleep(10);
        }
        downloader.download(base + "/slow/b.png", b.getPath());
        // While the slow request is held, the first completion is awaited, so the two callbacks
        // arrive in a known order.
        slowAsked.await(10, TimeUnit.SECONDS);
        StartApp.runUntil(() -> done.size() == 1);
        slowAnswer.countDown();
        StartApp.runUntil(() -> done.size() == 2);
        // The recorded order and paths show that the second completion reports b rather than
        // repeating a.
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), done);
    }
}
