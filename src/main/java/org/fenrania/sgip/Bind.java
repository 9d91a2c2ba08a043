package org.fenrania.sgip;

/**
 * 绑定命令 BIND: LoginType (1), LoginName (16), LoginPassword (16), Reserve (8).
 */
public class Bind extends SGIP_Command {
	private final static int CommandLength = 41;

	/**
	 * loginType 1: this SP sends to the gateway; 2: the gateway sends to this SP.
	 */
	public Bind(long nodeId, int loginType, String loginName, String loginPassword) {
		super(nodeId, CommandLength, (int) ID_SGIP_BIND);
		bodybytes[0] = IntToByte(loginType);
		putString(loginPassword, putString(loginName, 1, 16), 16);
	}
}
