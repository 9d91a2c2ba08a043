/*
 * Runs a socket server on the configured report port that receives SmsReport objects and routes
 * them by status. A gateway-processed (PROCESSED) report is forwarded at once, and if it succeeded
 * it is also parked in reportCache under its seqno. A later PROCESSANDRECEVIEREPORT report with
 * the same seqno takes the parked report out, copies its result, message and status onto it, and
 * forwards that instead. Forwarding in reportSendClient sends the report back to the host and port
 * it carries and/or updates the database, depending on its flags. A sweeper thread drops cached
 * entries older than five minutes, after which a matching final report is ignored.
 */
package org.fenrania.reportcenter;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.basemode.tcp.socket.AbsSocketClient;
import org.basemode.tcp.socket.AbsSocketProcess;
import org.basemode.tcp.socket.AbsSocketServer;
import org.baseutil.log.Log;
import org.fenrania.db.SmsDbUtil;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;

public class SmsReportCenter implements Runnable {

	/**
	 * Read once at class load; run() binds the receive server to this port.
	 */
	private static int SmsRepotRecevicePort = SmsConfigUtil.getSmsReportPort();
//	接收SmsSendServer发送来的回执，并根据回执信息，做相关处理
	
	private static final ConcurrentHashMap<String, ReportTime> reportCache = new ConcurrentHashMap<String, ReportTime>();
	
	public static void main(String[] args) {
		
		Log.getInstance().setSubroot("SmsReportCenter");
		Log.getInstance().setDebug(true);
		Log.getInstance().setLogable(true);
		
		Log.getInstance().start();
		
		Log.msg("SmsReportCenter start...");
		
		// main only sets up logging; run() on its own thread starts the server and the cache
		// sweeper.
		new Thread(new SmsReportCenter()).start();
	}

	public static class SmsReportRecevieServer extends AbsSocketServer{

		public SmsReportRecevieServer(int port) {
			super(port);
		}
		
	}
	
	public static class SmsReportReceviceServerProcess extends AbsSocketProcess{

		@Override
		public void process() {
			try{
				while(true){
					// readData blocks for the next object on this connection; any failure lands in
					// the catch, which closes this connection and ends its loop.
					SmsReport report = readData(SmsReport.class);
					Log.msg("Recevice report for :"+report );
					if(report.getStatus() == SmsReport.PROCESSANDRECEVIEREPORT){//web服务处理
						// remove rather than get, so each cached report is completed at most once;
						// a seqno not in the cache (never cached, failed or already expired) is
						// ignored.
						ReportTime reportTime = reportCache.remove(report.getSmsSeqno());
						if(reportTime != null){
							SmsReport cacheReport = reportTime.smsReport;
							// The cached report keeps its routing fields (host, port, flags) from
							// the first report; only result, message and status come from the new
							// one.
							cacheReport.setResult(report.getResult());
							cacheReport.setMsg(report.getMsg());
							cacheReport.setStatus(SmsReport.PROCESSANDRECEVIEREPORT);
							reportSendClient(cacheReport);
						}
					}else if(report.getStatus() == SmsReport.PROCESSED){//网关处理
						// Only successful submissions wait for a final report; a failure is
						// already final and is just forwarded.
						if(report.getResult() == SmsReport.SUCCESS){
							reportCache.put(report.getSmsSeqno(), new ReportTime(System.currentTimeMillis(), report));
						}
						reportSendClient(report);
					}else{
						Log.war("Can't process report:"+report);
					}
				}
			}catch (Exception e) {
				Log.err(e);
				close();
				return;
			}
		}
		
	}
	
	@Override
	public void run() {
		SmsReportRecevieServer recevieServer = new SmsReportRecevieServer(SmsRepotRecevicePort);
		recevieServer.startAndProcess(SmsReportReceviceServerProcess.class);
		// The sweeper thread is started only once startAndProcess has returned.
		new Thread(new ReportCacheProcess()).start();
	}
	
	/**
	 * Pairs a cached report with the millisecond time it was cached, which the sweeper compares
	 * with its five-minute limit.
	 */
	public static class ReportTime{
		public final long time;
		public final SmsReport smsReport;
		public ReportTime(long time,SmsReport smsReport){
			this.time = time;
			this.smsReport = smsReport;
		}
	}
	
	public static class SmsReportSendClient extends AbsSocketClient{
		public SmsReportSendClient(String host, int port) {
			super(host, port);
		}
	}
	
	/**
	 * Delivery and storage are independent: a failed socket send is only logged, and the database
	 * update still runs if the storage flag is set. Each report opens and closes its own
	 * connection.
	 */
	public static void reportSendClient(SmsReport report){
		if(report.getIsReport() == Sms.ISREPORT){
			SmsReportSendClient client = null;
			try{
				client = new SmsReportSendClient(report.getHost(), report.getPort());
				client.connect();
				client.sendData(report);
			}catch (Exception e) {
				Log.war("Send Report fail:"+e.getMessage());
			}finally{
				if(client != null)client.close();
			}
		}
		if(report.getIsStorage() == Sms.ISSTORAGE){
			SmsDbUtil.updateStatus(report);
		}
	}

	public static class ReportCacheProcess implements Runnable{

		@Override
		public void run() {
			while(true){
				Iterator<Entry<String, ReportTime>> iterator = reportCache.entrySet().iterator();
				while(iterator.hasNext()){
					Entry<String, ReportTime> entry = iterator.next();
					ReportTime reportTime = entry.getValue();
					// 300000 ms is five minutes; with a pass every 60 seconds an entry lives
					// between five and about six minutes.
					if(System.currentTimeMillis() - reportTime.time > 300000){
						//超过5分钟的
						reportCache.remove(entry.getKey());
					}
				}
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
