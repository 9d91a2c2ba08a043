/*
 * Relays sms from sending clients to send nodes over two socket servers, and also starts a report
 * center thread from main. Each client connection carries one sms, which is stamped with the
 * sender's host. The sms is queued on first if marked rapid, otherwise on second, and is also
 * passed to SmsDbUtil when marked for storage. Each send node connection loops forever, always
 * taking from first before second, and pushes sms to that node. Both queues are static and shared
 * by all connections.
 */
package org.fenrania.distribute;

import java.util.concurrent.LinkedBlockingQueue;

import org.basemode.tcp.socket.AbsSocketProcess;
import org.basemode.tcp.socket.AbsSocketServer;
import org.baseutil.log.Log;
import org.fenrania.db.SmsDbUtil;
import org.fenrania.reportcenter.SmsReportCenter;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;

public class SmsDistributeCenter {
	private static int SmsReceviceServerPort 					= SmsConfigUtil.getSmsDistributeClientPort();
	private static int SmsSendNodeServerPort 					= SmsConfigUtil.getSmsDistributeRecevicePort();
	/**
	 * When false, incoming sms are refused and both queues are emptied.
	 */
	private static volatile boolean isSend						= true;
	private static LinkedBlockingQueue<Sms> first 				= new LinkedBlockingQueue<>(2000);
	private static LinkedBlockingQueue<Sms> second 				= new LinkedBlockingQueue<>(2000);
	
	public static void main(String[] args) {
		Log.getInstance().setSubroot("SmsDistributeCenter");
		Log.getInstance().setDebug(true);
		Log.getInstance().setLogable(true);
		Log.getInstance().start();
		Log.msg("SmsDistributeCenter start...");
		new SmsDistributeCenter().start();
		Log.msg("SmsReportCenter start...");
		new Thread(new SmsReportCenter()).start();
	}
	
	public void start() {
		SmsReceviceServer receviceServer = new SmsReceviceServer(SmsReceviceServerPort);
		receviceServer.startAndProcess(SmsReceviceServerProcess.class);
		Log.msg("SmsReceviceServer start...");
		
		SmsSendNodeServer sendNodeServer = new SmsSendNodeServer(SmsSendNodeServerPort);
		sendNodeServer.startAndProcess(SmsSendNodeServerProcess.class);
		Log.msg("SmsSendNodeServer start...");
	}
	
	private class SmsReceviceServer extends AbsSocketServer{

		public SmsReceviceServer(int port) {
			super(port);
		}
		
	}
	
	private class SmsSendNodeServer extends AbsSocketServer {

		public SmsSendNodeServer(int port) {
			super(port);
		}
		
	}
	
	public static class SmsReceviceServerProcess extends AbsSocketProcess{

		@Override
		public void process() {
			Sms sms = this.readData(Sms.class);
			// The sender's address is stored on the sms, so the send side can tell which host
			// submitted it.
			sms.setLocalHost(this.getRemoteHost());
			Log.msg("recevice sms :"+sms.toString());
			try {
				// put blocks once 2000 sms wait on that queue, holding this client connection
				// until a send node takes one.
				if(isSend) {
					if(sms.getIsRapidly() == Sms.ISRAPIDLY) {
						first.put(sms);
					}else {
						second.put(sms);
					}
					// Storage is requested only for accepted sms, and a full SmsDbUtil queue
					// blocks here too.
					if(sms.getIsStorage() == Sms.ISSTORAGE) {
						SmsDbUtil.saveSms(sms);
					}
				}else {
					// While refusing, every incoming connection also drops whatever is still
					// queued.
					if(first.size()>0) {
						first.clear();
					}
					
					if(second.size() > 0) {
						second.clear();
					}
					
					Log.war("SmsDistributeCenter not accept sms sned...");
				}
				
			} catch (Exception e) {
				Log.err(e);
			}
			this.close();
		}
		
	}
	
	
	public static class SmsSendNodeServerProcess extends AbsSocketProcess{

		@Override
		public void process() {
			// The order of the polls gives rapid sms priority: second is read only when first is
			// empty. With both empty the loop sleeps 2 seconds before checking again.
			while(true) {
				Sms sms = first.poll();
				if(sms == null) {
					sms = second.poll();
				}
				if(sms == null) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Log.err(e);
					}
					continue;
				}
				
				try {
					this.sendData(sms);
				} catch (Exception e) {
					// The failed sms goes back on its queue for the next send node.
					Log.err(e);
					try {
						(sms.getIsRapidly() == Sms.ISRAPIDLY ? first : second).put(sms);
					} catch (InterruptedException e1) {
						Log.err(e1);
					}
					// The sms is put back at the tail of its queue, behind any sms queued
					// meanwhile. Closing and breaking then ends this node's loop.
					this.close();
					break;
				}
			}
		}
		
	}

}
