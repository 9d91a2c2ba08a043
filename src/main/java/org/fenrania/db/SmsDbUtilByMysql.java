/*
 * Writes sms records and delivery reports to the SQL table SMS through JDBC batches. Callers
 * enqueue through saveSms and updateStatus into bounded queues of 3000. Five workers per queue
 * start when the class is initialized, and each keeps one connection and one prepared statement
 * for its whole life. Inserts are sent in batches of 40 and report updates in batches of 50, so a
 * row reaches the database only once its worker's batch fills.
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

public class SmsDbUtilByMysql {
	private static LinkedBlockingQueue<Sms> smsCache 					= new LinkedBlockingQueue<>(3000);
	private static LinkedBlockingQueue<SmsReport> reportCache 			= new LinkedBlockingQueue<>(3000);
	static {
		// Ten threads in all, each taking its own connection; a worker that gets no connection, or
		// cannot prepare its statement, logs and exits, leaving fewer workers for that queue.
		for(int i = 0;i<5;i++) {
			new Thread(new WorkThread4Report()).start();
		}
		
		for(int i = 0;i<5;i++) {
			new Thread(new WorkThread4Sms()).start();
		}
	}
	
	public static void saveSms(Sms sms) {
		try {
			// Blocks while 3000 sms are waiting; an interrupt drops the sms.
			smsCache.put(sms);
		} catch (InterruptedException e) {
			
		}
	}
	
	public static void updateStatus(SmsReport smsReport) {
		try {
			reportCache.put(smsReport);
		} catch (InterruptedException e) {
			
		}
	}
	
	public static class WorkThread4Sms implements Runnable {

		@Override
		public void run() {
			Connection connection = null;
			PreparedStatement preparedStatement = null;
			connection = JdbcConnectionUtil.getConnection();
			if(connection == null) {
				Log.war("get Connection is null...");
				return ;
			}
			// Placeholders in order: smsId, phone, msg, submitTime, then status fixed at 1 and
			// protocol fixed to "sgip".
			String inserSql="insert into SMS (smsId,phone,msg,submitTime,status,protocol) values(?,?,?,?,?,?)";
			try {
				preparedStatement = connection.prepareStatement(inserSql);
			} catch (SQLException e1) {
				Log.err(e1);
				return ;
			}
			// index counts rows added to the batch since the last executeBatch.
			int index = 0;
			try {
				while(true) {
					Sms sms= smsCache.take();
					preparedStatement.setString(1,sms.getSmsId());
					preparedStatement.setString(2,sms.getSendPhone());
					preparedStatement.setString(3,sms.getMsg());
					preparedStatement.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
					preparedStatement.setInt(5,1);
					preparedStatement.setString(6,"sgip");
					preparedStatement.addBatch();
					index ++;
					// Example: the 40th sms taken brings index to 40, the 40 inserts are executed
					// together and index returns to 0; the 41st row waits for 39 more.
					if(index>=40) {
						// A failed batch is logged; the worker goes on with the next one.
						try {
							preparedStatement.executeBatch();
						} catch (SQLException e) {
							Log.err(e);
						}
						index = 0;
					}
				}
			} catch (Exception e1) {
				Log.err(e1);
			}finally {
				JdbcConnectionUtil.close(null,preparedStatement,connection);
			}
		}
		
	}
	
	public static class WorkThread4Report implements Runnable {

		@Override
		public void run() {
			Connection connection = null;
			PreparedStatement preparedStatement = null;
			connection = JdbcConnectionUtil.getConnection();
			if(connection == null) {
				Log.war("get Connection is null...");
				return ;
			}
			// status is fixed to 2 in the SQL; the placeholders are sqno, sendTime, result,
			// resultMsg and smsId, in that order.
			String updateSql="update SMS set sqno=?,status=2,sendTime=?,result=?,resultMsg=? where smsId=?";
			try {
				preparedStatement = connection.prepareStatement(updateSql);
			} catch (SQLException e1) {
				Log.err(e1);
				return ;
			}
			int index = 0;
			try {
				while(true) {
					SmsReport report= reportCache.take();
					// Only reports whose status is PROCESSED are added to the batch.
					if(report.getStatus() == SmsReport.PROCESSED) {
						preparedStatement.setString(1,report.getSmsSeqno());
						preparedStatement.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
						preparedStatement.setInt(3,report.getResult());
						preparedStatement.setString(4,report.getMsg());
						preparedStatement.setString(5,report.getSmsId());
						preparedStatement.addBatch();
					}
					// index counts every report taken, added or not. Example: 50 reports with 10
					// not PROCESSED execute a batch of 40 updates.
					index ++;
					if(index>=50) {
						try {
							preparedStatement.executeBatch();
						} catch (SQLException e) {
							Log.err(e);
						}
						index = 0;
					}
				}
			} catch (Exception e1) {
				Log.err(e1);
			}finally {
				JdbcConnectionUtil.close(null,preparedStatement,connection);
			}
		}
		
	}

}
