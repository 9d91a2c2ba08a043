package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.fenrania.util.SmsConfigUtil;

/**
 * Stand-ins for the servers this back end talks to, on the addresses of sms_config.properties:
 * MongoDB (mongo-java-server's in-memory backend at mongo_host:mongo_port), the HTTP SMS gateway
 * ({@link HttpGateway}) and the SGIP gateway ({@link SgipGateway}). main starts all three.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		startMongo();
		HttpGateway.start();
		SgipGateway.start();
		System.out.println("stand-ins started: MongoDB, HTTP gateway, SGIP gateway");
	}

	public static MongoServer startMongo() {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(SmsConfigUtil.getParam("mongo_host", "127.0.0.1"),
				Integer.parseInt(SmsConfigUtil.getParam("mongo_port", "27017")));
		return server;
	}
}
