/*
 * Entry point of the sending process. main starts maxSendThread workers of the configured
 * sendClass, all sharing the cache queue of Sms and the timeSmsCache of submitted messages. It
 * also starts a monitor that every 30 seconds replaces dead workers and drops timeSmsCache entries
 * older than two minutes. run() reads Sms objects from the distribute host over a pooled client
 * and puts them on the cache queue, while SmsReportThread forwards the resulting reports; main
 * then waits on the run() thread.
 */
package org.fenrania.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.basemode.tcp.socket.MultiplexingSocketClient;
import org.baseutil.log.Log;
import org.fenrania.reportcenter.SmsReportThread;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;

public class SmsSendServer implements Runnable{

	private static final List<Thread> group = new ArrayList<Thread>();
	private static final LinkedBlockingQueue<Sms> cache = new LinkedBlockingQueue<Sms>(2000);
	private static final ConcurrentHashMap<String, SmsTime> timeSmsCache = new ConcurrentHashMap<String, SmsTime>();
	/**
	 * A configured value of 0 or less falls back to 2 workers.
	 */
	private static final int maxSendThread =  SmsConfigUtil.getSmsSendMaxThreads() > 0  ? SmsConfigUtil.getSmsSendMaxThreads() : 2;
	
	//TODO: SendSmsThread，可根据配置，运行时加载不同的SendSmsThread子类
	private static final Class<?> sendClass = SmsConfigUtil.getSendClass();
	
	public static void main(String[] args) {
		if (args != null && args.length > 0) {
			Log.getInstance().setSubroot(args[0]);
		} else {
			Log.getInstance().setSubroot("SmsSendServer");
		}
		Log.getInstance().setDebug(true);
		Log.getInstance().setLogable(true);

		Log.getInstance().start();
		
		try{
			for(int i=1;i<=maxSendThread;i++){	//启动每个配置的SendThread
				// The constructor is looked up by the runtime classes of the two collections, so
				// sendClass needs a public constructor taking LinkedBlockingQueue and
				// ConcurrentHashMap, as SgipSendSmsThread has.
				Thread thread = new Thread((Runnable)sendClass
						.getConstructor(cache.getClass(), timeSmsCache.getClass())
						.newInstance(cache, timeSmsCache));           //TODO:不同的子类传递参数有可能不一样，所以不同类型的子类需要重写该行代码
				thread.setName("SendThread" + (i));
				thread.start();
				Log.msg(thread.getName() + " is start...");
				group.add(thread);
			}
		}catch (Exception e) {
			// If any worker fails to construct, main returns before the monitor and the receiver
			// start; workers already started keep running.
			Log.err(e);
			return;
		}
		
		Log.msg("check SendThread start...");
		new Thread(){
			public void run() {
				while(true){
					try {
						Thread.sleep(30000);
						Iterator<Thread> iterator = group.iterator();
						int createCount = 0;
						while (iterator.hasNext()) {	//检测线程状态，移除已结束的线程
							Thread t =  iterator.next();
							// Dead workers are counted and removed here, and the same number of
							// new ones is created below.
							if (t.isAlive() == false) {	//线程被KILL
								createCount++;
								iterator.remove();
							} 
						}
						for (int i = 1; i <= createCount; i++) {
							Thread thread = new Thread((Runnable)sendClass
									.getConstructor(cache.getClass(), timeSmsCache.getClass())
									.newInstance(cache, timeSmsCache));
							thread.setName("SendThread" + i);
							thread.start();
							Log.msg(thread.getName() + " is start...");
							group.add(thread);
						}
						
						Iterator<String> keyIterator = timeSmsCache.keySet().iterator();
						while(keyIterator.hasNext()){		//清理超时的短信缓存
							String key = keyIterator.next();
							SmsTime smsTime = timeSmsCache.get(key);
							if(smsTime != null){
								// 120000 ms is two minutes; a submission with no response by then
								// is forgotten.
								if(System.currentTimeMillis() - smsTime.time > 120000){
									keyIterator.remove();
								}
							}
						}
					}catch (Exception e) {
						Log.err(e);
					}
				}
			}
		}.start();
		
		Thread t = new Thread(new SmsSendServer());
		t.start();
		Log.msg("SmsSendServer start...");
		
				
		new Thread(new SmsReportThread()).start();	//接收SmsReport数据，并发送出去
		Log.msg("SmsReportThread start...");
		
		try {
			t.join();
		} catch (InterruptedException e) {
			Log.err(e);
		}
	}
	
	/**
	 * Pairs an Sms with its submit time, used both to build its report and to expire it.
	 */
	public  static class SmsTime{
		public final long time;
		public final Sms sms;
		public SmsTime(long time,Sms sms){
			this.time = time;
			this.sms = sms;
		}
	}
	
	
	Thread createReceviceThread(final MultiplexingSocketClient.SocketClient socketClient){
		
		Thread t = new Thread(){
			public void run() {
				try{
					while(true){
						// Loops until read throws; the finally closes the client, which run then
						// puts back into the pool.
						Sms sms   = socketClient.read(Sms.class);
						Log.msg(sms.toString());
						try {
							cache.put(sms);
						} catch (InterruptedException e) {
							Log.err(e);
						}
					}
				}catch (Exception e) {
					Log.err(e);
				}finally{
					socketClient.close();
				}
			}
		};
		return t;
	}

	@Override
	public void run() {
		//先去实例化一个连接池，设置主机，端口，最大连接数
		MultiplexingSocketClient multiplexingSocketClient = MultiplexingSocketClient.create(SmsConfigUtil.getSmsDistributeHost(), SmsConfigUtil.getSmsDistributeRecevicePort(), 5);
		
		Log.msg("create MultiplexingSocketClient,[host:"+SmsConfigUtil.getSmsDistributeHost()+",port:"+SmsConfigUtil.getSmsDistributeRecevicePort()+",maxClientCount:"+5);
		
		while(true){
			// Only one receiving thread runs at a time: run blocks in join until it dies, then
			// returns its client and fetches another.
			MultiplexingSocketClient.SocketClient socketClient = multiplexingSocketClient.getClient(); //获取客户端
			Thread t = createReceviceThread(socketClient);
			t.start();
			Log.war("create ReceviceThread start...");
			try {
				t.join();
				Log.war("The ReceviceThread is dead...");
				multiplexingSocketClient.putClient(socketClient);	//把客户端放回连接池
			} catch (InterruptedException e) {
				Log.err(e);
			}
		}
	}
}
