/*
 * Checks the program end to end: start() builds a temporary www folder and a local echo upstream,
 * then runs Main.main on a free port, and each test sends real HTTP requests to it. The static
 * port, upstreamHost and client are set once in start() and shared by every test, so tests depend
 * only on that setup and not on each other's order, except that the local storage test reads back
 * what it set itself.
 */
package com.pelrino.towpointzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;

// starts the program as a user does and talks to it over HTTP
public class MainTest {

	/**
	 * set in start() before any test runs; every request URI is built from it
	 */
	static int port;
	static String upstreamHost;
	static HttpClient client = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1).build();

	@BeforeClass
	public static void start() throws Exception {
		// secret.txt sits one level above www, so a request for /../secret.txt tests whether the
		// base path can be left
		Path dir = Files.createTempDirectory("towpointzero");
		Path www = Files.createDirectory(dir.resolve("www"));
		Files.writeString(www.resolve("index.html"), "<p>index</p>");
		Files.writeString(www.resolve("style.css"), "p {}");
		Files.writeString(www.resolve("logo.svg"), "<svg/>");
		Files.writeString(dir.resolve("secret.txt"), "secret");

		// the upstream echoes method, URI, X-Test header and body
		HttpServer upstream = HttpServer.create(
				new InetSocketAddress("127.0.0.1", 0), 0);
		// /slow waits 1000 ms, well past the 200 ms X-Proxy-Timeout the proxy test sends, so the
		// timeout answer comes first
		upstream.createContext("/", t -> {
			if (t.getRequestURI().getPath().endsWith("/slow")) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			// an absent X-Test header prints as "null" and an empty body leaves a trailing space,
			// e.g. "GET /api/items?a=1 forwarded "
			byte[] body = (t.getRequestMethod() + " " + t.getRequestURI() + " "
					+ t.getRequestHeaders().getFirst("X-Test") + " "
					+ new String(t.getRequestBody().readAllBytes(),
							StandardCharsets.UTF_8)).getBytes();
			t.sendResponseHeaders(200, body.length);
			OutputStream os = t.getResponseBody();
			os.write(body);
			os.close();
		});
		// a pooled executor lets the sleeping /slow handler run without holding up other upstream
		// requests
		upstream.setExecutor(Executors.newCachedThreadPool());
		upstream.start();
		upstreamHost = "127.0.0.1:" + upstream.getAddress().getPort();

		// binding port 0 lets the system pick a free port; the socket closes before Main binds
		// that port
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// a base path without a trailing slash
		Main.main(new String[] { String.valueOf(port), www.toString() });
	}

	/**
	 * headers are name, value pairs read two at a time, so an odd count throws on the missing
	 * value
	 */
	static HttpResponse<String> send(String method, String path, String form,
			String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + port + path)).method(method,
				form == null ? BodyPublishers.noBody() : BodyPublishers.ofString(form));
		if (form != null)
			request.header("Content-Type", "application/x-www-form-urlencoded");
		for (int i = 0; i < headers.length; i += 2)
			request.header(headers[i], headers[i + 1]);
		return client.send(request.build(), BodyHandlers.ofString());
	}

	@Test
	public void servesStaticFilesInsideTheBasePath() throws Exception {
		HttpResponse<String> index = send("GET", "/", null);
		assertEquals("<p>index</p>", index.body());
		assertEquals("text/html", index.headers().firstValue("Content-Type").get());

		HttpResponse<String> css = send("GET", "/style.css", null);
		assertEquals("p {}", css.body());
		assertEquals("text/css", css.headers().firstValue("Content-Type").get());
		assertEquals("image/svg+xml", send("GET", "/logo.svg", null).headers()
				.firstValue("Content-Type").get());

		// the only passing outcome is a failed exchange; any response, even an error status, fails
		// the test
		try {
			send("GET", "/../secret.txt", null);
			fail("a file outside the base path got an answer");
		} catch (IOException expected) {
		}
	}

	@Test
	public void proxiesGet() throws Exception {
		HttpResponse<String> r = send("GET", "/api/items?a=1", null,
				"X-Proxy-Host", upstreamHost, "X-Test", "forwarded");
		assertEquals("GET /api/items?a=1 forwarded ", r.body());
		assertEquals("application/json", r.headers().firstValue("Content-Type").get());
		// only pages of this server may use it, only from this machine
		assertEquals("http://127.0.0.1:" + port,
				r.headers().firstValue("Access-Control-Allow-Origin").get());
		try (Socket s = new Socket("127.0.0.2", port)) {
			fail("the server answers on another address");
		} catch (IOException expected) {
		}

		// without X-Proxy-Host there is nowhere to forward, and the answer is a JSON failure
		assertTrue(send("GET", "/api/items", null).body()
				.startsWith("{\"success\":false,"));
		assertTrue(send("GET", "/api/slow", null, "X-Proxy-Host", upstreamHost,
				"X-Proxy-Timeout", "200").body().startsWith("{\"success\":false,"));
	}

	@Test
	public void proxiesPostAsForm() throws Exception {
		// the upstream sees the query pair first and the form pairs after, re-encoded in one body:
		// a=1&b=2+3&c=%C3%A8, where %C3%A8 is the UTF-8 form of è
		HttpResponse<String> r = send("POST", "/prove_php/run?a=1", "b=2+3&c=%C3%A8",
				"X-Proxy-Host", upstreamHost);
		assertEquals("POST /prove_php/run?a=1 null a=1&b=2+3&c=%C3%A8", r.body());

		// only GET and POST are forwarded; other methods get an error naming the method
		assertTrue(send("PUT", "/prove_php/run", "b=2", "X-Proxy-Host",
				upstreamHost).body().contains("\"error\":\"Unsupported method PUT\""));
	}

	@Test
	public void keepsLocalStorage() throws Exception {
		// reading before any set has happened reports failure
		assertTrue(send("GET", "/localstorage/get", null).body()
				.startsWith("{\"success\":false,"));
		assertEquals("{\"success\":true}",
				send("GET", "/localstorage/set?key=a&value=1", null).body());
		assertEquals("{\"success\":true}",
				send("POST", "/localstorage/set", "key=b&value=two%20words").body());
		assertEquals("{\"success\":true,\"RESULT\":{\"a\":\"1\",\"b\":\"two words\"}}",
				send("GET", "/localstorage/get", null).body());

		// sets that come at once all stay
		List<CompletableFuture<HttpResponse<String>>> sets = new ArrayList<>();
		// twenty sets are in flight together and join() waits for all, so a lost update shows as a
		// missing c key
		for (int i = 0; i < 20; i++)
			sets.add(client.sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
					+ port + "/localstorage/set?key=c" + i + "&value=" + i)).build(),
					BodyHandlers.ofString()));
		for (CompletableFuture<HttpResponse<String>> set : sets)
			set.join();
		String all = send("GET", "/localstorage/get", null).body();
		for (int i = 0; i < 20; i++)
			assertTrue(all.contains("\"c" + i + "\":\"" + i + "\""));

		// a set with no key is refused
		assertTrue(send("GET", "/localstorage/set?value=1", null).body()
				.startsWith("{\"success\":false,"));
		assertEquals("{\"success\":false,\"error\":\"unsupported request\"}",
				send("GET", "/localstorage/other", null).body());
	}
}
