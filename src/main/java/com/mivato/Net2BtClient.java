/*
 * Runs the client side of a network bridge: it connects a non-blocking socket to a server, logs in
 * with a mesh ID, then sends queued packets and collects JSON responses. Progress is held in
 * m_clientState, which moves to 1 in connect(), 2 on the first writable event, 3 in login() and 4
 * on a positive login answer, or to a negative code on failure. login() has to be called once
 * state 2 is reached, because no other path leads to state 3. procClient runs one select round and
 * hands ready keys to handleRead and handleWrite. The static fields, with scanServer and stopScan,
 * run an mDNS search shared with ScanThread and NetScanResultHandler.
 */
package com.mivato;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

public class Net2BtClient {
	private static final String TAG = "Net2BtClient";

	/**
	 * Created by the first ScanThread that finds it null and reused by every later scan.
	 */
	protected static JmDNS m_jmdns = null;
	static Handler scanHandler = null;
	private static Handler mainHandler = null;

	/**
	 * Cleared by stopScan; results that reach the main thread after that are dropped by
	 * NetScanResultHandler.
	 */
	static volatile boolean scanning = false;
	static ServiceListener mdnsListener = null;
	private static Thread scanThread = null;
	/**
	 * Reset to 0 when each scan starts; ScanThread reports a failure unless it is exactly 1 when
	 * the scan ends.
	 */
	static int foundCount = 0;

	protected String m_meshID = null;

	protected Thread m_thrdNetthread = null;
	protected Selector m_sel = null;
	protected SocketChannel m_sc = null;

	protected InetAddress m_conAddr = null;
	protected int m_conPort = 0;

	/**
	 * Milliseconds without a new fragment before the group-list or light-state timeout task runs;
	 * each fragment restarts the wait.
	 */
	private int grpListDelay = 400;
	private int lightStateDelay = 400;

	/**
	 * Multi-part responses, built up by handleRead with each new fragment joined on by a comma.
	 */
	String grpList = null;
	String lightState = null;

	/**
	 * 0 idle, 1 connecting, 2 connected, 3 logging in, 4 logged in; -1 login failed or timed out,
	 * -2 no data or select timeout, -3 local disconnect or open error, -4 I/O error while handling
	 * a key.
	 */
	protected int m_clientState = 0;

	private ELBtBridge bridge = null;
	StatusCallback callback = null;
	LedoBleSDK sdk = null;

	/**
	 * Filled from any thread and drained by handleWrite, one buffer per writable event and only in
	 * state 4, so anything queued earlier waits until login succeeds.
	 */
	private Queue sendQueue;

	/**
	 * Keeps the login packet to one send per login() call, although the socket reports writable on
	 * every round.
	 */
	private boolean loginSent = false;
	private int emptyReadCount = 0;
	private Runnable grpListTimeout = new GroupListTimeoutTask(this);
	private Runnable lightStateTimeout = new LightStateTimeoutTask(this);

	public Net2BtClient(StatusCallback statusCallback, LedoBleSDK ledoBleSDK) {

		changeClientState(0);
		if (bridge == null) {
			bridge = ELBtBridge.getInstance();
		}

		mainHandler = new Handler(Looper.getMainLooper());

		callback = statusCallback;
		sdk = ledoBleSDK;

		sendQueue = new ConcurrentLinkedQueue();

		// procClient does nothing while m_sel is null, which stays so until connect() succeeds.
		m_thrdNetthread = new ClientPollThread(Net2BtClient.this);
		m_thrdNetthread.start();

	}

	public static void scanServer(String ledoMeshID,
			String hostAddress, ScanListener listener,
			int scanDurationMs) {
		Log.e(TAG, "find mesh id = " + ledoMeshID);
		// Set before the thread starts because NetScanResultHandler drops every result while this is
		// false.
		scanning = true;
		Log.e(TAG, "scanServer ====");
		Net2BtClient.scanHandler = new NetScanResultHandler(Looper
				.getMainLooper(), listener);

		scanThread = new ScanThread(hostAddress, scanDurationMs, ledoMeshID);
		scanThread.start();
	}

	public static void stopScan() {
		scanning = false;
		if (scanThread != null) {
			scanThread.interrupt();
		}
	}

	/**
	 * Queues request type 1, the same number under which handleRead passes responses to
	 * detectCallback.
	 */
	public void autoDetect() {
		ByteBuffer request = ByteBuffer.wrap(ELBtBridge.getInstance()
				.net2BtReqpck(1, 0));
		sendQueue.offer(request);
	}

	/**
	 * A new main-looper ClientStateHandler is built on each call; the field changes at once, but
	 * states 0, 1 and 3 are set without any message.
	 */
	protected void changeClientState(int cState) {
		Handler mhandler = new ClientStateHandler(this, Looper.getMainLooper());

		Bundle data = new Bundle();
		this.m_clientState = cState;

		// only these states are reported to the main thread
		if ((m_clientState == 2)
				|| (m_clientState == -2)
				|| (m_clientState == -3)
				|| (m_clientState == -1)
				|| (m_clientState == 4)
				|| (m_clientState == -4)) {

			Message msg = new Message();

			data.putInt("client_state", m_clientState);
			msg.setData(data);

			mhandler.sendMessage(msg);
		}
	}

