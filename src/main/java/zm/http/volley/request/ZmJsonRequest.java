package zm.http.volley.request;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * 你是否在纠结String请求 无法多传递参数呢？ --可以用JsonObjectRequest传递参数 但是要求是JsonObject格式
 * 
 */
public class ZmJsonRequest extends JsonObjectRequest {

	/**
	 * 这个的请求也是 GET
	 * 
	 * @param url
	 * @param listener
	 * @param errorListener
	 */
	public ZmJsonRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, listener, errorListener);
	}

	/**
	 * The map is turned into a JSON object and sent as a POST body, not as form parameters.
	 */
	public ZmJsonRequest(String url, Map<String, String> params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, new JSONObject(params), listener, errorListener);
	}

	/**
	 * 这样可以直接 添加进去 JSONObject 不需要重写方法
	 * 
	 * @param url
	 * @param jsonRequest
	 * @param listener
	 * @param errorListener
	 */
	public ZmJsonRequest(String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Always POST, even if jsonRequest is null.
		super(Method.POST, url, jsonRequest, listener, errorListener);
	}

}
