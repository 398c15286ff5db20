/*
 * Bound Android service that accepts bridge clients over TCP, logs them in and relays their
 * packets to Bluetooth or to request handling. onBind reads the mesh ID and local IP from the
 * intent and starts the setup thread, and procServer then runs one select round at a time, with a
 * Net2BtClientinfo attached to each client key. Outgoing data is never written straight to a
 * socket: the login path and the binder methods queue packets on a client, and writeToClient sends
 * them when that key is writable. onUnbind closes the mDNS registration, the selector, the
 * listening socket and each client.
 */
package com.mivato;

import android.app.Service;
import android.os.Binder;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Net2BtServer extends Service {
	private static final String TAG = "Net2BtServer";
	public static final int SER_PORT = 6666;
	/**
	 * Static and incremented on each accept, so ids keep rising across service instances in one
	 * process.
	 */
	static int clientIdCounter = 0;
	ServiceInfo serviceInfo = null;
	protected Thread m_thrdNetthread = null;
	protected JmDNS m_jmdns = null;
	protected Selector m_sel = null;
	protected ServerSocketChannel m_ssc = null;

	String meshId = null;
	String localIp = null;

	protected BleGattSession m_BTdev = null;

	private Net2BtServerBinder binder = null;

	/**
	 * Used by both the select loop and binder calls; entries are added on accept and removed
	 * through the id-based equals.
	 */
	ConcurrentLinkedQueue clients = null;

	/**
	 * Sends at most one queued buffer per writable event, spinning until the non-blocking write
	 * has sent all of it.
	 */
	static void writeToClient(SelectionKey key) throws IOException {
		Net2BtClientinfo info = (Net2BtClientinfo) key.attachment();
		SocketChannel channel = (SocketChannel) key.channel();
		ByteBuffer buffer;
		if (info.hasToSend()) {

			buffer = (ByteBuffer) info.m_toSend.poll();
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
		}
		key.interestOps(5);// read | write

	}

	// one select round: accepts clients, handles login and forwards packets
	static void procServer(Net2BtServer server) throws IOException {
		if (server.m_sel.select(200L) != 0) {
			Iterator keys = server.m_sel.selectedKeys().iterator();
			while (keys.hasNext()) {
				SelectionKey key = (SelectionKey) keys.next();
				keys.remove();
				// Each accepted channel is registered for read and write with its info attached;
				// 16 is OP_ACCEPT, so the listening key keeps accepting.
				if (key.isAcceptable()) {
					Log.e(TAG, "procServer========accept");
					SocketChannel channel = ((ServerSocketChannel) key
							.channel()).accept();
					// On a non-blocking server channel accept returns null when no connection is
					// waiting.
					if (channel != null) {
						if (channel.isConnectionPending()) {
							while (!channel.finishConnect()) {
							}
						}
						Net2BtClientinfo info = new Net2BtClientinfo(channel,
								clientIdCounter++);
						channel.configureBlocking(false);
						channel.register(server.m_sel, 5, info);
						server.clients.offer(info);
						key.interestOps(16);
					}
					continue;
				}
				if (key.isReadable()) {
					Log.e(TAG, "procServer========read");
					SocketChannel channel = (SocketChannel) key.channel();
					// One read of up to 1500 bytes is treated as one whole packet.
					ByteBuffer buffer = ByteBuffer.allocate(1500);
					Net2BtClientinfo info = (Net2BtClientinfo) key.attachment();
					ELBtBridge bridge = ELBtBridge.getInstance();
					((Buffer) buffer).clear();
					long readBytes = channel.read(buffer);
					if (readBytes <= 0L) {
						// Zero-byte reads count toward retryExceeded; on the seventh the channel
						// is closed, with no removal from clients here, unlike the -1 case below.
						if (readBytes == 0L) {
							Log.e(TAG, "readbyte == 0");
							if (info.retryExceeded()) {
								info.disconnect();
								continue;
							}
							key.interestOps(5);
							continue;
						}
						Log.e(TAG, "a client disconnect");
						info.disconnect();
						server.clients.remove(info);
						continue;
					}
					// Until a client is logged in, every packet it sends is taken as a login
					// request, and a null reply drops it.
					if (!info.m_isLogin) {
						Log.e(TAG, "a client request to login");
						byte[] loginRsp = bridge
								.net2BtserLoginRsp(buffer.array());
						if (loginRsp == null) {
							Log.e(TAG, "unlogin client send a unknown package");
							BtHelper.logHex(TAG, buffer.array());
							info.disconnect();
							server.clients.remove(info);
							continue;
						}
						// The reply is queued as uuid 1 type 255 whatever its length; only a reply
						// longer than 2 bytes marks the client logged in, so after a shorter one
						// the next packet is handled as another login.
						byte[] netPack = bridge.net2BtPack(loginRsp, 1, 255);
						BtHelper.logHex(TAG, netPack);
						if (loginRsp.length > 2) {
							Log.e(TAG, "a client login !");
							info.m_isLogin = true;
						}
						info.pushToSend(netPack);
						key.attach(info);
					} else {
						Log.e(TAG, "get a packet to BT");
						byte[] netPack = buffer.array();
						int id = info.id();
						int pckType = bridge.net2BtGetPckType(netPack);
						int pckUuid = bridge.net2BtGetPckUUID(netPack);
						// uuid 2 with a Bluetooth type goes to the BLE main device; with no main
						// device the whole server is stopped.
						if (pckUuid == 2 && Net2BtArg.isBtType(pckType)) {
							byte[] btPack = bridge
									.net2BtGetBtPck(netPack);
							Log.e(TAG, "get a CMD pack uuid : " + pckUuid
									+ " type : " + pckType);
							if (LedoBleSDK.mainDev != null) {
								LedoBleSDK.getInstance().sendBtpackByMainDev(
										btPack, true, pckUuid, pckType);
							} else {
								Log.e(TAG,
										"onServerRecvNetPck error stop the server \n");
								LedoBleSDK.getInstance().stopNet2BtServer();
							}
						} else if (pckUuid == 255 && pckType == 254) {
							Log.e(TAG, "get a request ");
							int reqType = bridge
									.net2BtGetReqType(netPack);
							int reqAdd = bridge.net2BtGetReqAdd(netPack);
							LedoBleSDK.getInstance().dispatchNetReq(id, reqType,
									reqAdd);
						} else {
							Log.e(TAG, "onServerRecvNetPck unSolve packet from net uuid:"
									+ pckUuid + " type:" + pckType);
						}
					}
					key.interestOps(5);
					continue;
				}
				if (key.isWritable()) {
					writeToClient(key);
				}
			}
		}
	}

	/**
	 * If a network thread already exists the server is not started again; only the binder, meshId
	 * and localIp are replaced.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		binder = new Net2BtServerBinder(this);
		meshId = intent.getStringExtra("mesh_id");
		localIp = intent.getStringExtra("LOCAL_IP");
		if (m_thrdNetthread == null) {

			clients = new ConcurrentLinkedQueue();
			startSever();
		} else {
			Log.e(TAG, "onBind m_thrdNetthread != null");
		}

		return binder;
	}

	@Override
	public void onDestroy() {

		Log.e(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each close step has its own try, so a failure in one does not skip the later ones; errors
	 * from clients are ignored.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "onUnbind");

		try {
			m_jmdns.unregisterService(serviceInfo);
			m_jmdns.unregisterAllServices();
			m_jmdns.close();

		} catch (IOException e) {
			Log.e(TAG, "close the jmdns error");
		}
		try {
			m_sel.close();
		} catch (IOException e) {
			Log.e(TAG, "close the m_sel error");
		}
		try {
			m_ssc.socket().close();
			m_ssc.close();
		} catch (IOException e) {
			Log.e(TAG, "close the m_ssc error");
		}

		{
			Iterator it = clients.iterator();
			while (it.hasNext()) {
				Net2BtClientinfo t = (Net2BtClientinfo) it.next();
				try {
					t.disconnect();
				} catch (IOException e) {
				}
			}
		}

		Log.e(TAG, "============== close finish ===============");
		return super.onUnbind(intent);
	}

	protected void startSever() {
		Log.e(TAG, "startSever mesh id :[" + meshId + "]");
		ELBtBridge.getInstance().net2BtInitHost(meshId);
		m_thrdNetthread = new ServerSetupThread(this);
		m_thrdNetthread.start();
	}

	/**
	 * Every method here only queues data on clients; the select loop sends it later.
	 */
	public class Net2BtServerBinder extends Binder {
		private Net2BtServer server;

		public Net2BtServerBinder(Net2BtServer server) {
			super();
			this.server = server;
		}

		public void broadcastGrpList(String json) {
			broadcastJason(2, json);
		}

		/**
		 * Builds one response packet and queues it to every logged-in client; clients not yet
		 * logged in get nothing.
		 */
		public void broadcastJason(int type, String json) {
			byte[] grpList = ELBtBridge.getInstance().net2BtRSPpck(type,
					json);
			Iterator itr = server.clients.iterator();
			while (true) {
				if (!itr.hasNext()) {
					return;
				}
				Net2BtClientinfo currentClient = (Net2BtClientinfo) itr.next();
				if (currentClient.m_isLogin) {
					currentClient.pushToSend(grpList);
				}
			}
		}

		public void broadcastLightState(String grpList) {
			broadcastJason(3, grpList);
		}

		public void broadcastOnlineState(String grpList) {
			broadcastJason(1, grpList);
		}

		public void broadcastToAllClient(byte[] btPack) {

			Iterator itr = server.clients.iterator();

			// Packed as uuid 3 type 255 and queued only to logged-in clients.
			byte[] netPack = ELBtBridge.getInstance().net2BtPack(btPack, 3, 255);
			while (true) {

				if (!itr.hasNext()) {
					return;
				}
			
				Net2BtClientinfo currentClient = (Net2BtClientinfo) itr.next();
				if (currentClient.m_isLogin) {

					currentClient.pushToSend(netPack);
				}

			}

		}

		public boolean pushGrpList(int id, String json) {
			return pushJasonToClient(id, 2, json);
		}

		/**
		 * Returns true after queueing to the first logged-in client with this id, and false if
		 * none matches, including when that id exists but has not logged in.
		 */
		public boolean pushJasonToClient(int id, int type, String json) {

			boolean ret = false;
			byte[] netPack = ELBtBridge.getInstance().net2BtRSPpck(type, json);

			Iterator itr = server.clients.iterator();

			do {
				if (!itr.hasNext()) {
					break;
				}
				Net2BtClientinfo currentClient = (Net2BtClientinfo) itr.next();
				if (currentClient.m_isLogin) {
					if (id == currentClient.id()) {

						currentClient.pushToSend(netPack);

						ret = true;

						return ret;
					}
				}

			} while (true);

			return ret;
		}

		public boolean pushLightStateToClient(int id, String json) {
			return pushJasonToClient(id, 3, json);
		}

		public boolean pushOnlineSateToClient(int id, String json) {
			return pushJasonToClient(id, 1, json);
		}

		/**
		 * uuid and type go to net2BtPack in that order. The return value is as in
		 * pushJasonToClient.
		 */
		public boolean sendToClient(int id, byte[] btPack,int uuid, int type) {
			boolean ret = false;

			ELBtBridge bridge = ELBtBridge.getInstance();
		
			 byte[] netPack = bridge.net2BtPack(btPack, uuid,
					type);
			 Iterator itr = server.clients.iterator();
			 do {
				 if (!itr.hasNext()) {
					 break;
				 }
					Net2BtClientinfo currentClient = (Net2BtClientinfo) itr.next();
					if (currentClient.m_isLogin) {
						if (id == currentClient.id()) {

							currentClient.pushToSend(netPack);

							ret = true;

							return ret;
						}
					}


			 } while (true);

			return ret;
		}
	}
}
