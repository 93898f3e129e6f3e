/*
 * Stand-in for the game's web server at EWGAMEURL, which is not here (a game's server is not
 * rebuilt). JDK only: java stubs/ScoreServer.java [port], from the project root; port 8080 by
 * default, on 127.0.0.1.
 *   /loadscore.php  the ten best of stubs/scores.txt (a name and a score a line), best first, as
 *                   "1. NAME|1200||2. ..."
 *   /register.php   always NO: a licence server's stand-in refuses.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

	public static void main (String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/loadscore.php", exchange -> answer(exchange, scores()));
		server.createContext("/register.php", exchange -> answer(exchange, "NO"));
		server.start();
		System.out.println("game server stand-in on http://127.0.0.1:" + port);
	}

	static String scores () throws IOException {
		List<String[]> entries = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs", "scores.txt"), StandardCharsets.UTF_8)) {
			line = line.trim();
			int space = line.lastIndexOf(' ');
			if (space > 0) entries.add(new String[] { line.substring(0, space).trim(), line.substring(space + 1) });
		}
		entries.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));

		StringBuilder body = new StringBuilder();
		for (int i = 0; i < Math.min(10, entries.size()); i++) {
			body.append(i + 1).append(". ").append(entries.get(i)[0]).append('|').append(entries.get(i)[1]).append("||");
		}
		return body.toString();
	}

	static void answer (HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
