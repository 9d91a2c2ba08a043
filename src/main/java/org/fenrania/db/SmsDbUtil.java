/*
 * Stores sent sms and their delivery reports in the MongoDB collection "sms" without blocking the
 * caller on database work. saveSms and updateStatus only enqueue into bounded queues of 3000. Two
 * worker threads per queue, started when the class is first initialized, take items and write
 * them. A new sms is inserted with status 1; a report looks up its record by smsId and rewrites it
 * with status 2, the sequence number, the send time and the result.
 */
package org.fenrania.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.concurrent.LinkedBlockingQueue;

import org.baseutil.log.Log;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;

public class SmsDbUtil {
	private static LinkedBlockingQueue<Sms> smsCache 					= new LinkedBlockingQueue<>(3000);
	private static LinkedBlockingQueue<SmsReport> reportCache 			= new LinkedBlockingQueue<>(3000);
	static {
		// Two passes start two sms writers and two report writers; each loops forever.
		for(int i = 0;i<2;i++) {
			new Thread(new WorkThread4Sms()).start();
			new Thread(new WorkThread4Report()).start();
		}
	}
	
	public static void saveSms(Sms sms) {
		try {
			// put blocks while 3000 sms are already waiting; if the caller is interrupted the sms
			// is silently not stored.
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
			while(true) {
				// An exception for one record is logged and the loop moves on, so one bad sms does
				// not stop the worker.
				try {
					Sms sms= smsCache.take();
					DBCollection collection = MongoDBManager4tbc.getCollection("sms");
					DBObject object = new BasicDBObject();
					object.put("smsId", sms.getSmsId());
					object.put("phone", sms.getSendPhone());
					object.put("msg", sms.getMsg());
					object.put("submitTime", System.currentTimeMillis());
					object.put("status", 1);
					object.put("protocol", "sgip");
					collection.insert(object);
				} catch (Exception e1) {
					Log.err(e1);
				}
			}
		}
		
	}
	
	public static class WorkThread4Report implements Runnable {

		@Override
		public void run() {
			while(true) {
				try {
					SmsReport report= reportCache.take();
					DBCollection collection = MongoDBManager4tbc.getCollection("sms");
					DBObject cond = new BasicDBObject();
					cond.put("smsId", report.getSmsId());
					// The two queues are drained independently, so a report handled before its sms
					// insert finds nothing here and is logged and dropped.
					DBObject object = collection.findOne(cond);
					if(object == null) {
						Log.war("Can't found smsid:"+report.getSmsId());
						continue;
					}
					DBObject newobj = new BasicDBObject();
					// All existing fields are copied first, and update(object, newobj) replaces
					// the matched document with this merged copy, so fields not overwritten below
					// are kept.
					newobj.putAll(object);
					newobj.put("seqno", report.getSmsSeqno());
					newobj.put("status", 2);
					newobj.put("sendTime",System.currentTimeMillis());
					newobj.put("result", report.getResult());
					newobj.put("resultMsg", report.getMsg());
					collection.update(object, newobj);
				} catch (Exception e) {
					Log.err(e);
				}
			}
		}
		
	}

}
