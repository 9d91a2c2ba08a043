package standin;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.fenrania.util.SmsConfigUtil;

/**
 * Stand-in for the SGIP 1.2 gateway at sms_send_host:sms_send_port. A Bind gets a Bind_Resp with
 * result 0 only for the login name and password sms_send_user and sms_send_password; a Submit
 * gets a Submit_Resp with the Submit's SequenceNumber and result 0, or 1 when a user number is
 * not 86 followed by digits. It prints each bind and each number with the text, decoded by MessageCoding.
 */
public class SgipGateway {

	public static ServerSocket start() throws IOException {
		final ServerSocket server = new ServerSocket(SmsConfigUtil.getSmsSendPort(), 50,
				InetAddress.getByName(SmsConfigUtil.getSmsSendHost()));
		new Thread("sgip-gateway") {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread(() -> serve(socket)).start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}.start();
		return server;
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				int length = in.readInt();
				int command = in.readInt();
				int[] sequence = { in.readInt(), in.readInt(), in.readInt() };
				byte[] body = new byte[length - 20];
				in.readFully(body);
				int result;
				if (command == 1) {
					String name = text(body, 1, 16);
					result = name.equals(SmsConfigUtil.getSmsSendUser()) && text(body, 17, 16).equals(SmsConfigUtil.getSmsSendPassWord()) ? 0 : 1;
					System.out.println("SGIP gateway: bind " + name + " -> result " + result);
				} else if (command == 3) {
					result = submit(body);
				} else {
					continue;
				}
				out.writeInt(29);
				out.writeInt(0x80000000 | command);
				for (int part : sequence) {
					out.writeInt(part);
				}
				out.writeByte(result);
				out.write(new byte[8]);
				out.flush();
			}
		} catch (IOException e) {
			// the connection ended
		}
	}

	private static int submit(byte[] body) {
		int userCount = body[42];
		int result = 0;
		StringBuilder numbers = new StringBuilder();
		for (int i = 0; i < userCount; i++) {
			String number = text(body, 43 + 21 * i, 21);
			result = number.matches("86\\d+") ? result : 1;
			numbers.append(number).append(' ');
		}
		int coding = body[43 + 21 * userCount + 66];
		int length = ByteBuffer.wrap(body, 43 + 21 * userCount + 68, 4).getInt();
		Charset charset = coding == 15 ? Charset.forName("GBK") : coding == 8 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1;
		System.out.println("SGIP gateway: submit to " + numbers + ": " + new String(body, 43 + 21 * userCount + 72, length, charset)
				+ " -> result " + result);
		return result;
	}

	private static String text(byte[] body, int at, int width) {
		return new String(body, at, width, StandardCharsets.US_ASCII).trim();
	}
}
