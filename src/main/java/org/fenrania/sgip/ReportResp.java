/*
 * Builds the SGIP reply to a REPORT command, command ID 0x80000005, putting the result code into
 * the first body byte from the constructor or SetResult. write assembles header and body into one
 * TotalLength buffer and sends it in one write.
 */
package org.fenrania.sgip;

import java.io.OutputStream;

/**
 * 状态报告命令 REPORT 的应答命令。
 */
public class ReportResp extends SGIP_Command {
	/**
	 * 命令长度
	 */
	private final static int CommandLength = 9;
	/**
	 * 命令ID
	 */
	private final static int CommandID = 0x80000005;
	/**
	 * 结果
	 */
	private int Result;

	public ReportResp(long sequence, int result) {
		super(sequence, CommandLength, CommandID);
		Result = result;
		bodybytes[0] = SGIP_Command.IntToByte(result);
	}

	public ReportResp(MsgHead msghead) {
		super(msghead, CommandLength, CommandID);
	}

	public void SetResult(int result) {
		Result = result;
		bodybytes[0] = SGIP_Command.IntToByte(result);
	}

	public void write(OutputStream outputStream) throws Exception {
		byte[] body = new byte[TotalLength];
		SGIP_Command.BytesCopy(head.Head, body, 0, 19, 0);
		SGIP_Command.BytesCopy(bodybytes, body, 0, TotalLength - 20 - 1, 20);
		outputStream.write(body);
	}

}
