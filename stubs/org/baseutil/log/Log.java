package org.baseutil.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the outside library org.baseutil.log: writes each line with its time, level and
 * thread to standard output and, once started with logging on, to logs/SUBROOT.log as well.
 * msg lines are written only in debug mode. It starts no thread.
 */
public class Log {
	private static final Log instance = new Log();
	private String subroot = "log";
	private volatile boolean debug = true;
	private volatile boolean logable = true;
	private PrintStream file;

	public static Log getInstance() {
		return instance;
	}

	public void setSubroot(String subroot) {
		this.subroot = subroot;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setLogable(boolean logable) {
		this.logable = logable;
	}

	public synchronized void start() {
		if (!logable || file != null) {
			return;
		}
		new File("logs").mkdirs();
		try {
			file = new PrintStream(new FileOutputStream(new File("logs", subroot + ".log"), true), true, "UTF-8");
		} catch (FileNotFoundException | java.io.UnsupportedEncodingException e) {
			err(e);
		}
	}

	public static void msg(String text) {
		if (instance.debug) {
			instance.write("INFO", text);
		}
	}

	public static void war(String text) {
		instance.write("WARN", text);
	}

	public static void err(String text) {
		instance.write("ERROR", text);
	}

	public static void err(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		instance.write("ERROR", trace.toString().trim());
	}

	private synchronized void write(String level, String text) {
		if (!logable) {
			return;
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " ["
				+ Thread.currentThread().getName() + "] " + text;
		System.out.println(line);
		if (file != null) {
			file.println(line);
		}
	}
}
