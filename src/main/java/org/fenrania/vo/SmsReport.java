/*
 * Describes the progress and outcome of one Sms, matched to it by smsId, together with a sequence
 * number, a host and port, and copies of the report and storage options. status holds one of the
 * codes 0 to 3, and result is read against SUCCESS.
 */
package org.fenrania.vo;

import org.basemode.tcp.ReadWriteAble;
import org.basemode.tcp.SerializationAble;

public class SmsReport implements ReadWriteAble
{
	private static final long serialVersionUID = 1L;
	/**
	 * A new report starts at PROCESS. Test treats PROCESSED and PROCESSANDRECEVIEREPORT as the
	 * states that carry result and msg.
	 */
	public static final byte PROCESS = 0;
	public static final byte PROCESSING = 1;
	public static final byte PROCESSED = 2;
	public static final byte PROCESSANDRECEVIEREPORT = 3;
	/**
	 * Zero is also the default result, so a report read before any result is set looks successful.
	 */
	public static final byte SUCCESS = 0;
	@SerializationAble
	private byte status=PROCESS;// 发送状态
	@SerializationAble
	private byte result=SUCCESS;// 成功返回失败代码
	@SerializationAble
	private String msg;// 成功返回MSGID
	@SerializationAble
	private String smsId;
	@SerializationAble
	private String smsSeqno;
	@SerializationAble
	private String host;
	@SerializationAble
	private int port;
	/**
	 * These defaults reuse the Sms constants, so both classes share the same 1/0 encoding, and a
	 * fresh report asks for neither option.
	 */
	@SerializationAble
	private byte isReport=Sms.NOTREPORT;// 是否要回复
	@SerializationAble
	private byte isStorage=Sms.NOTSTORAGE;// 是否需要缓存
	
	/**
	 * Omits msg and both option flags.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder("Seqno:");
		builder.append(smsSeqno).append(",smsId:").append(smsId).
		append(",status:").append(status).append(",result:").append(result).
		append(",host:").append(host).append(",port:")
		.append(port);
		return builder.toString();
	}
	
	public byte getIsReport() {
		return isReport;
	}
	public void setIsReport(byte isReport) {
		this.isReport = isReport;
	}
	public byte getIsStorage() {
		return isStorage;
	}
	public void setIsStorage(byte isStorage) {
		this.isStorage = isStorage;
	}
	public String getSmsId()
	{
		return smsId;
	}
	public void setSmsId(String smsId)
	{
		this.smsId = smsId;
	}
	public byte getStatus()
	{
		return status;
	}
	public void setStatus(byte status)
	{
		this.status = status;
	}
	public String getMsg()
	{
		return msg;
	}
	public void setMsg(String msg)
	{
		this.msg = msg;
	}
	public byte getResult()
	{
		return result;
	}
	public void setResult(byte result)
	{
		this.result = result;
	}
	public String getSmsSeqno()
	{
		return smsSeqno;
	}
	public void setSmsSeqno(String smsSeqno)
	{
		this.smsSeqno = smsSeqno;
	}
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
}
