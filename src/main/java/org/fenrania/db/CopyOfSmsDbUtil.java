/*
 * Buffers SMS records and delivery reports in two bounded queues and writes them to the SMS table
 * from background threads started when the class loads. Callers hand items over through saveSms
 * and updateStatus, which block while the matching queue holds 3000 items. Five insert workers and
 * five update workers each keep one connection and one prepared statement for their lifetime and
 * execute their accumulated batch after every 40 records or 50 reports taken.
 */
package org.fenrania.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.LinkedBlockingQueue;

import org.baseutil.jdbc.JdbcConnectionUtil;
import org.baseutil.log.Log;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;

public class CopyOfSmsDbUtil {
	private static LinkedBlockingQueue<Sms> smsCache = new LinkedBlockingQueue<Sms>(3000);
	private static LinkedBlockingQueue<SmsReport> reportCache = new LinkedBlockingQueue<SmsReport>(3000);
	
	static{
		// Running in the static initializer, these loops start all ten workers the first time the
		// class is used.
		for(int i=0;i<5;i++){
			new Thread(new WorkThread4Report()).start();
		}
		for(int i=0;i<5;i++){
			new Thread(new WorkThread4Sms()).start();
		}
	}
	
	public static void saveSms(Sms sms){
		try {
			// put waits for space; if the wait is interrupted, the method returns without queuing
			// the record.
			smsCache.put(sms);
		} catch (InterruptedException e) {
		}
	}
	
	public static void updateStatus(SmsReport smsReport){
		try {
			reportCache.put(smsReport);
		} catch (InterruptedException e) {
		}
	}
	
	public static class WorkThread4Sms implements Runnable{
		@Override
		public void run(){
			Connection conn = null;
			PreparedStatement pstmt = null;
			conn = JdbcConnectionUtil.getConnection();
			// Without a connection this worker ends, leaving fewer consumers on the queue.
			if(conn==null){
				Log.war("get Connection is null...");
				return;
			}
			String inserSql = "insert into SMS (smsId,phone,msg,submitTime,status,protocol) values(?,?,?,?,?,?)";
			try{
				pstmt =  conn.prepareStatement(inserSql);
			}catch(SQLException e){
				Log.err(e);
				return;
			}
			Sms sms;
			int index = 0;
			try{
				for(;;){
					// take blocks until a record arrives, so an idle worker holds its connection
					// while it waits.
					sms = smsCache.take();
					pstmt.setString(1,sms.getSmsId());
					pstmt.setString(2, sms.getSendPhone());
					pstmt.setString(3, sms.getMsg());
					// submitTime is the moment the worker batches the row, not when saveSms was
					// called.
					pstmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
					pstmt.setInt(5, 1);
					pstmt.setString(6, "sgip");
					pstmt.addBatch();
					// For example, the 40th record triggers executeBatch and resets index to 0; a
					// failed batch is logged and the count still resets.
					if(++index>=40){
						try{
							pstmt.executeBatch();
						}catch(SQLException e){
							Log.err(e);
						}
						index=0;
					}
				}
			}catch(Exception e){
				// Any other exception ends the loop, and finally closes the statement and
				// connection.
				Log.err(e);
			}finally{
				JdbcConnectionUtil.close(null, pstmt, conn);
			}
		}
	}
	
	public static class WorkThread4Report implements Runnable{
		@Override
		public void run(){
			Connection conn = null;
			PreparedStatement pstmt = null;
			conn = JdbcConnectionUtil.getConnection();
			if(conn==null){
				Log.war("get Connection is null...");
				return;
			}
			// Every matched row is set to status 2.
			String updateSql = "update SMS set sqno=?,status=2,sendTime=?,result=?,resultMsg=? where smsId=?";
			try{
				pstmt =  conn.prepareStatement(updateSql);
			}catch(SQLException e){
				Log.err(e);
				return;
			}
			SmsReport smsReport;
			int index = 0;
			try{
				for(;;){
					smsReport = reportCache.take();
					if(smsReport.getStatus()==SmsReport.PROCESSED){
						pstmt.setString(1, smsReport.getSmsSeqno());
						pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						pstmt.setInt(3, smsReport.getResult());
						pstmt.setString(4, smsReport.getMsg());
						pstmt.setString(5, smsReport.getSmsId());
						
						pstmt.addBatch();
					}
					// index counts every report taken, including those that added no row, so a
					// batch of 50 reports can hold fewer updates.
					if(++index>=50){
						try{
							pstmt.executeBatch();
						}catch(SQLException e){
							Log.err(e);
						}
						index=0;
					}
				}
			}catch(Exception e){
				Log.err(e);
			}finally{
				JdbcConnectionUtil.close(null, pstmt, conn);
			}
		}
	}
}
