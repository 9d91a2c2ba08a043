/*
 * Checked exception that carries only a text description.
 */
package org.fenrania.sgip;

public class SGIP_Exception extends Exception {
	public SGIP_Exception(String desc) {
		super(desc);
	}
}
