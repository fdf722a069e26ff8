/*
 * Loads bitmaps for URLs or local paths through three tiers: a memory cache, a disk tier, and an
 * HTTP download. Local paths start with "/". On disk, thumbnail URLs (those containing "!") go to
 * a size-bounded DiskLruCache, and other URLs go to FileCache. Each file on disk is keyed by the
 * MD5 hex of its URL. When an ImageView is given, work runs on a small thread pool and the bitmap
 * is posted back through a Handler, only if the view's URL tag still matches. Without a view, the
 * lookup runs synchronously on the caller. init must run once before loads that pass a view, since
 * it creates the pool, the thumbnail cache and the pooled HTTP client.
 */
package com.renrirex.ruanruo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.jakewharton.disklrucache.DiskLruCache;
import com.renrirex.ruanruo.widget.FastBlur;
import com.dravivan.renrirex.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ImageLoader {

    /**
     * Created eagerly at class load, so every caller shares one set of caches, one pool and one
     * client.
     */
    private static ImageLoader instance = new ImageLoader();
    private MemoryCache memoryCache = new MemoryCache();
    private FileCache fileCache = new FileCache();
    /**
     * Stays null until init runs; loadPicture with a non-null view submits to it.
     */
    private ExecutorService executorService; //线程池
    /**
     * Remains null if opening fails in init; thumbnail URLs then skip disk caching but can still
     * be downloaded and memory-cached.
     */
    private DiskLruCache thumbnailDiskCache; //缩略图缓存
    /**
     * Appended to a base URL; the "!" it contains routes the result to thumbnailDiskCache in
     * loadFromDisk and downLoadAndCache, and getCachedFile level 2 rebuilds the same key.
     */
    private final String SUFFIX_SMALL = "!w200_h200_q7";
    private final String SUFFIX_MIDDLE = "!w600_h600_q7";
    /**
     * Resource id used as a view tag key holding the URL most recently requested for that view, so
     * late results for an older URL are dropped.
     */
    private final int TAG_URL = R.string.image_target_url;
    /**
     * Created without a looper argument, it binds to the looper of the thread that initializes
     * this class, and UI posts run there.
     */
    private Handler uiHandler = new Handler();
    /**
     * Replaced in init by a client backed by a thread-safe connection manager.
     */
    private HttpClient httpClient = new DefaultHttpClient();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    /***
     * @param ctx context need nolonger
     */
    @Deprecated
    public static ImageLoader getInstance(Context ctx) {
        return instance;
    }

    public void init() {

        int cpu_num = Runtime.getRuntime().availableProcessors();
        // Caps threads at four: 8 cores give 4 threads, 2 cores give 2.
        executorService = Executors.newFixedThreadPool(cpu_num > 4 ? 4 : cpu_num);
        try {
            // Application version 1, one value per entry (index 0), up to 10 MB in total.
            thumbnailDiskCache = DiskLruCache.open(new File(RenrirexContext.getThumbnailCachePath()),
                    1, 1, 10 * 1024 * 1024);
        } catch (IOException e) {
            Log.e("renrirex-imageloader", "init disk cache error");
        }

        //init apache httpclient
        //创建HttpParams以用来设置HTTP参数
        HttpParams httpParameters = new BasicHttpParams();
        // 设置连接超时和 Socket 超时
        ConnManagerParams.setTimeout(httpParameters, 1000);
        // The per-route limit is cpu_num * 2, but the total cap of 5 still bounds concurrent
        // connections, e.g. 4 cores allow 8 per route yet only 5 overall.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParameters,
                new ConnPerRouteBean(cpu_num * 2));
        ConnManagerParams.setMaxTotalConnections(httpParameters, 5);
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
        HttpProtocolParams.setUserAgent(httpParameters, "Android client");
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 10 * 1024);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // A thread-safe manager lets all pool threads share the single client.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

        httpClient = new DefaultHttpClient(cm, httpParameters);
    }

    public Bitmap loadSmallPicture(String url, ImageView imageView, int loadingRes) {
        return loadPicture(url + SUFFIX_SMALL, imageView, loadingRes, null);
    }

    public Bitmap loadMiddlePicture(String url, ImageView imageView, int loadingRes) {
        return loadPicture(url + SUFFIX_MIDDLE, imageView, loadingRes, null);
    }

    /**
     * No suffix, so the image is stored through FileCache and the handler receives byte progress
     * while it downloads.
     */
    public Bitmap loadOriginalPicture(String url, ImageView imageView, int loadingRes,
            LoadingHandler handler) {
        return loadPicture(url, imageView, loadingRes, handler);
    }

    /**
     * Empty URLs show the placeholder and return null. A memory hit returns the bitmap at once. A
     * miss with a view returns null and finishes asynchronously; a miss without a view blocks and
     * returns the result.
     */
    private Bitmap loadPicture(final String url, final ImageView imageView, int loadingRes,
            final LoadingHandler handler) {
        if (TextUtils.isEmpty(url)) {
            if (imageView != null && loadingRes > 0) imageView.setImageResource(loadingRes);
            return null;
        }

        //有显示任务
        if (imageView != null) imageView.setTag(TAG_URL, url);
        // start is sent before the cache lookup, so a handler sees onStart even for a memory hit.
        if (handler != null) handler.start();

        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            // The tag was just set, so this check matters only if another thread rebinds the view
            // concurrently.
            if (imageView != null && url.equals(imageView.getTag(TAG_URL))) {
                // The blur listener is registered before the bitmap is set, so it runs on the next
                // pre-draw and blurs the newly set image.
                if (imageView.getId() == R.id.porarait_bg) {
                    showPortraitBg(imageView);
                }
                imageView.setImageBitmap(bitmap);
            }

            if (handler != null) {
                handler.complete(bitmap);
            }

            return bitmap;
        } else {

            if (imageView != null) {
                if (loadingRes > 0) imageView.setImageResource(loadingRes);
                // The placeholder stays visible until the posted runnable replaces it, if the tag
                // still matches.
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bm = loadFromDisk(url);

                        // Local paths are never downloaded; a failed decode goes straight to fail.
                        if (bm == null && !url.startsWith("/")) bm = downLoadAndCache(url, handler);

                        if (bm == null) {

                            if (handler != null) handler.fail();
                        } else {
                            // Checked here to skip a useless post, and again on the UI thread
                            // because the view may be rebound between the post and its run.
                            if (url.equals(imageView.getTag(TAG_URL))) {

                                //show image in ui thread
                                final Bitmap fbm = bm;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (url.equals(imageView.getTag(TAG_URL))) {
                                            if (imageView.getId() == R.id.porarait_bg) {
                                                showPortraitBg(imageView);
                                            }
                                            imageView.setImageBitmap(fbm);
                                        }
                                    }
                                });
                            }

                            // Reported even when the view was rebound and the image was not shown.
                            if (handler != null) handler.complete(bm);
                        }
                    }


                });
                return null;
            } else {
                // Runs disk and network I/O on the calling thread.
                bitmap = loadFromDisk(url);

                if (bitmap == null) bitmap = downLoadAndCache(url, handler);

                if (handler != null) {
                    if (bitmap == null)
                        handler.fail();
                    else
                        handler.complete(bitmap);
                }
                return bitmap;
            }
        }
    }

    /**
     *
     * @param portrait_bg  R.id.porarait_bg
     */
    private void showPortraitBg(final ImageView portrait_bg) {
        // Defers the blur until the view is measured and about to draw, so the drawing cache and
        // measured size reflect the new bitmap.
        ViewTreeObserver vto = portrait_bg.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removed first so the blur runs once; otherwise setting the blurred overlay would
                // trigger another pre-draw and blur again.
                portrait_bg.getViewTreeObserver().removeOnPreDrawListener(this);
                portrait_bg.buildDrawingCache();

                Bitmap bmp = portrait_bg.getDrawingCache();
                blur(bmp, portrait_bg);
                return true;
            }
        });
    }

    /***
     * 高斯模糊
     *
     * @param bkg
     * @param view
     */
    private void blur(Bitmap bkg, ImageView view) {
        long startMs = System.currentTimeMillis();
        float scaleFactor = 8;
        float radius = 12;

        // The overlay is one eighth of the view size; a 640x480 view gives an 80x60 bitmap, then
        // the canvas scale shrinks the drawing cache to fit it.
        Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor),
                (int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bkg, 0, 0, paint);

        overlay = FastBlur.doBlur(overlay, (int) radius, true);
        // Replaces the displayed bitmap with the blurred, downscaled overlay, which the view then
        // scales up.
        view.setImageBitmap(overlay);

        Log.d("renrirex", "虚化耗时  " + (System.currentTimeMillis() - startMs) + "ms");
    }

    /**
     * Picks the source by URL form: a path starting with "/" is decoded directly, a URL with "!"
     * is read from the thumbnail DiskLruCache, and anything else is read from FileCache. Any
     * exception is logged and yields null, so the caller falls back to downloading.
     */
    private Bitmap loadFromDisk(String url) {
        Bitmap bitmap = null;

        try {
            if (url.startsWith("/")) {
                bitmap = PicUtils.decodeFileToSuitableBitmap(url);
            } else if (url.contains("!")) {
                if (thumbnailDiskCache != null) {
                    // A snapshot holds open streams, so it is closed in finally even when decoding
                    // throws.
                    DiskLruCache.Snapshot snap = thumbnailDiskCache.get(hashUrl(url));
                    if (snap != null) {
                        try {
                            InputStream is = snap.getInputStream(0);
                            bitmap = PicUtils.decodeStream(is);
                        } finally {
                            snap.close();
                        }
                    }
                }
            } else {
                File f = fileCache.get(hashUrl(url));
                if (f != null && f.exists()) {
                    bitmap = PicUtils.decodeFileToSuitableBitmap(f.getAbsolutePath());
                }
            }

            // Hits are promoted to memory, so the next load for this URL skips disk.
            if (bitmap != null) {
                memoryCache.insert(url, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            Log.e("renrirex-imageloader", "load image from disk error", e);
        }

        return null;
    }

    /**
     * Downloads the URL. Thumbnails are buffered fully in memory, decoded, and written to the
     * DiskLruCache entry. Other images are streamed to the FileCache file with progress callbacks,
     * then decoded from that file. Returns null on any failure.
     */
    private Bitmap downLoadAndCache(String url, LoadingHandler handler) {
        // Fetched for every URL but written only for non-thumbnail URLs.
        File cacheFile = fileCache.put(hashUrl(url));
        DiskLruCache.Editor editor = null;
        OutputStream os = null;
        InputStream is = null;
        Bitmap bitmap = null;
        HttpEntity entity = null;
        boolean written = false;

        try {
            //download picture
            HttpGet httpGet = new HttpGet(new URI(url));
            entity = httpClient.execute(httpGet).getEntity();
            // The early return still runs finally; with no entity, editor or stream, it does
            // nothing.
            if (entity == null) return null;
            is = entity.getContent();

            //thumbnail
            if (url.contains("!")) {
                // Buffering the whole body lets the same bytes be both decoded and written to the
                // cache entry.
                byte[] buffer = new byte[2048];
                int n = -1;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((n = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
                }

                byte[] datas = baos.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
                //cache file
                if (thumbnailDiskCache != null) {
                    // DiskLruCache returns null here while another edit of the same key is in
                    // progress; the bitmap is then returned but not cached on disk.
                    editor = thumbnailDiskCache.edit(hashUrl(url));
                    if (editor != null) {
                        os = editor.newOutputStream(0);
                        os.write(datas);
                        written = true;
                    }

                }
            } else {
                //download pictures
                int n = -1, tol = 0, totalLen = (int) entity.getContentLength();
                byte[] buffer = new byte[5 * 1024];
                os = new FileOutputStream(cacheFile);

                while ((n = is.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                    if (handler != null) {
                        tol += n;
                        handler.loading(tol, totalLen);
                    }
                }
                os.close();

                bitmap = PicUtils.decodeFileToSuitableBitmap(cacheFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("renrirex-imageloader", "download pic error:" + url, e);
            // A partial file exists only once the stream was opened, so it is deleted only then,
            // leaving no truncated image for later disk loads.
            if (!url.contains("!") && os != null) cacheFile.delete();
        } finally {
            if (entity != null) try {
                // Consuming the entity releases the connection back to the pooled manager.
                entity.consumeContent();
            } catch (IOException e) {
            }
            if (os != null) try {
                os.close();
            } catch (IOException e) {
            }
            if (editor != null)
                try {
                    // Undecodable or unwritten data is aborted, so the thumbnail cache keeps only
                    // entries that produced a bitmap.
                    if (written && bitmap != null) editor.commit();
                    else editor.abort();
                } catch (IOException e) {
                }
        }

        if (bitmap != null) {
            memoryCache.insert(url, bitmap);
        }

        return bitmap;
    }

    /**
     * The same key scheme is used by both disk caches and by getCachedFile, so all three must stay
     * in step.
     */
    private String hashUrl(String url) {
        return Encryptor.byte2hex(Encryptor.MD5(url.getBytes()));
    }

    /**
     * Level 0 is the original file, 1 the middle thumbnail, and 2 the small thumbnail; any other
     * level, or a missing file, returns null.
     */
    public File getCachedFile(String url, int level) {
        File file = null;
        if (level == 0) {
            file = fileCache.get(hashUrl(url));
        } else if (level == 1 && thumbnailDiskCache != null) {
            url = url + SUFFIX_MIDDLE;
            // DiskLruCache stores value index 0 of a key as key + ".0" in its directory.
            file = new File(thumbnailDiskCache.getDirectory(), hashUrl(url) + ".0");
        } else if (level == 2 && thumbnailDiskCache != null) {
            url = url + SUFFIX_SMALL;
            file = new File(thumbnailDiskCache.getDirectory(), hashUrl(url) + ".0");
        }

        if (file != null && file.exists()) {
            return file;
        }

        return null;
    }

}
