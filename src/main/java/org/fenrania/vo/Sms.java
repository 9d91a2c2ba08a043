/*
 * Carries one outgoing text message, its sender-side origin host and port, and three on/off
 * options. Fields marked SerializationAble are the ones flagged for the tcp layer's ReadWriteAble
 * handling. The byte constants pair each option as 1 for on and 0 for off.
 */
package org.fenrania.vo;

import org.basemode.tcp.ReadWriteAble;
import org.basemode.tcp.SerializationAble;

public class Sms implements ReadWriteAble
{
	private static final long serialVersionUID = 1L;
	public static final byte ISREPORT = 1;
	public static final byte NOTREPORT = 0;
	public static final byte ISSTORAGE = 1;
	public static final byte NOTSTORAGE = 0;
	public static final byte ISRAPIDLY = 1;
	public static final byte NOTRAPIDLY = 0;
	@SerializationAble
	private String smsId;// 内部短信ID
	@SerializationAble
	private String sendPhone;// 手机号
	@SerializationAble
	private String msg;// 短信内容
	/**
	 * All three option flags start at 0, so an Sms left unset asks for no report, no storage and
	 * no rapid send.
	 */
	@SerializationAble
	private byte isReport = 0;// 是否要求回执
	@SerializationAble
	private byte isStorage = 0;// 是否需要缓存，默认否
	@SerializationAble
	private byte isRapidly = 0;// 是否需要快发，默认否
	@SerializationAble
	private int localPort;// 来源端口
	@SerializationAble
	private String localHost;// 来源IP
	
	/**
	 * Lists the id, phone, text, host and port, and leaves out the three option flags.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder("smsId:");
		builder.append(smsId).append(",sendPhone:").append(sendPhone).append(",msg:").append(msg).
		append(",localHost:").append(localHost).append(",localPort").append(localPort);
		return builder.toString();
	}
	
	public String getLocalHost()
	{
		return localHost;
	}

	public void setLocalHost(String localHost)
	{
		this.localHost = localHost;
	}

	public int getLocalPort()
	{
		return localPort;
	}

	public void setLocalPort(int localPort)
	{
		this.localPort = localPort;
	}

	public byte getIsRapidly()
	{
		return isRapidly;
	}

	/**
	 * Any byte is stored as given, though only the 1 and 0 constants are defined for this option.
	 */
	public void setIsRapidly(byte isRapidly)
	{
		this.isRapidly = isRapidly;
	}

	public String getSmsId()
	{
		return smsId;
	}

	public void setSmsId(String smsId)
	{
		this.smsId = smsId;
	}

	public String getSendPhone()
	{
		return sendPhone;
	}

	public void setSendPhone(String sendPhone)
	{
		this.sendPhone = sendPhone;
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public byte getIsReport()
	{
		return isReport;
	}

	public void setIsReport(byte isReport)
	{
		this.isReport = isReport;
	}

	public byte getIsStorage()
	{
		return isStorage;
	}

	public void setIsStorage(byte isStorage)
	{
		this.isStorage = isStorage;
	}
}
