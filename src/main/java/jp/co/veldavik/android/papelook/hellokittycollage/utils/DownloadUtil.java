/*
 * Loads images from URLs on a background thread and hands them to views, optionally keeping them
 * in a small in-memory cache and as PNG files under the app's cache directory. Each load helper
 * builds a LoadImageTask with a callback. The task's doInBackground calls
 * loadImageFromWebOperations or loadPreviewImageFromWebOperations, and onPostExecute passes the
 * resulting drawable, which may be null, to the callback on the main thread. The in-memory
 * ImageCache is read and filled only when the task's cache flag is true. The file cache is written
 * only by loadImageViewAndCache, and getImageCache, existImageCache and the delete helpers resolve
 * names in the same cache subfolder.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class DownloadUtil {
    /**
     * Subfolder of Context.getCacheDir() used by every file-cache helper that is not given its own
     * folder.
     */
    public static final String CACHE_IMAGE_FOLDER_PATH = "cache_images";

    public static void removeAllCache() {
    }

    /**
     * Starts a preview-sized load, which downsamples the image toward the session preview size,
     * and returns the running task so the caller can keep or cancel it; isCache decides whether
     * the in-memory cache is used.
     */
    public static LoadImageTask loadPreviewImageForImageView(
            final ImageView imageView, final String url, boolean isCache) {
        LoadImageTask task = new LoadImageTask(url,
                new LoadImageTaskCallback() {

                    @Override
                    public void onLoadImageComplete(Drawable drawable) {
                        imageView.setImageDrawable(drawable);
                    }
                }, true, isCache);
        task.execute();
        // The listener only logs touch coordinates and returns false, so the touch is not consumed
        // and still reaches the view's other handlers.
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                ALog.e("",
                        "X: " + e.getX() + "Y: "
                                + e.getY());
                return false;
            }
        });
        return task;
    }

    /**
     * Uses the two-argument task constructor, so the full-size image is loaded with the in-memory
     * cache on. The progress bar is hidden only when the callback runs, which also happens when
     * the load failed and the drawable is null.
     */
    public static void loadImageView(final ImageView imageView,
                                     final ProgressBar progress, String url) {
        LoadImageTask task = new LoadImageTask(url,
                new LoadImageTaskCallback() {

                    @Override
                    public void onLoadImageComplete(Drawable drawable) {

                        imageView.setImageDrawable(drawable);
                        progress.setVisibility(View.GONE);
                    }
                });
        task.execute();
        // Same logging-only listener as above; returning false leaves the event unconsumed.
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                ALog.e("",
                        "X: " + e.getX() + "Y: "
                                + e.getY());
                return false;
            }
        });
    }

    /**
     * Turns every backslash into a forward slash so URLs and paths can be split on '/' alone; a
     * null path throws NullPointerException at length().
     */
    public static String normalUnixPath(String path) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\') {
                c = '/';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static void deleteImageCache(Context context) {
        deleteImageCache(context, CACHE_IMAGE_FOLDER_PATH);
    }

    /**
     * listFiles returns null when the folder is missing or unreadable, and the null check turns
     * that into a no-op. Only direct children are removed: File.delete returns false for a
     * non-empty subfolder, and that result is ignored.
     */
    public static void deleteImageCache(Context context, String folderPath) {
        File dir = new File(context.getCacheDir(), folderPath);
        File[] files = dir.listFiles();
        if (files != null)
            for (File child : files) {
                child.delete();
            }
        ALog.d("DeleteImageCache", "deleted.");
    }
    
    /**
     * Deletes one cached file; a missing file makes delete return false, which is ignored.
     */
    public static void deleteImageCacheFile(Context context, String folderPath, String fileName) {
        File dir = new File(context.getCacheDir(), folderPath);
        File file = new File(dir, fileName);
        file.delete();
    }
    
    public static void deleteImageCacheFile(Context context, String fileName) {
        deleteImageCacheFile(context, CACHE_IMAGE_FOLDER_PATH, fileName);
    }
    
    /**
     * The cache file name is the last '/'-separated segment of the normalised URL, so
     * "img/icons/star.png" gives "star.png". String.split drops trailing empty strings, so a URL
     * ending in '/' yields the segment before that slash.
     */
    public static boolean existImageCacheWithURL(Context context, String url) {
        String[] splitURL = normalUnixPath(url).split("/");
        String fileName = splitURL[splitURL.length - 1];

        ALog.d("LoadImageViewAndCache", "fileName=" + fileName);
        return existImageCache(context, fileName);
    }
    
    public static boolean existImageCache(Context context, String fileName) {
        return existImageCache(context, CACHE_IMAGE_FOLDER_PATH, fileName);
    }
    
    public static boolean existImageCache(Context context, String folderPath, String fileName) {
        File dir = new File(context.getCacheDir(), folderPath);
        File file = new File(dir, fileName);
        return file.exists();
    }
    
    /**
     * Derives the same last-segment file name as loadImageViewAndCache, so a bitmap that method
     * wrote can be read back from its URL.
     */
    public static Bitmap getImageCacheFromURL(Context context, String url) {
        String[] splitURL = normalUnixPath(url).split("/");
        String fileName = splitURL[splitURL.length - 1];

        ALog.d("LoadImageViewAndCache", "fileName=" + fileName);
        return getImageCache(context, fileName);
    }
    
    public static Bitmap getImageCache(Context context, String fileName) {
        return getImageCache(context, CACHE_IMAGE_FOLDER_PATH, fileName);
    }
    
    /**
     * Returns null when the file is missing, cannot be opened or read, or cannot be decoded by
     * BitmapFactory. The inner finally closes the stream whether decoding returns or throws.
     */
    public static Bitmap getImageCache(Context context, String folderPath, String fileName) {
        File dir = new File(context.getCacheDir(), folderPath);
        File file = new File(dir, fileName);
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Derives the file name from the URL's last segment and delegates. Two URLs that end in the
     * same file name share one cache file, and the later write replaces the earlier one.
     */
    public static void loadImageViewAndCache(final ImageView imageView,
            final ProgressBar progress, String url, Context context) {
        String[] splitURL = normalUnixPath(url).split("/");
        String fileName = splitURL[splitURL.length - 1];

        ALog.d("LoadImageViewAndCache", "fileName=" + fileName);
        loadImageViewAndCache(imageView, progress, url, context, fileName);
    }
    
    public static void loadImageViewAndCache(final ImageView imageView,
            final ProgressBar progress, String url, Context context, String fileName) {
        loadImageViewAndCache(imageView, progress, url, context, CACHE_IMAGE_FOLDER_PATH, fileName);
    }
    
    /**
     * The folder is created first because FileOutputStream throws FileNotFoundException when the
     * parent directory is missing. The task runs with both flags false, so the full-size image is
     * fetched from the network every time and never enters the in-memory cache.
     */
    public static void loadImageViewAndCache(final ImageView imageView,
            final ProgressBar progress, String url, Context context,
            String folderPath, final String fileName) {
        ALog.d("LoadImageViewAndCache", "url=" + url + ", fileName="
                + fileName);
        final File dir = new File(context.getCacheDir(), folderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File imageFile = new File(dir, fileName);
        LoadImageTask task = new LoadImageTask(url,
                new LoadImageTaskCallback() {

                    @Override
                    public void onLoadImageComplete(
                            final Drawable drawable) {
                        // The view and progress bar are updated first on the main thread. PNG
                        // encoding and the file write are then handed to a second AsyncTask so
                        // they run off the main thread.
                        imageView.setImageDrawable(drawable);
                        progress.setVisibility(View.GONE);

                        // Write to cache
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(
                                    Void... params) {
                                try {
                                    // A null drawable means the download failed, so nothing is
                                    // written and any existing cache file stays. The cast holds
                                    // because both load methods return only a BitmapDrawable or
                                    // null.
                                    if (drawable == null
                                            || ((BitmapDrawable) drawable).getBitmap() == null) {
                                        return null;
                                    }
                                    // PNG stores the bitmap losslessly; opening the
                                    // FileOutputStream truncates any existing file of the same
                                    // name.
                                    FileOutputStream out = new FileOutputStream(
                                            imageFile);
                                    ((BitmapDrawable) drawable)
                                            .getBitmap().compress(
                                                    Bitmap.CompressFormat.PNG,
                                                    100, out);
                                    out.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }.execute();
                    }
                }, false, false);
        task.execute();
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                ALog.e("",
                        "X: " + e.getX() + "Y: "
                                + e.getY());
                return false;
            }
        });
    }

    /**
     * Variant without a progress bar. Unlike the overload above, this one encodes and writes the
     * PNG inside the callback, which AsyncTask runs on the main thread.
     */
    public static void loadImageViewAndCache(final ImageView imageView,
            String url, Context context, String folderPath, final String fileName) {
        ALog.d("LoadImageViewAndCache", "url=" + url + "folder=" + folderPath 
                + ", fileName=" + fileName);
        final File dir = new File(context.getCacheDir(), folderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File imageFile = new File(dir, fileName);
        LoadImageTask task = new LoadImageTask(url,
                new LoadImageTaskCallback() {

                    @Override
                    public void onLoadImageComplete(
                            final Drawable drawable) {
                        imageView.setImageDrawable(drawable);
                        // Write to cache
                        if (drawable != null) {
                            try {
                                FileOutputStream out = new FileOutputStream(
                                        imageFile);
                                ((BitmapDrawable) drawable).getBitmap()
                                        .compress(Bitmap.CompressFormat.PNG,
                                                100, out);
                                out.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, false, false);
        task.execute();
        // Same logging-only listener; returning false keeps the touch available to other handlers.
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                ALog.e("",
                        "X: " + e.getX() + "Y: "
                                + e.getY());
                return false;
            }
        });
    }
    
    /**
     * Full-size load with the in-memory cache on; a failed load passes null, which clears the
     * view's current image.
     */
    public static void loadImageForImageView(final ImageView imageView,
                                             String url) {
        LoadImageTask task = new LoadImageTask(url,
                new LoadImageTaskCallback() {

                    @Override
                    public void onLoadImageComplete(
                            final Drawable drawable) {
                        imageView.setImageDrawable(drawable);
                    }
                });
        task.execute();
    }
    
    /**
     * Lets the caller choose preview downsampling and in-memory caching separately.
     */
    public static void loadImageForImageView(final ImageView imageView,
            String url, boolean isPreview, boolean isCache) {
        LoadImageTask task = new LoadImageTask(url,
                new LoadImageTaskCallback() {

                    @Override
                    public void onLoadImageComplete(
                            final Drawable drawable) {
                        imageView.setImageDrawable(drawable);
                    }
                }, isPreview, isCache);
        task.execute();
    }

    /**
     * Sets the image as the view's background, so any View can take the result, not only an
     * ImageView.
     */
    public static void loadImageForView(final View imageView,
                                        String url) {
        LoadImageTask task = new LoadImageTask(url,
                new LoadImageTaskCallback() {

                    @Override
                    public void onLoadImageComplete(
                            final Drawable drawable) {
                        imageView.setBackgroundDrawable(drawable);
                    }
                });
        task.execute();
    }

    /**
     * Downloads an image and returns it as a drawable.
     *
     * @param imgUrl
     * @param useCache
     *            true: Cache enable
     * @return the drawable, or null on failure
     */
    public static Drawable loadImageFromWebOperations(String imgUrl, boolean useCache) {

        if (useCache) {
            ALog.v("SVTEUtils", "loadImageFromWebOperations. URL: "
                    + imgUrl);
        }

        // A null or empty URL returns null without touching the cache or the network.
        if (imgUrl != null && imgUrl.length() != 0) {
            imgUrl = imgUrl.replace(" ", "%20"); // Encode spaces in the URL

            // The cache key is the URL after spaces are encoded, the same key putImage gets below,
            // so "a b.png" and "a%20b.png" share one entry. Entries are keyed by URL alone, so a
            // preview and a full-size image of the same URL share one slot.
            if (useCache && ImageCache.containsImage(imgUrl)) {

                return ImageCache.getImage(imgUrl);
            } else {
                try {
                    InputStream is = new URL(imgUrl)
                            .openStream();
                    // determine image size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeStream fills only options.outWidth and
                    // outHeight and returns null. The stream is then closed and a second
                    // connection is opened for the real decode.
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(is, null,
                                options);
                    } finally {
                        is.close();
                    }

                    is = new URL(imgUrl).openStream();
                    // The second pass decodes the whole image with default sampling; a null bitmap
                    // means the data could not be decoded.
                    options.inJustDecodeBounds = false;
                    try {
                        bitmap = BitmapFactory.decodeStream(is, null, options);
                    } finally {
                        is.close();
                    }
                    if (bitmap == null) {
                        return null;
                    }
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);

                    if (useCache) {
                        ImageCache.putImage(imgUrl, bitmapDrawable);
                    }

                    return bitmapDrawable;
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
                    // both failure paths return null.
                    ALog.v("memory", "Out of mem");
                    return null;
                } catch (Exception e) {
                    ALog.e("memory", "Exc=" + e);
                    return null;
                }

            }

        } else {
            return null;
        }
    }

    /**
     * Downloads an image scaled down to the preview size.
     *
     * @param imgUrl
     * @param useCache
     *            true: Cache enable
     * @return the drawable, or null on failure
     */
    public static Drawable loadPreviewImageFromWebOperations(
            String imgUrl, boolean useCache) {

        if (useCache) {
            ALog.v("SVTEUtils",
                    "loadPreviewImageFromWebOperations. URL: " + imgUrl);
        }

        if (imgUrl != null && imgUrl.length() != 0) {
            imgUrl = imgUrl.replace(" ", "%20"); // Encode spaces in the URL

            // Preview and full-size loads share this URL-keyed cache, so whichever was stored
            // first for a URL is what both return.
            if (useCache && ImageCache.containsImage(imgUrl)) {

                return ImageCache.getImage(imgUrl);
            } else {
                try {
                    InputStream is = new URL(imgUrl)
                            .openStream();
                    // determine image size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null,
                            options);

                    // The bounds from the first pass go to calculateInSampleSize with the session
                    // preview size as both target width and target height, so the second decode is
                    // downsampled by that whole-number factor.
                    options.inSampleSize = calculateInSampleSize(options, SessionData.getImagePreviewSize(), SessionData.getImagePreviewSize());
                    is.close();

                    is = new URL(imgUrl).openStream();
                    options.inJustDecodeBounds = false;
                    try {
                        bitmap = BitmapFactory.decodeStream(is, null, options);
                    } finally {
                        is.close();
                    }
                    if (bitmap == null) {
                        return null;
                    }
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);

                    if (useCache) {
                        ImageCache.putImage(imgUrl, bitmapDrawable);
                    }

                    return bitmapDrawable;
                } catch (OutOfMemoryError e) {
                    ALog.v("memory", "Out of mem");
                    return null;
                } catch (Exception e) {
                    ALog.e("memory", "Exc=" + e);
                    return null;
                }

            }

        } else {
            return null;
        }
    }

    /**
     * Most-recently-used cache held in two parallel lists, where the entries at one index belong
     * together. New and fetched entries go to index 0, so the tail holds the least recently used
     * entry.
     */
    private static class ImageCache {
        private static ArrayList<String> mImageURLList = new ArrayList<String>();
        private static ArrayList<Drawable> mImageDrawableList = new ArrayList<Drawable>();
        /**
         * Eviction starts only when the size exceeds this value, so the lists settle at 31
         * entries: at 31, a put removes the tail and then adds one.
         */
        private static final int MAX_URL_CACHE_NUM = 30;

        public static boolean containsImage(String imageURL) {
            return mImageURLList.contains(imageURL);
        }

        public static synchronized void putImage(String imageURL,
                                                 Drawable imageDrawable) {
            // Null keys or drawables are ignored. A URL that is already present is left unchanged
            // and is not moved to the front.
            if (imageURL == null || imageDrawable == null) {
                return;
            }

            if (!mImageURLList.contains(imageURL)) {
                if (mImageURLList.size() > MAX_URL_CACHE_NUM) {
                    // The tail is removed from both lists at the same index, which keeps them
                    // aligned.
                    int lastIndex = mImageURLList.size() - 1;
                    mImageURLList.remove(lastIndex);
                    mImageDrawableList.remove(lastIndex);
                }
                mImageURLList.add(0, imageURL);
                mImageDrawableList.add(0, imageDrawable);
            }
        }

        public static synchronized Drawable getImage(String imageURL) {

            if (imageURL == null) {
                return null;
            }

            if (!mImageURLList.contains(imageURL))
                return null;

            Drawable result = null;
            try {

                // The entry is moved to the front of both lists, so images that were read recently
                // survive eviction longest.
                int index = mImageURLList.indexOf(imageURL);
                result = mImageDrawableList.get(index);

                mImageURLList.remove(index);
                mImageDrawableList.remove(index);

                mImageURLList.add(0, imageURL);
                mImageDrawableList.add(0, result);
            } catch (Exception e) {
                // If the lists ever get out of step, the failure is logged and whatever was read,
                // possibly null, is returned.
                ALog.v("index", "Out of index");

            }

            return result;
        }
    }

    /**
     * Called once per task from onPostExecute on the main thread, with null when the image could
     * not be loaded.
     */
    public interface LoadImageTaskCallback {
        void onLoadImageComplete(Drawable drawable);
    }

    /**
     * Runs one load on a background thread and delivers the drawable through the callback; like
     * any AsyncTask, an instance can be executed only once.
     */
    public static class LoadImageTask extends AsyncTask<Void, Integer,
                                                        Void> {
        private String imgUrl;
        private LoadImageTaskCallback callback;
        private Drawable drawable;
        /**
         * These defaults match the two-argument constructor: full size, with the in-memory cache
         * on.
         */
        private boolean isGetPreview = false;
        private boolean isCache = true;

        public LoadImageTask(String imgUrl,
                             LoadImageTaskCallback callback) {
            this.imgUrl = imgUrl;
            this.callback = callback;
            this.isGetPreview = false;
            this.isCache = true;
        }

        public LoadImageTask(String imgUrl,
                             LoadImageTaskCallback callback, boolean isPreview, boolean isCache) {
            this.imgUrl = imgUrl;
            this.callback = callback;
            this.isGetPreview = isPreview;
            this.isCache = isCache;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Picks the downsampled or the full-size loader. The result is kept in a field because
            // the task's result type is Void, and onPostExecute reads it after this step finishes.
            if (isGetPreview) {
                this.drawable = loadPreviewImageFromWebOperations(
                        imgUrl, isCache);
            } else {
                this.drawable = loadImageFromWebOperations(imgUrl, isCache);
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null callback simply discards the result.
            if (callback != null) {
                callback.onLoadImageComplete(drawable);
            }
        }
    }
    
    /**
     * Calculate the sample size for decoding a bitmap at the requested size.
     * 
     * @param opt
     * @param newWidth
     * @param newHeight
     * @return the sample size
     */
    public static int calculateInSampleSize(BitmapFactory.Options opt,
            int newWidth, int newHeight) {
        // Raw height and width of image
        int height = opt.outHeight;
        // outWidth and outHeight must already have been filled by a bounds-only decode.
        int width = opt.outWidth;
        int inSampleSize = 1;

        // Sampling stays 1 unless a side exceeds its target. Otherwise each ratio is rounded to
        // the nearest integer and the smaller one wins. For example, 1200x600 against 300x300
        // gives height 600/300 = 2 and width 1200/300 = 4, so 2, which decodes to 600x300.
        if (height > newHeight || width > newWidth) {
            final float reqHeight = (float) newHeight;
            final float reqWidth = (float) newWidth;

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float)height / reqHeight);
            final int widthRatio = Math.round((float)width / reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
}
