// Stand-in for the vendor's licence server (utils/server/license/ServerRestClient): refuses every call.
package standin.licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens on 127.0.0.1 and answers the licence, event and utilization calls with a refusal: 401
 * without an "ApiKey id:key" authorization, 403 for any id and key (this server knows none), 405
 * for a method the path does not take and 404 for any other path. Point the program at it with
 * -Dselmevik.licence.server=http://127.0.0.1:PORT.
 */
public class LicenceServer {

	private final HttpServer server;

	public LicenceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (InputStream body = exchange.getRequestBody()) {
			body.readAllBytes();
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		int status;
		String message;
		if (!path.equals("/server/license") && !path.startsWith("/server/utilization")) {
			status = 404;
			message = "no such resource " + path;
		} else if (path.equals("/server/license") ? !method.equals("GET") && !method.equals("POST") : !method.equals("POST")) {
			status = 405;
			message = method + " not allowed on " + path;
		} else if (authorization == null || !authorization.startsWith("ApiKey ") || !authorization.contains(":")) {
			status = 401;
			message = "missing licence id and key";
		} else {
			String licenceId = authorization.substring("ApiKey ".length(), authorization.indexOf(':'));
			status = 403;
			message = "licence id '" + licenceId + "' or its key is not valid";
		}
		byte[] answer = ("{\"status\":\"REFUSED\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		LicenceServer licenceServer = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Licence server stand-in (refuses every call) at " + licenceServer.getAddress());
	}
}
