/*
 * Sends five test messages through an SmsSendClient built from the configured distribute host,
 * ports 9001 and 9004, and a report callback. The client is started before the send loop and
 * closed after it.
 */
package org.fenrania.test;

import java.util.concurrent.atomic.AtomicLong;

import org.fenrania.client.SmsSendClient;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.util.SmsReportCallback;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;

public class Test
{
	public static void main(String[] args) throws Exception
	{
		SmsSendClient smsSendClient = SmsSendClient.createClient(SmsConfigUtil.getSmsDistributeHost(), 9001, 9004, new SmsReportCallback()
		{
			@Override
			public void callback(SmsReport... reports)
			{
				// Each report in a batch is checked by status. Only the PROCESSED and
				// PROCESSANDRECEVIEREPORT branches read result and msg, and other statuses are
				// passed over.
				for (SmsReport smsReport : reports)
				{
					String smsId = smsReport.getSmsId();
					byte status = smsReport.getStatus();
					if (status == SmsReport.PROCESSED)
					{
						byte result = smsReport.getResult();
						String msg = smsReport.getMsg();
					}
					else if (status == SmsReport.PROCESSANDRECEVIEREPORT)
					{
						byte result = smsReport.getResult();
						String msg = smsReport.getMsg();
					}
				}
			}
		});
		smsSendClient.start();
		// Ids are seeded from the current clock millis, and incrementAndGet runs before each use,
		// so a clock of 1000 yields FMCP_1001 through FMCP_1005.
		final AtomicLong idCreate = new AtomicLong(System.currentTimeMillis());
		for (int i = 0; i < 5; i++)
		{
			Sms sms = new Sms();
			sms.setSmsId(new StringBuilder("FMCP_").append(idCreate.incrementAndGet()).toString());
			sms.setSendPhone("13800000000");
			sms.setMsg("测试短信");
			sms.setIsRapidly(Sms.ISRAPIDLY);
			sms.setIsReport(Sms.ISREPORT);
			sms.setIsStorage(Sms.ISSTORAGE);
			smsSendClient.sendSms(sms);
		}
		smsSendClient.close();
	}
}
