import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

/**
 * A stand-in for the call-home collection server that profiles send HTTP messages to: it prints
 * each request's method, path and body and answers 200. Run: java stubs/CallHomeReceiver.java 8080
 */
public class CallHomeReceiver {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "\n" + body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
