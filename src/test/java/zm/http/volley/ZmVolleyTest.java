/*
 * Runs ZmVolley end to end against a local HTTP server that starts once for the class. It covers
 * JSON requests, tags and timeouts, cancellation, query building, network-state checks and image
 * loading. Each networked test queues work through ZmVolley, then waits in await, which advances
 * the main looper until a listener or a view shows a result. Later tests depend on the queue that
 * earlier ones initialised.
 */
package zm.http.volley;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import zm.http.volley.request.ZmJsonRequest;

/**
 * One class with a fixed order: ZmVolley's static state lives across the run, so the first test
 * is the only one that sees it uninitialised.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZmVolleyTest {

	/**
	 * The image tests read these ids back through the shadow's getCreatedFromResId to tell the
	 * placeholder from the error drawable.
	 */
	private static final int PLACEHOLDER = android.R.drawable.ic_menu_add;
	private static final int ERROR = android.R.drawable.ic_delete;
	private static HttpServer server;
	/**
	 * Set only after the server starts, from the port the OS chose.
	 */
	private static String base;

	// Echoes method, query and body as JSON; /img serves a 7x5 PNG, /slow answers after a second,
	// /missing gives 404.
	@BeforeClass
	public static void startServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 asks the OS for any free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool lets other requests be answered while a /slow handler sleeps; the default
		// executor would queue them.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The PNG stays the body only for /img; every other path replaces it with the echo.
			byte[] out = png.toByteArray();
			if (!path.equals("/img")) {
				if (path.equals("/slow")) {
					try {
						// An interrupt is ignored, so the echo just arrives early.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				Map<String, String> echo = new LinkedHashMap<>();
				echo.put("method", exchange.getRequestMethod());
				echo.put("query", exchange.getRequestURI().getRawQuery());
				// The whole body is read so POST tests can compare it; a GET yields an empty
				// string.
				echo.put("body", new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				out = new JSONObject(echo).toString().getBytes("UTF-8");
			}
			// /missing still carries an echo body, but the 404 status makes the image load fail.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// Volley answers on the main looper, and ImageLoader batches for 100 ms: advance it.
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Allows at most 500 rounds. Each round sleeps 10 ms so Volley's threads can work, then
		// runs 20 ms of main-looper time, so it gives up after about 5 s of real time.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Fails the test if the condition never became true.
		assertTrue(done.getAsBoolean());
	}

	private static JSONObject call(ZmJsonRequestFactory factory) throws Exception {
		// Both listeners store into this one slot, so it ends up holding either a JSONObject or a
		// VolleyError.
		AtomicReference<Object> answer = new AtomicReference<>();
		assertNotNull(ZmVolley.request(factory.make(answer::set, answer::set), "echo"));
		await(() -> answer.get() != null);
		if (answer.get() instanceof VolleyError) {
			// Rethrown so a test can catch the failure, as the unreachable-URL case does.
			throw (VolleyError) answer.get();
		}
		return (JSONObject) answer.get();
	}

	private interface ZmJsonRequestFactory {
		ZmJsonRequest make(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener);
	}

	private static int bitmapWidth(Drawable drawable) {
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	@Test
	public void test1InitGatesTheHelpers() throws Exception {
		// Before init, initVolley(null) fails, request returns null, and the image and cancel
		// helpers do nothing without throwing.
		ImageView view = new ImageView(app());
		assertFalse(ZmVolley.initVolley(null));
		assertNull(ZmVolley.request(new ZmJsonRequest(base, null, null)));
		ZmVolley.loadCacheImage(base + "/img", view, PLACEHOLDER, ERROR);
		ZmVolley.cancelRequest("echo");
		assertNull(view.getDrawable());

		// Once initialised with a context, requests get a 15000 ms timeout.
		assertTrue(ZmVolley.initVolley(app()));
		Request<?> request = ZmVolley.request(new ZmJsonRequest(base, null, null));
		assertEquals(15000, request.getRetryPolicy().getCurrentTimeout());
		// Cancelled so it does not linger into later tests.
		request.cancel();
	}

	@Test
	public void test2RequestTagsRetriesAndAnswers() throws Exception {
		// initVolley accepts a second call; the 5 shows up as a 5000 ms timeout on the next
		// request.
		assertTrue(ZmVolley.initVolley(app(), 5, 0));
		Request<?> request = ZmVolley.request(new ZmJsonRequest(base + "/slow", null, null), "job");
		assertEquals("job", request.getTag());
		assertEquals(5000, request.getRetryPolicy().getCurrentTimeout());
		// An empty tag leaves the request untagged.
		assertNull(ZmVolley.request(new ZmJsonRequest(base + "/slow", null, null), "").getTag());
		assertNull(ZmVolley.request(null, "job"));

		assertEquals("GET", call((ok, fail) -> new ZmJsonRequest(base + "/echo", ok, fail)).getString("method"));
		try {
			// Nothing listens on port 1, so the error listener fires and call rethrows it.
			call((ok, fail) -> new ZmJsonRequest("http://127.0.0.1:1/", ok, fail));
			fail("unreachable url answered");
		} catch (VolleyError expected) {
		}
	}

	@Test
	public void test3CancelByTag() throws Exception {
		Request<?> first = ZmVolley.request(new ZmJsonRequest(base + "/slow", null, null), "first");
		Request<?> second = ZmVolley.request(new ZmJsonRequest(base + "/slow", null, null), "second");
		// Neither an empty nor a null tag cancels anything, as the assertion that second is still
		// live shows.
		ZmVolley.cancelRequest("");
		ZmVolley.cancelRequest(null);
		ZmVolley.cancelRequest("first");
		assertTrue(first.isCanceled());
		assertFalse(second.isCanceled());
	}

	@Test
	public void test4JsonRequestForms() throws Exception {
		// Without a body the request is a GET, and the query passes through unchanged.
		JSONObject get = call((ok, fail) -> new ZmJsonRequest(base + "/echo?a=1", ok, fail));
		assertEquals("GET", get.getString("method"));
		assertEquals("a=1", get.getString("query"));

		Map<String, String> params = new LinkedHashMap<>();
		params.put("name", "zm");
		// With a map the request becomes a POST whose body parses as a JSON object holding the
		// entries.
		JSONObject map = call((ok, fail) -> new ZmJsonRequest(base + "/echo", params, ok, fail));
		assertEquals("POST", map.getString("method"));
		assertEquals("zm", new JSONObject(map.getString("body")).getString("name"));

		JSONObject body = new JSONObject("{\"n\":2}");
		JSONObject json = call((ok, fail) -> new ZmJsonRequest(base + "/echo", body, ok, fail));
		assertEquals("POST", json.getString("method"));
		assertEquals(2, new JSONObject(json.getString("body")).getInt("n"));
	}

	@Test
	public void test5SplicingMap() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("k", "v");
		params.put("k2", "v2");
		// Pairs are joined with & in map order, which the LinkedHashMap fixes as insertion order.
		assertEquals("http://h/p?k=v&k2=v2", ZmVolley.splicingMap("http://h/p", params));
		params.clear();
		params.put("q", "a b&c=\u00e9");
		// Values are percent-encoded as UTF-8: the space becomes %20, & becomes %26, = becomes %3D
		// and é becomes %C3%A9.
		assertEquals("http://h/p?q=a%20b%26c%3D%C3%A9", ZmVolley.splicingMap("http://h/p", params));
		// An empty URL or a null map yields null.
		assertNull(ZmVolley.splicingMap("", params));
		assertNull(ZmVolley.splicingMap("http://h/p", null));
	}

	private static void activeNetwork(Integer type) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null type clears the active network; otherwise it installs a connected network of that
		// type.
		shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void test6NetworkState() {
		activeNetwork(ConnectivityManager.TYPE_WIFI);
		assertTrue(ZmVolley.isNetworkConnect(app()));
		assertTrue(ZmVolley.isConnectWifi(app()));
		assertFalse(ZmVolley.isConnectMobile(app()));

		activeNetwork(ConnectivityManager.TYPE_MOBILE);
		assertTrue(ZmVolley.isConnectMobile(app()));
		assertFalse(ZmVolley.isConnectWifi(app()));

		activeNetwork(null);
		assertFalse(ZmVolley.isNetworkConnect(app()));
		assertFalse(ZmVolley.isConnectWifi(app()));
		assertFalse(ZmVolley.isConnectMobile(app()));
		// A null context gives false rather than throwing.
		assertFalse(ZmVolley.isNetworkConnect(null));
	}

	@Test
	public void test7LoadImageIntoImageView() throws Exception {
		ImageView view = new ImageView(app());
		ZmVolley.loadCacheImage(base + "/img", view, PLACEHOLDER, ERROR);
		// The placeholder is set at once, before any response arrives.
		assertEquals(PLACEHOLDER, shadowOf(view.getDrawable()).getCreatedFromResId());
		// The served PNG is 7 pixels wide, so a width of 7 means the real bitmap arrived.
		await(() -> bitmapWidth(view.getDrawable()) == 7);

		ImageView cached = new ImageView(app());
		ZmVolley.loadCacheImage(base + "/img", cached, PLACEHOLDER, ERROR);
		// No await is needed here, because the first load has already filled the image cache.
		assertEquals(7, bitmapWidth(cached.getDrawable()));

		ImageView failed = new ImageView(app());
		ZmVolley.loadCacheImage(base + "/missing", failed, PLACEHOLDER, ERROR);
		// The 404 leads to the error drawable.
		await(() -> shadowOf(failed.getDrawable()).getCreatedFromResId() == ERROR);
	}

	@Test
	public void test8LoadImageIntoNetworkImageView() throws Exception {
		NetworkImageView view = new NetworkImageView(app());
		// NetworkImageView only starts a load once it has a size, so it is laid out first.
		view.layout(0, 0, 20, 20);
		ZmVolley.loadCacheImage(base + "/img?n", view, PLACEHOLDER, ERROR);
		// The view keeps the URL as given, query included.
		assertEquals(base + "/img?n", view.getImageURL());
		await(() -> bitmapWidth(view.getDrawable()) == 7);
	}
}
