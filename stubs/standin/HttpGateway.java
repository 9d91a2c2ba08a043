package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpServer;

import org.fenrania.util.SmsConfigUtil;

/**
 * Stand-in for the HTTP SMS gateway at sms_send_url. It takes the POSTed form From, To and Body
 * and answers &lt;Response&gt;&lt;SmsMsgId&gt;id&lt;/SmsMsgId&gt;&lt;Status&gt;queued&lt;/Status&gt;&lt;/Response&gt;
 * with a new id for each accepted message; a To that is not all digits or an empty Body gets
 * Status failed and no id. It prints each form with its answer and keeps it in received.
 */
public class HttpGateway {
	public static final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();
	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

	public static HttpServer start() throws IOException {
		URL url = new URL(SmsConfigUtil.getParam("sms_send_url"));
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			String to = form.getOrDefault("To", "");
			String body = form.getOrDefault("Body", "");
			String reply;
			if (to.matches("\\d+") && !body.isEmpty()) {
				form.put("SmsMsgId", "SM" + ids.incrementAndGet());
				form.put("Status", "queued");
				reply = "<Response><SmsMsgId>" + form.get("SmsMsgId") + "</SmsMsgId><Status>queued</Status></Response>";
			} else {
				form.put("Status", "failed");
				reply = "<Response><Status>failed</Status></Response>";
			}
			received.add(form);
			System.out.println("HTTP gateway got " + form);
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}
}