	/**
	 * Only resolves the address and opens a selector and channel here; the socket's own connect
	 * happens later in procClient once state 1 is seen. A bad address returns false with the state
	 * left unchanged, while an I/O error also sets -3.
	 */
	public boolean connect(String ip, int port) {
		try {
			this.m_conAddr = Inet4Address.getByName(ip);

		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e(TAG, "error ip format");
			return false;
		}
		this.m_conPort = port;

		changeClientState(1);
		try {
			Selector sel = Selector.open();
			this.m_sc = SocketChannel.open();
			this.m_sc.configureBlocking(false);
			// 8 is SelectionKey.OP_CONNECT.
			this.m_sc.register(sel, 8);
			// The poll thread selects as soon as m_sel is set, so the channel is registered first.
			this.m_sel = sel;
		} catch (IOException e1) {
			e1.printStackTrace();
			changeClientState(-3);
			Log.e(TAG, "connect========error");
			return false;
		}
		return true;
	}

	/**
	 * Acts only while the state is positive, so a second call after it has set -3 does nothing.
	 */
	public void disconnect() {
		try {
			if (m_clientState > 0) {
				m_thrdNetthread.interrupt();
				m_sc.socket().close();
				m_sc.close();
				m_sel.close();
				changeClientState(-3);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears any earlier list before queueing request type 2 and arms the timeout; handleRead
	 * restarts it on each type 2 fragment.
	 */
	public void getGrpList(int grpID) {


		ByteBuffer request = ByteBuffer.wrap(ELBtBridge.getInstance()
				.net2BtReqpck(2, grpID));

		grpList = null;
		sendQueue.offer(request);
		mainHandler.postDelayed(grpListTimeout, grpListDelay);
	}

	/**
	 * Queues request type 3 and arms the light-state timeout, which each type 3 response fragment
	 * restarts.
	 */
	public void getLightState(int grpID) {
		ByteBuffer request = ByteBuffer.wrap(ELBtBridge.getInstance()
				.net2BtReqpck(3, grpID));
		sendQueue.offer(request);
		mainHandler.postDelayed(lightStateTimeout, lightStateDelay);

	}

	// 处理读取
	protected void handleRead(SelectionKey key) throws IOException {
		SocketChannel channel = (SocketChannel) key
				.channel();
		// One read of at most 1500 bytes is treated as one whole packet.
		ByteBuffer buffer = ByteBuffer.allocate(1500);
		int bytesRead = channel.read(buffer);
		// The post-increment only runs on zero-byte reads because of the short-circuit; the
		// seventh such read is the first to log (count 6 > 5).
		if ((bytesRead == 0) && (this.emptyReadCount++ > 5)) {

			Log.d(TAG, "handleRead========read;bytes 0");

		}
		// A read of 0 or -1 fails this test and takes the else branch, which closes the channel
		// with state -2.
		if (bytesRead > 0) {
			int uuid = bridge.net2BtGetPckUUID(buffer.array());
			int type = bridge.net2BtGetPckType(buffer.array());
			Log.d(TAG, "handleRead========read;uuid :" + uuid);

			// In state 3 only uuid 1 counts as the login answer; other packets are ignored, as are
			// any read in states 1 and 2.
			if ((this.m_clientState == 3) && (uuid == 1)) {
				byte[] btPack = bridge.net2BtGetBtPck(buffer
						.array());
				if (btPack == null) {
					Log.e(TAG, "handleRead  ======== error\n");
				} else {
					BtHelper.logHex(TAG, btPack);
					if (bridge.net2BtRspLoginOK(btPack) != 0) {
						Log.d(TAG, "handleRead========Login ok");
						changeClientState(4);
					} else {
						Log.d(TAG, "handleRead========Login fail");
						changeClientState(-1);
						channel.socket().close();
						channel.close();
						m_thrdNetthread.interrupt();
					}
				}
			} else if (this.m_clientState == 4) {
				// Only uuid 255 type 253 carries a JSON response, and its own response type picks
				// the case below.
				if ((uuid == 255) && (type == 253)) {
					byte[] jsonArray = buffer.array();
					int jsonType = bridge
							.net2BtGetRspType(jsonArray);
					String jsonData = bridge
							.net2BtGetRspJason(jsonArray);

					switch (jsonType) {
					case 1:
						sdk.ledoCb.detectCallback(jsonData);
						break;
					case 2:
						// Fragments at 0 and 300 ms with the 400 ms delay make the timeout run at
						// 700 ms, after the last fragment.
						grpList = BtHelper.joinWithComma(grpList, jsonData);
						mainHandler.removeCallbacks(grpListTimeout);
						mainHandler.postDelayed(grpListTimeout, grpListDelay);
						break;
					case 3:
						this.lightState = BtHelper.joinWithComma(
								this.lightState, jsonData);
						mainHandler.removeCallbacks(lightStateTimeout);
						mainHandler
								.postDelayed(lightStateTimeout, lightStateDelay);
						break;
					}

				} else {
					Log.e(TAG, "unsolve pack === uuid " + uuid + " type " + type);
				}
			}
		} else {
			Log.e(TAG, "Server disconnect");
			m_sc.close();
			changeClientState(-2);
			m_thrdNetthread.interrupt();
		}
	}

	/**
	 * Called on every writable event and does one thing per state: marks the link up in state 1,
	 * sends the login once in state 3, or sends one queued buffer in state 4.
	 */
	protected void handleWrite(SelectionKey key)
			throws IOException {
		int sent = 0;
		SocketChannel channel = (SocketChannel) key
				.channel();

		if (this.m_clientState == 1) {
			changeClientState(2);

		} else if ((this.m_clientState == 3) && (!this.loginSent)) {
			byte[] loginData = this.bridge.net2BtGetLoginData();
			byte[] loginPack = this.bridge
					.net2BtPack(loginData, 1, 0);
			BtHelper.logHex(TAG, loginData);
			BtHelper.logHex(TAG, loginPack);
			ByteBuffer loginBuffer = ByteBuffer.wrap(loginPack);

			// A non-blocking write may send only part of the buffer, so this spins until the whole
			// packet is out.
			while (loginBuffer.hasRemaining()) {
				channel.write(loginBuffer);
			}
			this.loginSent = true;
			// Gives the server one second to answer before LoginTimeoutTask checks the state.
			new Handler(Looper.getMainLooper()).postDelayed(
					new LoginTimeoutTask(this), 1000L);
		} else if ((this.m_clientState == 4)
				&& (!this.sendQueue.isEmpty())) {

			ByteBuffer buffer = (ByteBuffer) this.sendQueue.poll();
			while (buffer.hasRemaining()) {
				sent = channel.write(buffer) + sent;
			}
			Log.e("Net2BtClient", "send " + sent);
		}
	}

	/**
	 * Hands meshId to the bridge and resets loginSent, so the next writable event in state 3 sends
	 * a fresh login packet.
	 */
	public void login(String meshId) {
		this.m_meshID = meshId;
		this.bridge.net2BtInitHost(this.m_meshID);
		this.loginSent = false;
		changeClientState(3);
	}

	/**
	 * One select round waiting up to 200 ms; a round with no ready keys counts as a lost server
	 * and closes the connection with state -2.
	 */
	protected void procClient() throws IOException {

		if (m_sel != null) {

			if (this.m_sel.select(200L) == 0) {
				Log.e(TAG, "select time out");
				this.m_sc.socket().close();
				this.m_sc.close();
				changeClientState(-2);
				this.m_thrdNetthread.interrupt();
			}

			Iterator keys = this.m_sel.selectedKeys().iterator();

			while (keys.hasNext()) {
				SelectionKey key = (SelectionKey) keys
						.next();
				try {
					if ((key.isValid())
							&& (key.isConnectable())) {

						// The socket's connect is issued here, and finishConnect is polled in a
						// busy loop until it completes.
						if (this.m_clientState == 1) {

							if (this.m_sc.connect(new InetSocketAddress(
									this.m_conAddr, this.m_conPort))) {
								Log.d(TAG, "connect ======== return true");
							}
							if (this.m_sc.isConnectionPending()) {
								while (!this.m_sc.finishConnect()) {
								}
							}

							// connect | read | write
							this.m_sc.register(this.m_sel, 13);
						} else {

							// Outside state 1 the key goes back to connect interest only.
							key.interestOps(8);
						}
					}
					if ((key.isValid())
							&& (key.isReadable())) {
						handleRead(key);
					}
					if ((key.isValid())
							&& (key.isWritable())) {
						handleWrite(key);
					}
					// The key leaves the selected set only after it has been handled; an
					// IOException instead tears the connection down with state -4.
					keys.remove();
				} catch (IOException e) {
					Log.e(TAG, "Server disconnect");
					key.cancel();
					this.m_sc.socket().close();
					this.m_sc.close();
					changeClientState(-4);
					this.m_thrdNetthread.interrupt();
				}

				catch (Exception e) {

					e.printStackTrace();
					Log.e(TAG, "Exception");
				}

			}

		}

	}

	/**
	 * log only switches logging. A null packet from net2BtPack is not queued.
	 */
	public void sendNetPack(byte[] btPack, boolean log, int packType,
			int packUuid) {

		// Arguments go in as uuid then type, the reverse of this method's parameter order.
		byte[] netPack = bridge
				.net2BtPack(btPack, packUuid, packType);

		if (log) {
			Log.e(TAG, "push a pack to the queue to send");
			BtHelper.logHex(TAG, netPack);
		}
		if (netPack != null) {

			ByteBuffer buffer = ByteBuffer.wrap(netPack);
			sendQueue.offer(buffer);

		}
	}

}
