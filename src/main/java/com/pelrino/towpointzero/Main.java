package com.pelrino.towpointzero;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Main {

	// Main program
	public static void main(String[] args) {

		try {
			// test if called from command line with parameters
			if (args.length != 2) {
				throw new Exception(
						"invalid usage! usage: java -jar package.jar <port> <path_to_base_path>");
			}

			// parse all parameters
			int port2Listen = Integer.parseInt(args[0]);
			String basePath = args[1];

			// build an url to open the browser
			String address2Open = "http://127.0.0.1:" + port2Listen + "/";

			// try to open automatically the browser
			try {
				Desktop.getDesktop().browse(
						new URI(address2Open));
			} catch (Exception e) {
				System.out
						.println("impossibile aprire automaticamente il browser, apri manualmente il browser e vai all'indirizzo "
								+ address2Open);
			}

			// create the main HTTP servers and all his handlers, on this machine only
			HttpServer server = HttpServer.create(
					new InetSocketAddress(InetAddress.getLoopbackAddress(), port2Listen), 0);

			// answer to all proxied requests
			HttpContext apiContext = server.createContext("/api",
					new MyProxyHandler());
			apiContext.getFilters().add(new ParameterFilter());

			HttpContext provePhpContext = server.createContext("/prove_php",
					new MyProxyHandler());
			provePhpContext.getFilters().add(new ParameterFilter());

			// answer to all backend local storage requests
			HttpContext localStorageContext = server.createContext("/localstorage",
					new MyBackendHandler(basePath));
			localStorageContext.getFilters().add(new ParameterFilter());

			// answer to all webserver requests
			server.createContext("/",
					new MyWebServerHandler(basePath));

			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	// /// PROXY Handler implement mainly a switch for /api or /prove_php
	/// comunications
	static class MyProxyHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange t) throws IOException {
			String response2Send = "";
			try {
				// catch all headers
				Headers h = t.getRequestHeaders();
				Iterator headersEntries = h.entrySet().iterator();

				// catch the X-Proxy-Host header
				String gotoHost = h.getFirst("X-Proxy-Host");

				// throw an exception if not present
				if ((gotoHost == null) || (gotoHost.length() == 0)) {
					throw new IOException("missing \" header X-Proxy-Host");
				}

				// assemble the new URL with X-Proxy-Host and current URI
				String url2Load = "http://" + gotoHost + t.getRequestURI();

				// catch the X-Proxy-Timeout header
				String timeoutConfig = h.getFirst("X-Proxy-Timeout");
				int timeout = 1000; // define default timeout if not set

				// if present set the timeout for this request
				if ((timeoutConfig != null) && (timeoutConfig.length() > 0)) {
					timeout = Integer.parseInt(timeoutConfig);
				}

				// define all timeouts (connection + read)
				RequestConfig config = RequestConfig.custom()
						.setConnectTimeout(timeout)
						.setConnectionRequestTimeout(timeout)
						.setSocketTimeout(timeout).build();

				// create a HTTP client with defined timeouts
				CloseableHttpClient httpclient = HttpClientBuilder.create()
						.setDefaultRequestConfig(config).build();

				// is it a GET request?
				if (t.getRequestMethod().equals("GET")) {
					// build the request and forward the X- headers
					HttpGet httpGet = new HttpGet(url2Load);
					while (headersEntries.hasNext()) {
						Map.Entry thisEntry = (Map.Entry) headersEntries.next();
						String tmpHeader = thisEntry.getKey().toString();
						String tmpValue = h.getFirst(tmpHeader);
						if (tmpHeader.startsWith("X-")) {
							httpGet.setHeader(tmpHeader, tmpValue);
						}
					}

					// execute the HTTP GET request
					CloseableHttpResponse response1 = httpclient
							.execute(httpGet);
					try {
						// read the response as string
						response2Send = EntityUtils.toString(response1
								.getEntity());
						EntityUtils.consume(response1.getEntity());
					} finally {
						response1.close();
					}
				} else {
					// is it a POST request?
					if (t.getRequestMethod().equals("POST")) {
						// build the request and forward the X- headers
						HttpPost httpPost = new HttpPost(url2Load);
						while (headersEntries.hasNext()) {
							Map.Entry thisEntry = (Map.Entry) headersEntries
									.next();
							String tmpHeader = thisEntry.getKey().toString();
							String tmpValue = h.getFirst(tmpHeader);
							if (tmpHeader.startsWith("X-")) {
								httpPost.setHeader(tmpHeader, tmpValue);
							}
						}

						// collect the ParameterFilter results from t
						Map<String, Object> params = (Map<String, Object>) t
								.getAttribute("parameters");

						// set the all post parameters
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						for (Map.Entry<String, Object> entry : params
								.entrySet()) {
							if (entry.getValue() != null)
								nvps.add(new BasicNameValuePair(entry.getKey(),
										entry.getValue().toString()));
						}
						httpPost.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));

						// execute the HTTP POST request
						CloseableHttpResponse response1 = httpclient
								.execute(httpPost);
						try {
							// read the response as string
							response2Send = EntityUtils.toString(response1
									.getEntity());
							EntityUtils.consume(response1.getEntity());
						} finally {
							response1.close();
						}
					} else {
						throw new IOException("Unsupported method "
								+ t.getRequestMethod());
					}
				}

				// release the client and its connections
				httpclient.close();
			} catch (Exception e) {
				response2Send = new Gson().toJson(String.valueOf(e.getMessage()));
				response2Send = "{\"success\":false,\"sw\":{\"V\":\"ND\"},\"UID\":\"ND\",\"error\":"
						+ response2Send
						+ ",\"setup\":{\"serial\":\"ND\",\"name\":\"ND\"}}";
			}

			// adjust response headers
			t.getResponseHeaders().set("Access-Control-Allow-Methods",
					"POST,GET");
			t.getResponseHeaders().set("Access-Control-Max-Age", "1000");
			t.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
			t.getResponseHeaders().set("Access-Control-Allow-Origin",
					"http://127.0.0.1:" + t.getLocalAddress().getPort());
			t.getResponseHeaders().set("Content-Type", "application/json");
			t.sendResponseHeaders(200, response2Send.getBytes().length);

			// return response
			OutputStream os = t.getResponseBody();
			os.write(response2Send.getBytes());
			os.close();
		}
	}

	// /// Backend storage manager
	static class MyBackendHandler implements HttpHandler {
		static String basePath;
		static String LocalStoragePath;

		// create the handler
		public MyBackendHandler(String mybasePath) {
			basePath = mybasePath;
			LocalStoragePath = basePath + "/LocalStorage.dat";
		}

		@Override
		public synchronized void handle(HttpExchange t) throws IOException {
			String response2Send = "";

			try {
				// is a localstorage get?
				if (t.getRequestURI().getPath().contains("localstorage/get")) {
					// retrieve current local storage content
					Map map;
					try (FileInputStream fis = new FileInputStream(LocalStoragePath);
							ObjectInputStream ois = new ObjectInputStream(fis)) {
						map = (Map) ois.readObject();
					}

					// assemble the response as json map
					Gson gson = new Gson();
					String json = gson.toJson(map);
					response2Send = "{\"success\":true,\"RESULT\":" + json
							+ "}";
				} else {
					// is a localstorage set?
					if (t.getRequestURI().getPath().contains("localstorage/set")) {
						// collect the ParameterFilter results from t
						Map<String, Object> params = (Map<String, Object>) t
								.getAttribute("parameters");

						// collect the key and value
						String key = params.get("key").toString();
						String value = params.get("value").toString();

						// load current localstorage to map
						Map map;
						try (FileInputStream fis = new FileInputStream(
								LocalStoragePath);
								ObjectInputStream ois = new ObjectInputStream(fis)) {
							map = (Map) ois.readObject();
						} catch (FileNotFoundException e) {
							// if file does not exists start from a blank map
							map = new HashMap();
						}

						// add current data to map
						map.put(key, value);

						// save all to local storage file
						FileOutputStream fos = new FileOutputStream(
								LocalStoragePath);
						ObjectOutputStream oos = new ObjectOutputStream(fos);
						oos.writeObject(map);
						oos.close();

						response2Send = "{\"success\":true}";

					} else {
						throw new Exception("unsupported request");
					}
				}
			} catch (Exception e) {
				response2Send = new Gson().toJson(String.valueOf(e.getMessage()));
				response2Send = "{\"success\":false,\"error\":"
						+ response2Send + "}";
			}

			t.sendResponseHeaders(200, response2Send.getBytes().length);
			OutputStream os = t.getResponseBody();
			os.write(response2Send.getBytes());
			os.close();
		}

	}

	// /// WEB SERVER Handler implement the web server
	static class MyWebServerHandler implements HttpHandler {

		static String basePath;

		// create the handler
		public MyWebServerHandler(String mybasePath) {
			basePath = mybasePath;
		}

		@Override
		public void handle(HttpExchange t) throws IOException {

			// retrieve the path
			String path2Load = basePath + "/index.html";
			if (t.getRequestURI().getPath().equals("/")) {
				path2Load = basePath + "/index.html";
			} else {
				path2Load = basePath + t.getRequestURI().getPath();
			}

			// refuse paths that leave the base directory
			Path baseDir = Paths.get(basePath).toAbsolutePath().normalize();
			if (!Paths.get(path2Load).toAbsolutePath().normalize().startsWith(baseDir)) {
				throw new IOException("forbidden path " + t.getRequestURI().getPath());
			}

			// define some headers
			boolean binaryContent = false;
			String contentType = "text/html";

			if (path2Load.endsWith(".css"))
				contentType = "text/css";
			if (path2Load.endsWith(".js"))
				contentType = "application/javascript";
			if (path2Load.endsWith(".jpg")) {
				contentType = "image/jpeg";
				binaryContent = true;
			}
			if (path2Load.endsWith(".png")) {
				contentType = "image/png";
				binaryContent = true;
			}
			if (path2Load.endsWith(".svg")) {
				contentType = "image/svg+xml";
				binaryContent = true;
			}
			if (path2Load.endsWith(".gif")) {
				contentType = "image/gif";
				binaryContent = true;
			}
			if (path2Load.endsWith(".woff")) {
				contentType = "application/x-font-woff";
				binaryContent = true;
			}

			byte[] response2send;

			if (binaryContent) {
				response2send = readFile(path2Load);
				t.getResponseHeaders().set("Content-Type", contentType);
			} else {
				response2send = readFile(path2Load, StandardCharsets.UTF_8);
				t.getResponseHeaders().set("Content-Type", contentType);
			}

			t.sendResponseHeaders(200, response2send.length);
			OutputStream os = t.getResponseBody();
			os.write(response2send);
			os.close();
		}

		// content loaders
		static byte[] readFile(String path, Charset encoding) throws IOException {

			return Files.readAllBytes(Paths.get(path));
		}

		static byte[] readFile(String path) throws IOException {

			return Files.readAllBytes(Paths.get(path));
		}
	}

}
