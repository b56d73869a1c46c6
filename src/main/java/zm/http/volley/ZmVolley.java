/*
 * Wraps one Volley request queue and image loader in static state shared by the whole process.
 * initVolley must run first: it stores the context, timeout and retry count, and builds the queue,
 * bitmap cache and ImageLoader. The request and image methods do nothing, or return null, until
 * isInited is set. request gives each request the stored timeout and retries, tags it and adds it
 * to the shared queue, and cancelRequest drops queued requests by tag. The image methods look in
 * the in-memory bitmap cache before going to the network, while the connectivity checks and
 * query-string builder need no initialisation.
 */
package zm.http.volley;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.Map;
import java.util.Set;

import zm.http.volley.cache.ZmVolleyBitmapCache;

public class ZmVolley {

	// 配置参数
	private static Context appContext; // 上下文对象
	/**
	 * Given in seconds; request multiplies it by 1000 before building the retry policy.
	 */
	private static int time_out; // 超时时间
	private static int retry_count; // 重试连接
	private static boolean isInited;


	private static RequestQueue zmRequestQueue;

	/**
	 * Image加载相关
	 */
	private static ZmVolleyBitmapCache zmVolleyBitmapCache;
	private static ImageLoader zmImageLoader;

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文对象
	 * @return 初始化状态
	 */
	public static boolean initVolley(Context context) {
		// Defaults are a 15 second timeout and one retry.
		return initVolley(context, 15, 1);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文对象
	 * @param time_out
	 *            超时时间
	 * @param retry_count
	 *            重试连接次数
	 * @return 初始化状态
	 */
	public static boolean initVolley(Context context, int time_out,
			int retry_count) {
		if (context == null) {
			return false;
		}
		// These values are overwritten on every call, but the queue, cache and loader below are
		// built only once, so a later call changes timeouts for future requests while keeping the
		// first context's queue.
		ZmVolley.appContext = context;
		ZmVolley.time_out = time_out;
		ZmVolley.retry_count = retry_count;

		// 1.请求队列创建
		if (zmRequestQueue == null) {
			zmRequestQueue = Volley.newRequestQueue(appContext);
		}

		// 2.Image缓存创建
		if (zmVolleyBitmapCache == null) {
			zmVolleyBitmapCache = new ZmVolleyBitmapCache();
		}

		// 3.初始化Image
		if (zmImageLoader == null && zmRequestQueue != null
				&& zmVolleyBitmapCache != null) {
			zmImageLoader = new ImageLoader(zmRequestQueue, zmVolleyBitmapCache);
		}
		// Set only after the shared objects exist, and it is never cleared, so every later call
		// passes the isInited checks.
		isInited = true;
		return true;
	}

	/**
	 * Sends the request untagged, so cancelRequest cannot reach it.
	 */
	public static Request request(Request zmRequest) {
		return request(zmRequest, null);
	}

	/**
	 * 请求网络数据
	 * 
	 * @param zmRequest
	 *            自定义请求类型
	 */
	public static Request request(Request zmRequest, String tag) {
		// 初始化了 并且 参数不为空
		if (isInited && zmRequest != null) {
			// 设置 超时时间 和重试次数
			zmRequest.setRetryPolicy(new DefaultRetryPolicy(time_out * 1000,
					retry_count, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// With the defaults, the policy gives a 15000 ms timeout and one retry. A null or
			// empty tag skips setTag, so any tag the request already carries is kept.
			if (!TextUtils.isEmpty(tag)) {
				zmRequest.setTag(tag);
			}
			// Returns the request that was added, so the caller can cancel it directly.
			return zmRequestQueue.add(zmRequest);
		}
		// Reached when initVolley has not succeeded or the request is null; nothing is queued.
		return null;
	}

	/**
	 * 取消请求
	 * 
	 * @param tag
	 */
	public static void cancelRequest(String tag) {
		// An empty tag is ignored rather than handed to cancelAll.
		if (isInited && !TextUtils.isEmpty(tag)) {
			zmRequestQueue.cancelAll(tag);
		}
	}

	/**
	 * 判断是否有网络连接
	 * 
	 * @param context
	 * @return false 表示没有网络 ture表示有网络
	 */
	public static boolean isNetworkConnect(Context context) {
		if (context == null) {
			return false;
		}
		boolean bisConnFlag = false;
		ConnectivityManager conManager = null;
		NetworkInfo network = null;
		try {
			// 获取手机网络连接服务
			conManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			network = conManager.getActiveNetworkInfo(); // 获取网络连接信息
			if (network != null) { // 判断网络连接信息是否为空
				// Calls getActiveNetworkInfo a second time instead of reusing network.
				bisConnFlag = conManager.getActiveNetworkInfo().isAvailable();
			}
		} catch (Exception e) {
			// Any exception is printed, and the method then reports no connection.
			e.printStackTrace();
		}
		return bisConnFlag;
	}

	/**
	 * 判断WIFI是否在打开状态
	 * 
	 * @param context
	 * @return true表示打开了 false 表示 没打开
	 */
	public static boolean isConnectWifi(Context context) {
		if (context == null) {
			return false;
		}

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			// Only the active network counts, so Wi-Fi that is not the active network gives false.
			if (activeNetInfo != null
					&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判断网运营商网络数据是否打开
	 * 
	 * @param context
	 * @return true 表示打开 false 表示没打开
	 */
	public static boolean isConnectMobile(Context context) {
		if (context == null) {
			return false;
		}
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo != null
					&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 拼接URL 和 请求参数
	 * 
	 * @param url
	 *            请求路径
	 * @param params
	 *            请求参数
	 * @return 拼接后URL
	 */
	public static String splicingMap(String url, Map<String, String> params) {
		// With "/api" and {k="a b"}, the result is "/api?k=a%20b". An empty map leaves "/api?",
		// and the trim below turns it back into "/api".
		if (TextUtils.isEmpty(url) || params == null) {
			return null;
		}
		// 拼接请求路径
		String newUrl = url + "?";
		// 获取所有的key
		Set<String> set = params.keySet();
		for (String key : set) {
			// Pairs follow the map's iteration order, and both keys and values are
			// percent-encoded.
			newUrl += Uri.encode(key) + "=" + Uri.encode(params.get(key)) + "&";
		}
		// Removes the trailing '&', or the '?' when the map was empty.
		newUrl = newUrl.substring(0, newUrl.length() - 1);
		return newUrl;
	}

	/**
	 * imageview 加载本地缓存 优先
	 * 
	 * @param imageUrl
	 * @param imageView
	 * @param defaultImageResId
	 * @param errorImageResId
	 */
	public static void loadCacheImage(String imageUrl, ImageView imageView,
			int defaultImageResId, int errorImageResId) {
		if (!isInited || imageView == null) {
			return;
		}
		// 先从内存中找
		if (zmVolleyBitmapCache.getBitmap(imageUrl) != null) {
			// A cache hit sets the bitmap at once, so the default and error images are never
			// applied.
			imageView.setImageBitmap(zmVolleyBitmapCache.getBitmap(imageUrl));
			return;
		}
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
				defaultImageResId, errorImageResId);
		// Width and height 0 ask Volley for the image at full size, with no scaling.
		zmImageLoader.get(imageUrl, listener, 0, 0, ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * networkimageview 加载本地缓存 优先
	 * 
	 * @param imageUrl
	 * @param imageView
	 * @param defaultImageResId
	 * @param errorImageResId
	 */
	public static void loadCacheImage(String imageUrl,
			NetworkImageView imageView, int defaultImageResId,
			int errorImageResId) {
		if (!isInited || imageView == null) {
			return;
		}
		// Set before the cache check so they take effect when the view loads through the loader.
		imageView.setDefaultImageResId(defaultImageResId);
		imageView.setErrorImageResId(errorImageResId);
		// 先从内存中找
		if (zmVolleyBitmapCache.getBitmap(imageUrl) != null) {
			imageView.setImageBitmap(zmVolleyBitmapCache.getBitmap(imageUrl));
			return;
		}
		imageView.setImageUrl(imageUrl, zmImageLoader);
	}
}
