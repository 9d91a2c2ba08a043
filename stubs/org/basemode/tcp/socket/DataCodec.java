package org.basemode.tcp.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.basemode.tcp.SerializationAble;

/**
 * Stand-in for the outside library org.basemode.tcp: how its sockets carry an object. Each field
 * marked @SerializationAble travels, sorted by name: a byte, an int, or a String as a presence
 * byte and modified UTF-8. Failures, the end of the stream too, come as unchecked exceptions.
 */
final class DataCodec {

	private DataCodec() {
	}

	static void write(Socket socket, Object data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (Field field : fields(data.getClass())) {
				Object value = field.get(data);
				if (field.getType() == byte.class) {
					out.writeByte((Byte) value);
				} else if (field.getType() == int.class) {
					out.writeInt((Integer) value);
				} else {
					out.writeBoolean(value != null);
					if (value != null) {
						out.writeUTF((String) value);
					}
				}
			}
			socket.getOutputStream().write(bytes.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static <T> T read(Socket socket, Class<T> type) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			T data = type.getDeclaredConstructor().newInstance();
			for (Field field : fields(type)) {
				if (field.getType() == byte.class) {
					field.setByte(data, in.readByte());
				} else if (field.getType() == int.class) {
					field.setInt(data, in.readInt());
				} else {
					field.set(data, in.readBoolean() ? in.readUTF() : null);
				}
			}
			return data;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already gone
		}
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(SerializationAble.class)) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		fields.sort(Comparator.comparing(Field::getName));
		return fields;
	}
}
