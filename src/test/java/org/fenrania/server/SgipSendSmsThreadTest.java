/*
 * Runs SgipSendSmsThread against the gateway from SgipGateway, with the report center, a report
 * thread and a client on CLIENT_PORT in this JVM, so every sms taken from a cache should end as a
 * report in the queue. It also builds a Submit by hand and checks its bytes, then reads a
 * SUBMIT_RESP back and checks that it keeps the submit's SequenceNumber.
 */
package org.fenrania.server;

import static org.fenrania.TestSupport.CLIENT_PORT;
import static org.fenrania.TestSupport.sms;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.fenrania.TestSupport;
import org.fenrania.reportcenter.SmsReportCenter;
import org.fenrania.reportcenter.SmsReportThread;
import org.fenrania.sgip.BindResp;
import org.fenrania.sgip.SGIP_Command;
import org.fenrania.sgip.Submit;
import org.fenrania.sgip.SubmitResp;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SgipGateway;

public class SgipSendSmsThreadTest {
	private static final LinkedBlockingQueue<SmsReport> reports = new LinkedBlockingQueue<SmsReport>();

	@BeforeClass
	public static void start() throws Exception {
		SgipGateway.start();
		new Thread(new SmsReportCenter()).start();
		new Thread(new SmsReportThread()).start();
		TestSupport.startClient(CLIENT_PORT, reports);
	}

	/** Starts a sender as SmsSendServer makes it, with the password given. */
	private static Thread startSender(LinkedBlockingQueue<Sms> cache, String password) throws Exception {
		// getConstructor finds only a public constructor taking the cache and a map of SmsTime;
		// the password is set before the thread starts so that the bind uses it.
		SgipSendSmsThread sender = SgipSendSmsThread.class.getConstructor(LinkedBlockingQueue.class, ConcurrentHashMap.class)
				.newInstance(cache, new ConcurrentHashMap<String, SmsSendServer.SmsTime>());
		sender.password = password;
		Thread thread = new Thread(sender);
		thread.start();
		return thread;
	}

	private static Sms fromClient(String smsId, String phone) {
		Sms sms = sms(smsId, phone, Sms.ISREPORT, Sms.NOTSTORAGE, Sms.NOTRAPIDLY);
		// The report for this sms goes to this host and port, which brings it back to this test's
		// client.
		sms.setLocalHost("127.0.0.1");
		sms.setLocalPort(CLIENT_PORT);
		return sms;
	}

	@Test
	public void submitsEachSmsAndReportsTheGatewaysAnswer() throws Exception {
		LinkedBlockingQueue<Sms> cache = new LinkedBlockingQueue<Sms>();
		cache.put(fromClient("sgip-ok", "13800000000"));
		// A number with a letter is expected to be refused, and two comma-separated numbers are
		// expected to get result 0.
		cache.put(fromClient("sgip-bad", "1380000x"));
		cache.put(fromClient("sgip-two", "13800000000,13900000000"));
		startSender(cache, SmsConfigUtil.getSmsSendPassWord());

		Map<String, SmsReport> byId = new HashMap<String, SmsReport>();
		for (int i = 0; i < 3; i++) {
			SmsReport report = reports.poll(15, TimeUnit.SECONDS);
			byId.put(report.getSmsId(), report);
		}
		SmsReport ok = byId.get("sgip-ok");
		assertEquals(SmsReport.PROCESSED, ok.getStatus());
		assertEquals(0, ok.getResult());
		assertEquals("提交成功!", ok.getMsg());
		// The seqno joins the three SequenceNumber parts with dashes, the first being the
		// configured node id.
		assertTrue(ok.getSmsSeqno().matches(SmsConfigUtil.getSmsSendSendNodeId() + "-\\d+-\\d+"));
		SmsReport bad = byId.get("sgip-bad");
		assertNotEquals(0, bad.getResult());
		assertEquals("网关处理失败!", bad.getMsg());
		assertEquals(0, byId.get("sgip-two").getResult());
	}

	@Test
	public void refusedBindEndsTheSenderAndSendsNothing() throws Exception {
		LinkedBlockingQueue<Sms> cache = new LinkedBlockingQueue<Sms>();
		cache.put(fromClient("unsent", "13800000000"));
		Thread sender = startSender(cache, "wrong-password");
		sender.join(15000);
		assertFalse(sender.isAlive());
		// A refused bind must end the thread without taking the sms, so the sms is still in the
		// cache.
		assertEquals(1, cache.size());
	}

	@Test
	public void submitCarriesGbkTextWithItsLengthAndItsAnswerItsSequence() throws Exception {
		// Node id 3000000001, one user and MessageCoding 15 for GBK; the messageLength of 4 is
		// ignored, and Submit writes the encoded length.
		Submit submit = new Submit(3000000001L, "10015888", "", 1, "8613800000000", "12345", "10015888", 0, "", "0", 1,
				1, 2, "", "", 1, 0, 0, 15, 0, 4, "测试短信");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		submit.write(out);
		byte[] bytes = out.toByteArray();
		ByteBuffer frame = ByteBuffer.wrap(bytes);
		byte[] gbk = "测试短信".getBytes("GBK");
		// MessageLength follows the 20-byte head, SPNumber, ChargeNumber and UserCount (43), one
		// UserNumber (21) and CorpId through MessageType (68), so it starts at 152, with
		// MessageCoding two bytes before it.
		int lengthAt = 20 + 43 + 21 + 68;

		assertEquals(bytes.length, frame.getInt(0));
		// GBK takes two bytes for each of these characters, so the frame is 20 + 123 + 21 + 8 =
		// 172 bytes.
		assertEquals(20 + 123 + 21 + gbk.length, bytes.length);
		assertEquals(SGIP_Command.ID_SGIP_SUBMIT, frame.getInt(4));
		// 3000000001 is above the int range, so the signed int read back is masked to an unsigned
		// value.
		assertEquals(3000000001L, frame.getInt(8) & 0xffffffffL);
		assertEquals(15, bytes[lengthAt - 2]);
		assertEquals(gbk.length, frame.getInt(lengthAt));
		assertEquals(gbk.length, submit.getMessageLength());
		assertArrayEquals(gbk, Arrays.copyOfRange(bytes, lengthAt + 4, lengthAt + 4 + gbk.length));

		// A 29-byte answer: length, CommandID, the submit's 12 SequenceNumber bytes taken from
		// offset 8, then Result 7 as the first body byte, with the 8 Reserve bytes left zero.
		ByteBuffer answer = ByteBuffer.allocate(29).putInt(29).putInt((int) SGIP_Command.ID_SGIP_SUBMIT_RESP)
				.put(bytes, 8, 12).put((byte) 7);
		SGIP_Command read = new SGIP_Command().read(new ByteArrayInputStream(answer.array()));
		assertTrue(read instanceof SubmitResp);
		assertEquals(submit.getSeqno_1() + "-" + submit.getSeqno_2() + "-" + submit.getSeqno_3(),
				read.getSeqno_1() + "-" + read.getSeqno_2() + "-" + read.getSeqno_3());
		((BindResp) read).readbody();
		assertEquals(7, ((BindResp) read).getResult());
	}
}
