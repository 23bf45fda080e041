/*
 * Downloads a URL to a local file on the AsyncTask thread pool and reports progress, failure or
 * completion to one DownloadListener on the main thread. Bytes go to filePath plus "_tmp", which
 * is renamed to filePath once the stream ends. Failures inside doInBackground record an Error and
 * cancel the task, so the listener hears of them through onCancelled rather than onPostExecute. A
 * false result without cancellation reaches onPostExecute as a generic failure.
 */
package com.pelrolix.novaapp.share;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleFileDownloader {

    private final String TAG = getClass().getSimpleName();
    private DownloadListener fileLoaderListener;

    public SimpleFileDownloader(DownloadListener fileLoaderListener) {
        this.fileLoaderListener = fileLoaderListener;
    }

    /**
     * Returns immediately. The background step creates the parent directory of filePath if it is
     * missing and deletes any earlier temporary file first.
     */
    public void download(final String fileUrl, final String filePath) {
        new AsyncTask<Void, Integer, Boolean>() {
            private Error error;
            private String mResultFilePath;

            // Runs instead of onPostExecute once cancel has been called, passing the Error stored
            // in doInBackground.
            @Override
            protected void onCancelled() {
                fileLoaderListener.onError(error);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                fileLoaderListener.onProgressChange(values[0]);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                mResultFilePath = filePath + "_tmp";
                File downloadFile = new File(mResultFilePath);
                File cacheDir = downloadFile.getParentFile();
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                InputStream in = null;
                BufferedOutputStream out = null;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(fileUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();

                    // this will be useful so that you can show a typical 0-100% progress bar
                    int contentLength = urlConnection.getContentLength();
                    // getContentLength returns -1 when the server sends no length, so responses of
                    // unknown size and empty responses both stop here, before any file is written.
                    if (contentLength <= 0) {
                        error = new Error("Invalid content length. The URL is probably not pointing to a file")
                                .setErrorCode(Error.ERROR_INVALID_FILE);
                        cancel(true);
                        return false;
                    }

                    in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
                    out = new BufferedOutputStream(new FileOutputStream(downloadFile));

                    byte[] data = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = in.read(data)) != -1) {
                        total += count;
                        out.write(data, 0, count);
                        // total is a long, so total * 100 cannot overflow; with a contentLength of
                        // 2048, the first 1024-byte chunk reports 1024 * 100 / 2048 = 50.
                        publishProgress((int) (total * 100 / contentLength));
                    }
                    // If the rename fails, the task still returns true and onComplete receives the
                    // path ending in _tmp.
                    if (downloadFile.renameTo(new File(filePath))) {
                        mResultFilePath = filePath;
                    }
                } catch (Throwable throwable) {
                    // Only the first failure is recorded. Returning false after cancel means that
                    // onCancelled, not onPostExecute, reports it.
                    if (!isCancelled()) {
                        error = new Error(throwable).setErrorCode(Error.ERROR_GENERAL_EXCEPTION);
                        cancel(true);
                    }
                    return false;
                } finally {
                    // An error while closing is printed and fails the download.
                    try {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // request is the original fileUrl, which lets a listener shared between
                    // downloads tell them apart.
                    fileLoaderListener.onComplete(fileUrl, mResultFilePath);
                } else {
                    fileLoaderListener.onError(new Error("file download failed").setErrorCode(Error.ERROR_GENERAL_EXCEPTION));
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface DownloadListener {

        void onProgressChange(int percent);

        void onError(Error error);

        void onComplete(String request, String path);
    }

    /**
     * Carries an error code beside the message. The code is 0, the same value as
     * ERROR_INVALID_FILE, until setErrorCode is called.
     */
    public static final class Error extends Throwable {

        public static final int ERROR_INVALID_FILE = 0;
        public static final int ERROR_DECODE_FAILED = 1;
        public static final int ERROR_FILE_EXISTS = 2;
        public static final int ERROR_PERMISSION_DENIED = 3;
        public static final int ERROR_IS_DIRECTORY = 4;
        public static final int ERROR_GENERAL_EXCEPTION = -1;

        private int errorCode;

        public Error(String msg) {
            super(msg);
        }

        /**
         * Copies the message, cause and stack trace of the given throwable instead of wrapping it
         * as the cause.
         */
        public Error(Throwable throwable) {
            super(throwable.getMessage(), throwable.getCause());
            setStackTrace(throwable.getStackTrace());
        }

        public Error setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

}
