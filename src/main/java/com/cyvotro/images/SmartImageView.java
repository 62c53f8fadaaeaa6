package com.cyvotro.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvotro.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that shows the image at a URL. The bitmap comes from WebImageCache or is downloaded
 * on a worker thread, and is set on the main thread. List rows reuse their views, so a result is
 * shown only if the view still wants that URL.
 */
public class SmartImageView extends ImageView {

	/**
	 * Four worker threads are shared by every image view; further loads wait in the pool's queue.
	 */
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);

	/**
	 * Each view has its own WebImageCache object, but its memory cache is static, so all views
	 * share the bitmaps.
	 */
	private final WebImageCache webImageCache;
	private String currentUrl;

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		webImageCache = new WebImageCache(context);
	}

	public void setImageUrl(final String url) {
		// Set before the load starts, so a later call on the same view makes the url check below
		// drop the earlier result.
		currentUrl = url;
		threadPool.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null) {
					return;
				}
				// Views may only be changed on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (url.equals(currentUrl)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	// Runs on a worker thread: the cache first, then the network. Returns null on failure.
	private Bitmap load(String url) {
		Bitmap bitmap = webImageCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			// decodeStream gives null for data that is not an image; nothing is cached then.
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null) {
				webImageCache.put(url, bitmap);
			} else {
				Log.e("cyvotro", "not an image " + url);
			}
		} catch (Exception e) {
			Log.e("cyvotro", "image load failed " + url + " " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}
}
