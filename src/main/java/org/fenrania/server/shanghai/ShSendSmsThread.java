/*
 * Sends each queued Sms as an HTTP POST form to a configured URL and turns the outcome into an
 * SmsReport queued on SmsReportThread. The reply is read in full, parsed as XML and checked for a
 * Status element. The socket-style hooks do nothing: start returns true, the stream getters return
 * null, and report and connection checks are empty. processSms ignores its stream argument and
 * opens a new connection for every message. A success, a "failed" status and any thrown exception
 * each end in a queued report.
 */
package org.fenrania.server.shanghai;

import org.baseutil.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.fenrania.reportcenter.SmsReportThread;
import org.fenrania.server.SendSmsThread;
import org.fenrania.server.SmsSendServer;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;
import org.fenrania.vo.SmsReport;

public class ShSendSmsThread extends SendSmsThread {
	/**
	 * Both values are read from config once, when the instance is created; spNum becomes the From
	 * field of every request.
	 */
	private String smsUrl = SmsConfigUtil.getParam("sms_send_url");
	private String spNum = SmsConfigUtil.getParam("sms_send_sp_number");
	public ShSendSmsThread(LinkedBlockingQueue<Sms> cache,
			ConcurrentHashMap<String, SmsSendServer.SmsTime> timeSmsCache) {
		super(cache, timeSmsCache);
	}

	/**
	 * No status reports are read from a stream; processSms builds them from the synchronous HTTP
	 * reply.
	 */
	@Override
	public void receviceSmsReport(InputStream inputStream) throws Exception {
	}

	@Override
	protected boolean start() {
		return true;
	}

	@Override
	public void ConnectCheck(InputStream inputStream,OutputStream outputStream) throws Exception {
	}

	@Override
	protected InputStream getInputStream() throws Exception {
		return null;
	}

	@Override
	protected OutputStream getOutputStream() throws Exception {
		return null;
	}

	@Override
	public void processSms(Sms sms, OutputStream outputStream) throws Exception {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(smsUrl);
			URLConnection theConnection = url.openConnection();
			// A URL that does not give an HTTP connection goes to the exception below and is
			// reported as a failure.
			if (theConnection instanceof HttpURLConnection) {
				connection = (HttpURLConnection) theConnection;
				connection.setRequestMethod("POST");
				// Connect and read each time out after 7000 ms; a timeout throws and is reported
				// through the catch block.
				connection.setConnectTimeout(7000);
				connection.setReadTimeout(7000);
				connection.setRequestProperty("Content-type",
						"application/x-www-form-urlencoded");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.connect();
				// 构造短信格式
				// Only Body is URL-encoded. The phone gets "86" in front, e.g. 13800000000 becomes
				// To=8613800000000.
				StringBuilder request = new StringBuilder("From=").append(spNum).append(
						"&To=86").append(sms.getSendPhone()).append("&Body=")
						.append(URLEncoder.encode(sms.getMsg(), "UTF-8"));
				// The log line holds the full request, including phone number and message text.
				Log.msg(new StringBuilder("send Sms : ").append(
						request.toString()).toString());
				connection.getOutputStream().write(
						request.toString().getBytes("UTF-8"));
				// getResponseCode finishes sending the request and waits for the reply; any code
				// but 200 throws so the catch block reports it.
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// 正常。
					byte[] datas = readFullInputStream(connection.getInputStream());
					String response = new String(datas, "UTF-8");
					Log.msg(new StringBuilder("recevice Sms : ").append(
							response).toString());
					// The reply must be XML; a parse error also lands in the catch block.
					Document doc = DocumentHelper.parseText(response);
					Element rootElt = doc.getRootElement(); // 获取根节点
					// A missing element gives null, and a null Status takes the success branch,
					// since only "failed" in any case (e.g. "FAILED") counts as a rejection.
					String smsMsgId = getTextNodeValue(rootElt, "SmsMsgId");
					String Status = getTextNodeValue(rootElt, "Status");
					if ("failed".equalsIgnoreCase(Status)) {
						SmsReport smsReport = new SmsReport();
						smsReport.setHost(sms.getLocalHost());
						smsReport.setIsReport(sms.getIsReport());
						smsReport.setIsStorage(sms.getIsStorage());
						smsReport.setPort(sms.getLocalPort());
						smsReport.setSmsId(sms.getSmsId());
						// The provider's SmsMsgId, possibly null, becomes the sequence number used
						// to match later reports.
						smsReport.setSmsSeqno(smsMsgId);
						smsReport.setStatus(SmsReport.PROCESSED);
						smsReport.setResult((byte) 1);
						smsReport.setMsg("提交失败!");
						SmsReportThread.addReport(smsReport);
					} else {
						SmsReport smsReport = new SmsReport();
						smsReport.setHost(sms.getLocalHost());
						smsReport.setIsReport(sms.getIsReport());
						smsReport.setIsStorage(sms.getIsStorage());
						smsReport.setPort(sms.getLocalPort());
						smsReport.setSmsId(sms.getSmsId());
						smsReport.setSmsSeqno(smsMsgId);
						smsReport.setStatus(SmsReport.PROCESSED);
						smsReport.setResult(SmsReport.SUCCESS);
						smsReport.setMsg("提交成功!");
						SmsReportThread.addReport(smsReport);
					}
				} else {
					throw new Exception(new StringBuilder("ResutCode is:")
							.append(responseCode).toString());
				}

			} else {
				throw new Exception(
						"url.openConnection is not HttpURLConnection");
			}
		} catch (Exception e) {
			// Every failure is reported with an empty sequence number and the error text in
			// brackets, e.g. a 500 reply gives "提交失败![ResutCode is:500].", then logged.
			SmsReport smsReport = new SmsReport();
			smsReport.setHost(sms.getLocalHost());
			smsReport.setIsReport(sms.getIsReport());
			smsReport.setIsStorage(sms.getIsStorage());
			smsReport.setPort(sms.getLocalPort());
			smsReport.setSmsId(sms.getSmsId());
			smsReport.setSmsSeqno("");
			smsReport.setStatus(SmsReport.PROCESSED);
			smsReport.setResult((byte) 1);
			smsReport
					.setMsg(new StringBuilder("提交失败![").append(e.getMessage())
							.append("].").toString());
			SmsReportThread.addReport(smsReport);
			Log.err(e);
		} finally {
			// Runs on every path so no connection is left open.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Reads to end of stream in chunks of up to 1024 bytes, copying each chunk, then joins them;
	 * e.g. 2500 bytes come back as one 2500-byte array. An empty stream gives a zero-length array,
	 * and an IOException is logged and rethrown.
	 */
	byte[] readFullInputStream(InputStream inputStream) throws Exception {
		List<byte[]> all = new ArrayList<byte[]>();
		int read = -1;
		int count = 0;
		byte[] buffer = new byte[1024];
		try {
			while ((read = inputStream.read(buffer)) > -1) {
				count += read;
				byte[] data = new byte[read];
				System.arraycopy(buffer, 0, data, 0, read);
				all.add(data);
			}
		} catch (IOException e) {
			Log.err(e);
			throw e;
		}
		byte[] allDatas = new byte[count];
		int copyCounts = 0;
		for (byte[] b : all) {
			System.arraycopy(b, 0, allDatas, copyCounts, b.length);
			copyCounts += b.length;
		}
		return allDatas;
	}

	/**
	 * Returns the trimmed text of the first direct child with this name, or null when there is
	 * none.
	 */
	private static String getTextNodeValue(Element element, String name)
			throws Exception {
		Element e = element.element(name);
		if (e == null)
			return null;
		return e.getTextTrim();
	}
}
