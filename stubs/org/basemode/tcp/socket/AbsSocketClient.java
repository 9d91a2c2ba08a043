package org.basemode.tcp.socket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

/**
 * Stand-in for the outside library org.basemode.tcp: one connection to host:port that sends
 * objects; failures come as unchecked exceptions.
 */
public abstract class AbsSocketClient {
	private final String host;
	private final int port;
	protected Socket socket;

	public AbsSocketClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void connect() {
		try {
			socket = new Socket(host, port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void sendData(Object data) {
		DataCodec.write(socket, data);
	}

	public void close() {
		DataCodec.close(socket);
	}
}
