package org.basemode.tcp.socket;

import java.net.Socket;

/**
 * Stand-in for the outside library org.basemode.tcp: serves one connection that an
 * {@link AbsSocketServer} accepted, on a thread of its own.
 */
public abstract class AbsSocketProcess {
	Socket socket;

	public abstract void process();

	/**
	 * Blocks until an object of the type has come; the end of the stream throws.
	 */
	public <T> T readData(Class<T> type) {
		return DataCodec.read(socket, type);
	}

	public void sendData(Object data) {
		DataCodec.write(socket, data);
	}

	public void close() {
		DataCodec.close(socket);
	}

	public String getRemoteHost() {
		return socket.getInetAddress().getHostAddress();
	}
}
