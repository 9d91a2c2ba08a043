package org.fenrania.sgip;

/**
 * 提交应答 SUBMIT_RESP: its body is that of BIND_RESP, Result (1) and Reserve (8). It carries the
 * SequenceNumber of its Submit.
 */
public class SubmitResp extends BindResp {

	public SubmitResp(SGIP_Command sgip_command) {
		super(sgip_command);
	}
}
