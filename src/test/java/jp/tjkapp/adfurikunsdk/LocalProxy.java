/*
 * Tests open it in try-with-resources. The constructor loads the key store, starts an accept loop
 * on a daemon thread, then swaps the JVM-wide proxy selector, default TLS socket factory and
 * hostname verifier. close restores the three saved defaults and then closes the server socket,
 * which ends the loop. Requests are queued in arrival order on a blocking queue that the test
 * threads read.
 */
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sends every HTTP request of this JVM, whatever its host, to a proxy on this machine that records the
 * request (its line, headers and body) and answers 502 (no host reached), so no test leaves the machine.
 * An HTTPS request's tunnel ends here too, under a test certificate (proxy.p12) that this JVM trusts for any
 * host while the proxy is open; its request is recorded with its https://host address.
 */
public class LocalProxy implements Closeable {
	/**
	 * Recorded requests in arrival order; test threads read it while the accept loop adds to it.
	 */
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/**
	 * Port 0 takes any free port. It is bound to loopback with a backlog of 50, so only this
	 * machine can connect.
	 */
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	/**
	 * Captured at construction, before the constructor replaces them, so close can put them back.
	 */
	private final ProxySelector previous = ProxySelector.getDefault();
	private final SSLSocketFactory previousTls = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final HostnameVerifier previousHosts = HttpsURLConnection.getDefaultHostnameVerifier();
	private final SSLContext tls;

	public LocalProxy() throws IOException {
		try {
			// The same store supplies the key and certificate the tunnel presents and the trust
			// material the client side checks them against.
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(LocalProxy.class.getResourceAsStream("proxy.p12"), "localproxy".toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, "localproxy".toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		} catch (GeneralSecurityException e) {
			// Key store failures surface as IOException, the constructor's only checked exception.
			throw new IOException(e);
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Connections are handled one at a time. Closing the server makes accept throw,
				// the catch below swallows it, and the loop condition then ends the loop.
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						Socket answered = s;
						String request = read(s);
						if (request.startsWith("CONNECT ")) {
							// For "CONNECT host:443 HTTP/1.1", splitting on a space or colon
							// leaves the host at index 1.
							String host = request.split("[ :]")[1];
							s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
							// Wraps the connected socket in TLS on the server side; false leaves
							// closing the plain socket to the try block.
							SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(s, host, 443, false);
							tunnel.setUseClientMode(false);
							answered = tunnel;
							request = read(tunnel).replaceFirst(" ", " https://" + host);
						}
						requests.add(request);
						// Every request gets the same empty 502 with Connection: close, so no
						// client reuses the socket.
						answered.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
						answered.getOutputStream().flush();
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		// Daemon, so a proxy left open does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Every URI, whatever its scheme or host, is routed to this server.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// HttpsURLConnection clients then use the proxy's context, which trusts the proxy's
		// certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String host, SSLSession session) {
				return true; // every host's tunnel ends at this proxy
			}
		});
	}

	/** The request line, the headers and the body. */
	private static String read(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		StringBuilder request = new StringBuilder(in.readLine());
		int length = 0;
		// Headers run until the blank line. A Content-Length header, matched in any case, sets how
		// many body chars to read, and substring(15) skips its name and colon.
		for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
			request.append('\n').append(h);
			if (h.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(h.substring(15).trim());
			}
		}
		request.append('\n');
		// Reads up to length chars and stops early at end of stream; with no Content-Length,
		// length stays 0 and no body is read.
		for (int i = 0, c; i < length && (c = in.read()) >= 0; i++) {
			request.append((char) c);
		}
		return request.toString();
	}

	public void close() throws IOException {
		// The defaults go back first; closing the socket then makes the pending accept throw and
		// ends the loop.
		ProxySelector.setDefault(previous);
		HttpsURLConnection.setDefaultSSLSocketFactory(previousTls);
		HttpsURLConnection.setDefaultHostnameVerifier(previousHosts);
		server.close();
	}
}
