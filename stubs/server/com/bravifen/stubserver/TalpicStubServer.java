/*
 * Stand-in for the Talpic app's own server, which can't be had: not the real thing. A small
 * in-memory server that speaks the app's framing (4-byte little-endian length, then the fixed32
 * code and id of net/ProtobufPacket and the message) on this machine only, and serves the images
 * of its seeded tags and banners over HTTP on the next port.
 */
package com.bravifen.stubserver;

import com.bravifen.model.protoBuf.TalpicC2S_Message.TCS_Notify;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Role;
import com.bravifen.net.ProtobufPacket;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on the loopback address, one thread per connection. Every request is handled under the
 * store's lock; pushes (TCS_Notify, id 0) go to the user's main connection, the one that opened
 * its stream with privilege 7.
 */
public class TalpicStubServer {

	public static final int DEFAULT_PORT = 5233;
	static final int MAIN_PRIVILEGE = 7;
	private static final int MAX_FRAME = 64 << 20;

	final StubStore store = new StubStore(this);
	private final StubRequests requests = new StubRequests(store);
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	/** uid -> the main connection it is logged in on; guarded by store */
	private final Map<Long, Conn> mains = new HashMap<Long, Conn>();
	private ServerSocket serverSocket;
	private Thread acceptThread;
	private HttpServer http;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		TalpicStubServer server = new TalpicStubServer();
		server.start(port);
		System.out.println("Talpic stand-in server listening on "
				+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + ", images over HTTP on port "
				+ server.http.getAddress().getPort());
		server.acceptThread.join();
	}

	/** Listens on port, and serves the seeded images over HTTP on port + 1 (any free port for 0). */
	public synchronized void start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port == 0 ? 0 : port + 1), 0);
		http.createContext("/", this::serveImage);
		synchronized (store) {
			store.seed("http://localhost:" + http.getAddress().getPort());
		}
		http.start(); // after seed: the images map is only read from here on
		final ServerSocket ss = serverSocket;
		acceptThread = new Thread("stub-server-accept") {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						Conn c = new Conn(ss.accept());
						conns.add(c);
						Thread t = new Thread(c, "stub-server-conn");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
		if (http != null) {
			http.stop(0);
		}
		for (Conn c : conns) {
			c.close();
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Answers GET of a seeded file (image or package); anything else is not found. */
	private void serveImage(HttpExchange exchange) throws IOException {
		byte[] png = store.images.get(exchange.getRequestURI().getPath());
		if (png == null || !"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".png")
					? "image/png" : "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
		}
		exchange.close();
	}

	/** Puts up a new version of the banners, as the server's staff would; no request of the app can. */
	public void renewBanners() {
		synchronized (store) {
			store.bannerVersion++;
		}
	}

	/** Gives a user a role (Editor, Manager or Normal); no request of the app can. */
	public void setRole(long uid, TM_Role role) {
		synchronized (store) {
			store.user(uid).role = role;
		}
	}

	/** Binds a connection to a user (0: logged out). Called under the store's lock. */
	void bind(Conn c, long uid) {
		if (c.uid != 0 && mains.get(c.uid) == c) {
			mains.remove(c.uid);
		}
		c.uid = uid;
		c.offlineSent = null;
		if (uid != 0 && c.privilege == MAIN_PRIVILEGE) {
			mains.put(uid, c);
		}
	}

	/** Pushes to the user's main connection; false when the user is away. Under the store's lock. */
	boolean push(long uid, TM_Message m) {
		Conn c = mains.get(uid);
		return c != null && c.send(0, TCS_Notify.newBuilder().addMessage(m).build());
	}

	/** One client connection: its stream privilege, its user and the offline messages last sent. */
	final class Conn implements Runnable {
		private final Socket socket;
		private final OutputStream out;
		int privilege;
		long uid;
		List<TM_Message> offlineSent;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = new BufferedOutputStream(socket.getOutputStream());
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[4];
				while (true) {
					in.readFully(head);
					int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
					if (length < 8 || length > MAX_FRAME) {
						throw new IOException("bad frame length " + length);
					}
					byte[] body = new byte[length];
					in.readFully(body);
					// The registry maps the code to its message type; an unknown code throws.
					ProtobufPacket request = ProtobufPacket.decode(body);
					MessageLite answer;
					synchronized (store) {
						answer = requests.handle(this, request.getData());
					}
					if (!send(request.getId(), answer)) {
						break;
					}
				}
			} catch (IOException e) {
				// peer closed, or a bad frame: drop the connection as the app does
			} catch (RuntimeException e) {
				System.err.println("stand-in server: dropping a connection: " + e);
			} finally {
				close();
			}
		}

		/**
		 * Writes one frame: length, code, id (all little-endian), message. The connection is
		 * closed outside the write lock, so no thread waits for the store while holding it.
		 */
		boolean send(int id, MessageLite message) {
			try {
				int code = ProtobufPacket.newInstance(id, message).getCode();
				byte[] data = message.toByteArray();
				ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
				head.putInt(8 + data.length).putInt(code).putInt(id);
				synchronized (out) {
					out.write(head.array());
					out.write(data);
					out.flush();
				}
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
			if (conns.remove(this)) {
				synchronized (store) {
					bind(this, 0);
				}
			}
		}
	}
}
