/*
 * Holds one server-side connection: its channel, whether it has logged in, an outgoing queue that
 * writeToClient drains one buffer at a time, its numeric id and a count of zero-byte reads.
 */
package com.mivato;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Net2BtClientinfo {
	private SocketChannel channel = null;
	public boolean m_isLogin = false;

	public Queue m_toSend;
	private int clientId;
	private int retryCount = 0;

	Net2BtClientinfo(SocketChannel channel, int id) {
		this.channel = channel;
		this.m_isLogin = false;
		this.retryCount = 0;
		this.m_toSend = new ConcurrentLinkedQueue();
		this.clientId = id;
	}

	/**
	 * Post-increment: calls 1 to 6 return false, the seventh and later return true.
	 */
	final boolean retryExceeded() {
		return retryCount++ > 5;
	}

	public void disconnect() throws IOException {
		if (channel.isConnected()) {
			channel.socket().close();
			channel.close();
		}
	}

	@Override
	public boolean equals(Object input) {
		Net2BtClientinfo other = (Net2BtClientinfo) input;
		// Equality is by id only. The server's clients.remove relies on it.
		return other.id() == this.clientId;
	}

	public boolean hasToSend() {
		return !this.m_toSend.isEmpty();

	}

	public int id() {
		return this.clientId;
	}

	/**
	 * Each call wraps the array in its own buffer, so one array queued to many clients keeps a
	 * separate position per client.
	 */
	public void pushToSend(byte[] input) {
		ByteBuffer buffer = ByteBuffer.wrap(input);
		this.m_toSend.offer(buffer);
	}

}
