/*
 * Loads images for ImageViews off the UI thread and keeps the downloaded bytes as files on
 * external storage. download records the URL a view waits for and starts a task on the thread
 * pool. The task's background step calls downloadBitmap, which reads the file named by
 * getCacheFile or fetches the URL over HTTP and writes that file. onPostExecute then sets the
 * bitmap only if the view still waits for that URL.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Loads images from the web into ImageViews in the background. Images are cached as files under
 * the external storage (Android/data/<package>/cache/bitmap_<sha1 of url>.tmp), the same files
 * the widget uses, when it is mounted.
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    /**
     * The URL each view waits for. Adapters reuse views, so a download that finishes for a URL
     * the view no longer waits for is dropped. Only touched on the UI thread.
     */
    private static final WeakHashMap<ImageView, String> sPendingUrls =
            new WeakHashMap<ImageView, String>();

    private final Context mContext;

    public ImageDownloader(Context context) {
        // Keeps the application context, so a running task holds no reference to the activity that
        // started it.
        mContext = context.getApplicationContext();
    }

    /**
     * Clears the view, then shows the image once it is loaded. A null url leaves the view empty;
     * so does a failed download.
     */
    public void download(String url, ImageView imageView) {
        // Cleared at once, so a reused view does not show its previous image while the new one
        // loads.
        imageView.setImageDrawable(null);
        if (url == null) {
            sPendingUrls.remove(imageView);
            return;
        }
        // Replaces any earlier URL for the view. For example, a view asked for A and then B keeps
        // only B, so when A's task finishes, its result is dropped.
        sPendingUrls.put(imageView, url);
        // The thread pool executor lets several downloads run at once.
        new BitmapDownloaderTask(imageView, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BitmapDownloaderTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Weak, so a task that is still running does not keep alive a view that is gone;
         * onPostExecute then skips the result.
         */
        private final WeakReference<ImageView> mImageViewReference;
        private final String mUrl;

        BitmapDownloaderTask(ImageView imageView, String url) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mUrl = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return downloadBitmap(mContext, mUrl);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            // Runs on the UI thread, as download does, so sPendingUrls needs no lock.
            if (imageView != null && mUrl.equals(sPendingUrls.get(imageView))) {
                // Removed even when bitmap is null, so a failed load leaves the view empty with
                // nothing pending.
                sPendingUrls.remove(imageView);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Returns the cached file if present, otherwise fetches the URL and caches it. Returns null on
     * a non-200 status or an error.
     */
    public static Bitmap downloadBitmap(Context context, String url) {
        File cacheFile = getCacheFile(context, url);
        // A cache file that fails to decode falls through to a fresh download, which overwrites
        // it.
        if (cacheFile != null && cacheFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.toString());
            if (bitmap != null) {
                return bitmap;
            }
        }

        HttpClient client = DalnerelParser.getHttpClient(context);
        HttpGet getRequest = new HttpGet(url);
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.v(TAG, "Error " + statusCode + " while retrieving bitmap from " + url);
                // The body of a failed response is consumed before returning.
                EntityUtils.consumeQuietly(response.getEntity());
                return null;
            }

            // The whole body is read into memory once and used both for the cache file and for
            // decoding.
            byte[] respBytes = EntityUtils.toByteArray(response.getEntity());
            if (cacheFile != null) {
                // A failed cache write is only logged; the bytes in memory are still decoded.
                try {
                    cacheFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(cacheFile);
                    try {
                        fos.write(respBytes);
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.v(TAG, "Error writing to bitmap cache " + cacheFile + ": " + e);
                }
            }
            // decodeByteArray returns null when the bytes are not an image, so the caller sees the
            // same null as for a failed download.
            return BitmapFactory.decodeByteArray(respBytes, 0, respBytes.length);
        } catch (Exception e) {
            // Aborting releases the connection after a failure.
            getRequest.abort();
            Log.v(TAG, "Error while retrieving bitmap from " + url + ": " + e);
            return null;
        }
    }

    /**
     * Null when the external storage is not mounted.
     */
    private static File getCacheFile(Context context, String url) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        try {
            // The file name is the SHA-1 of the URL, so each distinct URL maps to one fixed name
            // of 40 hex digits and no URL characters reach the path.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(url.getBytes());
            return new File(Environment.getExternalStorageDirectory() + File.separator + "Android"
                    + File.separator + "data" + File.separator + context.getPackageName()
                    + File.separator + "cache" + File.separator + "bitmap_"
                    + bytesToHexString(digest.digest()) + ".tmp");
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is always available.
            return null;
        }
    }

    /**
     * Two lower-case hex digits per byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        // For example, byte 0x0A gives toHexString "a", which is padded to "0a"; byte -1 is masked
        // with 0xFF to 255 and gives "ff".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
