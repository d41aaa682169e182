/*
 * Replacement server for the service that engine/Connector talks to (the real one can't be reached here).
 * HTTPS on 127.0.0.1:443 for both hosts the app names (https://service.example and https://files.docstore.example);
 * the JVM's hosts file and trust store point them here (see the README). It speaks the JSON-RPC and REST shapes the
 * client uses, keeps its data in memory, checks passwords, PINs and tokens, and answers errors with the texts that
 * Connector.readServiceError maps. It sends no SMS or mail: what it would send goes to the outbox (see outbox()).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server
{
	/** A JSON-RPC method of the service. */
	public interface Method
	{
		void call(Call call) throws Exception;
	}

	/** A REST or file path of the service: answers the exchange itself. */
	public interface Route
	{
		void handle(HttpExchange exchange, String path, Map<String, String> query) throws Exception;
	}

	/** An error the service answers with; its text is what Connector.readServiceError matches. */
	public static final class Fail extends RuntimeException
	{
		public Fail(String text)
		{
			super(text);
		}
	}

	public static final String HOST_FILES = "files.docstore.example";

	static final Map<String, Method> METHODS = new HashMap<>();
	/** path prefix -> route; looked up longest prefix first. */
	static final Map<String, Route> ROUTES = new LinkedHashMap<>();

	private static HttpsServer sServer;
	private static JSONObject sData;
	private static final Map<String, String> OUTBOX = new HashMap<>();
	private static final Map<String, Integer> SENT = new HashMap<>();

	private Server()
	{
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() throws Exception
	{
		if (sServer != null)
			return;
		System.setProperty("java.awt.headless", "true");
		sData = new JSONObject(new String(java.nio.file.Files.readAllBytes(Paths.get(System.getProperty("server.data"))), StandardCharsets.UTF_8));
		Users.register();
		Cases.register();
		Events.register();
		Services.register();
		Files.register();

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("server.keystore")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Robolectric later puts Conscrypt first among the JVM's security providers, and the JDK's TLS, set up
		// lazily, would then fail on curves Conscrypt lacks: set it up now, before the app's sandbox starts.
		context.createSSLEngine();

		int port = Integer.getInteger("server.port", 443);
		String address = System.getProperty("server.address", "127.0.0.1");
		HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", Server::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		sServer = server;
		log("listening on " + address + ":" + port);
	}

	/** The reference data file (stubs/server/data.json). */
	public static JSONObject data()
	{
		return sData;
	}

	/** The app's version state the service answers (data.json "app": block 0 none, 1 out of date, 2 locked, 3 down). */
	public static void setAppBlock(int block, String blockText) throws JSONException
	{
		synchronized (Store.LOCK)
		{
			sData.getJSONObject("app").put("block", block).put("blockText", blockText);
		}
	}

	/** What the service would have sent to an address (e-mail or phone) last: an SMS code, a PIN, a password. */
	public static synchronized String outbox(String address)
	{
		return OUTBOX.get(address);
	}

	/** How many messages the service would have sent to an address. */
	public static synchronized int outboxCount(String address)
	{
		return SENT.getOrDefault(address, 0);
	}

	static synchronized void send(String address, String text)
	{
		OUTBOX.put(address, text);
		SENT.merge(address, 1, Integer::sum);
		log("outbox " + address + ": " + text);
		String file = System.getProperty("server.outbox");
		if (file != null)
		{
			try (PrintWriter out = new PrintWriter(new FileWriter(file, StandardCharsets.UTF_8, true)))
			{
				out.println(address + "\t" + text);
			}
			catch (IOException e)
			{
				log("outbox file: " + e);
			}
		}
	}

	static void log(String text)
	{
		System.out.println("[server " + java.time.LocalTime.now() + "] " + text);
	}

	private static void handle(HttpExchange exchange)
	{
		try
		{
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			Map<String, String> query = parseQuery(uri.getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host != null && host.startsWith(HOST_FILES))
				path = "//" + HOST_FILES + path;
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if ("POST".equals(exchange.getRequestMethod()) && (contentType == null || !contentType.startsWith("multipart/")
					&& !contentType.startsWith("application/x-www-form-urlencoded")))
			{
				rpc(exchange);
				return;
			}
			Route route = null;
			String best = "";
			for (Map.Entry<String, Route> entry : ROUTES.entrySet())
			{
				if (path.startsWith(entry.getKey()) && entry.getKey().length() > best.length())
				{
					best = entry.getKey();
					route = entry.getValue();
				}
			}
			if (route == null)
			{
				reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (Store.LOCK)
			{
				route.handle(exchange, path, query);
			}
		}
		catch (Fail e)
		{
			quietly(exchange, 400, e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			quietly(exchange, 500, "method error: " + e);
		}
		finally
		{
			exchange.close();
		}
	}

	private static void rpc(HttpExchange exchange) throws IOException, JSONException
	{
		String method = "";
		JSONObject result;
		try
		{
			JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			method = request.optString("method");
			JSONObject params = request.optJSONObject("params");
			Method handler = METHODS.get(method);
			if (handler == null)
				throw new Fail("method error");
			Call call = new Call(method, params == null ? new JSONObject() : params, exchange.getRequestURI().getPath());
			synchronized (Store.LOCK)
			{
				handler.call(call);
			}
			result = call.result.put("status", "ok");
		}
		catch (Fail e)
		{
			result = error(method, e.getMessage()).getJSONObject("result");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = error(method, "method error: " + e).getJSONObject("result");
		}
		log(method + " -> " + result.optString("status") + ("ok".equals(result.optString("status")) ? "" : " " + result.optJSONArray("params")));
		reply(exchange, 200, "application/json", new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** An error answer on a REST or file path: the JSON error body the client parses on a non-2xx code. */
	private static void quietly(HttpExchange exchange, int code, String text)
	{
		try
		{
			reply(exchange, code, "application/json", error("", text).toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			log("reply failed: " + e);
		}
	}

	static JSONObject error(String method, String text) throws JSONException
	{
		JSONObject error = new JSONObject().put("method", method).put("data", text);
		JSONObject result = new JSONObject().put("status", "error")
				.put("params", new JSONArray().put(new JSONObject().put("error", error)));
		return new JSONObject().put("result", result);
	}

	static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
	}

	static void replyResult(HttpExchange exchange, JSONObject result) throws IOException, JSONException
	{
		reply(exchange, 200, "application/json", new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static Map<String, String> parseQuery(String raw)
	{
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty())
			return map;
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}
}
