package org.fenrania.sgip;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SGIP 1.2 命令: a 20-byte head (see {@link MsgHead}) and the body. SequenceNumber is the node
 * id, the time as MMDDhhmmss and a counter; an answer carries its request's.
 */
public class SGIP_Command {
	public final static long ID_SGIP_BIND = 0x1;
	public final static long ID_SGIP_BIND_RESP = 0x80000001L;
	public final static long ID_SGIP_SUBMIT = 0x3;
	public final static long ID_SGIP_SUBMIT_RESP = 0x80000003L;
	private final static AtomicLong counter = new AtomicLong();

	protected MsgHead head;
	protected byte[] bodybytes;
	protected int TotalLength;

	public SGIP_Command() {
	}

	/**
	 * A new command of nodeId, numbered with the time and the next counter value.
	 */
	public SGIP_Command(long nodeId, int bodyLength, int commandId) {
		this(new MsgHead(), bodyLength, commandId);
		putInt(head.Head, 8, nodeId);
		putInt(head.Head, 12, Long.parseLong(new SimpleDateFormat("MMddHHmmss").format(new Date())));
		putInt(head.Head, 16, counter.incrementAndGet());
	}

	public SGIP_Command(SGIP_Command command) {
		head = command.head;
		bodybytes = command.bodybytes;
		TotalLength = command.TotalLength;
	}

	/**
	 * A command with the SequenceNumber of msghead, as an answer to it.
	 */
	public SGIP_Command(MsgHead msghead, int bodyLength, int commandId) {
		head = new MsgHead();
		BytesCopy(msghead.Head, head.Head, 8, 19, 8);
		TotalLength = 20 + bodyLength;
		bodybytes = new byte[bodyLength];
		putInt(head.Head, 0, TotalLength);
		putInt(head.Head, 4, commandId);
	}

	/**
	 * Reads one whole command: a BindResp or a SubmitResp by its CommandID, any other as it is.
	 */
	public SGIP_Command read(InputStream inputStream) throws IOException {
		DataInputStream in = new DataInputStream(inputStream);
		MsgHead msghead = new MsgHead();
		in.readFully(msghead.Head);
		SGIP_Command command = new SGIP_Command(msghead, (int) getInt(msghead.Head, 0) - 20, (int) getInt(msghead.Head, 4));
		in.readFully(command.bodybytes);
		if (command.getCommandID() == ID_SGIP_BIND_RESP) {
			return new BindResp(command);
		}
		if (command.getCommandID() == ID_SGIP_SUBMIT_RESP) {
			return new SubmitResp(command);
		}
		return command;
	}

	public void write(OutputStream outputStream) throws Exception {
		byte[] frame = Arrays.copyOf(head.Head, TotalLength);
		BytesCopy(bodybytes, frame, 0, bodybytes.length - 1, 20);
		outputStream.write(frame);
	}

	public long getCommandID() {
		return getInt(head.Head, 4);
	}

	public int getTotalLength() {
		return TotalLength;
	}

	public long getSeqno_1() {
		return getInt(head.Head, 8);
	}

	public long getSeqno_2() {
		return getInt(head.Head, 12);
	}

	public long getSeqno_3() {
		return getInt(head.Head, 16);
	}

	public static byte IntToByte(int value) {
		return (byte) value;
	}

	/**
	 * Copies src[from..to], both included, into dest from index at.
	 */
	public static void BytesCopy(byte[] src, byte[] dest, int from, int to, int at) {
		System.arraycopy(src, from, dest, at, to - from + 1);
	}

	/**
	 * Writes value's low 4 bytes, big-endian, at index at.
	 */
	protected static void putInt(byte[] bytes, int at, long value) {
		for (int i = 0; i < 4; i++) {
			bytes[at + i] = (byte) (value >>> (24 - 8 * i));
		}
	}

	protected static long getInt(byte[] bytes, int at) {
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (bytes[at + i] & 0xff);
		}
		return value;
	}

	/**
	 * Writes value as ASCII into a field of width bytes at index at, zero-filled; returns the index
	 * after the field.
	 */
	protected int putString(String value, int at, int width) {
		byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, bodybytes, at, Math.min(bytes.length, width));
		return at + width;
	}
}
