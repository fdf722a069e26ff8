package com.renrirex.ruanruo.activity.renrirex.pics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.PicUtils;

import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from local files on a thread pool, keeps them in a memory cache and sets them
 * on the main thread. One loader per Type; the thread count of the first call for a Type stands.
 */
public class ImageLoaderPhoto {

	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoaderPhoto fifoInstance;
	private static ImageLoaderPhoto lifoInstance;

	private final Type mType;
	private final ExecutorService mThreadPool;
	private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
	private final LruCache<String, Bitmap> mLruCache;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	/** The last path asked for each view; only read and written on the main thread. */
	private final Map<ImageView, String> mViewPaths = new WeakHashMap<ImageView, String>();

	private ImageLoaderPhoto(int threadCount, Type type) {
		mType = type;
		mThreadPool = Executors.newFixedThreadPool(Math.max(1, threadCount));
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized ImageLoaderPhoto getInstance(int threadCount, Type type) {
		if (type == Type.LIFO) {
			if (lifoInstance == null) {
				lifoInstance = new ImageLoaderPhoto(threadCount, type);
			}
			return lifoInstance;
		}
		if (fifoInstance == null) {
			fifoInstance = new ImageLoaderPhoto(threadCount, type);
		}
		return fifoInstance;
	}

	/**
	 * Shows the picture at path in imageView. large=false samples it down to the view's size
	 * (grid cells); large=true to the screen, as PicUtils.decodeFileToSuitableBitmap does. Only
	 * the last path asked for a view is set on it, as views are recycled.
	 */
	public void loadImage(final String path, final ImageView imageView, final boolean large) {
		mViewPaths.put(imageView, path);
		final String key = path + (large ? "#large" : "");
		Bitmap cached = mLruCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		final int width = viewSize(imageView, true);
		final int height = viewSize(imageView, false);
		addTask(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = large ? PicUtils.decodeFileToSuitableBitmap(path)
						: decodeSampled(path, width, height);
				if (bm == null) {
					return;
				}
				mLruCache.put(key, bm);
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(mViewPaths.get(imageView))) {
							imageView.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	private void addTask(Runnable task) {
		synchronized (mTasks) {
			mTasks.add(task);
		}
		// Each worker run takes whichever task the order says is next, not necessarily this one.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Runnable next;
				synchronized (mTasks) {
					next = mType == Type.FIFO ? mTasks.pollFirst() : mTasks.pollLast();
				}
				if (next != null) {
					next.run();
				}
			}
		});
	}

	private static Bitmap decodeSampled(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return PicUtils.decodeFile(path, sample);
	}

	/** The view's size if laid out, else its layout size, else a third of the screen. */
	private static int viewSize(ImageView view, boolean horizontal) {
		int size = horizontal ? view.getWidth() : view.getHeight();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (size <= 0 && lp != null) {
			size = horizontal ? lp.width : lp.height;
		}
		if (size <= 0) {
			size = RenrirexContext.screenWidth / 3;
		}
		return size > 0 ? size : 200;
	}
}
