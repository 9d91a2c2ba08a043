/*
 * Starts the report center, a report thread and a client on report port 9004 in this JVM, then
 * feeds reports through SmsReportThread.addReport and checks which reach the client's queue and
 * what the store holds. A delivery report carries only a seqno, yet the test expects the client to
 * see its smsId, which only the seqno stored with the earlier answer ties to it. The queue is
 * cleared before each test so leftovers do not count in the next.
 */
package org.fenrania.reportcenter;

import static org.fenrania.TestSupport.sms;
import static org.fenrania.TestSupport.stored;
import static org.fenrania.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.fenrania.TestSupport;
import org.fenrania.db.SmsDbUtil;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIns;

public class SmsReportCenterTest {
	private static final LinkedBlockingQueue<SmsReport> reports = new LinkedBlockingQueue<SmsReport>();

	@BeforeClass
	public static void start() {
		StandIns.startMongo();
		SmsReportCenter.main(new String[0]);
		new Thread(new SmsReportThread()).start();
		TestSupport.startClient(9004, reports);
	}

	@Before
	public void clear() {
		reports.clear();
	}

	static SmsReport report(String smsId, String seqno, int status, int result, byte isReport, byte isStorage) {
		SmsReport report = new SmsReport();
		report.setSmsId(smsId);
		report.setSmsSeqno(seqno);
		report.setStatus((byte) status);
		report.setResult((byte) result);
		// The text follows the result, 0 giving the success text, so tests can compare it with
		// what the center relays.
		report.setMsg(result == 0 ? "提交成功!" : "提交失败!");
		report.setHost("127.0.0.1");
		report.setPort(9004);
		report.setIsReport(isReport);
		report.setIsStorage(isStorage);
		return report;
	}

	private static SmsReport delivery(String seqno, int result, String msg) {
		SmsReport delivery = new SmsReport();
		// A delivery report has no smsId, host or port, so only its seqno ties it to an sms.
		delivery.setStatus(SmsReport.PROCESSANDRECEVIEREPORT);
		delivery.setSmsSeqno(seqno);
		delivery.setResult((byte) result);
		delivery.setMsg(msg);
		return delivery;
	}

	private static SmsReport next() throws InterruptedException {
		// Gives null after 15 seconds, so a report that never comes shows up as a
		// NullPointerException in the caller.
		return reports.poll(15, TimeUnit.SECONDS);
	}

	@Test
	public void relaysAndStoresTheGatewaysAnswerThenItsDelivery() throws Exception {
		SmsDbUtil.saveSms(sms("kept", "13800000000", Sms.ISREPORT, Sms.ISSTORAGE, Sms.NOTRAPIDLY));
		waitFor("the stored sms", () -> stored("kept") != null);

		SmsReportThread.addReport(report("kept", "SEQ-1", 2, 0, Sms.ISREPORT, Sms.ISSTORAGE));
		SmsReport answer = next();
		assertEquals("kept", answer.getSmsId());
		assertEquals(SmsReport.PROCESSED, answer.getStatus());
		assertEquals("提交成功!", answer.getMsg());
		// The stored status and seqno are written apart from the relayed answer, hence the wait
		// before reading them.
		waitFor("the stored status", () -> Integer.valueOf(2).equals(stored("kept").get("status")));
		assertEquals("SEQ-1", stored("kept").get("seqno"));

		SmsReportThread.addReport(delivery("SEQ-1", 5, "DELIVRD"));
		SmsReport delivered = next();
		assertEquals("kept", delivered.getSmsId());
		assertEquals(SmsReport.PROCESSANDRECEVIEREPORT, delivered.getStatus());
		assertEquals(5, delivered.getResult());
		assertEquals("DELIVRD", delivered.getMsg());
	}

	@Test
	public void relaysOnlyWhatAsksForItAndKeepsOnlySuccessfulAnswers() throws Exception {
		SmsDbUtil.saveSms(sms("unasked", "13800000000", Sms.NOTREPORT, Sms.NOTSTORAGE, Sms.NOTRAPIDLY));
		waitFor("the stored sms", () -> stored("unasked") != null);

		SmsReportThread.addReport(report("unasked", "SEQ-2", 2, 0, Sms.NOTREPORT, Sms.NOTSTORAGE));
		SmsReportThread.addReport(report("failed", "SEQ-3", 2, 1, Sms.ISREPORT, Sms.NOTSTORAGE));
		// Of these five reports only failed and last are expected at the client: unasked does not
		// ask for a report, the SEQ-3 delivery follows an unsuccessful answer, and odd has status
		// PROCESSING.
		SmsReportThread.addReport(delivery("SEQ-3", 0, "DELIVRD"));
		SmsReportThread.addReport(report("odd", "SEQ-4", SmsReport.PROCESSING, 0, Sms.ISREPORT, Sms.NOTSTORAGE));
		SmsReportThread.addReport(report("last", "SEQ-5", 2, 0, Sms.ISREPORT, Sms.NOTSTORAGE));

		assertEquals("failed", next().getSmsId());
		assertEquals("last", next().getSmsId());
		// The status written when unasked was saved, 1, is expected to stay.
		assertEquals(1, stored("unasked").get("status"));
	}

	@Test
	public void blankReportOfTestAReachesTheClient() throws Exception {
		org.fenrania.test.A.main(new String[0]);
		// The first report after this call is expected to be blank, with status PROCESS and no
		// smsId.
		SmsReport blank = next();
		assertEquals(SmsReport.PROCESS, blank.getStatus());
		assertNull(blank.getSmsId());
	}
}
