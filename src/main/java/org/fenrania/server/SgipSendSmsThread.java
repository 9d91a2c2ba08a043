/*
 * SGIP implementation of the send worker. ConnectCheck sends a Bind with the configured node id
 * and credentials and accepts only a bind response with result 0. processSms writes a Submit for
 * each Sms and records it in the shared timeSmsCache under its three-part sequence number.
 * receviceSmsReport, on the reader thread, matches each submit response to that entry, builds a
 * PROCESSED SmsReport from the original Sms and the gateway result, and hands it to
 * SmsReportThread. A worker idle for more than 50 seconds requeues the message and closes itself
 * instead of sending.
 */
package org.fenrania.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.baseutil.log.Log;
import org.fenrania.reportcenter.SmsReportThread;
import org.fenrania.sgip.Bind;
import org.fenrania.sgip.BindResp;
import org.fenrania.sgip.SGIP_Command;
import org.fenrania.sgip.SGIP_Exception;
import org.fenrania.sgip.Submit;
import org.fenrania.sgip.SubmitResp;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;

public class SgipSendSmsThread extends SendSmsThread {

	/**
	 * Node id and credentials are read from configuration each time a worker is created.
	 */
	public long nodeID = SmsConfigUtil.getSmsSendSendNodeId();
	public String user = SmsConfigUtil.getSmsSendUser();
	public String password = SmsConfigUtil.getSmsSendPassWord();
	public String accSPId = SmsConfigUtil.getSmsSendAccSpId();
	
	/**
	 * Written only by processSms; it starts at construction, so the idle clock runs from before
	 * the connection is made.
	 */
	volatile long lastSendTime = System.currentTimeMillis();

	private final long idleOutTime = 50000; // 50 seconds
	
	public SgipSendSmsThread(LinkedBlockingQueue<Sms> cache, ConcurrentHashMap<String, SmsSendServer.SmsTime> timeSmsCache) {
		super(cache, timeSmsCache);
	}

	/**
	 * 发送一绑定消息，等待服务器相应
	 */
	public void ConnectCheck(InputStream inputStream, OutputStream outputStream)
			throws Exception {
		
		Bind command = new Bind(nodeID, 1, user, password); //该1，为1发送端，为2时接收端
		
		command.write(outputStream);
		SGIP_Command sgip = new SGIP_Command();
		SGIP_Command recevieCommand = sgip.read(inputStream);
		
		StringBuffer strBuf = new StringBuffer(32);
		strBuf.append(recevieCommand.getSeqno_1());
		strBuf.append('-');
		strBuf.append(recevieCommand.getSeqno_2());
		strBuf.append('-');
		strBuf.append(recevieCommand.getSeqno_3());
		
		Log.msg("["+Thread.currentThread().getName()+"]Receive(seqno=" + strBuf + ", 0x"
				+ Long.toHexString(recevieCommand.getCommandID()) + ", "
				+ recevieCommand.getTotalLength() + ", " + strBuf + ", "
				+ recevieCommand.getClass().getName() + ").");
		
		// Any reply other than a bind response, or a non-zero result, throws, which makes start()
		// close the socket and return false.
		if (recevieCommand.getCommandID() == SGIP_Command.ID_SGIP_BIND_RESP) {
			
			BindResp resp = (BindResp) recevieCommand;
			resp.readbody();
			int result = resp.getResult();
			if (result == 0) {
				Log.msg("["+Thread.currentThread().getName()+"]Succeed to bind.");
			} else {
				Log.err("["+Thread.currentThread().getName()+"]Failed to bind for result(" + result + ").");
				throw new RuntimeException("Failed to bind for result(" + result + ").");
			}
		} else {
			throw new RuntimeException("recevieCommand is not ID_SGIP_BIND_RESP...");
		}
	}

