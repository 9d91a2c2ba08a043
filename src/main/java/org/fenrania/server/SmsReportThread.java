/*
 * Queues SMS reports from any thread and forwards them, one at a time, over a socket client taken
 * from a local multiplexing pool. addReport fills the shared static queue and run drains it in an
 * endless loop.
 */
package org.fenrania.server;

import java.util.concurrent.LinkedBlockingQueue;

import org.basemode.tcp.socket.MultiplexingSocketClient;
import org.baseutil.log.Log;
import org.fenrania.vo.SmsReport;

public class SmsReportThread implements Runnable{

	/**
	 * Bounded to 2000 entries, so put blocks producers while the queue is full.
	 */
	private static LinkedBlockingQueue<SmsReport> blockingQueue = new LinkedBlockingQueue<SmsReport>(2000);
	
	public static void addReport(SmsReport report){
		// If the caller is interrupted while waiting, the report is not queued.
		try {
			blockingQueue.put(report);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		
		MultiplexingSocketClient multiplexingSocketClient = MultiplexingSocketClient.create("127.0.0.1",9003, 5);
		Log.msg("create MultiplexingSocketClient,[hist:"+"127.0.0.1"+",port:"+9003+",maxClientCount:"+5);
		
		try {
			MultiplexingSocketClient.SocketClient socketClient = multiplexingSocketClient.getClient();
			// A report that could not be sent is kept and sent again on the next connection.
			SmsReport report = null;
			do{
				try{
					if(socketClient == null){
						socketClient = multiplexingSocketClient.getClient();
					}
					if(report == null){
						report = blockingQueue.take();
					}
					socketClient.send(report);
					report = null;
				}catch (Exception e) {
					Log.err(e);
					if(socketClient != null){
						// After a failure the client is dropped so the next pass fetches a new
						// one, while report stays set for a retry.
						socketClient.close();
						multiplexingSocketClient.putClient(null);
						socketClient = null;
					}
				}
			}while(true);
		} catch (Exception e) {
			// Reached when the first getClient call throws, which ends the thread.
			Log.err(e);
			Log.war("SmsReportThread is Error,Can't getClient");
		}
		
	}
	
}
