package org.fenrania.test;

import org.fenrania.reportcenter.SmsReportCenter;
import org.fenrania.vo.SmsReport;

public class A
{
	public static void main(String[] args)
	{
		SmsReport report = new SmsReport() ;
		
		SmsReportCenter.SmsReportSendClient client = new SmsReportCenter.SmsReportSendClient("127.0.0.1", 9004) ;
		// The client is connected before any data is sent.
		client.connect() ;
		client.sendData(report) ;
	}
}
