package jp.co.veldavik.android.papelook.hellokittycollage.http;

import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	@Test
	public void errorStatusAndNonJsonBodyGiveNull() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean error = exchange.getRequestURI().getPath().equals("/error");
			byte[] body = (error ? "{\"a\":[1]}" : "<html>not json</html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(error ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertNull(HttpUtils.getJSONFromUrl(base + "/error"));
			assertNull(HttpUtils.getJSONArrayFromUrl(base + "/error"));
			assertNull(HttpUtils.getJSONFromUrl(base + "/page"));
			assertNull(HttpUtils.getJSONArrayFromUrl(base + "/page"));
		} finally {
			server.stop(0);
		}
	}
}
