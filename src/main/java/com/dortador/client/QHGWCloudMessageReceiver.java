/*
 * A process-wide singleton holds the key, the uuid and the listeners. start() builds the hello
 * string from them and runs it on a fresh ReceiverThread, which loops through dialling, reading
 * and sleeping until its end() is called. The key and uuid are read only at start(), so
 * setGatewayKey and setUUID must come before it to take effect. The thread and end() share the
 * socket under mLock and the mEnabled flag, so a close from another thread breaks a blocked
 * connect or read.
 */
package com.dortador.client;

import com.dortador.client.util.ByteUtils;
import com.dortador.client.util.StringUtils;
import com.dravitia.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * Keeps one push connection to the cloud relay for a gateway key and a uuid, and hands every
 * pushed message to the listeners. It speaks the keep-connect protocol of KeepConnectService to
 * the cloud host, Constants.HttpHost.cloud_ip, on port 5003, as keepConnectUrl gives it in cloud
 * mode. The bytes are ISO-8859-1, and what the client sends has no terminator:
 *
 *   client: "UUID=<uuid>&gwk=<gateway key>"  one write right after connecting, then onBind()
 *   client: "p"                              after 10 s with nothing received
 *   server: "p\r\n"                          the answer to "p"; with none within 10 s more the
 *                                            client closes and dials again
 *   server: <URL-encoded JSON>"\r\n"         one push: the text up to CR, trimmed, goes to
 *                                            onData still URL-encoded; a "p" piece does not
 *
 * A connection that fails or is closed is dialled again after 5 s, until end().
 */
public class QHGWCloudMessageReceiver {

	private static final int PORT = 5003;
	/**
	 * With HEARTBEAT_TIMEOUT, a silent link is dropped after about 20 s: 10 s until "p" is sent,
	 * then 10 s more with no answer.
	 */
	private static final int CONNECT_TIMEOUT = 8000;
	private static final int HEARTBEAT_TIMEOUT = 10000;
	private static final int RETRY_DELAY = 5000;
	/**
	 * Only CR splits messages; the LF of "\r\n" is left for trim() to remove.
	 */
	private static final String CR = "\r";

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static QHGWCloudMessageReceiver instance = new QHGWCloudMessageReceiver();

	private String mGatewayKey = "";
	private String mUUID = "";
	/**
	 * A Vector, so add() on the caller's thread and the toArray copy on the receiver thread are
	 * each synchronized on it.
	 */
	private Vector<GatewayCloudMessageListener> mListeners = new Vector<GatewayCloudMessageListener>();
	private ReceiverThread mReceiverThread = null;

	private QHGWCloudMessageReceiver() {
	}

	public static QHGWCloudMessageReceiver getInstance() {
		return instance;
	}

	public void setGatewayKey(String gatewayKey) {
		this.mGatewayKey = gatewayKey;
	}

	public void setUUID(String uuid) {
		this.mUUID = uuid;
	}

