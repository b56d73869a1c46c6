/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by URL, and evicts the least
 * recently used ones once their total bytes pass an eighth of the VM's maximum heap.
 */
package zm.http.volley.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * 内存图片缓存: an LruCache of decoded bitmaps, bounded by their bytes.
 */
public class ZmVolleyBitmapCache extends LruCache<String, Bitmap> implements ImageCache {

	public ZmVolleyBitmapCache() {
		// 最大内存的八分之一
		super((int) (Runtime.getRuntime().maxMemory() / 8));
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Reports bytes so entries are counted in the same unit as the capacity; an ARGB_8888
		// bitmap of 7x5 costs 140.
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
