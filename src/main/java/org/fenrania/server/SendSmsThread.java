/*
 * Base for a send worker that holds one socket to the configured SMS send host, takes Sms objects
 * from a queue shared by all workers and writes them out, while a second thread reads replies from
 * the same socket. run() connects and performs the subclass's ConnectCheck, then starts the reader
 * thread calling receviceSmsReport and loops feeding queued messages to processSms. close() is the
 * single shutdown path: it sets isClose, closes the socket and interrupts both threads, so an
 * error on either side stops both. A closed worker does not reconnect; run returns and its thread
 * ends.
 */
package org.fenrania.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.baseutil.log.Log;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;

public abstract class SendSmsThread implements Runnable{
	
	protected final LinkedBlockingQueue<Sms> cache;
	protected final ConcurrentHashMap<String, SmsSendServer.SmsTime> timeSmsCache;
	/**
	 * Kept, with currentThread, so close() can interrupt both the reader and the worker whichever
	 * one fails.
	 */
	private volatile Thread receviceReport = null;
	private volatile Thread currentThread = null;
	private Socket socket = null;
	protected volatile boolean isClose = false;
	
	public SendSmsThread(LinkedBlockingQueue<Sms> cache, ConcurrentHashMap<String, SmsSendServer.SmsTime> timeSmsCache){
		this.cache = cache;
		this.timeSmsCache = timeSmsCache;
	}

	public void run() {
		// Recorded before connecting so that a close() during start can already interrupt this
		// thread.
		currentThread = Thread.currentThread();
		if(!start()){//连接
			return;
		}
		
		receviceReport = new Thread(){
			public void run() {
				try {
					receviceSmsReport(getInputStream());
				} catch (Exception e) {
					Log.err(e);
					close();
				} 
			}
		};
		receviceReport.start();
		while(!isClose){
			try{
				// take blocks until an Sms arrives; close() interrupts it so the loop can see
				// isClose and exit.
				Sms sms  = cache.take();
				// A subclass may requeue the message and close the worker itself, as the SGIP
				// version does when idle.
				processSms(sms, getOutputStream());
			}catch (Exception e) {
				Log.err(e);
				close();
			}
		}
	}
	
	protected boolean start(){
		try{  
			socket = new Socket(SmsConfigUtil.getSmsSendHost(),SmsConfigUtil.getSmsSendPort());
			Log.msg("["+Thread.currentThread().getName()+"]Success Connect to "+SmsConfigUtil.getSmsSendHost()+":"+SmsConfigUtil.getSmsSendPort());
			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			
			ConnectCheck(inputStream, outputStream);//连接校验，如果前端网关需要做连接校验
			return true;
		}catch(Exception e){
			Log.err(e);
			close();
		}
		return false;
	}
	
	protected synchronized void close(){
		// Together with synchronized, this early return makes close run once even when both
		// threads fail at the same time.
		if(isClose)return ;
		
		isClose = true;
		Log.msg("["+Thread.currentThread().getName()+"] close...");
		if(socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.err(e);
			}
		}
		if(receviceReport != null){
			receviceReport.interrupt();
		}
		if(currentThread != null){
			currentThread.interrupt();
		}
	}
	
	/**
	 * 前端网关处理短信服务器调用
	 * @param sms 短信对象
	 * @param outputStream  短信服务器内并口输出
	 * @throws Exception
	 */
	public abstract void processSms(Sms sms,OutputStream outputStream)throws Exception;
	
	/**
	 * 根据不同的短信网关，启动一个线程，做对应网关的回执处理
	 * @param inputStream
	 * @throws Exception
	 */
	public abstract void receviceSmsReport(InputStream inputStream)throws Exception;
	
	/**
	 * 做一些短信发送前的连接校验，线程在start之前调用
	 * @param inputStream
	 * @param outputStream
	 * @throws Exception
	 */
	public abstract void ConnectCheck(InputStream inputStream,OutputStream outputStream)throws Exception;
	
	/**
	 * Usable only after start() has created the socket.
	 */
	protected InputStream getInputStream() throws Exception{
		return socket.getInputStream();
	}
	
	protected OutputStream getOutputStream() throws Exception{
		return socket.getOutputStream();
	}
	
	
}
