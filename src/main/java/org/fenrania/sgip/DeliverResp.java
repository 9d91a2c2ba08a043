/*
 * Builds the SGIP reply to a DELIVER command, command ID 0x80000004, whose first body byte carries
 * the result code, set in the constructor or later through SetResult. write copies header and body
 * into one buffer of TotalLength bytes and sends it with a single write.
 */
package org.fenrania.sgip;

import java.io.OutputStream;

/**
 * 接收短消息命令 DELIVER 的应答命令。
 */
public class DeliverResp extends SGIP_Command
{

	private int Result;
	private final static int CommandLength = 9;
	private final static int CommandID = 0x80000004;

	public DeliverResp(long sequence, int result)
	{
		super(sequence, CommandLength, CommandID);
		bodybytes[0] = SGIP_Command.IntToByte(result);
	}

	public DeliverResp(SGIP_Command sgip_command)
	{
		super(sgip_command);
	}

	public DeliverResp(MsgHead msghead)
	{
		super(msghead, CommandLength, CommandID);
	}

	public void SetResult(int result)
	{
		Result = result;
		bodybytes[0] = SGIP_Command.IntToByte(Result);
	}

	public void write(OutputStream outputStream) throws Exception
	{
		byte[] body = new byte[TotalLength];
		SGIP_Command.BytesCopy(head.Head, body, 0, 19, 0);
		SGIP_Command.BytesCopy(bodybytes, body, 0, TotalLength - 20 - 1, 20);
		outputStream.write(body);
	}

}
