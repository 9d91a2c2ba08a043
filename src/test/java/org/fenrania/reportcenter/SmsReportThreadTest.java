/*
 * Holds the report port with its own server socket, which resets the first connection of each of
 * two report threads, one from reportcenter and one from server. It then queues one report on each
 * thread and only afterwards starts the report center. Both reports reaching the client shows that
 * each thread reconnects and sends what failed before.
 */
package org.fenrania.reportcenter;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.fenrania.TestSupport;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;
import org.junit.Test;

/**
 * Both SmsReportThreads lose their first connection to the report center; the report center
 * starts only afterwards.
 */
public class SmsReportThreadTest {

	@Test
	public void reportWhoseSendFailedIsSentOnTheNextConnection() throws Exception {
		LinkedBlockingQueue<SmsReport> reports = new LinkedBlockingQueue<SmsReport>();
		TestSupport.startClient(9004, reports);
		try (ServerSocket dropping = new ServerSocket(SmsConfigUtil.getSmsReportPort(), 50,
				InetAddress.getByName(SmsConfigUtil.getSmsReportHost()))) {
			new Thread(new SmsReportThread()).start();
			new Thread(new org.fenrania.server.SmsReportThread()).start();
			for (int i = 0; i < 2; i++) {
				Socket accepted = dropping.accept();
				// A zero linger turns close into a reset, so each thread's first connection is
				// lost.
				accepted.setSoLinger(true, 0);
				accepted.close();
			}
		}
		Thread.sleep(500);
		SmsReportThread.addReport(SmsReportCenterTest.report("resent", "SEQ-1", 2, 0, Sms.ISREPORT, Sms.NOTSTORAGE));
		org.fenrania.server.SmsReportThread.addReport(SmsReportCenterTest.report("resent-by-server", "SEQ-2", 2, 0, Sms.ISREPORT, Sms.NOTSTORAGE));
		Thread.sleep(500);
		// The center binds the same report port, which the closed server socket has left free.
		SmsReportCenter.main(new String[0]);

		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			// A set is compared because the two threads may deliver in either order.
			ids.add(reports.poll(15, TimeUnit.SECONDS).getSmsId());
		}
		assertEquals(new HashSet<String>(Arrays.asList("resent", "resent-by-server")), ids);
	}
}
