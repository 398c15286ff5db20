package com.mivato;

import android.os.Binder;

import java.util.Iterator;

/**
 * Only queues packets. They go out on later writable events in procServer.
 */
public class Net2BtServer$Net2BtServerBinder extends Binder {
	private Net2BtServer server;

	public Net2BtServer$Net2BtServerBinder(Net2BtServer arg1) {
		super();
		server = arg1;
	}

	public void broadcastGrpList(String jason) {
		broadcastJason(2, jason);
	}

	/**
	 * Only logged-in clients receive it. Each wrap of the shared array gets its own buffer
	 * position, so clients send independently.
	 */
	public void broadcastJason(int type, String paramString) {
		byte[] grpList = ELBtBridge.getInstance().net2BtRSPpck(type,
				paramString);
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

		// Wrapped with uuid 3 and type 255 before queuing.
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

	public boolean pushGrpList(int id, String jason) {
		return pushJasonToClient(id, 2, jason);
	}

	/**
	 * True once the logged-in client with this id has the packet queued. False if no logged-in
	 * client has that id.
	 */
	public boolean pushJasonToClient(int id, int type, String jason) {

		boolean ret = false;
		byte[] netPack = ELBtBridge.getInstance().net2BtRSPpck(type, jason);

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

	public boolean pushLightStateToClient(int id, String paramString) {
		return pushJasonToClient(id, 3, paramString);
	}

	public boolean pushOnlineSateToClient(int id, String paramString) {
		return pushJasonToClient(id, 1, paramString);
	}

	/**
	 * uuid and paramInt2 go to net2BtPack in that order. The return value is as in
	 * pushJasonToClient.
	 */
	public boolean sendToClient(int id, byte[] btPack,int uuid, int paramInt2) {
		boolean ret = false;

		ELBtBridge localELBtBridge = ELBtBridge.getInstance();
		
		 byte[] netPack = localELBtBridge.net2BtPack(btPack, uuid,
				paramInt2);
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
