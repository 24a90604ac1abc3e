/*
 * Runs one TCP client connection on its own thread. run() opens a non-blocking channel once, then
 * loops over select() and a one-second sleep until mShutdown is set, and then closes the channel
 * and selector in shutdown(). Other threads queue MsgEntity objects with addMsgToSendList(), and
 * the worker writes them when the key is writable, reporting each result to that entity's own
 * Handler. Incoming bytes are URL-decoded, split on CR and handed to mHandler as PUSH_HEARTBEAT or
 * PUSH_DEVICE_INFO messages. sendMsgList and mFailed are shared between threads and are only
 * touched under the list's lock.
 */
package com.dravitia.tcp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dravitia.utils.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker thread that owns one non-blocking socket channel and its selector. It forwards received
 * text to mHandler and writes queued messages when the channel is writable. It runs until
 * disConnect(), an interrupt, the server closing the connection, or an error while opening the
 * channel or during selection. After such an error, each queued message and each one added later
 * gets -1, so its sender can connect again.
 */
public class NioSocketClient extends Thread {

	private final String TAG = NioSocketClient.class.getSimpleName();

	public static final char CR = '\r';
	public static final int SOCKET_TIMEOUT = 30000;// 30s
	public static final int SOCKET_READ_TIMEOUT = 10000;// 10s
	public static final int SOCKET_HEART_SECOND = 10000;// 10s
	public static final int PUSH_HEARTBEAT = 100;
	public static final int PUSH_DEVICE_INFO = 101;

