/*
 * Receives batches of SmsReport objects through one varargs callback.
 */
package org.fenrania.util;

import org.fenrania.vo.SmsReport;

public abstract class SmsReportCallback
{
	public abstract void callback(SmsReport... reports);
}
