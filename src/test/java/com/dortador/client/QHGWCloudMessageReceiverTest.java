package com.dortador.client;

import static org.junit.Assert.*;

import com.dravitia.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QHGWCloudMessageReceiverTest {

	@Test
	public void bindsThenDeliversEachPushedMessageUntilEnd() throws Exception {
		Constants.HttpHost.setCloudHttpHost(RuntimeEnvironment.getApplication(), "127.0.0.1", "");
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		QHGWCloudMessageReceiver receiver = QHGWCloudMessageReceiver.getInstance();
		// The server listens before start, so the receiver's connect finds it; a backlog of 1 is
		// enough for its one connection.
		ServerSocket server = new ServerSocket(5003, 1, InetAddress.getByName("127.0.0.1"));
		try {
			receiver.setGatewayKey("GWK0001");
			receiver.setUUID("uuid-1");
			receiver.addListener(new GatewayCloudMessageListener() {
				@Override
				protected void onData(String data) {
					events.add(data);
				}

				@Override
				protected void onBind() {
					events.add("bound");
				}
			});
			// Key, UUID and listener are set first because the hello written right after
			// connecting carries the first two.
			receiver.start();

			Socket relay = server.accept();
			relay.setSoTimeout(5000);
			InputStream in = relay.getInputStream();
			byte[] hello = new byte[64];
			// The whole hello must arrive in one read of at most 64 bytes.
			assertEquals("UUID=uuid-1&gwk=GWK0001", new String(hello, 0, in.read(hello), "ISO-8859-1"));
			assertEquals("bound", events.poll(5, TimeUnit.SECONDS));

			// A heartbeat answer is no message, and a message split over two writes comes whole.
			String json = URLEncoder.encode("{\"msgType\":1,\"content\":{\"id\":201}}", "UTF-8");
			OutputStream out = relay.getOutputStream();
			out.write(("p\r\n" + json.substring(0, 10)).getBytes("ISO-8859-1"));
			out.flush();
			// The 200 ms pause makes the two halves arrive as separate reads, so the receiver must
			// hold the partial line until its CRLF comes.
			Thread.sleep(200);
			out.write((json.substring(10) + "\r\n").getBytes("ISO-8859-1"));
			out.flush();
			// The listener gets the text still URL-encoded, exactly as sent.
			assertEquals(json, events.poll(5, TimeUnit.SECONDS));

			receiver.end();
			// A second end must do no harm, and read returning -1 shows the receiver closed its
			// side.
			receiver.end();
			assertEquals(-1, in.read());
			assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			receiver.end();
			server.close();
		}
	}
}
