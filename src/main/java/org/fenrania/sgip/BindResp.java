package org.fenrania.sgip;

/**
 * 绑定应答 BIND_RESP: Result (1), Reserve (8). Result 0 is success.
 */
public class BindResp extends SGIP_Command {
	private int Result;

	public BindResp(SGIP_Command sgip_command) {
		super(sgip_command);
	}

	public void readbody() {
		Result = bodybytes[0] & 0xff;
	}

	public int getResult() {
		return Result;
	}
}
