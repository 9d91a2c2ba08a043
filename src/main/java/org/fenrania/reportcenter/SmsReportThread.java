/*
 * Buffers outgoing SmsReport objects in a queue bounded at 2000 and sends them one at a time over
 * a pooled connection to the configured report host and port. addReport blocks while the queue is
 * full, and an interrupt while waiting drops that report silently. The run loop keeps a report
 * that failed to send and retries it on a fresh client after closing the broken one, so the next
 * report is taken from the queue only after the previous one was sent.
 */
package org.fenrania.reportcenter;

import java.util.concurrent.LinkedBlockingQueue;

import org.basemode.tcp.socket.MultiplexingSocketClient;
import org.baseutil.log.Log;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.SmsReport;

public class SmsReportThread implements Runnable{

	private static LinkedBlockingQueue<SmsReport> blockingQueue = new LinkedBlockingQueue<SmsReport>(2000);
	
	public static void addReport(SmsReport report){
		try {
			blockingQueue.put(report);
		} catch (InterruptedException e) {
		}
	}
	
	@Override
	public void run() {
		// The last argument caps the pool at five clients, as the log line reports.
		MultiplexingSocketClient multiplexingSocketClient = MultiplexingSocketClient.create(SmsConfigUtil.getSmsReportHost(), SmsConfigUtil.getSmsReportPort(), 5);
		
		Log.msg("create MultiplexingSocketClient,[hist:"+SmsConfigUtil.getSmsReportHost()+",port:"+SmsConfigUtil.getSmsReportPort()+",maxClientCount:"+5);
		try {
			MultiplexingSocketClient.SocketClient socketClient = multiplexingSocketClient.getClient();	//获取连接
			// A report that could not be sent is kept and sent again on the next connection.
			SmsReport smsReport = null;
			while(true){
				try {
					// After a failure socketClient is null, so this pass fetches a new client
					// before resending the kept report.
					if(socketClient == null) {
						socketClient = multiplexingSocketClient.getClient();
					}
					if(smsReport == null) {
						smsReport = blockingQueue.take();
					}
					socketClient.send(smsReport); //发送smsReport数据
					smsReport = null;
				} catch (Exception e) {
					Log.err(e);
					if(socketClient != null) {
						socketClient.close(); //关闭连接
						multiplexingSocketClient.putClient(null);	//从连接池中移除
						socketClient = null;
					}
				}
			}
			
		} catch (Exception e) {
			// Reached only if the first getClient call throws; failures inside the loop are
			// handled by the inner catch.
			Log.err(e);
			Log.war("SmsReportThread is Error,Can't getClient");
		}
	}

}
