/*
 * Loads sms_config.properties from the classpath once, when the class initializes, and exposes
 * typed getters over it. Each getter reads one key with a fixed default and trims the text. The
 * numeric getters then parse it, so a non-numeric value throws NumberFormatException at the call.
 * getParam passes keys straight through to the loaded properties.
 */
package org.fenrania.util;

import java.io.IOException;
import java.io.InputStream;

import org.baseutil.file.PropertiesUtil;

public final class SmsConfigUtil
{
	private static PropertiesUtil propertiesUtil;
	static{
		// An IOException while loading is rethrown as an Error, so the class fails to initialize
		// and every later use of it also fails.
		try
		{
			InputStream inputStream = SmsConfigUtil.class.getClassLoader().getResourceAsStream("sms_config.properties");
			propertiesUtil = PropertiesUtil.createUtil(inputStream);
			inputStream.close();
		}
		catch (IOException e)
		{
			throw new Error(e);
		}
	}
	public static String getSmsDistributeHost(){
		return propertiesUtil.getValue("sms_distribute_host","192.168.100.1").trim();
	}
	public static String getSmsReportHost(){
		return propertiesUtil.getValue("sms_report_recevice_host","192.168.100.1").trim();
	}
	public static int getSmsReportPort(){
		return Integer.parseInt(propertiesUtil.getValue("sms_report_recevice_port","9003").trim());
	}
	public static int getSmsDistributeClientPort(){
		String port = propertiesUtil.getValue("sms_distribute_client_port","9001");
		return Integer.parseInt(port.trim());
	}
	public static int getSmsDistributeRecevicePort(){
		String port = propertiesUtil.getValue("sms_distribute_recevice_port","9002");
		return Integer.parseInt(port.trim());
	}
	public static int getSmsSendMaxThreads(){
		String threads = propertiesUtil.getValue("sms_send_max_threads","2");
		return Integer.parseInt(threads.trim());
	}
	/**
	 * Parsed as a long because the default 3000000000 exceeds the int maximum of 2147483647.
	 */
	public static long getSmsSendSendNodeId(){
		String nodeId = propertiesUtil.getValue("sms_send_node_id","3000000000");
		return Long.parseLong(nodeId.trim());
	}
	public static String getSmsSendUser(){
		return propertiesUtil.getValue("sms_send_user","your_user").trim();
	}
	public static String getSmsSendPassWord(){
		return propertiesUtil.getValue("sms_send_password","your_password").trim();
	}
	public static String getSmsSendAccSpId(){
		return propertiesUtil.getValue("sms_send_acc_spid","00000").trim();
	}
	public static String getSmsSendSpNumber(){
		return propertiesUtil.getValue("sms_send_sp_number","10000000").trim();
	}
	public static String getSmsSendHost(){
		return propertiesUtil.getValue("sms_send_host","203.0.113.10").trim();
	}
	public static int getSmsSendPort(){
		String port = propertiesUtil.getValue("sms_send_port","8801");
		return Integer.parseInt(port.trim());
	}
	/**
	 * Resolves the configured class name with Class.forName. A name that cannot be found returns
	 * null instead of throwing, so callers must check the result.
	 */
	public static Class<?> getSendClass(){
		String classString = propertiesUtil.getValue("sms_send_class","org.fenrania.server.shanghai.ShSendSmsThread");
		try
		{
			return Class.forName(classString);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}
	/**
	 * Unlike the typed getters, neither overload trims the returned value.
	 */
	public static String getParam(String key){
		return propertiesUtil.getValue(key);
	}
	public static String getParam(String key,String value){
		return propertiesUtil.getValue(key,value);
	}
}
