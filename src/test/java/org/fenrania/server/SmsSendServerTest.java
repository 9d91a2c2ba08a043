/*
 * Runs the HTTP send path end to end in this JVM: Mongo, a gateway from HttpGateway, the
 * distribute center, a send server thread and a client on CLIENT_PORT whose reports fill a queue.
 * The tests check what the gateway received, found by its To field, what the store holds, and the
 * reports for accepted, refused, unposted and unanswered sms. Two tests stop the gateway and start
 * a new one in finally, so later tests still have one.
 */
package org.fenrania.server;

import static org.fenrania.TestSupport.CLIENT_PORT;
import static org.fenrania.TestSupport.sms;
import static org.fenrania.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sun.net.httpserver.HttpServer;

import org.fenrania.TestSupport;
import org.fenrania.client.SmsSendClient;
import org.fenrania.db.MongoDBManager4tbc;
import org.fenrania.distribute.SmsDistributeCenter;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.HttpGateway;
import standin.StandIns;

/**
 * The HTTP sender end to end: the distribute center (with its report center), the send server
 * and the stand-ins in this JVM.
 */
public class SmsSendServerTest {
	private static final LinkedBlockingQueue<SmsReport> reports = new LinkedBlockingQueue<SmsReport>();
	private static HttpServer gateway;
	private static SmsSendClient client;

	@BeforeClass
	public static void start() throws Exception {
		StandIns.startMongo();
		gateway = HttpGateway.start();
		SmsDistributeCenter.main(new String[0]);
		// The store's first connection is slow, and SmsDbUtil drops a status that comes before its sms is stored.
		MongoDBManager4tbc.getCollection("sms").count();
		// SmsSendServer.main runs on its own thread so that setup goes on to start the client
		// whatever main does.
		new Thread(() -> SmsSendServer.main(new String[] { "SmsSendServerTest" })).start();
		client = TestSupport.startClient(CLIENT_PORT, reports);
	}

	@Before
	public void clear() {
		reports.clear();
	}

	private static List<Map<String, String>> received(String to) {
		// HttpGateway.received holds one form for each post; filtering on To picks one phone's
		// posts, whose number carries the 86 prefix.
		return HttpGateway.received.stream().filter(form -> to.equals(form.get("To"))).collect(Collectors.toList());
	}

	@Test
	public void sampleClientsSmsReachTheGatewayAndAreStoredWithItsIds() throws Exception {
		org.fenrania.test.Test.main(new String[0]);
		// Two waits are needed because an sms can reach the gateway before its sent status is
		// stored.
		waitFor("five sms at the gateway", () -> received("8613800000000").size() == 5);
		DBCollection store = MongoDBManager4tbc.getCollection("sms");
		BasicDBObject sent = new BasicDBObject("phone", "13800000000").append("status", 2);
		waitFor("five sms stored as sent", () -> store.find(sent).count() == 5);
		List<String> ids = received("8613800000000").stream().map(form -> form.get("SmsMsgId")).collect(Collectors.toList());
		// Each stored seqno must be one of the SmsMsgId values the gateway received, which ties
		// the store to the gateway's own ids.
		for (DBObject stored : store.find(sent)) {
			assertTrue(ids.contains(stored.get("seqno")));
		}
		assertTrue(received("8613800000000").stream().allMatch(form -> "测试短信".equals(form.get("Body"))));
	}

	@Test
	public void clientGetsAReportForEachSmsAndRefusedOnesFail() throws Exception {
		client.sendSms(sms("accepted", "13900000001", Sms.ISREPORT, Sms.NOTSTORAGE, Sms.NOTRAPIDLY));
		SmsReport accepted = reports.poll(15, TimeUnit.SECONDS);
		assertEquals("accepted", accepted.getSmsId());
		assertEquals(SmsReport.PROCESSED, accepted.getStatus());
		assertEquals(0, accepted.getResult());
		assertEquals("提交成功!", accepted.getMsg());
		// The reported seqno is expected to be the SmsMsgId of the gateway's first post to this
		// phone.
		assertEquals(received("8613900000001").get(0).get("SmsMsgId"), accepted.getSmsSeqno());

		// A phone with letters is expected to get result 1 and the failure text.
		client.sendSms(sms("refused", "139abc", Sms.ISREPORT, Sms.NOTSTORAGE, Sms.NOTRAPIDLY));
		SmsReport refused = reports.poll(15, TimeUnit.SECONDS);
		assertEquals("refused", refused.getSmsId());
		assertEquals(1, refused.getResult());
		assertEquals("提交失败!", refused.getMsg());
	}

	@Test
	public void failedPostIsReportedAsFailed() throws Exception {
		// With the gateway stopped the post cannot connect, and the report is expected to carry
		// result 1, text starting with the failure text, and an empty seqno.
		gateway.stop(0);
		try {
			client.sendSms(sms("unposted", "13900000002", Sms.ISREPORT, Sms.NOTSTORAGE, Sms.NOTRAPIDLY));
			SmsReport failed = reports.poll(15, TimeUnit.SECONDS);
			assertEquals("unposted", failed.getSmsId());
			assertEquals(1, failed.getResult());
			assertTrue(failed.getMsg().startsWith("提交失败!["));
			assertEquals("", failed.getSmsSeqno());
		} finally {
			gateway = HttpGateway.start();
		}
	}

	@Test
	public void gatewayThatNeverAnswersIsReportedAsFailed() throws Exception {
		gateway.stop(0);
		URL url = new URL(SmsConfigUtil.getParam("sms_send_url"));
		// This socket on the gateway's host and port takes connections into its backlog but never
		// reads or answers, so only a timeout on the sender's side can end the post, and the
		// 15-second poll limits how long that may take.
		try (ServerSocket silent = new ServerSocket(url.getPort(), 50, InetAddress.getByName(url.getHost()))) {
			client.sendSms(sms("unanswered", "13900000003", Sms.ISREPORT, Sms.NOTSTORAGE, Sms.NOTRAPIDLY));
			SmsReport failed = reports.poll(15, TimeUnit.SECONDS);
			assertEquals("unanswered", failed.getSmsId());
			assertEquals(1, failed.getResult());
		} finally {
			gateway = HttpGateway.start();
		}
	}
}
