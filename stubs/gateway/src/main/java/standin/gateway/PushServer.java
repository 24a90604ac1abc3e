package standin.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not part of the app: the keep-connect push of the gateway and of its cloud relay on
 * TCP 5003. A client writes "UUID=<uuid>" (the cloud receiver "UUID=<uuid>&gwk=<key>") and then
 * "p" heartbeats, with no terminator; each "p" is answered "p\r\n". A push is
 * {"msgType":1|2|3,"content":{..}} ended by "\r\n", in ASCII: the app URL-decodes what it
 * reads, so '%', '+' and non-ASCII characters are %-escaped. Clients of another key get nothing.
 * The gateway's client reads at most 1024 bytes a pass, every second or so, and drops the
 * connection on a %-escape cut in two: pushes to a client go out one per PACE_MS.
 */
class PushServer {

    private final ServerSocket server;
    private final String key;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private static final long PACE_MS = 1100;

    private class Client {
        final Socket socket;
        final BlockingQueue<String> pushes = new LinkedBlockingQueue<>();
        final Thread sender = new Thread(this::sendPushes, "standin-push-send");
        String gwk;

        Client(Socket socket) {
            this.socket = socket;
        }

        void read() {
            byte[] buf = new byte[1024];
            try (InputStream in = socket.getInputStream()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    for (String token : new String(buf, 0, n, StandardCharsets.ISO_8859_1).split("[\\s&]+")) {
                        if (token.startsWith("gwk=")) gwk = token.substring(4);
                        if (token.matches("[pP]+")) for (int i = 0; i < token.length(); i++) write("p\r\n");
                    }
                }
            } catch (IOException e) {
                // closed by the client or by stop()
            }
            clients.remove(this);
            sender.interrupt();
        }

        void sendPushes() {
            try {
                while (true) {
                    write(pushes.take());
                    Thread.sleep(PACE_MS);
                }
            } catch (InterruptedException e) {
                // the client left
            }
        }

        synchronized void write(String s) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(s.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                clients.remove(this);
            }
        }
    }

    PushServer(InetAddress address, int port, String key) throws IOException {
        this.key = key;
        server = new ServerSocket(port, 50, address);
        Thread t = new Thread(this::accept, "standin-push");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Client c = new Client(server.accept());
                clients.add(c);
                Thread t = new Thread(c::read, "standin-push-client");
                t.setDaemon(true);
                t.start();
                c.sender.setDaemon(true);
                c.sender.start();
            } catch (IOException e) {
                // stop() closed the server
            }
        }
    }

    /** Pushes one message to every client of this gateway. */
    void send(int msgType, JSONObject content) throws JSONException {
        String json = new JSONObject().put("msgType", msgType).put("content", content).toString();
        for (Client c : clients) {
            if (c.gwk == null || c.gwk.equals(key)) c.pushes.add(StandInGateway.escape(json) + "\r\n");
        }
    }

    int clientCount() {
        return clients.size();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Client c : clients) {
            try {
                c.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
