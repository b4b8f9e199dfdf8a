package jp.tjkapp.adfurikunsdk;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends every HTTP request of this JVM, whatever its host, to a proxy on this machine that records the
 * request (its line, headers and body) and answers 502 (no host reached), so no test leaves the machine.
 */
public class LocalProxy implements Closeable {
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final ProxySelector previous = ProxySelector.getDefault();

	public LocalProxy() throws IOException {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
						StringBuilder request = new StringBuilder(in.readLine());
						int length = 0;
						for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
							request.append('\n').append(h);
							if (h.toLowerCase().startsWith("content-length:")) {
								length = Integer.parseInt(h.substring(15).trim());
							}
						}
						request.append('\n');
						for (int i = 0, c; i < length && (c = in.read()) >= 0; i++) {
							request.append((char) c);
						}
						requests.add(request.toString());
						s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	public void close() throws IOException {
		ProxySelector.setDefault(previous);
		server.close();
	}
}
