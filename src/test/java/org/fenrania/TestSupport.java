/*
 * Helpers the tests share: a started client whose callback puts every received report into a queue
 * the caller owns, a builder for a test sms with fixed text and the given flags, a lookup of the
 * stored document by smsId in the sms collection, and a polling wait that fails the test on
 * timeout.
 */
package org.fenrania;

import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import org.fenrania.client.SmsSendClient;
import org.fenrania.db.MongoDBManager4tbc;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.util.SmsReportCallback;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;

/**
 * What the tests share: a client whose reports land in a queue, sms, the store, and waiting.
 */
public final class TestSupport {
	/** The report port of the tests' own client; 9004 is the sample client's. */
	public static final int CLIENT_PORT = 9005;

	public static SmsSendClient startClient(int receivePort, final BlockingQueue<SmsReport> reports) {
		SmsSendClient client = SmsSendClient.createClient(SmsConfigUtil.getSmsDistributeHost(),
				SmsConfigUtil.getSmsDistributeClientPort(), receivePort, new SmsReportCallback() {
					@Override
					public void callback(SmsReport... received) {
						// Putting reports in a BlockingQueue lets the test thread take them with a
						// timed poll, and a callback carrying several reports adds them in their
						// order.
						reports.addAll(Arrays.asList(received));
					}
				});
		client.start();
		return client;
	}

	public static Sms sms(String smsId, String phone, byte isReport, byte isStorage, byte isRapidly) {
		Sms sms = new Sms();
		sms.setSmsId(smsId);
		sms.setSendPhone(phone);
		sms.setMsg("测试短信");
		sms.setIsReport(isReport);
		sms.setIsStorage(isStorage);
		sms.setIsRapidly(isRapidly);
		return sms;
	}

	public static DBObject stored(String smsId) {
		// findOne gives null when no document matches, which is what the tests wait on or assert.
		return MongoDBManager4tbc.getCollection("sms").findOne(new BasicDBObject("smsId", smsId));
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 150 tries 100 ms apart give a limit of about 15 seconds, the same as the tests' timed
		// report polls.
		for (int i = 0; i < 150; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}
}
