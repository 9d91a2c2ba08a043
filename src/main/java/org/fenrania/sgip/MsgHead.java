package org.fenrania.sgip;

/**
 * SGIP 消息头: MessageLength, CommandID and the three parts of SequenceNumber, 4 bytes each,
 * big-endian.
 */
public class MsgHead {
	public byte[] Head = new byte[20];
}
