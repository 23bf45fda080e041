/*
 * Robolectric tests for the report sent on launch. Each test starts a local HttpServer on a free
 * loopback port, points the novaapp.report_url system property at it, and records each POST's raw
 * query and decrypted body. A launch should post once and then set report_success in shared
 * preferences after a 200 reply; later launches post again only while that flag is unset. The last
 * test builds a minimal APK with a hand-made signing block to check that the channel string is
 * read from it.
 */
package com.pelrolix.novaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The server thread writes this list and the test thread reads it, hence a thread-safe list.
     * Each entry holds the query first, then the decrypted body.
     */
    private final List<String[]> posts = new CopyOnWriteArrayList<>();
    /**
     * volatile so that a status set by a test is seen by the server's handler thread.
     */
    private volatile int answer = 200;
    private HttpServer server;
    private String defaultUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log/ly/heartbeat", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            posts.add(new String[]{exchange.getRequestURI().getRawQuery(), decrypt(body)});
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        // The previous value is kept so that stopServer can put it back.
        defaultUrl = System.getProperty("novaapp.report_url");
        System.setProperty("novaapp.report_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/log/ly/heartbeat");
    }

    @After
    public void stopServer() {
        System.setProperty("novaapp.report_url", defaultUrl);
        server.stop(0);
    }

    /**
     * Failures are returned as text instead of thrown, so a body that can't be opened shows up in
     * an assertion rather than ending the handler thread.
     */
    private static String decrypt(byte[] body) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
            return new String(cipher.doFinal(body), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "undecryptable";
        }
    }

    /**
     * Reads the flag the app sets after a successful post; it is false until then.
     */
    private boolean reported() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE)
                .getBoolean("report_success", false);
    }

    @Test
    public void firstLaunchPostsOneHeartbeatAndLaterLaunchesNone() throws Exception {
        StartApp.launch(StartApp.launcherIntent());
        // The post happens off the test thread, so the test waits on the flag before counting
        // posts.
        StartApp.runUntil(this::reported);
        assertEquals(1, posts.size());
        assertTrue(posts.get(0)[0], posts.get(0)[0].startsWith("pkg=com.pelrolix.novaapp"));
        JSONObject json = new JSONObject(posts.get(0)[1]);
        // With no referrer service available, referralCode is sent as an empty string and fileCode
        // is left out.
        assertEquals("", json.getString("referralCode"));
        assertTrue(json.getLong("timestamp") > 0);
        assertFalse(json.has("fileCode"));

        StartApp.launch(StartApp.launcherIntent());
        // The second launch gets a second to post. The count staying at 1 shows that the flag
        // stops repeat reports.
        Thread.sleep(1000);
        assertEquals(1, posts.size());
    }

    @Test
    public void theStoresReferrerAnswersOnTheMainThreadAndIsPostedWithTheGaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs the store package, makes the bind intent resolve, and binds it to a stub.
        // Together these let the referrer client connect and receive a bundle.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = service.getPackageName();
        resolved.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", "utm_source=nova");
                return answer;
            }
        });

        StartApp.launch(StartApp.launcherIntent());
        StartApp.runUntil(this::reported);
        // The query carries the advertising id as the gaid parameter.
        assertTrue(posts.get(0)[0], posts.get(0)[0].contains("&gaid=" + StartApp.advertisingId(app)));
        assertEquals("utm_source=nova", new JSONObject(posts.get(0)[1]).getString("referralCode"));
    }

    @Test
    public void anAnswerOtherThan200IsRetriedOnTheNextLaunch() {
        // A 500 reply leaves report_success unset, so the next launch posts again.
        answer = 500;
        StartApp.launch(StartApp.launcherIntent());
        StartApp.runUntil(() -> posts.size() == 1);
        StartApp.launch(StartApp.launcherIntent());
        StartApp.runUntil(() -> posts.size() == 2);
        assertEquals(2, posts.size());
        assertFalse(reported());
    }

    @Test
    public void channelIsReadFromTheApkSigningBlock() throws Exception {
        // Builds a tiny zip with one entry. A signing block is then inserted just before its
        // central directory.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[]{1, 2, 3});
        }
        byte[] plain = zip.toByteArray();
        // With no archive comment, the end-of-central-directory record is the last 22 bytes, and
        // its offset 16 holds the start of the central directory.
        ByteBuffer eocd = ByteBuffer.wrap(plain, plain.length - 22, 22).slice().order(ByteOrder.LITTLE_ENDIAN);
        int centralDirectory = eocd.getInt(16);

        byte[] other = {9, 9, 9, 9, 9};
        byte[] channel = "nv_7700001".getBytes(StandardCharsets.UTF_8);
        // The size field counts everything after the leading size: each pair's 8-byte length,
        // 4-byte id and value, then the trailing 8-byte size and 16-byte magic. Here that is
        // 12+5+12+10+8+16 = 63, and the buffer adds 8 for the leading size itself.
        long size = 12 + other.length + 12 + channel.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size);
        // A pair with another id comes first, so the reader has to skip it by its length to reach
        // the channel id.
        block.putLong(4 + other.length).putInt(0x7109871a).put(other);
        block.putLong(4 + channel.length).putInt(0x00010101).put(channel);
        block.putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));

        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        apk.write(plain, 0, centralDirectory);
        apk.write(block.array());
        apk.write(plain, centralDirectory, plain.length - centralDirectory);
        byte[] bytes = apk.toByteArray();
        // The central directory has moved forward by the block's length. The EOCD offset field at
        // length-22+16 is therefore rewritten to point past the block.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length - 22 + 16, centralDirectory + block.capacity());
        File file = folder.newFile("base.apk");
        Files.write(file.toPath(), bytes);

        // getSignatureInfo is private, so it is opened by reflection and invoked as a static
        // method with a null receiver.
        Method read = CommonUtils.class.getDeclaredMethod("getSignatureInfo", String.class);
        read.setAccessible(true);
        assertEquals("nv_7700001", read.invoke(null, file.getPath()));
    }
}
