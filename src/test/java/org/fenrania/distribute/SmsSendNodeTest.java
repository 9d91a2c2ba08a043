/*
 * Checks that an sms that could not be handed to a send node whose connection is gone is handed on
 * to the next node that connects to the receive port.
 */
package org.fenrania.distribute;

import static org.fenrania.TestSupport.CLIENT_PORT;
import static org.fenrania.TestSupport.sms;
import static org.junit.Assert.assertEquals;

import java.net.Socket;

import org.basemode.tcp.socket.MultiplexingSocketClient;
import org.fenrania.client.SmsSendClient;
import org.fenrania.util.SmsConfigUtil;
import org.fenrania.vo.Sms;
import org.junit.Test;

/**
 * A send node that drops its connection; in a JVM of its own, so that no other node takes the sms.
 */
public class SmsSendNodeTest {

	@Test(timeout = 20000)
	public void smsWhoseSendFailedGoesToTheNextSendNode() throws Exception {
		SmsDistributeCenter.main(new String[0]);
		String host = SmsConfigUtil.getSmsDistributeHost();
		Socket dropped = new Socket(host, SmsConfigUtil.getSmsDistributeRecevicePort());
		Thread.sleep(500);
		// Linger on with a zero timeout makes close reset the connection, so the center meets a
		// hard failure rather than an orderly end of stream.
		dropped.setSoLinger(true, 0);
		dropped.close();

		SmsSendClient.createClient(host, SmsConfigUtil.getSmsDistributeClientPort(), CLIENT_PORT, null)
				.sendSms(sms("resent", "13800000000", Sms.NOTREPORT, Sms.NOTSTORAGE, Sms.NOTRAPIDLY));
		// The pause gives the center time to try the dead node and keep the sms before the second
		// node connects.
		Thread.sleep(3000);
		MultiplexingSocketClient.SocketClient node = MultiplexingSocketClient
				.create(host, SmsConfigUtil.getSmsDistributeRecevicePort(), 1).getClient();
		assertEquals("resent", node.read(Sms.class).getSmsId());
	}
}
