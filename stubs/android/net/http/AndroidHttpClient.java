/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which Android 15 and no registry serve:
 * the members the launcher calls, handing on to Apache httpclient 4.5.14. Plain HTTP only: under Robolectric,
 * Android's own older org.apache.http.conn.ssl classes come first and break httpclient's SSL socket factory.
 */
package android.net.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public final class AndroidHttpClient {
	private final CloseableHttpClient client;
	private final HttpParams params = new BasicHttpParams();

	private AndroidHttpClient(String userAgent) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(60000).setSocketTimeout(60000).build();
		Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		client = HttpClients.custom().setUserAgent(userAgent).setDefaultRequestConfig(config)
				.setConnectionManager(new BasicHttpClientConnectionManager(schemes)).build();
	}

	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		// The context argument is ignored here, while Android's AndroidHttpClient uses it to cache
		// SSL sessions.
		return new AndroidHttpClient(userAgent);
	}

	/** settings such as a connection timeout, applied to each request over the defaults above */
	public HttpParams getParams() {
		return params;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		request.setParams(params);
		return client.execute(request);
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