	public void addListener(GatewayCloudMessageListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Connects with the current key and uuid, in place of a connection that runs already.
	 */
	public synchronized void start() {
		// Ends the old thread first. Its socket is then closed, and it hands no new batch of
		// messages to the listeners.
		stopThread();
		mReceiverThread = new ReceiverThread("UUID=" + mUUID + "&gwk=" + mGatewayKey);
		mReceiverThread.start();
	}

	/**
	 * Closes the connection and drops the listeners, since callers add a new one before each
	 * start(). Safe when nothing runs and when called again.
	 */
	public synchronized void end() {
		stopThread();
		mListeners.clear();
	}

	/**
	 * Not synchronized itself; it is reached only through start() and end(), which hold the
	 * instance lock.
	 */
	private void stopThread() {
		if (mReceiverThread != null) {
			mReceiverThread.end();
			mReceiverThread = null;
		}
	}

	/**
	 * One connection lifetime per object: once end() clears mEnabled the loop cannot restart, so
	 * start() always makes a new thread.
	 */
	private class ReceiverThread extends Thread {
		private final String mHello;
		/**
		 * Guards mSocket together with the mEnabled check in receive(). Without it, end() could
		 * run between that check and the publishing of the socket, and leave a socket open that
		 * nothing closes.
		 */
		private final Object mLock = new Object();
		private volatile boolean mEnabled = true;
		private Socket mSocket = null;

		ReceiverThread(String hello) {
			this.mHello = hello;
		}

		@Override
		public void run() {
			// Each pass dials once, closes whatever is left, then waits RETRY_DELAY. An empty host
			// skips the dial but still waits, so the host is read again every 5 s.
			while (mEnabled) {
				String host = Constants.HttpHost.cloud_ip;
				if (StringUtils.isEmpty(host)) {
					System.out.println("Cloud push: no cloud host");
				} else {
					try {
						receive(host);
					} catch (IOException e) {
						System.out.println("Cloud push connection lost: " + e);
					}
				}
				// Also runs after a plain return, for example when receive() finds mEnabled
				// already false.
				close();
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException e) {
					// end() interrupts the wait, and the loop then stops.
				}
			}
		}

		private void receive(String host) throws IOException {
			// Created unconnected and published under mLock before connect(). This lets end()
			// close it and cut short a connect() that could otherwise wait up to 8 s.
			Socket socket = new Socket();
			synchronized (mLock) {
				if (!mEnabled) {
					return;
				}
				mSocket = socket;
			}
			socket.connect(new InetSocketAddress(host, PORT), CONNECT_TIMEOUT);
			// From here on, reads return within 10 s, and silence turns into the
			// SocketTimeoutException that drives the heartbeat.
			socket.setSoTimeout(HEARTBEAT_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write(StringUtils.string2RawByte(mHello));
			out.flush();
			// Called once per successful dial, so listeners hear onBind again after every
			// reconnect.
			for (GatewayCloudMessageListener listener : listeners()) {
				listener.onBind();
			}

			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[1024];
			// Holds the start of a message whose CR has not arrived yet.
			StringBuilder pending = new StringBuilder();
			// True from the moment "p" is sent until any byte comes back; a second timeout while
			// it is true ends the connection.
			boolean heartbeatSent = false;
			while (mEnabled) {
				int len;
				try {
					len = in.read(buffer);
				} catch (SocketTimeoutException e) {
					if (heartbeatSent) {
						throw e;
					}
					// The heartbeat goes out once per silent spell, and the loop then reads again
					// for up to another 10 s.
					out.write(StringUtils.string2RawByte("p"));
					out.flush();
					heartbeatSent = true;
					continue;
				}
				// A result of -1 means the relay closed its side. Throwing lets run() close the
				// socket and dial again.
				if (len < 0) {
					throw new IOException("closed by the relay");
				}
				// Any bytes count as a sign of life, whether they are a push or the "p" answer.
				heartbeatSent = false;
				// Reads come in chunks of up to 1024 bytes, so one message can span several reads,
				// and one read can carry several messages.
				pending.append(ByteUtils.byteArray2String(buffer, 0, len));
				int end;
				// For "abc\r\nde", the first pass hands on "abc" and leaves "\nde" waiting for its
				// CR; the leading LF is trimmed off that next piece.
				while ((end = pending.indexOf(CR)) >= 0) {
					String piece = pending.substring(0, end).trim();
					pending.delete(0, end + 1);
					// Blank pieces are dropped, and so is the relay's "p" answer in any letter
					// case.
					if (piece.length() > 0 && !"p".equalsIgnoreCase(piece)) {
						for (GatewayCloudMessageListener listener : listeners()) {
							listener.onData(piece);
						}
					}
				}
			}
		}

		/**
		 * None once ended, so a connection being closed delivers nothing more.
		 */
		private GatewayCloudMessageListener[] listeners() {
			if (!mEnabled) {
				return new GatewayCloudMessageListener[0];
			}
			// A copy, so adding a listener during delivery does not disturb the loop that runs
			// over it.
			return mListeners.toArray(new GatewayCloudMessageListener[0]);
		}

		/**
		 * Close errors are ignored, because the socket is discarded either way. A second call
		 * finds mSocket null and does nothing.
		 */
		private void close() {
			synchronized (mLock) {
				if (mSocket != null) {
					try {
						mSocket.close();
					} catch (IOException e) {
					}
					mSocket = null;
				}
			}
		}

		/**
		 * Order matters. Clearing the flag under mLock first stops receive() from publishing a new
		 * socket. Closing breaks a blocked connect or read, and the interrupt cuts the retry sleep
		 * short.
		 */
		void end() {
			synchronized (mLock) {
				mEnabled = false;
			}
			close();
			interrupt();
		}
	}
}
