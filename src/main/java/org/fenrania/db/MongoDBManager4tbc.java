package org.fenrania.db;

import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import org.fenrania.util.SmsConfigUtil;

/**
 * One MongoClient for the program, on the mongo_host, mongo_port and mongo_database of
 * sms_config.properties.
 */
public class MongoDBManager4tbc {
	private static final MongoClient client = new MongoClient(SmsConfigUtil.getParam("mongo_host", "127.0.0.1"),
			Integer.parseInt(SmsConfigUtil.getParam("mongo_port", "27017")));

	@SuppressWarnings("deprecation")
	public static DBCollection getCollection(String name) {
		return client.getDB(SmsConfigUtil.getParam("mongo_database", "sms")).getCollection(name);
	}
}
