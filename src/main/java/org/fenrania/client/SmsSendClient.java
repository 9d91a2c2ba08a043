/*
 * Sends each Sms to a remote host over its own short-lived socket connection, and listens on a
 * local port for delivery reports that it passes to a caller-supplied callback. A client is built
 * through createClient, which also builds the report server on receivePort. Reports can arrive
 * only after start has run, and close shuts that server down. sendSms writes the receive port into
 * each sms before sending it.
 */
package org.fenrania.client;

import org.basemode.tcp.socket.AbsSocketClient;
import org.basemode.tcp.socket.AbsSocketProcess;
import org.basemode.tcp.socket.AbsSocketServer;
import org.fenrania.util.SmsReportCallback;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;

public class SmsSendClient {
	private final String sendHost;
	private final int sendPort;
	private final int receivePort;
	private final SmsReportCallback callback;
	private final SmsReportReceiveServer receiveServer;
	/**
	 * Both flags are written only inside synchronized start and close, so repeated calls become
	 * no-ops; volatile lets other threads read them.
	 */
	private volatile boolean isClose;
	private volatile boolean isStart;
	
	private SmsSendClient(String sendHost, int sendPort, final int receivePort,final  SmsReportCallback callback) {
		this.sendHost 			= sendHost;
		this.sendPort 			= sendPort;
		this.receivePort  		= receivePort;
		this.callback 			= callback;
		this.receiveServer 		= new SmsReportReceiveServer(this.receivePort);
	}
	
	public static SmsSendClient createClient(String sendHost, int sendPort, final int receivePort,final  SmsReportCallback callback) {
		return new SmsSendClient(sendHost,sendPort, receivePort, callback);
	}
	
	public synchronized void start() {
		// isStart is set only after startAndProcess returns, so if that call throws, a later start
		// tries again.
		if(isStart) {
			return ;
		}
		this.receiveServer.startAndProcess(Process.class, callback);
		isStart = true;
	}
	
	public synchronized void close() {
		if(isClose) {
			return ;
		}
		receiveServer.close();
		isClose = true;
	}
	
	public void sendSms(Sms sms) {
		// Each call connects, sends and closes its own SendClient, so concurrent sends share no
		// socket state.
		SendClient sendClient = new SendClient(sendHost, sendPort);
		sendClient.connect();
		// The receive port must be set before sendData, because the sms is written out as it
		// stands at that moment.
		sms.setLocalPort(this.receivePort);
		sendClient.sendData(sms);
		sendClient.close();
	}
	
	private static class SendClient extends AbsSocketClient{

		public SendClient(String host, int port) {
			super(host, port);
		}
		
	}
	
	public static class SmsReportReceiveServer extends AbsSocketServer {

		public SmsReportReceiveServer(int receivePort) {
			super(receivePort);
		}
		
	}
	
	public static class Process extends AbsSocketProcess{

		private final SmsReportCallback callback;
		
		public Process(SmsReportCallback callback) {
			this.callback = callback;
		}
		
		@Override
		public void process() {
			//reportStatus
			SmsReport smsReport = readData(SmsReport.class);
			// One report is read per connection, handed to the callback and the connection closed;
			// a callback that blocks holds this connection open.
			callback.callback(smsReport);
			close();
		}
		
	}
	
	

}
