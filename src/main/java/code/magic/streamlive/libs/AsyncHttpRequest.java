/*
 * Builds a GET, or a POST whose map becomes a UTF-8 url-encoded form, and runs it on a new thread
 * through one DefaultHttpClient held per instance, passing the status code and body to the
 * callback. The setters return this so they chain ahead of load. The caching flag is read when
 * load is called, and a cookie store set through enableCookies stays on the client, so getCookie
 * reads whatever that store holds after the responses. Two loads on one instance run on two
 * threads against the same client.
 */
package code.magic.streamlive.libs;

import com.loopj.android.http.PersistentCookieStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP request, sent on a background thread. The callback runs on that thread with the status
 * code and body; a request that fails calls back with code 0 and an empty body.
 */
public class AsyncHttpRequest {

	public interface AjaxCallback {
		void run(int code, String response);
	}

	private final AjaxCallback callback;
	private final DefaultHttpClient client = new DefaultHttpClient();
	/**
	 * Starts true, so a request carries no Cache-Control header unless disableCaching is called
	 * before load.
	 */
	private boolean caching = true;

	public AsyncHttpRequest(AjaxCallback callback) {
		this.callback = callback;
	}

	public AsyncHttpRequest disableCaching() {
		caching = false;
		return this;
	}

	/**
	 * The store receives the server's cookies and its cookies go with the request.
	 */
	public AsyncHttpRequest enableCookies(PersistentCookieStore cookieStore) {
		client.setCookieStore(cookieStore);
		return this;
	}

	public AsyncHttpRequest setSocketTimeout(int millis) {
		HttpConnectionParams.setSoTimeout(client.getParams(), millis);
		return this;
	}

	public List<Cookie> getCookie() {
		return client.getCookieStore().getCookies();
	}

	public void load(String url) {
		send(new HttpGet(url));
	}

	/**
	 * Posts the map as a url-encoded form.
	 */
	public void load(String url, Map<String, Object> params) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// String.valueOf turns a null map value into the text "null" rather than leaving the
			// field out.
			form.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		} catch (IOException e) {
			Logger.write(e);
		}
		send(post);
	}

	private void send(final HttpUriRequest request) {
		// The header goes on the request object before the thread starts.
		if (!caching) {
			request.setHeader("Cache-Control", "no-cache");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// These defaults reach the callback when execute throws an IOException; a response
				// with no entity keeps its status code and an empty body.
				int code = 0;
				String body = "";
				try {
					HttpResponse response = client.execute(request);
					code = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						body = EntityUtils.toString(entity, "UTF-8");
					}
				} catch (IOException e) {
					Logger.write(e);
				}
				// Reached after an IOException as well, so that failure still produces a callback.
				callback.run(code, body);
			}
		}).start();
	}
}
