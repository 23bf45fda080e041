/*
 * Assembles an Android share intent from options gathered in the nested Builder and launches it.
 * The Builder starts from defaults (any file type, request code -1, chooser forced on), and build
 * copies every field into a Share. shareBySystem first validates the fields with checkShareParam,
 * then asks createShareIntent for the intent, optionally wraps it in the system chooser and starts
 * it for a result from the held activity. A validation failure or an unrecognised content type
 * ends the call silently, with no exception and no callback.
 */
package com.pelrolix.novaapp.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class Share {

    private static final String TAG = "Share";
    private String contentType;
    private String title;
    private Uri shareFileUri;
    private String contentText;
    private Activity activity;
    private String componentPackageName;
    private String componentClassName;
    private int requestCode;
    private boolean forcedUseSystemChooser;

    private ArrayList<Uri> shareFileUriList;

    private Share(Builder builder) {
        this.activity = builder.activity;
        this.contentType = builder.contentType;
        this.title = builder.title;
        this.shareFileUri = builder.shareFileUri;
        this.shareFileUriList = builder.shareFileUriList;
        this.contentText = builder.textContent;
        this.componentPackageName = builder.componentPackageName;
        this.componentClassName = builder.componentClassName;
        this.requestCode = builder.requestCode;
        this.forcedUseSystemChooser = builder.forcedUseSystemChooser;
    }

    /**
     * Validation must run before createShareIntent, because the switch there dereferences
     * contentType and would throw on null; checkShareParam rules out a null or empty type first.
     */
    public void shareBySystem() {
        if (!checkShareParam()) {
            return;
        }
        Intent intent = createShareIntent();
        if (intent != null) {
            if (title == null) title = "";
            // When forcedUseSystemChooser is false the raw intent is started, so any package or
            // component set on it picks the receiver directly.
            Intent shareIntent = forcedUseSystemChooser ? Intent.createChooser(intent, title) : intent;
            // With the default requestCode of -1 no result comes back to onActivityResult, since
            // Android returns results only for request codes of zero or more.
            activity.startActivityForResult(shareIntent, requestCode);
        }
    }

    /**
     * Returns null for any content type outside the five ShareContentType values, for example
     * "application/pdf", which shareBySystem treats as nothing to share.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // A package alone limits receivers to that app, and a package plus a class names one
        // activity; a class name without a package is ignored.
        if (!TextUtils.isEmpty(componentPackageName)) {
            if (!TextUtils.isEmpty(componentClassName)) {
                shareIntent.setComponent(new ComponentName(componentPackageName, componentClassName));
            } else {
                shareIntent.setPackage(componentPackageName);
            }
        }

        switch (contentType) {
            case ShareContentType.TEXT:
                shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                shareIntent.setType(ShareContentType.TEXT);
                if (shareFileUri != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
                    shareIntent.setType(ShareContentType.IMAGE);
                } else if (shareFileUriList != null && shareFileUriList.size() > 0) {
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareFileUriList);
                    shareIntent.setType(ShareContentType.FILE);
                }
                break;
            // Media and file types send only shareFileUri; the text and the URI list are not
            // attached. The read-permission flag lets the receiver open a content URI it does not
            // own.
            case ShareContentType.IMAGE:
            case ShareContentType.VIDEO:
            case ShareContentType.AUDIO:
            case ShareContentType.FILE:
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                shareIntent.setType(contentType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                break;
            default:
                return null;
        }
        return shareIntent;
    }

    /**
     * TEXT needs non-empty text and nothing else; every other type needs shareFileUri, so a URI
     * list alone is rejected.
     */
    private boolean checkShareParam() {
        if (activity == null) return false;
        if (TextUtils.isEmpty(contentType)) return false;
        if (ShareContentType.TEXT.equals(contentType)) {
            return !TextUtils.isEmpty(contentText);
        }
        if (shareFileUri == null) return false;
        return true;
    }

    public static class Builder {

        private String contentType = ShareContentType.FILE;
        private String title;
        private Uri shareFileUri;

        private ArrayList<Uri> shareFileUriList;
        private String textContent;
        private String componentPackageName;
        private String componentClassName;
        private Activity activity;
        private int requestCode = -1;
        private boolean forcedUseSystemChooser = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setShareFileUriList(ArrayList<Uri> shareFileUriList) {
            this.shareFileUriList = shareFileUriList;
            return this;
        }

        public Builder setTextContent(String textContent) {
            this.textContent = textContent;
            return this;
        }

        /**
         * Specifies a component name for this share Intent.
         * If this method is not specified, then the system's ChooserActivity will pop up.
         *
         * @param packageName Determines which apps can receive this Intent.
         * @param className   Determines which Activity can receive this Intent.
         *                    you can pass null while only specify `packageName`.
         * @return This Builder object.
         * @see #forcedUseSystemChooser(boolean)
         */
        public Builder setShareToComponent(String packageName, String className) {
            this.componentPackageName = packageName;
            this.componentClassName = className;
            return this;
        }

        /**
         * A code of zero or more makes the activity receive the share's result in onActivityResult
         * under that code.
         */
        public Builder setOnActivityResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /**
         * Forcibly use the system-provided ChooserActivity to pop up.
         * The default value is `true`.
         *
         * @param use whether to forcibly use the system-provided ChooserActivity to pop up.
         * @return This Builder object.
         * @see #setShareToComponent(String, String)
         */
        public Builder forcedUseSystemChooser(boolean use) {
            this.forcedUseSystemChooser = use;
            return this;
        }

        public Share build() {
            return new Share(this);
        }
    }
}
