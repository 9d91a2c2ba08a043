package org.baseutil.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the outside library org.baseutil.file: the values of a properties stream.
 */
public class PropertiesUtil {
	private final Properties properties = new Properties();

	private PropertiesUtil() {
	}

	public static PropertiesUtil createUtil(InputStream inputStream) throws IOException {
		PropertiesUtil util = new PropertiesUtil();
		util.properties.load(inputStream);
		return util;
	}

	public String getValue(String key) {
		return properties.getProperty(key);
	}

	public String getValue(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
