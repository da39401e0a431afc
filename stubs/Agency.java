/*
 * Stand-in for the agency, the URL category server: ICA 1.0 over TCP, as AgencyConnection speaks
 * it. It greets, takes "USER <name>" and "PASS <PolicyManager.hashAccountId(password)>" for its
 * one account, refuses any other, then answers each URL with "+220 <url> +<category>" from its
 * table of hosts (category 0 for a host it does not know).
 */
package stubs;

import com.zenrivio.android.familyprotection.policy.PolicyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Agency implements Runnable {

	private final ServerSocket server;
	private final String user;
	private final String passwordHash;
	private final Map<String, String> categories;
	private final List<Socket> sessions = new CopyOnWriteArrayList<>();

	/** Starts serving on a free port of this machine. */
	public Agency(String user, String password, Map<String, String> categories) throws IOException {
		this.user = user;
		this.passwordHash = PolicyManager.hashAccountId(password);
		this.categories = categories;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "Agency stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** Closes every open session, as an agency that drops its clients. */
	public void closeSessions() throws IOException {
		for (Socket session : sessions) session.close();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket client = server.accept();
				sessions.add(client);
				Thread session = new Thread(() -> serve(client), "Agency session");
				session.setDaemon(true);
				session.start();
			}
		} catch (IOException closed) {
			// stopped
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			send(out, "+200 ICA 1.0 agency ready");
			boolean knownUser = false;
			boolean loggedIn = false;
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				String request = new String(buffer, 0, count, StandardCharsets.UTF_8).trim();
				if (!request.startsWith("ICA 1.0:")) {
					send(out, "-500 Not ICA 1.0");
					return;
				}
				request = request.substring("ICA 1.0:".length());
				if (request.startsWith("USER ")) {
					knownUser = request.substring(5).equals(user);
					send(out, knownUser ? "+210 User accepted" : "-510 Unknown user");
				} else if (request.startsWith("PASS ")) {
					loggedIn = knownUser && request.substring(5).equals(passwordHash);
					send(out, loggedIn ? "+211 Logged in" : "-511 Login refused");
					if (!loggedIn) return;
				} else if (!loggedIn) {
					send(out, "-530 Not logged in");
					return;
				} else {
					send(out, "+220 " + request + " +" + categoryOf(request));
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private String categoryOf(String url) {
		try {
			String host = new URI(url).getHost().toLowerCase();
			if (host.startsWith("www.")) host = host.substring(4);
			return categories.getOrDefault(host, "0");
		} catch (Exception e) {
			return "0";
		}
	}

	private static void send(OutputStream out, String answer) throws IOException {
		out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
