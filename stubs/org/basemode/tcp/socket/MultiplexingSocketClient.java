package org.basemode.tcp.socket;

import java.io.UncheckedIOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.baseutil.log.Log;

/**
 * Stand-in for the outside library org.basemode.tcp: a pool of at most maxClientCount
 * connections to host:port.
 */
public class MultiplexingSocketClient {
	private static final long RETRY_MILLIS = 3000;
	private final String host;
	private final int port;
	private final Semaphore places;
	private final LinkedBlockingQueue<SocketClient> idle = new LinkedBlockingQueue<SocketClient>();

	private MultiplexingSocketClient(String host, int port, int maxClientCount) {
		this.host = host;
		this.port = port;
		this.places = new Semaphore(maxClientCount);
	}

	public static MultiplexingSocketClient create(String host, int port, int maxClientCount) {
		return new MultiplexingSocketClient(host, port, maxClientCount);
	}

	/**
	 * Waits for a free place, then hands out an idle client or connects a new one, retrying until
	 * the server answers.
	 */
	public SocketClient getClient() {
		places.acquireUninterruptibly();
		SocketClient client = idle.poll();
		while (client == null) {
			try {
				client = new SocketClient(host, port);
				client.connect();
			} catch (UncheckedIOException e) {
				client = null;
				Log.war("Can't connect " + host + ":" + port + " (" + e.getMessage() + "), retry...");
				try {
					Thread.sleep(RETRY_MILLIS);
				} catch (InterruptedException ie) {
					places.release();
					throw new IllegalStateException(ie);
				}
			}
		}
		return client;
	}

	/**
	 * Gives a client back; a closed one, or null, only frees its place.
	 */
	public void putClient(SocketClient client) {
		if (client != null && !client.socket.isClosed()) {
			idle.offer(client);
		}
		places.release();
	}

	public static class SocketClient extends AbsSocketClient {

		SocketClient(String host, int port) {
			super(host, port);
		}

		public void send(Object data) {
			sendData(data);
		}

		public <T> T read(Class<T> type) {
			return DataCodec.read(socket, type);
		}
	}
}
