/*
 * Stand-in for the chat server, for running the client on this machine; it is not the real server.
 * Usage: java stubs/ChatServer.java PORT SCRIPT OBJECTS
 * Listens on loopback. To each client it sends the lines of SCRIPT in order ("wait N" pauses N ms
 * instead), prints every line the client sends, and answers a "K" line with one "O" line holding
 * an entry for each asked key "$name$" whose picture OBJECTS/name.png exists.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ChatServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		List<String> script = Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8);
		File objects = new File(args[2]);
		try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
			System.out.println("listening on " + server.getLocalSocketAddress());
			while (true) {
				Socket client = server.accept();
				PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
				new Thread(() -> play(script, out)).start();
				new Thread(() -> answer(client, out, objects)).start();
			}
		}
	}

	private static void play(List<String> script, PrintWriter out) {
		try {
			for (String line : script) {
				if (line.startsWith("wait ")) {
					Thread.sleep(Long.parseLong(line.substring(5).trim()));
				} else if (!line.isEmpty()) {
					synchronized (out) {
						out.println(line);
					}
				}
			}
		} catch (InterruptedException e) {
		}
	}

	private static void answer(Socket client, PrintWriter out, File objects) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("client: " + line);
				if (line.startsWith("K\t")) {
					StringBuilder entries = new StringBuilder();
					for (String key : line.substring(2).split(",")) {
						File picture = new File(objects, key.replace("$", "") + ".png");
						if (key.length() > 2 && picture.isFile()) {
							StringBuilder body = new StringBuilder();
							for (byte b : Files.readAllBytes(picture.toPath())) {
								body.append('~').append(b & 0xFF);
							}
							entries.append(entries.length() > 0 ? "^" : "").append(key).append("=1=3600=0=0=").append(body);
						}
					}
					if (entries.length() > 0) {
						synchronized (out) {
							out.println("O\t" + entries);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("client gone: " + e);
		}
	}
}
