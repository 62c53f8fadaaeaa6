package com.cyvotro.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.cyvotro.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Cache of downloaded bitmaps keyed by their URL: a memory cache shared by every instance, backed
 * by PNG files in the app's cache directory.
 */
public class WebImageCache {

	private static final String DISK_CACHE_DIR = "web_image_cache";

	/**
	 * Capped at an eighth of the VM's maximum heap, counted in bytes by sizeOf. For example, a 64
	 * MB heap allows 8 MB of bitmaps.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			// Pixel memory of the bitmap. For example, 100x100 ARGB_8888 is 400 bytes per row
			// times 100 rows, 40,000 bytes.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private final File diskCacheDir;

	public WebImageCache(Context context) {
		diskCacheDir = new File(context.getCacheDir(), DISK_CACHE_DIR);
		diskCacheDir.mkdirs();
	}

	/**
	 * Returns the cached bitmap for url, or null. A bitmap found only on disk is kept in memory
	 * from then on.
	 */
	public Bitmap get(String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap == null) {
			File file = fileFor(url);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					memoryCache.put(url, bitmap);
				}
			}
		}
		return bitmap;
	}

	public void put(String url, Bitmap bitmap) {
		// The memory entry is set first, so a failed disk write still leaves the bitmap in memory
		// for this process.
		memoryCache.put(url, bitmap);
		try {
			FileOutputStream out = new FileOutputStream(fileFor(url));
			// PNG is lossless, so the quality 100 is ignored and a reload from disk has the same
			// pixels.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e("cyvotro", "image cache write failed " + url);
		}
	}

	// The encoded URL is the file name, so two URLs never share a file.
	private File fileFor(String url) {
		try {
			return new File(diskCacheDir, URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
