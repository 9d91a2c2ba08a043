/*
 * Starts Mongo through StandIns and the distribute center once for the class. It then checks two
 * things: the order in which a node connecting on the receive port gets queued sms, with storage
 * only for the sms that ask for it, and that failed inserts do not stop later saves from being
 * stored.
 */
package org.fenrania.distribute;

import static org.fenrania.TestSupport.CLIENT_PORT;
import static org.fenrania.TestSupport.sms;
import static org.fenrania.TestSupport.stored;
import static org.fenrania.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mongodb.BasicDBObject;

import org.basemode.tcp.socket.MultiplexingSocketClient;
import org.fenrania.client.SmsSendClient;
import org.fenrania.db.MongoDBManager4tbc;
import org.fenrania.db.SmsDbUtil;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIns;

public class SmsDistributeCenterTest {

	@BeforeClass
	public static void start() {
		StandIns.startMongo();
		SmsDistributeCenter.main(new String[0]);
	}

	@Test
	public void handsOutRapidSmsFirstAndStoresOnlyThoseAskingForIt() throws Exception {
		SmsSendClient client = SmsSendClient.createClient(SmsConfigUtil.getSmsDistributeHost(),
				SmsConfigUtil.getSmsDistributeClientPort(), CLIENT_PORT, null);
		client.sendSms(sms("normal", "13800000000", Sms.NOTREPORT, Sms.ISSTORAGE, Sms.NOTRAPIDLY));
		client.sendSms(sms("rapid", "13800000001", Sms.NOTREPORT, Sms.NOTSTORAGE, Sms.ISRAPIDLY));
		// Waiting for the stored normal sms, plus a pause, lets both sms be queued before any node
		// connects, so the order read below shows priority rather than arrival.
		waitFor("the stored sms", () -> stored("normal") != null);
		Thread.sleep(500);

		MultiplexingSocketClient.SocketClient node = MultiplexingSocketClient
				.create(SmsConfigUtil.getSmsDistributeHost(), SmsConfigUtil.getSmsDistributeRecevicePort(), 1).getClient();
		Sms first = node.read(Sms.class);
		Sms second = node.read(Sms.class);
		node.close();

		assertEquals("rapid", first.getSmsId());
		assertEquals("127.0.0.1", first.getLocalHost());
		assertEquals(CLIENT_PORT, first.getLocalPort());
		assertEquals("normal", second.getSmsId());
		assertEquals(1, stored("normal").get("status"));
		assertEquals("13800000000", stored("normal").get("phone"));
		assertNull(stored("rapid"));
	}

	@Test
	public void storingGoesOnAfterInsertsFail() throws Exception {
		// With a unique index on smsId, the second and third saves of twice fail; the later save
		// of after must still reach the store.
		MongoDBManager4tbc.getCollection("sms").createIndex(new BasicDBObject("smsId", 1), new BasicDBObject("unique", true));
		for (int i = 0; i < 3; i++) {
			SmsDbUtil.saveSms(sms("twice", "13800000000", Sms.NOTREPORT, Sms.ISSTORAGE, Sms.NOTRAPIDLY));
		}
		Thread.sleep(1000);
		SmsDbUtil.saveSms(sms("after", "13800000000", Sms.NOTREPORT, Sms.ISSTORAGE, Sms.NOTRAPIDLY));
		waitFor("the sms after the failed inserts", () -> stored("after") != null);
	}
}
