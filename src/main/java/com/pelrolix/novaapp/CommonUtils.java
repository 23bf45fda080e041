/*
 * Sends a one-time install report and resolves device identifiers. reportCode checks a stored
 * success flag. If it is unset, reportCode asks the install referrer service for the referrer
 * string on a background thread. It also reads a channel value from the installed APK, taken first
 * from a key-value pair in the APK signing block and otherwise from the ZIP comment. Both values
 * go into JSON with a timestamp, which is AES-encrypted and POSTed to a report URL carrying device
 * query parameters. The flag is written only after HTTP 200, so a failed report is tried again on
 * a later call, and advertising ID lookups are cached in shared preferences under "gaid".
 */
package com.pelrolix.novaapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CommonUtils {

    /**
     * Sixteen-byte magic that ends an APK signing block, found just before the central directory.
     */
    private static final String SIGNATURE_MAGIC_NUMBER = "APK Sig Block 42";
    /**
     * ID of the signing-block key-value pair whose value is the channel string.
     */
    private static final int CHANNEL_KV_ID = 0x00010101;
    public static final String TAG = "TAG11111";
    /**
     * End-of-central-directory signature, compared after byte reversal so that the little-endian
     * file bytes read as this int.
     */
    private static final int CENTRAL_DIRECTORY_END_SIGN = 0x06054b50;
    public static final String channel="";
    // The real key and IV are not in this source: 16 zero bytes each stand in for them.
    private static SecretKey sAesKey = new SecretKeySpec(new byte[16], "AES");
    private static IvParameterSpec sAesIv = new IvParameterSpec(new byte[16]);

    private static final String pn="nova";
    /**
     * Assigned by reportCode and used by sendPostMessage to record success, so sendPostMessage
     * depends on reportCode having run first.
     */
    private  static SharedPreferences reportPrefs;
    private static final String REPORT_KEY= "report_success";


    /**
     * Decodes two bytes at index as a little-endian short; for example {0x0C, 0x00} gives 12.
     */
    private static short bytes2Short(byte[] b, int index) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(b[index]);
        buffer.put(b[index + 1]);
        return buffer.getShort(0);
    }

    /**
     * Reads a channel string kept as a ZIP comment laid out as content bytes followed by a
     * two-byte little-endian length that counts the content plus itself. Returns null when that
     * length is zero, when it disagrees with the ZIP's own comment-length field, or on any I/O
     * error.
     */
    private static String readComment(String apkPath) {
        RandomAccessFile randomAccessFile = null;
        try {
            File file = new File(apkPath);
            int commentLenFieldSize = 2;
            byte[] bytes = new byte[commentLenFieldSize];
            randomAccessFile = new RandomAccessFile(file, "");
            long fileLength = file.length();
            // The last two bytes of the file are the trailing length inside the comment.
            randomAccessFile.seek(fileLength - commentLenFieldSize);
            randomAccessFile.read(bytes);
            int commentLen = bytes2Short(bytes, 0);
            if (commentLen == 0) { // 没有注释
                return null;
            }

            // 如果有注释，则comment部分长度为commentLen，
            // 结构末尾是一个两字节的comment长度字段，长度为commentLen
            randomAccessFile.seek((fileLength - commentLen) - commentLenFieldSize);
            randomAccessFile.read(bytes);

            // These two bytes are the ZIP end record's comment-length field, just before the
            // comment. It must equal the trailing length, which confirms that the whole comment is
            // content plus length.
            int checkCommentLen = bytes2Short(bytes, 0);
            if (checkCommentLen != commentLen) { // 没有注释
                return null;
            }

            // Content starts where the comment starts and leaves out the trailing length field.
            // For example, commentLen 12 reads 10 bytes from fileLength - 12, decoded with the
            // default charset.
            randomAccessFile.seek(fileLength - commentLen);
            byte[] contentBytes = new byte[commentLen - commentLenFieldSize];
            randomAccessFile.read(contentBytes);
            return new String(contentBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Returns at once when a previous report got HTTP 200. Otherwise it stores the preferences in
     * the static field that sendPostMessage later writes through, and opens the install referrer
     * connection on a new thread. The connection callback builds the body and hands the upload to
     * a further thread.
     */
    public static void reportCode(Context context) {

      reportPrefs=context.getSharedPreferences("",Context.MODE_PRIVATE);
      if(reportPrefs.getBoolean(REPORT_KEY,false)){
          return;
      }

        new Thread(()->{
            try {
                InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        try {
                            String code="";
                            // If the referrer service is unavailable or fails, code stays empty
                            // and the report is still sent.
                            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                                code=referrerClient.getInstallReferrer().getInstallReferrer();
                            }
                            try {
                                // The referrer string is already copied, so the connection can be
                                // closed before the APK read and upload.
                                referrerClient.endConnection();
                            }catch (Exception e){
                               e.printStackTrace();
                            }

                            try {
                                JSONObject object = new JSONObject();
                                object.put("referralCode", code);
                                object.put("fileCode", getFromApk(context));
                                object.put("timestamp", System.currentTimeMillis());
                                // encrypt hands back the plain JSON bytes if the cipher throws.
                                byte[] body = encrypt(object.toString().getBytes());
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The report URL can be overridden through the
                                        // novaapp.report_url system property. buildCommonUrl runs
                                        // on this thread because its advertising ID lookup blocks.
                                        String url= buildCommonUrl(context,System.getProperty("novaapp.report_url", "https://up.telemetry.example/log/ly/heartbeat"));
                                        sendPostMessage(url,body);
                                    }
                                }).start();
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                    // A service disconnect sends nothing and leaves the flag unset, so a later
                    // reportCode call starts over.
                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                    }
                });
            }catch (Throwable e){
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * POSTs the body with a 3-second connect timeout and sets the stored success flag only on HTTP
     * 200. Any other status or an exception leaves the flag unset, so a later reportCode call
     * tries again. The response body is not read.
     */
    private static void  sendPostMessage(String url, byte[] body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(3000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("crypto", "aes");
            con.setRequestProperty("cryptores", "aes");
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setRequestProperty("Content-Length", String.valueOf(body.length));
            con.connect();
            OutputStream os = con.getOutputStream();
            os.write(body, 0, body.length);
            os.close();
            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                reportPrefs.edit().putBoolean(REPORT_KEY,true).apply();
            }
            con.disconnect();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    /**
     * Finds the installed APK path. It prefers a /data/app/.../base.apk path found in the class
     * loader's string form and otherwise uses the package resource path. For either path the
     * signing-block channel wins, and an empty result falls back to readComment, which may return
     * null.
     */
    private static String getFromApk(Context context) {
        String classLoaderName = context.getClassLoader().toString();
        // The lazy .+? stops at the first base.apk, so only the path part of a longer loader
        // description is matched.
        Pattern pattern = Pattern.compile("\\/data\\/app\\/.+?\\/base\\.apk");
        Matcher matcher = pattern.matcher(classLoaderName);
        if(matcher.find()){
            String channelResult = getSignatureInfo(matcher.group(0));
            if(TextUtils.isEmpty(channelResult)){
              return  readComment(matcher.group(0));
            }
            return channelResult;
        }else{
            String channelResult = getSignatureInfo(context.getPackageResourcePath());
            if(TextUtils.isEmpty(channelResult)){
                return readComment(context.getPackageResourcePath());
            }
            return channelResult;
        }
    }

    /**
     * Walks from the ZIP end record to the central directory, then back to the APK signing block,
     * and returns the UTF-8 value of the pair with CHANNEL_KV_ID. Multi-byte fields are
     * little-endian: each is read through readReversedData and then decoded big-endian by
     * ByteBuffer. Returns an empty string when a check fails, when the pair is not among the first
     * five, or on exception.
     */
    private static String getSignatureInfo(String apkFilePath) {
        //渠道信息KV的id为0x00010101
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkFilePath);
            // The ZIP comment pushes the end record back from the file end. Its byte length is
            // counted by re-encoding it with the default charset.
            String comment = zipFile.getComment();
            int commentLen=0;
            if(!TextUtils.isEmpty(comment)){
                commentLen=comment.getBytes().length;
            }
            File file = new File(apkFilePath);
            // 校验中央目录结束标记
            byte[] cdRecord = readReversedData(file, file.length()-commentLen-22, 4);
            int cdEndFlag = ByteBuffer.wrap(cdRecord).getInt();
            if (cdEndFlag != CENTRAL_DIRECTORY_END_SIGN) {
                return "";
            }
            // 查找EOCD
            long eocdOffset = commentLen+22;
            // 读取中央目录偏移值
            byte[] cdOffsetData = readReversedData(file, file.length()- eocdOffset + 16, 4);
            long centralDirectoryOffset = ByteBuffer.wrap(cdOffsetData).getInt();
            // A signing block ends with its 16-byte magic immediately before the central
            // directory.
            byte[] magicData = readDataByOffset(file, (centralDirectoryOffset -16), 16);
            String magicStr = new String(magicData, StandardCharsets.UTF_8);
            if (!TextUtils.equals(magicStr, SIGNATURE_MAGIC_NUMBER)) {
                return "";
            }
            // 读取签名块的大小
            long blockSizeOffset = centralDirectoryOffset - 24;
            byte[] blockSizeData = readReversedData(file, blockSizeOffset, 8);
            long signingBlockSize = ByteBuffer.wrap(blockSizeData).getLong();
            long signingBlockStartOffset = blockSizeOffset - signingBlockSize;

            byte[] startSizeData = readReversedData(file, signingBlockStartOffset + 16, 8);
            long signingBlockStartSize = ByteBuffer.wrap(startSizeData).getLong();
            // The leading and trailing sizes must agree, or the bytes are not treated as a signing
            // block.
            if (signingBlockSize != signingBlockStartSize) {
                return "";
            }
            long attributeOffset = signingBlockStartOffset + 24;
            // At most five pairs are examined, so a channel pair later in the block is not found.
            for (int i = 0; i < 5; i++) {
                // Each pair is an 8-byte length, then a 4-byte ID and length - 4 value bytes. The
                // length counts the ID and the value.
                byte[] pairSizeData = readReversedData(file, attributeOffset, 8);
                long pairSize = ByteBuffer.wrap(pairSizeData).getLong();
                long pairIdOffset = attributeOffset + 8;
                byte[] pairIdData = readReversedData(file, pairIdOffset, 4);
                int pairId = ByteBuffer.wrap(pairIdData).getInt();

                if (pairId == CHANNEL_KV_ID) { // 读取渠道信息
                    long pairValueOffset = pairIdOffset + 4;
                    byte[] pairValueData = readDataByOffset(file, pairValueOffset, (int) (pairSize - 4));
                    return new String(pairValueData, StandardCharsets.UTF_8);
                }
                // The next pair begins right after this one's ID and value. For example, a pair at
                // 900 with length 20 leads to 928.
                attributeOffset = pairIdOffset + pairSize;
                // Reaching the trailing size field means the pair list has ended.
                if (!(attributeOffset < blockSizeOffset)) {
                    return "";
                }
            }
            return "";

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Opens a new stream for each call and reads length bytes starting offset bytes from the file
     * start.
     */
    private static byte[] readDataByOffset(File file, long offset, int length) throws Exception {
        InputStream inputStream = new FileInputStream(file);
        inputStream.skip(offset);
        byte[] data = new byte[length];
        inputStream.read(data, 0, data.length);
        inputStream.close();
        return data;
    }

    /**
     * Reverses the bytes so that ByteBuffer's big-endian getInt and getLong decode little-endian
     * file fields. For example, file bytes 50 4B 05 06 become 06 05 4B 50, which is 0x06054b50.
     */
    private static byte[] readReversedData(File file, long offset, int length) throws Exception {
        byte[] data = readDataByOffset(file, offset, length);
        reverseByteArray(data);
        return data;
    }

    /**
     * Swaps in place from both ends toward the middle.
     */
    private static void reverseByteArray(byte[] data) {
        int left = 0;
        int right = data.length - 1;
        // 当left==right时,中间元素保持不变
        while (left < right) {
            byte temp = data[left];
            data[left]=data[right];
            data[right]=temp;
            left++;
            right--;
        }
    }


    /**
     * Appends pkg, gaid and several Build fields as query parameters to baseUrl. It blocks while
     * getGaid may call the advertising ID service, so it must run off the main thread.
     */
    private static String buildCommonUrl(Context context,String baseUrl) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(baseUrl);
        // For example, a base without a query gains ?pkg=..., while a base that already has ?a=1
        // gains &pkg=....
        if (!baseUrl.contains("?")) {
            stringBuilder.append("?");
            stringBuilder.append("pkg=" + context.getPackageName());
        } else {
            stringBuilder.append("&pkg=" + context.getPackageName());
        }
        stringBuilder.append("" + getVersionCode(context));
        stringBuilder.append("" + getAndroidId(context));
        stringBuilder.append("&gaid=" + getGaid(context));
        stringBuilder.append("" + getVersionName(context));
        stringBuilder.append("" + Build.VERSION.RELEASE);
        stringBuilder.append("");
        stringBuilder.append("&model=" + Build.MODEL);
        stringBuilder.append("&board=" + Build.BOARD);
        stringBuilder.append("&device=" + Build.DEVICE);
        stringBuilder.append("&fingerprint=" + Build.FINGERPRINT);
        stringBuilder.append("&display=" + Build.DISPLAY);
        return stringBuilder.toString();
    }


    /**
     * Returns 0 when the package lookup throws.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns an empty string only when the settings lookup throws.
     */
    private static String getAndroidId(Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

    /**
     * Returns the ID cached under "gaid" when present. Otherwise it queries the advertising ID
     * service synchronously, then caches and returns the result. That call blocks and must not run
     * on the main thread. Returns an empty string on failure or a null info, and shares its cache
     * key with gaid().
     */
    private static String getGaid(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("", Context.MODE_PRIVATE);
            String gaid= sharedPref.getString("gaid", "");
            if (!TextUtils.isEmpty(gaid)) {
                return gaid;
            }
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            if (adInfo != null) {
                gaid = adInfo.getId();
                sharedPref.edit().putString("gaid", gaid).apply();
                return gaid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    private static String getVersionName(Context context) {

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return packInfo.versionName;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * AES/CBC/PKCS5Padding with the static key and IV. Output length is the input rounded up to
     * the next multiple of 16, so 30 bytes become 32 and 32 become 48. Null or empty input, or a
     * cipher exception, returns the input unchanged.
     */
    private static byte[] encrypt(byte[] data) {
        if (data != null && data.length > 0) {
            byte[] result;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, sAesKey, sAesIv);
                result = cipher.doFinal(data);
            } catch (Exception e) {
                e.printStackTrace();
                return data;
            }
            return result;
        }
        return data;
    }




    /**
     * Reads ANDROID_ID on every call without caching, and returns an empty string only when the
     * lookup throws.
     */
    public static String  getAid(Context context){
        try {
            String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
           return  androidId;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * When an ID is cached, the callback runs synchronously on the caller's thread. Otherwise the
     * lookup runs on a new thread and the callback runs there, so callers that touch views must
     * switch threads. On exception the callback receives the empty cached value, and a null info
     * produces no callback.
     */
    public static void gaid(Context context, CallBack callBack){
        SharedPreferences sharedPref = context.getSharedPreferences("", Context.MODE_PRIVATE);
        String gaid= sharedPref.getString("gaid", "");
        if(!gaid.isEmpty()){
            callBack.onResult(gaid);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (adInfo != null) {
                        String gaid = adInfo.getId();
                        sharedPref.edit().putString("gaid", gaid).apply();
                        callBack.onResult(gaid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onResult(gaid);
                }
            }
        }).start();
    }
}
