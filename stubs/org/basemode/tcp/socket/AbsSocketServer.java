package org.basemode.tcp.socket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;

import org.baseutil.log.Log;

/**
 * Stand-in for the outside library org.basemode.tcp: listens on a port and serves each
 * connection with a new process on a thread of its own. Its threads keep the program alive.
 */
public abstract class AbsSocketServer {
	private final int port;
	private ServerSocket serverSocket;

	public AbsSocketServer(int port) {
		this.port = port;
	}

	/**
	 * Each connection gets a new processType made with args, and its process() runs.
	 */
	public void startAndProcess(Class<? extends AbsSocketProcess> processType, final Object... args) {
		final Constructor<?> constructor = constructorFor(processType, args);
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		new Thread("accept-" + port) {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						Socket socket = serverSocket.accept();
						final AbsSocketProcess process = (AbsSocketProcess) constructor.newInstance(args);
						process.socket = socket;
						new Thread("process-" + port) {
							public void run() {
								try {
									process.process();
								} catch (Exception e) {
									Log.err(e);
								} finally {
									process.close();
								}
							}
						}.start();
					} catch (Exception e) {
						if (!serverSocket.isClosed()) {
							Log.err(e);
						}
					}
				}
			}
		}.start();
	}

	public void close() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			Log.err(e);
		}
	}

	private static Constructor<?> constructorFor(Class<?> type, Object[] args) {
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			Class<?>[] params = constructor.getParameterTypes();
			boolean fits = params.length == args.length;
			for (int i = 0; fits && i < params.length; i++) {
				fits = args[i] == null || params[i].isInstance(args[i]);
			}
			if (fits) {
				constructor.setAccessible(true);
				return constructor;
			}
		}
		throw new IllegalArgumentException("no constructor of " + type.getName() + " takes these arguments");
	}
}