	@Override
	public void processSms(Sms sms, OutputStream outputStream) throws Exception {
		
		long ctime = System.currentTimeMillis();
		// If the gap since the last send exceeds 50000 ms, e.g. a message arriving 60 s after the
		// previous one, the message goes back on the shared queue (put blocks if it is full) and
		// this worker closes, so another worker, or a replacement started by the server's monitor,
		// sends it on a fresh connection.
		if(ctime - lastSendTime > idleOutTime){
			cache.put(sms);
			super.close();
			return;
		}else{
			lastSendTime = ctime;
		}
		Submit submit = getSubmit(sms);
		submit.write(outputStream);

		// The key is the three sequence parts joined by dashes, e.g. parts 100, 503 and 7 give
		// "100-503-7"; receviceSmsReport builds the response key the same way, so both must keep
		// one format.
		StringBuffer strBuf = new StringBuffer(32);
		strBuf.append(submit.getSeqno_1());
		strBuf.append('-');
		strBuf.append(submit.getSeqno_2());
		strBuf.append('-');
		strBuf.append(submit.getSeqno_3());
		
		// The entry is stored after the write, so a response can be read before it exists;
		// receviceSmsReport waits one second for that case.
		SmsSendServer.SmsTime smsTime = new SmsSendServer.SmsTime(ctime, sms);
		timeSmsCache.put(strBuf.toString(),smsTime);
		
		Log.msg("["+Thread.currentThread().getName()+"]Submit(phone=" + sms.getSendPhone() + " seqno=" + strBuf + "," + submit.getSPNumber()
					+ "," + submit.getUserCount() + "," + submit.getMessageLength() + ").");
	}
	
	
	@Override
	public void receviceSmsReport(InputStream inputStream) throws Exception {
		while(!isClose){
			SGIP_Command sgip = new SGIP_Command();
			SGIP_Command command = sgip.read(inputStream);
			
			StringBuffer strBuf = new StringBuffer(32);
			strBuf.append(command.getSeqno_1());
			strBuf.append('-');
			strBuf.append(command.getSeqno_2());
			strBuf.append('-');
			strBuf.append(command.getSeqno_3());
			
			Log.msg("["+Thread.currentThread().getName()+"]Receive(seqno=" + strBuf + ", 0x"
					+ Long.toHexString(command.getCommandID()) + ", "
					+ command.getTotalLength() + ", " + strBuf + ", "
					+ command.getClass().getName() + ").");
			
			if (command.getCommandID() == SGIP_Command.ID_SGIP_SUBMIT_RESP) {
				SubmitResp resp = (SubmitResp) command;
				resp.readbody();
				String seqno = strBuf.toString();
				SmsSendServer.SmsTime smsTime = timeSmsCache.get(seqno);
				// Covers a response read before processSms stored its entry; if one retry still
				// finds nothing, the response is logged and dropped.
				if(smsTime == null){
					Thread.sleep(1000);
					smsTime = timeSmsCache.get(seqno);
				}
				int result = resp.getResult();
				if(smsTime != null){
		
					SmsReport smsReport = new SmsReport();
					smsReport.setHost(smsTime.sms.getLocalHost());
					smsReport.setIsReport(smsTime.sms.getIsReport());
					smsReport.setIsStorage(smsTime.sms.getIsStorage());
					smsReport.setPort(smsTime.sms.getLocalPort());
					smsReport.setSmsId(smsTime.sms.getSmsId());
					smsReport.setSmsSeqno(seqno);
					smsReport.setStatus(SmsReport.PROCESSED);
					// The result is narrowed to a byte; 0 means the gateway accepted the
					// submission.
					smsReport.setResult((byte)result);
					if(result == 0){
						smsReport.setMsg("提交成功!");
					}else{
						smsReport.setMsg("网关处理失败!");
					}
					
					SmsReportThread.addReport(smsReport);
					
					// Matched entries are removed here; unmatched ones expire in the server's
					// two-minute sweep.
					timeSmsCache.remove(seqno);
				}else{
					Log.war("[" + Thread.currentThread().getName()+ "] Can't from timeSmsCachemap find : " + strBuf.toString());
				}
			}else{
				//TODO:其它SGIP指令按需要处理就可以了
				Log.msg("["+Thread.currentThread().getName()+"] Unknown command.");
			}
		}
	}
	
	private Submit getSubmit(Sms sms) throws SGIP_Exception{
		String spNumber = "10015888";
		String chargeNumber = "";
		// Each comma-separated phone gets the 86 prefix, e.g. "a,b" becomes "86a,86b", and
		// userCount is the number of entries after the split.
		String userNumbers = "86" + sms.getSendPhone().replace(",", ",86");
		String[] userNumber=userNumbers.split(",");
		int userCount = userNumber.length;
		String corpId = accSPId;
		String serviceType = "10015888";
		int feeType = 0;
		String feeValue = "";
		String givenValue = "0";
		int agentFlag = 1;
		int morelatetoMTFlag = 1;
		int priority = 2;
		String expireTime = "";
		String scheduleTime = "";
		// The report flag requested by the Sms is passed to the gateway unchanged.
		int reportFlag = sms.getIsReport();
		int tp_pid = 0;
		int tp_udhi = 0;
		int messageCoding = 15;
		int messageType = 0;
		String messageContent = sms.getMsg();
		// The length is the char count of the content string.
		int messageLength = messageContent.length();

		return new Submit(nodeID, spNumber, chargeNumber, userCount,
					userNumbers, corpId, serviceType, feeType, feeValue,
					givenValue, agentFlag, morelatetoMTFlag, priority,
					expireTime, scheduleTime, reportFlag, tp_pid, tp_udhi,
					messageCoding, messageType, messageLength, messageContent);
	}

}