	static {
		// Runs when the class is initialised, before any instance can open a channel, so the IPv4
		// preference is already in place for the first connection.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	private final InetSocketAddress mRemoteAddress;
	private SocketChannel mSocketChannel;
	private Selector mSelector;
	private final ByteBuffer mReceiveBuf;
	/**
	 * Atomic because disConnect() and fail() may set it from other threads while run() polls it
	 * between passes.
	 */
	private final AtomicBoolean mShutdown;
	private final Handler mHandler;
	private List<MsgEntity> sendMsgList;
	/** Set by fail(), under the sendMsgList lock. */
	private boolean mFailed;

	private static final int BUFFER_SIZE = 1024;

	/** Creates a new instance of NioSocketClient */
	public NioSocketClient(InetSocketAddress remoteAddress, Handler handler) {
		this.mRemoteAddress = remoteAddress;
		this.mHandler = handler;

		this.sendMsgList = new ArrayList<MsgEntity>();

		mReceiveBuf = ByteBuffer.allocateDirect(BUFFER_SIZE);

		if (this.mSelector == null) {
			try {
				this.mSelector = Selector.open();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.mShutdown = new AtomicBoolean(false);
	}

	private void startup() {
		try {
			this.mSocketChannel = SocketChannel.open();
			mSocketChannel.socket().setSoTimeout(SOCKET_READ_TIMEOUT);
			mSocketChannel.configureBlocking(false);

			// On a non-blocking channel this usually returns false. The connection is then
			// completed later by connect() when OP_CONNECT fires.
			boolean connectFlag = mSocketChannel.connect(mRemoteAddress);
			if (connectFlag) {
				Log.d(TAG, "开始建立连接:" + mRemoteAddress);
			}

			// All three interests are registered at once, with this client as the attachment.
			// select() acts on at most one of them per key per pass, checking connect, then read,
			// then write.
			mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT
					| SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);

			Log.d(TAG, "端口打开成功");
		} catch (Exception e1) {
			e1.printStackTrace();
			// A failure here sets mShutdown before run() reaches its loop, so the loop is skipped
			// and run() goes straight to shutdown().
			fail();
		}
	}

	// 端口1K的轮询时间
	private void select() {
		int nums = 0;
		try {
			if (mSelector == null) {
				return;
			}

			// 端口1K的轮询时间
			nums = this.mSelector.select(1000L);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (nums > 0) {
			Iterator<SelectionKey> iterator = mSelector.selectedKeys()
					.iterator();
			while (iterator.hasNext()) {
				SelectionKey key = iterator.next();
				iterator.remove();

				if (key.isValid()) {
					try {
						if (key.isConnectable()) {
							connect();// 连接
						} else if (key.isReadable()) {
							read(key);
						} else if (key.isWritable()) {
							// Writable is checked last, so queued messages go out only on a pass
							// where the key is neither connectable nor readable. The list is
							// emptied in every case, under the same lock that addMsgToSendList
							// uses.
							synchronized (this.sendMsgList) {
								try {
									List<MsgEntity> tmp = new ArrayList<MsgEntity>();
									for (MsgEntity msg : this.sendMsgList) {
										Handler handler = msg.getHandler();
										sendMsg(msg.getBytes(), handler);
										tmp.add(msg);
									}

									this.sendMsgList.removeAll(tmp);
								} finally {
									this.sendMsgList.clear();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						key.cancel();
						// Any I/O error on a key cancels that key and calls fail(). Any other keys
						// selected on this pass are not visited.
						fail();
						return;
					}
				}
			}
		}
	}

	@Override
	public void run() {
		startup();
		while (!this.mShutdown.get()) {
			if (isInterrupted()) {
				break;
			}
			select();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				try {
					// sleep() clears the interrupt flag, so it is set again here and
					// isInterrupted() ends the loop on the next check.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		shutdown();
	}

	private void connect() throws IOException {
		// 通道重新连接
		if (!isConnected()) {
			// finishConnect() throws if the connection was refused, and that exception reaches
			// select()'s catch and fails the client. Otherwise it is retried every 300 ms until
			// the channel is connected, blocking this thread meanwhile.
			mSocketChannel.finishConnect();
			while (!mSocketChannel.isConnected()) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mSocketChannel.finishConnect();
			}
		}
	}

	private void fail() {
		synchronized (this.sendMsgList) {
			// Set under the list lock, so no message can be added to the list after it has been
			// drained here.
			mFailed = true;
			for (MsgEntity msg : this.sendMsgList) {
				msg.getHandler().sendEmptyMessage(-1);
			}
			this.sendMsgList.clear();
		}
		this.mShutdown.set(true);
	}

	public void disConnect() {
		this.mShutdown.set(true);
	}

	private void shutdown() {
		if (mSocketChannel != null) {
			try {
				mSocketChannel.close();
				while (mSocketChannel.isOpen()) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mSocketChannel.close();
				}
				Log.d(TAG, "端口关闭成功");
			} catch (IOException e) {
				Log.e(TAG, "端口关闭错误:");
				e.printStackTrace();
			} finally {
				mSocketChannel = null;
			}
		} else {
			Log.e(TAG, "通道为空或者没有连接");
		}

		if (mSelector != null) {
			try {
				mSelector.close();
				Log.d(TAG, "端口选择器关闭成功");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mSelector = null;
			}
		}
	}

	private void read(SelectionKey key) throws IOException {
		final byte[] msg = receive();
		if (msg != null) {
			// The bytes become a String in the platform charset and are then URL-decoded, which
			// undoes %XX escapes and turns '+' into a space. Example: "p\r%7B%22a%22%3A1%7D\r"
			// becomes "p\r{"a":1}\r". split drops the trailing empty piece, so two messages go
			// out: PUSH_HEARTBEAT carrying "p" and PUSH_DEVICE_INFO carrying {"a":1}.
			String tmp = URLDecoder.decode(new String(msg), "UTF-8");
			Log.d(TAG, "返回内容：" + tmp);

			if (tmp.indexOf(CR) != -1) {
				String[] ss = tmp.split(String.valueOf(CR));
				for (int i = 0; i < ss.length; i++) {
					if (ss[i] == null) {
						tmp = "";
					} else {
						tmp = ss[i].trim();
					}

					if (!StringUtil.isEmpty(ss[i])) {
						if (mHandler != null) {
							if ("p".equalsIgnoreCase(tmp)) {
								// 返回心跳包
								Message message = mHandler
										.obtainMessage(PUSH_HEARTBEAT);
								message.obj = tmp;
								mHandler.sendMessage(message);
							} else if ("".equals(tmp)) {
								Log.e(TAG, "收到内容为空");
							} else {// 其他业务包
								Message message = mHandler
										.obtainMessage(PUSH_DEVICE_INFO);
								message.obj = tmp;
								mHandler.sendMessage(message);
							}
						}
					}
				}
			} else {
				tmp = tmp.trim();
				if (mHandler != null) {
					if ("p".equalsIgnoreCase(tmp)) {
						// 返回心跳包
						Message message = mHandler
								.obtainMessage(PUSH_HEARTBEAT);
						message.obj = tmp;
						mHandler.sendMessage(message);
					} else if ("".equals(tmp)) {
						Log.e(TAG, "收到内容为空");
					} else {// 其他业务包
						Message message = mHandler
								.obtainMessage(PUSH_DEVICE_INFO);
						message.obj = tmp;
						mHandler.sendMessage(message);
					}
				}
			}
		}
	}

	private byte[] receive() throws IOException {
		byte[] tmp = null;
		if (isConnected()) {
			synchronized (mReceiveBuf) {
				int readBytes = 0;
				mReceiveBuf.clear();
				try {
					int len;
					// Reads until nothing is left (0) or the stream ends (-1), at most 1024 bytes
					// per call. A message longer than that, or one arriving late, can be split
					// across two read() calls. At the end of the stream the client shuts down
					// once what was read is handed on.
					while ((len = mSocketChannel.read(mReceiveBuf)) > 0) {
						readBytes += len;
					}
					// -1 means the peer closed the stream. The bytes read before that are still
					// returned and delivered.
					if (len < 0) {
						this.mShutdown.set(true);
					}
				} finally {
					// flip() sets the limit to the number of bytes read and the position to 0, so
					// get() below copies exactly readBytes bytes.
					mReceiveBuf.flip();
				}
				if (readBytes > 0) {
					tmp = new byte[readBytes];
					mReceiveBuf.get(tmp);
				} else {
					Log.d(TAG, "接收到数据为空");
				}
			}
		} else {
			Log.e(TAG, "端口没有连接");
		}
		return tmp;
	}

	/**
	 * Reports to the given handler: 0 first when the payload is a heartbeat "p", 1 after write()
	 * returns, and -1 on an exception.
	 */
	public void sendMsg(byte[] bytes, Handler handler) throws Exception {
		ByteBuffer writeBuffer = ByteBuffer.wrap(bytes);

		if (!isConnected()) {
			handler.sendEmptyMessage(-1);
		}

		try {
			String beat = new String(bytes);
			if ("p".equalsIgnoreCase(beat.trim())) {
				Log.d(TAG, "心跳测试...");
				handler.sendEmptyMessage(0);
			}

			mSocketChannel.write(writeBuffer);
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
			throw e;
		}
	}

	public void addMsgToSendList(MsgEntity msg) {
		// same lock as the send loop in select()
		synchronized (this.sendMsgList) {
			if (mFailed) {
				// After a failure nothing is queued any more. The caller receives -1 at once and
				// can build a new client.
				msg.getHandler().sendEmptyMessage(-1);
			} else {
				this.sendMsgList.add(msg);
			}
		}
	}

	/**
	 * False before startup() has opened the channel, while the connection is still pending, and
	 * after shutdown() has set the field to null.
	 */
	public boolean isConnected() {
		return mSocketChannel != null && mSocketChannel.isConnected();
	}
}
