/*
 * Socket client that passes host and port to its base class.
 */
package org.fenrania.client;

import org.basemode.tcp.socket.AbsSocketClient;

public class SendClient extends AbsSocketClient{
	
	public SendClient(String ip, int port) {
		super(ip, port);
	}
	
}
