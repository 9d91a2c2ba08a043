package org.fenrania.sgip;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 提交命令 SUBMIT: SPNumber (21), ChargeNumber (21), UserCount (1), UserNumber (21 each),
 * CorpId (5), ServiceType (10), FeeType (1), FeeValue (6), GivenValue (6), AgentFlag (1),
 * MorelatetoMTFlag (1), Priority (1), ExpireTime (16), ScheduleTime (16), ReportFlag (1),
 * TP_pid (1), TP_udhi (1), MessageCoding (1), MessageType (1), MessageLength (4),
 * MessageContent, Reserve (8).
 */
public class Submit extends SGIP_Command {
	private final static int FixedLength = 123;
	private final String SPNumber;
	private final int UserCount;
	private final int MessageLength;

	/**
	 * userNumbers holds userCount numbers separated by commas. The content is encoded by
	 * messageCoding (8: UCS2, 15: GBK, others: one byte a character), and MessageLength is the
	 * encoded length, whatever messageLength says.
	 */
	public Submit(long nodeId, String spNumber, String chargeNumber, int userCount, String userNumbers,
			String corpId, String serviceType, int feeType, String feeValue, String givenValue, int agentFlag,
			int morelatetoMTFlag, int priority, String expireTime, String scheduleTime, int reportFlag, int tp_pid,
			int tp_udhi, int messageCoding, int messageType, int messageLength, String messageContent) {
		super(nodeId, FixedLength + 21 * userCount + encode(messageContent, messageCoding).length,
				(int) ID_SGIP_SUBMIT);
		byte[] content = encode(messageContent, messageCoding);
		SPNumber = spNumber;
		UserCount = userCount;
		MessageLength = content.length;
		int at = putString(chargeNumber, putString(spNumber, 0, 21), 21);
		bodybytes[at++] = IntToByte(userCount);
		String[] numbers = userNumbers.split(",");
		for (int i = 0; i < userCount; i++) {
			at = putString(numbers[i], at, 21);
		}
		at = putString(serviceType, putString(corpId, at, 5), 10);
		bodybytes[at++] = IntToByte(feeType);
		at = putString(givenValue, putString(feeValue, at, 6), 6);
		bodybytes[at++] = IntToByte(agentFlag);
		bodybytes[at++] = IntToByte(morelatetoMTFlag);
		bodybytes[at++] = IntToByte(priority);
		at = putString(scheduleTime, putString(expireTime, at, 16), 16);
		bodybytes[at++] = IntToByte(reportFlag);
		bodybytes[at++] = IntToByte(tp_pid);
		bodybytes[at++] = IntToByte(tp_udhi);
		bodybytes[at++] = IntToByte(messageCoding);
		bodybytes[at++] = IntToByte(messageType);
		putInt(bodybytes, at, MessageLength);
		System.arraycopy(content, 0, bodybytes, at + 4, MessageLength);
	}

	private static byte[] encode(String messageContent, int messageCoding) {
		Charset charset = messageCoding == 15 ? Charset.forName("GBK")
				: messageCoding == 8 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1;
		return messageContent.getBytes(charset);
	}

	public String getSPNumber() {
		return SPNumber;
	}

	public int getUserCount() {
		return UserCount;
	}

	public int getMessageLength() {
		return MessageLength;
	}
}
