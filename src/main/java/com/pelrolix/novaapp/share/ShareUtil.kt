/*
 * Builds share intents from a ShareLinkEntity (link, target package, image, video, apk paths) for
 * several apps, and also copies links to the clipboard, offers a plain system share and saves
 * files into MediaStore. Media given as a URL comes from a cache in externalCacheDir, where SPUtil
 * maps each URL to a saved file name. getFileUri returns a Uri only when that cached file exists;
 * otherwise it starts a download and returns null, so a first share can go out without the file.
 * getFileUriRealTime is passed the intent itself and, on a cache miss, launches it from the
 * download callbacks. Most share methods report failures with the share_fail_tip toast instead of
 * throwing.
 */
package com.pelrolix.novaapp.share

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.FileProvider
import com.pelrolix.novaapp.R
import java.io.File

/**
 * Holds no state of its own; the URL-to-file-name map in SPUtil and the files in externalCacheDir
 * persist between calls.
 */
object ShareUtil {

    /**
     * Share to WhatsApp
     */
    fun shareToWhatsapp(shareEntity: ShareLinkEntity?, context: Context): Boolean {
        if (shareEntity == null) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        try {
            // The direct intent below is only used above Android 10 (SDK greater than Q). On
            // Android 10 and lower, shareSysText is used instead, and it casts context to
            // Activity.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    setPackage(shareEntity.platform)
                    putExtra(Intent.EXTRA_TEXT, shareEntity.link)
                    type = "text/plain"
                }
                // This returns a Uri only on a cache hit. On a miss it starts this same intent
                // itself after the download finishes or fails, so the startActivity below runs
                // only for cached images.
                val uri = getFileUriRealTime(shareEntity.img ?: "", context, sendIntent)
                if (uri != null) {
                    sendIntent.apply {
                        putExtra(Intent.EXTRA_STREAM, uri)
                        type = "*/*"
                    }
                    // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, which
                    // was added above.
                    context.applicationContext.startActivity(sendIntent)
                }
            } else {
                shareSysText(
                    shareEntity.title ?: "",
                    shareEntity.platform ?: "",
                    shareEntity.link ?: "",
                    shareEntity.img ?: "",
                    shareEntity.apks ?: arrayListOf(),
                    context
                )
            }
            // true means a share was attempted, not that it was delivered; on a cache miss the
            // actual launch is left to the download callback.
            return true
        } catch (ignore: Throwable) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
        }
        return false
    }

    /**
     * Share to Facebook
     */
    fun shareToFacebook(shareEntity: ShareLinkEntity?, context: Context) {
        if (shareEntity == null) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Sends the link as text only. If platform is null, setPackage(null) leaves the intent
        // unrestricted, so any ACTION_SEND text handler may receive it.
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareEntity.link)
            setPackage(shareEntity.platform)
        }
        try {
            // No FLAG_ACTIVITY_NEW_TASK is set, so a non-Activity context makes this throw; the
            // catch turns that into the fail toast.
            context.startActivity(sendIntent)
        } catch (ignore: Throwable) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Share to Youtube
     */
    fun shareToYoutube(shareEntity: ShareLinkEntity?, context: Context) {
        // A video path is required, because the share consists of the video file plus the link.
        if (shareEntity == null || TextUtils.isEmpty(shareEntity.video)) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        try {
            // If the video is not cached yet, getFileUri only starts its download, so the first
            // attempt shows the fail toast. A retry after the download has completed finds the
            // cached file.
            val uri = getFileUri(shareEntity.video ?: "", context) ?: run {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.share_fail_tip),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "*/*"
                putExtra(Intent.EXTRA_TEXT, shareEntity.link)
                setPackage(shareEntity.platform)
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            context.startActivity(sendIntent)
            // After the launch, the link is also put on the clipboard, with the link as both label
            // and text, and share_youtube_tip is shown.
            val clipboard =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                shareEntity.link,
                shareEntity.link
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_youtube_tip),
                Toast.LENGTH_SHORT
            ).show()
        } catch (ignore: Throwable) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Share to Telegram
     */
    fun shareToTelegramApp(shareEntity: ShareLinkEntity?, context: Context) {
        if (shareEntity == null) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The target package is fixed here rather than taken from shareEntity.platform.
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareEntity.link)
            setPackage("org.telegram.messenger")
        }
        // Only the first apk is used. If it is not cached, getFileUri starts a download and
        // returns null, and the share goes ahead without it.
        val apkUri: Uri? = getFileUri(shareEntity.apks?.firstOrNull() ?: "", context)
        if (apkUri != null) {
            sendIntent.apply {
                putExtra(Intent.EXTRA_STREAM, apkUri)
                type = "*/*"
            }
        }
        val imageUri: Uri? =
            getFileUriRealTime(shareEntity.img ?: "", context, sendIntent)
        if (imageUri != null) {
            sendIntent.apply {
                // With the apk attached above, both files go out together under its "*/*" type.
                if (apkUri != null) {
                    action = Intent.ACTION_SEND_MULTIPLE
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(apkUri, imageUri))
                } else {
                    putExtra(Intent.EXTRA_STREAM, imageUri)
                    type = "image/*"
                }
            }
            // The launch happens here only when the image was cached; otherwise the callbacks in
            // getFileUriRealTime start it.
            try {
                context.startActivity(sendIntent)
            } catch (ignore: Throwable) {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.share_fail_tip),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Share to Ins
     */
    fun shareToInstagramApp(shareEntity: ShareLinkEntity?, context: Context) {
        if (shareEntity == null) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        try {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setPackage("com.instagram.android")
            }
            val uri = getFileUriRealTime(shareEntity.img ?: "", context, shareIntent)
            if (uri != null) {
                shareIntent.apply {
                    putExtra(Intent.EXTRA_STREAM, uri)
                    type = "image/*"
                }
                context.startActivity(shareIntent)
            }
            // The link is copied whether or not the image was cached, with a null clip label and
            // no toast.
            val clipboard =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(null, shareEntity.link)
            clipboard.setPrimaryClip(clip)
        } catch (ignore: Throwable) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Copy the link to the clipboard
     */
    fun copyAndSend(shareEntity: ShareLinkEntity?, context: Context) {
        if (shareEntity == null) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(
            shareEntity.link,
            shareEntity.link
        )
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, context.resources.getString(R.string.copied), Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * System share
     */
    fun more(shareEntity: ShareLinkEntity?, context: Context) {
        if (shareEntity == null) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        try {
            // No package is set, so the system resolves this to any app that handles text
            // ACTION_SEND. Only link is read from the entity.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareEntity.link)
            }
            context.startActivity(sendIntent)
        } catch (e: Throwable) {
            e.printStackTrace()
            Toast.makeText(
                context,
                context.resources.getString(R.string.share_fail_tip),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Text share
     */
    private fun shareSysText(
        shareTitle: String, pkg: String,
        link: String, imgUri: String?, apks: List<String>, context: Context
    ) {
        // This is an unchecked cast: a non-Activity context throws ClassCastException. The caller
        // shareToWhatsapp catches it and shows the fail toast.
        val activity: Activity = context as Activity
        val shareBuilder: Share.Builder = Share.Builder(activity)
        // An empty pkg falls through to a plain text share with no target component.
        if (!TextUtils.isEmpty(pkg)) {
            shareBuilder.setContentType("text/plain")
            shareBuilder.setTextContent(link)

            // With apks, the list holds the image first and then each apk. Files that are not
            // cached are skipped, and getFileUri starts their downloads.
            if (apks.isNotEmpty()) {
                var shareFileUriList: ArrayList<Uri>? = null
                try {
                    shareFileUriList = ArrayList<Uri>()
                    val imageUri = getFileUri(imgUri ?: "", context)
                    if (imageUri != null) {
                        shareFileUriList.add(imageUri)
                    }
                    for (item in apks) {
                        val apkUri = getFileUri(item, context)
                        if (apkUri != null) {
                            shareFileUriList.add(apkUri)
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // If nothing was cached, the code falls back to the single image Uri. That calls
                // getFileUri again, which on a miss returns null and starts another download.
                if (shareFileUriList != null && shareFileUriList.size > 0) {
                    shareBuilder.setShareFileUriList(shareFileUriList)
                } else if (!TextUtils.isEmpty(imgUri)) {
                    shareBuilder.setShareFileUri(getFileUri(imgUri!!, context))
                }
            } else if (!TextUtils.isEmpty(imgUri)) {
                shareBuilder.setShareFileUri(getFileUri(imgUri!!, context))
            }

            // The second argument is passed as null; the target is given only by package.
            shareBuilder.setShareToComponent(pkg, null)
            shareBuilder.setTitle(shareTitle)
            shareBuilder.build().shareBySystem()
        } else {
            shareBuilder.setContentType("text/plain")
            shareBuilder.setTextContent(link)
            shareBuilder.setTitle(shareTitle)
            shareBuilder.build().shareBySystem()
        }
    }

    /**
     * Returns the Uri of the cached file; otherwise downloads it and starts
     * the share intent once the download finishes, returning null
     */
    private fun getFileUriRealTime(
        url: String,
        context: Context,
        intent: Intent
    ): Uri? {
        val uri: Uri? = try {
            val name: String? = SPUtil.getString(url)
            // A cache hit needs both a stored name for the URL and that file still existing in
            // externalCacheDir.
            if (!TextUtils.isEmpty(name) && File(context.externalCacheDir, name!!).exists()) {
                val file: File = File(context.externalCacheDir, name)
                fileUri(context, file)
            } else {
                // The file name is the last path segment of the URL; for example,
                // ".../img/pic.png" becomes "pic.png". Anything after it, such as a query string,
                // stays in the name.
                val fileName = url.split("/").last()
                val file: File = File(context.externalCacheDir, fileName)
                // After download() returns, this branch yields null. From then on the intent is
                // launched from onComplete or onError, not by the caller.
                SimpleFileDownloader(object : SimpleFileDownloader.DownloadListener {
                    override fun onProgressChange(percent: Int) {

                    }

                    // If the download fails, the intent is still launched, carrying only what the
                    // caller had put in it.
                    override fun onError(error: SimpleFileDownloader.Error) {
                        try {
                            context.startActivity(intent)
                        } catch (t: Exception) {
                            Toast.makeText(
                                context,
                                context.resources.getString(R.string.share_fail_tip),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onComplete(fileUrl: String, filePath: String) {
                        // Recording the name lets later getFileUri and getFileUriRealTime calls
                        // treat this URL as a cache hit.
                        SPUtil.put(url, file.name)
                        val cachedFile: File = File(context.externalCacheDir, file.name)
                        val uri: Uri? = fileUri(context, cachedFile)
                        uri?.let {
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.type = "image/*"
                        }
                        try {
                            context.startActivity(intent)
                        } catch (t: Exception) {
                            Toast.makeText(
                                context,
                                context.resources.getString(R.string.share_fail_tip),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                }).download(url, file.absolutePath)
                null
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            try {
                context.startActivity(intent)
            } catch (t: Exception) {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.share_fail_tip),
                    Toast.LENGTH_SHORT
                ).show()
            }
            null
        }
        return uri
    }

    /**
     * Save the file to the media library
     */
    fun saveFileToMediaStore(context: Context, sourceFile: File, isVideo: Boolean): Uri? {
        // The MIME type is chosen by isVideo alone, not by what the file actually contains.
        val mimeType = if (isVideo) "video/mp4" else "image/jpeg"
        val baseUri: Uri = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // From Android 10 on, the entry goes under Movies or Pictures. IS_PENDING=1 hides it
            // from other apps until the copy is finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                )
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val resolver = context.contentResolver
        // If the insert fails, null is returned without copying anything.
        val fileUri = resolver.insert(baseUri, contentValues) ?: return null

        try {
            // If openOutputStream returns null, nothing is copied, yet the entry is still
            // published and returned.
            resolver.openOutputStream(fileUri)?.use { out ->
                sourceFile.inputStream().use { input ->
                    input.copyTo(out)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The failed row is removed so that no empty or pending entry is left behind.
            resolver.delete(fileUri, null, null)
            return null
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing the values first makes the update change only IS_PENDING, which
                // publishes the entry. Below Android 10 there is no pending step.
                contentValues.clear()
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(fileUri, contentValues, null, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resolver.delete(fileUri, null, null)
            return null
        }
        return fileUri
    }

    /**
     * Returns the Uri of the cached file, or starts its download and returns null
     */
    fun getFileUri(url: String, context: Context): Uri? {
        val uri: Uri? = try {
            // An empty URL gives null and starts no download.
            if (url.isEmpty()) {
                null
            } else {
                val name: String? = SPUtil.getString(url)
                // With no stored name, the file is downloaded under its last path segment. Only a
                // later call can return its Uri, after onComplete has stored the name.
                if (TextUtils.isEmpty(name)) {
                    val fileName = url.split("/").last()
                    downloadFile(url, File(context.externalCacheDir, fileName))
                    null
                } else {
                    val file: File = File(context.externalCacheDir, name!!)
                    // If a name is stored but the file is gone, for example because the cache was
                    // cleared, it is downloaded again under the same name. This call returns null.
                    if (!file.exists()) {
                        downloadFile(url, file)
                        null
                    } else {
                        fileUri(context, file)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        return uri
    }

    /**
     * A FileProvider Uri from Android 7 on, where file:// Uris may not leave the app; a file:// Uri
     * below it
     */
    private fun fileUri(context: Context, file: File): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name, a dot, and the text of the "pfileprovider" asset;
            // it must match a FileProvider declared by the app. getUriForFile throws for files
            // outside that provider's configured paths, and the callers catch this.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.${AssetsUtil.readAssetsTxt(context, "pfileprovider")}",
                file
            )
        } else {
            Uri.fromFile(file)
        }

    /**
     * Download file
     */
    private fun downloadFile(url: String, file: File) {
        // Errors are ignored and no name is stored, so the next getFileUri call for the URL starts
        // the download again.
        SimpleFileDownloader(object : SimpleFileDownloader.DownloadListener {
            override fun onProgressChange(percent: Int) {

            }

            override fun onError(error: SimpleFileDownloader.Error) {

            }

            override fun onComplete(fileUrl: String, filePath: String) {
                // Only the bare file name is stored; readers resolve it against externalCacheDir.
                SPUtil.put(url, file.name)
            }

        }).download(url, file.absolutePath)
    }

}
