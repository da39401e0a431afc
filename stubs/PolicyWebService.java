/*
 * Stand-in for the policy web service (commando.php) and, beside it, the agency: answers the
 * commands login, getuserprefs, getandroidstrings and notify from an account file, and refuses a
 * request whose user or password is not the account's. See account.txt for the file's sections.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PolicyWebService {

	/** The account's sections, each a list of lines, in the order of the file. */
	private final Map<String, List<String>> sections = new LinkedHashMap<>();
	private final Map<String, String> policy = new LinkedHashMap<>();
	private final HttpServer server;
	public final Agency agency;
	/** Each host that a notify command named, in the order received. */
	public final List<String> alertedHosts = new CopyOnWriteArrayList<>();
	/** The command of each request, in the order received. */
	public final List<String> commands = new CopyOnWriteArrayList<>();
	/** The form parameters of each request, in the order received. */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

	/** Starts the web service and its agency on free ports of this machine. */
	public PolicyWebService(Path accountFile) throws IOException {
		String section = "";
		for (String line : Files.readAllLines(accountFile, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				section = line.trim();
				sections.put(section, new ArrayList<>());
			} else {
				sections.get(section).add(line);
			}
		}
		for (String entry : lines("[policy]")) {
			policy.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
		}
		Map<String, String> categories = new HashMap<>();
		for (String entry : lines("[categories]")) {
			categories.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
		}
		agency = new Agency(policy.get("user"), policy.get("password"), categories);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL that HttpUtils' setting takes. */
	public String baseUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() throws IOException {
		server.stop(0);
		agency.stop();
	}

	private List<String> lines(String section) {
		return sections.getOrDefault(section, new ArrayList<>());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String query = exchange.getRequestURI().getQuery();
		String command = query == null ? "" : parse(query).getOrDefault("command", "");
		commands.add(command);
		requests.add(form);
		String answer;
		if (!exchange.getRequestURI().getPath().endsWith("/commando.php")) {
			answer = "|response|-404 No such page|";
		} else if (!policy.get("user").equals(form.get("user")) || !policy.get("password").equals(form.get("password"))) {
			answer = "|response|-401 Invalid user or password|";
		} else if (command.equals("login")) {
			StringBuilder pairs = new StringBuilder("|response|+200 OK|");
			for (Map.Entry<String, String> entry : policy.entrySet()) {
				pairs.append(entry.getKey()).append('|').append(entry.getValue()).append('|');
			}
			answer = pairs + "agencyserver|" + server.getAddress().getAddress().getHostAddress() + "|agencyport|" + agency.getPort() + "|";
		} else if (command.equals("getuserprefs")) {
			answer = data("[soallows]", "[sodenies]", "[emailaccounts]");
		} else if (command.equals("getandroidstrings")) {
			answer = data("[android]", "[androidapps]");
		} else if (command.equals("notify")) {
			for (String host : form.getOrDefault("urllist", "").split("\r\n")) {
				if (!host.isEmpty()) alertedHosts.add(host);
			}
			answer = "+230 Alert processed.";
		} else {
			answer = "|response|-400 Unknown command|";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The sections' lines, one answer line each, under a "data" key. */
	private String data(String... names) {
		StringBuilder answer = new StringBuilder("|response|+200 OK|data|");
		for (String name : names) {
			answer.append(name).append('\n');
			for (String line : lines(name)) {
				answer.append(line).append('\n');
			}
		}
		return answer.append('|').toString();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<>();
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}
}
